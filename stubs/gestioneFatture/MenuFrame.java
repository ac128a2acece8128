/* Stand-in for the host program's gestioneFatture.MenuFrame (not the real code): the main window, whose content
   is a MenuPanel with the desktop. */
package gestioneFatture;

import javax.swing.JFrame;

public class MenuFrame extends JFrame {

    private final MenuPanel menuPanel = new MenuPanel();

    public MenuFrame() {
        setContentPane(menuPanel);
    }

    public MenuPanel getMenuPanel() {
        return menuPanel;
    }
}
