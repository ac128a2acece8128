/* Stand-in for the host program's gestioneFatture.JDialogWait (not the real code): a "please wait" dialog with a
   title, a status line and a progress bar. */
package gestioneFatture;

import java.awt.Frame;
import java.awt.GridLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class JDialogWait extends JDialog {

    public JLabel labTitolo;
    public JLabel labStato;
    public JProgressBar progress;

    public JDialogWait(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        labTitolo = new JLabel("Attendere...");
        labStato = new JLabel(" ");
        progress = new JProgressBar();

        getContentPane().setLayout(new GridLayout(3, 1, 4, 4));
        getContentPane().add(labTitolo);
        getContentPane().add(labStato);
        getContentPane().add(progress);
        setSize(400, 110);
    }
}
