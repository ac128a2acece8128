/* Stand-in for the host program's gestioneFatture.InvoicexEventListener (not the real code). */
package gestioneFatture;

public interface InvoicexEventListener {

    void event(InvoicexEvent e);
}
