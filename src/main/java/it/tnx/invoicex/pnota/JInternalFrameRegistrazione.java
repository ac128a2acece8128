/*
 * Displays accounting registrations in a read-only table with two views. The journal view lists
 * each registration's heading row followed by its lines. The ledger view lists one account's lines
 * with a running balance and a totals panel that only this view shows. Queries go through leggi,
 * which returns raw rows as Object arrays indexed by select position. The rows are built on the
 * calling thread and pushed into the shared table model through suEdt, so init and filtraPerConto
 * can be called off the event thread. For a ledger, init(true) sets up the empty view and
 * filtraPerConto then fills it; each call replaces all of the model's data.
 */
package it.tnx.invoicex.pnota;

import it.tnx.Db;
import it.tnx.commons.FormatUtils;
import it.tnx.commons.cu;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jdesktop.layout.GroupLayout;

public class JInternalFrameRegistrazione extends javax.swing.JInternalFrame {

    /**
     * Column headings for the two views. The row arrays built in init and filtraPerConto follow
     * these orders position by position.
     */
    private static final String[] COLONNE_GIORNALE = {"Numero", "Data", "Causale", "Esercizio", "Conto", "Descrizione", "Cli/For", "Dare", "Avere", "Iva"};
    private static final String[] COLONNE_MASTRINO = {"Data", "Numero", "Descrizione", "Cli/For", "Dare", "Avere", "Saldo"};

    /**
     * A model with no rows or columns until riempi supplies them. Returning false for every cell
     * makes the whole table read-only.
     */
    DefaultTableModel model = new DefaultTableModel(0, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    public JInternalFrameRegistrazione() {
        initComponents();
        tab.setModel(model);
        final SimpleDateFormat fd = new SimpleDateFormat("dd/MM/yyyy");
        // Importi in formato italiano a destra, date gg/mm/aaaa.
        tab.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            // DefaultTableModel reports Object as the class of every column, so this renderer
            // draws every cell. Doubles are right-aligned in Italian euro format, any
            // java.util.Date subclass (including the JDBC date types) is shown as dd/MM/yyyy, and
            // everything else goes through cu.s.
            protected void setValue(Object v) {
                setHorizontalAlignment(v instanceof Double ? RIGHT : LEFT);
                setText(v instanceof Double ? FormatUtils.formatEuroIta((Double) v) : v instanceof Date ? fd.format((Date) v) : cu.s(v));
            }
        });
    }

    /**
     * With no argument, the journal view is loaded.
     */
    public void init() throws Exception {
        init(false);
    }

    /**
     * Senza perConto carica il giornale: ogni registrazione seguita dalle sue righe. Con perConto
     * prepara la vista mastrino, riempita poi da filtraPerConto.
     */
    public void init(final boolean perConto) throws Exception {
        final List<Object[]> righe = new ArrayList();
        if (!perConto) {
            Object idPrec = null;
            // The left joins keep registrations that have no lines and lines whose account or
            // client/supplier is unknown. Ordering by date, number and then t.id keeps the lines
            // of one registration contiguous, even when two registrations share a date and number.
            for (Object[] r : leggi("select t.id, t.numero, t.data, t.causale, t.esercizio, t.descrizione, r.id, r.conto, c.descrizione, r.clifor, cf.ragione_sociale, r.dare, r.avere, r.iva"
                    + " from pn_registrazioni t left join pn_registrazioni_righe r on r.id_padre = t.id left join pn_conti c on r.conto = c.id"
                    + " left join clie_forn cf on r.clifor = cf.codice order by t.data, t.numero, t.id, r.riga, r.id")) {
                // A heading row is emitted whenever the registration id changes from the previous
                // joined row, so each registration gets exactly one heading however many lines it
                // has.
                if (!r[0].equals(idPrec)) {
                    // The heading array has only 6 entries against 10 columns. DefaultTableModel
                    // pads short rows with nulls, so the Dare, Avere and Iva cells stay blank. The
                    // Conto cell is null so that the description lands under Descrizione.
                    righe.add(new Object[]{r[1], r[2], r[3], r[4], null, r[5]});
                    idPrec = r[0];
                }
                // A null line id comes from the left join on a registration with no lines; in that
                // case only the heading is shown.
                if (r[6] != null) {
                    // The first four cells stay null, so the line reads as indented under its
                    // heading. The debit and credit values are converted to Double so that the
                    // renderer formats and right-aligns them, while the Iva value is shown as
                    // read.
                    righe.add(new Object[]{null, null, null, null, r[7], r[8], clifor(r[9], r[10]), cu.toDouble0(r[11]), cu.toDouble0(r[12]), r[13]});
                }
            }
        }
        // The title, the panel visibility and the model must be changed on the event thread, so
        // they are grouped in a single runnable.
        suEdt(new Runnable() {
            public void run() {
                setTitle(perConto ? "Mastrino" : "Prima nota");
                // In the journal view the totals panel is hidden; init(true) shows it, with the
                // labels keeping whatever text they already had.
                pan_totali.setVisible(perConto);
                riempi(perConto ? COLONNE_MASTRINO : COLONNE_GIORNALE, righe);
            }
        });
    }

    /**
     * Mostra le sole righe del conto, dalla più vecchia, con il saldo progressivo e i totali.
     */
    public void filtraPerConto(final String conto) throws Exception {
        final List<Object[]> righe = new ArrayList();
        double td = 0;
        double ta = 0;
        // The inner join drops lines without a parent registration. Ordering from oldest date,
        // then number, then line id makes the running balance build up in date order.
        for (Object[] r : leggi("select t.data, t.numero, t.descrizione, r.clifor, cf.ragione_sociale, r.dare, r.avere"
                + " from pn_registrazioni_righe r join pn_registrazioni t on r.id_padre = t.id left join clie_forn cf on r.clifor = cf.codice"
                + " where r.conto = ? order by t.data, t.numero, r.id", conto)) {
            double d = cu.toDouble0(r[5]);
            double a = cu.toDouble0(r[6]);
            td += d;
            ta += a;
            // The balance is debit minus credit so far, rounded to cents only for display, while
            // td and ta keep full precision. For example, a debit of 100.10 gives 100.10, then a
            // credit of 40.05 gives 60.05, then a credit of 70 gives -9.95.
            righe.add(new Object[]{r[0], r[1], r[2], clifor(r[3], r[4]), d, a, Math.round((td - ta) * 100) / 100d});
        }
        // Final copies so that the runnable can read the totals.
        final double totDare = td;
        final double totAvere = ta;
        suEdt(new Runnable() {
            public void run() {
                // The title carries the account code and its description as returned by PNCache.
                setTitle("Mastrino " + conto + " " + PNCache.getDescrizioneConto(conto));
                pan_totali.setVisible(true);
                riempi(COLONNE_MASTRINO, righe);
                dare_totale.setText(FormatUtils.formatEuroIta(totDare));
                avere_totale.setText(FormatUtils.formatEuroIta(totAvere));
                // The saldo uses the same sign as the running-balance column: positive when debits
                // exceed credits.
                saldo.setText(FormatUtils.formatEuroIta(totDare - totAvere));
            }
        });
    }

    /**
     * Binds the parameters to the placeholders 1-based, in order, then copies every column of
     * every row into an array. Callers index those arrays by their select order, so reordering a
     * select's columns moves the cells. The statement is closed in finally, which under JDBC also
     * closes its result set, but the shared connection is left open.
     */
    private List<Object[]> leggi(String sql, Object... parametri) throws Exception {
        List<Object[]> ret = new ArrayList();
        PreparedStatement ps = Db.getConn().prepareStatement(sql);
        try {
            for (int i = 0; i < parametri.length; i++) {
                ps.setObject(i + 1, parametri[i]);
            }
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] r = new Object[n];
                for (int i = 0; i < n; i++) {
                    r[i] = rs.getObject(i + 1);
                }
                ret.add(r);
            }
        } finally {
            ps.close();
        }
        return ret;
    }

    /**
     * Returns null when there is no code, so the cell stays blank. Otherwise it joins code and
     * name, for example 12 and "Rossi" become "12 Rossi"; the trim removes the trailing space when
     * the name is empty.
     */
    private static String clifor(Object codice, Object ragioneSociale) {
        return codice == null ? null : (codice + " " + cu.s(ragioneSociale)).trim();
    }

    private void riempi(String[] colonne, List<Object[]> righe) {
        // Replaces all rows and columns at once and rebuilds the table's column structure; it is
        // only called from inside suEdt.
        model.setDataVector(righe.toArray(new Object[0][]), colonne);
    }

    /**
     * Runs the runnable directly when already on the event thread, because invokeAndWait throws an
     * Error there. Otherwise the caller blocks until the runnable has finished, and failures come
     * back wrapped in InvocationTargetException.
     */
    private static void suEdt(Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeAndWait(r);
        }
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        tab = new javax.swing.JTable();
        pan_totali = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        dare_totale = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        avere_totale = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        saldo = new javax.swing.JLabel();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Prima nota");

        jScrollPane1.setViewportView(tab);

        // The totals panel starts hidden, matching the journal view shown by default.
        pan_totali.setVisible(false);

        jLabel1.setText("Totale dare");

        dare_totale.setFont(dare_totale.getFont().deriveFont(java.awt.Font.BOLD));

        jLabel2.setText("Totale avere");

        avere_totale.setFont(avere_totale.getFont().deriveFont(java.awt.Font.BOLD));

        jLabel3.setText("Saldo (dare - avere)");

        saldo.setFont(saldo.getFont().deriveFont(java.awt.Font.BOLD));

        GroupLayout pan_totaliLayout = new GroupLayout(pan_totali);
        pan_totali.setLayout(pan_totaliLayout);
        pan_totaliLayout.setHorizontalGroup(
            pan_totaliLayout.createParallelGroup(GroupLayout.LEADING)
            .add(pan_totaliLayout.createSequentialGroup()
                .add(0, 0, Short.MAX_VALUE)
                .add(jLabel1)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(dare_totale, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel2)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(avere_totale, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                .add(jLabel3)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(saldo, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
        );
        pan_totaliLayout.setVerticalGroup(
            pan_totaliLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(jLabel1)
            .add(dare_totale)
            .add(jLabel2)
            .add(avere_totale)
            .add(jLabel3)
            .add(saldo)
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 800, Short.MAX_VALUE)
                    .add(pan_totali, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(pan_totali, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    javax.swing.JLabel avere_totale;
    javax.swing.JLabel dare_totale;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JPanel pan_totali;
    javax.swing.JLabel saldo;
    /**
     * The table whose model and renderer are replaced in the constructor.
     */
    private javax.swing.JTable tab;
    // End of variables declaration//GEN-END:variables
}
