// Stand-in for the maker's admin client library: sends one admin message to a cbdriver4000.
package cgn.csta.proto.admin;

import AdminMessages.AdminMessagesC;

import java.io.IOException;
import java.net.Socket;

public class CBDriverClient {
    private final int port;
    private final String ip;

    public CBDriverClient(int port, String ip) {
        this.port = port;
        this.ip = ip;
    }

    public void sendMessageWithoutResponse(AdminMessagesC.AdminMessage message) throws IOException {
        try (Socket socket = new Socket(ip, port)) {
            message.writeDelimitedTo(socket.getOutputStream());
        }
    }
}
