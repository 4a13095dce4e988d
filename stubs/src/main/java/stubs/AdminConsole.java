// Stand-in for the telephony server's administration front end: sends one AdminMessage to
// JalveTia's admin port and prints the answer.
// Use: AdminConsole TYPE [NAME] [LOG_ID START [MAX_LENGTH [BACKUP_MODIFIED]]]
package stubs;

import AdminMessages.AdminMessagesC;

import com.google.protobuf.TextFormat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class AdminConsole {

    public static void main(String[] args) throws IOException {
        AdminMessagesC.AdminMessage response = send(request(args));
        System.out.println(response == null ? "no response" : TextFormat.printer().printToString(response));
    }

    /**
     * The request that the console's arguments name.
     */
    public static AdminMessagesC.AdminMessage request(String... args) {
        String type = args[0].toUpperCase();
        if (!type.matches(".*_RE(QUEST|SPONSE)")) {
            type += "_REQUEST";
        }
        String name = args.length > 1 ? args[1] : "";
        AdminMessagesC.AdminMessage.Builder request = AdminMessagesC.AdminMessage.newBuilder()
                .setMessageType(AdminMessagesC.MessageType.valueOf(type));
        switch (request.getMessageType()) {
            case GET_STATUS_REQUEST:
                request.setGetStatusRequest(AdminMessagesC.GetStatusRequest.newBuilder().setName(name));
                break;
            case START_CA_REQUEST:
                request.setStartCaRequest(AdminMessagesC.StartCaRequest.newBuilder().setName(name));
                break;
            case STOP_CA_REQUEST:
                request.setStopCaRequest(AdminMessagesC.StopCaRequest.newBuilder().setName(name));
                break;
            case ADD_CA_REQUEST:
                request.setAddCaRequest(AdminMessagesC.AddCaRequest.newBuilder().setName(name));
                break;
            case DELETE_CA_REQUEST:
                request.setDeleteCaRequest(AdminMessagesC.DeleteCaRequest.newBuilder().setName(name));
                break;
            case GET_LOG_REQUEST:
                AdminMessagesC.GetLogRequest.Builder log = AdminMessagesC.GetLogRequest.newBuilder().setCaName(name)
                        .setLogFileIndex(AdminMessagesC.LOG_FILE_ID.valueOf(args[2])).setStart(Integer.parseInt(args[3]));
                if (args.length > 4) {
                    log.setMaxLength(Integer.parseInt(args[4]));
                }
                if (args.length > 5) {
                    log.setBackupModified(Long.parseLong(args[5]));
                }
                request.setGetLogRequest(log);
                break;
            case START_CICA_REQUEST:
                request.setStartCicaRequest(AdminMessagesC.StartCicaRequest.getDefaultInstance());
                break;
            case STOP_CICA_REQUEST:
                request.setStopCicaRequest(AdminMessagesC.StopCicaRequest.getDefaultInstance());
                break;
            default:
                break;
        }
        return request.build();
    }

    /**
     * One exchange with the admin port on 127.0.0.1:8912; null when the service closes without an
     * answer.
     */
    public static AdminMessagesC.AdminMessage send(AdminMessagesC.AdminMessage request) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 8912)) {
            socket.setSoTimeout(60000);
            request.writeDelimitedTo(socket.getOutputStream());
            return AdminMessagesC.AdminMessage.parseDelimitedFrom(socket.getInputStream());
        }
    }
}
