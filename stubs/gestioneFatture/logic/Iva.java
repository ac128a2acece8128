/* Stand-in for the host program's gestioneFatture.logic.Iva (not the real code): one row of codici_iva. */
package gestioneFatture.logic;

import gestioneFatture.Db;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Iva {

    public String codice;
    public double percentuale;

    /** Loads the VAT code {@code codice}; true when it exists. */
    public boolean load(Db db, String codice) throws Exception {
        try (PreparedStatement ps = Db.getConn().prepareStatement("select codice, percentuale from codici_iva where codice = ?")) {
            ps.setString(1, codice);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                this.codice = rs.getString(1);
                percentuale = rs.getDouble(2);
                return true;
            }
        }
    }
}
