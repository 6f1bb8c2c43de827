/*
 * Starts a StandIn server and a ServletRelay on a free port, and makes a temporary local folder.
 * It hands tests logged-in clients, plus helpers for seeded content, file comparison and polling a
 * TransferMonitor until it ends. Tests must call close, directly or through try-with-resources, to
 * stop both servers.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import unlimited.fc.client.common.TransferStatus;
import unlimited.ftp.StandIn;
import unlimited.standin.ServletRelay;

/**
 * Test helper: the stand-in server (see StandIn) and a servlet relay before it, a local folder,
 * and clients set up the way a library caller sets them up.
 */
class Fixture implements AutoCloseable {
    final StandIn standIn;
    final ServletRelay relay;
    final String servletUrl;
    final File local;
    final boolean tls;

    Fixture(boolean tls) throws Exception {
        this.tls = tls;
        standIn = new StandIn(tls);
        int relayPort = StandIn.freePort();
        relay = new ServletRelay(relayPort);
        relay.start();
        // Clients reach the relay through this URL, which is built from the port the relay was
        // given.
        servletUrl = "http://127.0.0.1:" + relayPort + "/servlet";
        local = Files.createTempDirectory("local").toFile();
    }

    /** A connected, logged-in client in the given connection mode */
    FileCatalystClient client(int mode) throws Exception {
        FileCatalystClient client = new FileCatalystClient("127.0.0.1", standIn.port());
        // initialize runs before any setter, and the setters run before connect and login, the
        // order a library caller follows.
        client.initialize();
        client.setChecksumEnabled(tls); // TLS
        client.setConnectionMode(mode);
        client.setServletUrl(servletUrl);
        client.setUsername(StandIn.USER);
        client.setPassword(StandIn.PASSWORD);
        client.setRemoteDir("test-id");
        client.connect();
        client.login(StandIn.USER, StandIn.PASSWORD);
        return client;
    }

    File remote(String path) {
        return new File(standIn.root, path);
    }

    File local(String path) {
        return new File(local, path);
    }

    /**
     * The same seed always yields the same bytes, so a failing comparison can be reproduced.
     */
    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    static File write(File f, byte[] data) throws Exception {
        // Parent folders are created first, so nested paths such as dir/sub/b.bin can be written
        // directly.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Test classes import both this method and JUnit's assertSame. With two File arguments this
     * one is more specific, so those calls compare file contents rather than object identity.
     */
    static void assertSame(File expected, File actual) throws Exception {
        assertTrue(actual.isFile(), actual + " is missing");
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()), actual.toString());
    }

    /** Waits for the transfer to end; it must not take a minute */
    static TransferMonitor await(TransferMonitor m) throws Exception {
        // At most 1200 polls of 50 ms are made, so a transfer that does not finish within 60
        // seconds fails the test.
        for (int i = 0; i < 1200 && !m.isFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(m.isFinished(), "transfer did not end");
        return m;
    }

    /** Stops the transfer once it has moved that many bytes, and waits for it to end */
    static TransferMonitor stopAfter(TransferMonitor m, long bytes) throws Exception {
        // Waits at most 200 × 20 ms = 4 seconds; if the byte count is not reached by then, the
        // transfer is stopped anyway.
        for (int i = 0; i < 200 && ((TransferStatus) m).getBytesTransferred() < bytes; i++) {
            Thread.sleep(20);
        }
        ((TransferStatus) m).stop();
        return await(m);
    }

    public void close() {
        relay.stop();
        standIn.close();
    }
}
