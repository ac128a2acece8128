/* Stand-in for the host program's gestioneFatture.frmArtiConListino (not the real code): the article form, reduced
   to its record panel (with the placeholder "panel_contabilita") inside panDati. */
package gestioneFatture;

import java.awt.BorderLayout;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import org.jdesktop.layout.GroupLayout;
import tnxbeans.tnxDbPanel;

public class frmArtiConListino extends JInternalFrame {

    public tnxDbPanel dati;
    public JPanel panDati;

    public frmArtiConListino() {
        initComponents();
    }

    private void initComponents() {
        panDati = new JPanel(new BorderLayout());
        dati = new tnxDbPanel();
        JPanel panel_contabilita = new JPanel();
        panel_contabilita.setName("panel_contabilita");

        setTitle("Articolo");
        setClosable(true);
        setResizable(true);

        GroupLayout lay = new GroupLayout(dati);
        dati.setLayout(lay);
        lay.setHorizontalGroup(lay.createSequentialGroup().addContainerGap()
            .add(panel_contabilita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());
        lay.setVerticalGroup(lay.createSequentialGroup().addContainerGap()
            .add(panel_contabilita, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap());

        panDati.add(dati, BorderLayout.CENTER);
        getContentPane().add(panDati);
    }
}
