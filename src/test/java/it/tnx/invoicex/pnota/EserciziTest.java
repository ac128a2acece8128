package it.tnx.invoicex.pnota;

import static it.tnx.invoicex.pnota.TestDb.*;
import static org.junit.Assert.*;

import javax.swing.JLabel;

import org.jdesktop.swingx.JXTable;
import org.junit.BeforeClass;
import org.junit.Test;

/** J5: the fiscal years frame lists pn_esercizi by start date. */
public class EserciziTest {

    @BeforeClass
    public static void prepara() throws Exception {
        crea("t_esercizi");
    }

    @Test
    public void elencaGliEserciziPerData() throws Exception {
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
                    assertEquals(attese[r][c], ((JLabel) t.prepareRenderer(t.getCellRenderer(r, c), r, c)).getText());
                }
            }
            return null;
        });
    }
}
