/*
 * Drives the account form against the t_conto data. A chart frame is opened once inside a new
 * MenuFrame. Each test opens the form on a node taken from the chart model, fills its text fields
 * and presses its buttons through reflection, then checks the stored rows, the caches and the
 * chart model. All Swing work goes through edt, so an exception thrown on the event thread reaches
 * the test, and Dialoghi answers and records the message boxes. The host's menu, frame and panel
 * globals are replaced in prepara and put back in chiudi.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import gestioneFatture.Menu;
import gestioneFatture.MenuFrame;
import gestioneFatture.MenuPanel;
import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The account form, opened on a node of the chart as the chart frame does. */
public class ContoTest {

    /**
     * Host window that the chart and account frames open in; it is disposed after the last test.
     */
    static MenuFrame menu;
    /**
     * The three main globals as they were before prepara, in the order padre, padre_frame,
     * padre_panel, which chiudi restores.
     */
    static Object[] prima;
    /**
     * Chart frame kept open for the whole class, so a test can check that a saved account shows up
     * in its model.
     */
    static JInternalFramePConti pconti;

    /**
     * Body for the event thread that may throw a checked exception, which a Runnable cannot.
     */
    interface Azione {
        void fai() throws Exception;
    }

    /** Runs a on the event thread and rethrows what it throws. */
    static void edt(final Azione a) throws Exception {
        // A one-slot array lets the lambda hand its exception out; invokeAndWait returns only
        // after the body has run, so the slot is settled when it is read.
        final Exception[] err = {null};
        SwingUtilities.invokeAndWait(() -> {
            try {
                a.fai();
            } catch (Exception e) {
                err[0] = e;
            }
        });
        if (err[0] != null) {
            throw err[0];
        }
    }

    static Object campo(Object o, String nome) throws Exception {
        // Walks up from the runtime class, so private fields declared in a superclass are found
        // too; NoSuchFieldException is rethrown only when the class with no superclass also lacks
        // the name.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(nome);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object invoca(Object o, String nome, Object arg) throws Exception {
        // Searches only the methods the runtime class itself declares and invokes the first whose
        // name matches with the single argument, so overloads are not told apart.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(nome)) {
                m.setAccessible(true);
                return m.invoke(o, arg);
            }
        }
        throw new NoSuchMethodException(nome);
    }

    static String testo(Object o, String nome) throws Exception {
        return ((JTextField) campo(o, nome)).getText();
    }

    /**
     * Sets the text from the calling thread, unlike premi, which clicks on the event thread.
     */
    static void scrivi(Object o, String nome, String t) throws Exception {
        ((JTextField) campo(o, nome)).setText(t);
    }

    static void premi(Object o, String nome) throws Exception {
        // doClick runs the button's listeners before premi returns; a modal box they open is
        // closed by Dialoghi's watcher, which lets the click finish.
        edt(() -> ((AbstractButton) campo(o, nome)).doClick());
    }

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_conto");
        // Touching Dialoghi here loads the class, which starts its watcher before any box can
        // appear.
        Dialoghi.pulisci();
        // Saved before the assignments below overwrite them.
        prima = new Object[]{main.padre, main.padre_frame, main.padre_panel};
        edt(() -> {
            menu = new MenuFrame();
            menu.setBounds(0, 0, 1000, 900);
            menu.setVisible(true);
            // The globals point at the new window before the chart frame is built, so frames that
            // look them up open inside it.
            main.padre_frame = menu;
            main.padre_panel = menu.getMenuPanel();
            main.padre = new Menu();
            pconti = new JInternalFramePConti();
            pconti.init(false);
            main.getPadrePanel().openFrame(pconti, 900, 700);
        });
    }

    @AfterClass
    public static void chiudi() throws Exception {
        // Dispose runs on the event thread, and the saved globals are restored after it.
        edt(() -> menu.dispose());
        main.padre = (Menu) prima[0];
        main.padre_frame = (MenuFrame) prima[1];
        main.padre_panel = (MenuPanel) prima[2];
    }

    /** The form opened on the current node of the account, as "Aggiungi"/"Modifica" of the chart frame do. */
    static JInternalFrameConto apri(String id, boolean nuovo) throws Exception {
        final JInternalFrameConto[] f = {null};
        edt(() -> {
            // The node for id is taken from the current_list_nodes of a new ContiModel2, not from
            // the model of the chart frame.
            Object n = new JInternalFramePConti.ContiModel2().current_list_nodes.get(id);
            f[0] = new JInternalFrameConto();
            // The frame is opened before initNew or initEdit fills it.
            main.getPadre().openFrame(f[0], 650, 500);
            if (nuovo) {
                f[0].initNew(n);
            } else {
                f[0].initEdit(n);
            }
        });
        return f[0];
    }

    static Object conto(String id, String colonne) throws Exception {
        // Joins the chosen columns with '|' into one string, such as '01.02|Crediti
        // diversi|3|0|ATT'; concat_ws skips null columns.
        return valore("select concat_ws('|', " + colonne + ") from pn_conti where id = '" + id + "'");
    }

    @Test
    public void nuovoContoSottoUnMastro() throws Exception {
        JInternalFrameConto f = apri("01.02", true);
        // Under 01.02 the form proposes the next third-level code, 01.02.003.
        assertEquals("01.02.003", testo(f, "codice"));
        scrivi(f, "descrizione", "Crediti diversi");
        premi(f, "conferma");
        // The saved row gets parent 01.02, level 3, no children and type ATT.
        assertEquals("01.02|Crediti diversi|3|0|ATT", conto("01.02.003", "id_padre, descrizione, livello, ha_figli, tipo"));
        // The level and description caches and the chart model opened by prepara all see the new
        // account.
        assertEquals(3, PNCache.getLivello("01.02.003"));
        assertEquals("Crediti diversi", PNCache.getDescrizioneConto("01.02.003"));
        assertTrue(pconti.model.current_list_nodes.containsKey("01.02.003"));
        // A successful save closes the form.
        assertTrue(f.isClosed());
    }

    @Test
    public void propostaCodiceELivelli() throws Exception {
        JInternalFrameConto f = apri("04", true);
        // Under 04 the proposal is the second-level code 04.03.
        assertEquals("04.03", testo(f, "codice"));
        f.dispose();

        f = apri("03", true);
        // Under 03 nothing is proposed, so the code is typed by hand.
        assertEquals("", testo(f, "codice"));
        scrivi(f, "codice", "03.01");
        scrivi(f, "descrizione", "CAPITALE");
        premi(f, "conferma");
        // Adding the first child sets ha_figli of 03 to 1 while its level stays 1; the child gets
        // level 2 and type PAT.
        assertEquals("1|1", conto("03", "livello, ha_figli"));
        assertEquals("03|2|0|PAT", conto("03.01", "id_padre, livello, ha_figli, tipo"));
    }

    @Test
    public void validazioniRifiutate() throws Exception {
        // Row count taken first, so the last check shows that no rejected case stored a row.
        Object conti = valore("select count(*) from pn_conti");
        // Each case gives the code, the parent and the start of the expected box text: an empty
        // code, a code equal to its parent, a third-level parent, no type chosen, and a code that
        // is already taken.
        String[][] casi = {
            {"", "01.02", "Il conto deve essere avvalorato"},
            {"01.02", "01.02", "Il conto deve essere diverso dal conto padre"},
            {"X1", "01.02.001", "devi selezionare un padre di 1° o 2° livello"},
            {"01.02.090", "01.02", "Selezionare il Tipo di conto"},
            {"01.02.001", "01.02", "Il conto 01.02.001 esiste già"}};
        for (String[] c : casi) {
            // Reset before each case, so the size check counts only this case's boxes.
            Dialoghi.pulisci();
            JInternalFrameConto f = apri("01.02", true);
            scrivi(f, "codice", c[0]);
            scrivi(f, "padre", c[1]);
            scrivi(f, "descrizione", "prova");
            // Only the type case clears the combo, by selecting index 0.
            if (c[2].startsWith("Selezionare")) {
                ((JComboBox) campo(f, "tipo")).setSelectedIndex(0);
            }
            premi(f, "conferma");
            assertNotNull(c[2], Dialoghi.attendi(c[2]));
            // Exactly one box is shown per rejected save.
            assertEquals(1, Dialoghi.messaggi.size());
            // A rejected save leaves the form open, so the test disposes of it.
            assertFalse(f.isClosed());
            f.dispose();
        }
        assertEquals(conti, valore("select count(*) from pn_conti"));
    }

    @Test
    public void rinominaMastroSpostaIFigli() throws Exception {
        // Before the rename, IVA-VEN points at 02.30.001.
        assertEquals("02.30.001", PNStdCache.getConto("IVA-VEN"));
        JInternalFrameConto f = apri("02.30", false);
        assertEquals("02", testo(f, "padre"));
        // Renaming 02.30 to 02.31 must move its three children, rewrite their id_padre, and update
        // pn_conti_standard and its cache.
        scrivi(f, "codice", "02.31");
        premi(f, "conferma");
        assertEquals("02.31 02 2,02.31.001 02.31 3,02.31.011 02.31 3,02.31.030 02.31 3",
                valore("select group_concat(concat_ws(' ', id, id_padre, livello) order by id) from pn_conti where id like '02.3%'"));
        assertEquals("02.31.001", valore("select id_conto from pn_conti_standard where id = 'IVA-VEN'"));
        assertEquals("02.31.001", PNStdCache.getConto("IVA-VEN"));
        assertEquals(2, PNCache.getLivello("02.31"));

        // A first-level tree is inserted directly, so PNCache is reset to see it.
        esegui("insert into pn_conti (id, id_padre, descrizione, livello, tipo) values ('07', null, 'ALTRO', 1, 'ATT'),"
                + " ('07.07', '07', 'Gruppo', 2, 'ATT'), ('07.07.001', '07.07', 'Conto', 3, 'ATT')");
        PNCache.i.reset();
        f = apri("07", false);
        scrivi(f, "codice", "08");
        premi(f, "conferma");
        // Renaming the root 07 to 08 carries the second segment down the chain: 07.07 becomes
        // 08.07 and 07.07.001 becomes 08.07.001, while the root keeps a null parent, shown through
        // ifnull.
        assertEquals("08 null,08.07 08,08.07.001 08.07", valore("select group_concat(concat_ws(' ', id, ifnull(id_padre, 'null')) order by id) from pn_conti where id like '0_.07%' or id in ('07', '08')"));
    }

    @Test
    public void tipoERichiestaIvaAiDiscendenti() throws Exception {
        JInternalFrameConto f = apri("04", false);
        // The type combo can be edited on a first-level account.
        assertTrue(((JComboBox) campo(f, "tipo")).isEnabled());
        // With RIC chosen, the save spreads that type to every account under 04.
        SwingUtils.findJComboKV((JComboBox) campo(f, "tipo"), "RIC");
        premi(f, "conferma");
        assertEquals("RIC", valore("select group_concat(distinct tipo) from pn_conti where id like '04%'"));

        try {
            Dialoghi.pulisci();
            // NO_OPTION answers the question about the child accounts.
            Dialoghi.risposta = JOptionPane.NO_OPTION;
            f = apri("04.02", false);
            premi(f, "richiesta_iva");
            assertNotNull(Dialoghi.attendi("Vuoi cambiarlo anche sui conti figli"));
            premi(f, "conferma");
            // 'S||' means three rows: 04.02 set to S and two children with empty text, since
            // group_concat leaves out nulls.
            assertEquals("S||", valore("select group_concat(richiesta_iva order by id separator '|') from pn_conti where id like '04.02%'"));

            Dialoghi.pulisci();
            f = apri("05.01", false);
            premi(f, "richiesta_iva");
            assertNotNull(Dialoghi.attendi("Vuoi cambiarlo anche sui conti figli"));
            premi(f, "conferma");
            // Both 05.01 and its one child read S after this save.
            assertEquals("S|S", valore("select group_concat(richiesta_iva order by id separator '|') from pn_conti where id like '05.01%'"));

            Dialoghi.pulisci();
            f = apri("05.01", false);
            // When the code is changed to 05.09 in the same form before the toggle, both moved
            // rows end with empty richiesta_iva.
            scrivi(f, "codice", "05.09");
            premi(f, "richiesta_iva");
            assertNotNull(Dialoghi.attendi("Vuoi cambiarlo anche sui conti figli"));
            premi(f, "conferma");
            assertEquals("|", valore("select group_concat(richiesta_iva order by id separator '|') from pn_conti where id like '05.09%'"));
        } finally {
            // Puts risposta back to YES, so later tests are not answered NO.
            Dialoghi.pulisci();
        }
    }
}
