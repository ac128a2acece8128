/* Stand-in for the host program's it.tnx.Util (not the real code). */
package it.tnx;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Util {

    public static double round(double valore, int decimali) {
        return BigDecimal.valueOf(valore).setScale(decimali, RoundingMode.HALF_UP).doubleValue();
    }
}
