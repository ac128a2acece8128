/*
 * Tests the public calls of PNUtil on the t_pnutil database with the clients set up by clienti.
 * Invoices are built with fattura and totalled with totali from GenerazioneTest, and results are
 * flattened to strings by elenco so one assertEquals checks a whole list. Some tests change shared
 * state: PNUtil.param, PNUtil.esercizio, the json settings in dati_azienda, extra accounts or
 * rows. Those tests undo their changes in finally blocks so the next tests start from the
 * defaults.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.GenerazioneTest.*;
import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.invoicex.pnota.PNUtil.EsitoRegistrazione;

import java.sql.Date;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The public calls other parts of the program use. */
public class PNUtilTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_pnutil");
        clienti();
    }

    /** Each map as "<tipo_fatt><id>" (and its date with data), or its keys' values. */
    static String elenco(List<Map> l, String... chiavi) {
        String s = "";
        for (Map m : l) {
            // With no keys, each map adds "<tipo_fatt><id> ", e.g. "v12 ". With keys, each map
            // adds its values separated by spaces and closed by "|", e.g. "04.02.001 50.0|". Any
            // key equal to the last one also closes with "|".
            s += chiavi.length == 0 ? m.get("tipo_fatt") + "" + m.get("id") + " " : "";
            for (String k : chiavi) {
                s += m.get(k) + (k.equals(chiavi[chiavi.length - 1]) ? "|" : " ");
            }
        }
        return s;
    }

    @Test
    public void chiamatePubbliche() throws Exception {
        int v = fattura(false, "2024-03-05", ", serie = 'A'", "22 100");
        // In these row specs "22 100" gives imponibile 100 with VAT 22, as the posting check below
        // shows, and a third word names the row's account.
        int a = fattura(true, "2024-03-06", ", serie_doc = 'X', numero_doc = '7', data_doc = '2024-02-28'", "10 50 04.02.001");
        esegui("update test_fatt set numero = 12 where id = " + v);
        esegui("update test_fatt_acquisto set numero = 3 where id = " + a);
        totali();
        // Both invoices fall in March; sales come before purchases in the list.
        assertEquals("v" + v + " a" + a + " ", elenco(PNUtil.getListFatture(true, true, Date.valueOf("2024-03-01"), Date.valueOf("2024-03-31"))));
        assertEquals("2024", PNUtil.getEsercizioDaData(Date.valueOf("2024-03-05")));
        assertEquals(" A/12 del 05/03/2024", PNUtil.getNumeroDataDaIdConEsterno("F", v, false));
        // Sales text starts with a space before "A/12". Passing true adds the external number
        // built from serie_doc, numero_doc and data_doc to a purchase.
        assertEquals("Fatt. Acq. 3 del 06/03/2024 (num. esterno X/7 del 28/02/2024)", PNUtil.getNumeroDataDaIdConEsterno("FA", a, true));

        assertTrue(PNUtil.generaRegistrazione(Db.getConn(), "test_fatt", v, false).esito);
        // The first posting generated for 2024 takes number 1, which getUltimoNumeroDaEsercizio
        // then returns.
        assertEquals(1, PNUtil.getUltimoNumeroDaEsercizio(Db.getConn(), "2024"));

        esegui("insert into articoli set codice = 'ART', conto_ven = '05.05.001'");
        // Client 1 has no contra account, so the article's conto_ven is returned.
        assertEquals("05.05.001", PNUtil.getContoArticolo(false, 1, "ART"));
        assertEquals("04.02.001 50.0|", elenco(PNUtil.getTotaliRighePerConto("test_fatt_acquisto", a), "conto", "imponibile"));

        esegui("update dati_azienda set json_param_contab = '{\"causaleAcqCee\":\"FC\"}'");
        try {
            PNUtil.caricaImpostazioni();
            assertEquals("FC", PNUtil.param.get("causaleAcqCee"));
        } finally {
            PNUtil.param = null;
            esegui("update dati_azienda set json_param_contab = null");
        }

        EsitoRegistrazione e = PNUtil.generaRegistrazioneDatevKoinos(Db.getConn(), "test_fatt", v, false, true);
        // The client line debits 01.02.001 for 122, which is 100 imponibile plus 22 VAT. The rows
        // hold a contropartita crediting 100 with 22 VAT, and a testata entry whose values are
        // null.
        assertEquals("01.02.001 122.0|", elenco(java.util.Collections.singletonList(e.ritorno_clifor), "conto", "dare"));
        assertEquals("contropartita 05.01.001 100.0 22.0|testata null null null|", elenco(e.ritorno_righe, "tiporec", "conto", "avere", "avere_iva"));
        assertEquals("Fattura num.A/12 del 05/03/2024 a Rossi spa (1)", e.ritorno_testata.get("descrizione"));

        esegui("insert into pn_conti (id, id_padre, descrizione, tipo) values ('05.09', '05', 'Altri ricavi', 'COS'), ('05.09.001', '05.09', 'Fitti attivi', null)");
        try {
            // The accounts are inserted without livello. Afterwards livello 2 and 3 match the
            // number of dot-separated parts, only 05.09 has ha_figli, and both get tipo RIC,
            // replacing the inserted COS and null.
            PNUtil.aggiornaConti(null, 0);
            assertEquals("2 true RIC|3 false RIC|", elenco(righe("select * from pn_conti where id like '05.09%' order by id"), "livello", "ha_figli", "tipo"));
        } finally {
            PNCache.i.reset();
        }
    }

    @Test
    public void elencoFattureEDataEsterna() throws Exception {
        int v1 = fattura(false, "2024-04-10", "", "22 10");
        // Of tipo_fattura 3, 6 and 7, only 3 appears in the lists below. Sales are ordered by
        // date, so nc (04-05) comes before v1 (04-10).
        int nc = fattura(false, "2024-04-05", ", tipo_fattura = 3", "22 10");
        fattura(false, "2024-04-06", ", tipo_fattura = 6", "22 10");
        fattura(false, "2024-04-07", ", tipo_fattura = 7", "22 10");
        int a1 = fattura(true, "2024-04-01", ", data_doc = '2024-04-01'", "22 10");
        int a2 = fattura(true, "2024-04-20", ", data_doc = '2024-03-30'", "22 10");
        esegui("update test_fatt set cliente = 2 where id = " + nc);
        Date dal = Date.valueOf("2024-04-01"), al = Date.valueOf("2024-04-30");
        assertEquals("v" + nc + " v" + v1 + " a" + a1 + " a" + a2 + " ", elenco(PNUtil.getListFatture(true, true, dal, al)));
        // The extra 2 keeps only client 2's invoices.
        assertEquals("v" + nc + " ", elenco(PNUtil.getListFatture(true, false, dal, al, 2)));
        // The trailing true makes purchases fall by data_doc. a2, registered in April but dated
        // 2024-03-30, drops out of April and appears in the March 30-31 range, with that date as
        // its data.
        assertEquals("a" + a1 + " ", elenco(PNUtil.getListFatture(false, true, dal, al, null, true)));
        assertEquals(a2 + " 2024-03-30|", elenco(PNUtil.getListFatture(false, true, Date.valueOf("2024-03-30"), Date.valueOf("2024-03-31"), null, true), "id", "data"));
    }

    @Test
    public void eserciziENumeri() throws Exception {
        // The 2024/25 esercizio covers 2024-07-01 to 2025-06-30. Dates inside it map to that name,
        // dates outside fall back to the calendar year, and null gives null.
        esegui("insert into pn_esercizi values ('2024/25', '2024-07-01', '2025-06-30')");
        esegui("insert into pn_registrazioni (numero, esercizio) values (5, '2024/25'), (9, '2019')");
        try {
            assertEquals("2024/25", PNUtil.getEsercizioDaData(Date.valueOf("2025-06-30")));
            assertEquals("2024", PNUtil.getEsercizioDaData(Date.valueOf("2024-06-30")));
            assertNull(PNUtil.getEsercizioDaData(null));
            assertEquals(9, PNUtil.getUltimoNumeroDaEsercizio(Db.getConn(), "2019"));
            assertEquals(0, PNUtil.getUltimoNumeroDaEsercizio(Db.getConn(), "2018"));
            // With the stored esercizio cleared, getUltimoNumero returns 5, the number inserted
            // under 2024/25.
            PNUtil.esercizio = null;
            assertEquals(5, PNUtil.getUltimoNumero(Db.getConn()));
        } finally {
            PNUtil.esercizio = null;
            esegui("delete from pn_esercizi");
            esegui("delete from pn_registrazioni where esercizio in ('2024/25', '2019')");
        }
    }

    @Test
    public void contiDelleRighe() throws Exception {
        esegui("insert into articoli set codice = 'B', conto_ven = '05.05.002', conto_acq = '04.02.002'");
        esegui("update clie_forn set conto_cp_ven = '05.05.001' where codice = 2");
        esegui("update pn_conti set codice_esterno = 'K4000' where id = '04.01.001'");
        try {
            // Client 2's conto_cp_ven wins over the article for sales. Purchases still get the
            // article's conto_acq, client 1 gets the article's conto_ven, and an unknown article
            // gives "".
            assertEquals("05.05.001", PNUtil.getContoArticolo(false, 2, "B"));
            assertEquals("04.02.002", PNUtil.getContoArticolo(true, 2, "B"));
            assertEquals("05.05.002", PNUtil.getContoArticolo(false, 1, "B"));
            assertEquals("", PNUtil.getContoArticolo(false, 1, "nessuno"));

            int a = fattura(true, "2024-05-02", ", sconto1 = 10", "22 100 04.01.001 40", "10 50");
            totali();
            assertEquals("04.01.001 45.0 45.0 0.0|K4000 101.88 90.0 60.0|",
                    elenco(PNUtil.getTotaliRighePerConto("test_fatt_acquisto", a), "conto", "imponibile", "iva_imponibile", "iva_perc_indeducibile"));
        } finally {
            esegui("update clie_forn set conto_cp_ven = null");
            esegui("update pn_conti set codice_esterno = null where id = '04.01.001'");
        }
    }

    @Test
    public void causaleAcquistiCee() throws Exception {
        // cee and nc get supplier 2, ita keeps its default. Reloading with an empty json leaves FC
        // in effect, so the causali come out FC, FA and NF; nc, with tipo_fattura 9, gets NF
        // despite its supplier.
        int cee = fattura(true, "2022-06-10", "", "22 100");
        int ita = fattura(true, "2022-06-11", "", "22 100");
        int nc = fattura(true, "2022-06-12", ", tipo_fattura = 9", "22 100");
        esegui("update test_fatt_acquisto set fornitore = 2 where id in (" + cee + ", " + nc + ")");
        totali();
        esegui("update dati_azienda set json_param_contab = '{\"causaleAcqCee\":\"FC\"}'");
        try {
            PNUtil.caricaImpostazioni();
            esegui("update dati_azienda set json_param_contab = ''");
            PNUtil.caricaImpostazioni();
            String s = "";
            for (int id : new int[]{cee, ita, nc}) {
                assertTrue(PNUtil.generaRegistrazione(Db.getConn(), "test_fatt_acquisto", id, false).esito);
                s += valore("select causale from pn_registrazioni where id_test_fatt_acquisto = " + id) + " ";
            }
            assertEquals("FC FA NF ", s);
        } finally {
            PNUtil.param = null;
            esegui("update dati_azienda set json_param_contab = null");
        }
    }
}
