/*
 * Starts a TransferServer on a port that was free a moment before, over a new temporary root
 * folder, with one account that may write and one that may only read. Tests get clients that are
 * already logged in from login() and stop the server with close(). With TLS, the server's key
 * store is the file named by javax.net.ssl.trustStore, which keytool creates on first use, so the
 * server's key and the trust store the tests read are one file.
 */
package unlimited.ftp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import unlimited.fc.core.FileLogger;
import unlimited.standin.TransferServer;

/**
 * Test helper: a stand-in server on a free port over a fresh root folder, with the user "user"
 * (password "secret") who may write and "reader" (password "secret") who may not.
 */
public class StandIn implements AutoCloseable {
    public static final String USER = "user";
    public static final String PASSWORD = "secret";
    public static final FileLogger LOGGER = new FileLogger("test.client");

    public final File root;
    public TransferServer server;

    public StandIn(boolean tls) throws Exception {
        root = Files.createTempDirectory("standin").toFile();
        start(freePort(), tls);
    }

    private void start(int port, boolean tls) throws Exception {
        // A null key store is what the plain, non-TLS server is given.
        server = new TransferServer(port, root, tls ? keyStore() : null, "standin");
        server.addUser(USER, PASSWORD, true);
        server.addUser("reader", PASSWORD, false);
        server.start();
    }

    /** Stops the server, dropping its connections, and starts it again */
    public void restart() throws Exception {
        server.stop();
        // The new server takes the old server's port, read after it stopped, so clients reconnect
        // to the same address.
        start(port(), false);
    }

    public int port() {
        return server.getPort();
    }

    public FtpClient login() throws Exception {
        // Connects over the loopback address without TLS and logs in as the account that may
        // write.
        FtpClient client = FtpClient.connect("127.0.0.1", port(), false, LOGGER, 20000);
        client.login(USER, PASSWORD);
        return client;
    }

    public void close() {
        server.stop();
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The key store the TLS server uses and the tests trust (javax.net.ssl.trustStore) */
    static synchronized File keyStore() throws Exception {
        // If the property is unset, new File(null) throws NullPointerException, so a TLS test has
        // to set it first.
        File store = new File(System.getProperty("javax.net.ssl.trustStore"));
        // The store is generated once and reused by later calls; synchronized keeps two servers
        // that start together from both running keytool on the same file.
        if (!store.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            // keytool's exit status is the only check made on the generated store.
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return store;
    }
}
