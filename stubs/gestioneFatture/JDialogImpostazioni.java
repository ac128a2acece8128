/* Stand-in for the host program's gestioneFatture.JDialogImpostazioni (not the real code): the settings dialog,
   reduced to its tabs with the ritenute plug-in's settings panel (named "impostazioni_ritenute"). */
package gestioneFatture;

import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import invoicexpluginritenute.JPanelImpostazioniRitenute;

public class JDialogImpostazioni extends JDialog {

    public JTabbedPane jTabbedPane1;

    public JDialogImpostazioni(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        jTabbedPane1 = new JTabbedPane();
        JPanelImpostazioniRitenute impostazioni_ritenute = new JPanelImpostazioniRitenute();
        impostazioni_ritenute.setName("impostazioni_ritenute");

        setTitle("Impostazioni");
        jTabbedPane1.addTab("Ritenute", impostazioni_ritenute);
        getContentPane().add(jTabbedPane1);
        setSize(600, 400);
    }
}
