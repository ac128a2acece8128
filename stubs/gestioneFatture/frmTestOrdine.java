/* Stand-in for the host program's gestioneFatture.frmTestOrdine (not the real code): the order
   header form, with the same fields as frmTestFatt. */
package gestioneFatture;

public class frmTestOrdine extends frmTestFatt {

    public frmTestOrdine(boolean acquisto) {
        super("Ordine", acquisto);
    }
}
