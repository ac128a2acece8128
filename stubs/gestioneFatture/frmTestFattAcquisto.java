/* Stand-in for the host program's gestioneFatture.frmTestFattAcquisto (not the real code): the purchase invoice
   header form, reduced to the record panel, the tabs and the client/supplier code field. */
package gestioneFatture;

import javax.swing.JInternalFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import tnxbeans.tnxDbPanel;

public class frmTestFattAcquisto extends JInternalFrame implements GenericFrmTest {

    public tnxDbPanel dati;
    public JTabbedPane tab;
    public JTextField texClie;

    public frmTestFattAcquisto() {
        initComponents();
    }

    public boolean isAcquisto() {
        return true;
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

        setTitle("Fattura di acquisto");
        setClosable(true);
        setResizable(true);
        dati.add(texClie);
        tab.addTab("Dati", dati);
        getContentPane().add(tab);
    }
}
