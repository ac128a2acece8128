/* Stand-in for the host program's tnxbeans.DbEvent (not the real code): a status change of a tnxDbPanel. */
package tnxbeans;

import java.util.EventObject;

public class DbEvent extends EventObject {

    private final int status;

    public DbEvent(Object source, int status) {
        super(source);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
