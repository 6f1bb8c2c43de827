package unlimited.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;

import unlimited.ftp.RateLimitedDatagramSocket;
import unlimited.ftp.UdpPortProbe;

/**
 * Part of the stand-in server: the probes of connection-mode detection and the UDP bandwidth
 * tests, all with real datagrams and connections.
 *
 *   UDPPROBE RECV          150 port; then 226 with the source port of the first datagram there
 *                          within 5 s, or 226 -1
 *   UDPPROBE SEND port     sends probe datagrams to the client's port; 200 from-port
 *   TCPPROBE SEND n        sends n bytes over the data connection of the last PASV; 226 n
 *   TCPPROBE RECV n        reads the data connection to its end; 226 bytes read
 *   UDPCOUNT size blocks   150 port; counts datagrams until blocks came or 2 s pass; 226 count
 *   UDPSEND size blocks rate port   150; sends blocks datagrams at rate Kbps to the port; 226
 * A link capacity set with TransferServer.setUdpLink drops the test datagrams beyond it, as a
 * slower network would, or all of them; TransferServer.setTcpDataBlocked has TCPPROBE move
 * nothing.
 */
class ProbeCommands {
    /** Capacity of the simulated link in Kbps; 0 for none, below 0 for a link that takes no UDP */
    static volatile int linkKbps = 0;
    /** True for a network on which the TCP probe's data connection carries nothing */
    static volatile boolean tcpDataBlocked;

    /** Whether bytes more fit through the link in the time since start */
    static boolean fits(long start, long bytes) {
        return linkKbps == 0 || bytes <= linkKbps * 125L * (System.currentTimeMillis() - start + 100) / 1000;
    }

    static InetAddress client(FtpIoSession session) {
        return ((InetSocketAddress) session.getRemoteAddress()).getAddress();
    }

    /** Replies 150 with the socket's port, then on another thread how many datagrams came */
    static void count(FtpIoSession session, DatagramSocket socket, int blocks, int size, int wait, boolean port) throws IOException {
        socket.setSoTimeout(wait);
        TransferServer.reply(session, 150, String.valueOf(socket.getLocalPort()));
        new Thread(() -> {
            int count = 0;
            int source = -1;
            long start = System.currentTimeMillis();
            long bytes = 0;
            DatagramPacket packet = new DatagramPacket(new byte[size], size);
            try {
                while (count < blocks) {
                    socket.receive(packet);
                    if (fits(start, bytes + packet.getLength()) && linkKbps >= 0) {
                        source = packet.getPort();
                        bytes += packet.getLength();
                        count++;
                    }
                }
            } catch (IOException e) {
                // timed out
            } finally {
                socket.close();
            }
            TransferServer.reply(session, 226, String.valueOf(port ? source : count));
        }).start();
    }

    static class UdpProbe implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            String[] args = TransferServer.words(request);
            if (args[0].equalsIgnoreCase("RECV")) {
                count(session, new DatagramSocket(0, InetAddress.getByName("127.0.0.1")), 1, 16, 5000, true);
            } else {
                int port = linkKbps < 0 ? 9 : Integer.parseInt(args[1]);
                int from = UdpPortProbe.sendProbe(0, client(session).getHostAddress(), port);
                TransferServer.reply(session, 200, String.valueOf(from));
            }
        }
    }

    static class TcpProbe implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            String[] args = TransferServer.words(request);
            SocketChannel[] channels = DataCommands.accept(session);
            if (channels == null) {
                return;
            }
            long total = 0;
            try (SocketChannel channel = channels[0]) {
                if (tcpDataBlocked) {
                    // nothing gets through
                } else if (args[0].equalsIgnoreCase("SEND")) {
                    ByteBuffer data = ByteBuffer.allocate(Integer.parseInt(args[1]));
                    while (data.hasRemaining()) {
                        total += channel.write(data);
                    }
                } else {
                    InputStream in = channel.socket().getInputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        total += n;
                    }
                }
            }
            TransferServer.reply(session, 226, String.valueOf(total));
        }
    }

    static class UdpCount implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            String[] args = TransferServer.words(request);
            DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            socket.setReceiveBufferSize(8192000);
            count(session, socket, Integer.parseInt(args[1]), Integer.parseInt(args[0]), 2000, false);
        }
    }

    static class UdpSend implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            String[] args = TransferServer.words(request);
            int size = Integer.parseInt(args[0]);
            int blocks = Integer.parseInt(args[1]);
            RateLimitedDatagramSocket socket = new RateLimitedDatagramSocket(Integer.parseInt(args[2]));
            DatagramPacket packet = new DatagramPacket(new byte[size], size, client(session), Integer.parseInt(args[3]));
            DatagramPacket dropped = new DatagramPacket(new byte[size], size, InetAddress.getByName("127.0.0.1"), 9);
            TransferServer.reply(session, 150, "Sending " + blocks + " datagrams");
            new Thread(() -> {
                long start = System.currentTimeMillis();
                long bytes = 0;
                try {
                    for (int i = 0; i < blocks; i++) {
                        boolean delivered = fits(start, bytes + size);
                        bytes += delivered ? size : 0;
                        // a datagram the link drops still takes its time to send
                        socket.send(delivered ? packet : dropped);
                    }
                } catch (IOException e) {
                    // what was sent is what counts
                } finally {
                    socket.close();
                }
                TransferServer.reply(session, 226, "Sent");
            }).start();
        }
    }
}
