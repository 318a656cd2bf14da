/*
 * Checked exception carrying only a message, for failed file or console access.
 */
package oracle.chgip;

/**
 * Thrown when a file or the console can't be read or written.
 */
public class InterfaceIOException extends Exception {
    public InterfaceIOException(String message) {
        super(message);
    }
}
