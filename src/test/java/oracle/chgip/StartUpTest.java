/*
 * Runs StartUp in a child JVM with this test's class path and ORACLE_HOME set to a fresh copy of
 * stubs/oracle_home, then checks combined output, exit code and rewritten files. Expected messages
 * come from the same resource bundle, and runs within one test share one copy, so a later run sees
 * earlier changes.
 */
package oracle.chgip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs StartUp as a user does, in its own JVM, on a copy of the stand-in home.
 */
public class StartUpTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private File m_home;

    private int m_exit;

    private static final String OLD = "apphost.example.com";

    @Before
    public void copyHome() throws Exception {
        // Copies with cp -r from a path relative to the working directory, so tests run from the
        // project root on a system with cp.
        new ProcessBuilder("cp", "-r", "stubs/oracle_home", m_tmp.getRoot().getPath()).start().waitFor();
        m_home = new File(m_tmp.getRoot(), "oracle_home");
    }

    private String run(String input, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        if (m_home != null)
            cmd.add("-DORACLE_HOME=" + m_home);
        cmd.add("oracle.chgip.StartUp");
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All input is written and closed first, so prompts beyond the given lines meet end of
        // input; an empty string gives end of input at once.
        p.getOutputStream().write(input.getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        m_exit = p.waitFor();
        return out;
    }

    private String read(String file) throws Exception {
        // Read as ISO-8859-1 like Session writes, so an expected é means one byte in the file.
        return Files.readString(new File(m_home, file).toPath(), StandardCharsets.ISO_8859_1);
    }

    private static String msg(String key) {
        return CHGIPResourceBundle.getString("oracle.chgip.CHGIPRes", key, new String[] { "chgiphost.sh" });
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        assertTrue(run("", "-help").contains(msg("USAGE")));
        assertEquals(0, m_exit);
    }

    @Test
    public void refusedCommandLines() throws Exception {
        // Each row is the expected message key, then the arguments; every refused command line
        // must exit with 255.
        String[][] cases = { { "USAGE" }, { "USAGE", "-mid", "-bogus" }, { "MID_OR_INFRA_OR_IDM", "-silent" },
                { "MORE_THAN_ONE_MODE", "-mid", "-idm" }, { "NOTHING_TODO", "-mid", "-nofilefix", "-noconfig" },
                { "NO_TOOLS_IN_NOCONFIG", "-mid", "-noconfig", "-runTools", "webconfig" } };
        for (String[] c : cases) {
            assertTrue(c[0], run("", Arrays.copyOfRange(c, 1, c.length)).contains(msg(c[0])));
            assertEquals(255, m_exit);
        }
        m_home = null;
        assertTrue(run("", "-mid").contains(msg("OH_NOT_SET")));
        assertEquals(255, m_exit);
    }

    @Test
    public void fullRunFixesFilesAndRunsTools() throws Exception {
        String out = run("", "-infra", "-oldhost", OLD, "-newhost", "web7.corp.test", "-oldip", "192.0.2.10",
                "-newip", "192.0.2.77", "-DBConnectString", "db7:1521", "-silent");
        assertTrue(out, out.contains(msg("CHGIP_END_IP")));
        assertEquals(0, m_exit);
        assertEquals("ServerName web7.corp.test\nListen 192.0.2.77:7777\n", read("conf/httpd.conf"));
        // Trace: full name, short name apphost to web7, domain example.com to corp.test and IP are
        // all replaced, and the é line shows untouched bytes survive.
        assertEquals("host=web7.corp.test\nshortname=web7\ndomain=corp.test\nip=192.0.2.77\nowner=Ren\u00e9\n",
                read("conf/instance.properties"));
        // Tools ran after the fix, so they got the new host and IP, and contentservices the
        // connect string.
        assertEquals("webconfig web7.corp.test 192.0.2.77\ncontentservices web7.corp.test db7:1521\n",
                read("tools.log"));
    }

    @Test
    public void fileRules() throws Exception {
        // the new name holds the old one: the names that were there already stay as they were
        // and the short names are equal, so their list is not read; a blank -runTools names no tool
        run("", "-mid", "-oldhost", "apphost", "-newhost", OLD, "-hostnameShortXml", "none.xml", "-noconfig",
                "-runTools", " ", "-silent");
        // The host pass made apphost.example.com.example.com and the superset pass put it back, so
        // httpd.conf reads as before.
        assertEquals(0, m_exit);
        assertEquals("ServerName apphost.example.com\nListen 192.0.2.10:7777\n", read("conf/httpd.conf"));

        // oldhost from the properties file, newhost answered on the console
        File props = m_tmp.newFile();
        Files.writeString(props.toPath(), "oldhost=" + OLD + "\n");
        // The file supplies oldhost only, so newhost is prompted for and taken from the first
        // input line.
        run("web9.corp.test\n", "-mid", "-propertiesFile", props.getPath(), "-noconfig");
        assertEquals("ServerName web9.corp.test\nListen 192.0.2.10:7777\n", read("conf/httpd.conf"));
        assertEquals(0, m_exit);
    }

    @Test
    public void sessionErrors() throws Exception {
        // A case-only change with no IPs is a no-op: its message prints, the end message doesn't,
        // and the exit is still 0.
        String out = run("", "-mid", "-oldhost", OLD, "-newhost", OLD.toUpperCase(), "-silent");
        assertTrue(out.contains(msg("NOTHING_TO_CHANGE")));
        assertFalse(out.contains(msg("CHGIP_END")));
        assertEquals(0, m_exit);
        // the same host with a new IP address is a change
        run("", "-mid", "-oldhost", OLD, "-newhost", OLD, "-oldip", "192.0.2.10", "-newip", "192.0.2.9",
                "-noconfig", "-silent");
        assertTrue(read("conf/httpd.conf").contains("192.0.2.9:"));

        // -silent reads no answer, and an empty answer is refused
        assertTrue(run("web9\n", "-mid", "-oldhost", OLD, "-silent").contains(msg("SESSION_ERROR")));
        assertEquals(255, m_exit);
        assertTrue(run("\n", "-mid", "-oldhost", OLD).contains(msg("SESSION_ERROR")));
        assertEquals(255, m_exit);

        // none.xml, relative to the working directory, can't be read, so the operation fails as a
        // configuration error.
        out = run("", "-mid", "-oldhost", OLD, "-newhost", "x", "-hostnameXml", "none.xml", "-silent");
        assertTrue(out.contains(msg("CONFIG_ERROR")) && out.contains(msg("CHGIP_OP_FAILED")));
        assertEquals(255, m_exit);
    }

    @Test
    public void toolRules() throws Exception {
        String out = run("", "-mid", "-oldhost", OLD, "-newhost", "web7", "-runTools", "webconfig", "-silent",
                "-preconfig");
        assertTrue(out.contains(msg("CHGIP_END")));
        // Only webconfig ran, and %newip% stayed literal because no new IP was given.
        assertEquals("webconfig web7 %newip%\n", read("tools.log"));

        // contentservices with no connect string fails, and the run still ends well
        out = run("", "-mid", "-oldhost", "web7", "-newhost", "web8", "-silent");
        // This run starts from the web7 that the run above wrote into the files.
        assertTrue(out.contains(msg("CHGIP_CNTDB_WARN")));
        assertEquals(0, m_exit);

        // a tool that finds the new name fails before the files change and passes after
        String template = m_tmp.newFile().getPath();
        Files.writeString(Path.of(template),
                "<tools><tool name=\"check\">/bin/grep -q %newhost% %ORACLE_HOME%/conf/httpd.conf</tool></tools>");
        String[] args = { "-mid", "-oldhost", "web8", "-newhost", "web9", "-configtoolTemplate", template, "-silent",
                "-preconfig" };
        // With -preconfig, grep runs while httpd.conf still says web8, fails, and the run stops
        // before any file fix.
        out = run("", args);
        assertTrue(out.contains(msg("CHGIP_OP_FAILED")));
        assertEquals(255, m_exit);
        // The first eight arguments drop -preconfig, so the same template runs after the files say
        // web9 and grep finds it.
        assertTrue(run("", Arrays.copyOf(args, 8)).contains(msg("CHGIP_END")));
    }
}
