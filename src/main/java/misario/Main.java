package misario;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icone del plug-in, dalle risorse /misario/icons.
 */
public class Main {

    public static Icon mygetIcon(String name) {
        // The name is given without extension; for example "salva" loads /misario/icons/salva.png
        // from the classpath.
        return new ImageIcon(Main.class.getResource("/misario/icons/" + name + ".png"));
    }
}
