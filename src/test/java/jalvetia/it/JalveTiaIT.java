/*
 * Integration test that starts the service inside this JVM through Main.main and drives it through
 * AdminConsole requests on the admin port. Before that it binds a UDP socket on loopback port 514
 * to catch syslog datagrams, and it starts stubs.HttpReceiver from the built jar in a second JVM,
 * with that JVM's output going to a file. Results are checked in four places: the replies, the
 * descendant processes of this JVM whose command line names stubs.ChildProcess, files on disk, and
 * a log4j appender that copies everything logged under "jalvetia" into one shared StringWriter.
 * Any test that stops part of the service waits, through waitUntil, until the parts it restarts
 * serve their admin ports again; waitUntil polls every 100 ms for at most 30 seconds.
 */
package jalvetia.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import AdminMessages.AdminMessagesC;
import AdminMessages.AdminMessagesC.AdminMessage;
import AdminMessages.AdminMessagesC.ResponseAck;

import jalvetia.JalveTia;
import jalvetia.Main;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AdminConsole;

/**
 * Runs the service as its users do, through Main in stubs/ (the failsafe working directory), with
 * the HTTP receiver stand-in listening, and talks to it on the admin port. Each test leaves the
 * service as it found it. Outside package jalvetia, which the jar's manifest must define.
 */
public class JalveTiaIT {
    /**
     * Relative to the working directory; used both as the receiver JVM's class path and to read
     * the manifest version.
     */
    private static final String JAR = "../target/jalvetia.jar";
    /**
     * Holds the receiver's stdout and stderr together; refreshAllCapInsideReachesHttpReceiver
     * polls this file.
     */
    private static final File HTTP_RECEIVER_OUT = new File("../target/http-receiver.out");
    /**
     * Never cleared, so it keeps every line logged since setup in SimpleLayout form; later tests
     * search all of it.
     */
    private static final StringWriter log = new StringWriter();
    private static Process httpReceiver;
    private static DatagramSocket syslog;

    @BeforeClass
    public static void startService() throws Exception {
        // Bound before the service starts, so datagrams the service sends to loopback port 514
        // while starting up are not missed.
        syslog = new DatagramSocket(514, InetAddress.getLoopbackAddress());
        // Runs with the same Java installation as this test JVM.
        httpReceiver = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", JAR, "stubs.HttpReceiver")
                .redirectErrorStream(true).redirectOutput(HTTP_RECEIVER_OUT).start();
        // The service is started only once a TCP connection to loopback port 3102 succeeds.
        waitUntil("the HTTP receiver listens", () -> listening(3102));
        // Added before startMain so that lines logged during startup are captured; the profile
        // test checks lines it never triggers itself.
        Logger.getLogger("jalvetia").addAppender(new WriterAppender(new SimpleLayout(), log));
        startMain();
    }

    @AfterClass
    public static void stopService() {
        // Stops the service first, then the receiver, then frees port 514.
        Main.stop();
        httpReceiver.destroy();
        syslog.close();
    }

    private static void startMain() {
        Main.main(new String[0]);
        // Main.main returns before the children are ready, so this waits for both drivers (matched
        // by their pbx= argument) and for Cica (matched by --admin-port).
        awaitChildren("pbx=ca4000_alpha", "pbx=ca4000_beta", "--admin-port");
    }

    @Test
    public void startRunsEveryCbdriverAndCica() {
        // Three means two cbdriver processes plus Cica.
        assertEquals(3, children().count());
    }

    @Test
    public void connectionStatus() throws IOException {
        AdminMessage response = send("CONNECTION_STATUS");
        assertEquals(AdminMessagesC.MessageType.CONNECTION_STATUS_RESPONSE, response.getMessageType());
        assertEquals(ResponseAck.ACK_GOOD, response.getResponseAck());
    }

    @Test
    public void getVersionAnswersTheManifestVersion() throws IOException {
        String version;
        try (JarFile jar = new JarFile(JAR)) {
            version = jar.getManifest().getMainAttributes().getValue("Specification-Version");
        }
        assertEquals(version, send("GET_VERSION").getGetVersionResponse().getVersion());
    }

    @Test
    public void getCaList() throws IOException {
        assertEquals("[ca4000_alpha 127.0.0.1, ca4000_beta 127.0.0.1]", caList());
    }

    @Test
    public void getStatus() throws IOException {
        assertEquals(AdminMessagesC.CBDriverStatus.RUNNING, send("GET_STATUS", "ca4000_alpha").getGetStatusResponse().getStatus());
    }

    @Test
    public void stopCaThenStartCa() throws IOException {
        assertEquals(ResponseAck.ACK_GOOD, send("STOP_CA", "ca4000_beta").getResponseAck());
        // Checked right after the ack, so STOP_CA must finish ending the process before it
        // answers.
        assertFalse(child("pbx=ca4000_beta").isPresent());
        assertEquals(AdminMessagesC.CBDriverStatus.STOPPED, send("GET_STATUS", "ca4000_beta").getGetStatusResponse().getStatus());
        // Stopping a driver that is already stopped is refused.
        assertEquals(ResponseAck.ACK_BAD, send("STOP_CA", "ca4000_beta").getResponseAck());
        assertEquals(ResponseAck.ACK_GOOD, send("START_CA", "ca4000_beta").getResponseAck());
        // Restores beta and waits until its admin port answers, so later tests find it running.
        awaitChildren("pbx=ca4000_beta");
    }

    @Test
    public void addCaThenDeleteCa() throws IOException {
        AdminMessage added = send("ADD_CA", "ca4000_gamma");
        assertEquals(ResponseAck.ACK_GOOD, added.getResponseAck());
        assertEquals("ca4000_gamma", added.getAddCaResponse().getEntry().getName());
        awaitChildren("pbx=ca4000_gamma");
        // ADD_CA also puts gamma into GET_CA_LIST, with the loopback address.
        assertEquals("[ca4000_alpha 127.0.0.1, ca4000_beta 127.0.0.1, ca4000_gamma 127.0.0.1]", caList());
        assertEquals(ResponseAck.ACK_GOOD, send("DELETE_CA", "ca4000_gamma").getResponseAck());
        assertFalse(child("pbx=ca4000_gamma").isPresent());
        assertEquals("[ca4000_alpha 127.0.0.1, ca4000_beta 127.0.0.1]", caList());
    }

    @Test
    public void stopCicaThenStartCica() throws IOException {
        assertEquals(ResponseAck.ACK_GOOD, send("STOP_CICA").getResponseAck());
        assertFalse(child("--admin-port").isPresent());
        assertEquals(ResponseAck.ACK_GOOD, send("START_CICA").getResponseAck());
        awaitChildren("--admin-port");
    }

    @Test
    public void getLogOfCbdriver() throws IOException {
        // Window start 0 with no maximum length; ChildProcess writes "cbdriver4000 <name> started"
        // to this log when it starts.
        AdminMessage response = send("GET_LOG", "ca4000_alpha", "LOG_LOG_ID", "0");
        assertEquals(ResponseAck.ACK_GOOD, response.getResponseAck());
        assertTrue(response.getGetLogResponse().getLog().contains("cbdriver4000 ca4000_alpha started"));
    }

    @Test
    public void watchdogRestartsKilledCbdriver() throws IOException {
        ProcessHandle killed = child("pbx=ca4000_alpha").get();
        killed.destroyForcibly();
        // Waits for the old process to be gone, so the awaitChildren call below cannot match it.
        killed.onExit().join();
        awaitChildren("pbx=ca4000_alpha");
        // A different pid proves the watchdog started a new process.
        assertTrue(child("pbx=ca4000_alpha").get().pid() != killed.pid());
        // The priority follows the Syslog code: LOCAL0 is 16 and WARNING is 4, so 16*8+4 gives
        // 132.
        String expected = "<132>SnmpTrap: cstaCbdriverRestartWarn; cbdriver ca4000_alpha is not running. Restarted";
        // receive throws SocketTimeoutException after 10 s of silence, which fails the test; the
        // loop skips other datagrams until this exact text arrives.
        syslog.setSoTimeout(10000);
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        do {
            syslog.receive(packet);
        } while (!new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).equals(expected));
    }

    @Test
    public void refreshAllCapInsideReachesHttpReceiver() {
        // read gives "" while the file does not exist yet, so polling simply goes on.
        waitUntil("the HTTP receiver got RefreshAllCapInside", () -> read(HTTP_RECEIVER_OUT.getPath()).contains(
                "received RefreshAllCapInside: <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><RefreshAllCapInside/>"));
    }

    @Test
    public void profileCheckLogsDifferencesAndOfferedMode() throws IOException {
        String logged = log.toString();
        // Alpha needs offered mode, whose status is ENABLED; beta's profile changed, so it lists
        // the deleted, modified and added settings.
        assertTrue(logged, logged.contains("Connectivity Adapter(1/1): alpha\nProfile in use: STANDARD\nProfile changed: No\n"
                + " Offered mode required : YES\n Offered mode status : ENABLED"));
        assertTrue(logged, logged.contains("Connectivity Adapter(2/1): beta\nProfile in use: STANDARD\nProfile changed: Yes \n"
                + " Deleted : MONITOR_MODE\n Modified : MAX_CALLS\n Added : RECORDING\n Offered mode required : NO\n"
                + " Offered mode status : Unsuccessful: this link pair hasn't been configured."));
        // a CA without OFFERED_MODE_NEEDED and PROFILE_CHANGED, and a changed one whose profile has no default
        byte[] configdb = Files.readAllBytes(Paths.get("configdb.txt"));
        try {
            Files.write(Paths.get("configdb.txt"), ("ca4000 ca4000_delta PROFILE_NAME STANDARD\n"
                    + "ca4000 ca4000_epsilon PROFILE_NAME CUSTOM\nca4000 ca4000_epsilon PROFILE_CHANGED 1\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
            // Runs the profile check again so that it also reads the two appended components.
            JalveTia.logApplicationProfiles();
        } finally {
            // Restored in finally so later tests and restarts read the original configuration.
            Files.write(Paths.get("configdb.txt"), configdb);
        }
        logged = log.toString();
        // Only the text after the "Connectivity Adapter(n/m):" prefix is matched, because its
        // numbers depend on where the component sits in the file.
        assertTrue(logged, logged.contains("delta\nProfile in use: STANDARD\nProfile changed: No\n"));
        assertTrue(logged, logged.contains("epsilon\nProfile in use: CUSTOM\nProfile changed: Yes \n Added : "));
    }

    @Test
    public void stopEndsEveryChild() {
        Main.stop();
        // Counted right after stop returns, so Main.stop must wait until every child has ended.
        assertEquals(0, children().count());
        startMain();
    }

    @Test
    public void getLogWindow() throws IOException {
        String file = read(JalveTia.constructLogFileName("ca4000_alpha", AdminMessagesC.LOG_FILE_ID.TRACE_LOG_ID));
        int length = file.length();
        // Start -1 with maximum length 10 gives the last 10 characters. For example, a
        // 200-character file gives start 190.
        assertLogWindow(length - 10, file.substring(length - 10), "-1", "10");
        // A start past the end, with no maximum length, gives the whole file from 0.
        assertLogWindow(0, file, String.valueOf(length + 100));
        // Start 1 with maximum length 5 gives characters 1 to 5, i.e. substring(1, 6).
        assertLogWindow(1, file.substring(1, 6), "1", "5");
        // a backup that changed since the client's last poll sends the log again from 0
        assertLogWindow(0, file.substring(0, 5), "1", "5", "1");
    }

    private static void assertLogWindow(int start, String text, String... window) throws IOException {
        // Builds "GET_LOG ca4000_alpha TRACE_LOG_ID" followed by the window arguments, the order
        // AdminConsole.request expects.
        String[] args = Stream.concat(Stream.of("GET_LOG", "ca4000_alpha", "TRACE_LOG_ID"), Stream.of(window)).toArray(String[]::new);
        AdminMessagesC.GetLogResponse response = send(args).getGetLogResponse();
        assertEquals(start, response.getStart());
        assertEquals(text, response.getLog());
        // Every window checked here expects backupModified 0 in the response.
        assertEquals(0, response.getBackupModified());
    }

    @Test
    public void addCaRefusesExistingAndEscapingNames() throws IOException {
        // The list covers an existing name, an empty name, "..", a relative path climbing out of
        // the directory, and an absolute path; each must be refused.
        for (String name : new String[] {"ca4000_alpha", "", "..", "../x", new File("x").getAbsolutePath()}) {
            assertEquals(name, ResponseAck.ACK_BAD, send("ADD_CA", name).getResponseAck());
        }
        // No refused name may have started a process.
        assertEquals(3, children().count());
    }

    @Test
    public void unknownCaAnswersAckBad() throws IOException {
        for (String type : new String[] {"GET_STATUS", "START_CA", "STOP_CA", "DELETE_CA"}) {
            assertEquals(type, ResponseAck.ACK_BAD, send(type, "unknown").getResponseAck());
        }
        assertEquals(ResponseAck.ACK_BAD, send("GET_LOG", "unknown", "LOG_LOG_ID", "0").getResponseAck());
    }

    @Test
    public void unhandledMessageTypeGetsNoAnswer() throws IOException {
        // AdminConsole.request fills only the type for SHUTDOWN; send gives null because
        // parseDelimitedFrom returns null when the stream ends before any message.
        assertNull(send("SHUTDOWN"));
    }

    @Test
    public void constructLogFileNameForEachLogId() {
        assertEquals("./Logs/Connections/CA1/logger.0.log", JalveTia.constructLogFileName("CA1", AdminMessagesC.LOG_FILE_ID.LOG_LOG_ID));
        // The flag true selects file index 1 instead of 0.
        assertEquals("./Logs/Connections/CA1/trace.1.log", JalveTia.constructLogFileName("CA1", AdminMessagesC.LOG_FILE_ID.TRACE_LOG_ID, true));
        // ALL_LOGS_ID gives the driver's log directory, with a trailing slash.
        assertEquals("./Logs/Connections/CA1/", JalveTia.constructLogFileName("CA1", AdminMessagesC.LOG_FILE_ID.ALL_LOGS_ID, true));
    }

    private static AdminMessage send(String... args) throws IOException {
        // Each call opens a new connection to the admin port for one request and one reply.
        return AdminConsole.send(AdminConsole.request(args));
    }

    private static String caList() throws IOException {
        // Sorting the "name ip" strings makes the comparison independent of the order of the
        // reply.
        return send("GET_CA_LIST").getGetCaListResponse().getCaEntryList().stream()
                .map(entry -> entry.getName() + " " + entry.getIp()).sorted().collect(Collectors.toList()).toString();
    }

    /** The running stand-ins of cbdriver4000 and Cica that this JVM started. */
    private static Stream<ProcessHandle> children() {
        // descendants covers every level below this JVM, so a ChildProcess launched through a
        // script is still found.
        return ProcessHandle.current().descendants().filter(p -> commandLine(p).contains("stubs.ChildProcess"));
    }

    private static Optional<ProcessHandle> child(String argument) {
        // Returns the first matching child; empty when none runs.
        return children().filter(p -> commandLine(p).contains(argument)).findFirst();
    }

    private static String commandLine(ProcessHandle process) {
        // The command line may be unavailable from the OS; "" then matches no argument.
        return process.info().commandLine().orElse("");
    }

    /** Waits until a child runs with each argument and serves its admin port. */
    private static void awaitChildren(String... arguments) {
        for (String argument : arguments) {
            waitUntil(argument + " serves its admin port", () -> child(argument).map(p -> {
                // Group 2 is the port, written either as adminport=N (cbdriver) or as
                // "--admin-port N" (Cica).
                Matcher port = Pattern.compile("(adminport=|--admin-port )(\\d+)").matcher(commandLine(p));
                // The condition stays false until the child exists and its port accepts a
                // connection.
                return port.find() && listening(Integer.parseInt(port.group(2)));
            }).orElse(false));
        }
    }

    private static boolean listening(int port) {
        // Only tests that a connection succeeds; the socket is closed at once.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String read(String path) {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file reads as "".
            return "";
        }
    }

    private static void waitUntil(String what, BooleanSupplier condition) {
        // The condition is checked before each sleep, so the method returns at once if it already
        // holds.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("Timed out waiting until " + what);
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                fail("Interrupted waiting until " + what);
            }
        }
    }
}
