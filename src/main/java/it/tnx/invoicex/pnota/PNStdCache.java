package it.tnx.invoicex.pnota;

import it.tnx.Db;
import it.tnx.commons.DbUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Conti standard (pn_conti_standard): id_conto per id, letti una volta e di nuovo dopo PNCache.i.reset().
 */
class PNStdCache {

    /**
     * Cleared only through PNCache.reset, which reloads both caches together.
     */
    private static HashMap<String, Map> conti = null;

    static synchronized void reset() {
        conti = null;
    }

    /**
     * Returns null when the id is missing or its id_conto is null; a database error propagates and
     * leaves the cache empty, so the next call retries.
     */
    static synchronized String getConto(String id) throws Exception {
        if (conti == null) {
            conti = DbUtils.getListMapMap(Db.getConn(), "select id, id_conto from pn_conti_standard", "id");
        }
        Map m = conti.get(id);
        return m == null ? null : (String) m.get("id_conto");
    }
}
