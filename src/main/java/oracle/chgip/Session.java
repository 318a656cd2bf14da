/*
 * Changes host name and IP address under the home given by the ORACLE_HOME system property.
 * initialize fills unset string properties from a properties file, then prompts for the old and
 * new host names; doOperation needs both names set, replaces old text by new in the files that XML
 * lists name, and runs a tool template's commands. Both methods share state through StartUp's
 * property maps, and any list path can be set by a property, else it defaults to chgip/config
 * under the home.
 */
package oracle.chgip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One Change IP operation: gathers the old and new values, then fixes the home's files and runs its
 * configuration tools.
 */
public class Session {
    protected static Logger m_logger = CHGIPLogManager.getLogger();

    // the home being moved
    private File m_oracleHome = new File(System.getProperty("ORACLE_HOME")).getAbsoluteFile();

    /**
     * Takes the string properties that the command line left unset from -propertiesFile, then asks
     * for the old and new host names if they are still missing.
     */
    public void initialize() throws MissingConfigurationError, SessionException, InterfaceIOException {
        String propertiesFile = get(StartUp.CMD_PROPERTIES_FILE_PROP);
        if (propertiesFile != null) {
            Properties props = new Properties();
            try (FileInputStream in = new FileInputStream(propertiesFile)) {
                props.load(in);
            } catch (IOException e) {
                throw new MissingConfigurationError(getString("CONFIG_FILE_ERROR", propertiesFile));
            }
            // Command-line values win: a name is filled from the file only while its map entry is
            // null, and names outside StartUp.getStringProperties() are ignored.
            for (String name : StartUp.getStringProperties())
                if (get(name) == null && props.getProperty(name) != null)
                    StartUp.m_hStringProperties.put(name, props.getProperty(name));
        }

        boolean silent = ((Boolean) StartUp.m_hBoolProperties.get(StartUp.CMD_SILENT_PROP)).booleanValue();
        // One reader serves both prompts, so the second answer is the line after the first and no
        // input buffered for it is lost.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String name : new String[] { StartUp.CMD_OLD_HOSTNAME_PROP, StartUp.CMD_NEW_HOSTNAME_PROP }) {
            if (get(name) != null)
                continue;
            if (silent)
                throw new SessionException(getString("VALUE_NOT_SET", name));
            System.out.print(getString("ENTER_VALUE", name));
            String answer;
            try {
                answer = console.readLine();
            } catch (IOException e) {
                throw new InterfaceIOException(e.getMessage());
            }
            // End of input and a blank line are both refused; otherwise the answer is trimmed, so
            // ' web9 ' is stored as web9.
            if (answer == null || answer.trim().length() == 0)
                throw new SessionException(getString("VALUE_NOT_SET", name));
            StartUp.m_hStringProperties.put(name, answer.trim());
        }
    }

    /**
     * Runs the file fix phase when fixFiles and the configuration phase when config, the
     * configuration phase first when preconfig. Returns 0, or -1 when a configuration tool fails.
     */
    public int doOperation(boolean fixFiles, boolean config, boolean preconfig) throws NoOpException,
            MissingConfigurationError, InterfaceIOException, SessionException {
        String oldHost = get(StartUp.CMD_OLD_HOSTNAME_PROP);
        String newHost = get(StartUp.CMD_NEW_HOSTNAME_PROP);
        String oldIp = get(StartUp.CMD_OLD_IP_PROP);
        String newIp = get(StartUp.CMD_NEW_IP_PROP);
        if (oldHost.equalsIgnoreCase(newHost) && Objects.equals(oldIp, newIp))
            throw new NoOpException(getString("NOTHING_TO_CHANGE"));

        // With preconfig the tools run before any file changes, so a failure returns -1 with every
        // file untouched.
        if (config && preconfig && !runTools())
            return -1;
        if (fixFiles) {
            fixFiles(StartUp.CMD_HOSTNAME_XML, "hostname.xml", oldHost, newHost);
            // a new host name that holds the old one was there already, and the replacement above
            // made it longer: put it back
            if (newHost.contains(oldHost))
                fixFiles(StartUp.CMD_HOSTNAME_SUPERSET_XML, "superset.xml", newHost.replace(oldHost, newHost), newHost);
            // Splits at the first dot only: web7.corp.test gives web7 and corp.test, and a dotless
            // name gives one part, so the domain pass needs a dot in both.
            String[] oldParts = oldHost.split("\\.", 2);
            String[] newParts = newHost.split("\\.", 2);
            fixFiles(StartUp.CMD_HOSTNAME_SHORT_XML, "hostname_short.xml", oldParts[0], newParts[0]);
            if (oldParts.length == 2 && newParts.length == 2)
                fixFiles(StartUp.CMD_DOMAIN_XML, "domain.xml", oldParts[1], newParts[1]);
            if (oldIp != null && newIp != null)
                fixFiles(StartUp.CMD_IP_XML, "ip.xml", oldIp, newIp);
        }
        if (config && !preconfig && !runTools())
            return -1;
        return 0;
    }

    /**
     * Replaces from by to in each file of the list named by the property, else by its default.
     */
    private void fixFiles(String listProp, String defaultList, String from, String to)
            throws MissingConfigurationError, InterfaceIOException {
        if (from.equals(to))
            return;
        NodeList files = readList(listProp, defaultList, "file");
        for (int i = 0; i < files.getLength(); i++) {
            Path file = m_oracleHome.toPath().resolve(files.item(i).getTextContent().trim());
            try {
                // ISO-8859-1 maps each byte to one char and back, so bytes the replacement doesn't
                // touch are written back unchanged whatever the file's real encoding.
                String text = Files.readString(file, StandardCharsets.ISO_8859_1);
                // Replacement is literal, not a regex, hits every occurrence including inside
                // longer words, and files with no match are neither rewritten nor logged.
                if (text.contains(from)) {
                    Files.writeString(file, text.replace(from, to), StandardCharsets.ISO_8859_1);
                    m_logger.log(Level.INFO, getString("FILE_FIXED", file.toString()));
                }
            } catch (IOException e) {
                throw new InterfaceIOException(getString("FILE_ERROR", file.toString()));
            }
        }
    }

    /**
     * Runs the tools of the configuration tool template, or those that -runTools names, in the
     * template's order. Returns false when a tool other than the content database one fails.
     */
    private boolean runTools() throws MissingConfigurationError, SessionException {
        String runTools = get(StartUp.CMD_RUN_TOOLS_PROP);
        // Spaces around commas are dropped: ' webconfig , x ' gives [webconfig, x]; a blank value
        // gives one empty name, which only a tool lacking a name attribute matches.
        List<String> chosen = runTools == null ? null : Arrays.asList(runTools.trim().split("\\s*,\\s*"));
        NodeList tools = readList(StartUp.CMD_CONFIGTOOL_XML_TMPL_PROP, "configtool.xml", "tool");
        for (int i = 0; i < tools.getLength(); i++) {
            String name = ((Element) tools.item(i)).getAttribute("name");
            if (chosen != null && !chosen.contains(name))
                continue;
            // Placeholders %ORACLE_HOME% and %name% for each set string property are filled; one
            // whose property is unset stays literal, e.g. %newip% with no new IP.
            String command = tools.item(i).getTextContent().replace("%ORACLE_HOME%", m_oracleHome.getPath());
            for (String prop : StartUp.getStringProperties())
                if (get(prop) != null)
                    command = command.replace("%" + prop + "%", get(prop));

            // the command line may hold passwords: log the name alone
            m_logger.log(Level.INFO, getString("TOOL_START", name));
            int exit;
            try {
                // No shell is used: the text is split on whitespace, so quotes stay literal and a
                // substituted value with spaces becomes several arguments; the tool runs in the
                // home and is waited for.
                exit = new ProcessBuilder(command.trim().split("\\s+")).directory(m_oracleHome).inheritIO().start()
                        .waitFor();
            } catch (IOException | InterruptedException e) {
                throw new SessionException(getString("TOOL_NOT_STARTED", name) + "\n" + e.getMessage());
            }
            // A content database failure only sets the status to 1 with a warning, and later tools
            // still run.
            if (exit != 0 && name.equals(StartUp.CONTENT_DB)) {
                StartUp.CNTDB_CHGHOST_STATUS = 1;
                m_logger.log(Level.WARNING, getString("TOOL_FAILED", name, String.valueOf(exit)));
            } else if (exit != 0) {
                m_logger.log(Level.SEVERE, getString("TOOL_FAILED", name, String.valueOf(exit)));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the elements of the tag in the XML file named by the property, else in
     * $ORACLE_HOME/chgip/config/defaultXml.
     */
    private NodeList readList(String prop, String defaultXml, String tag) throws MissingConfigurationError {
        // A path from the property is used as given, so a relative one resolves against the
        // working directory, not the home.
        File xml = get(prop) != null ? new File(get(prop)) : new File(m_oracleHome, "chgip/config/" + defaultXml);
        try {
            // Returns matches anywhere in the document in document order; any parse or read
            // failure becomes MissingConfigurationError naming the path.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName(tag);
        } catch (Exception e) {
            throw new MissingConfigurationError(getString("CONFIG_FILE_ERROR", xml.getPath()));
        }
    }

    private static String get(String prop) {
        return (String) StartUp.m_hStringProperties.get(prop);
    }

    private static String getString(String key, String... args) {
        return CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", key, args);
    }
}
