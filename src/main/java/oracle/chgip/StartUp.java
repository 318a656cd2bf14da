/*
 * Runs the change-host and IP command-line tool from start to exit. main logs the start, then
 * parseCmdLine turns the arguments into two shared static maps and validateArgs checks them. main
 * then builds and initializes a Session and calls doOperation with phase flags taken from those
 * maps. The outcome is turned into console and log messages and a process exit code. parseCmdLine
 * must run before any map lookup, and any bad input ends the process through System.exit rather
 * than an exception.
 */
package oracle.chgip;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This is the top level class from where the Change IP operation starts.
 */
public final class StartUp {
    /**
     * One logger shared by the parse, validation and run steps; the usage and error messages below
     * go here, and some are also printed to stdout.
     */
    protected static Logger m_logger = CHGIPLogManager.getLogger();

    // used for storing string properties in a hash
    public static HashMap m_hStringProperties = new HashMap();

    // used for storing boolean properties in a hash
    public static HashMap m_hBoolProperties = new HashMap();

    // property/parameter constants
    public final static String CMD_OLD_HOSTNAME_PROP = "oldhost";

    public final static String CMD_NEW_HOSTNAME_PROP = "newhost";

    public final static String CMD_OLD_IP_PROP = "oldip";

    public final static String CMD_NEW_IP_PROP = "newip";

    public final static String CMD_OID_ADMIN_PASSWD_PROP = "OIDPassword";

    public final static String CMD_OBF_OID_ADMIN_PASSWD_PROP = "obfOIDPassword";

    public final static String CMD_SYS_PASSWD_PROP = "SYSPassword";

    public final static String CMD_OBF_SYS_PASSWD_PROP = "obfSYSPassword";

    public final static String CMD_DSGATEWAY_PASSWD_PROP = "DSGatewayPassword";

    public final static String CMD_OBF_DSGATEWAY_PASSWD_PROP = "obfDSGatewayPassword";

    public final static String CMD_PROPERTIES_FILE_PROP = "propertiesFile";

    public final static String CMD_RUN_TOOLS_PROP = "runTools";

    public final static String CMD_INSTALL_TYPE_PROP = "installType";

    public final static String CMD_CONN_STR_PROP = "connectString";

    public final static String CMD_INSTANCE_NAME_PROP = "instanceName";

    public final static String CMD_HTTP_PORT_PROP = "httpPort";

    public final static String CMD_GDB_PROP = "gdb";

    public final static String CMD_HOSTNAME_XML = "hostnameXml";

    public final static String CMD_HOSTNAME_SHORT_XML = "hostnameShortXml";

    public final static String CMD_DOMAIN_XML = "domainXml";

    public final static String CMD_IP_XML = "ipXml";

    public final static String CMD_HOSTNAME_SUPERSET_XML = "supersetCorrectionXml";

    public final static String CMD_OCA_SSL_PORT_PROP = "ocaSslPort";

    public final static String CMD_CONFIGTOOL_XML_TMPL_PROP = "configtoolTemplate";

    public final static String CMD_DB_CONN_STR_PROP = "DBConnectString";

    public final static String CONTENT_DB = "contentservices";
    
    /**
     * Mutable and starts at 0; nothing in this file changes it, and main only reads it after a
     * successful run to choose the closing message.
     */
    public static int CNTDB_CHGHOST_STATUS = 0;

    public final static String CMD_MID_PROP = "mid";

    public final static String CMD_INFRA_PROP = "infra";

    public final static String CMD_IDM_PROP = "idm";

    public final static String CMD_SILENT_PROP = "silent";

    public final static String CMD_NO_CONFIG_PROP = "noconfig";

    public final static String CMD_PRE_CONFIG_PROP = "preconfig";

    public final static String CMD_NO_FILE_FIX_PROP = "nofilefix";

    public final static String CMD_HELP_PROP = "help";

    /**
     * Labels that take the next argument as their value, matched as "-label" ignoring case. Values
     * are stored under the label without the dash, in the case written here. Each call builds a
     * new array.
     */
    public static String[] getStringProperties() {
        return new String[] { CMD_OLD_HOSTNAME_PROP, CMD_NEW_HOSTNAME_PROP, CMD_OLD_IP_PROP, CMD_NEW_IP_PROP,
                CMD_OBF_OID_ADMIN_PASSWD_PROP, CMD_OID_ADMIN_PASSWD_PROP, CMD_SYS_PASSWD_PROP,
                CMD_OBF_SYS_PASSWD_PROP, CMD_DSGATEWAY_PASSWD_PROP, CMD_OBF_DSGATEWAY_PASSWD_PROP,
                CMD_PROPERTIES_FILE_PROP, CMD_RUN_TOOLS_PROP, CMD_INSTALL_TYPE_PROP, CMD_CONN_STR_PROP,
                CMD_INSTANCE_NAME_PROP, CMD_HTTP_PORT_PROP, CMD_GDB_PROP, CMD_HOSTNAME_XML, CMD_HOSTNAME_SHORT_XML,
                CMD_DOMAIN_XML, CMD_IP_XML, CMD_HOSTNAME_SUPERSET_XML, CMD_OCA_SSL_PORT_PROP, CMD_CONFIGTOOL_XML_TMPL_PROP,
                CMD_DB_CONN_STR_PROP };
    }

    /**
     * Labels that take no value. parseCmdLine seeds each one to false, so every key here is
     * present in m_hBoolProperties once parsing succeeds.
     */
    public static String[] getBoolProperties() {
        return new String[] { CMD_MID_PROP, CMD_INFRA_PROP, CMD_IDM_PROP, CMD_SILENT_PROP, CMD_NO_CONFIG_PROP,
                CMD_PRE_CONFIG_PROP, CMD_NO_FILE_FIX_PROP, CMD_HELP_PROP };
    }

    /**
     * This method parses the properties passed on the command line and validates the mandatory ones
     */
    public static void parseCmdLine(String[] args) {
        // Reset for each argument; it stays false only when the argument matches no label of
        // either kind.
        boolean found;

        // check if no arguments are passed
        if (args.length == 0) {
            // With no arguments the usage text goes to the logger at Level.ALL, not to stdout. The
            // script name comes from a lowercase os.name check for a "win" prefix, and the process
            // exits with -1 before any map is seeded.
            m_logger.log(Level.ALL, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "USAGE", new String[] {
                    System.getProperty("os.name").toLowerCase().startsWith("win") ? "chgiphost.bat" : "chgiphost.sh" }));
            System.exit(-1);
        }

        // set all boolean properties to false first
        for (int i = 0; i < getBoolProperties().length; i++)
            m_hBoolProperties.put(getBoolProperties()[i], new Boolean(false));

        int len = args.length;
        String[] stringProps = getStringProperties();
        String[] boolProps = getBoolProperties();

        // For example, with args {"-OLDHOST","h1","-mid"}, i=0 matches oldhost and stores "h1"
        // under "oldhost". The i++ inside plus the loop step then move i to 2, where "-mid" sets
        // mid to true.
        for (int i = 0; i < len; i++) {
            // skip over property values... only look at property labels
            found = false;
            // A string label given as the last argument fails the i + 1 < len test. It then falls
            // through to the flag check, matches nothing there and ends in the usage exit.
            for (int j = 0; j < stringProps.length; j++)
                if (args[i].equalsIgnoreCase("-" + stringProps[j]) && i + 1 < len) {
                    // map property value to the property
                    m_hStringProperties.put(stringProps[j], args[i + 1]);
                    // there was a value, skip it in next iter
                    i++;
                    found = true;
                }

            // The flag labels are tried only when the argument did not already match a string
            // label.
            if (!found) {
                for (int j = 0; j < boolProps.length; j++)
                    if (args[i].equalsIgnoreCase("-" + boolProps[j])) {
                        // map property value to the property
                        m_hBoolProperties.put(boolProps[j], new Boolean(true));
                        // Repeating a flag just stores true again, so duplicates are harmless.
                        found = true;
                    }
            }

            // property wasn't found at all
            if (!found) {
                // Any unmatched argument, including a bare value with no label before it, prints
                // usage to stdout and exits with -1 at once. Later arguments are never examined.
                String osName = System.getProperty("os.name");
                if (osName.startsWith("Win") || osName.startsWith("win")) {
                    System.out
                            .println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "USAGE", new String[] {
                                    "chgiphost.bat", "version", "help", "mid", "silent" }));
                } else {
                    System.out
                            .println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "USAGE", new String[] {
                                    "chgiphost.sh", "version", "help", "mid", "silent" }));
                }
                System.exit(-1);
            }
        }
        // Validation runs only after every argument has been consumed, so it sees the final
        // contents of both maps.
        validateArgs();
    }

    /**
     * validate all the arguments and make sure that the mandatory ones are set
     */
    protected static void validateArgs() {

        // check if -help was specified, if it was, show the help message
        if (((Boolean) m_hBoolProperties.get(CMD_HELP_PROP)).booleanValue()) {
            // -help is checked before everything else, so it prints usage and exits with 0 even
            // when ORACLE_HOME or the mode flag is missing.
            String osName = System.getProperty("os.name");
            if (osName.startsWith("Win") || osName.startsWith("win")) {
                System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "USAGE", new String[] {
                        "chgiphost.bat", "version", "help", "mid", "silent" }));
            } else {
                System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "USAGE", new String[] {
                        "chgiphost.sh", "version", "help", "mid", "silent" }));
            }
            System.exit(0);
        }

        // verify that ORACLE_HOME has been set
        if (System.getProperty("ORACLE_HOME") == null) {
            // ORACLE_HOME is read as a Java system property, not an environment variable, so it
            // must reach the JVM as a -D setting. Without it the run stops with -1.
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "OH_NOT_SET"));
            System.exit(-1);
        }

        // check that exactly one of -mid, -Infra and -idm was chosen
        boolean mid = ((Boolean) m_hBoolProperties.get(CMD_MID_PROP)).booleanValue();
        boolean infra = ((Boolean) m_hBoolProperties.get(CMD_INFRA_PROP)).booleanValue();
        boolean idm = ((Boolean) m_hBoolProperties.get(CMD_IDM_PROP)).booleanValue();
        // None of -mid, -infra or -idm was given.
        if (!(mid || infra || idm)) {
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "MID_OR_INFRA_OR_IDM"));
            System.exit(-1);
        } else if ((mid && infra) || (mid && idm) || (idm && infra)) {
            // Any pair being true fails here, for example -mid -idm, so exactly one mode reaches
            // main.
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "MORE_THAN_ONE_MODE"));
            System.exit(-1);
        }

        // check if we have files to fix and/or tools to run, otherwise, we have nothing
        // to do
        boolean noFixFiles = ((Boolean) m_hBoolProperties.get(CMD_NO_FILE_FIX_PROP)).booleanValue();
        boolean noConfig = ((Boolean) m_hBoolProperties.get(CMD_NO_CONFIG_PROP)).booleanValue();
        // With both -nofilefix and -noconfig set, both phases would be skipped, so the run is
        // refused.
        if (noFixFiles && noConfig) {
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "NOTHING_TODO"));
            System.exit(-1);
        }

        // ensure that if -noconfig was specified, runTools names no tool
        String runTools = (String) m_hStringProperties.get(CMD_RUN_TOOLS_PROP);
        // A runTools value that is null, empty or only whitespace is accepted with -noconfig; only
        // a value with text after trimming is rejected.
        if (noConfig && (runTools != null) && (runTools.trim().length() != 0)) {
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "NO_TOOLS_IN_NOCONFIG"));
            System.exit(-1);
        }
    }

    /**
     * Runs the whole operation, then ends the process with the value of result as the exit code.
     */
    public static void main(String args[]) {
        // ORACLE_HOME is logged before parseCmdLine checks it, so this message can show null on a
        // run that validation later stops.
        m_logger.log(Level.INFO, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_START"));
        System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_START"));
        m_logger
                .log(Level.INFO, CHGIPResourceBundle
                        .getString("oracle.chgip.CHGIPRes", "ORACLE_HOME", new String[] { System
                                .getProperty("ORACLE_HOME") }));

        // May end the process through System.exit. When it returns, every flag key is present and
        // validation has passed.
        parseCmdLine(args);

        Session sess = null;
        int result = 0;
        // These casts cannot meet a null, because parseCmdLine seeded every flag to false before
        // parsing.
        boolean nofixfiles = ((Boolean) m_hBoolProperties.get(CMD_NO_FILE_FIX_PROP)).booleanValue();
        boolean noconfig = ((Boolean) m_hBoolProperties.get(CMD_NO_CONFIG_PROP)).booleanValue();
        boolean preconfig = ((Boolean) m_hBoolProperties.get(CMD_PRE_CONFIG_PROP)).booleanValue();
        boolean mid = ((Boolean) m_hBoolProperties.get(CMD_MID_PROP)).booleanValue();
        boolean infra = ((Boolean) m_hBoolProperties.get(CMD_INFRA_PROP)).booleanValue();
        boolean idm = ((Boolean) m_hBoolProperties.get(CMD_IDM_PROP)).booleanValue();

        // Marks a NoOpException, so the finally block prints neither the failure message nor an
        // end message.
        boolean noOp = false;
        try {
            sess = new Session();
            sess.initialize();
            // validateArgs has already rejected both skip flags together, so this chain yields
            // only (false,true), (true,false) or (true,true) for the two phase arguments.
            if (nofixfiles) // skip file fix phase
                result = sess.doOperation(false, true, preconfig);
            else if (noconfig) // skip configuration/tools phase
                result = sess.doOperation(true, false, preconfig);
            else
                // carry out complete operation
                result = sess.doOperation(true, true, preconfig);
        } catch (NoOpException ne) {
            // result keeps its value of 0 here, so a run with nothing to do exits with 0 after
            // printing only the exception message.
            noOp = true;
            System.out.println(ne.getMessage());
        } catch (InterfaceIOException ie) {
            // Each handled failure sets -1, which the finally block reports and main passes to
            // System.exit.
            result = -1;
            m_logger.log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "INTERFACE_ERROR") + "\n"
                    + ie.getMessage());
        } catch (SessionException se) {
            result = -1;
            m_logger
                    .log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "SESSION_ERROR") + "\n"
                            + se.getMessage());
        } catch (MissingConfigurationError ce) {
            result = -1;
            m_logger
                    .log(Level.SEVERE, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CONFIG_ERROR") + "\n"
                            + ce.getMessage());
        } finally {
            // A -1 returned by doOperation is reported the same way as a caught failure. Any other
            // return value counts as success but still becomes the exit code.
            if (result == -1 && !noOp) {
                System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_OP_FAILED"));
                m_logger.log(Level.INFO, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_OP_FAILED"));
            } else if (result != -1 && !noOp) {
            	// When the status holds 1, the content database warning replaces the normal end
            	// message.
            	if (CNTDB_CHGHOST_STATUS == 1)
                {
	            	m_logger.log(Level.INFO, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_CNTDB_WARN"));
	                System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_CNTDB_WARN"));
            	}
                else if (mid || idm) {
                    m_logger.log(Level.INFO, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_END"));
                    System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_END"));
                } else {
                    m_logger.log(Level.INFO, CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_END_IP"));
                    System.out.println(CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", "CHGIP_END_IP"));
                }
            }
        }
        // Exits with 0, -1 or whatever doOperation returned, once the finally block has printed
        // its messages.
        System.exit(result);
    }

}
