/* Stand-in for the it.tnx.commons utility library (not the real code): FormatUtils, Italian number formats. */
package it.tnx.commons;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class FormatUtils {

    private static String f(String pattern, double v) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ITALY)).format(v);
    }

    public static String formatEuroIta(double v) {
        return f("#,##0.00", v);
    }

    public static String formatEuroItaMax5(double v) {
        return f("#,##0.00###", v);
    }

    public static String formatNum0_5Dec(double v) {
        return f("0.#####", v);
    }
}
