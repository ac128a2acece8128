/*
 * Checks the prima nota frame in two modes against four registrations inserted once for the whole
 * class. reg() writes a header row and its lines straight into the database, and riga() reads one
 * table row back as text. The journal test calls init() and expects each registration as a header
 * row followed by its lines. The ledger test calls init(true) and then filtraPerConto, and checks
 * the running balance, the totals and the title for one account.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The journal (init) and the ledger of one account (init(true) + filtraPerConto). */
public class RegistrazioneTest {

    @BeforeClass
    public static void prepara() throws Exception {
        // Registration 2 is inserted before registration 1 on purpose, so both tests also prove
        // that rows are ordered by number and date rather than by insert order. Registration 4 has
        // no lines, so it appears only as a header.
        crea("t_registrazione");
        esegui("insert into clie_forn (codice, ragione_sociale) values (7, 'Rossi spa')");
        reg(2, "2024-03-10", "FV", "Fattura 5", "01.02.001", 7, 1220, 0, "05.01.001", null, 0, 1000, "02.30.001", null, 0, 220);
        reg(1, "2024-02-01", "FV", "Fattura 1", "01.02.001", 7, 61, 0, "05.01.001", null, 0, 50, "02.30.001", null, 0, 11);
        reg(3, "2024-03-20", "X-AB", "Incasso", "01.02.001", 7, 0, 100, "02.30.011", null, 100, 0);
        reg(4, "2024-04-01", "X-AB", "Vuota");
    }

    static void reg(int numero, String data, String causale, String des, Object... r) throws Exception {
        esegui("insert into pn_registrazioni set numero = " + numero + ", data = '" + data + "', causale = '" + causale + "', descrizione = '" + des + "', esercizio = '2024'");
        // The header id is read back as max(id), which assumes no other insert into
        // pn_registrazioni runs in between.
        Object id = valore("select max(id) from pn_registrazioni");
        for (int i = 0; i < r.length; i += 4) {
            esegui("insert into pn_registrazioni_righe set id_padre = " + id + ", riga = " + (i / 4 + 1) + ", conto = '" + r[i]
                    + "', clifor = " + r[i + 1] + ", dare = " + r[i + 2] + ", avere = " + r[i + 3] + ", iva = " + (r[i + 1] == null ? "'22'" : "null"));
        }
    }

    static String riga(JInternalFrameRegistrazione f, int i) {
        return String.valueOf(f.model.getDataVector().get(i));
    }

    @Test
    public void giornaleElencaLeRegistrazioniConLeRighe() throws Exception {
        JInternalFrameRegistrazione f = new JInternalFrameRegistrazione();
        f.init();
        // The count is 4 header rows plus 3+3+2+0 lines, which makes 12.
        assertEquals(12, f.model.getRowCount());
        List<String> colonne = new ArrayList<String>();
        for (int c = 0; c < f.model.getColumnCount(); c++) {
            colonne.add(f.model.getColumnName(c));
        }
        assertEquals("[Numero, Data, Causale, Esercizio, Conto, Descrizione, Cli/For, Dare, Avere, Iva]", colonne.toString());
        assertEquals("[1, 2024-02-01, FV, 2024, null, Fattura 1, null, null, null, null]", riga(f, 0));
        assertEquals("[null, null, null, null, 01.02.001, Crediti verso clienti, 7 Rossi spa, 61.0, 0.0, null]", riga(f, 1));
        // Row 3 is the third line of Fattura 1. Its clifor is null, so reg stored iva 22.
        assertEquals("[null, null, null, null, 02.30.001, IVA su vendite, null, 0.0, 11.0, 22]", riga(f, 3));
        assertEquals("[2, 2024-03-10, FV, 2024, null, Fattura 5, null, null, null, null]", riga(f, 4));
        assertEquals("[3, 2024-03-20, X-AB, 2024, null, Incasso, null, null, null, null]", riga(f, 8));
        // Row 11 is the last row, because Vuota adds a header and no lines.
        assertEquals("[4, 2024-04-01, X-AB, 2024, null, Vuota, null, null, null, null]", riga(f, 11));
    }

    @Test
    public void mastrinoDelContoDalPiuVecchioConTotaliESaldo() throws Exception {
        JInternalFrameRegistrazione f = new JInternalFrameRegistrazione();
        f.init(true);
        f.filtraPerConto("01.02.001");
        // Only the three lines on 01.02.001 remain, one each from registrations 1, 2 and 3.
        assertEquals(3, f.model.getRowCount());
        assertEquals("Saldo", f.model.getColumnName(6));
        // Saldo is a running dare minus avere in date order: 61, then 61+1220=1281, then
        // 1281-100=1181.
        assertEquals("[2024-02-01, 1, Fattura 1, 7 Rossi spa, 61.0, 0.0, 61.0]", riga(f, 0));
        assertEquals("[2024-03-10, 2, Fattura 5, 7 Rossi spa, 1220.0, 0.0, 1281.0]", riga(f, 1));
        assertEquals("[2024-03-20, 3, Incasso, 7 Rossi spa, 0.0, 100.0, 1181.0]", riga(f, 2));
        // The totals are formatted with a dot for thousands and a comma for decimals: dare is
        // 61+1220, avere is the single 100, and the balance is their difference.
        assertEquals("1.281,00", f.dare_totale.getText());
        assertEquals("100,00", f.avere_totale.getText());
        assertEquals("1.181,00", f.saldo.getText());
        assertEquals("Mastrino 01.02.001 Crediti verso clienti", f.getTitle());
    }
}
