/* Stand-in for the ritenute plug-in's invoicexpluginritenute.frmTipiRitenuta (not the real code): the withholding-tax
   (ritenuta) types form, reduced to its record panel holding the placeholder segna_posto_contabili_post. */
package invoicexpluginritenute;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import org.jdesktop.layout.GroupLayout;
import tnxbeans.tnxDbPanel;

public class frmTipiRitenuta extends JInternalFrame {

    public tnxDbPanel dati;
    public JPanel segna_posto_contabili_post;

    public frmTipiRitenuta() {
        this("Tipi ritenuta");
    }

    /** The twin form shares this one's fields. */
    protected frmTipiRitenuta(String titolo) {
        initComponents();
        setTitle(titolo);
    }

    private void initComponents() {
        dati = new tnxDbPanel();
        segna_posto_contabili_post = new JPanel();

        setClosable(true);
        setResizable(true);

        GroupLayout lay = new GroupLayout(dati);
        dati.setLayout(lay);
        lay.setHorizontalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_post, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
        lay.setVerticalGroup(lay.createSequentialGroup().addContainerGap()
            .add(segna_posto_contabili_post, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
        getContentPane().add(dati);
    }
}
