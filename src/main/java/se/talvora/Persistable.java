/*
 * Contract for objects that write their state to a data stream and read it back, with read able to
 * signal PersistenceException.
 */
package se.talvora;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Persistable {
    public void write( DataOutputStream ostream )
        throws IOException;
    public void read( DataInputStream istream )
        throws IOException, PersistenceException;
}
