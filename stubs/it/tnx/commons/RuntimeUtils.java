/* Stand-in for the it.tnx.commons utility library (not the real code): RuntimeUtils, JVM started under a debugger. */
package it.tnx.commons;

import java.lang.management.ManagementFactory;

public class RuntimeUtils {

    public static boolean isInDebug() {
        for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (a.startsWith("-agentlib:jdwp") || a.startsWith("-Xdebug") || a.startsWith("-Xrunjdwp")) {
                return true;
            }
        }
        return false;
    }
}
