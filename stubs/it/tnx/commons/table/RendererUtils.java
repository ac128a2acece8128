/* Stand-in for the it.tnx.commons utility library (not the real code): table.RendererUtils, cell renderers. */
package it.tnx.commons.table;

import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.table.DefaultTableCellRenderer;

public class RendererUtils {

    /** Shows Date values in the given format. */
    public static class DateRenderer extends DefaultTableCellRenderer {

        private final SimpleDateFormat format;

        public DateRenderer(SimpleDateFormat format) {
            this.format = format;
        }

        @Override
        protected void setValue(Object value) {
            super.setValue(value instanceof Date ? format.format((Date) value) : value);
        }
    }
}
