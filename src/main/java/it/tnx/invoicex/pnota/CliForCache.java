package it.tnx.invoicex.pnota;

/**
 * Stato della cache clienti/fornitori: l'evento 10 (modifica di un cliente/fornitore) la segna da
 * ricaricare.
 */
class CliForCache {

    /**
     * Single shared instance; the initialized flag is read and set through i.
     */
    static CliForCache i = new CliForCache();
    boolean initialized = false;
}
