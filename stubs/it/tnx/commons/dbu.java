/* Stand-in for the it.tnx.commons utility library (not the real code): dbu, short DB helpers and SQL literals. */
package it.tnx.commons;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class dbu {

    public static void tryExecQuery(Connection c, String sql) throws SQLException {
        DbUtils.tryExecQuery(c, sql);
    }

    public static Object getObject(Connection c, String sql) throws SQLException {
        return DbUtils.getObject(c, sql);
    }

    /** As getObject; with erroreSeVuoto true a query without rows throws instead of giving null. */
    public static Object getObject(Connection c, String sql, boolean erroreSeVuoto) throws SQLException {
        List<Object[]> rows = DbUtils.rows(c, sql, 1);
        if (rows.size() > 1) {
            return rows.get(1)[0];
        }
        if (erroreSeVuoto) {
            throw new SQLException("Nessun risultato: " + sql);
        }
        return null;
    }

    public static List<Map> getListMap(Connection c, String sql) throws SQLException {
        return DbUtils.getListMap(c, sql);
    }

    public static boolean existColumn(Connection c, String table, String column) throws SQLException {
        return DbUtils.exists(c, "select count(*) from information_schema.columns where table_schema = database()"
                + " and table_name = ? and column_name = ?", table, column);
    }

    /** SQL literal of a value: NULL, quoted text, 1/0, 'yyyy-MM-dd' ('yyyy-MM-dd HH:mm:ss' for a Timestamp), plain number. */
    public static String sql(Object o) {
        if (o == null) {
            return "NULL";
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? "1" : "0";
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString()).toPlainString();
        }
        if (o instanceof Date) {
            return new SimpleDateFormat(o instanceof Timestamp ? "''yyyy-MM-dd HH:mm:ss''" : "''yyyy-MM-dd''").format((Date) o);
        }
        return "'" + o.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
