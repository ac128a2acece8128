/*
 * Checks the fiscal-years frame. Rows of pn_esercizi appear ordered by start date, with dates
 * rendered as dd/MM/yyyy. With the table sorted by code, the popup delete and the add button act
 * on the row the user sees and write through to pn_esercizi. Swing work runs through
 * PContiTest.edt, whose lambdas return a value.
 */
package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SortOrder;

import org.jdesktop.swingx.JXTable;
import org.junit.BeforeClass;
import org.junit.Test;

/** The fiscal years frame lists pn_esercizi by start date. */
public class EserciziTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_esercizi");
    }

    @Test
    public void elencaGliEserciziPerData() throws Exception {
        // X23 starts in mid-2023, so ordering by start date puts it between 2022 and 2024 even
        // though its code sorts last.
        esegui("insert into pn_esercizi values ('2024', '2024-01-01', '2024-12-31'), ('2022', '2022-01-01', '2022-12-31'),"
                + " ('X23', '2023-07-01', '2024-06-30')");
        PContiTest.edt(() -> {
            JInternalFrameEsercizi f = new JInternalFrameEsercizi();
            f.init();
            JXTable t = PContiTest.trova(f, JXTable.class, null);
            String[][] attese = {{"2022", "01/01/2022", "31/12/2022"}, {"X23", "01/07/2023", "30/06/2024"}, {"2024", "01/01/2024", "31/12/2024"}};
            assertEquals(3, t.getRowCount());
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    // The renderer's text is checked, so the date format comes from rendering and
                    // not from the model value.
                    assertEquals(attese[r][c], ((JLabel) t.prepareRenderer(t.getCellRenderer(r, c), r, c)).getText());
                }
            }
            return null;
        });
    }

    /** Values of the first column as the table shows them, in order. */
    static String codici(JXTable t) {
        String s = "";
        for (int r = 0; r < t.getRowCount(); r++) {
            // getValueAt takes view rows, so the string follows the current sort.
            s += t.getValueAt(r, 0) + " ";
        }
        return s;
    }

    @Test
    public void eliminaEAggiungeConLaTabellaOrdinata() throws Exception {
        // Clears the rows left by the first test.
        esegui("delete from pn_esercizi");
        esegui("insert into pn_esercizi values ('C', '2022-01-01', '2022-12-31'), ('B', '2023-01-01', '2023-12-31'), ('A', '2024-01-01', '2024-12-31')");
        try {
            final JInternalFrameEsercizi f = PContiTest.edt(() -> {
                JInternalFrameEsercizi e = new JInternalFrameEsercizi();
                e.init();
                // Sorting by code ascending reverses the insertion order C, B, A, so view row 0 is
                // A while model row 0 is C.
                PContiTest.trova(e, JXTable.class, null).setSortOrder(0, SortOrder.ASCENDING);
                return e;
            });
            final JXTable t = PContiTest.trova(f, JXTable.class, null);
            Dialoghi.pulisci();
            PContiTest.edt(() -> {
                assertEquals("A B C ", codici(t));
                // Selecting view row 0 must delete A, not C, which sits in model row 0.
                t.setRowSelectionInterval(0, 0);
                PContiTest.voce(f.pop, "Elimina").doClick();
                return null;
            });
            assertNotNull(Dialoghi.attendi("Sicuro di eliminare l'esercizio 'A'"));
            assertEquals("B,C", valore("select group_concat(esercizio order by esercizio) from pn_esercizi"));

            // The input box opened by the add button is answered with D.
            Dialoghi.immissione = "D";
            PContiTest.edt(() -> {
                assertEquals("B C ", codici(t));
                ((JButton) ContoTest.campo(f, "aggiungi_riga")).doClick();
                // An editor left open on the new row is cancelled before the codes are read.
                if (t.isEditing()) {
                    t.getCellEditor().cancelCellEditing();
                }
                assertEquals("B C D ", codici(t));
                return null;
            });
            assertEquals("B,C,D", valore("select group_concat(esercizio order by esercizio) from pn_esercizi"));
        } finally {
            Dialoghi.pulisci();
            // Rows removed, so other tests start from an empty pn_esercizi.
            esegui("delete from pn_esercizi");
        }
    }
}
