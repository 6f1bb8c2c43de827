/*
 * Opens a TCP socket with a deadline. The blocking Socket constructor runs on a separate thread,
 * and the caller waits for that thread with a timed join. The connect thread records either the
 * socket or the IOException in fields, which connectWithTimeout reads once the wait ends.
 */
package unlimited.util;

import java.io.IOException;
import java.net.Socket;

public class TimedSocketConnector implements Runnable {

    private String host;
    private int port;
    private Socket socket = null;
    private IOException connectError = null;
    private boolean failed = false;

    public TimedSocketConnector(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static Socket connectWithTimeout(String remoteHost,
            int remotePort,
            int timeoutMillis) throws IOException {
        TimedSocketConnector tsc =
                new TimedSocketConnector(remoteHost, remotePort);

        Thread connectThread = new Thread(tsc);

        connectThread.start();

        try {
            connectThread.join(timeoutMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Failure is checked before the null socket, so a refused connection rethrows the original
        // IOException instead of the timeout message.
        if (tsc.isFailed()) {
            throw tsc.getError();
        } else if (tsc.getSocket() == null) {
            throw new IOException("Socket connect timout");
        }

        return tsc.getSocket();
    }

    public void run() {
        try {
            socket = new Socket(host, port);
        } catch (IOException e) {
            connectError = e;
            failed = true;
        }
    }

    public boolean isFailed() {
        return failed;
    }

    public IOException getError() {
        return connectError;
    }

    public Socket getSocket() {
        return socket;
    }
}
