/*
 * Checked exception, not an Error subclass, for unreadable properties or XML list files.
 */
package oracle.chgip;

/**
 * Thrown when a configuration file is missing or can't be read.
 */
public class MissingConfigurationError extends Exception {
    public MissingConfigurationError(String message) {
        super(message);
    }
}
