/* Stand-in for the it.tnx.commons utility library (not the real code): deb, debug printing. */
package it.tnx.commons;

import java.util.Map;

public class deb {

    /** Prints the object; a Map one "key = value" per line. */
    public static void dump(Object o) {
        if (o instanceof Map) {
            for (Object e : ((Map) o).entrySet()) {
                System.out.println("  " + e);
            }
        } else {
            System.out.println(o);
        }
    }
}
