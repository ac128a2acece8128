/*
 * Shows and edits the accounting periods stored in pn_esercizi, one row per period with its code
 * and its start and end dates, inside an internal frame. The frame starts with its controls
 * disabled, and init must be called to load the rows and enable editing. After that, each edit to
 * a cell goes back to the database through the table model listener. The add button and the
 * popup's add item both insert a row by its code, and the popup's delete item removes the selected
 * rows from the database and from the model. The static main builds a test setup and opens the
 * frame in a desktop pane.
 */
package it.tnx.invoicex.pnota;

import com.jidesoft.swing.StyledLabel;
import com.lowagie.text.DocumentException;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import misario.Main;

import it.tnx.Db;
import it.tnx.accessoUtenti.Utente;
import it.tnx.commons.DbUtils;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.table.EditorUtils;
import it.tnx.commons.table.RendererUtils;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import net.sf.jasperreports.engine.JRException;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingx.JXTable;

public class JInternalFrameEsercizi extends JInternalFrame {
    
    /**
     * Database column names in the same order as the model's columns, so a model index picks its
     * column; init also joins them into its select list.
     */
    String[] colonne = {"esercizio", "dal", "al"};
    /**
     * Key column named in the updates sent for edited cells; it sits at model index 0.
     */
    String pk = "esercizio";
    
    /**
     * Popup menu holding the add and delete items; init enables it by walking its components.
     */
    JPopupMenu pop = new JPopupMenu();

    
    /**
     * Wires the edit listener, the date editors and renderers, and the popup, then leaves
     * everything disabled until init runs.
     */
    public JInternalFrameEsercizi() {
        initComponents();
        
        tab.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                try {
                    // The event carries model indices, but the view indices are passed along, so
                    // edits still land on the right record when the table is sorted or its columns
                    // are moved.
                    int row = tab.convertRowIndexToView(e.getFirstRow());
                    int col = tab.convertColumnIndexToView(e.getColumn());
                    int pk_col = tab.convertColumnIndexToView(0);

                    try {
                        // A failed write to pn_esercizi is shown and the rows are read again, so the
                        // table keeps what the database holds; the outer catch prints index errors.
                        DbUtils.tableChanged(Db.getConn(), e, "pn_esercizi", colonne, pk, pk_col, tab, row, col);
                    } catch (Exception ex) {
                        SwingUtils.showExceptionMessage(JInternalFrameEsercizi.this, ex);
                        init();
                    }

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        });
        
        // One dd/MM/yyyy format is shared by the editors and renderers of both date columns, so
        // dates are typed and shown the same way.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        
        // Looked up by header text, so these names must match the model's column identifiers set
        // in initComponents.
        tab.getColumn("Dal").setCellEditor(new EditorUtils.DateEditor(new JTextField(), format));
        tab.getColumn("Dal").setCellRenderer(new RendererUtils.DateRenderer(format));
        
        tab.getColumn("Al").setCellEditor(new EditorUtils.DateEditor(new JTextField(), format));
        tab.getColumn("Al").setCellRenderer(new RendererUtils.DateRenderer(format));
        
        JMenuItem aggiungi = new JMenuItem("Aggiungi", new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/16x16/actions/document-new.png")));
        aggiungi.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                aggiungi_rigaActionPerformed(null);
            }
        });
        pop.add(aggiungi);
        
        JMenuItem elimina = new JMenuItem("Elimina", new ImageIcon(getClass().getResource("/res/icons/tango-icon-theme-080/16x16/places/user-trash.png")));
        elimina.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                                // Reads the first selected code only for the confirmation text;
                                // with nothing selected getValueAt fails on row -1, the error is
                                // swallowed and the code stays null.
                                String esercizio = null;
                                try {
                    esercizio = cu.toString(tab.getValueAt(tab.getSelectedRow(), 0));
                } catch (Exception ex) {
                }

                // More than one row asks once for all of them, none shows a hint and stops, and
                // exactly one names its code in the question.
                if (tab.getSelectedRowCount() > 1) {
                    if (!SwingUtils.showYesNoMessage(JInternalFrameEsercizi.this, "Sicuro di eliminare " + tab.getSelectedRowCount() + " esercizi ?")) {
                        return;
                    }
                } else if (tab.getSelectedRowCount() != 1) {
                    SwingUtils.showInfoMessage(JInternalFrameEsercizi.this, "Selezionare l'esercizio da eliminare");
                    return;
                } else {
                    if (!SwingUtils.showYesNoMessage(JInternalFrameEsercizi.this, "Sicuro di eliminare l'esercizio '" + esercizio + "' ?")) {
                        return;
                    }
                }

                // Removing a row from the model also drops it from the selection, so going from
                // the last entry down keeps i valid. For example, with 3 selected rows, i=2
                // removes one, and i=1 then indexes the 2 that remain.
                for (int i = tab.getSelectedRowCount() - 1; i >= 0; i--) {
                    try {
                        System.out.println("eliminazione esercizio "+i);
                        // Each pass reads the selection again and converts the view row to a model
                        // row before reading the key and removing it.
                        int row = tab.convertRowIndexToModel(tab.getSelectedRows()[i]);
                        esercizio = cu.toString(tab.getModel().getValueAt(row, 0));
                        // The row is removed from the model only after the delete has run; a
                        // failure shows the error and leaves that row in place.
                        String sql = "delete from pn_esercizi where esercizio = " + Db.pcs(esercizio);
                        DbUtils.tryExecQuery(Db.getConn(), sql);
                        ((DefaultTableModel) tab.getModel()).removeRow(row);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        SwingUtils.showExceptionMessage(JInternalFrameEsercizi.this, ex);
                    }

                }

            }
        });
        pop.add(elimina);
        
        tab.addMouseListener(new MouseAdapter() {
            
            @Override
            public void mousePressed(MouseEvent e) {
                // Both press and release are checked because platforms differ on which mouse event
                // is the popup trigger.
                if (e.isPopupTrigger()) {
                    pop.show(tab, e.getX(), e.getY());
                }
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    pop.show(tab, e.getX(), e.getY());
                }
            }
            
        });
    
        // The table and both add actions start disabled until init loads the rows, and the menu
        // items are locals reachable only through pop.
        tab.setEnabled(false);
        aggiungi_riga.setEnabled(false);
        aggiungi.setEnabled(false);
        elimina.setEnabled(false);
    }
    
    /**
     * Reloads every period ordered by start date into the table, then enables the table, the add
     * button and each popup item; any database error is thrown to the caller.
     */
    public void init() throws Exception {
        DbUtils.toTable(Db.getConn(), "select " + StringUtils.join(colonne, ",") + " from pn_esercizi order by dal", tab);
        tab.setEnabled(true);
        aggiungi_riga.setEnabled(true);
        for (java.awt.Component c : pop.getComponents()) {
            c.setEnabled(true);
        }
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        tab = new org.jdesktop.swingx.JXTable();
        tip = new com.jidesoft.swing.StyledLabel();
        aggiungi_riga = new javax.swing.JButton();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Impostazione Esercizi Contabili");
        setToolTipText("");

        // The code column is typed as String, while the date columns stay Object so the date
        // editors and renderers set in the constructor handle them.
        tab.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Esercizio", "Dal", "Al"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.Object.class, java.lang.Object.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        jScrollPane1.setViewportView(tab);

        aggiungi_riga.setIcon(Main.mygetIcon("Add_Row"));
        aggiungi_riga.setText("aggiungi riga");
        aggiungi_riga.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        aggiungi_riga.setMargin(new java.awt.Insets(2, 2, 2, 2));
        aggiungi_riga.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aggiungi_rigaActionPerformed(evt);
            }
        });

        // The table fills the frame and grows with it, with the add button and the tip label
        // stacked below it at their preferred sizes.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 556, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(tip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .add(aggiungi_riga))
                        .add(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
                .add(0, 0, 0)
                .add(aggiungi_riga)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(tip, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Cancelling the dialog returns null and nothing happens. Otherwise the insert runs first, and
     * a model row is added only if it succeeds.
     */
    private void aggiungi_rigaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_aggiungi_rigaActionPerformed
        String val = JOptionPane.showInputDialog(JInternalFrameEsercizi.this, "Inserisci il nuovo codice esercizio");
        if ( val != null ) {
            
            String sql = "insert into pn_esercizi set esercizio = " + Db.pcs(val);
            try
            {
                DbUtils.tryExecQuery(Db.getConn(), sql);

                ((DefaultTableModel) tab.getModel()).addRow(new Object[tab.getColumnCount()]);

                // Writes the code into the model directly, which raises a model event for the
                // listener registered in the constructor.
                tab.getModel().setValueAt(val, tab.getModel().getRowCount() - 1, 0);

                // Selects the new row, wherever a sort shows it, and opens its code cell for editing.
                int nuova = tab.convertRowIndexToView(tab.getModel().getRowCount() - 1);
                tab.getSelectionModel().setSelectionInterval(nuova, nuova);
                tab.editCellAt(nuova, 0);
            } catch ( Exception ex ) {
                SwingUtils.showExceptionMessage(JInternalFrameEsercizi.this, ex);
            }
            
        }
    }//GEN-LAST:event_aggiungi_rigaActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws FileNotFoundException, DocumentException, IOException, JRException, Exception {
        // Builds a standalone test setup: working directory, settings file, user 1 and pending
        // schema changes are prepared before any frame is built.
        try {
            
            File fwd = new File("./");
            try {
                main.wd = fwd.getCanonicalPath() + File.separator;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Settings are read from this file inside the working directory resolved above.
            main.paramProp = "param_prop_test_prima_nota.txt";
            main.fileIni = new iniFileProp();
            main.fileIni.realFileName = main.wd + main.paramProp;
            main.loadIni();
            main.utente = new Utente(1);
            DbChanges.changes();

            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());


        // From here on, main names this local JFrame, not the main class whose fields are set
        // above.
        JFrame main = new JFrame();
        main.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JDesktopPane desk = new JDesktopPane();
        
        main.getContentPane().add(desk);
        
        JInternalFrameEsercizi frame = new JInternalFrameEsercizi();
        frame.setBounds(10, 10, 700, 500);
        frame.setVisible(true);
        desk.add(frame);
        
        
        main.setSize(1000, 800);
        main.setLocationRelativeTo(null);
        main.setVisible(true);
        
        // init runs after the frame is shown, so the frame first appears with its controls
        // disabled.
        frame.init();
        
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton aggiungi_riga;
    /**
     * Holds the table; the horizontal layout gives it a default width of 556 and lets it stretch.
     */
    private javax.swing.JScrollPane jScrollPane1;
    private org.jdesktop.swingx.JXTable tab;
    /**
     * Label placed under the add button; none of the code here sets its text.
     */
    private com.jidesoft.swing.StyledLabel tip;
    // End of variables declaration//GEN-END:variables

}
