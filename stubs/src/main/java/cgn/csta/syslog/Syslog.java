// Stand-in for the maker's syslog library: one RFC 3164 datagram to the local syslog daemon.
package cgn.csta.syslog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class Syslog {

    /**
     * Sends "<PRI>tag: message" to UDP port 514 on localhost; a failure to send is ignored.
     */
    public static void log(Facility facility, Severity severity, String tag, String message) {
        byte[] data = ("<" + (facility.code * 8 + severity.code) + ">" + tag + ": " + message).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 514));
        } catch (IOException e) {
            // no syslog daemon to tell
        }
    }
}
