/*
 * Checked exception for when neither host name, ignoring case, nor IP address changes.
 */
package oracle.chgip;

/**
 * Thrown when the new host name and IP address are the same as the old ones.
 */
public class NoOpException extends Exception {
    public NoOpException(String message) {
        super(message);
    }
}
