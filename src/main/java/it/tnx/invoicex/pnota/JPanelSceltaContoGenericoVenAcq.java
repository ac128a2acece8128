/*
 * Edits a sales account and a purchase account of a host record, in the columns conto_ven and
 * conto_acq. Each account has a field, a "..." search button and a description label, placed under
 * its caption inside the tnxDbPanel dati. The constructor wires both trios through
 * PNCampiConto.collega with filter 0. After loading, the host calls trovadescconto, since text set
 * from code fires no listener.
 */
package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/**
 * Sales and purchase account of a host record (ritenuta and rivalsa types: columns conto_ven,
 * conto_acq); the caller sets the two captions.
 */
public class JPanelSceltaContoGenericoVenAcq extends javax.swing.JPanel {

    /**
     * initComponents must come first, because collega needs the field, label and button it
     * creates.
     */
    public JPanelSceltaContoGenericoVenAcq() {
        initComponents();
        PNCampiConto.collega(conto_ven, desc_ven, cerca_ven, 0);
        PNCampiConto.collega(conto_acq, desc_acq, cerca_acq, 0);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        dati = new tnxDbPanel();
        label_tipo_conto_ven = new javax.swing.JLabel();
        conto_ven = new tnxTextField();
        cerca_ven = new javax.swing.JButton();
        desc_ven = new javax.swing.JLabel();
        label_tipo_conto_acq = new javax.swing.JLabel();
        conto_acq = new tnxTextField();
        cerca_acq = new javax.swing.JButton();
        desc_acq = new javax.swing.JLabel();

        // BorderLayout lets dati, added at CENTER at the end, fill the whole panel.
        setLayout(new java.awt.BorderLayout());

        // These are default captions; the public labels let the host replace them.
        label_tipo_conto_ven.setText("Conto vendite");

        conto_ven.setColumns(10);
        conto_ven.setDbNomeCampo("conto_ven");

        label_tipo_conto_acq.setText("Conto acquisti");

        conto_acq.setColumns(10);
        conto_acq.setDbNomeCampo("conto_acq");

        GroupLayout datiLayout = new GroupLayout(dati);
        dati.setLayout(datiLayout);
        // Single column: each caption sits above its own row of field, button and description,
        // unlike the four-column grid of the other panels.
        datiLayout.setHorizontalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(label_tipo_conto_ven)
                .add(datiLayout.createSequentialGroup()
                    .add(conto_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(cerca_ven)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(desc_ven))
                .add(label_tipo_conto_acq)
                .add(datiLayout.createSequentialGroup()
                    .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(cerca_acq)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(desc_acq)))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Vertical order is caption, row, a wider UNRELATED gap, caption, row.
        datiLayout.setVerticalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(label_tipo_conto_ven)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(conto_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_ven)
                .add(desc_ven))
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(label_tipo_conto_acq)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_acq)
                .add(desc_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        add(dati, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Refreshes both labels from the field text; a blank or unknown id leaves an empty
     * description.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto_ven, desc_ven);
        PNCampiConto.descrizione(conto_acq, desc_acq);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_acq;
    private javax.swing.JButton cerca_ven;
    private tnxTextField conto_acq;
    private tnxTextField conto_ven;
    public tnxDbPanel dati;
    private javax.swing.JLabel desc_acq;
    private javax.swing.JLabel desc_ven;
    /**
     * Public so the host can set the caption texts.
     */
    public javax.swing.JLabel label_tipo_conto_acq;
    public javax.swing.JLabel label_tipo_conto_ven;
    // End of variables declaration//GEN-END:variables
}
