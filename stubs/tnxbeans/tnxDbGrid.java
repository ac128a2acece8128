/* Stand-in for the host program's tnxbeans.tnxDbGrid (not the real code): a table whose columns are found by name. */
package tnxbeans;

import javax.swing.JTable;

public class tnxDbGrid extends JTable {

    public int getColumnByName(String nome) {
        for (int i = 0; i < getModel().getColumnCount(); i++) {
            if (getModel().getColumnName(i).equals(nome)) {
                return i;
            }
        }
        return -1;
    }
}
