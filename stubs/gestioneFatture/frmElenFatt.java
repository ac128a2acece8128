/* Stand-in for the host program's gestioneFatture.frmElenFatt (not the real code): the list of sales invoices, reduced to
   its grid with the "id" column. */
package gestioneFatture;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableModel;
import tnxbeans.tnxDbGrid;

public class frmElenFatt extends JInternalFrame {

    public tnxDbGrid griglia;

    public frmElenFatt() {
        this("Fatture di vendita");
    }

    /** The twin form shares this one's fields. */
    protected frmElenFatt(String titolo) {
        initComponents();
        setTitle(titolo);
    }

    private void initComponents() {
        griglia = new tnxDbGrid();
        griglia.setModel(new DefaultTableModel(new Object[0][0], new String[] {"id"}));

        setClosable(true);
        setResizable(true);
        getContentPane().add(new JScrollPane(griglia));
    }
}
