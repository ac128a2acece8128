/* Stand-in for the host program's gestioneFatture.iniFileProp (not the real code): an INI settings file,
   "[section]" lines followed by "key=value" lines. */
package gestioneFatture;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class iniFileProp {

    public String realFileName;
    private final Map<String, Map<String, String>> sezioni = new LinkedHashMap<>();

    public void loadFile() throws IOException {
        sezioni.clear();
        String sezione = "";
        for (String riga : Files.readAllLines(Paths.get(realFileName))) {
            riga = riga.trim();
            int i = riga.indexOf('=');
            if (riga.startsWith("[") && riga.endsWith("]")) {
                sezione = riga.substring(1, riga.length() - 1).trim();
            } else if (i > 0) {
                sezioni.computeIfAbsent(sezione, k -> new LinkedHashMap<>()).put(riga.substring(0, i).trim(), riga.substring(i + 1).trim());
            }
        }
    }

    public String getValue(String sezione, String chiave) {
        Map<String, String> m = sezioni.get(sezione);
        return m == null ? null : m.get(chiave);
    }

    public String getValue(String sezione, String chiave, String def) {
        String v = getValue(sezione, chiave);
        return v == null ? def : v;
    }

    public boolean getValueBoolean(String sezione, String chiave, boolean def) {
        String v = getValue(sezione, chiave);
        return v == null ? def : v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("S");
    }

    /** Sets the value and writes the whole file back. */
    public void setValue(String sezione, String chiave, Object valore) throws IOException {
        sezioni.computeIfAbsent(sezione, k -> new LinkedHashMap<>()).put(chiave, String.valueOf(valore));
        List<String> righe = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> s : sezioni.entrySet()) {
            righe.add("[" + s.getKey() + "]");
            for (Map.Entry<String, String> e : s.getValue().entrySet()) {
                righe.add(e.getKey() + "=" + e.getValue());
            }
        }
        Files.write(Paths.get(realFileName), righe);
    }
}
