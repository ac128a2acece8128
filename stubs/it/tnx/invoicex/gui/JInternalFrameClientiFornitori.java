/* Stand-in for the host program's it.tnx.invoicex.gui.JInternalFrameClientiFornitori (not the real code): the
   client/supplier form, reduced to its record panel and the accounting area dati_contabili with its placeholder. */
package it.tnx.invoicex.gui;

import java.awt.BorderLayout;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import org.jdesktop.layout.GroupLayout;
import tnxbeans.tnxDbPanel;

public class JInternalFrameClientiFornitori extends JInternalFrame {

    public tnxDbPanel dati;
    public JPanel dati_contabili;
    public JPanel segna_posto_contabili_pre;

    public JInternalFrameClientiFornitori() {
        initComponents();
    }

    private void initComponents() {
        dati = new tnxDbPanel();
        dati_contabili = new JPanel();
        segna_posto_contabili_pre = new JPanel();

        setTitle("Clienti / Fornitori");
        setClosable(true);
        setResizable(true);

        GroupLayout lay = new GroupLayout(dati_contabili);
        dati_contabili.setLayout(lay);
        lay.setHorizontalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_pre, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
        lay.setVerticalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_pre, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());

        dati.setLayout(new BorderLayout());
        dati.add(dati_contabili, BorderLayout.CENTER);
        getContentPane().add(dati);
    }
}
