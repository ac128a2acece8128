/* Stand-in for the host program's tnxbeans.tnxTextField (not the real code): a text field bound by name to a
   record column, with a maximum length. */
package tnxbeans;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class tnxTextField extends JTextField {

    private String dbNomeCampo;

    public void setmaxChars(final int max) {
        ((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {

            @Override
            public void replace(FilterBypass fb, int off, int len, String s, AttributeSet a) throws BadLocationException {
                int liberi = max - fb.getDocument().getLength() + len;
                if (s != null && s.length() > liberi) {
                    s = s.substring(0, Math.max(0, liberi));
                }
                super.replace(fb, off, len, s, a);
            }
        });
    }

    public void setDbNomeCampo(String dbNomeCampo) {
        this.dbNomeCampo = dbNomeCampo;
    }

    public String getDbNomeCampo() {
        return dbNomeCampo;
    }
}
