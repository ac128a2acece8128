/*
 * Shows a fixed warning heading above a scrolling label whose text is filled in through the
 * package-visible msg field, plus a close button that disposes the dialog. The heading tells the
 * user that the listed invoices with header discounts, withholdings or surcharges already have a
 * registration, and that they should check those registrations or generate them again. The caller
 * builds the dialog, sets msg and then shows it.
 */
package it.tnx.invoicex.pnota;

/**
 * Avviso delle fatture registrate con sconti di testata, ritenute o rivalse: l'elenco va in msg
 * (HTML).
 */
public class JDialogProblemaRegistrazioni extends javax.swing.JDialog {

    /**
     * Passes the owner frame and the modality straight to JDialog, then builds the components. The
     * list stays empty until the caller sets msg.
     */
    public JDialogProblemaRegistrazioni(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        titolo = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        msg = new javax.swing.JLabel();
        chiudi = new javax.swing.JButton();

        // Closing the window frees the dialog in the same way as the Chiudi button, so nothing
        // keeps a hidden instance alive.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Contabilità - registrazioni da controllare");

        titolo.setText("<html><b>Queste fatture con sconti di testata, ritenute o rivalse hanno già una registrazione:</b><br>controlla le registrazioni o generale di nuovo.</html>");

        // A JLabel centres its text vertically by default, so without this a short list would
        // float in the middle of the scroll area instead of starting at the top.
        msg.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        // The label sits inside a scroll pane, so a long list scrolls rather than stretching the
        // dialog past its 250-pixel preferred list height.
        jScrollPane1.setViewportView(msg);

        chiudi.setText("Chiudi");
        chiudi.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chiudiActionPerformed(evt);
            }
        });

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
                    .add(titolo, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                    .add(org.jdesktop.layout.GroupLayout.TRAILING, chiudi))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(titolo)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(chiudi)
                .addContainerGap())
        );

        // Sizes the dialog from the layout's preferred sizes: a content width of 560 and a list
        // area of 250. Text set in msg later does not resize the dialog.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void chiudiActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_chiudiActionPerformed
        dispose();
    }//GEN-LAST:event_chiudiActionPerformed

    private javax.swing.JButton chiudi;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Package-visible so that code in this package can write the list of invoices before showing
     * the dialog.
     */
    javax.swing.JLabel msg;
    private javax.swing.JLabel titolo;
}
