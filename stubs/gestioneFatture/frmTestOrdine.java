/* Stand-in for the host program's gestioneFatture.frmTestOrdine (not the real code): the order
   header form, reduced to the record panel, the tabs and the client/supplier code field. */
package gestioneFatture;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import tnxbeans.tnxDbPanel;

public class frmTestOrdine extends JInternalFrame implements GenericFrmTest {

    public tnxDbPanel dati;
    public JTabbedPane tab;
    public JTextField texClie;

    private final boolean acquisto;

    public frmTestOrdine(boolean acquisto) {
        this.acquisto = acquisto;
        initComponents();
    }

    public boolean isAcquisto() {
        return acquisto;
    }

    public tnxDbPanel getDatiPanel() {
        return dati;
    }

    public JTabbedPane getTab() {
        return tab;
    }

    private void initComponents() {
        dati = new tnxDbPanel();
        tab = new JTabbedPane();
        texClie = new JTextField(6);

        setTitle("Ordine");
        setClosable(true);
        setResizable(true);
        dati.add(texClie);
        tab.addTab("Dati", dati);
        getContentPane().add(tab);
    }
}
