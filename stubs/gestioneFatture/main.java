/* Stand-in for the host program's gestioneFatture.main (not the real code): the host's static state. */
package gestioneFatture;

import it.tnx.accessoUtenti.Utente;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JFrame;

public class main {

    public static String wd;
    public static String paramProp;
    public static iniFileProp fileIni;
    public static Utente utente;
    public static boolean debug;
    public static boolean pluginRitenute;
    public static boolean pluginContabilita;
    public static boolean fine_init_plugin;
    public static MenuFrame padre_frame;
    public static MenuPanel padre_panel;
    public static Menu padre;
    public static InvoicexEvents events = new InvoicexEvents();
    public static List<String> pluginAttivi = new ArrayList<>();

    public static JFrame getPadreFrame() {
        return padre_frame;
    }

    public static Menu getPadre() {
        return padre;
    }

    public static MenuPanel getPadrePanel() {
        return padre_panel;
    }

    public static void loadIni() throws Exception {
        fileIni.loadFile();
    }

    /** Column {@code key} of the first row of dati_azienda; {@code def} when the column, the row or the value is missing. */
    public static Object getGlobDatiAzienda(String key, boolean def) throws Exception {
        try (PreparedStatement ps = it.tnx.Db.getConn().prepareStatement("select * from dati_azienda limit 1");
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (md.getColumnLabel(i).equalsIgnoreCase(key) && rs.next()) {
                    Object v = rs.getObject(i);
                    return v == null ? def : v;
                }
            }
            return def;
        }
    }
}
