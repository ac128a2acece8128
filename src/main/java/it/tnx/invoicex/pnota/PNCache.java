/*
 * Caches the rows of pn_conti by id in one shared instance i. The first lookup loads the whole
 * table, and later lookups read from memory until reset. reset also drops PNStdCache, so both
 * caches reload together. update adds or replaces one row, loading the table first if needed. A
 * load failure surfaces as a RuntimeException wrapping the cause.
 */
package it.tnx.invoicex.pnota;

import it.tnx.Db;
import it.tnx.commons.DbUtils;
import it.tnx.commons.cu;

import java.util.HashMap;
import java.util.Map;

/**
 * Righe di pn_conti per id, lette una volta e tenute fino a reset().
 */
public class PNCache {

    public static PNCache i = new PNCache();
    private HashMap<String, Map> conti = null;

    public synchronized void reset() {
        conti = null;
        PNStdCache.reset();
    }

    public synchronized void update(String id, Map row) {
        carica().put(id, row);
    }

    private synchronized HashMap<String, Map> carica() {
        if (conti == null) {
            try {
                conti = DbUtils.getListMapMap(Db.getConn(), "select * from pn_conti", "id");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return conti;
    }

    /**
     * An unknown id gives level 0, just as getDescrizioneConto gives an empty string rather than
     * null.
     */
    public static int getLivello(String id) {
        Map m = i.carica().get(id);
        return m == null ? 0 : cu.toInteger0(m.get("livello"));
    }

    public static boolean esiste(String id) {
        return i.carica().get(id) != null;
    }

    public static String getDescrizioneConto(String id) {
        Map m = i.carica().get(id);
        return m == null ? "" : cu.s(m.get("descrizione"));
    }
}
