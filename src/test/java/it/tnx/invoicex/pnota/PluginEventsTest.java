/*
 * Checks how the plug-in reacts to InvoicexEvent types fired on host forms. It puts its account
 * panels in place of placeholders on client/supplier, article, ritenuta and rivalsa type, and
 * settings forms. It also proposes accounts in document headers and rows, deletes postings with
 * their invoices, reads and saves ritenute accounts, and resets a cache. Setup adds client 7 with
 * its own accounts, client 8 without, and article A1, then registers the plug-in listener once per
 * JVM. Events run on the event thread through evento, and panels are located by class.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import gestioneFatture.*;
import invoicexpluginritenute.*;
import it.tnx.commons.cu;
import it.tnx.invoicex.gui.JInternalFrameClientiFornitori;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.BeforeClass;
import org.junit.Test;

import tnxbeans.tnxDbGrid;
import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/** The plug-in's panels, proposals and hooks in the host forms, by event type. */
public class PluginEventsTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_pluginevents");
        Dialoghi.pulisci();
        // richiesta_clifor 'S' accounts used as client 7's own sales and purchase accounts, the
        // ones the header proposals must return.
        esegui("insert into pn_conti (id, id_padre, descrizione, tipo, richiesta_clifor) values ('01.02.007', '01.02', 'Crediti v/Rossi', 'ATT', 'S'),"
                + " ('02.01.007', '02.01', 'Debiti v/Rossi', 'PAS', 'S')");
        aggiornaConti();
        esegui("insert into clie_forn set codice = 7, ragione_sociale = 'Rossi', conto_ven = '01.02.007', conto_acq = '02.01.007',"
                + " conto_cp_ven = '05.05.001', conto_cp_acq = '04.02.002'");
        esegui("insert into clie_forn set codice = 8, ragione_sociale = 'Bianchi'");
        esegui("insert into articoli set codice = 'A1', conto_ven = '05.01.001', conto_acq = '04.01.001'");
        // initPlugin() adds a listener at each call: register it once per JVM
        Field f = InvoicexEvents.class.getDeclaredField("listeners");
        f.setAccessible(true);
        for (Object l : (List<?>) f.get(main.events)) {
            // A name prefix match also catches nested or anonymous classes of PNUtil, so any
            // listener it registered counts as already present.
            if (l.getClass().getName().startsWith(PNUtil.class.getName())) {
                return;
            }
        }
        PNUtil.initPlugin();
    }

    static void evento(final Object form, final int tipo) throws Exception {
        // invokeAndWait makes the handlers finish before the assertions, except for work they
        // start on threads of their own.
        SwingUtilities.invokeAndWait(() -> main.events.fireInvoicexEvent(new InvoicexEvent(form, tipo)));
    }

    static <T> T trova(Object c, Class<T> k) {
        return k.cast(PNUtil.getCompByClassRicorsivo((JComponent) c, k));
    }

    static tnxTextField campo(Container c, String nome) {
        for (Component x : c.getComponents()) {
            // Returns the first tnxTextField, depth-first, whose getDbNomeCampo equals nome, or
            // null; nome must not be null.
            Object t = x instanceof tnxTextField && nome.equals(((tnxTextField) x).getDbNomeCampo()) ? x : x instanceof Container ? campo((Container) x, nome) : null;
            if (t != null) {
                return (tnxTextField) t;
            }
        }
        return null;
    }

    static String etichette(Container c) {
        String s = "";
        for (Component x : c.getComponents()) {
            // Concatenates all JLabel texts depth-first, each followed by "|", e.g. "Conto|Debiti
            // v/Rossi|".
            s += (x instanceof JLabel ? ((JLabel) x).getText() + "|" : "") + (x instanceof Container ? etichette((Container) x) : "");
        }
        return s;
    }

    static String desc(String conto) throws Exception {
        return (String) valore("select descrizione from pn_conti where id = '" + conto + "'");
    }

    /** Types a code in the field and refreshes the host panel: the plug-in panel shows the account's description. */
    static void scriviEAggiorna(tnxDbPanel host, JTextField campo, Container pan, String conto) throws Exception {
        String d = desc(conto);
        campo.setText(conto);
        // The description must be absent before the refresh, so seeing it later proves the typed
        // code was resolved. The loop tries up to 100 refreshes, 50 ms apart after the first,
        // about 5 seconds in all.
        assertFalse(etichette(pan).contains(d));
        for (int i = 0; i < 100 && !etichette(pan).contains(d); i++) {
            host.dbRefresh(null);
            Thread.sleep(i == 0 ? 0 : 50); // 50/51 add their listener on a thread of their own
        }
        assertTrue(etichette(pan), etichette(pan).contains(d));
    }

    @Test
    public void contiNellaSchedaClienteFornitore() throws Exception {
        JInternalFrameClientiFornitori clifor = new JInternalFrameClientiFornitori();
        evento(clifor, 8);
        JPanelClientiFornitoriPNotaAcqVen pan = trova(clifor, JPanelClientiFornitoriPNotaAcqVen.class);
        // The panel goes into dati_contabili, and the placeholder segna_posto_contabili_pre has
        // been detached.
        assertSame(clifor.dati_contabili, pan.getParent());
        assertNull(clifor.segna_posto_contabili_pre.getParent());
        scriviEAggiorna(clifor.dati, campo(pan, "conto_cp_ven"), pan, "05.01.001");
    }

    @Test
    public void contiNellArticoloENeiTipiRitenutaRivalsa() throws Exception {
        frmArtiConListino art = new frmArtiConListino();
        evento(art, 39);
        JPanelArticoliPNotaVenAcq pa = trova(art, JPanelArticoliPNotaVenAcq.class);
        assertSame(art.dati, pa.getParent());
        // After the event the article's dati panel holds only the plug-in panel.
        assertEquals(1, art.dati.getComponentCount());
        scriviEAggiorna(art.dati, campo(pa, "conto_acq"), pa, "04.01.001");

        frmTipiRitenuta rit = new frmTipiRitenuta();
        tipoRitenutaRivalsa(rit, 50, rit.dati, rit.segna_posto_contabili_post, "Conto Ritenute Vendite");
        frmTipiRivalsa riv = new frmTipiRivalsa();
        tipoRitenutaRivalsa(riv, 51, riv.dati, riv.segna_posto_contabili_post, "Conto Rivalse Vendite");
    }

    static void tipoRitenutaRivalsa(Object form, int tipo, tnxDbPanel dati, JPanel segnaPosto, String etichetta) throws Exception {
        evento(form, tipo);
        JPanelSceltaContoGenericoVenAcq pan = null;
        // For these types the panel appears later, so the loop polls up to 200 times, 50 ms apart
        // (10 seconds), until the panel exists and the placeholder is detached.
        for (int i = 0; i < 200 && (pan == null || segnaPosto.getParent() != null); i++) {
            Thread.sleep(50);
            pan = trova(dati, JPanelSceltaContoGenericoVenAcq.class);
        }
        assertSame(dati, pan.getParent());
        assertNull(segnaPosto.getParent());
        assertEquals(etichetta, pan.label_tipo_conto_ven.getText());
        scriviEAggiorna(dati, campo(pan, "conto_acq"), pan, "02.30.011");
    }

    @Test
    public void contoPropostoInTestataDocumento() throws Exception {
        // Each form gets a pair of event types: the first adds the Contabilità tab at index 1,
        // showing the standard account; the second, after client 7 is typed, proposes that
        // client's sales or purchase account.
        testata(new frmTestFatt(), 3, 9, "01.02.007", "01.02.001");
        testata(new frmTestFattAcquisto(), 12, 43, "02.01.007", "02.01.001");
        testata(new frmTestOrdine(true), 44, 46, "02.01.007", "02.01.001");
        testata(new frmTestDocu(false), 45, 47, "01.02.007", "01.02.001");
    }

    static void testata(GenericFrmTest form, int aggiungi, int proponi, String conto, String standard) throws Exception {
        evento(form, aggiungi);
        assertEquals("Contabilità", form.getTab().getTitleAt(1));
        JPanelClientiFornitoriPNota pan = trova(form.getTab().getComponentAt(1), JPanelClientiFornitoriPNota.class);
        assertTrue(pan.labsotto.getText(), pan.labsotto.getText().endsWith("Conto standard: " + standard));
        ((JTextField) it.tnx.commons.ReflectUtils.getProp("texClie", form)).setText("7");
        evento(form, proponi);
        assertEquals(conto, pan.conto.getText());
        assertTrue(etichette(pan).contains(desc(conto)));
        scriviEAggiorna(form.getDatiPanel(), pan.conto, pan, "02.30.011");
    }

    @Test
    public void contoPropostoInRigaDocumento() throws Exception {
        // the client's contra account first, else the article's account; an empty lookup keeps what was typed
        String[][] casi = {
            // tipo documento, cliente, articolo, typed, after 27, after 40
            {"F", "7", "A1", "", "05.05.001", "05.05.001"},
            {"FA", "7", "A1", "", "04.02.002", "04.02.002"},
            {"F", "8", "A1", "06.01.001", "06.01.001", "05.01.001"},
            {"FA", "8", "A1", "", "", "04.01.001"},
            {"F", "8", "ZZ", "06.01.001", "06.01.001", "06.01.001"},
        };
        for (String[] c : casi) {
            frmNuovRigaDescrizioneMultiRigaNew riga = new frmNuovRigaDescrizioneMultiRigaNew(c[0]);
            riga.codiceCliente = cu.toInteger(c[1]);
            riga.texCodiArti.setText(c[2]);
            evento(riga, 26);
            // Event 26 puts the panel in panLibero2. In case 3, client 8 has no contra account, so
            // 27 keeps the typed 06.01.001 and 40 replaces it with A1's 05.01.001.
            JPanelArticoliPNotaSmall pan = trova(riga, JPanelArticoliPNotaSmall.class);
            assertSame(riga.panLibero2, pan.getParent());
            JTextField conto = campo(pan, "conto");
            conto.setText(c[3]);
            evento(riga, 27);
            assertEquals(String.join(",", c), c[4], conto.getText());
            evento(riga, 40);
            assertEquals(String.join(",", c), c[5], conto.getText());
        }
        // A fresh sales row, with no client or article, checks that the row panel resolves a typed
        // code to its description.
        frmNuovRigaDescrizioneMultiRigaNew riga = new frmNuovRigaDescrizioneMultiRigaNew("F");
        evento(riga, 26);
        JPanelArticoliPNotaSmall pan = trova(riga, JPanelArticoliPNotaSmall.class);
        scriviEAggiorna(riga.dati, campo(pan, "conto"), pan, "05.01.001");
    }

    @Test
    public void eliminaLaRegistrazioneConLaFattura() throws Exception {
        // The loop runs for sales (k = 0), then purchases (k = 1); each time postings 70 and 71
        // are linked to invoices 70 and 71 through the matching column.
        String[] campi = {"id_test_fatt", "id_test_fatt_acquisto"};
        for (int k = 0; k < 2; k++) {
            esegui("delete from pn_registrazioni_righe; delete from pn_registrazioni");
            for (int id = 70; id <= 71; id++) {
                esegui("insert into pn_registrazioni set id = " + id + ", numero = " + id + ", data = '2024-03-06', causale = 'FV', " + campi[k] + " = " + id);
                esegui("insert into pn_registrazioni_righe (id_padre, riga, conto, dare, avere) values (" + id + ", 1, '01.02.001', 10, 0), ("
                        + id + ", 2, '05.01.001', 0, 10)");
            }
            tnxDbGrid griglia = k == 0 ? new frmElenFatt().griglia : new frmElenFattAcquisto().griglia;
            // The event's source is the list frame holding the grid, not the grid itself.
            Object elenco = SwingUtilities.getAncestorOfClass(javax.swing.JInternalFrame.class, griglia);
            ((DefaultTableModel) griglia.getModel()).addRow(new Object[]{70});
            ((DefaultTableModel) griglia.getModel()).addRow(new Object[]{71});
            // Row 1 is invoice 71, so afterwards only posting 70 and its two rows remain.
            griglia.setRowSelectionInterval(1, 1);
            Dialoghi.pulisci();
            evento(elenco, k == 0 ? 37 : 48);
            assertNotNull(Dialoghi.attendi("Eliminata anche la registrazione"));
            assertEquals("70", String.valueOf(valore("select group_concat(id) from pn_registrazioni")));
            assertEquals("70,70", String.valueOf(valore("select group_concat(id_padre) from pn_registrazioni_righe")));
        }
    }

    @Test
    public void contiRitenuteLettiESalvati() throws Exception {
        // The ritenute plug-in flag is turned on for this test only and reset in finally.
        main.pluginRitenute = true;
        try {
            esegui("delete from pn_conti_standard_extra");
            esegui("insert into pn_conti_standard_extra (id, id_conto) values ('RIT', '02.30.011'), ('RIV', '05.01.001'),"
                    + " ('RIT-ACQ', '01.02.002'), ('RIV-ACQ', '04.01.001')");
            JDialogImpostazioni dlg = new JDialogImpostazioni(null, false);
            JPanelImpostazioniRitenute impostazioni = (JPanelImpostazioniRitenute) dlg.jTabbedPane1.getComponentAt(0);
            evento(impostazioni, 52);
            JPanelSceltaContiRitenute pan = trova(impostazioni, JPanelSceltaContiRitenute.class);
            assertSame(impostazioni, pan.getParent());
            assertNull(impostazioni.segna_posto_contabili_post.getParent());
            assertEquals("02.30.011 05.01.001 01.02.002 04.01.001", pan.conto_ritenute.getText() + " " + pan.conto_rivalse.getText() + " "
                    + pan.conto_ritenute_acq.getText() + " " + pan.conto_rivalse_acq.getText());
            assertTrue(etichette(pan).contains(desc("02.30.011") + "|"));

            pan.conto_ritenute.setText("06.01.001");
            // A blank value saves as null. After event 21 on the dialog, RIT holds the new
            // account, RIV-ACQ is null, and RIT-ACQ and RIV keep their values.
            pan.conto_rivalse_acq.setText(" ");
            evento(dlg, 21);
            dlg.dispose();
            assertEquals("RIT=06.01.001,RIT-ACQ=01.02.002,RIV=05.01.001,RIV-ACQ=null",
                    valore("select group_concat(concat(id, '=', ifnull(id_conto, 'null')) order by id) from pn_conti_standard_extra"));
        } finally {
            main.pluginRitenute = false;
        }
    }

    @Test
    public void modificaClienteAzzeraLaCache() throws Exception {
        // With the flag forced true, event 10 from an invoice form leaves it set, while the same
        // event from the client/supplier form clears it.
        CliForCache.i.initialized = true;
        evento(new frmTestFatt(), 10);
        assertTrue(CliForCache.i.initialized);
        evento(new JInternalFrameClientiFornitori(), 10);
        assertFalse(CliForCache.i.initialized);
    }
}
