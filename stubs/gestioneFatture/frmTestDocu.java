/* Stand-in for the host program's gestioneFatture.frmTestDocu (not the real code): the delivery note (DDT)
   header form, with the same fields as frmTestFatt. */
package gestioneFatture;

public class frmTestDocu extends frmTestFatt {

    public frmTestDocu(boolean acquisto) {
        super("Documento di trasporto", acquisto);
    }
}
