// Stand-in for the maker's admin server library: a thread that serves one admin port on the
// loopback address, one length-delimited protobuf message a connection each way.
package cgn.csta.proto.server;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;

public class MainThread<T extends MessageLite> extends Thread {
    private static Logger logger = Logger.getLogger(MainThread.class);

    private final int port;
    private final Class<T> messageClass;
    private final Method parseDelimitedFrom;
    private MessageHandler<T> handler;
    private volatile boolean running = true;
    private ServerSocket serverSocket;

    public MainThread(String threadName, int port, Class<T> messageClass) {
        super(threadName);
        this.port = port;
        this.messageClass = messageClass;
        try {
            parseDelimitedFrom = messageClass.getMethod("parseDelimitedFrom", InputStream.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(messageClass + " is no protobuf message", e);
        }
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        this.handler = handler;
    }

    public void stopSmoothly() {
        running = false;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            serverSocket.setSoTimeout(1000);
            while (running) {
                loopStep();
            }
        } catch (IOException e) {
            logger.error("Cannot listen on port " + port + ".", e);
        }
        close();
    }

    /**
     * Serves at most one connection, waiting about one second for it.
     */
    protected void loopStep() {
        try (Socket socket = serverSocket.accept()) {
            T request = messageClass.cast(parseDelimitedFrom.invoke(null, socket.getInputStream()));
            T response = handler.handleMessage(request);
            if (response != null) {
                response.writeDelimitedTo(socket.getOutputStream());
            }
        } catch (SocketTimeoutException e) {
            // nobody connected
        } catch (IOException | ReflectiveOperationException e) {
            logger.warn("Cannot serve a request on port " + port + ".", e);
        }
    }

    protected void close() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            logger.warn("Cannot close port " + port + ".", e);
        }
    }
}
