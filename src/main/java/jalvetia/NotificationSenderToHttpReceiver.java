package jalvetia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * This class sends a notification object to the HTTP Receiver as XML over TCP/IP.
 * The response from the HTTP Receiver is also parsed and unmarshaled into Java
 * object form and is returned.
 *
 */

public class NotificationSenderToHttpReceiver {

    /**
     * Fixed port on localhost.
     */
    int httpReceiverPort = 3102;

    /**
     * This method sends a notification (marshal a java object to xml)
     * to the HTTP Receiver.
     * The response object is returned by the HTTP Receiver, or null on an I/O error.
     *
     */
    public Object sendNotification(Object obj) {
        // One exchange per connection: one XML line out, one line read back. End of stream yields
        // a null line, which unmarshals to null. Any IOException also returns null.
        Object response = null;
        String xml = Parser.marshallObjectForUc(obj);
        try (Socket socket = new Socket("localhost", httpReceiverPort)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter pw = new PrintWriter(socket.getOutputStream());
            pw.println(xml);
            pw.flush();
            String message = in.readLine();
            response = Parser.unmarshallXmlForUc(message);
            in.close();
            pw.close();
            socket.close();
            return response;
        } catch (IOException e) {
        }
        return null;
    }


}
