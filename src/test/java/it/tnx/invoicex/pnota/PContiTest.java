/*
 * Drives the chart-of-accounts frame end to end, through its buttons, popup items and synthetic
 * mouse events, and checks table rows, dialogs and database values. Class setup adds two postings
 * and swaps the program's global frame, panel and menu for fresh ones, which class teardown
 * disposes and restores. Each test opens a new frame with apri, which also finds its tree table;
 * the helpers read the f and conti fields it sets, so apri must come first. Swing work runs
 * through edt, which queues a callable on the event thread and blocks until it ends. After each
 * test, the internal frames inside the test frame are disposed.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import gestioneFatture.Menu;
import gestioneFatture.MenuFrame;
import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import it.tnx.invoicex.InvoicexUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chart of accounts frame, driven through its buttons, popup items and mouse. */
public class PContiTest {

    /**
     * mf0 keeps the frame main held before this class ran, so ripristina can put it back; mf is
     * the frame built for these tests.
     */
    static MenuFrame mf0, mf;
    static MenuPanel mp0;
    static Menu m0;
    /**
     * Reassigned by every apri call, so within a test they always refer to the last opened
     * chart-of-accounts frame and its tree table.
     */
    JInternalFramePConti f;
    JXTreeTable conti;

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_pconti");
        esegui("insert into pn_registrazioni set id = 1, numero = 1, data = '2024-02-01', causale = 'FV', descrizione = 'Fatt. 1'");
        esegui("insert into pn_registrazioni set id = 2, numero = 2, data = '2024-03-01', causale = 'FV', descrizione = 'Fatt. 2'");
        // Both postings credit 05.01.001, by 100 and 50: rimuoviConLeSueVerifiche relies on them
        // to refuse deleting that account, and visualizzaMastrino reads them as two rows.
        esegui("insert into pn_registrazioni_righe (id_padre, riga, conto, dare, avere) values (1, 1, '05.01.001', 0, 100), (2, 1, '05.01.001', 0, 50)");
        // The global frame, panel and menu are saved before being replaced, so ripristina can
        // restore them for later test classes.
        mf0 = main.padre_frame;
        mp0 = main.padre_panel;
        m0 = main.padre;
        edt(() -> {
            mf = new MenuFrame();
            main.padre_frame = mf;
            main.padre_panel = mf.getMenuPanel();
            main.padre = new Menu();
            mf.setBounds(0, 0, 1000, 900);
            mf.setVisible(true);
            return null;
        });
    }

    @AfterClass
    public static void ripristina() throws Exception {
        // Only the dispose needs the event thread; the static fields are restored afterwards on
        // the test thread.
        edt(() -> {
            mf.dispose();
            return null;
        });
        main.padre_frame = mf0;
        main.padre_panel = mp0;
        main.padre = m0;
    }

    @After
    public void chiudi() throws Exception {
        edt(() -> {
            // Only frames inside mf are disposed, which also closes the ledger and account frames
            // that popup items open during a test.
            for (JInternalFrame fr : InvoicexUtil.getFrames(JInternalFrame.class)) {
                if (SwingUtilities.isDescendingFrom(fr, mf)) {
                    fr.dispose();
                }
            }
            return null;
        });
    }

    @Test
    public void alberoPerLivelloEspandiRichiudi() throws Exception {
        apri(false);
        // n counts every account, so the table opened by apri(false) shows each account as a row,
        // all nodes expanded.
        int n = ((Number) valore("select count(*) from pn_conti")).intValue();
        edt(() -> {
            assertEquals(n, conti.getRowCount());
            for (Map c : righe("select id, descrizione, livello from pn_conti")) {
                int r = riga((String) c.get("id"));
                TreePath p = conti.getPathForRow(r);
                JLabel l = (JLabel) conti.getTreeCellRenderer().getTreeCellRendererComponent(new JTree(), p.getLastPathComponent(), false, false, true, r, false);
                assertEquals(c.get("id") + " - " + c.get("descrizione"), l.getText());
                // Tree depth must equal livello: a level-3 account such as 05.01.001 has a path of
                // 4 nodes, root included, so 4 - 1 = 3.
                assertEquals(c.get("id").toString(), ((Number) c.get("livello")).intValue(), p.getPathCount() - 1);
            }
            bottone("Richiudi").doClick();
            // Richiudi collapses the tree to its 6 top-level rows; Espandi then brings back all n.
            assertEquals(6, conti.getRowCount());
            bottone("Espandi").doClick();
            assertEquals(n, conti.getRowCount());
            return null;
        });
    }

    @Test
    public void aggiornaTieneLeRigheEspanse() throws Exception {
        apri(false);
        // Inserted after the frame has loaded, so the new row can appear only through the Aggiorna
        // reload.
        esegui("insert into pn_conti set id = '05.05.050', id_padre = '05.05', descrizione = 'Nuovo ricavo', livello = 3");
        edt(() -> {
            bottone("Richiudi").doClick();
            conti.expandRow(riga("05"));
            bottone("Aggiorna").doClick();
            // Before reloading only 05 is expanded, and the reload keeps exactly that: 6 top rows
            // plus the 2 children of 05 give 8, with 05.01 right under 05 and still collapsed.
            assertEquals(8, conti.getRowCount());
            assertEquals("05.01", conti.getValueAt(5, 1));
            assertFalse(conti.isExpanded(5));
            conti.expandRow(riga("05.05"));
            assertEquals("Nuovo ricavo", conti.getValueAt(riga("05.05.050"), 3));
            return null;
        });
    }

    @Test
    public void cercaEModificaCodiceEsterno() throws Exception {
        apri(false);
        edt(() -> {
            // The search matches part of a code: "30.011" selects 02.30.011. After column 2 is
            // edited, "EXT-7" selects 04.01.001, so column 2 is searched as well.
            f.searchBar.setSearchingText("30.011");
            assertEquals("02.30.011", conti.getValueAt(conti.getSelectedRow(), 1));
            conti.setValueAt("EXT-77", riga("04.01.001"), 2);
            f.searchBar.setSearchingText("EXT-7");
            assertEquals("04.01.001", conti.getValueAt(conti.getSelectedRow(), 1));
            return null;
        });
        // Read on the test thread after the edit returned: editing column 2 writes codice_esterno
        // to pn_conti.
        assertEquals("EXT-77", valore("select codice_esterno from pn_conti where id = '04.01.001'"));
    }

    @Test
    public void rimuoviConLeSueVerifiche() throws Exception {
        // Inserted before apri so the frame loads this childless leaf with no postings, the one
        // account the test can actually delete.
        esegui("insert into pn_conti set id = '04.01.090', id_padre = '04.01', descrizione = 'Da togliere', livello = 3");
        apri(false);
        Dialoghi.pulisci();
        // Each pair is an account and a fragment of the refusal it must raise: a top level, a
        // parent with children, an account with postings from prepara, and a standard account.
        // After each refusal the row must still be in pn_conti.
        String[][] rifiuti = {{"05", "Non puoi eliminare questo livello"}, {"05.01", "conti figli"},
            {"05.01.001", "registrazioni correlate"}, {"04.02.001", "conti standard"}};
        for (String[] c : rifiuti) {
            clic(c[0], "Rimuovi");
            assertNotNull(c[0], Dialoghi.attendi(c[1]));
            assertEquals(c[0], valore("select id from pn_conti where id = '" + c[0] + "'"));
        }
        clic("04.01.090", "Rimuovi");
        // A deletable account asks for confirmation naming its id and description; afterwards it
        // is gone from both the database and the table.
        assertNotNull(Dialoghi.attendi("Sicuro di eliminare il conto '04.01.090 Da togliere'"));
        assertNull(valore("select id from pn_conti where id = '04.01.090'"));
        edt(() -> {
            assertEquals(-1, riga("04.01.090"));
            return null;
        });
    }

    @Test
    public void popupDeiConti06() throws Exception {
        apri(false);
        for (String id : new String[]{"06.02.001", "05.01"}) {
            // Accounts under 06 have Aggiungi, Modifica and Rimuovi disabled, other accounts have
            // them enabled; Seleziona and Visualizza mastrino stay enabled for both.
            boolean attivo = !id.startsWith("06");
            JPopupMenu p = popup(id);
            for (String v : new String[]{"Aggiungi", "Modifica", "Rimuovi"}) {
                assertEquals(id + " " + v, attivo, voce(p, v).isEnabled());
            }
            assertTrue(voce(p, "Seleziona").isEnabled() && voce(p, "Visualizza mastrino").isEnabled());
            edt(() -> {
                // Closing the popup lets the next right click open a new one, which popup reads
                // back from the menu selection path.
                p.setVisible(false);
                return null;
            });
        }
        Dialoghi.pulisci();
        doppioClic("06.02.001");
        assertNotNull(Dialoghi.attendi("I conti riepilogativi non sono modificabili"));
        // A double click on an 06 account only shows the message; no account editor frame is
        // opened.
        assertTrue(InvoicexUtil.getFrames(JInternalFrameConto.class).isEmpty());
    }

    @Test
    public void visualizzaMastrino() throws Exception {
        apri(false);
        clic("05.01.001", "Visualizza mastrino");
        edt(() -> {
            JInternalFrameRegistrazione r = (JInternalFrameRegistrazione) InvoicexUtil.getFrames(JInternalFrameRegistrazione.class).get(0);
            assertTrue(r.getTitle(), r.getTitle().contains("05.01.001"));
            assertEquals(2, r.model.getRowCount());
            assertEquals("Fatt. 1", r.model.getValueAt(0, 2));
            // The last cell of the second row is -150, the 100 and 50 credits from prepara summed
            // as negatives.
            assertEquals(-150d, r.model.getValueAt(1, 6));
            return null;
        });
    }

    @Test
    public void aggiornaFinestreMostraIlContoSalvato() throws Exception {
        apri(false);
        // The row is changed behind the open frame; aggiornaFinestrePConti with that id must
        // reload it, description in column 3 and external code in column 2.
        esegui("update pn_conti set descrizione = 'IVA rinominata', codice_esterno = 'E9' where id = '02.30.011'");
        edt(() -> {
            PNUtil.aggiornaFinestrePConti("02.30.011");
            int r = riga("02.30.011");
            assertEquals("IVA rinominata", conti.getValueAt(r, 3));
            assertEquals("E9", conti.getValueAt(r, 2));
            return null;
        });
    }

    @Test
    public void sceltaConDoppioClicOSeleziona() throws Exception {
        // In selection mode, a double click or the Seleziona item stores the chosen account in
        // conto_selezionato and closes the frame; the second apri gives f a fresh frame.
        apri(true);
        doppioClic("05.01.001");
        assertEquals("05.01.001", f.conto_selezionato.get("id"));
        assertTrue(f.isClosed());

        apri(true);
        clic("04.01.001", "Seleziona");
        assertEquals("04.01.001", f.conto_selezionato.get("id"));
        assertTrue(f.isClosed());
    }

    void apri(boolean perSelezione) throws Exception {
        edt(() -> {
            f = new JInternalFramePConti();
            f.init(perSelezione);
            main.getPadrePanel().openFrame(f, 900, 700);
            // A null text makes trova return the first JXTreeTable found in a depth-first search
            // of the frame.
            conti = trova(f, JXTreeTable.class, null);
            return null;
        });
    }

    /**
     * Returns the first visible row whose column 1 equals id, or -1, so children of collapsed
     * nodes are never found; callers run it on the event thread.
     */
    int riga(String id) {
        for (int r = 0; r < conti.getRowCount(); r++) {
            if (id.equals(conti.getValueAt(r, 1))) {
                return r;
            }
        }
        return -1;
    }

    /** Double click on the account's row, once it is selected. */
    void doppioClic(String id) throws Exception {
        edt(() -> {
            int r = riga(id);
            conti.setRowSelectionInterval(r, r);
            Rectangle b = conti.getCellRect(r, 1, true);
            // Click count 2 with button 1, 2 pixels inside the id cell, dispatched straight to the
            // table so no real mouse or focus is needed.
            conti.dispatchEvent(new MouseEvent(conti, MouseEvent.MOUSE_CLICKED, 0, 0, b.x + 2, b.y + 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    AbstractButton bottone(String testo) {
        return trova(f, AbstractButton.class, testo);
    }

    /** Right click on the account's row: the frame selects it and shows its popup. */
    JPopupMenu popup(String id) throws Exception {
        return edt(() -> {
            Rectangle b = conti.getCellRect(riga(id), 1, true);
            // A press with popupTrigger true and button 3; the shown popup is then taken as the
            // first element of the menu selection path.
            conti.dispatchEvent(new MouseEvent(conti, MouseEvent.MOUSE_PRESSED, 0, 0, b.x + 2, b.y + 2, 1, true, MouseEvent.BUTTON3));
            return (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
        });
    }

    /** Clicks the popup item of that account, on the EDT, and waits. */
    void clic(String id, String testo) throws Exception {
        JPopupMenu p = popup(id);
        edt(() -> {
            // doClick runs the item's action right away on the event thread, so the action has
            // returned before edt does.
            voce(p, testo).doClick();
            p.setVisible(false);
            return null;
        });
    }

    static AbstractButton voce(JPopupMenu p, String testo) {
        return trova(p, AbstractButton.class, testo);
    }

    /**
     * Depth-first search that tests each component before its children and returns the first match
     * or null; with a non-null text, each class match is cast to AbstractButton, so k must then be
     * a button type.
     */
    static <T> T trova(Container c, Class<T> k, String testo) {
        for (Component x : c.getComponents()) {
            if (k.isInstance(x) && (testo == null || testo.equals(((AbstractButton) x).getText()))) {
                return k.cast(x);
            }
            T t = x instanceof Container ? trova((Container) x, k, testo) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Blocks the caller until the callable has run on the event thread, so it must not be called
     * from that thread. Failures are unwrapped so assertion errors and exceptions reach JUnit as
     * they were thrown.
     */
    static <T> T edt(Callable<T> c) throws Exception {
        FutureTask<T> t = new FutureTask<T>(c);
        SwingUtilities.invokeLater(t);
        try {
            return t.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }
}
