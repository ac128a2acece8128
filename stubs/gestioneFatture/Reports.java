/* Stand-in for the host program's gestioneFatture.Reports (not the real code): plain report loader that compiles a
   .jrxml with Jasper's javac-based in-process compiler (the default one, eclipse jdtcore 3.1, cannot read JDK 17 classes). */
package gestioneFatture;

import java.io.File;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRJdk13Compiler;
import net.sf.jasperreports.engine.util.JRProperties;

public class Reports {

    public static JasperReport getReport(File jrxml) throws Exception {
        // javac needs Jasper on its class path also when the program runs in a class loader of its own (mvn exec:java)
        String jasper = new File(JasperReport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        JRProperties.setProperty(JRProperties.COMPILER_CLASS, JRJdk13Compiler.class.getName());
        JRProperties.setProperty(JRProperties.COMPILER_CLASSPATH, System.getProperty("java.class.path") + File.pathSeparator + jasper);
        JRProperties.setProperty(JRProperties.COMPILER_TEMP_DIR, System.getProperty("java.io.tmpdir"));
        return JasperCompileManager.compileReport(jrxml.getPath());
    }
}
