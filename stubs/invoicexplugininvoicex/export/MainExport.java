/* Stand-in for the export plug-in's invoicexplugininvoicex.export.MainExport (not the real code): only the wait
   dialog shown while an export runs. */
package invoicexplugininvoicex.export;

import gestioneFatture.JDialogWait;

public class MainExport {

    public static JDialogWait wait;
}
