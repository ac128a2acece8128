/* Stand-in for the it.tnx.commons utility library (not the real code): table.EditorUtils, cell editors. */
package it.tnx.commons.table;

import java.awt.Component;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import org.apache.commons.lang.StringUtils;

public class EditorUtils {

    /** Edits a date as text in the given format; blank gives null, unparsable text keeps the editor open. */
    public static class DateEditor extends DefaultCellEditor {

        private final JTextField field;
        private final SimpleDateFormat format;

        public DateEditor(JTextField field, SimpleDateFormat format) {
            super(field);
            this.field = field;
            this.format = format;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            super.getTableCellEditorComponent(table, value, isSelected, row, column);
            field.setText(value instanceof Date ? format.format((Date) value) : (value == null ? "" : value.toString()));
            return field;
        }

        @Override
        public Object getCellEditorValue() {
            try {
                return StringUtils.isBlank(field.getText()) ? null : format.parse(field.getText().trim());
            } catch (ParseException e) {
                return null;
            }
        }

        @Override
        public boolean stopCellEditing() {
            if (StringUtils.isNotBlank(field.getText())) {
                try {
                    format.parse(field.getText().trim());
                } catch (ParseException e) {
                    return false;
                }
            }
            return super.stopCellEditing();
        }
    }
}
