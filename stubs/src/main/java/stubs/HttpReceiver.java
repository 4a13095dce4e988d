// Stand-in for the telephony server's HTTP receiver: on 127.0.0.1:3102 it reads one line of XML a
// connection, prints what it received and answers a StatusResponse with ack OK. Input it cannot
// read gets no answer.
package stubs;

import cgn.csta.configdbclient.Log4jLoader;
import cgn.msg.xml.xci.ResponseType;
import cgn.msg.xml.xci.StatusResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jalvetia.Parser;

public class HttpReceiver {

    public static void main(String[] args) throws IOException {
        Log4jLoader.getInstance("jalvetia").loadLog4jProperties();
        StatusResponse ok = new StatusResponse();
        ok.setAck(ResponseType.OK);
        String answer = Parser.marshallObjectForUc(ok);
        try (ServerSocket server = new ServerSocket(3102, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("HTTP receiver listening on port 3102");
            while (true) {
                try (Socket socket = server.accept()) {
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    Object received = Parser.unmarshallXmlForUc(line);
                    if (received != null) {
                        System.out.println("received " + received.getClass().getSimpleName() + ": " + line);
                        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                        out.println(answer);
                    }
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }
}
