/* Stand-in for the host program's gestioneFatture.frmTestFattAcquisto (not the real code): the purchase invoice
   header form, with the same fields as frmTestFatt. */
package gestioneFatture;

public class frmTestFattAcquisto extends frmTestFatt {

    public frmTestFattAcquisto() {
        super("Fattura di acquisto", true);
    }
}
