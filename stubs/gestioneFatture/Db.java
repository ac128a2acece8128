/* Stand-in for the host program's gestioneFatture.Db (not the real code): it.tnx.Db (same shared connection and
   helpers) plus the members DbChanges and PNUtil reach through this name. */
package gestioneFatture;

public class Db extends it.tnx.Db {

    public static final Db INSTANCE = new Db();
    public static final String TIPO_DOCUMENTO_DDT_ACQUISTO = "DA";
    public static final String TIPO_DOCUMENTO_ORDINE_ACQUISTO = "OA";

    /** Row table of a header table: test_fatt_acquisto -> righ_fatt_acquisto. */
    public static String getNomeTabRdaTabT(String tabTestata) {
        return tabTestata.replaceFirst("^test_", "righ_");
    }
}
