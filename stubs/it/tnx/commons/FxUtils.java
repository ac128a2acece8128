/* Stand-in for the it.tnx.commons utility library (not the real code): FxUtils, a background flash fading back. */
package it.tnx.commons;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JComponent;
import javax.swing.Timer;

public class FxUtils {

    /** Sets color as background, then fades back to the original background over the given seconds. */
    public static void fadeBackground(final JComponent c, final Color color, int seconds) {
        final Color orig = c.getBackground();
        final int steps = Math.max(1, seconds * 1000 / 50);
        c.setBackground(color);
        new Timer(50, new ActionListener() {
            int step = 0;

            @Override
            public void actionPerformed(ActionEvent e) {
                float f = (float) ++step / steps;
                c.setBackground(new Color(mix(color.getRed(), orig.getRed(), f), mix(color.getGreen(), orig.getGreen(), f), mix(color.getBlue(), orig.getBlue(), f)));
                if (step >= steps) {
                    c.setBackground(orig);
                    ((Timer) e.getSource()).stop();
                }
            }
        }).start();
    }

    private static int mix(int from, int to, float f) {
        return Math.round(from + (to - from) * f);
    }
}
