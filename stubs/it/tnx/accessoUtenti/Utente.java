/* Stand-in for the host program's it.tnx.accessoUtenti.Utente (not the real code): the logged-in user. */
package it.tnx.accessoUtenti;

public class Utente {

    private final Integer idUtente;

    public Utente(Integer idUtente) {
        this.idUtente = idUtente;
    }

    public Integer getIdUtente() {
        return idUtente;
    }
}
