/* Stand-in for the it.tnx.commons utility library (not the real code): cu, short conversions of any value. */
package it.tnx.commons;

import java.util.Date;

public class cu {

    public static String toString(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    public static String s(Object o) {
        return toString(o);
    }

    /** Number, Boolean (1/0) or text ("1.5", "1.234,5"); null when empty or not a number. */
    public static Double d(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1d : 0d;
        }
        String s = toString(o).trim();
        if (s.contains(",")) {
            s = s.replace(".", "").replace(',', '.');
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static double d0(Object o) {
        return toDouble0(o);
    }

    public static Double toDouble0(Object o) {
        Double x = d(o);
        return x == null ? 0d : x;
    }

    public static Integer toInteger(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        Double x = d(o);
        return x == null ? null : x.intValue();
    }

    public static Integer i(Object o) {
        return toInteger(o);
    }

    public static Integer toInteger0(Object o) {
        Integer x = toInteger(o);
        return x == null ? 0 : x;
    }

    public static int i0(Object o) {
        return toInteger0(o);
    }

    public static Date toDate(Object o) {
        return o instanceof Date ? (Date) o : null;
    }

    public static boolean toBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = toString(o).trim();
        if (s.equalsIgnoreCase("S") || s.equalsIgnoreCase("true")) {
            return true;
        }
        Double x = d(o);
        return x != null && x != 0;
    }
}
