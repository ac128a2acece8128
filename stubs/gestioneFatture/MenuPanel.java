/* Stand-in for the host program's gestioneFatture.MenuPanel (not the real code): the panel holding the desktop
   where internal frames open. */
package gestioneFatture;

import java.beans.PropertyVetoException;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;

public class MenuPanel extends JPanel {

    public MenuPanel() {
        initComponents();
    }

    private void initComponents() {
        desktop = new JDesktopPane();
        setLayout(new java.awt.BorderLayout());
        add(desktop, java.awt.BorderLayout.CENTER);
    }

    /** Adds the frame to the desktop, sizes it, shows it and selects it. */
    public void openFrame(JInternalFrame frame, int w, int h) {
        desktop.add(frame);
        frame.setSize(w, h);
        frame.setVisible(true);
        try {
            frame.setSelected(true);
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        }
    }

    private JDesktopPane desktop;
}
