/* Stand-in for the host program's gestioneFatture.frmTestFatt (not the real code): the sales invoice
   header form, reduced to the record panel, the tabs and the client/supplier code field. */
package gestioneFatture;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import tnxbeans.tnxDbPanel;

public class frmTestFatt extends JInternalFrame implements GenericFrmTest {

    public tnxDbPanel dati;
    public JTabbedPane tab;
    public JTextField texClie;

    private final boolean acquisto;

    public frmTestFatt() {
        this("Fattura di vendita", false);
    }

    /** The other header forms share this one's fields. */
    protected frmTestFatt(String titolo, boolean acquisto) {
        this.acquisto = acquisto;
        initComponents();
        setTitle(titolo);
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

        setClosable(true);
        setResizable(true);
        dati.add(texClie);
        tab.addTab("Dati", dati);
        getContentPane().add(tab);
    }
}
