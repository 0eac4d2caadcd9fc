/*
 * Checked exception carrying only a message, declared by Persistable.read.
 */
package se.talvora;

public class PersistenceException extends Exception {
    public PersistenceException( String msg ) {
        super( msg );
    }
}
