/* Stand-in for the host program's gestioneFatture.frmElenFattAcquisto (not the real code): the list of purchase
   invoices, reduced to its grid with the "id" column. */
package gestioneFatture;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import tnxbeans.tnxDbGrid;

public class frmElenFattAcquisto extends JInternalFrame {

    public tnxDbGrid griglia;

    public frmElenFattAcquisto() {
        initComponents();
    }

    private void initComponents() {
        griglia = new tnxDbGrid();
        griglia.setModel(new DefaultTableModel(new Object[0][0], new String[] {"id"}));

        setTitle("Fatture di acquisto");
        setClosable(true);
        setResizable(true);
        getContentPane().add(new JScrollPane(griglia));
    }
}
