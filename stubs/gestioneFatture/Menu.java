/* Stand-in for the host program's gestioneFatture.Menu (not the real code): opens frames in main.getPadrePanel(). */
package gestioneFatture;

import javax.swing.JInternalFrame;

public class Menu {

    public void openFrame(JInternalFrame frame, int w, int h) {
        main.getPadrePanel().openFrame(frame, w, h);
    }
}
