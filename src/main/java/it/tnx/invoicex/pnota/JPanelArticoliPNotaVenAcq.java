/*
 * Edits an article's two accounts, revenue and cost, through text fields that tnxTextField binds
 * to table columns inside the public tnxDbPanel dati. The constructor wires each field to its
 * description label and search button through PNCampiConto.collega, passing the revenue filter for
 * the sales field and the cost filter for the purchase field. trovadescconto re-reads both
 * descriptions from the codes currently in the fields.
 */
package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxDbPanel;
import tnxbeans.tnxTextField;

/**
 * Accounts of an article, placed in the host's article form: revenue account for sales and cost
 * account for purchases (articoli.conto_ven, articoli.conto_acq).
 */
public class JPanelArticoliPNotaVenAcq extends javax.swing.JPanel {

    public JPanelArticoliPNotaVenAcq() {
        initComponents();
        // Each field gets its own filter, so the search for the sales account offers revenue
        // accounts and the one for the purchase account offers cost accounts; swapping the filters
        // would propose the wrong kind of account.
        PNCampiConto.collega(conto_ven, desc_conto_ven, cerca_conto_ven, PNUtil.FILTRO_ricavi);
        PNCampiConto.collega(conto_acq, desc_conto_acq, cerca_conto_acq, PNUtil.FILTRO_costi);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        dati = new tnxDbPanel();
        jLabel1 = new javax.swing.JLabel();
        conto_ven = new tnxTextField();
        cerca_conto_ven = new javax.swing.JButton();
        desc_conto_ven = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        conto_acq = new tnxTextField();
        cerca_conto_acq = new javax.swing.JButton();
        desc_conto_acq = new javax.swing.JLabel();

        setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Conto vendite");

        // The database field name is what binds this field to its column in the panel's data;
        // renaming it breaks loading and saving of the value.
        conto_ven.setColumns(10);
        conto_ven.setDbNomeCampo("conto_ven");

        jLabel2.setText("Conto acquisti");

        conto_acq.setColumns(10);
        // Binds the purchase field to the conto_acq column; it must stay distinct from the sales
        // field's name.
        conto_acq.setDbNomeCampo("conto_acq");

        GroupLayout datiLayout = new GroupLayout(dati);
        dati.setLayout(datiLayout);
        datiLayout.setHorizontalGroup(
            datiLayout.createSequentialGroup()
            .addContainerGap()
            .add(datiLayout.createParallelGroup(GroupLayout.TRAILING)
                .add(jLabel1)
                .add(jLabel2))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(conto_ven, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(cerca_conto_ven)
                .add(cerca_conto_acq))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(datiLayout.createParallelGroup(GroupLayout.LEADING)
                .add(desc_conto_ven)
                .add(desc_conto_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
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
                .add(conto_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_conto_acq)
                .add(desc_conto_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // The data panel fills the whole component through BorderLayout CENTER, so the host sizes
        // both rows together.
        add(dati, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Refreshes both description labels from the codes now in the fields, sales first and then
     * purchases.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto_ven, desc_conto_ven);
        PNCampiConto.descrizione(conto_acq, desc_conto_acq);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_conto_acq;
    private javax.swing.JButton cerca_conto_ven;
    private tnxTextField conto_acq;
    private tnxTextField conto_ven;
    /**
     * Public so that the host form can reach the data panel and its bound fields.
     */
    public tnxDbPanel dati;
    private javax.swing.JLabel desc_conto_acq;
    private javax.swing.JLabel desc_conto_ven;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    // End of variables declaration//GEN-END:variables
}
