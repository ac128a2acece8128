/*
 * Gives each test class a fresh MySQL database on the local server, with root and an empty
 * password. It points the program's settings at that database and brings it to the state a
 * starting program would have. crea must run first, in @BeforeClass. esegui, valore and righe then
 * work on the shared connection from Db.getConn().
 */
package it.tnx.invoicex.pnota;

import gestioneFatture.iniFileProp;
import gestioneFatture.main;

import it.tnx.Db;
import it.tnx.accessoUtenti.Utente;
import it.tnx.commons.DbUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a scratch database per test class, loaded with stubs/host.sql and brought up to date the way every
 * program starts (settings file, user, DbChanges.changes(), aggiornaConti2).
 */
public class TestDb {

    public static void crea(String nome) throws Exception {
        try (Connection c = DbUtils.getMysqlJdbcConn("127.0.0.1", "", "root", ""); Statement st = c.createStatement()) {
            // Dropping first means a database left over from an earlier run never leaks rows into
            // the test.
            st.execute("drop database if exists " + nome);
            st.execute("create database " + nome);
        }
        // The settings file carries only a [db] section naming the new database. main.loadIni
        // reads it, and it is deleted when the JVM exits.
        File ini = File.createTempFile("param_prop_", ".txt");
        ini.deleteOnExit();
        Files.write(ini.toPath(), ("[db]\nserver=127.0.0.1\nnome_database=" + nome + "\nuser=root\npwd=\n").getBytes(StandardCharsets.UTF_8));
        main.fileIni = new iniFileProp();
        main.fileIni.realFileName = ini.getPath();
        main.loadIni();
        main.utente = new Utente(1);
        Db.conn = null;
        // host.sql is loaded before DbChanges.changes(), so the changes apply to the host tables
        // it creates.
        esegui(new String(Files.readAllBytes(new File("stubs/host.sql").toPath()), StandardCharsets.UTF_8));
        // These are static caches. They are cleared so values from a database built by an earlier
        // test class are not reused.
        PNCache.i.reset();
        PNUtil.esercizio = null;
        PNUtil.param = null;
        DbChanges.changes();
        aggiornaConti();
    }

    /** As the programs do at start and the account form after a save. */
    public static void aggiornaConti() throws Exception {
        PNUtil pnu = new PNUtil();
        // aggiornaConti2 only collects its statements in pnu.sqls, and the next line runs them.
        // The cache is reset afterwards so later reads see the updated accounts.
        pnu.aggiornaConti2(null, 0);
        DbUtils.tryExecQuery(Db.getConn(), pnu.sqls);
        PNCache.i.reset();
    }

    public static void esegui(String sql) throws Exception {
        DbUtils.tryExecQuery(Db.getConn(), sql);
    }

    public static Object valore(String sql) throws Exception {
        return DbUtils.getObject(Db.getConn(), sql);
    }

    public static List<Map> righe(String sql) throws Exception {
        return DbUtils.getListMap(Db.getConn(), sql);
    }
}
