/*
 * Runs the Datev Koinos export for March 2024 from the host's export dialog and reads back the
 * semicolon-separated files it writes under ~/.invoicex/DatevKoinosExport. The fixture has three
 * clients, four sales invoices (invoice 3 is in April and invoice 4 has tipo_fattura 6) and two
 * purchase invoices; purchase 2 books its row on 99.99.999. For each run user.home points at a new
 * temp folder, so files never mix between tests. main.pluginContabilita and the plugin_contab ini
 * flag decide which gate message is shown.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import gestioneFatture.main;
import invoicexplugininvoicex.export.MainExport;
import it.tnx.invoicex.gui.JDialogExportAcquistiVendite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Datev Koinos export of the invoices of a period, behind the licence-style gate. */
public class ExportTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_export");
        Dialoghi.pulisci();
        // Rossi has only a fiscal code, Bianchi only a VAT number, and Verdi neither.
        esegui("insert into clie_forn (codice, ragione_sociale, cfiscale, piva_cfiscale, indirizzo, localita) values"
                + " (7, 'Rossi', 'RSSMRA80A01F205X', '', 'Via Verdi, 12', 'Milano'), (8, 'Bianchi', '', '01234567890', 'Corso Po 3', 'Torino'),"
                + " (9, 'Verdi', '', '', '', '')");
        esegui("insert into test_fatt (id, serie, numero, anno, data, tipo_fattura, cliente, totale_imponibile_pre_sconto, totale_ivato_pre_sconto,"
                + " totale_imponibile, totale_iva, totale, totale_da_pagare) values (1, 'A', 1, 2024, '2024-03-05', 1, 7, 200, 232, 200, 32, 232, 232),"
                + " (2, '', 2, 2024, '2024-03-10', 1, 8, 80, 97.6, 80, 17.6, 97.6, 97.6), (3, '', 3, 2024, '2024-04-02', 1, 9, 80, 97.6, 80, 17.6, 97.6, 97.6),"
                + " (4, '', 1, 2024, '2024-03-12', 6, 9, 80, 97.6, 80, 17.6, 97.6, 97.6)");
        esegui("insert into righ_fatt (id_padre, riga, quantita, prezzo, iva, conto) values (1, 1, 1, 100, '22', null), (1, 2, 2, 50, '10', null),"
                + " (2, 1, 1, 80, '22', '05.05.001'), (3, 1, 1, 80, '22', null), (4, 1, 1, 80, '22', null)");
        esegui("insert into test_fatt_acquisto (id, numero, anno, data, fornitore, numero_doc, data_doc, totale_imponibile_pre_sconto,"
                + " totale_ivato_pre_sconto, imponibile, iva, importo, totale_da_pagare) values (1, 1, 2024, '2024-03-05', 8, '55', '2024-03-01', 100, 122, 100, 22, 122, 122),"
                + " (2, 2, 2024, '2024-03-06', 9, '9', '2024-03-02', 10, 12.2, 10, 2.2, 12.2, 12.2)");
        esegui("insert into righ_fatt_acquisto (id_padre, riga, quantita, prezzo, iva, conto) values (1, 1, 1, 100, '22', null), (2, 1, 1, 10, '22', '99.99.999')");
    }

    static Date data(String d) {
        // Converts to a java.util.Date at local midnight for the date pickers.
        return new Date(java.sql.Date.valueOf(d).getTime());
    }

    /** Runs the export of that kind (0 sales, 1 purchases) of March 2024 from the host dialog, with ~ in a new folder; returns its folder. */
    static File esporta(int tipo, String attesa) throws Exception {
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("home").toFile();
        // The export folder is read from under user.home, so that property is swapped before the
        // export and restored in finally.
        System.setProperty("user.home", dir.getPath());
        try {
            // The .invoicex folder is created up front, as the output is expected inside it.
            new File(dir, ".invoicex").mkdir();
            final JDialogExportAcquistiVendite dlg = new JDialogExportAcquistiVendite(null, false);
            dlg.dal.setDate(data("2024-03-01"));
            dlg.al.setDate(data("2024-03-31"));
            dlg.tipo.setSelectedIndex(tipo);
            Dialoghi.pulisci();
            // The export starts on the event thread; attendi then waits up to 10 s for the
            // expected text, and if it never comes, the failure prints every message seen.
            SwingUtilities.invokeAndWait(() -> PNUtil.exportDatevKoinos(dlg));
            assertNotNull(Dialoghi.messaggi.toString(), Dialoghi.attendi(attesa));
            File out = new File(dir, ".invoicex/DatevKoinosExport");
            // after an error the worker goes on: wait for the clients' file, written last
            for (int i = 0; i < 200 && out.exists() && righe(out, "export_clifor_").isEmpty(); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(dlg::dispose);
            // MainExport.wait must be cleared once the export is over.
            assertNull(MainExport.wait);
            return out;
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /** The lines of the file whose name starts with prefisso, each as "field field ..." of the given field positions. */
    static List<String> righe(File dir, String prefisso, int... campi) throws Exception {
        // Each line becomes its field count, a colon, then the chosen fields; splitting with limit
        // -1 keeps trailing empty fields, so '47:' means a line of 47 fields. An index at or past
        // the field count throws.
        List<String> r = new ArrayList<>();
        // The folder must exist, because listFiles returns null otherwise; esporta checks
        // out.exists() before calling.
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefisso) && f.getName().endsWith(".txt")) {
                for (String s : Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1)) {
                    String[] c = s.split(";", -1);
                    String riga = c.length + ":";
                    for (int k : campi) {
                        riga += " " + c[k];
                    }
                    r.add(riga);
                }
            }
        }
        return r;
    }

    /**
     * Field positions compared for invoice lines and for client lines.
     */
    static final int[] FATTURE = {0, 1, 2, 5, 9, 11, 25, 26, 27, 28, 30, 31, 36}, CLIFOR = {1, 8, 15, 40, 41, 42};

    @Test
    public void esportaFattureEClienti() throws Exception {
        main.pluginContabilita = true;
        try {
            main.fileIni.setValue("plugin_contab", "attivo", true);
            // Invoice A/1 gives one client line for 232 and one line per VAT code: 100 at 10% (VAT
            // 10) and 100 at 22% (VAT 22). Invoice 2 keeps its row account 05.05.001, while rows
            // without an account go to 05.01.001.
            File dir = esporta(0, "Export finito");
            // the client row first, then the contra-account rows; the pro forma and the invoice out of the period left out
            assertEquals(Arrays.asList(
                    "47: 1 1 V05 05/03/2024 A/1 Fattura num.A/1 del 05/03/2024 a Rossi 0 01.02.001 7 RSSMRA80A01F205X 232 0 ",
                    "47: 1 2 V05 05/03/2024 A/1 Fattura num.A/1 del 05/03/2024 a Rossi 2 05.01.001   100 10 10",
                    "47: 1 3 V05 05/03/2024 A/1 Fattura num.A/1 del 05/03/2024 a Rossi 2 05.01.001   100 22 22",
                    "47: 2 1 V05 10/03/2024 2 Fattura num.2 del 10/03/2024 a Bianchi 0 01.02.001 8 01234567890 97,6 0 ",
                    "47: 2 2 V05 10/03/2024 2 Fattura num.2 del 10/03/2024 a Bianchi 2 05.05.001   80 17,6 22"), righe(dir, "export_fatture_vendita_", FATTURE));
            // Verdi has no exported invoice, so only two client lines are written, and the comma
            // in Rossi's address is gone.
            assertEquals(Arrays.asList("57: RSSMRA80A01F205X Rossi  Via Verdi 12 Milano", "57:  Bianchi 01234567890 Corso Po 3 Torino"),
                    righe(dir, "export_clifor_vendita_", CLIFOR));
        } finally {
            main.pluginContabilita = false;
            main.fileIni.setValue("plugin_contab", "attivo", false);
        }
    }

    @Test
    public void senzaLicenzaNonEsporta() throws Exception {
        // With the plugin flag off, or with it on but the ini flag off, the export folder is never
        // created.
        assertFalse(esporta(0, "Il plugin Contabilità non è installato").exists());
        main.pluginContabilita = true;
        try {
            assertFalse(esporta(0, "Il plugin Contabilità non è attivo").exists());
        } finally {
            main.pluginContabilita = false;
        }
    }

    @Test
    public void fatturaInErroreRestaFuori() throws Exception {
        main.pluginContabilita = true;
        try {
            main.fileIni.setValue("plugin_contab", "attivo", true);
            // Purchase 2, with its row on 99.99.999, is reported; purchase 1 and Bianchi's client
            // line are still written.
            File dir = esporta(1, "Problema sull'elaborazione: Fattura di acquisto 2 del 06/03/2024");
            assertEquals(Arrays.asList("47: 1 1 V05 05/03/2024 1 Fattura num.1 del 05/03/2024 da Bianchi  0 02.01.001 8 01234567890 122 0 ", "47: 1 2 V05 05/03/2024 1 Fattura num.1 del 05/03/2024 da Bianchi  2 04.01.001   100 22 22"),
                    righe(dir, "export_fatture_acquisto_", FATTURE));
            assertEquals(Arrays.asList("57:  Bianchi 01234567890 Corso Po 3 Torino"), righe(dir, "export_clifor_acquisto_", CLIFOR));
        } finally {
            main.pluginContabilita = false;
            main.fileIni.setValue("plugin_contab", "attivo", false);
        }
    }
}
