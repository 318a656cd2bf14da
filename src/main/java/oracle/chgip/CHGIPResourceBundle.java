/*
 * Looks messages up by bundle base name and key; the args form uses the text as a MessageFormat
 * pattern, so a literal apostrophe there must be doubled.
 */
package oracle.chgip;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the Change IP messages from their resource bundle.
 */
public final class CHGIPResourceBundle {
    /**
     * Returns the text of key in the named bundle.
     */
    public static String getString(String bundle, String key) {
        return ResourceBundle.getBundle(bundle).getString(key);
    }

    /**
     * Returns the text of key in the named bundle, with {0}, {1}, ... filled from args.
     */
    public static String getString(String bundle, String key, String[] args) {
        return MessageFormat.format(getString(bundle, key), (Object[]) args);
    }
}
