/* Stand-in for the it.tnx.commons utility library (not the real code): ju, small general helpers. */
package it.tnx.commons;

public class ju {

    public static Object ifNull(Object value, Object defaultValue) {
        return value != null ? value : defaultValue;
    }
}
