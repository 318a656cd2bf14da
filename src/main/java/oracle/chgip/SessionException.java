/*
 * Checked exception for a host name left unset or a tool that fails to start.
 */
package oracle.chgip;

/**
 * Thrown when the session lacks a value or can't run a tool.
 */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }
}
