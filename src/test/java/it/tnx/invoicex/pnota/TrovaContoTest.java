/*
 * Drives the account picker dialog through its Swing components, using helpers from ContoTest
 * (edt, campo, invoca, premi, testo) on a database made by crea. It covers four things: opening
 * the picker from the account form's parent search, which tree entries each filter shows,
 * collapsing and expanding the tree, and how choosing an account succeeds or is refused. Tree
 * nodes carry Maps with an "id", and both ids and scelto read them.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.ContoTest.*;
import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingx.JXFindBar;
import org.jdesktop.swingx.JXTree;
import org.junit.BeforeClass;
import org.junit.Test;

/** The account picker. */
public class TrovaContoTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_trovaconto");
        Dialoghi.pulisci();
    }

    static JDialogTrovaConto nuovo() throws Exception {
        // The one-element array lets the lambda passed to edt hand back the dialog it builds.
        final JDialogTrovaConto[] d = {null};
        edt(() -> d[0] = new JDialogTrovaConto(null, false));
        return d[0];
    }

    static String ids(JDialogTrovaConto d) {
        TreeSet<String> s = new TreeSet<String>();
        // A breadth-first walk collects the id of every node whose user object is a Map, and nodes
        // with any other user object are skipped. The TreeSet sorts and removes duplicates, so the
        // result does not depend on tree order.
        Enumeration e = ((DefaultMutableTreeNode) d.model.getRoot()).breadthFirstEnumeration();
        while (e.hasMoreElements()) {
            Object o = ((DefaultMutableTreeNode) e.nextElement()).getUserObject();
            if (o instanceof Map) {
                s.add((String) ((Map) o).get("id"));
            }
        }
        return StringUtils.join(s, " ");
    }

    /** Double click (or Enter) on the tree row the find bar moved to. */
    static void cercaEScegli(JDialogTrovaConto d, String testo, boolean invio) throws Exception {
        // The find bar's text is set first. Enter is then passed straight to contiKeyPressed, or a
        // double click (click count 2) is sent at point 5,5 of the tree, to act on the row the
        // search selected.
        edt(() -> {
            JXFindBar bar = (JXFindBar) campo(d, "jXFindBar1");
            ((JTextField) campo(bar, "searchField")).setText(testo);
            JXTree t = (JXTree) campo(d, "conti");
            if (invio) {
                invoca(d, "contiKeyPressed", new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            } else {
                t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
            }
        });
    }

    static String scelto(JDialogTrovaConto d) throws Exception {
        TreePath p = ((JXTree) campo(d, "conti")).getSelectionPath();
        // Gives null when no tree row is selected.
        return p == null ? null : (String) ((Map) ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject()).get("id");
    }

    @Test
    public void cercaPadreDalConto() throws Exception {
        final JInternalFrameConto[] f = {null};
        edt(() -> f[0] = new JInternalFrameConto());
        assertTrue(((JComboBox) campo(f[0], "tipo")).isEnabled());
        // doClick is posted with invokeLater rather than run directly, because it opens a modal
        // dialog that blocks its caller until closed.
        SwingUtilities.invokeLater(() -> {
            try {
                ((JButton) campo(f[0], "cerca_padre")).doClick();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        JDialogTrovaConto d = null;
        // Polls up to 200 times at 50 ms, about 10 seconds, for a showing picker whose model is
        // already set.
        for (int i = 0; i < 200 && d == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialogTrovaConto && w.isShowing() && ((JDialogTrovaConto) w).model != null) {
                    d = (JDialogTrovaConto) w;
                }
            }
        }
        assertNotNull(d);
        assertTrue(d.isModal());
        cercaEScegli(d, "DEBITI TRIBUTARI", true);
        edt(() -> {});
        assertFalse(d.isVisible());
        assertEquals("02.30", d.conto_selezionato.get("id"));
        assertEquals("02.30", testo(f[0], "padre"));
        assertEquals("DEBITI TRIBUTARI", ((JLabel) campo(f[0], "label_padre")).getText());
        // After a parent is picked, the tipo combo is no longer enabled.
        assertFalse(((JComboBox) campo(f[0], "tipo")).isEnabled());
        d.dispose();
        f[0].dispose();
    }

    @Test
    public void filtriEdEspansione() throws Exception {
        String[] attesi = {
            StringUtils.join(righe("select id from pn_conti order by id").stream().map(m -> m.get("id")).toArray(), " "),
            "01 01.02 01.02.001 02 02.01 02.01.001",
            "05 05.01 05.01.001 05.05 05.05.001 05.05.002",
            "04 04.01 04.01.001 04.02 04.02.001 04.02.002",
            "04 04.01 04.01.001 04.02 04.02.001 04.02.002 05 05.01 05.01.001 05.05 05.05.001 05.05.002"};
        int[] filtri = {0, PNUtil.FILTRO_clifor, PNUtil.FILTRO_ricavi, PNUtil.FILTRO_costi, PNUtil.FILTRO_costi_e_ricavi};
        for (int i = 0; i < filtri.length; i++) {
            final int filtro = filtri[i];
            final JDialogTrovaConto d = nuovo();
            edt(() -> d.init(filtro));
            assertEquals("filtro " + filtro, attesi[i], ids(d));
            d.dispose();
        }
        final JDialogTrovaConto d = nuovo();
        edt(() -> d.init());
        JXTree t = (JXTree) campo(d, "conti");
        // Fully expanded, the tree has one visible row per account. Collapsing leaves 6 rows, and
        // expanding brings every row back.
        int tutti = attesi[0].split(" ").length;
        assertEquals(tutti, t.getRowCount());
        premi(d, "richiudi");
        assertEquals(6, t.getRowCount());
        premi(d, "espandi");
        assertEquals(tutti, t.getRowCount());
        d.dispose();
    }

    @Test
    public void conFiltroSoloContiDiUltimoLivello() throws Exception {
        final JDialogTrovaConto d = nuovo();
        edt(() -> {
            d.init(PNUtil.FILTRO_clifor);
            d.setVisible(true);
        });
        // Under FILTRO_clifor, choosing "02" is refused. The row stays selected, the dialog stays
        // visible, and the message appears in a showing JWindow, whose labels are gathered here
        // joined by "|".
        cercaEScegli(d, "PASSIVIT", false);
        assertEquals("02", scelto(d));
        assertTrue(d.isVisible());
        String flash = "";
        for (Window w : Window.getWindows()) {
            for (Component c : w instanceof JWindow && w.isShowing() ? ((JWindow) w).getContentPane().getComponents() : new Component[0]) {
                flash += c instanceof JLabel ? ((JLabel) c).getText() + "|" : "";
            }
        }
        assertTrue(flash, flash.contains("Devi selezionare un conto di 3° livello |"));

        // A third-level account is accepted: the dialog hides and conto_selezionato holds the
        // chosen id.
        cercaEScegli(d, "Crediti verso clienti", false);
        assertFalse(d.isVisible());
        assertEquals("01.02.001", d.conto_selezionato.get("id"));
        assertEquals("01.02.001", scelto(d));
        d.dispose();
    }
}
