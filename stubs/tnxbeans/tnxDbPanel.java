/* Stand-in for the host program's tnxbeans.tnxDbPanel (not the real code): a panel of tnxTextFields bound to record
   columns; dbRefresh(record) is the host's "record loaded" step: it fills this panel and its linked panels, then
   tells the listeners. */
package tnxbeans;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.swing.JPanel;

public class tnxDbPanel extends JPanel {

    public static final int STATUS_REFRESHING = 1;
    public static final int STATUS_ADDING = 2;

    private final List<tnxDbPanel> collegati = new ArrayList<tnxDbPanel>();
    private final List<DbListener> listeners = new ArrayList<DbListener>();

    public void aggiungiDbPanelCollegato(tnxDbPanel panel) {
        collegati.add(panel);
    }

    public void addDbListener(DbListener l) {
        listeners.add(l);
    }

    public void dbRefresh(Map record) {
        if (record != null) {
            carica(this, record);
            for (tnxDbPanel p : collegati) {
                carica(p, record);
            }
        }
        DbEvent e = new DbEvent(this, STATUS_REFRESHING);
        for (DbListener l : listeners) {
            l.statusFired(e);
        }
    }

    private static void carica(Container c, Map record) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof tnxTextField && record.containsKey(((tnxTextField) comp).getDbNomeCampo())) {
                Object v = record.get(((tnxTextField) comp).getDbNomeCampo());
                ((tnxTextField) comp).setText(v == null ? "" : v.toString());
            }
            if (comp instanceof Container) {
                carica((Container) comp, record);
            }
        }
    }
}
