/* Stand-in for the host program's gestioneFatture.frmElenFattAcquisto (not the real code): the list of purchase
   invoices, with the same grid as frmElenFatt. */
package gestioneFatture;

public class frmElenFattAcquisto extends frmElenFatt {

    public frmElenFattAcquisto() {
        super("Fatture di acquisto");
    }
}
