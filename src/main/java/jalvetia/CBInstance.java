/*
 * Manages one driver process for a given name and admin port. start runs a cleanup script,
 * launches the executable with those values, and then sends a notification to a local HTTP
 * receiver on a separate thread. stop sends a shutdown admin message over TCP to loopback, and
 * waitForExit then polls isRunning, destroying the process if it has not exited within about 15
 * seconds. The process field and the stopped flag are shared by these methods without
 * synchronization; start clears stopped, while stop and waitForExit set it.
 */
package jalvetia;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBDriverClient;
import cgn.msg.xml.xci.RefreshAllCapInside;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class CBInstance {
    private static Logger logger = Logger.getLogger(CBInstance.class);

    Process process = null;

    private final String name;
    private final int port;

    public CBInstance(String name, int port) {
        this.name = name;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public static String getIp() {
        return "127.0.0.1";
    }

    /**
     * One Runnable is reused by every start; it holds no state, so each new thread builds and
     * sends a fresh notification.
     */
    private SendRefreshAllCapInsideNotify sendRestartNotify=new SendRefreshAllCapInsideNotify();
    public boolean start() {
        logger.debug("start(). Name: " + name);
        String logFileDir = JalveTia.constructLogFileName(name, AdminMessagesC.LOG_FILE_ID.ALL_LOGS_ID);
        logger.debug("Trying to create directory for logging: "+logFileDir);
        // mkdir creates only the last path component and its result is ignored, so an existing
        // directory is not an error.
        new File(logFileDir).mkdir();

        stopped = false;
        // A process that is still alive is left untouched and counts as success; a handle whose
        // process has exited is destroyed and replaced below.
        if (process != null && isRunning()) {
            logger.warn("start(): cbdriver was started already. Name: " + name);
            return true;
        }
        if (process != null) {
            process.destroy();
        }

        String cleanup_command = "/opt/siemens/CSTA/bin/cbdriver_cleanup.sh " + name;
        // The script gets the name as its only argument; its exit code (or -1 if it could not be
        // run) is only logged, so a failed cleanup does not stop the launch.
        int cleanupRC = runOneLineCommand(cleanup_command);
        logger.debug("Cleaning semaphore files before starting cbdriver " + name + ". RC=" + cleanupRC);

        // If the configdb.port system property is unset, string concatenation inserts the text
        // "null" as the config port.
        String command = ".//distribution/exe/cbdriver4000" +
                " pbx=" + name +
                " adminport=" + getPort() +
                " configport=" + System.getProperty("configdb.port") +
                " __CSTA_PROCESS__";
        logger.debug("Starting cbdriver: " + command);
        try {
            // The command is split on whitespace, so a name containing spaces becomes several
            // arguments. The output is discarded, so the driver never blocks on a full pipe.
            process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException ie) {
            logger.error("Start(): possibly failed to start cbdriver. Name: " + name, ie);
            return false;
        }
        // The notification goes out right after the launch, without waiting for the driver to be
        // ready, and its outcome only affects logging.
        new Thread(sendRestartNotify).start();
        return true;
    }

    class SendRefreshAllCapInsideNotify implements Runnable {
        public void run() {
            RefreshAllCapInside capInside = new RefreshAllCapInside();
            NotificationSenderToHttpReceiver notificationSender=new NotificationSenderToHttpReceiver();
            Object result=notificationSender.sendNotification(capInside);
            // A null result (I/O or parse failure) or any response other than an OK StatusResponse
            // is logged as a warning, since instanceof is false for null.
            if (result instanceof StatusResponse && ((StatusResponse)result).getAck() == ResponseType.OK) {
                if (logger.isDebugEnabled())
                    logger.debug("RerefreshAllCapInside notification was sent to HttpReceiver and a positive response was received!");
            } else {
                logger.warn("Cannot send RefreshAllCapInside notification to HttpReceiver.");
            }
        }
    }

    /**
     * Process.exitValue throws IllegalThreadStateException while the process is alive, which is
     * the running case; any exit reports false, and a nonzero code is logged on every call.
     */
    public boolean isRunning() {
        if (process == null) {
            return false;
        }
        try {
            int ev = process.exitValue();
            if (ev != 0) {
                logger.error("Exit value for " + name + ":" + ev + ".");
            }
            return false;
        } catch (IllegalThreadStateException it) {
            return true;
        }
    }

    /**
     * Starts true so an instance that was never started reads as stopped.
     */
    private boolean stopped = true;

    public boolean isStopped() {
        return stopped;
    }

    /**
     * The message is sent without awaiting a reply, so true only means it was sent, not that the
     * driver has exited.
     */
    public boolean sendShutdown() {
        CBDriverClient cBDriverConnection = new CBDriverClient(getPort(), getIp());

        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.SHUTDOWN_REQUEST).build();

        try {
            cBDriverConnection.sendMessageWithoutResponse(am);
        } catch (IOException ex) {
            logger.error("sendShutdown(): can't connect to cbdriver4000: " + name + ".", ex);
            return false;
        }
        return true;
    }

    public void waitForExit() {
        if (process == null) {
            logger.warn("waitForExit(): cbdriver was not started. Name: " + name);
            return;
        }
        boolean running = true;
        int tries = 0;
        // Up to 60 polls 250 ms apart, about 15 seconds; running starts true, so a sleep comes
        // before the first check. The info log fires every 12 polls (every 3 s), giving try
        // numbers 0 to 4, and an interrupt is swallowed, so polling continues.
        for (; running && tries < 60; running = isRunning(), tries++) {
            try {
                if (tries % 12 == 0) {
                    logger.info("waitForExit(): Waiting from " + name + " to exit. Try: " + tries / 12 + " (max: 5).");
                }
                Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
        }
        // Still running means every poll saw a live process, so destroy asks the OS to terminate
        // it.
        if (running) {
            logger.debug("waitForExit(): cbdriver has not stopped on time. Trying to stop forcibly. Name: " + name);
            process.destroy();
        } else {
            logger.debug("waitForExit(): stopped normally. Name: " + name);
        }
        stopped = true;
    }

    /**
     * Always returns true: a failed sendShutdown is ignored because waitForExit still destroys a
     * process that outlives the wait.
     */
    public boolean stop() {
        logger.debug("stop(). Name: " + name);
        stopped = true;
        sendShutdown();
        waitForExit();
        return true;
    }

    /**
     * Runtime.exec splits the command on whitespace. Stdout is read to the end before waitFor, so
     * a chatty child cannot block on a full pipe. Returns the exit code, or -1 if launching,
     * reading or waiting failed.
     */
    private static int runOneLineCommand(String command) {
        String str = "";
        String proc = "";
        int exitStatus = -1;
        try {
            Process p = Runtime.getRuntime().exec(command);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((proc = input.readLine()) != null) {
                str += proc;
            }
            input.close();
            try {
                p.waitFor();
                exitStatus = p.exitValue();
            } catch (InterruptedException ie) {
                logger.error("runOneLineCommand(): Execution of command: " + command + " was interrupted by another thread. See ", ie);
            }
        } catch (IOException e) {
            logger.error("runOneLineCommand(): Exception occurred while executing command: " + command + " : ", e);
        }
        return exitStatus;
    }

}
