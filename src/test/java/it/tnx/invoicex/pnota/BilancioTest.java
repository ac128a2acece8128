/*
 * Tests the balance sheet that Elaborazioni builds from a small set of registrations, loaded once
 * before all tests. The preview test drives JInternalFrameStampaBilancio on the event thread and
 * waits for a JasperViewer. It then checks the pn_temp_bilancio rows against sums queried straight
 * from the registration rows. The other tests call preparaBilancio, preparaBilancioFiltraZero and
 * preparaBilancioSpostamenti directly. They compare each side of the resulting table as a compact
 * string built by lato. Every expected amount follows from the data inserted in prepara.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import it.tnx.Db;
import it.tnx.commons.cu;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import misario.Elaborazioni;
import misario.Elaborazioni.MODO;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;
import net.sf.jasperreports.view.JasperViewer;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.BeforeClass;
import org.junit.Test;

/** The balance sheet (SP and CE) from the registrations, and the rules of Elaborazioni.preparaBilancio*. */
public class BilancioTest {

    /**
     * The 2023-12-20 sale of 1000 falls before DAL, so only a run with no start date counts it.
     */
    static final Date DAL = Date.valueOf("2024-01-01"), AL = Date.valueOf("2024-12-31");

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_bilancio");
        // Adds the 03.01 capital group and its account, so the PAT side has rows; 03.01.001
        // receives the 200 of the opening entry below.
        esegui("insert into pn_conti (id, id_padre, descrizione, tipo) values ('03.01', '03', 'CAPITALE', 'PAT'), ('03.01.001', '03.01', 'Capitale sociale', 'PAT')");
        aggiornaConti();
        esegui("insert into clie_forn (codice, ragione_sociale) values (7, 'Rossi spa'), (8, 'Bianchi srl'), (9, 'Verdi snc')");
        // Opening entry (X-AB): client 7 owes 200 against capital.
        reg("2024-01-02", "X-AB", "01.02.001", 7, 200, 0, "03.01.001", null, 0, 200);
        // Sale to client 7: 122 in dare on 01.02.001 against 100 revenue and 22 on 02.30.001.
        // Together with the next sale's 61 and the 200 opening, 01.02.001 reaches the 383 checked
        // later.
        reg("2024-03-10", "FV", "01.02.001", 7, 122, 0, "05.01.001", null, 0, 100, "02.30.001", null, 0, 22);
        reg("2024-03-15", "FV", "01.02.001", 9, 61, 0, "05.01.001", null, 0, 50, "02.30.001", null, 0, 11);
        // Purchase: 50 cost plus 11 on 01.02.002 in dare, against 61 in avere on 02.01.001 for
        // supplier 8.
        reg("2024-04-05", "FA", "04.01.001", null, 50, 0, "01.02.002", null, 11, 0, "02.01.001", 8, 0, 61);
        // The closing (X-CB) moves the 150 of revenue to 06.01.001. Runs that exclude closings
        // ignore it; runs that keep it see 05.01.001 net to zero.
        reg("2024-12-31", "X-CB", "05.01.001", null, 150, 0, "06.01.001", null, 0, 150);
        reg("2023-12-20", "FV", "01.02.001", 7, 1000, 0, "05.01.001", null, 0, 1000);
    }

    /**
     * Each group of four values is one row: conto, clifor, dare, avere. A null clifor becomes SQL
     * NULL. Rows are numbered 1, 2, ... in order, and the new registration's id is taken as the
     * max id just inserted.
     */
    static void reg(String data, String causale, Object... r) throws Exception {
        esegui("insert into pn_registrazioni set data = '" + data + "', causale = '" + causale + "'");
        Object id = valore("select max(id) from pn_registrazioni");
        for (int i = 0; i < r.length; i += 4) {
            esegui("insert into pn_registrazioni_righe set id_padre = " + id + ", riga = " + (i / 4 + 1) + ", conto = '" + r[i]
                    + "', clifor = " + r[i + 1] + ", dare = " + r[i + 2] + ", avere = " + r[i + 3]);
        }
    }

    /**
     * Reads a private field by reflection; the tests use it to reach the frame's date pickers and
     * button and the viewer's JasperPrint.
     */
    static Object campo(Class c, Object o, String nome) throws Exception {
        Field f = c.getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(o);
    }

    static double num(String sql) throws Exception {
        return cu.toDouble0(valore(sql));
    }

    /** Saldo dare - avere of the accounts of these types in 2024, closing registrations left out. */
    static double saldo(String tipi) throws Exception {
        // Example for ATT: 200 + 122 + 61 on 01.02.001 plus 11 on 01.02.002 gives 394. The X-CB
        // registration is skipped, matching the amounts the assertions expect from the preview.
        return num("select sum(r.dare - r.avere) from pn_registrazioni_righe r join pn_registrazioni t on r.id_padre = t.id"
                + " join pn_conti c on c.id = r.conto where c.tipo in (" + tipi + ") and t.data between '2024-01-01' and '2024-12-31' and t.causale != 'X-CB'");
    }

    /** One side of a balance table as "conto=importo; " per row (groups without amount, spacers empty). */
    static String lato(List<Map> tab, String l) {
        StringBuilder sb = new StringBuilder();
        for (Map m : tab) {
            // Rows with neither conto nor des on this side are skipped, so a blank spacer or a row
            // filled only on the other side adds nothing.
            if (m.get(l + "conto") != null || m.get(l + "des") != null) {
                sb.append(m.get(l + "conto")).append(m.get(l + "importo") == null ? "" : "=" + m.get(l + "importo")).append("; ");
            }
        }
        return sb.toString();
    }

    static List<Map> prepara(String tipo, String lato, MODO modo, Date dal, Date al, boolean escludiChiusure) throws Exception {
        List<Map> tab = new ArrayList<Map>();
        Elaborazioni.preparaBilancio(Db.getConn(), tipo, lato, tab, dal, al, null, modo, escludiChiusure);
        return tab;
    }

    static Map m(Object... kv) {
        Map m = new HashMap();
        // Keys and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void anteprimaMostraIlBilancioDelleRegistrazioni() throws Exception {
        // The report file is deleted first, so the later exists check proves that the preview
        // wrote it.
        new File("reports").mkdirs();
        new File("reports/bilancio2.jrxml").delete();
        Dialoghi.pulisci();
        final JInternalFrameStampaBilancio[] f = new JInternalFrameStampaBilancio[1];
        // The frame is built and the button clicked on the event thread. invokeAndWait returns
        // once the click handler returns, but the viewer may open later.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    f[0] = new JInternalFrameStampaBilancio();
                    ((JXDatePicker) campo(JInternalFrameStampaBilancio.class, f[0], "dal")).setDate(DAL);
                    ((JXDatePicker) campo(JInternalFrameStampaBilancio.class, f[0], "al")).setDate(AL);
                    ((JButton) campo(JInternalFrameStampaBilancio.class, f[0], "anteprima")).doClick();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        JasperViewer viewer = null;
        // Polls every 50 ms for up to 1200 rounds, about 60 seconds. It stops early when a viewer
        // shows or a dialog message is recorded; that message then appears in the failure text.
        for (int i = 0; i < 1200 && viewer == null && Dialoghi.messaggi.isEmpty(); i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JasperViewer && w.isShowing()) {
                    viewer = (JasperViewer) w;
                }
            }
        }
        assertNotNull("viewer non aperto " + Dialoghi.messaggi, viewer);
        JasperPrint print = (JasperPrint) campo(JRViewer.class, campo(JasperViewer.class, viewer, "viewer"), "jasperPrint");
        viewer.dispose();
        assertTrue(new File("reports/bilancio2.jrxml").exists());
        assertTrue(print.getPages().size() >= 2);

        String sp = "select %s from pn_temp_bilancio where tipo = 'SP' and %s";
        // Liabilities and revenue are avere balances, so their dare - avere sums are negated to
        // compare as positives: pas = 61 + 33 + 200 = 294, ric = 150.
        double att = saldo("'ATT'"), pas = -saldo("'PAS', 'PAT'"), cos = saldo("'COS'"), ric = -saldo("'RIC'");
        assertEquals(383, num(String.format(sp, "sx_importo", "sx_conto = '01.02.001'")), 0.001);
        assertEquals(200, num(String.format(sp, "dx_importo", "dx_conto = '03.01.001'")), 0.001);
        assertEquals(att, num(String.format(sp, "sx_importo", "sx_des = '<b>Totale</b>'")), 0.001);
        assertEquals(pas, num(String.format(sp, "dx_importo", "dx_des = '<b>Totale</b>'")), 0.001);
        // The result is 394 - 294 = 100, the same as revenue 150 minus cost 50 on the CE side.
        assertEquals(att - pas, num(String.format(sp, "dx_importo", "dx_des = '<b>Risultato</b>'")), 0.001);
        String ce = sp.replace("'SP'", "'CE'");
        assertEquals(cos, num(String.format(ce, "sx_importo", "sx_des = '<b>Totale</b>'")), 0.001);
        assertEquals(ric, num(String.format(ce, "dx_importo", "dx_des = '<b>Totale</b>'")), 0.001);
        assertEquals(ric - cos, num(String.format(ce, "sx_importo", "sx_des = '<b>Risultato</b>'")), 0.001);
    }

    @Test
    public void preparaBilancioLatiSegniEModi() throws Exception {
        // The three calls share one table. ATT fills sx_ and PAS fills dx_ from the top. PAT
        // continues after PAS at the row index held by the returned dati, moved on by one to leave
        // the blank row 6 checked below.
        List<Map> tab = prepara("ATT", "sx_", MODO.TUTTI_I_LIVELLI, DAL, AL, true);
        Elaborazioni.DatiPreparaBilancio dati = Elaborazioni.preparaBilancio(Db.getConn(), "PAS", "dx_", tab, DAL, AL, null, MODO.TUTTI_I_LIVELLI, true);
        dati.riga++;
        Elaborazioni.preparaBilancio(Db.getConn(), "PAT", "dx_", tab, DAL, AL, dati, MODO.TUTTI_I_LIVELLI, true);
        assertEquals("01.02; 01.02.001=383.0; 01.02.002=11.0; ", lato(tab, "sx_"));
        // Accounts without movements in the period, 02.30.011 and 02.30.030, still show as 0.0 in
        // this mode.
        assertEquals("02.01; 02.01.001=61.0; 02.30; 02.30.001=33.0; 02.30.011=0.0; 02.30.030=0.0; 03.01; 03.01.001=200.0; ", lato(tab, "dx_"));
        assertNull(tab.get(6).get("dx_conto"));
        assertEquals("CREDITI", tab.get(0).get("sx_des"));
        // Totals sit on the first row: sx 383 + 11 = 394, dx 61 + 33 + 200 = 294.
        assertEquals(394.0, tab.get(0).get("sx_totale"));
        assertEquals(294.0, tab.get(0).get("dx_totale"));

        tab = prepara("ATT", "sx_", MODO.TUTTI_I_LIVELLI_DETTAGLI_CLIFOR, DAL, AL, true);
        // Detail by client splits 01.02.001 into client 7 (200 + 122 = 322) and client 9 (61),
        // with the client name as the description.
        assertEquals("01.02; 01.02.001 (7)=322.0; 01.02.001 (9)=61.0; 01.02.002=11.0; ", lato(tab, "sx_"));
        assertEquals("Rossi spa", tab.get(1).get("sx_des"));
        assertEquals("IVA su acquisti", tab.get(3).get("sx_des"));

        // Final accounts only, so no group rows appear; the description is the client/supplier
        // name.
        tab = prepara("PAS", "dx_", MODO.SOLO_CONTI_FINALI, DAL, AL, true);
        assertEquals("02.01.001=61.0; 02.30.001=33.0; ", lato(tab, "dx_"));
        assertEquals("Bianchi srl", tab.get(0).get("dx_des"));
        tab = prepara("COS", "sx_", MODO.SOLO_CONTI_FINALI, DAL, AL, true);
        assertEquals("04.01.001=50.0; ", lato(tab, "sx_"));
    }

    @Test
    public void preparaBilancioPeriodoEChiusure() throws Exception {
        // Revenue is 100 + 50 = 150. Cut at 2024-03-12, only the first sale's 100 counts. With no
        // start date, the 2023 sale adds 1000.
        assertEquals("05.01.001=150.0; ", lato(prepara("RIC", "dx_", MODO.SOLO_CONTI_FINALI, DAL, AL, true), "dx_"));
        assertEquals("05.01.001=100.0; ", lato(prepara("RIC", "dx_", MODO.SOLO_CONTI_FINALI, DAL, Date.valueOf("2024-03-12"), true), "dx_"));
        assertEquals("05.01.001=1150.0; ", lato(prepara("RIC", "dx_", MODO.SOLO_CONTI_FINALI, null, AL, true), "dx_"));
        // Keeping the closing nets 05.01.001 to 150 - 150 = 0, so no row is shown and the total is
        // 0.0.
        List<Map> tab = prepara("RIC", "dx_", MODO.SOLO_CONTI_FINALI, DAL, AL, false);
        assertEquals("", lato(tab, "dx_"));
        assertEquals(0.0, tab.get(0).get("dx_totale"));
    }

    @Test
    public void filtraZeroTogliContiEGruppiVuotiETieneGliSpazi() throws Exception {
        // On the left, 04.02.001 holds 0.001, which the filter treats as zero like 04.02.002, so
        // group 04.02 loses both children and is dropped. On the right, 05.01.001 is 0, so 05.01
        // is dropped while 05.05 keeps 05.05.002.
        List<Map> tab = new ArrayList<Map>(Arrays.asList(
                m("sx_conto", "04.01", "sx_des", "ACQUISTI", "dx_conto", "05.01", "dx_des", "VENDITE"),
                m("sx_conto", "04.01.001", "sx_importo", 50d, "dx_conto", "05.01.001", "dx_importo", 0d),
                new HashMap(),
                m("sx_conto", "04.02", "dx_conto", "05.05"),
                m("sx_conto", "04.02.001", "sx_importo", 0.001, "dx_conto", "05.05.002", "dx_importo", 20d),
                m("sx_conto", "04.02.002", "sx_importo", 0d)));
        List<Map> res = Elaborazioni.preparaBilancioFiltraZero(Db.getConn(), tab);
        assertEquals("04.01; 04.01.001=50.0; ; ", lato(res, "sx_"));
        assertEquals("; 05.05; 05.05.002=20.0; ", lato(res, "dx_"));
        assertEquals("ACQUISTI", res.get(0).get("sx_des"));
        // Totals are recomputed from what remains: 50 and 20.
        assertEquals(50.0, res.get(0).get("sx_totale"));
        assertEquals(20.0, res.get(0).get("dx_totale"));
    }

    @Test
    public void spostamentiPortanoINegativiDallAltraParte() throws Exception {
        // Negative amounts move to the other side with the sign flipped, under a copy of their
        // group. 02.01.001 at -39 shows on the left as 39 below DEBITI, and 01.02.002 at -11 shows
        // on the right as 11 below 01.02.
        List<Map> tab = new ArrayList<Map>(Arrays.asList(
                m("sx_conto", "01.02", "sx_des", "CREDITI", "dx_conto", "02.01", "dx_des", "DEBITI"),
                m("sx_conto", "01.02.001", "sx_importo", 383d, "dx_conto", "02.01.001", "dx_importo", -39d),
                m("sx_conto", "01.02.002", "sx_importo", -11d, "dx_conto", "02.30"),
                m("dx_conto", "02.30.001", "dx_importo", 33d)));
        List<Map> res = Elaborazioni.preparaBilancioSpostamenti(Db.getConn(), tab);
        assertEquals("01.02; 01.02.001=383.0; 02.01; 02.01.001=39.0; ", lato(res, "sx_"));
        assertEquals("01.02; 01.02.002=11.0; 02.30; 02.30.001=33.0; ", lato(res, "dx_"));
        assertEquals("DEBITI", res.get(2).get("sx_des"));
        // Totals: 383 + 39 = 422 and 11 + 33 = 44.
        assertEquals(422.0, res.get(0).get("sx_totale"));
        assertEquals(44.0, res.get(0).get("dx_totale"));

        // An empty input still yields one row, carrying zero totals.
        res = Elaborazioni.preparaBilancioSpostamenti(Db.getConn(), new ArrayList<Map>());
        assertEquals(1, res.size());
        assertEquals(0.0, res.get(0).get("sx_totale"));
    }
}
