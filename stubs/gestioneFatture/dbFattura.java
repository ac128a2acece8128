/* Stand-in for the host program's gestioneFatture.dbFattura (not the real code): invoice-type descriptions. */
package gestioneFatture;

public class dbFattura {

    /** tipo_fattura: 3 sales credit note, 9 purchase credit note, 6 pro forma, 7 receipt, anything else an invoice. */
    public static String getDescTipoFattura(Integer tipo) {
        switch (tipo == null ? 0 : tipo) {
            case 3:
            case 9:
                return "Nota di credito";
            case 6:
                return "Fattura pro forma";
            case 7:
                return "Scontrino";
            default:
                return "Fattura";
        }
    }
}
