/* Stand-in for the host program's gestioneFatture.GenericFrmTest (not the real code): what the document-header
   forms (invoices, orders, delivery notes) have in common. */
package gestioneFatture;

import javax.swing.JTabbedPane;
import tnxbeans.tnxDbPanel;

public interface GenericFrmTest {

    boolean isAcquisto();

    tnxDbPanel getDatiPanel();

    JTabbedPane getTab();
}
