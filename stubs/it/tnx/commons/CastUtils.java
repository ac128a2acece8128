/* Stand-in for the it.tnx.commons utility library (not the real code): CastUtils, conversions (same rules as cu). */
package it.tnx.commons;

public class CastUtils {

    public static String toString(Object o) {
        return cu.toString(o);
    }

    public static boolean toBoolean(Object o) {
        return cu.toBoolean(o);
    }

    public static Integer toInteger(Object o) {
        return cu.toInteger(o);
    }

    public static Integer toInteger0(Object o) {
        return cu.toInteger0(o);
    }

    public static double toDouble0(Object o) {
        return cu.d0(o);
    }
}
