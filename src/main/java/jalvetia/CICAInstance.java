/*
 * Starts and stops one CICA executable. start builds its command line from the CA port, CA host
 * and admin port, leaving out any option whose value is zero or empty. stop sends a shutdown admin
 * message to the admin port on loopback, then waits about 15 seconds before destroying the
 * process. The process field and stopped flag are shared by start, isRunning, waitForExit and
 * stop. The name appears only in log messages and is never passed to the executable.
 */
package jalvetia;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CICAClient;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CICAInstance {
    private static Logger logger = Logger.getLogger(CICAInstance.class);

    Process process = null;

    private final String name;
    private final String CAIp;
    private int CAPort;
    private int adminPort;

    public CICAInstance(String name, String ip, int port, int adminPort) {
        this.CAIp = ip;
        this.name = name;
        this.CAPort = port;
        this.adminPort = adminPort;
    }

    public String getName() {
        return name;
    }

    public int getCAPort() {
        return CAPort;
    }

    /**
     * Changes take effect on the next start or sendShutdown; a running process keeps the ports it
     * was launched with.
     */
    public void setCAPort(int CAPort_) {
        this.CAPort = CAPort_;
    }

    public String getCAIp() {
        return CAIp;
    }

    public int getAdminPort() {
        return adminPort;
    }

    public void setAdminPort(int adminPort_) {
        this.adminPort = adminPort_;
    }

    public boolean start() {
        logger.debug("start(). Name: " + name);
        stopped = false;
        if (process != null && isRunning()) {
            logger.warn("start(): CICA was started already. Name: " + name);
            return true;
        }
        if (process != null) {
            process.destroy();
        }

        // Example: CA port 5000, empty ip and admin port 7001 give ".//bin/Cica --ca-port 5000
        // --admin-port 7001 --configport <configdb.port> __CSTA_PROCESS__".
        String command = ".//bin/Cica";
        if (getCAPort() != 0) {
            command += " --ca-port " + getCAPort();
        }
        // CAIp must not be null, since equals is called on it directly.
        if (!getCAIp().equals("")) {
            command += " --ca-host " + getCAIp();
        }
        if (getAdminPort() != 0) {
            command += " --admin-port " + getAdminPort();
        }
        command += " --configport " + System.getProperty("configdb.port");
        command += " __CSTA_PROCESS__";
        logger.debug("Starting CICA: " + command);
        try {
            // Tokens are split on whitespace, and merged output is discarded so the child never
            // blocks on a full pipe.
            process = new ProcessBuilder(command.split("\\s+")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException ie) {
            logger.error("Start(): possibly failed to start CICA. Name: " + name, ie);
            return false;
        }
        return true;
    }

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

    private boolean stopped = true;

    public boolean isStopped() {
        return stopped;
    }

    public boolean sendShutdown() {
        logger.warn("sendShutdown(): CICA connecting on localhost to port: " + getAdminPort());
        // Always connects to loopback whatever CAIp holds, so this reaches only a CICA on the same
        // host.
        CICAClient CICAConnection = new CICAClient(getAdminPort(), "127.0.0.1");

        AdminMessagesC.AdminMessage am = AdminMessagesC.AdminMessage.newBuilder().clear().setMessageType(AdminMessagesC.MessageType.SHUTDOWN_REQUEST).build();

        try {
            CICAConnection.sendMessageWithoutResponse(am);
        } catch (IOException ex) {
            logger.error("sendShutdown(): can't connect to CICA: " + name + ".", ex);
            return false;
        }
        return true;
    }

    public void waitForExit() {
        if (process == null) {
            logger.warn("waitForExit(): CICA was not started. Name: " + name);
            return;
        }
        boolean running = true;
        int tries = 0;
        // Up to 60 polls 250 ms apart (about 15 seconds), with an info log every 12 polls;
        // interrupts are swallowed, and the process is destroyed if still alive afterwards.
        for (; running && tries < 60; running = isRunning(), tries++) {
            try {
                if (tries % 12 == 0) {
                    logger.info("waitForExit(): Waiting from " + name + " to exit. Try: " + tries / 12 + " (max: 5).");
                }
                Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
        }
        if (running) {
            logger.debug("waitForExit(): CICA has not stopped on time. Trying to stop forcibly. Name: " + name);
            process.destroy();
        } else {
            logger.debug("waitForExit(): stopped normally. Name: " + name);
        }
        stopped = true;
    }

    /**
     * Always returns true; a failed shutdown message falls through to the forced destroy in
     * waitForExit.
     */
    public boolean stop() {
        logger.debug("stop(). Name: " + name);
        stopped = true;
        sendShutdown();
        waitForExit();
        return true;
    }

}
