/* Stand-in for the it.tnx.commons utility library (not the real code): KeyValuePair, a combo item showing its value. */
package it.tnx.commons;

public class KeyValuePair {

    private final Object key;
    private final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    @Override
    public String toString() {
        return cu.toString(value);
    }
}
