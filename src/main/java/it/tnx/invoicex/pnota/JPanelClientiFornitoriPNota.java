/*
 * Edits the client or supplier account of a document header through one text field bound to the
 * conto column inside the public tnxDbPanel dati. The constructor only changes the label for
 * purchases and always wires the field to the client/supplier filter through PNCampiConto.collega.
 * trovadescconto refreshes the description from the current code, and labsotto is a hint line
 * below the field.
 */
package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/**
 * Client or supplier account of a document header (column conto), placed in the "Contabilità"
 * tab of the host's document forms; the caller writes the hint in labsotto.
 */
public class JPanelClientiFornitoriPNota extends javax.swing.JPanel {

    /**
     * The acquisto flag changes only the label text; the search filter is FILTRO_clifor in both
     * cases.
     */
    public JPanelClientiFornitoriPNota(boolean acquisto) {
        initComponents();
        if (acquisto) {
            jLabel1.setText("Conto fornitore");
        }
        PNCampiConto.collega(conto, desc_conto, cerca_conto, PNUtil.FILTRO_clifor);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        dati = new tnxDbPanel();
        jLabel1 = new javax.swing.JLabel();
        conto = new tnxTextField();
        cerca_conto = new javax.swing.JButton();
        desc_conto = new javax.swing.JLabel();
        // labsotto has no text of its own, so the hint line stays empty until the caller writes
        // into it.
        labsotto = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Conto cliente");

        conto.setColumns(10);
        // This database field name binds the field to the header's conto column.
        conto.setDbNomeCampo("conto");

        GroupLayout datiLayout = new GroupLayout(dati);
        dati.setLayout(datiLayout);
        datiLayout.setHorizontalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(datiLayout.createSequentialGroup()
                    .add(jLabel1)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(conto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(cerca_conto)
                    .addPreferredGap(LayoutStyle.RELATED)
                    .add(desc_conto))
                .add(labsotto))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        datiLayout.setVerticalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel1)
                .add(conto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto)
                .add(desc_conto))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(labsotto)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        add(dati, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Re-reads the description label from the code currently in the field.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto, desc_conto);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_conto;
    /**
     * Public, so that the host form can read or set the account code directly.
     */
    public tnxTextField conto;
    public tnxDbPanel dati;
    private javax.swing.JLabel desc_conto;
    private javax.swing.JLabel jLabel1;
    /**
     * Public, so that the caller can set the hint text below the account row.
     */
    public javax.swing.JLabel labsotto;
    // End of variables declaration//GEN-END:variables
}
