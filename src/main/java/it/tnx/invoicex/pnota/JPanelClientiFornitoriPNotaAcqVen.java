/*
 * Shows four account codes of a client/supplier record inside the tnxDbPanel dati. Each code has a
 * text field, a "..." search button and a description label. The constructor builds the widgets,
 * then hands each field, label and button trio to PNCampiConto.collega. That wiring fills the
 * description on Enter or focus loss, and writes the id picked in the search dialog back into the
 * field. Each field names its column with setDbNomeCampo. After loading values into the fields,
 * the host calls trovadescconto, because text set from code fires none of the listeners collega
 * adds and the labels would otherwise stay stale.
 */
package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/**
 * Accounts of a client/supplier, placed in the host's client/supplier form: its own account as
 * client and as supplier (clie_forn.conto_ven, conto_acq) and the contra accounts proposed on the
 * rows of its sales and purchases (clie_forn.conto_cp_ven, conto_cp_acq).
 */
public class JPanelClientiFornitoriPNotaAcqVen extends javax.swing.JPanel {

    /**
     * collega must run after initComponents, since it uses the fields, labels and buttons that
     * initComponents creates; before that they are still null. The two own accounts use
     * FILTRO_clifor, while the contra accounts use FILTRO_ricavi for sales and FILTRO_costi for
     * purchases. Each value is passed unchanged to JDialogTrovaConto.init when its button is
     * pressed.
     */
    public JPanelClientiFornitoriPNotaAcqVen() {
        initComponents();
        PNCampiConto.collega(conto_ven, desc_conto_ven, cerca_conto_ven, PNUtil.FILTRO_clifor);
        PNCampiConto.collega(conto_cp_ven, desc_conto_cp_ven, cerca_conto_cp_ven, PNUtil.FILTRO_ricavi);
        PNCampiConto.collega(conto_acq, desc_conto_acq, cerca_conto_acq, PNUtil.FILTRO_clifor);
        PNCampiConto.collega(conto_cp_acq, desc_conto_cp_acq, cerca_conto_cp_acq, PNUtil.FILTRO_costi);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Every widget is created before any property or layout call below, because the
        // GroupLayout groups reference all of them.
        dati = new tnxDbPanel();
        jLabel1 = new javax.swing.JLabel();
        conto_ven = new tnxTextField();
        cerca_conto_ven = new javax.swing.JButton();
        desc_conto_ven = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        conto_cp_ven = new tnxTextField();
        cerca_conto_cp_ven = new javax.swing.JButton();
        desc_conto_cp_ven = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        conto_acq = new tnxTextField();
        cerca_conto_acq = new javax.swing.JButton();
        desc_conto_acq = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        conto_cp_acq = new tnxTextField();
        cerca_conto_cp_acq = new javax.swing.JButton();
        desc_conto_cp_acq = new javax.swing.JLabel();

        // The outer panel uses BorderLayout so that dati, added at CENTER at the end, fills the
        // whole panel.
        setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Conto cliente");

        conto_ven.setColumns(10);
        // The column names set here match the clie_forn columns named in the class comment; the
        // other three fields follow the same pattern.
        conto_ven.setDbNomeCampo("conto_ven");

        jLabel2.setText("Contropartita vendite");

        conto_cp_ven.setColumns(10);
        conto_cp_ven.setDbNomeCampo("conto_cp_ven");

        jLabel3.setText("Conto fornitore");

        conto_acq.setColumns(10);
        conto_acq.setDbNomeCampo("conto_acq");

        jLabel4.setText("Contropartita acquisti");

        conto_cp_acq.setColumns(10);
        conto_cp_acq.setDbNomeCampo("conto_cp_acq");

        // Grid of four columns: right-aligned captions, fields at preferred width, search buttons,
        // descriptions. The trailing container gap can grow to Short.MAX_VALUE, so extra width
        // goes to the right of the descriptions rather than into the fields.
        GroupLayout datiLayout = new GroupLayout(dati);
        dati.setLayout(datiLayout);
        datiLayout.setHorizontalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(jLabel1)
                .add(jLabel2)
                .add(jLabel3)
                .add(jLabel4))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(conto_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_cp_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_cp_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(cerca_conto_ven)
                .add(cerca_conto_cp_ven)
                .add(cerca_conto_acq)
                .add(cerca_conto_cp_acq))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(desc_conto_ven)
                .add(desc_conto_cp_ven)
                .add(desc_conto_acq)
                .add(desc_conto_cp_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Rows align on their baseline; the UNRELATED gap after the second row separates the sales
        // pair from the purchase pair.
        datiLayout.setVerticalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel1)
                .add(conto_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto_ven)
                .add(desc_conto_ven))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel2)
                .add(conto_cp_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto_cp_ven)
                .add(desc_conto_cp_ven))
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel3)
                .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto_acq)
                .add(desc_conto_acq))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel4)
                .add(conto_cp_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto_cp_acq)
                .add(desc_conto_cp_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        add(dati, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Refreshes all four labels from the current text through PNCampiConto.descrizione. A blank
     * field clears its label, and an id missing from PNCache also shows an empty description. The
     * first call may load pn_conti through PNCache.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto_ven, desc_conto_ven);
        PNCampiConto.descrizione(conto_cp_ven, desc_conto_cp_ven);
        PNCampiConto.descrizione(conto_acq, desc_conto_acq);
        PNCampiConto.descrizione(conto_cp_acq, desc_conto_cp_acq);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_conto_acq;
    private javax.swing.JButton cerca_conto_cp_acq;
    private javax.swing.JButton cerca_conto_cp_ven;
    private javax.swing.JButton cerca_conto_ven;
    private tnxTextField conto_acq;
    private tnxTextField conto_cp_acq;
    private tnxTextField conto_cp_ven;
    private tnxTextField conto_ven;
    /**
     * Public so the host can reach the tnxDbPanel holding the four fields; all other widgets stay
     * private.
     */
    public tnxDbPanel dati;
    private javax.swing.JLabel desc_conto_acq;
    private javax.swing.JLabel desc_conto_cp_acq;
    private javax.swing.JLabel desc_conto_cp_ven;
    private javax.swing.JLabel desc_conto_ven;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    // End of variables declaration//GEN-END:variables
}
