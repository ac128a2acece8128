/* Stand-in for the host program's event bus behind gestioneFatture.main.events (not the real code). */
package gestioneFatture;

import java.util.ArrayList;
import java.util.List;

public class InvoicexEvents {

    private final List<InvoicexEventListener> listeners = new ArrayList<>();

    public void addInvoicexEventListener(InvoicexEventListener l) {
        listeners.add(l);
    }

    /** Calls every listener, in the order they were added, on the calling thread. */
    public void fireInvoicexEvent(InvoicexEvent e) {
        for (InvoicexEventListener l : new ArrayList<>(listeners)) {
            l.event(e);
        }
    }
}
