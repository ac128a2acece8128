/*
 * Checks the numbered upgrade steps recorded in log_contab. After crea, every step is logged once,
 * and a second run of DbChanges.changes adds nothing. A deleted log row makes its step run again,
 * and a step that fails stays unlogged until a later run succeeds. Step 109 reports registered
 * invoices that carry header discounts in a dialog.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import it.tnx.commons.cu;

import java.awt.Window;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** The accounting schema installed and upgraded in numbered steps. */
public class DbChangesTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_dbchanges");
    }

    @Test
    public void installaOgniPassoUnaVolta() throws Exception {
        // The pieces of agg1.sql between semicolons are counted, and ids 1 through one past that
        // count must each be logged exactly once.
        int statements = StringUtils.split(DbChanges.readfrom("/it/tnx/invoicex/pnota/agg1.sql"), ";").length;
        for (int id = 1; id <= statements + 1; id++) {
            assertEquals("step " + id, 1, cu.i0(valore("select count(*) from log_contab where id = " + id)));
        }
        // Further step ids, each of which must be logged exactly once.
        for (int id : new int[]{50, 65, 66, 74, 88, 96, 104, 106, 108, 109, 112, 116, 117}) {
            assertEquals("step " + id, 1, cu.i0(valore("select count(*) from log_contab where id = " + id)));
        }
        assertEquals("IVA c/erario", valore("select descrizione from pn_conti where id = '02.30.011'"));
        assertEquals(1, PNCache.getLivello("01"));
        assertEquals(3, PNCache.getLivello("02.30.030"));
        assertEquals("02.30.030", PNStdCache.getConto("IVA-SPL"));
        assertEquals(6, cu.i0(valore("select count(*) from pn_causali where id in ('FV','FA','NC','NF','X-AB','X-CB')")));

        // Counts taken before the rerun, to show it changes neither the log nor the chart.
        Object passi = valore("select count(*) from log_contab");
        Object conti = valore("select count(*) from pn_conti");
        DbChanges.changes();
        assertEquals(passi, valore("select count(*) from log_contab"));
        assertEquals(conti, valore("select count(*) from pn_conti"));

        // Moving the account away and forgetting step 92 makes the next run redo that step, which
        // leaves 04.02.002 present with type COS.
        esegui("update pn_conti set id = '04.02.092' where id = '04.02.002'");
        esegui("delete from log_contab where id = 92");
        DbChanges.changes();
        assertEquals("COS", valore("select tipo from pn_conti where id = '04.02.002'"));
    }

    @Test
    public void passoFallitoRestaDaRifare() throws Exception {
        // Columns dropped and three steps forgotten; with articoli renamed, step 50 fails and
        // stays unlogged.
        esegui("alter table articoli drop column conto_ven, drop column conto_acq");
        esegui("delete from log_contab where id in (50, 70, 71)");
        esegui("rename table articoli to articoli_via");
        DbChanges.changes();
        assertNull(valore("select id from log_contab where id = 50"));

        // With the table back, the same call logs all three steps and adds conto_acq again.
        esegui("rename table articoli_via to articoli");
        DbChanges.changes();
        assertEquals(3, cu.i0(valore("select count(*) from log_contab where id in (50, 70, 71)")));
        assertTrue(it.tnx.commons.dbu.existColumn(it.tnx.Db.getConn(), "articoli", "conto_acq"));
    }

    @Test
    public void avvisaDelleFattureRegistrateConScontiDiTestata() throws Exception {
        esegui("insert into clie_forn set codice = 7, ragione_sociale = 'Rossi spa'");
        esegui("insert into test_fatt set id = 70, serie = 'A', numero = 12, anno = 2024, data = '2024-03-05', cliente = 7, sconto1 = 10");
        esegui("insert into pn_registrazioni set numero = 3, data = '2024-03-06', causale = 'FV', id_test_fatt = 70");
        // Forgetting step 109 makes changes() run its check again over the invoice and
        // registration inserted above.
        esegui("delete from log_contab where id = 109");
        DbChanges.changes();

        JDialogProblemaRegistrazioni dialog = null;
        // changes() has already returned, so the dialog is polled for up to 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialogProblemaRegistrazioni && w.isShowing()) {
                    dialog = (JDialogProblemaRegistrazioni) w;
                }
            }
        }
        assertNotNull(dialog);
        // The text is read before dispose, and dispose runs on the event thread.
        String msg = dialog.msg.getText();
        final JDialogProblemaRegistrazioni d = dialog;
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                d.dispose();
            }
        });
        // The message joins series and number as A12 and shows both dates as dd/MM/yyyy.
        assertTrue(msg, msg.contains("Fattura vendita A12 del 05/03/2024 registrazione num. 3 del 06/03/2024"));
        // The step is logged even though it only warns.
        assertEquals(1, cu.i0(valore("select count(*) from log_contab where id = 109")));
    }
}
