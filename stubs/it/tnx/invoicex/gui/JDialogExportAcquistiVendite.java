/* Stand-in for the host program's it.tnx.invoicex.gui.JDialogExportAcquistiVendite (not the real code): the export
   dialog, reduced to the period, the kind of invoices and the button that starts the Datev Koinos export. */
package it.tnx.invoicex.gui;

import it.tnx.invoicex.pnota.PNUtil;
import java.awt.FlowLayout;
import java.awt.Frame;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import org.jdesktop.swingx.JXDatePicker;

public class JDialogExportAcquistiVendite extends JDialog {

    public JXDatePicker dal;
    public JXDatePicker al;
    public JComboBox<String> tipo;

    public JDialogExportAcquistiVendite(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        dal = new JXDatePicker();
        al = new JXDatePicker();
        tipo = new JComboBox<String>(new String[] {"Vendita (Fatture di Vendita)", "Acquisti (Fatture di Acquisto)"});
        JButton esporta = new JButton("Esporta Datev Koinos");
        esporta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                PNUtil.exportDatevKoinos(JDialogExportAcquistiVendite.this);
            }
        });

        setTitle("Export acquisti / vendite");
        getContentPane().setLayout(new FlowLayout(FlowLayout.LEFT));
        getContentPane().add(new JLabel("Dal"));
        getContentPane().add(dal);
        getContentPane().add(new JLabel("Al"));
        getContentPane().add(al);
        getContentPane().add(tipo);
        getContentPane().add(esporta);
        pack();
    }
}
