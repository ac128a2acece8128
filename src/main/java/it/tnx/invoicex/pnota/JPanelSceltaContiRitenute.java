/*
 * Edits four account codes for ritenute and rivalse, on sales and on purchases. Each code has a
 * text field, a "..." search button and a description label. Unlike the client/supplier panel, the
 * fields name no db column and sit directly in this panel with no tnxDbPanel, so the four text
 * fields are public for the caller to fill and read. The constructor wires each trio through
 * PNCampiConto.collega. After filling the fields, the caller runs trovadescconto to show the
 * descriptions, since text set from code triggers no listener.
 */
package it.tnx.invoicex.pnota;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import tnxbeans.tnxTextField;

/**
 * Accounts for ritenute and rivalse on sales and purchases, placed in the host's ritenute
 * settings; the caller fills and saves the four fields (pn_conti_standard_extra).
 */
public class JPanelSceltaContiRitenute extends javax.swing.JPanel {

    /**
     * Filter 0 is passed to the search dialog for all four accounts, whereas the client/supplier
     * panel narrows each field with a PNUtil filter. initComponents must come first, because
     * collega needs the widgets it creates.
     */
    public JPanelSceltaContiRitenute() {
        initComponents();
        // The settings dialog finds the panel by this name when it saves.
        setName("pan_ritenute");
        PNCampiConto.collega(conto_ritenute, desc_ritenute, cerca_ritenute, 0);
        PNCampiConto.collega(conto_rivalse, desc_rivalse, cerca_rivalse, 0);
        PNCampiConto.collega(conto_ritenute_acq, desc_ritenute_acq, cerca_ritenute_acq, 0);
        PNCampiConto.collega(conto_rivalse_acq, desc_rivalse_acq, cerca_rivalse_acq, 0);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // All widgets are created up front because the layout groups below reference every one of
        // them.
        jLabel1 = new javax.swing.JLabel();
        conto_ritenute = new tnxTextField();
        cerca_ritenute = new javax.swing.JButton();
        desc_ritenute = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        conto_rivalse = new tnxTextField();
        cerca_rivalse = new javax.swing.JButton();
        desc_rivalse = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        conto_ritenute_acq = new tnxTextField();
        cerca_ritenute_acq = new javax.swing.JButton();
        desc_ritenute_acq = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        conto_rivalse_acq = new tnxTextField();
        cerca_rivalse_acq = new javax.swing.JButton();
        desc_rivalse_acq = new javax.swing.JLabel();

        jLabel1.setText("Conto ritenute vendite");

        // No setDbNomeCampo is called here, so these fields carry no column name and the caller
        // works with their text directly; the other three fields are set up the same way.
        conto_ritenute.setColumns(10);

        jLabel2.setText("Conto rivalse vendite");

        conto_rivalse.setColumns(10);

        jLabel3.setText("Conto ritenute acquisti");

        conto_ritenute_acq.setColumns(10);

        jLabel4.setText("Conto rivalse acquisti");

        conto_rivalse_acq.setColumns(10);

        // GroupLayout is installed on the panel itself, replacing the JPanel's default FlowLayout.
        // The columns match the other panels: right-aligned captions, preferred-width fields,
        // buttons, descriptions, with any extra width left after the descriptions.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
                .add(jLabel1)
                .add(jLabel2)
                .add(jLabel3)
                .add(jLabel4))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(conto_ritenute, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_rivalse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_ritenute_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(conto_rivalse_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(cerca_ritenute)
                .add(cerca_rivalse)
                .add(cerca_ritenute_acq)
                .add(cerca_rivalse_acq))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.LEADING)
                .add(desc_ritenute)
                .add(desc_rivalse)
                .add(desc_ritenute_acq)
                .add(desc_rivalse_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Rows align on their baseline; the UNRELATED gap after the second row parts the sales
        // pair from the purchase pair.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel1)
                .add(conto_ritenute, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_ritenute)
                .add(desc_ritenute))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel2)
                .add(conto_rivalse, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_rivalse)
                .add(desc_rivalse))
            .addPreferredGap(LayoutStyle.UNRELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel3)
                .add(conto_ritenute_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_ritenute_acq)
                .add(desc_ritenute_acq))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(jLabel4)
                .add(conto_rivalse_acq, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .add(cerca_rivalse_acq)
                .add(desc_rivalse_acq))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Same refresh as in the other panels: blank text clears the label, and an id unknown to
     * PNCache gives an empty description. The order of the four calls does not matter, since each
     * reads only its own field.
     */
    public void trovadescconto() {
        PNCampiConto.descrizione(conto_ritenute, desc_ritenute);
        PNCampiConto.descrizione(conto_rivalse, desc_rivalse);
        PNCampiConto.descrizione(conto_ritenute_acq, desc_ritenute_acq);
        PNCampiConto.descrizione(conto_rivalse_acq, desc_rivalse_acq);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton cerca_ritenute;
    private javax.swing.JButton cerca_ritenute_acq;
    private javax.swing.JButton cerca_rivalse;
    private javax.swing.JButton cerca_rivalse_acq;
    /**
     * Public for the caller, which fills and reads these fields; the labels and buttons stay
     * private.
     */
    public tnxTextField conto_ritenute;
    public tnxTextField conto_ritenute_acq;
    public tnxTextField conto_rivalse;
    public tnxTextField conto_rivalse_acq;
    private javax.swing.JLabel desc_ritenute;
    private javax.swing.JLabel desc_ritenute_acq;
    private javax.swing.JLabel desc_rivalse;
    private javax.swing.JLabel desc_rivalse_acq;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    // End of variables declaration//GEN-END:variables
}
