/*
 * Holds one logged-in session and runs probes over it. connect must run first, because every probe
 * uses the session it creates. Each probe pairs a server command with local socket work and reads
 * the server's count from the final reply. The result of the TCP probe from the server is cached,
 * so testTcpData repeats only the upload direction.
 */
package unlimited.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Socket;

import unlimited.fc.core.CodedException;

/**
 * A test session that finds which ways of moving data work with the server: UDP out and in
 * (through UdpPortProbe), TCP data connections, or control and data through the servlet.
 */
public class ControlSession {
    private final String host;
    private final int port;
    private final boolean secure;
    private final String username;
    private final String password;
    private final boolean useHttp;
    private final String servletUrl;
    /**
     * Both settings are copied into the session at connect, so setting them later does not reach a
     * session already made.
     */
    private String customHeader = "";
    private int controlMode = 7;
    private FtpClient session;
    /**
     * Null until the first probe from the server runs, then holds that probe's result for later
     * calls.
     */
    private Boolean tcpDataConnected;

    /**
     * Stores the settings only. No connection is made until connect.
     */
    public ControlSession(String host, int port, boolean secure, boolean loginNow, String username, String password,
            boolean useHttp, String servletUrl) {
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.username = username;
        this.password = password;
        this.useHttp = useHttp;
        this.servletUrl = servletUrl;
    }

    public void setCustomHeader(String customHeader) {
        this.customHeader = customHeader;
    }

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

    /**
     * Connects and logs in, directly or through the servlet.
     */
    public void connect() throws IOException, CodedException {
        if (useHttp) {
            // Through the servlet, an FtpClient2 session is built with the servlet URL. Otherwise
            // the session connects directly with a 30000 ms timeout.
            session = new FtpClient2(host, port, servletUrl, "", null, false);
        } else {
            session = FtpClient.connect(host, port, secure, null, 30000);
        }
        session.setCustomHeader(customHeader);
        session.setControlMode(controlMode);
        session.login(username, password);
    }

    /**
     * Sends probe datagrams to a port the server listens on; true when none arrived.
     */
    public boolean testOutgoingUdp() throws IOException, CodedException {
        // The text of the 150 reply is taken as the UDP port the server listens on.
        FtpReply listening = session.expect("UDPPROBE RECV", "150");
        UdpPortProbe.sendProbe(0, host, Integer.parseInt(listening.getMessage().trim()));
        // The closing 226 is read directly, with no command sent, and its text is compared with
        // "-1".
        return "-1".equals(FtpClient3.parseReply(session.control.readReply(), "226").getMessage().trim());
    }

    /**
     * Has the server send probe datagrams to the local port (0 takes any free one); true when
     * none arrived.
     */
    public boolean testIncomingUdp(int localPort) throws IOException, CodedException, InterruptedException {
        if (localPort == 0) {
            // A free port number is found by binding a throwaway socket and closing it at once.
            DatagramSocket free = new DatagramSocket(0);
            localPort = free.getLocalPort();
            free.close();
        }
        final int listenPort = localPort;
        final int[] sender = {-1};
        // The receiver runs on its own thread because expect blocks until the server answers. The
        // receiver stores the sender's port, or -1, in a one-slot array that the lambda can write
        // to.
        Thread listening = new Thread(() -> sender[0] = UdpPortProbe.receiveSenderPort(listenPort));
        listening.start();
        // The 100 ms pause gives the receiver time to bind before the server starts sending.
        Thread.sleep(100);
        session.expect("UDPPROBE SEND " + listenPort, "200");
        // Waiting for the receiver means sender[0] is read only after the receiver has set it.
        listening.join();
        return sender[0] == -1;
    }

    /**
     * Whether a TCP data connection carried data from the server.
     */
    public boolean isTcpDataConnected() throws IOException, CodedException {
        // Only the direction from the server is cached. testTcpData(true) runs the upload probe on
        // every call.
        if (tcpDataConnected == null) {
            tcpDataConnected = tcpProbe(false);
        }
        return tcpDataConnected;
    }

    /**
     * Whether TCP data connections work from the server, and with both, to it as well.
     */
    public boolean testTcpData(boolean bothModes) throws IOException, CodedException {
        // Short-circuits: the upload probe runs only when the download probe worked and both modes
        // were asked for.
        return isTcpDataConnected() && (!bothModes || tcpProbe(true));
    }

    /** Moves 64 KB over one TCP data connection, to the server or from it */
    private boolean tcpProbe(boolean toServer) {
        int size = 65536;
        // The data socket is opened before the command, and try-with-resources closes it however
        // the probe ends.
        try (Socket data = session.control.openDataSockets(1)[0]) {
            // The verb is named from the server's side: RECV when the client sends, SEND when it
            // receives.
            session.control.sendLine("TCPPROBE " + (toServer ? "RECV " : "SEND ") + size);
            long moved = 0;
            if (toServer) {
                // All 64 KB go out as zeros in one write. Closing the socket then ends the data,
                // before the 226 reply is read.
                data.getOutputStream().write(new byte[size]);
                moved = size;
                data.close();
            } else {
                InputStream in = data.getInputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Reads until the server closes the stream. A short transfer leaves moved below
                // size.
                while ((n = in.read(buffer)) != -1) {
                    moved += n;
                }
            }
            String count = FtpClient3.parseReply(session.control.readReply(), "226").getMessage().trim();
            // Both ends must agree on exactly 65536 bytes. Any exception, including a non-numeric
            // count or a refused reply, gives false.
            return moved == size && Long.parseLong(count) == size;
        } catch (Exception e) {
            return false;
        }
    }
}
