package unlimited.standin;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import unlimited.net.ssl.SslSocketChannel;

/**
 * Part of the stand-in server: the listener a PASV opened, which takes the data connections the
 * client then makes, plain or TLS.
 */
class DataListener {
    private final ServerSocket socket;
    private final int count;

    DataListener(ServerSocketChannel channel, int count) {
        this.socket = channel.socket();
        this.count = count;
    }

    DataListener(SSLServerSocket socket, int count) {
        this.socket = socket;
        this.count = count;
    }

    int getPort() {
        return socket.getLocalPort();
    }

    /** The count data connections, as channels the movers take */
    SocketChannel[] accept() throws IOException {
        SocketChannel[] channels = new SocketChannel[count];
        try {
            socket.setSoTimeout(10000);
            for (int i = 0; i < count; i++) {
                Socket s = socket.accept();
                channels[i] = s instanceof SSLSocket ? SslSocketChannel.wrap((SSLSocket) s) : s.getChannel();
            }
        } finally {
            close();
        }
        return channels;
    }

    /**
     * Shakes hands on each TLS connection in order, as the client does once the data command is
     * accepted, so that one which carries no data closes cleanly.
     */
    static void handshake(SocketChannel[] channels) throws IOException {
        for (SocketChannel channel : channels) {
            if (channel.socket() instanceof SSLSocket) {
                ((SSLSocket) channel.socket()).startHandshake();
            }
        }
    }

    void close() throws IOException {
        socket.close();
    }
}
