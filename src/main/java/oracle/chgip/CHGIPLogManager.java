/*
 * Builds, on the first call only, one shared logger that passes every level to a console handler
 * whose formatter prints just the message text and a line separator, with no level, time or
 * source.
 */
package oracle.chgip;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Hands out the logger that all the Change IP classes share.
 */
public final class CHGIPLogManager {
    // the shared logger, set up on first use
    private static Logger m_logger;

    /**
     * Returns the "oracle.chgip" logger, which prints each message alone on the console.
     */
    public static synchronized Logger getLogger() {
        if (m_logger == null) {
            m_logger = Logger.getLogger("oracle.chgip");
            m_logger.setLevel(Level.ALL);
            // Without this, records would also reach the root logger's default handlers and print
            // a second time in the standard format.
            m_logger.setUseParentHandlers(false);
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(Level.ALL);
            handler.setFormatter(new Formatter() {
                public String format(LogRecord record) {
                    return record.getMessage() + System.lineSeparator();
                }
            });
            m_logger.addHandler(handler);
        }
        return m_logger;
    }
}
