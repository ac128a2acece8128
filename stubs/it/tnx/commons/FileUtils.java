/* Stand-in for the it.tnx.commons utility library (not the real code): FileUtils, reading text. */
package it.tnx.commons;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.apache.commons.io.IOUtils;

public class FileUtils {

    public static String readContent(InputStream in) throws IOException {
        return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
}
