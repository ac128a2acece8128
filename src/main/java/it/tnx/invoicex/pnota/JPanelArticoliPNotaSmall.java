package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/**
 * Account of a document row (column conto), placed in the host's row form: a cost account on
 * purchases, a revenue account on sales. The field is named "conto": the proposals find it by name.
 */
public class JPanelArticoliPNotaSmall extends javax.swing.JPanel {

    /**
     * The label set in initComponents is the sales one; only purchases change it. acquisto also
     * picks the filter: cost accounts for purchases, revenue accounts otherwise.
     */
    public JPanelArticoliPNotaSmall(boolean acquisto) {
        initComponents();
        if (acquisto) {
            lab_conto.setText("Conto di costo");
        }
        PNCampiConto.collega(conto, desc_conto, cerca_conto, acquisto ? PNUtil.FILTRO_costi : PNUtil.FILTRO_ricavi);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        dati = new tnxDbPanel();
        lab_conto = new javax.swing.JLabel();
        conto = new tnxTextField();
        cerca_conto = new javax.swing.JButton();
        desc_conto = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        lab_conto.setText("Conto di ricavo");

        conto.setColumns(10);
        // Binds the field to the row column conto through the db panel.
        conto.setDbNomeCampo("conto");
        conto.setName("conto"); // NOI18N

        GroupLayout datiLayout = new GroupLayout(dati);
        dati.setLayout(datiLayout);
        datiLayout.setHorizontalGroup(
            datiLayout.createSequentialGroup()
            .add(lab_conto)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(conto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(cerca_conto)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(desc_conto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        datiLayout.setVerticalGroup(
            datiLayout.createParallelGroup(GroupLayout.BASELINE)
            .add(lab_conto)
            .add(conto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(cerca_conto)
            .add(desc_conto)
        );

        add(dati, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Refreshes the description label from the code currently in the field.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto, desc_conto);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_conto;
    private tnxTextField conto;
    public tnxDbPanel dati;
    private javax.swing.JLabel desc_conto;
    private javax.swing.JLabel lab_conto;
    // End of variables declaration//GEN-END:variables
}
