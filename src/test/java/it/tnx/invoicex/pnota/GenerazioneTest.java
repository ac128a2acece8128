/*
 * Generates journal registrations, headers in pn_registrazioni and rows in pn_registrazioni_righe,
 * from invoices built row by row, after totali recomputes the header totals the way the host form
 * would. Each registration is turned into a compact string of its postings, and every string is
 * checked for dare equal to avere and to the header totale_dare. The cases cover credit notes,
 * header discounts, VAT-inclusive prices, expenses, non-deductible VAT, split payment, withholding
 * and rivalsa, a missing account, and rounding. Two cases drive the generation frame, whose work
 * ends off the calling thread, so premiGenera polls its text.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.pnota.PNUtil.EsitoRegistrazione;

import java.math.BigDecimal;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Journal registrations generated from sales and purchase invoices. */
public class GenerazioneTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_generazione");
        clienti();
    }

    static void clienti() throws Exception {
        // Every invoice made by fattura belongs to client or supplier 1.
        esegui("insert into clie_forn (codice, ragione_sociale, paese) values (1, 'Rossi spa', 'IT'), (2, 'Muller GmbH', 'DE')");
    }

    /** An invoice (purchase when acq) of client/supplier 1 with its rows "iva prezzo [conto|-] [% deducibile]". */
    static int fattura(boolean acq, String data, String altro, String... righe) throws Exception {
        String tab = acq ? "test_fatt_acquisto" : "test_fatt";
        // The number is one past the rows already in the table, and the year comes from the first
        // four characters of the date; altro is appended after the client column, so it must start
        // with a comma.
        esegui("insert into " + tab + " set numero = " + (1 + cu.i0(valore("select count(*) from " + tab))) + ", anno = "
                + data.substring(0, 4) + ", data = '" + data + "', " + (acq ? "fornitore" : "cliente") + " = 1" + altro);
        // The highest id is taken as the row just inserted.
        int id = cu.i0(valore("select max(id) from " + tab));
        for (String r : righe) {
            // For example, '22 100 - 40' means VAT code 22, price 100, no account and 40%
            // deductible; '-' leaves conto unset.
            String[] p = r.split(" ");
            // substring(4) turns test_fatt into righ_fatt and test_fatt_acquisto into
            // righ_fatt_acquisto.
            esegui("insert into righ" + tab.substring(4) + " set quantita = 1, id_padre = " + id + ", iva = '" + p[0] + "', prezzo = " + p[1]
                    + (p.length > 2 && !p[2].equals("-") ? ", conto = '" + p[2] + "'" : "") + (p.length > 3 ? ", iva_deducibile = " + p[3] : ""));
        }
        return id;
    }

    /** Header totals as the host's invoice form leaves them, then the host totals the generation frame refreshes. */
    static void totali() throws Exception {
        // Each entry lists the table suffix, then the columns for taxable amount, VAT and total,
        // then the suffix of the VAT summary table.
        for (String[] t : new String[][]{{"fatt", "totale_imponibile", "totale_iva", "totale", "_iva"},
            {"fatt_acquisto", "imponibile", "iva", "importo", "_iva_ded"}}) {
            InvoicexUtil.aggiornaPrezziNettiUnitari("righ_" + t[0], "test_" + t[0]);
            InvoicexUtil.aggiornaPrezziNettiTotali("righ_" + t[0], "test_" + t[0]);
            // %s is filled with the row column to sum, and t is the header alias in the updates
            // below.
            String somma = "spese_trasporto + spese_incasso + (select sum(%s) from righ_" + t[0] + " where id_padre = t.id)";
            // MySQL single-table UPDATE assigns left to right, so the taxable column reads the
            // totale_imponibile_pre_sconto just set.
            esegui("update test_" + t[0] + " t set totale_imponibile_pre_sconto = totaleRivalsa + " + String.format(somma, "prezzo_netto_totale")
                    + ", totale_ivato_pre_sconto = " + String.format(somma, "prezzo_ivato_netto_totale")
                    + ", " + t[1] + " = totale_imponibile_pre_sconto - sconto");
            // Run with three nulls before the VAT totals are read from the summary tables.
            InvoicexUtil.generaTotaliDocumentoDate(null, null, null);
            String iva = "(select sum(%s) from test_" + t[0] + t[4] + " where id_padre = t.id)";
            // The amount to pay is the total less the withholding.
            esegui("update test_" + t[0] + " t set " + t[2] + " = " + String.format(iva, "iva") + ", " + t[3] + " = " + String.format(iva, "totale")
                    + ", totale_da_pagare = " + t[3] + " - totale_ritenuta");
        }
    }

    static EsitoRegistrazione genera(boolean acq, int id, boolean anteprima) throws Exception {
        return PNUtil.generaRegistrazione(Db.getConn(), acq ? "test_fatt_acquisto" : "test_fatt", id, anteprima, false);
    }

    /** Writes the invoice's registration and returns it as "causale: conto Dimporto/iva; …", checking dare = avere. */
    static String registra(boolean acq, int id) throws Exception {
        totali();
        EsitoRegistrazione e = genera(acq, id, false);
        // The preview text serves as the failure message.
        assertTrue(e.anteprima, e.esito);
        return scrittura("id_test_fatt" + (acq ? "_acquisto" : "") + " = " + id);
    }

    static String scrittura(String dove) throws Exception {
        // Only the first matching registration is read.
        Map t = righe("select * from pn_registrazioni p where " + dove).get(0);
        String s = t.get("causale") + ":";
        BigDecimal d = BigDecimal.ZERO, a = BigDecimal.ZERO;
        for (Map r : righe("select * from pn_registrazioni_righe where id_padre = " + t.get("id") + " order by riga")) {
            // Each row has either dare or avere; the amount is taken from the side that is set and
            // added to that side.
            BigDecimal x = (BigDecimal) (r.get("dare") != null ? r.get("dare") : r.get("avere"));
            d = r.get("dare") != null ? d.add(x) : d;
            a = r.get("dare") != null ? a : a.add(x);
            // For example, 100 in avere on VAT code 22 gives ' 05.01.001 A100.00/22;'.
            s += " " + r.get("conto") + (r.get("dare") != null ? " D" : " A") + x + (r.get("iva") != null ? "/" + r.get("iva") : "") + ";";
        }
        // compareTo ignores scale, so 342.0 and 342.00 count as equal.
        assertEquals(s, 0, d.compareTo(a));
        assertEquals(0, d.compareTo((BigDecimal) t.get("totale_dare")));
        return s;
    }

    @Test
    public void generaDalFrameNumeraPerEsercizioERimpiazza() throws Exception {
        int v1 = fattura(false, "2024-02-10", "", "22 100", "10 200 05.05.001");
        int v0 = fattura(false, "2023-12-20", "", "22 50");
        int a1 = fattura(true, "2024-02-15", "", "22 80");
        totali();
        final JInternalFrameGenerazioneRegistrazioni f = nuovoFrame();
        SwingUtilities.invokeAndWait(() -> {
            f.dal.setDate(java.sql.Date.valueOf("2023-12-01"));
            f.al.setDate(java.sql.Date.valueOf("2024-02-29"));
        });
        // The range spans two fiscal years, so numbering restarts at 1 for 2024; the purchase is
        // the second 2024 registration, with a null id_test_fatt.
        premiGenera(f, "Registrazioni generate: 3, non generate: 0");
        assertEquals("2023 1 " + v0 + "|2024 1 " + v1 + "|2024 2 null|", numerazione());
        // 100 + 200 + 22 + 20 = 342 in dare on the client, and the 200 row keeps its own account
        // 05.05.001.
        assertEquals("FV: 01.02.001 D342.00; 05.01.001 A100.00/22; 05.05.001 A200.00/10; 02.30.001 A20.00/10; 02.30.001 A22.00/22;",
                scrittura("id_test_fatt = " + v1));
        // The purchase gives 80 + 17.60 = 97.60 in avere on the supplier.
        assertEquals("FA: 02.01.001 A97.60; 04.01.001 D80.00/22; 01.02.002 D17.60/22;", scrittura("id_test_fatt_acquisto = " + a1));

        Object righe = valore("select count(*) from pn_registrazioni_righe r join pn_registrazioni p on p.id = r.id_padre where p.data < '2025-01-01'");
        // A second run gives the same three registrations and row count, so the earlier ones are
        // replaced, not added to.
        premiGenera(f, "Registrazioni generate: 3, non generate: 0");
        assertEquals(3, cu.i0(valore("select count(*) from pn_registrazioni where data < '2025-01-01'")));
        assertEquals(righe, valore("select count(*) from pn_registrazioni_righe r join pn_registrazioni p on p.id = r.id_padre where p.data < '2025-01-01'"));
        assertEquals(1, cu.i0(valore("select count(*) from pn_registrazioni where id_test_fatt_acquisto = " + a1)));
    }

    @Test
    public void noteDiCreditoInvertonoILati() throws Exception {
        // tipo_fattura 3 (sales) and 9 (purchases) give NC and NF, with dare and avere swapped
        // from the usual layout.
        assertEquals("NC: 01.02.001 A122.00; 05.01.001 D100.00/22; 02.30.001 D22.00/22;",
                registra(false, fattura(false, "2025-01-10", ", tipo_fattura = 3", "22 100")));
        assertEquals("NF: 02.01.001 D122.00; 04.01.001 A100.00/22; 01.02.002 A22.00/22;",
                registra(true, fattura(true, "2025-01-10", ", tipo_fattura = 9", "22 100")));
    }

    @Test
    public void scontiDiTestata() throws Exception {
        // 1000 less 10% then 5% gives 1000 × 0.90 × 0.95 = 855, plus 22% VAT of 188.10, for a
        // total of 1043.10.
        assertEquals("FV: 01.02.001 D1043.10; 05.01.001 A855.00/22; 02.30.001 A188.10/22;",
                registra(false, fattura(false, "2025-02-10", ", sconto1 = 10, sconto2 = 5", "22 1000")));
        // The amount discount of 100 is split in proportion 600:400, giving 540 and 360; VAT is
        // 118.80 + 36 = 154.80 and the total is 1054.80.
        assertEquals("FV: 01.02.001 D1054.80; 05.01.001 A360.00/10; 05.01.001 A540.00/22; 02.30.001 A36.00/10; 02.30.001 A118.80/22;",
                registra(false, fattura(false, "2025-02-10", ", sconto = 100", "22 600", "10 400")));
    }

    @Test
    public void prezziIvatiESpeseSulCodiceIvaDelleSpese() throws Exception {
        esegui("update dati_azienda set codice_iva_spese = '22'");
        try {
            // Gross 122 at 22% and 110 at 10% each become 100. The 12.20 gross expense uses the 22
            // expense code, so 10 net plus 2.20 VAT, giving 24.20 of VAT at 22% and 244.20 in all.
            assertEquals("FV: 01.02.001 D244.20; 05.01.001 A100.00/10; 05.01.001 A100.00/22; 05.05.002 A10.00/22; 02.30.001 A10.00/10; 02.30.001 A24.20/22;",
                    registra(false, fattura(false, "2025-03-10", ", prezzi_ivati = 1, spese_trasporto = 12.20", "22 122", "10 110")));
        } finally {
            esegui("update dati_azienda set codice_iva_spese = null");
        }
    }

    @Test
    public void speseRipartiteSuiCodiciIva() throws Exception {
        // The expenses of 50 and 10 are split 600:400 into 30/20 and 6/4. VAT is 10% of 424 =
        // 42.40 and 22% of 636 = 139.92, giving 1242.32 in all.
        assertEquals("FV: 01.02.001 D1242.32; 05.01.001 A400.00/10; 05.01.001 A600.00/22; 05.05.002 A30.00/22; 05.05.002 A20.00/10;"
                + " 05.05.001 A6.00/22; 05.05.001 A4.00/10; 02.30.001 A42.40/10; 02.30.001 A139.92/22;",
                registra(false, fattura(false, "2025-04-10", ", spese_trasporto = 50, spese_incasso = 10", "22 600", "10 400")));
    }

    @Test
    public void ivaIndeducibileSulCosto() throws Exception {
        int id = fattura(true, "2025-05-10", "", "22 100 - 40", "10 50");
        // Of the 22 VAT on 100, 60% (13.20) cannot be deducted, so it is added to the cost, 100 +
        // 13.20 = 113.20, and taken back off the VAT account in avere; the supplier gets 100 + 22
        // + 50 + 5 = 177.
        assertEquals("FA: 02.01.001 A177.00; 04.01.001 D50.00/10; 04.01.001 D113.20/22; 01.02.002 D5.00/10; 01.02.002 D22.00/22; 01.02.002 A13.20/22;",
                registra(true, id));
        assertEquals("IVA indeducibile 60%", valore("select descrizione from pn_registrazioni_righe where avere = 13.20"));
    }

    @Test
    public void splitPayment() throws Exception {
        int id = fattura(false, "2025-06-10", "", "22 100");
        esegui("insert into test_fatt_xmlpa set split_payment = 1, id_fattura = " + id);
        // The VAT of 22 is posted and then reversed between the client and 02.30.030, so the
        // client nets 100.
        assertEquals("FV: 01.02.001 D122.00; 05.01.001 A100.00/22; 02.30.030 A22.00/22; 01.02.001 A22.00; 02.30.030 D22.00/22;",
                registra(false, id));
    }

    @Test
    public void ritenutaERivalsa() throws Exception {
        // Accounts for withholding and rivalsa are added, and PNCache is reset so it sees them.
        esegui("insert into pn_conti (id, id_padre, descrizione, livello, tipo) values ('01.02.009', '01.02', 'Ritenute subite', 3, 'ATT'),"
                + " ('05.05.009', '05.05', 'Rivalsa INPS', 3, 'RIC')");
        esegui("insert into tipi_ritenuta set id = 1, conto_ven = '01.02.009'");
        esegui("insert into tipi_rivalsa set id = 1, conto_ven = null");
        esegui("insert into pn_conti_standard_extra set id = 'RIV', id_conto = '05.05.009'");
        PNCache.i.reset();
        int id = fattura(false, "2025-07-10", ", ritenuta = 1, rivalsa = 1, totaleRivalsa = 40, totale_ritenuta = 200", "22 1000");
        main.pluginRitenute = true;
        try {
            // Rivalsa of 40 raises the taxable amount to 1040, and 22% of it is 228.80; the client
            // owes 1040 + 228.80 − 200 = 1068.80, and the withholding of 200 goes in dare on
            // 01.02.009.
            assertEquals("FV: 01.02.001 D1068.80; 05.01.001 A1000.00/22; 02.30.001 A228.80/22; 01.02.009 D200.00; 05.05.009 A40.00;",
                    registra(false, id));
        } finally {
            main.pluginRitenute = false;
        }
    }

    @Test
    public void contoInesistenteNonScriveNulla() throws Exception {
        // ZZ.99 is not in the chart; the preview still lists it, marked with '!'.
        int id = fattura(false, "2025-08-10", "", "22 100 ZZ.99");
        totali();
        EsitoRegistrazione e = genera(false, id, true);
        assertFalse(e.esito);
        assertEquals("Conto 'ZZ.99' inesistente", e.messaggio_errore);
        assertTrue(e.anteprima, e.anteprima.contains("!   ZZ.99"));
        final JInternalFrameGenerazioneRegistrazioni f = nuovoFrame();
        SwingUtilities.invokeAndWait(() -> {
            f.dal.setDate(java.sql.Date.valueOf("2025-08-10"));
            f.al.setDate(f.dal.getDate());
        });
        // The frame shows the error, then counts one invoice as not generated.
        premiGenera(f, "ERRORE: Conto 'ZZ.99' inesistente\n\nRegistrazioni generate: 0, non generate: 1");
        assertEquals(0, cu.i0(valore("select count(*) from pn_registrazioni where id_test_fatt = " + id)));
    }

    @Test
    public void differenzaDiArrotondamentoSullUltimaRiga() throws Exception {
        int id = fattura(false, "2025-09-10", ", sconto1 = 50", "22 2.25", "22 2.25 05.05.001", "22 2.25 05.05.002");
        // 50% off each 2.25 gives 1.125, rounded to 1.13; the taxable total is 3.38, so the last
        // row takes 1.12, and the rest is VAT 0.74 and a total of 4.12.
        assertEquals("FV: 01.02.001 D4.12; 05.01.001 A1.13/22; 05.05.001 A1.13/22; 05.05.002 A1.12/22; 02.30.001 A0.74/22;", registra(false, id));
        assertTrue(genera(false, id, true).anteprima.contains("rettificato in generazione: -0.01"));

        // With the header total raised by 1, generation fails on the difference and the
        // registration written above is gone afterwards.
        esegui("update test_fatt set totale = totale + 1 where id = " + id);
        EsitoRegistrazione e = genera(false, id, false);
        assertFalse(e.esito);
        assertEquals("Errore nel confronto, differenza = 0.99", e.messaggio_errore);
        assertEquals(0, cu.i0(valore("select count(*) from pn_registrazioni where id_test_fatt = " + id)));
    }

    static JInternalFrameGenerazioneRegistrazioni nuovoFrame() throws Exception {
        final JInternalFrameGenerazioneRegistrazioni[] f = new JInternalFrameGenerazioneRegistrazioni[1];
        // The frame is built on the event thread.
        SwingUtilities.invokeAndWait(() -> f[0] = new JInternalFrameGenerazioneRegistrazioni());
        return f[0];
    }

    static void premiGenera(final JInternalFrameGenerazioneRegistrazioni f, String atteso) throws Exception {
        SwingUtilities.invokeAndWait(() -> f.genera.doClick());
        // Polls for up to 600 × 50 ms = 30 s until the button is enabled again and the summary
        // line has appeared.
        for (int i = 0; i < 600 && !(f.genera.isEnabled() && f.testo.getText().contains("Registrazioni generate")); i++) {
            Thread.sleep(50);
        }
        assertTrue(f.testo.getText(), f.testo.getText().contains(atteso));
    }

    static String numerazione() throws Exception {
        String s = "";
        // Only registrations dated before 2025 are listed, which keeps the frame test apart from
        // the 2025 invoices the other tests add.
        for (Map m : righe("select esercizio, numero, id_test_fatt from pn_registrazioni where data < '2025-01-01' order by id")) {
            s += m.get("esercizio") + " " + m.get("numero") + " " + m.get("id_test_fatt") + "|";
        }
        return s;
    }
}
