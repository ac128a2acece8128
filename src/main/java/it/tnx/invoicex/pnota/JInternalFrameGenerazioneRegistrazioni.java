/*
 * Generates accounting registrations for the invoices in a date range, or only previews them, on a
 * background SwingWorker. The worker streams the text for each invoice into a read-only text area.
 * Both buttons call elabora, passing only the preview flag. elabora reads the form on the event
 * thread and disables the buttons, and the worker's done step enables them again, so this frame
 * runs one job at a time. Each run first refreshes stored net prices and document totals, then
 * processes the invoices one by one, and ends with a count of successes and failures.
 */
package it.tnx.invoicex.pnota;

import it.tnx.Db;
import it.tnx.commons.cu;
import it.tnx.invoicex.InvoicexUtil;
import it.tnx.invoicex.pnota.PNUtil.EsitoRegistrazione;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.swingworker.SwingWorker;

public class JInternalFrameGenerazioneRegistrazioni extends javax.swing.JInternalFrame {

    public JInternalFrameGenerazioneRegistrazioni() {
        initComponents();
    }

    /**
     * Aggiorna i totali delle fatture nel periodo, poi genera (o solo mostra) la registrazione di
     * ognuna. Il testo viene pubblicato man mano nell'area.
     */
    private void elabora(final boolean solo_anteprima) {
        // The dates and checkboxes are copied into final locals on the event thread, because
        // doInBackground runs on a worker thread and must not read Swing components. The copies
        // also fix the inputs for the whole run.
        final Date d1 = dal.getDate();
        final Date d2 = al.getDate();
        final boolean ven = vendita.isSelected();
        final boolean acq = acquisto.isSelected();
        testo.setText("");
        // Both buttons are disabled so that a second run cannot overlap this one; done enables
        // them again whatever the outcome.
        anteprima.setEnabled(false);
        genera.setEnabled(false);
        new SwingWorker<Object, String>() {

            @Override
            protected Object doInBackground() throws Exception {
                // Text goes through publish rather than straight into the text area, because only
                // process runs on the event thread.
                publish("Aggiornamento totali documenti...\n\n");
                // The net prices are refreshed for both sales and purchase tables whatever the
                // checkboxes say. In each pair the unit prices are updated before the totals.
                // After that, document totals are regenerated for the range, with this worker
                // passed as the last argument.
                InvoicexUtil.aggiornaPrezziNettiUnitari("righ_fatt", "test_fatt");
                InvoicexUtil.aggiornaPrezziNettiTotali("righ_fatt", "test_fatt");
                InvoicexUtil.aggiornaPrezziNettiUnitari("righ_fatt_acquisto", "test_fatt_acquisto");
                InvoicexUtil.aggiornaPrezziNettiTotali("righ_fatt_acquisto", "test_fatt_acquisto");
                InvoicexUtil.generaTotaliDocumentoDate(d1, d2, this);

                // Running counters for the final summary: ok counts invoices whose result reports
                // success, and ko counts those that failed or threw.
                int ok = 0;
                int ko = 0;
                for (Map m : PNUtil.getListFatture(ven, acq, d1, d2)) {
                    // Only the value "v" in tipo_fatt marks a sales invoice. Any other value is
                    // handled as a purchase, which picks both the document type used for the
                    // number and date and the header table passed to the generator.
                    boolean v = "v".equals(m.get("tipo_fatt"));
                    Integer id = cu.toInteger(m.get("id"));
                    String s = "=== Fattura di " + (v ? "vendita" : "acquisto")
                            + PNUtil.getNumeroDataDaIdConEsterno(v ? Db.TIPO_DOCUMENTO_FATTURA : Db.TIPO_DOCUMENTO_FATTURA_RICEVUTA, id, false) + " ===\n";
                    try {
                        // The preview flag goes straight to the generator, so preview and real
                        // generation follow the same path through this loop.
                        EsitoRegistrazione e = PNUtil.generaRegistrazione(Db.getConn(), v ? "test_fatt" : "test_fatt_acquisto", id, solo_anteprima, false);
                        // The generator's preview text is appended before the result is checked,
                        // so a failed invoice still shows what was attempted.
                        s += cu.s(e.anteprima);
                        if (e.esito) {
                            ok++;
                        } else {
                            ko++;
                            // When the generator gives no error message, a fixed fallback text is
                            // used, so each failure line carries a reason.
                            s += "ERRORE: " + (e.messaggio_errore != null ? e.messaggio_errore : "registrazione non generata") + "\n\n";
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ko++;
                        s += "ERRORE: " + ex + "\n\n";
                    }
                    // One publish per invoice, so the area fills invoice by invoice while the
                    // worker is still running.
                    publish(s);
                }
                // The wording depends on the mode. For example, three invoices with one failure
                // print "Registrazioni corrette: 2, con errori: 1" in preview mode and
                // "Registrazioni generate: 2, non generate: 1" when generating.
                publish(solo_anteprima ? "Registrazioni corrette: " + ok + ", con errori: " + ko + "\n"
                        : "Registrazioni generate: " + ok + ", non generate: " + ko + "\n");
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String s : chunks) {
                    testo.append(s);
                }
            }

            @Override
            protected void done() {
                // get() rethrows anything that escaped doInBackground, such as a failure while
                // refreshing totals outside the per-invoice try. Its cause is shown in the text
                // area when present.
                try {
                    get();
                } catch (Exception e) {
                    e.printStackTrace();
                    testo.append("ERRORE: " + (e.getCause() != null ? e.getCause() : e) + "\n");
                }
                anteprima.setEnabled(true);
                genera.setEnabled(true);
            }
        }.execute();
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        dal = new org.jdesktop.swingx.JXDatePicker();
        jLabel2 = new javax.swing.JLabel();
        al = new org.jdesktop.swingx.JXDatePicker();
        vendita = new javax.swing.JCheckBox();
        acquisto = new javax.swing.JCheckBox();
        anteprima = new javax.swing.JButton();
        genera = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        testo = new javax.swing.JTextArea();

        setClosable(true);
        setIconifiable(true);
        setMaximizable(true);
        setResizable(true);
        setTitle("Generazione registrazioni");

        jLabel1.setText("Dal");

        jLabel2.setText("Al");

        // Both invoice kinds start selected, so by default a run covers sales and purchases.
        vendita.setSelected(true);
        vendita.setText("Fatture di vendita");

        acquisto.setSelected(true);
        acquisto.setText("Fatture di acquisto");

        anteprima.setText("Anteprima");
        anteprima.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                anteprimaActionPerformed(evt);
            }
        });

        genera.setText("Genera");
        genera.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                generaActionPerformed(evt);
            }
        });

        // The area is read-only and uses a fixed-width font, so every character of the generated
        // previews takes the same width.
        testo.setEditable(false);
        testo.setFont(new java.awt.Font("Monospaced", 0, 12)); // NOI18N
        jScrollPane1.setViewportView(testo);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 660, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel1)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(dal, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(jLabel2)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(al, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, 20, Short.MAX_VALUE)
                        .add(anteprima)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                        .add(genera))
                    .add(layout.createSequentialGroup()
                        .add(vendita)
                        .addPreferredGap(org.jdesktop.layout.LayoutStyle.UNRELATED)
                        .add(acquisto)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabel1)
                    .add(dal, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jLabel2)
                    .add(al, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(anteprima)
                    .add(genera))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(vendita)
                    .add(acquisto))
                .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Preview run: the invoices are processed with the preview flag set.
     */
    private void anteprimaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_anteprimaActionPerformed
        elabora(true);
    }//GEN-LAST:event_anteprimaActionPerformed

    /**
     * Real run: the same path as the preview, with the preview flag cleared.
     */
    private void generaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_generaActionPerformed
        elabora(false);
    }//GEN-LAST:event_generaActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    public javax.swing.JCheckBox acquisto;
    /**
     * The date pickers and checkboxes are public, so they can be preset from outside the class
     * before a run.
     */
    public org.jdesktop.swingx.JXDatePicker al;
    javax.swing.JButton anteprima;
    public org.jdesktop.swingx.JXDatePicker dal;
    javax.swing.JButton genera;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * Package-visible text area where the worker's process step appends all output.
     */
    javax.swing.JTextArea testo;
    public javax.swing.JCheckBox vendita;
    // End of variables declaration//GEN-END:variables
}
