package it.tnx.invoicex.pnota;

import gestioneFatture.main;

import it.tnx.commons.SwingUtils;

import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;

/**
 * Behaviour shared by the account fields of the JPanel* classes placed into host forms: Enter or
 * leaving the field refreshes its description, the search button picks the account from the tree.
 */
class PNCampiConto {

    /**
     * Call this once per field, since each call adds further listeners; filtro is passed as is to
     * JDialogTrovaConto.init.
     */
    static void collega(final JTextField campo, final JLabel desc, JButton cerca, final int filtro) {
        cerca.setText("...");
        cerca.setToolTipText("Seleziona il conto dal piano dei conti");
        cerca.setMargin(new Insets(2, 2, 2, 2));
        // Pressing Enter in the field fires this action.
        campo.addActionListener(evt -> descrizione(campo, desc));
        campo.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                descrizione(campo, desc);
            }
        });
        cerca.addActionListener(evt -> {
            JDialogTrovaConto frm = new JDialogTrovaConto(main.getPadreFrame(), true);
            try {
                frm.init(filtro);
            } catch (Exception e) {
                // If init fails the dialog is never shown and the field keeps its value.
                SwingUtils.showExceptionMessage(campo, e);
                return;
            }
            // The check below relies on setVisible returning only once the dialog is closed.
            frm.setVisible(true);
            // Closing the dialog without a choice leaves conto_selezionato null and the field as it was.
            if (frm.conto_selezionato != null) {
                campo.setText((String) frm.conto_selezionato.get("id"));
                // setText fires no listener, so the description is refreshed explicitly.
                descrizione(campo, desc);
            }
            frm.dispose();
        });
    }

    static void descrizione(JTextField campo, JLabel desc) {
        // The text is not trimmed, so an id with spaces around it is looked up as typed and finds
        // nothing.
        desc.setText(StringUtils.isBlank(campo.getText()) ? "" : PNCache.getDescrizioneConto(campo.getText()));
    }
}
