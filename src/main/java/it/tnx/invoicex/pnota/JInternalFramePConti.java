/*
 * Shows the chart of accounts stored in table pn_conti as an expandable tree table, and lets the
 * user add, edit, delete or pick an account, or open its ledger. The nested ContiModel2 reads
 * every row once and links rows into nodes by id_padre. The frame's renderer, popup menu and
 * buttons all work on those nodes, whose user objects are the row maps. The constructor only shows
 * a placeholder tree; init must be called afterwards to query the database, install the model and
 * renderer, and expand everything. In selection mode, a double click or Seleziona stores the
 * chosen row map in conto_selezionato and closes the frame.
 */
package it.tnx.invoicex.pnota;

import com.jidesoft.swing.SearchableBar;
import com.jidesoft.swing.TableSearchable;

import gestioneFatture.Menu;
import gestioneFatture.MenuFrame;
import gestioneFatture.MenuPanel;
import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import misario.Main;

import it.tnx.Db;
import it.tnx.accessoUtenti.Utente;
import it.tnx.commons.CastUtils;
import it.tnx.commons.DbUtils;
import it.tnx.commons.MicroBench;
import it.tnx.commons.SwingUtils;
import it.tnx.commons.cu;
import it.tnx.commons.dbu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;

public class JInternalFramePConti extends javax.swing.JInternalFrame {

    /**
     * Created by init and null until then, so aggiorna, updateConto and rimuovi, which dereference
     * it, need init to have run first.
     */
    ContiModel2 model = null;
    /**
     * When true, a double click picks an account and closes the frame instead of opening the edit
     * window; set by init.
     */
    boolean perSelezione = false;
    /**
     * Row map of the account picked in selection mode, filled just before dispose so the caller
     * can read it once the frame closes.
     */
    public Map conto_selezionato = null;
    public SearchableBar searchBar;


    /**
     * Creates new form JInternalFramePConti
     */
    public JInternalFramePConti() {

        initComponents();

        // Searches look only at model columns 1 and 2 (code and external code), match anywhere
        // inside the text rather than only at its start, and wrap round after the last match.
        TableSearchable s = new TableSearchable(conti);
        s.setSearchColumnIndices(new int[]{1, 2});
        s.setFromStart(false);
        s.setRepeats(true);
        // Ctrl+F opens the bar. The installer places it inside search_panel and refreshes that
        // panel's layout on both open and close.
        searchBar = SearchableBar.install(s, KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK), new SearchableBar.Installer() {

            public void openSearchBar(SearchableBar searchableBar) {
                searchableBar.setSearchingText("");
                search_panel.add(searchableBar, BorderLayout.CENTER);
                searchableBar.setCompact(false);
                search_panel.invalidate();
                search_panel.revalidate();
            }

            public void closeSearchBar(SearchableBar searchableBar) {
                search_panel.remove(searchableBar);
                search_panel.invalidate();
                search_panel.revalidate();
            }
        });
        // Hides the close, match-case and repeats buttons; the bar is then opened at once, so it
        // is visible from the start with no close button.
        searchBar.setVisibleButtons(SearchableBar.SHOW_ALL & ~SearchableBar.SHOW_CLOSE & ~SearchableBar.SHOW_MATCHCASE & ~SearchableBar.SHOW_REPEATS);
        searchBar.getInstaller().openSearchBar(searchBar);

        conti.setRowHeight(conti.getRowHeight() + 4);

        conti.addMouseListener(new java.awt.event.MouseAdapter() {
            // The popup trigger is checked on both press and release because platforms differ in
            // which of the two events reports it.
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showPopup(e);
                }
            }

            public void showPopup(MouseEvent e) {
                // Right-clicking a row selects it first, so the menu actions, which all read the
                // tree selection, act on that row. A click outside the rows clears the selection
                // and shows no menu.
                int r = conti.rowAtPoint(e.getPoint());
                if (r >= 0 && r < conti.getRowCount()) {
                    conti.setRowSelectionInterval(r, r);
                } else {
                    conti.clearSelection();
                }

                int rowindex = conti.getSelectedRow();
                if (rowindex < 0) {
                    return;
                }

                menu.show((JComponent) e.getSource(), e.getX(), e.getY());
            }

            // A double click either picks the account (selection mode) or opens it for editing;
            // the first click of the pair selects the row that getSelectionPath then returns.
            public void mouseClicked(MouseEvent e) {
                System.out.println(e.getClickCount());
                System.out.println(perSelezione);
                if (e.getClickCount() == 2 && perSelezione) {
                    conto_selezionato = (Map) ((DefaultMutableTreeTableNode) conti.getTreeSelectionModel().getSelectionPath().getLastPathComponent()).getUserObject();
                    System.out.println("conto_selezionato = " + conto_selezionato);
                    dispose();
                } else if (e.getClickCount() == 2 && !perSelezione) {
                    System.out.println("dblclick");
                    modificaActionPerformed(null);
                }

            }
        });

        // Placeholder one-column tree shown until init installs the real model, so the table is
        // not empty while accounts load; main runs init on a background thread.
        DefaultMutableTreeTableNode n1 = new DefaultMutableTreeTableNode("...");
        DefaultMutableTreeTableNode n2 = new DefaultMutableTreeTableNode("Caricamento in corso...");
        n1.add(n2);
        ArrayList cols = new ArrayList();
        cols.add("Codice conto");

        conti.setTreeTableModel(new DefaultTreeTableModel(n1, cols));

    }

    /**
     * Must be called after construction. It builds ContiModel2, which reads all of pn_conti,
     * replaces the placeholder model, installs the renderer, expands the whole tree and sizes the
     * four columns. The widths come last because the placeholder model had only one column.
     */
    public void init(boolean perSelezione) throws Exception {
        this.perSelezione = perSelezione;

        model = new ContiModel2();
        conti.setTreeTableModel(model);

        conti.setTreeCellRenderer(new DefaultTreeCellRenderer() {

            // Renders the tree column as "id - descrizione" and sizes its font by depth. livello
            // counts the node's ancestors, so a top-level account, whose parent is the unnamed
            // root, gets 1; for values that are not nodes it stays 999, and only the text length
            // can then choose a style.
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                int livello = 999;
                try {

                    if (value == null) {
                        value = "";
                    } else if (value instanceof Map) {
                        Map m = (Map) value;
                        value = m.get("descrizione") + " (" + m.get("id") + ")";
                    } else if (value instanceof DefaultMutableTreeTableNode) {
                        DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) value;
                        livello = 0;
                        while (node.getParent() != null) {
                            livello++;
                            node = (DefaultMutableTreeTableNode) node.getParent();
                        }
                        // The root created by scan has no user object, so a null map renders as
                        // empty text.
                        Map m = (Map) ((DefaultMutableTreeTableNode) value).getUserObject();
                        if (m == null) {
                            System.out.println("m=" + m + " value=" + value + " row=" + row);
                            value = "";
                        } else {
                            value = m.get("id") + " - " + m.get("descrizione");
                        }
                    }
                } catch (Exception e) {
                    // A failure while building the text is only printed; the cell is still
                    // rendered with whatever value was reached.
                    e.printStackTrace();
                }
                Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                // Example: a top-level account has livello 1 and gets the label font one point
                // larger and bold; its children (livello 2) get the label size in bold; deeper
                // accounts get one point smaller and plain. A final text of exactly 2 or 4
                // characters also selects the first or second style.
                if (CastUtils.toString(value).length() == 2 || livello == 1) {
                    Font f = c.getFont();
                    f = f.deriveFont((float) (UIManager.getFont("Label.font").getSize() + 1));
                    f = f.deriveFont(Font.BOLD);
                    c.setFont(f);
                } else if (CastUtils.toString(value).length() == 4 || livello == 2) {
                    Font f = c.getFont();
                    f = f.deriveFont((float) (UIManager.getFont("Label.font").getSize() + 0));
                    f = f.deriveFont(Font.BOLD);
                    c.setFont(f);
                } else {
                    Font f = c.getFont();
                    f = f.deriveFont((float) (UIManager.getFont("Label.font").getSize() - 1));
                    f = f.deriveFont(Font.PLAIN);
                    c.setFont(f);
                }
                return c;
            }
        });

        // Expands every row so the full chart is visible on opening; the handler ignores its
        // event, so null is passed.
        espandiActionPerformed(null);

        conti.getColumnModel().getColumn(0).setPreferredWidth(300);
        conti.getColumnModel().getColumn(1).setPreferredWidth(50);
        conti.getColumnModel().getColumn(2).setPreferredWidth(50);
        conti.getColumnModel().getColumn(3).setPreferredWidth(300);

    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        menu = new javax.swing.JPopupMenu();
        aggiungi = new javax.swing.JMenuItem();
        modifica = new javax.swing.JMenuItem();
        rimuovi = new javax.swing.JMenuItem();
        seleziona = new javax.swing.JMenuItem();
        mastrino = new javax.swing.JMenuItem();
        jScrollPane1 = new javax.swing.JScrollPane();
        conti = new org.jdesktop.swingx.JXTreeTable();
        richiudi = new javax.swing.JButton();
        espandi = new javax.swing.JButton();
        aggiorna = new javax.swing.JButton();
        search_panel = new javax.swing.JPanel();

        // Before each display, the menu enables or disables its edit actions according to the
        // selected account.
        menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                menuPopupMenuWillBecomeVisible(evt);
            }
        });

        aggiungi.setIcon(Main.mygetIcon("Plus"));
        aggiungi.setText("Aggiungi");
        aggiungi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aggiungiActionPerformed(evt);
            }
        });
        menu.add(aggiungi);

        modifica.setIcon(Main.mygetIcon("edit"));
        modifica.setText("Modifica");
        modifica.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                modificaActionPerformed(evt);
            }
        });
        menu.add(modifica);

        rimuovi.setIcon(Main.mygetIcon("delete"));
        rimuovi.setText("Rimuovi");
        rimuovi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                rimuoviActionPerformed(evt);
            }
        });
        menu.add(rimuovi);

        seleziona.setIcon(Main.mygetIcon("Checkmark"));
        seleziona.setText("Seleziona");
        seleziona.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selezionaActionPerformed(evt);
            }
        });
        menu.add(seleziona);

        mastrino.setIcon(Main.mygetIcon("List"));
        mastrino.setText("Visualizza mastrino");
        mastrino.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mastrinoActionPerformed(evt);
            }
        });
        menu.add(mastrino);

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Piano dei Conti");

        jScrollPane1.setViewportView(conti);

        richiudi.setIcon(Main.mygetIcon("Collapse_Arrow"));
        richiudi.setText("Richiudi");
        richiudi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                richiudiActionPerformed(evt);
            }
        });

        espandi.setIcon(Main.mygetIcon("Expand_Arrow"));
        espandi.setText("Espandi");
        espandi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                espandiActionPerformed(evt);
            }
        });

        aggiorna.setIcon(Main.mygetIcon("refresh"));
        aggiorna.setText("Aggiorna");
        aggiorna.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                aggiornaActionPerformed(evt);
            }
        });

        search_panel.setLayout(new java.awt.BorderLayout());

        // The search panel and the three buttons share the top row with a stretchable gap between
        // them; the scroll pane below takes all remaining height.
        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(jScrollPane1)
                    .add(layout.createSequentialGroup()
                        .add(search_panel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 449, Short.MAX_VALUE)
                        .add(aggiorna)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(espandi)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(richiudi)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(search_panel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.BASELINE)
                        .add(espandi)
                        .add(richiudi)
                        .add(aggiorna)))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 383, Short.MAX_VALUE)
                .addContainerGap())
        );
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Adds a child under the selected node. The path count includes the unnamed root, so 4 means
     * the selection is already on the third account level; adding below it is refused, which caps
     * the chart at three levels. The child window is opened before initNew receives the parent
     * node.
     */
    private void aggiungiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aggiungiActionPerformed
        TreePath path = conti.getTreeSelectionModel().getSelectionPath();
        if (path.getPathCount() >= 4) {
            SwingUtils.showErrorMessage(this, "Non puoi aggiungere un ulteriore livello\nPer aggiungere un conto di questo livello seleziona prima il padre");
            return;
        }
        Object n = path.getLastPathComponent();
        JInternalFrameConto frm = new JInternalFrameConto();
        main.getPadre().openFrame(frm, 650, 500);
        frm.initNew(n);
    }//GEN-LAST:event_aggiungiActionPerformed

    /**
     * Opens the selected node in the edit window, unless its id or its parent's id starts with
     * "06", which the message treats as summary accounts. The double-click listener calls this
     * with a null event.
     */
    private void modificaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_modificaActionPerformed
        TreePath path = conti.getTreeSelectionModel().getSelectionPath();
        Object n = path.getLastPathComponent();
        System.out.println("n = " + n);

        if (n instanceof DefaultMutableTreeTableNode) {
            DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) n;
            if (node.getUserObject() instanceof Map) {
                Map m = (Map) node.getUserObject();
                if (cu.s(m.get("id")).startsWith("06") || cu.s(m.get("id_padre")).startsWith("06")) {
                    SwingUtils.showInfoMessage(this, "I conti riepilogativi non sono modificabili");
                    return;
                }
            }
            System.out.println("node = " + node.getUserObject());
        }

        JInternalFrameConto frm = new JInternalFrameConto();
        main.getPadre().openFrame(frm, 650, 500);
        frm.initEdit(n);
    }//GEN-LAST:event_modificaActionPerformed

    /**
     * Deletes the selected account only after three guards. Top-level accounts (path count 2, root
     * included) cannot be removed. An account used by any pn_registrazioni_righe row, or having
     * children in pn_conti, is refused. If either count query throws, the error is only printed
     * and the flow goes on to the confirmation.
     */
    private void rimuoviActionPerformed(ActionEvent evt) {//GEN-FIRST:event_rimuoviActionPerformed
        TreePath path = conti.getTreeSelectionModel().getSelectionPath();
        if (path.getPathCount() <= 2) {
            SwingUtils.showErrorMessage(this, "Non puoi eliminare questo livello");
            return;
        }

        DefaultMutableTreeTableNode n = (DefaultMutableTreeTableNode) path.getLastPathComponent();
        System.out.println("n = " + n);
        Map m = (Map) n.getUserObject();
        String id = cu.toString(m.get("id"));
        String des = cu.toString(m.get("descrizione"));

        String sql = "select count(id) from pn_registrazioni_righe where conto = " + Db.pcs(id);
        try {
            if (cu.toInteger0(DbUtils.getObject(Db.getConn(), sql)) > 0) {
                SwingUtils.showErrorMessage(this, "Non puoi eliminare questo conto perchè ha una o più registrazioni correlate");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        sql = "select count(id) from pn_conti where id_padre = " + Db.pcs(id);
        try {
            if (cu.toInteger0(DbUtils.getObject(Db.getConn(), sql)) > 0) {
                SwingUtils.showErrorMessage(this, "Non puoi eliminare questo conto perchè ha uno o più conti figli\nPrima elimina i conti figli");
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (SwingUtils.showYesNoMessage(main.getPadreFrame(), "Sicuro di eliminare il conto '" + id + " " + des + "' ?")) {

            // The database row is deleted first, and the tree node is removed only when that
            // succeeds, so tree and table stay in step. Error 1451 is the MySQL code for a row
            // still referenced by a foreign key, reported here as the account being set among the
            // standard accounts.
            sql = "delete from pn_conti where id = " + Db.pcs((String) m.get("id"));
            try {
                DbUtils.tryExecQuery(Db.getConn(), sql);
                model.removeNodeFromParent(n);
            } catch (Exception ex) {
                if (ex instanceof SQLException && ((SQLException) ex).getErrorCode() == 1451) {
                    SwingUtils.showErrorMessage(main.getPadreFrame(), "Il conto è selezionato sui conti standard, prima devi toglierlo dai conti standard");
                } else {
                    SwingUtils.showExceptionMessage(main.getPadreFrame(), ex);
                }
            }
            // PNCache is reset after every confirmed attempt, whether or not the delete went
            // through.
            PNCache.i.reset();
        }

    }//GEN-LAST:event_rimuoviActionPerformed

    /**
     * Stores the selected row map for the caller and closes the frame. If nothing is selected, the
     * failure is printed, conto_selezionato keeps its previous value, and the frame still closes.
     */
    private void selezionaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_selezionaActionPerformed
        try {
            conto_selezionato = (Map) ((DefaultMutableTreeTableNode) conti.getTreeSelectionModel().getSelectionPath().getLastPathComponent()).getUserObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dispose();
    }//GEN-LAST:event_selezionaActionPerformed

    /**
     * The wait cursor covers the full expansion and is restored afterwards.
     */
    private void espandiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_espandiActionPerformed
        SwingUtils.mouse_wait(this);
        conti.expandAll();
        SwingUtils.mouse_def(this);
    }//GEN-LAST:event_espandiActionPerformed

    private void richiudiActionPerformed(ActionEvent evt) {//GEN-FIRST:event_richiudiActionPerformed

        conti.collapseAll();

    }//GEN-LAST:event_richiudiActionPerformed

    private void aggiornaActionPerformed(ActionEvent evt) {//GEN-FIRST:event_aggiornaActionPerformed
        aggiorna();
    }//GEN-LAST:event_aggiornaActionPerformed

    /**
     * Opens the ledger of the selected account: a registration window initialised with true and
     * then filtered on the account id. If that setup throws, the error is logged and the window is
     * opened anyway.
     */
    private void mastrinoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mastrinoActionPerformed
        TreePath path = conti.getTreeSelectionModel().getSelectionPath();
        DefaultMutableTreeTableNode n = (DefaultMutableTreeTableNode) path.getLastPathComponent();
        Map m = (Map) n.getUserObject();
        String id = cu.toString(m.get("id"));
        String des = cu.toString(m.get("descrizione"));
        System.out.println("mastrino per = " + id + " " + des);

        JInternalFrameRegistrazione f = new JInternalFrameRegistrazione();
        try {
            f.init(true);
            f.filtraPerConto(id);
        } catch (Exception ex) {
            Logger.getLogger(MenuPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        main.getPadrePanel().openFrame(f, 850, 750);
    }//GEN-LAST:event_mastrinoActionPerformed

    /**
     * Runs each time the popup is about to show. For accounts whose id or parent id starts with
     * "06", add, modify and remove are disabled. Any other account re-enables them, because the
     * items keep their state between openings. Seleziona and the ledger item are not touched here.
     */
    private void menuPopupMenuWillBecomeVisible(PopupMenuEvent evt) {//GEN-FIRST:event_menuPopupMenuWillBecomeVisible
        TreePath path = conti.getTreeSelectionModel().getSelectionPath();
        Object n = path.getLastPathComponent();
        System.out.println("n = " + n);

        if (n instanceof DefaultMutableTreeTableNode) {
            DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) n;
            if (node.getUserObject() instanceof Map) {
                Map m = (Map) node.getUserObject();
                if (cu.s(m.get("id")).startsWith("06") || cu.s(m.get("id_padre")).startsWith("06")) {
                    aggiungi.setEnabled(false);
                    modifica.setEnabled(false);
                    rimuovi.setEnabled(false);
                    return;
                }
            }
        }

        aggiungi.setEnabled(true);
        modifica.setEnabled(true);
        rimuovi.setEnabled(true);
    }//GEN-LAST:event_menuPopupMenuWillBecomeVisible

    private javax.swing.JButton aggiorna;
    private javax.swing.JMenuItem aggiungi;
    /**
     * Tree table whose rows are the account nodes; the popup actions all read its tree selection.
     */
    private org.jdesktop.swingx.JXTreeTable conti;
    private javax.swing.JButton espandi;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JMenuItem mastrino;
    private javax.swing.JPopupMenu menu;
    private javax.swing.JMenuItem modifica;
    private javax.swing.JButton richiudi;
    private javax.swing.JMenuItem rimuovi;
    private javax.swing.JPanel search_panel;
    private javax.swing.JMenuItem seleziona;

    /**
     * Standalone launcher for this frame. It loads the ini file from the working directory,
     * applies database changes, resynchronises the temporary row tables, then shows the frame in
     * its own desktop window.
     */
    public static void main(String[] args) {

        try {

            File fwd = new File("./");
            try {
                // main.wd gets the canonical working directory with a trailing separator, so the
                // ini file name can be appended directly.
                main.wd = fwd.getCanonicalPath() + System.getProperty("file.separator");
            } catch (Exception e) {
                e.printStackTrace();
            }

            main.paramProp = "param_prop_blank_prima_nota.txt";
            main.fileIni = new iniFileProp();
            main.fileIni.realFileName = main.wd + main.paramProp;
            main.loadIni();

            main.utente = new Utente(1);
            DbChanges.changes();
            main.fine_init_plugin = true;

            // Each *_temp table must match the structure of its source table. When the check
            // fails, the temp table is dropped and recreated from the source, so any rows it held
            // are lost.
            if (!Db.checkTableStructure("righ_ddt", "righ_ddt_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_ddt_temp");
                Db.duplicateTableStructure("righ_ddt", "righ_ddt_temp", true);
            }

            if (!Db.checkTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_ddt_acquisto_temp");
                Db.duplicateTableStructure("righ_ddt_acquisto", "righ_ddt_acquisto_temp", true);
            }

            if (!Db.checkTableStructure("righ_fatt", "righ_fatt_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_fatt_temp");
                Db.duplicateTableStructure("righ_fatt", "righ_fatt_temp", true);
            }

            if (!Db.checkTableStructure("righ_fatt_acquisto", "righ_fatt_acquisto_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_fatt_acquisto_temp");
                Db.duplicateTableStructure("righ_fatt_acquisto", "righ_fatt_acquisto_temp", true);
            }

            if (!Db.checkTableStructure("righ_ordi", "righ_ordi_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_ordi_temp");
                Db.duplicateTableStructure("righ_ordi", "righ_ordi_temp", true);
            }

            if (!Db.checkTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true)) {
                Db.executeSql("DROP TABLE IF EXISTS righ_ordi_acquisto_temp");
                Db.duplicateTableStructure("righ_ordi_acquisto", "righ_ordi_acquisto_temp", true);
            }

            // aggiornaConti2 gathers statements in pnu.sqls, which are then run on the connection
            // in one call.
            PNUtil pnu = new PNUtil();
            pnu.aggiornaConti2(null, 0);
            DbUtils.tryExecQuery(Db.getConn(), pnu.sqls);
            System.out.println("maxlivello:" + PNUtil.getMaxLivello());

            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

            JFrame mainf = new JFrame();
            JDesktopPane desk = new JDesktopPane();
            mainf.getContentPane().add(desk);

            final JInternalFramePConti frame = new JInternalFramePConti();
            frame.setBounds(10, 10, 900, 700);
            frame.setVisible(true);
            desk.add(frame);

            mainf.setSize(1000, 800);
            mainf.setLocationRelativeTo(null);
            mainf.setVisible(true);

            // The connection and init run on a separate thread, so the window appears before the
            // accounts are queried and shows the placeholder tree meanwhile. The connection is
            // built from the db section of the ini file and stored in Db.conn before init runs.
            Thread t = new Thread("init registrazioni") {

                public void run() {
                    try {
                        Connection conn = DbUtils.getMysqlJdbcConn(main.fileIni.getValue("db", "server"), main.fileIni.getValue("db", "nome_database"), main.fileIni.getValue("db", "user"), main.fileIni.getValue("db", "pwd"));
                        Db.conn = conn;
                        frame.init(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            t.start();

            mainf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            // Creates the menu window and fills main.padre, padre_frame and padre_panel only when
            // no parent exists yet. This frame's handlers open windows and dialogs through
            // main.getPadre(), getPadreFrame() and getPadrePanel().
            if (main.padre == null) {
                MenuFrame menu1 = new MenuFrame();
                main.padre_frame = menu1;
                main.padre_panel = menu1.getMenuPanel();
                main.padre = new Menu();
                menu1.setVisible(true);
                menu1.setBounds(0, 0, 1000, 900);

            }
            PNUtil.initPlugin();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads one account from pn_conti and copies every column into the existing row map of its
     * node, found through current_list_nodes. It then passes the map to model.setUserObject so the
     * node's change is announced. Nothing happens when the id has no row or no node; errors are
     * only printed.
     */
    void updateConto(String id_conto) {
        try (java.sql.PreparedStatement ps = Db.getConn().prepareStatement("select * from pn_conti where id = ?")) {
            ps.setString(1, id_conto);
            java.sql.ResultSet rs = ps.executeQuery();
            DefaultMutableTreeTableNode n = model.current_list_nodes.get(id_conto);
            if (rs.next() && n != null) {
                Map m = (Map) n.getUserObject();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    m.put(rs.getMetaData().getColumnLabel(c), rs.getObject(c));
                }
                model.setUserObject(n, m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the tree from the database while keeping which accounts were expanded. Ids are read
     * from the row maps of the old expanded paths, the model is rescanned, everything is expanded,
     * and rows whose id is not in that list are collapsed again.
     */
    public void aggiorna() {
        SwingUtils.mouse_wait(this);
        try {
            Enumeration e = conti.getExpandedDescendants(new TreePath(model.getRoot()));
            ArrayList<String> list_aperti = new ArrayList<String>();
            model.scan(null, null);
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                try {
                    DefaultMutableTreeTableNode node = ((DefaultMutableTreeTableNode) ((TreePath) o).getLastPathComponent());
                    Map m = (Map) node.getUserObject();
                    if (m != null) {
                        list_aperti.add(cu.toString(m.get("id")));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Everything is expanded first because the rebuilt tree holds new nodes, so the old
            // expansion state can only be restored by id, row by row.
            conti.expandAll();

            // richiude le righe che prima dell'aggiornamento non erano espanse
            for (int i = conti.getRowCount() - 1; i >= 0; i--) {
                // Walking from the last row upward means collapsing a row only removes rows below
                // it, so the indices still to visit stay valid. Rows without a row map are left as
                // they are.
                DefaultMutableTreeTableNode nodo = (DefaultMutableTreeTableNode) conti.getPathForRow(i).getLastPathComponent();
                Map m = (Map) nodo.getUserObject();
                if (m != null) {
                    String idconto = cu.toString(m.get("id"));
                    if (!list_aperti.contains(idconto)) {
                        conti.collapseRow(i);
                    }
                }
            }

            SwingUtils.mouse_def(this);

        } catch (Exception ex) {
            // The cursor is restored on failure too, before the error is shown.
            SwingUtils.mouse_def(this);
            ex.printStackTrace();
            SwingUtils.showExceptionMessage(this, ex);
        }

    }

    // <editor-fold defaultstate="collapsed" desc="MODELLO DELLA TABELLA">
    public static class ContiModel2 extends DefaultTreeTableModel {

        /**
         * Rows of pn_conti keyed by id, replaced on each full scan.
         */
        HashMap<String, Map> current_list = null;
        /**
         * All rows of pn_conti in query order; scan filters this list to find the children of each
         * id.
         */
        public List<Map> current_list_list = null;
        /**
         * Node for each account id, filled as scan builds the nodes; updateConto looks up reloaded
         * rows here. A later scan overwrites entries that have the same id.
         */
        HashMap<String, DefaultMutableTreeTableNode> current_list_nodes = new HashMap<String, DefaultMutableTreeTableNode>();

        /**
         * Sets the four column names that getValueAt follows, then scans the whole table.
         * MicroBench prints the build time.
         */
        public ContiModel2() throws Exception {
            ArrayList cols = new ArrayList();
            cols.add("Conto");
            cols.add("Codice");
            cols.add("Codice esterno");
            cols.add("Descrizione");
            setColumnIdentifiers(cols);

            MicroBench mb = new MicroBench(true);
            scan(null, null);
            mb.out("BENCH: ContiModel2 scan");

        }

        /**
         * Builds the tree recursively. With a null id it starts over: blank id_padre values become
         * null, all rows are read, rows with a null id_padre go under a new unnamed root, and
         * setRoot publishes the result. With an id, it attaches each row whose id_padre equals
         * that id under npadre, after recursing into that row. Each level filters the full row
         * list, so the work grows with rows times nodes.
         */
        private void scan(String id, DefaultMutableTreeTableNode npadre) throws Exception {
            if (id == null) {

                //NORMALIZZO
                String sql = "update pn_conti set id_padre = null where TRIM(id_padre) = ''";
                // Without this step, a blank id_padre would fail both the null test for top-level
                // rows and every id match, and the row would appear nowhere in the tree.
                try {
                    DbUtils.tryExecQuery(Db.getConn(), sql);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                sql = "select * from pn_conti";

                // The same rows are loaded twice: once keyed by id, and once as an ordered list
                // for filtering.
                current_list = DbUtils.getListMapMap(it.tnx.Db.getConn(), sql, "id");

                this.current_list_list = DbUtils.getListMap(it.tnx.Db.getConn(), sql);

                DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode();

                List<Map> list = (List<Map>) CollectionUtils.select(current_list_list, new Predicate() {

                    @Override
                    public boolean evaluate(Object o) {
                        Map m = (Map) o;
                        if (m.get("id_padre") == null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                for (Map m : list) {
                    DefaultMutableTreeTableNode n = new DefaultMutableTreeTableNode(m);
                    String id_list = (String) m.get("id");
                    scan(id_list, n);
                    current_list_nodes.put(id_list, n);
                    root.add(n);
                }
                // The root is set only after the whole tree is built, so listeners receive a
                // complete tree in one change.
                setRoot(root);

            } else {
                List<Map> list = (List<Map>) CollectionUtils.select(current_list_list, new Predicate() {

                    @Override
                    public boolean evaluate(Object o) {
                        Map m = (Map) o;
                        if (m.get("id_padre") != null && m.get("id_padre").equals(id)) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                for (Map m : list) {
                    DefaultMutableTreeTableNode n = new DefaultMutableTreeTableNode(m);
                    String id_list = (String) m.get("id");
                    scan(id_list, n);
                    current_list_nodes.put(id_list, n);
                    npadre.add(n);
                }
            }
        }

        /**
         * Columns 0 and 1 both return the id; the renderer replaces the displayed text of the tree
         * column. Values that are not maps, such as the placeholder strings, show only in column
         * 0, with "..." in the others. A map asked for an unknown column is returned whole.
         */
        public Object getValueAt(Object o, int col) {
            if (o instanceof DefaultMutableTreeTableNode) {
                o = ((DefaultMutableTreeTableNode) o).getUserObject();
            }
            if (o instanceof Map) {
                Map m = (Map) o;
                if (col == 0) {
                    return m.get("id");
                } else if (col == 1) {
                    return m.get("id");
                } else if (col == 2) {
                    return m.get("codice_esterno");
                } else if (col == 3) {
                    return m.get("descrizione");
                }
                return m;
            } else {
                if (col == 0) {
                    return o;
                }
            }
            return "...";

        }

        @Override
        public boolean isCellEditable(Object node, int column) {
            if (column == 2) {
                return true;
            }
            return false;
        }

        /**
         * Writes an edited value to pn_conti, then to the node's row map. The map changes only
         * after the update succeeds; on failure the error is shown and the tree keeps the old
         * value. firePathChanged makes the table redraw the edited row.
         */
        @Override
        public void setValueAt(Object value, Object node, int column) {

            System.out.println(value + " in " + node + " " + column);
            Map m = (Map) ((DefaultMutableTreeTableNode) node).getUserObject();
            String id = CastUtils.toString(m.get("id"));

            String sql = "update pn_conti set ";

            if (column == 3) {
                sql = "descrizione";
            } else if (column == 2) {
                sql += "codice_esterno";
            } else if (column == 1) {
                sql = "id";
            }

            // The value is formatted by dbu.sql and the id by Db.pcs before being joined into the
            // statement. Example: editing column 2 of account 0101 yields update pn_conti set
            // codice_esterno = ... where id = ..., with both values formatted by those helpers.
            sql += " = " + dbu.sql(value) + " where id = " + Db.pcs(id);

            System.out.println("sql = " + sql);
            try {
                DbUtils.tryExecQuery(Db.getConn(), sql);
                // PNCache is reset after each successful write.
                PNCache.i.reset();
            } catch (Exception e) {
                SwingUtils.showExceptionMessage(main.getPadreFrame(), e);
                return;
            }
            if (column == 3) {
                m.put("descrizione", value);
            } else if (column == 2) {
                m.put("codice_esterno", value);
            } else if (column == 1) {
                m.put("id", value);
            }
            ((DefaultMutableTreeTableNode) node).setUserObject(m);
            modelSupport.firePathChanged(new TreePath(getPathToRoot((DefaultMutableTreeTableNode) node)));
        }

    }
// </editor-fold>

}
