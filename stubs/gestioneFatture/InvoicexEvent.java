/* Stand-in for the host program's gestioneFatture.InvoicexEvent (not the real code). */
package gestioneFatture;

import java.util.EventObject;

public class InvoicexEvent extends EventObject {

    public int type;

    public InvoicexEvent(Object source, int type) {
        super(source);
        this.type = type;
    }
}
