/* Stand-in for the host program's tnxbeans.DbListener (not the real code): told when a tnxDbPanel changes status. */
package tnxbeans;

public interface DbListener {

    void statusFired(DbEvent e);
}
