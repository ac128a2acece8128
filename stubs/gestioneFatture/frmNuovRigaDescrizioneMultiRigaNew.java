/* Stand-in for the host program's gestioneFatture.frmNuovRigaDescrizioneMultiRigaNew (not the real code): the
   document-row form, reduced to its record panel, the article code, the client code and the free panel panLibero2. */
package gestioneFatture;

import java.awt.BorderLayout;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import tnxbeans.tnxDbPanel;

public class frmNuovRigaDescrizioneMultiRigaNew extends JInternalFrame {

    public String tipoDocumento;
    public Integer codiceCliente;
    public tnxDbPanel dati;
    public JPanel panLibero2;
    public JTextField texCodiArti;

    public frmNuovRigaDescrizioneMultiRigaNew(String tipoDocumento) {
        this.tipoDocumento = tipoDocumento;
        initComponents();
    }

    private void initComponents() {
        dati = new tnxDbPanel();
        panLibero2 = new JPanel(new BorderLayout());
        texCodiArti = new JTextField(10);

        setTitle("Riga documento");
        setClosable(true);
        setResizable(true);
        dati.setLayout(new BorderLayout());
        dati.add(texCodiArti, BorderLayout.NORTH);
        dati.add(panLibero2, BorderLayout.CENTER);
        getContentPane().add(dati);
    }
}
