package it.tnx.invoicex.pnota;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: answers the message boxes (JOptionPane) the frames show, as a user would, and keeps their texts.
 */
public class Dialoghi {

    /**
     * Synchronized list; iterating it needs its lock, as attendi does.
     */
    public static final List<String> messaggi = Collections.synchronizedList(new ArrayList<String>());
    /** The button pressed on the next boxes. */
    public static volatile Object risposta = JOptionPane.YES_OPTION;
    /** The text typed into the next input boxes, or null. */
    public static volatile String immissione;
    /**
     * The answer runs later on the event thread, so the next poll may still see the window
     * showing. This identity map answers each window only once.
     */
    private static final Map<Window, Boolean> visti = Collections.synchronizedMap(new IdentityHashMap<Window, Boolean>());

    static {
        Thread t = new Thread("dialoghi di test") {
            public void run() {
                while (true) {
                    for (final Window w : Window.getWindows()) {
                        // Only showing dialogs that hold a JOptionPane are answered; other windows
                        // are left alone.
                        final JOptionPane p = w instanceof JDialog && w.isShowing() ? trova(w) : null;
                        if (p != null && visti.put(w, true) == null) {
                            messaggi.add(String.valueOf(p.getMessage()));
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    // The typed text goes in before the button value, so it is in
                                    // place when the box returns.
                                    if (immissione != null) {
                                        p.setInputValue(immissione);
                                    }
                                    p.setValue(risposta);
                                    w.dispose();
                                }
                            });
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /**
     * Depth-first search; returns the first JOptionPane found, or null.
     */
    static JOptionPane trova(Container c) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JOptionPane) {
                return (JOptionPane) comp;
            }
            if (comp instanceof Container) {
                JOptionPane p = trova((Container) comp);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Starts answering and forgets the texts seen so far. */
    public static void pulisci() {
        // Does not touch visti: windows already answered stay answered.
        messaggi.clear();
        risposta = JOptionPane.YES_OPTION;
        immissione = null;
    }

    /** Waits up to 10 s for a box whose text contains the given words and returns that text, or null. */
    public static String attendi(String testo) throws InterruptedException {
        // 200 × 50 ms = 10 s. Texts from before the last pulisci also match, so callers clear
        // first.
        for (int i = 0; i < 200; i++) {
            synchronized (messaggi) {
                for (String m : messaggi) {
                    if (m.contains(testo)) {
                        return m;
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
