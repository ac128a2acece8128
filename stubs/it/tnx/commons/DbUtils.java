/* Stand-in for the it.tnx.commons utility library (not the real code): DbUtils, JDBC query helpers. */
package it.tnx.commons;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;
import org.apache.commons.lang.StringUtils;

public class DbUtils {

    /** Rows as arrays in column order (at most max rows, 0 = all); element 0 holds the column labels. */
    static List<Object[]> rows(Connection c, String sql, int max) throws SQLException {
        List<Object[]> l = new ArrayList<Object[]>();
        try (Statement st = c.createStatement()) {
            st.setMaxRows(max);
            ResultSet r = st.executeQuery(sql);
            ResultSetMetaData md = r.getMetaData();
            Object[] labels = new Object[md.getColumnCount()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = md.getColumnLabel(i + 1);
            }
            l.add(labels);
            while (r.next()) {
                Object[] row = new Object[labels.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = r.getObject(i + 1);
                }
                l.add(row);
            }
        }
        return l;
    }

    /** True when the parameterized count query gives more than 0. */
    static boolean exists(Connection c, String sql, String... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setString(i + 1, params[i]);
            }
            ResultSet r = ps.executeQuery();
            return r.next() && r.getLong(1) > 0;
        }
    }

    public static List<Map> getListMap(Connection c, String sql) throws SQLException {
        List<Object[]> rows = rows(c, sql, 0);
        List<Map> l = new ArrayList<Map>();
        for (Object[] row : rows.subList(1, rows.size())) {
            Map m = new HashMap();
            for (int i = 0; i < row.length; i++) {
                m.put(rows.get(0)[i], row[i]);
            }
            l.add(m);
        }
        return l;
    }

    public static HashMap<String, Map> getListMapMap(Connection c, String sql, String keyColumn) throws SQLException {
        HashMap<String, Map> hm = new HashMap<String, Map>();
        for (Map m : getListMap(c, sql)) {
            hm.put(cu.toString(m.get(keyColumn)), m);
        }
        return hm;
    }

    public static List getList(Connection c, String sql) throws SQLException {
        List<Object[]> rows = rows(c, sql, 0);
        List l = new ArrayList();
        for (Object[] row : rows.subList(1, rows.size())) {
            l.add(row[0]);
        }
        return l;
    }

    /** First column of the first row, null when there is no row. */
    public static Object getObject(Connection c, String sql) throws SQLException {
        List<Object[]> rows = rows(c, sql, 1);
        return rows.size() > 1 ? rows.get(1)[0] : null;
    }

    /** As getObject, as text; null when there is no row or on error (printed). */
    public static String getString(Connection c, String sql) {
        try {
            Object o = getObject(c, sql);
            return o == null ? null : cu.toString(o);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean containRows(Connection c, String sql) throws SQLException {
        return rows(c, sql, 1).size() > 1;
    }

    public static boolean existTable(Connection c, String table) throws SQLException {
        return exists(c, "select count(*) from information_schema.tables where table_schema = database() and table_name = ?", table);
    }

    /** Runs sql (several ';'-separated statements are allowed); throws on the first error. */
    public static void tryExecQuery(Connection c, String sql) throws SQLException {
        if (StringUtils.isBlank(sql)) {
            return;
        }
        try (Statement st = c.createStatement()) {
            boolean rs = st.execute(sql);
            while (rs || st.getUpdateCount() != -1) {
                rs = st.getMoreResults();
            }
        }
    }

    public static String prepareSqlFromMap(Map m) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<Map.Entry> it = m.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = it.next();
            sb.append(e.getKey()).append(" = ").append(dbu.sql(e.getValue())).append(it.hasNext() ? ", " : "");
        }
        return sb.toString();
    }

    /** Replaces the rows of the table's DefaultTableModel with the query's rows. */
    public static void toTable(Connection c, String sql, JTable table) throws SQLException {
        List<Object[]> rows = rows(c, sql, 0);
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // the table hears the change first, so listeners added later find its view already updated
        model.removeTableModelListener(table);
        model.addTableModelListener(table);
        model.setRowCount(0);
        for (Object[] row : rows.subList(1, rows.size())) {
            model.addRow(row);
        }
    }

    /** Writes an edited cell back: update table set column = value where pk = key, both read from the view. */
    public static void tableChanged(Connection c, TableModelEvent e, String table, String[] columns, String pkColumn,
            int pkViewColumn, JTable t, int viewRow, int viewCol) throws SQLException {
        if (e.getType() != TableModelEvent.UPDATE) {
            return;
        }
        Object v = t.getValueAt(viewRow, viewCol);
        if (v instanceof Date) {
            v = new java.sql.Date(((Date) v).getTime());
        }
        String column = columns[t.convertColumnIndexToModel(viewCol)];
        try (PreparedStatement ps = c.prepareStatement("update " + table + " set " + column + " = ? where " + pkColumn + " = ?")) {
            ps.setObject(1, v);
            ps.setObject(2, t.getValueAt(viewRow, pkViewColumn));
            ps.executeUpdate();
        }
    }

    public static Connection getMysqlJdbcConn(String server, String database, String user, String password) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://" + server + "/" + database
                + "?allowMultiQueries=true&sessionVariables=sql_mode='NO_ENGINE_SUBSTITUTION'", user, password);
    }
}
