/* Stand-in for the it.tnx.commons utility library (not the real code): ReflectUtils, reading a public field by name. */
package it.tnx.commons;

public class ReflectUtils {

    public static Object getProp(String fieldName, Object target) throws Exception {
        return target.getClass().getField(fieldName).get(target);
    }
}
