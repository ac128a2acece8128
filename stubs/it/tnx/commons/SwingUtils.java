/* Stand-in for the it.tnx.commons utility library (not the real code): SwingUtils, messages, cursors and component lookups. */
package it.tnx.commons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SwingUtils {

    public static int getScreenAvailableMaxHeight() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().height;
    }

    public static void mouse_wait(Component c) {
        if (c != null) {
            c.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public static void mouse_def(Component c) {
        if (c != null) {
            c.setCursor(Cursor.getDefaultCursor());
        }
    }

    /** A borderless, non-focusable window with msg on bg at where, closed after the given seconds. */
    public static void showFlashMessage2(String msg, int seconds, Point where, Color bg) {
        final JWindow w = new JWindow();
        w.setFocusableWindowState(false);
        JLabel l = new JLabel(msg);
        l.setOpaque(true);
        l.setBackground(bg);
        l.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray), BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        w.add(l);
        w.pack();
        w.setLocation(where);
        w.setVisible(true);
        Timer t = new Timer(seconds * 1000, e -> w.dispose());
        t.setRepeats(false);
        t.start();
    }

    public static void showExceptionMessage(Component parent, Exception e) {
        showErrorMessage(parent, e.toString());
    }

    public static boolean showYesNoMessage(Component parent, String msg) {
        return JOptionPane.showConfirmDialog(parent, msg, "Attenzione", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    public static void showInfoMessage(Component parent, String msg) {
        JOptionPane.showMessageDialog(parent, msg, "Informazione", JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showErrorMessage(Component parent, String msg) {
        showErrorMessage(parent, msg, "Errore", true);
    }

    /** The message box is always modal (JOptionPane), so modal has no further effect. */
    public static void showErrorMessage(Component parent, String msg, String title, boolean modal) {
        JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.ERROR_MESSAGE);
    }

    public static Component getCompByName(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    /** Depth-first search of the descendants of root. */
    public static Component getCompByNameRicorsivo(Container root, String name) {
        for (Component c : root.getComponents()) {
            if (name.equals(c.getName())) {
                return c;
            }
            Component found = c instanceof Container ? getCompByNameRicorsivo((Container) c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static void dopoInEdt(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    /** Selects the KeyValuePair item whose key (as text) equals key. */
    public static void findJComboKV(JComboBox combo, Object key) {
        for (int i = 0; i < combo.getItemCount(); i++) {
            Object o = combo.getItemAt(i);
            if (o instanceof KeyValuePair && cu.toString(((KeyValuePair) o).getKey()).equals(cu.toString(key))) {
                combo.setSelectedIndex(i);
                return;
            }
        }
    }

    public static void open(File f) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(f);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
