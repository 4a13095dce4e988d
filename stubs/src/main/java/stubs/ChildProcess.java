// Stand-in for the cbdriver4000 and Cica programs that JalveTia supervises: serves the admin port
// given as adminport=N (cbdriver4000) or --admin-port N (Cica) until a SHUTDOWN_REQUEST, then
// exits 0. With pbx=NAME it writes a line to that driver's log and trace files when it starts
// and when it shuts down. Run by stubs/distribution/exe/cbdriver4000 and stubs/bin/Cica.
package stubs;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.server.MainThread;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;

import jalvetia.JalveTia;

public class ChildProcess {

    public static void main(String[] args) throws Exception {
        int port = 0;
        String pbx = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("adminport=")) {
                port = Integer.parseInt(args[i].substring("adminport=".length()));
            } else if (args[i].equals("--admin-port")) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].startsWith("pbx=")) {
                pbx = args[i].substring("pbx=".length());
            }
        }
        log(pbx, "started, admin port " + port);
        MainThread<AdminMessagesC.AdminMessage> server = new MainThread<>("admin", port, AdminMessagesC.AdminMessage.class);
        server.setMessageHandler(request -> {
            if (request != null && request.getMessageType() == AdminMessagesC.MessageType.SHUTDOWN_REQUEST) {
                server.stopSmoothly();
            }
            return null;
        });
        server.start();
        server.join();
        log(pbx, "shut down");
        System.exit(0);
    }

    private static void log(String pbx, String event) throws IOException {
        if (pbx == null) {
            return;
        }
        byte[] line = (new Date() + " cbdriver4000 " + pbx + " " + event + "\n").getBytes(StandardCharsets.UTF_8);
        for (AdminMessagesC.LOG_FILE_ID id : new AdminMessagesC.LOG_FILE_ID[] {AdminMessagesC.LOG_FILE_ID.LOG_LOG_ID, AdminMessagesC.LOG_FILE_ID.TRACE_LOG_ID}) {
            Files.write(Paths.get(JalveTia.constructLogFileName(pbx, id)), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
    }
}
