/* Stand-in for the ritenute plug-in's invoicexpluginritenute.frmTipiRivalsa (not the real code): the rivalsa types form,
   with the same record panel as frmTipiRitenuta. */
package invoicexpluginritenute;

public class frmTipiRivalsa extends frmTipiRitenuta {

    public frmTipiRivalsa() {
        super("Tipi rivalsa");
    }
}
