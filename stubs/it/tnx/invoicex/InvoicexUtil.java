/* Stand-in for the host program's it.tnx.invoicex.InvoicexUtil (not the real code): open frames, country tests,
   the VAT code of the spese, the net columns of the invoice rows, the per-VAT-code totals of invoices and the
   number of a document. */
package it.tnx.invoicex;

import gestioneFatture.main;
import it.tnx.Db;
import it.tnx.Util;
import it.tnx.commons.cu;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import org.apache.commons.lang.StringUtils;
import org.jdesktop.swingworker.SwingWorker;

public class InvoicexUtil {

    private static final List<String> CEE = Arrays.asList("AT", "BE", "BG", "CY", "CZ", "DE", "DK", "EE", "ES", "FI", "FR",
            "GR", "HR", "HU", "IE", "IT", "LT", "LU", "LV", "MT", "NL", "PL", "PT", "RO", "SE", "SI", "SK");

    public static List<JInternalFrame> getFrames(Class frameClass) {
        List<JInternalFrame> ret = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isDisplayable()) {
                cercaFrames(w, frameClass, ret);
            }
        }
        return ret;
    }

    private static void cercaFrames(Container c, Class frameClass, List<JInternalFrame> ret) {
        for (Component comp : c.getComponents()) {
            if (comp instanceof JDesktopPane) {
                for (JInternalFrame f : ((JDesktopPane) comp).getAllFrames()) {
                    if (frameClass.isInstance(f)) {
                        ret.add(f);
                    }
                }
            } else if (comp instanceof Container) {
                cercaFrames((Container) comp, frameClass, ret);
            }
        }
    }

    public static boolean isIta(String paese) {
        return StringUtils.isBlank(paese) || paese.trim().equalsIgnoreCase("IT");
    }

    public static boolean isCee(String paese) {
        return paese != null && CEE.contains(paese.trim().toUpperCase());
    }

    /** The company's VAT code for transport and collection costs ("" when not set: the spese follow the rows). */
    public static String getIvaSpesePerData(Date data) throws SQLException {
        return cu.s(valore("select codice_iva_spese from dati_azienda"));
    }

    /** prezzo_netto_unitario: taxable unit price after the row discounts and the header sconto1..3 (VAT taken out when prices include VAT). */
    public static void aggiornaPrezziNettiUnitari(String tabRighe, String tabTestate) throws SQLException {
        esegui("update " + tabRighe + " r join " + tabTestate + " t on r.id_padre = t.id left join codici_iva i on r.iva = i.codice"
                + " set r.prezzo_netto_unitario = round(r.prezzo * (1 - r.sconto1 / 100) * (1 - r.sconto2 / 100) * (1 - t.sconto1 / 100)"
                + " * (1 - t.sconto2 / 100) * (1 - t.sconto3 / 100) / if(t.prezzi_ivati, 1 + ifnull(i.percentuale, 0) / 100, 1), 5)");
    }

    public static void aggiornaPrezziNettiTotali(String tabRighe, String tabTestate) throws SQLException {
        String lordo = "r.prezzo * r.quantita * (1 - r.sconto1 / 100) * (1 - r.sconto2 / 100)", perc = "(1 + ifnull(i.percentuale, 0) / 100)";
        esegui("update " + tabRighe + " r join " + tabTestate + " t on r.id_padre = t.id left join codici_iva i on r.iva = i.codice set"
                // totale_imponibile: row taxable amount after the row discounts, before the header discounts
                + " r.totale_imponibile = round(" + lordo + " / if(t.prezzi_ivati, " + perc + ", 1), 2),"
                // totale_ivato: the same with VAT (with VAT-inclusive prices: the row amount as typed)
                + " r.totale_ivato = round(" + lordo + " * if(t.prezzi_ivati, 1, " + perc + "), 2),"
                // totale_imponibile_netto: equal to totale_imponibile, so totale_imponibile_netto - prezzo_netto_totale is the header-discount share
                + " r.totale_imponibile_netto = round(" + lordo + " / if(t.prezzi_ivati, " + perc + ", 1), 2),"
                // prezzo_netto_totale: taxable amount after the header sconto1..3 too (not the amount discount t.sconto)
                + " r.prezzo_netto_totale = round(r.prezzo_netto_unitario * r.quantita, 2),"
                // prezzo_ivato_netto_totale: prezzo_netto_totale with VAT
                + " r.prezzo_ivato_netto_totale = round(r.prezzo_netto_unitario * r.quantita * " + perc + ", 2)");
    }

    /**
     * Rebuilds the per-VAT-code totals of the invoices dated dal..al (null = open) from their rows as PNUtil books them:
     * rows after the header discounts, spese (after the amount discount) on the company's spese VAT code or split
     * over the codes like the rows, the rivalsa (when included in VAT) on the standard-rate code. Purchases per
     * deductible percentage too (spese fully deductible).
     */
    public static void generaTotaliDocumentoDate(Date dal, Date al, SwingWorker worker) throws Exception {
        String filtro = " where 1 = 1" + (dal != null ? " and data >= ?" : "") + (al != null ? " and data <= ?" : "");
        List<Object> par = new ArrayList<>();
        for (Date d : new Date[]{dal, al}) {
            if (d != null) {
                par.add(new java.sql.Date(d.getTime()));
            }
        }
        boolean includiRivalsa = cu.toBoolean(main.getGlobDatiAzienda("includi_rivalsa_in_iva", true));
        for (String tab : new String[]{"test_fatt", "test_fatt_acquisto"}) {
            boolean acquisto = tab.endsWith("_acquisto");
            String tabIva = tab + (acquisto ? "_iva_ded" : "_iva");
            String tabRighe = gestioneFatture.Db.getNomeTabRdaTabT(tab);
            for (Map t : lista("select id, data, prezzi_ivati, sconto1, sconto2, sconto3, totale_imponibile_pre_sconto as pre, "
                    + (acquisto ? "imponibile" : "totale_imponibile") + " as imp, spese_trasporto + spese_incasso as spese, totaleRivalsa"
                    + " from " + tab + filtro, par.toArray())) {
                if (worker != null && worker.isCancelled()) {
                    return;
                }
                Object id = t.get("id");
                boolean ivati = cu.toBoolean(t.get("prezzi_ivati"));
                double f = (1 - cu.d0(t.get("sconto1")) / 100) * (1 - cu.d0(t.get("sconto2")) / 100) * (1 - cu.d0(t.get("sconto3")) / 100);
                double riv = includiRivalsa ? cu.d0(t.get("totaleRivalsa")) : 0;
                double sap = cu.d0(t.get("pre")) != 0 ? (cu.d0(t.get("imp")) - riv) / (cu.d0(t.get("pre")) - riv) : 1;
                // key (codice, % deducibile) -> {% iva, rows after sconto1..3, rivalsa, spese}
                Map<List, double[]> g = new LinkedHashMap<>();
                for (Map r : lista("select r.iva, ifnull(i.percentuale, 0) as perc, " + (acquisto ? "r.iva_deducibile" : "100") + " as ded,"
                        + " sum(r.totale_imponibile) as imp, sum(r.totale_ivato) as ivato from " + tabRighe + " r"
                        + " left join codici_iva i on r.iva = i.codice where r.id_padre = ? group by r.iva, ded", id)) {
                    voce(g, r.get("iva"), cu.d0(r.get("ded")), cu.d0(r.get("perc")))[1] = cu.d0(r.get(ivati ? "ivato" : "imp")) * f;
                }
                if (riv != 0) {
                    String d = String.valueOf(t.get("data"));
                    double std = d.compareTo("2011-09-17") < 0 ? 20 : d.compareTo("2013-10-01") < 0 ? 21 : 22;
                    voce(g, valore("select codice from codici_iva where percentuale = ? order by codice limit 1", std), 100, std)[2]
                            += ivati ? riv * (1 + std / 100) : riv;
                }
                double spese = cu.d0(t.get("spese")) * sap;
                if (spese != 0) {
                    String codSpese = getIvaSpesePerData(cu.toDate(t.get("data")));
                    Object percSpese = valore("select percentuale from codici_iva where codice = ?", codSpese);
                    if (percSpese != null) {
                        voce(g, codSpese, 100, cu.d0(percSpese))[3] += spese;
                    } else {
                        double peso = 0;
                        for (double[] v : g.values()) {
                            peso += v[1] + v[2];
                        }
                        for (Map.Entry<List, double[]> e : new ArrayList<>(g.entrySet())) {
                            double[] v = e.getValue();
                            voce(g, e.getKey().get(0), 100, v[0])[3] += spese * (v[1] + v[2]) / peso;
                        }
                    }
                }
                esegui("delete from " + tabIva + " where id_padre = ?", id);
                for (Map.Entry<List, double[]> e : g.entrySet()) {
                    double[] v = e.getValue();
                    double importo = Util.round(v[1] * sap + v[2] + v[3], 2), iva;
                    if (ivati) {
                        iva = Util.round(importo * v[0] / (100 + v[0]), 2);
                        importo -= iva;
                    } else {
                        iva = Util.round(importo * v[0] / 100, 2);
                    }
                    esegui("insert into " + tabIva + " set id_padre = ?, codice_iva = ?, perc_iva = ?, imponibile = ?, iva = ?, totale = ?"
                            + (acquisto ? ", perc_deducibile = ?" : ""), Arrays.copyOf(new Object[]{id, e.getKey().get(0), v[0], importo, iva,
                                Util.round(importo + iva, 2), e.getKey().get(1)}, acquisto ? 7 : 6));
                }
                if (acquisto) {
                    esegui("delete from test_fatt_acquisto_iva where id_padre = ?", id);
                    esegui("insert into test_fatt_acquisto_iva (id_padre, codice_iva, perc_iva, imponibile, iva, totale) select id_padre, codice_iva,"
                            + " perc_iva, sum(imponibile), sum(iva), sum(totale) from test_fatt_acquisto_iva_ded where id_padre = ? group by codice_iva", id);
                }
                esegui("update " + tab + " set ts_gen_totali = now() where id = ?", id);
                esegui("update " + tabRighe + " set ts_gen_totali = now() where id_padre = ?", id);
            }
        }
    }

    private static double[] voce(Map<List, double[]> g, Object codice, double ded, double perc) {
        return g.computeIfAbsent(Arrays.asList(cu.s(codice), ded), k -> new double[]{perc, 0, 0, 0});
    }

    /** "serie/numero", or numero when serie is blank; preceded by the short document type when includiTipoDoc. */
    public static String getNumeroDaId(String tipoDoc, Integer id, boolean includiTipoDoc) throws SQLException {
        Map m = lista("select serie, numero from " + Db.getNomeTabT(tipoDoc) + " where id = ?", id).get(0);
        String numero = (StringUtils.isBlank(cu.s(m.get("serie"))) ? "" : m.get("serie") + "/") + m.get("numero");
        return includiTipoDoc ? Db.getDescTipoDocBrevissima(tipoDoc) + " " + numero : numero;
    }

    private static List<Map> lista(String sql, Object... par) throws SQLException {
        try (PreparedStatement ps = prepara(sql, par); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map> l = new ArrayList<>();
            while (rs.next()) {
                Map m = new HashMap();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    m.put(md.getColumnLabel(i), rs.getObject(i));
                }
                l.add(m);
            }
            return l;
        }
    }

    private static Object valore(String sql, Object... par) throws SQLException {
        List<Map> l = lista(sql, par);
        return l.isEmpty() ? null : l.get(0).values().iterator().next();
    }

    private static void esegui(String sql, Object... par) throws SQLException {
        try (PreparedStatement ps = prepara(sql, par)) {
            ps.executeUpdate();
        }
    }

    private static PreparedStatement prepara(String sql, Object... par) throws SQLException {
        PreparedStatement ps = Db.getConn().prepareStatement(sql);
        for (int i = 0; i < par.length; i++) {
            ps.setObject(i + 1, par[i]);
        }
        return ps;
    }
}
