/* Stand-in for the ritenute plug-in's invoicexpluginritenute.JPanelImpostazioniRitenute (not the real code): its
   settings panel, reduced to the placeholder segna_posto_contabili_post. */
package invoicexpluginritenute;

import javax.swing.JPanel;
import org.jdesktop.layout.GroupLayout;

public class JPanelImpostazioniRitenute extends JPanel {

    public JPanel segna_posto_contabili_post;

    public JPanelImpostazioniRitenute() {
        initComponents();
    }

    private void initComponents() {
        segna_posto_contabili_post = new JPanel();

        GroupLayout lay = new GroupLayout(this);
        setLayout(lay);
        lay.setHorizontalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_post, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
        lay.setVerticalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_post, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
    }
}
