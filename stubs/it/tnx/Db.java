/* Stand-in for the host program's it.tnx.Db (not the real code): the one shared JDBC connection, opened from
   main.fileIni [db], and the SQL helpers the plug-in calls. gestioneFatture.Db extends it. */
package it.tnx;

import gestioneFatture.main;
import it.tnx.commons.DbUtils;
import it.tnx.commons.dbu;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Db {

    public static final String TIPO_DOCUMENTO_FATTURA = "F";
    public static final String TIPO_DOCUMENTO_FATTURA_RICEVUTA = "FA";
    public static final String TIPO_DOCUMENTO_SCONTRINO = "S";
    public static Connection conn;

    public static Connection getConn() {
        if (conn == null) {
            conn = getConnection();
        }
        return conn;
    }

    /** A new connection the caller owns. */
    public static Connection getConnection() {
        try {
            return DbUtils.getMysqlJdbcConn(main.fileIni.getValue("db", "server"), main.fileIni.getValue("db", "nome_database"),
                    main.fileIni.getValue("db", "user"), main.fileIni.getValue("db", "pwd"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String pcs(String s) {
        return dbu.sql(s);
    }

    /** SQL literal of a value for a java.sql.Types type; a blank or non-numeric number gives NULL. */
    public static String pc(Object v, int tipo) {
        try {
            switch (tipo) {
                case Types.INTEGER:
                    return String.valueOf(v instanceof Number ? ((Number) v).longValue() : Long.parseLong(String.valueOf(v).trim()));
                case Types.DOUBLE:
                case Types.DECIMAL:
                    return new BigDecimal(String.valueOf(v).trim()).toPlainString();
                case Types.DATE:
                    return pcdate((Date) v);
                default:
                    return dbu.sql(v == null ? null : v.toString());
            }
        } catch (NumberFormatException e) {
            return "NULL";
        }
    }

    public static String pc(String v, String nomeTipo) {
        return pc(v, JDBCType.valueOf(nomeTipo.toUpperCase()).getVendorTypeNumber());
    }

    public static String pcdate(Date d) {
        return dbu.sql(d == null ? null : new Date(d.getTime()));
    }

    public static boolean executeSql(String sql) {
        try (Statement st = getConn().createStatement()) {
            st.execute(sql);
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when both tables exist with the same columns (name, type, null, default). */
    public static boolean checkTableStructure(String tabella, String tabellaTemp, boolean b) {
        try {
            return colonne(tabella).equals(colonne(tabellaTemp));
        } catch (SQLException e) {
            return false;
        }
    }

    private static List<List<String>> colonne(String tabella) throws SQLException {
        List<List<String>> l = new ArrayList<>();
        try (Statement st = getConn().createStatement(); ResultSet rs = st.executeQuery("show columns from `" + tabella + "`")) {
            while (rs.next()) {
                l.add(Arrays.asList(rs.getString("Field"), rs.getString("Type"), rs.getString("Null"), rs.getString("Default")));
            }
        }
        return l;
    }

    public static boolean duplicateTableStructure(String tabella, String nuova, boolean b) {
        return executeSql("create table `" + nuova + "` like `" + tabella + "`");
    }

    public static String getNomeTabT(String tipoDoc) {
        switch (tipoDoc) {
            case TIPO_DOCUMENTO_FATTURA:
            case TIPO_DOCUMENTO_SCONTRINO:
                return "test_fatt";
            case TIPO_DOCUMENTO_FATTURA_RICEVUTA:
                return "test_fatt_acquisto";
            default:
                throw new IllegalArgumentException("tipo documento " + tipoDoc);
        }
    }

    public static String getDescTipoDocBrevissima(String tipoDoc) {
        switch (tipoDoc) {
            case TIPO_DOCUMENTO_FATTURA:
                return "Fatt.";
            case TIPO_DOCUMENTO_FATTURA_RICEVUTA:
                return "Fatt. Acq.";
            case TIPO_DOCUMENTO_SCONTRINO:
                return "Scontr.";
            default:
                return tipoDoc;
        }
    }
}
