package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.*;
import static unlimited.fc.client.api.Fixture.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Vector;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unlimited.fc.client.common.TransferStatus;
import unlimited.fc.core.CodedException;
import unlimited.ftp.StandIn;

class ClientApiTest {

    Fixture fx;

    @BeforeEach
    void start() throws Exception {
        fx = new Fixture(false);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    @Test
    void fetchesTheWelcomeMessage() throws Exception {
        String welcome = "220 Service ready for new user.";
        assertEquals(welcome, FileCatalystClient.fetchWelcomeMessage("127.0.0.1", fx.standIn.port(), false, null));
        assertEquals(welcome, FileCatalystClient.fetchWelcomeMessage("127.0.0.1", fx.standIn.port(), false, fx.servletUrl));
        try (StandIn tls = new StandIn(true)) {
            assertEquals(welcome, FileCatalystClient.fetchWelcomeMessage("127.0.0.1", tls.port(), true, null));
        }
    }

    @Test
    void connectsLogsInAndOut() throws Exception {
        FileCatalystClient client = fx.client(1);
        assertTrue(client.isConnected());
        client.verifyConnection();
        // quit ends the session but, unlike disconnect below, leaves the client able to connect
        // again.
        client.quit();

        // the server drops the connection: verifyConnection reconnects
        client.changeDirectory("/");
        fx.standIn.restart();
        client.verifyConnection();
        assertTrue(client.fileExists("/"));

        client.disconnect();
        assertFalse(client.isConnected());
        // After disconnect the client no longer reconnects, so verifyConnection throws.
        assertThrows(CodedException.class, () -> client.verifyConnection());

        FileCatalystClient wrong = new FileCatalystClient("127.0.0.1", fx.standIn.port());
        wrong.connect();
        CodedException e = assertThrows(CodedException.class, () -> wrong.login(StandIn.USER, "wrong"));
        // 530 is the FTP reply for not logged in.
        assertEquals(530, e.getErrorCode());

        // on a socket of the caller's: the client logs in with its user and password
        FileCatalystClient onSocket = new FileCatalystClient(new Socket("127.0.0.1", fx.standIn.port()));
        // User and password are set before connect, since connect performs the login on the given
        // socket.
        onSocket.setUsername(StandIn.USER);
        onSocket.setPassword(StandIn.PASSWORD);
        onSocket.connect();
        write(fx.remote("x.txt"), "x".getBytes());
        assertEquals(1, onSocket.getFileSize("x.txt"));
    }

    @Test
    void uploadsAndDownloadsThroughEveryOverloadInEveryMode() throws Exception {
        // The two files differ in size and seed, 60000 and 1234 bytes, so a mix-up between them
        // shows in the checks.
        File a = write(fx.local("up/a.bin"), random(60000, 1));
        File b = write(fx.local("up/b.bin"), random(1234, 2));
        Vector both = new Vector();
        both.add(a);
        both.add(b);
        // Each mode gets its own client and its own remote folder m1, m3 or m4, so the modes'
        // files never mix.
        for (int mode : new int[] {1, 3, 4}) {
            FileCatalystClient client = fx.client(mode);
            File down = fx.local("down" + mode);
            down.mkdirs();
            // Downloads without a target folder land in down, as the checks below expect.
            client.setRemoteSeparator(down.getPath());
            String dir = "m" + mode;
            client.makeDirectory(dir);
            client.changeDirectory(dir);

            client.makeDirectory("sub");
            client.makeDirectory("sub2");
            // one transfer at a time on a client; a remote folder is entered first
            assertNoError(client.upload(a, "a4.bin"));
            assertNoError(client.upload(a, "a5.bin", "id5"));
            // The Vector overloads send both files together into the named remote folder.
            assertNoError(client.upload(both, "/" + dir + "/sub"));
            assertNoError(client.upload(both, "/" + dir + "/sub2", "id8"));
            assertNoError(client.upload2(b, "/" + dir));
            assertNoError(client.upload2(a, "/" + dir, "id3"));
            assertNoError(client.upload(both));
            // b2.bin is a fresh local copy of b, so the single-file overload has a new name to
            // send.
            write(fx.local("up/b2.bin"), Files.readAllBytes(b.toPath()));
            assertNoError(client.upload(fx.local("up/b2.bin")));
            for (String name : new String[] {"a.bin", "a4.bin", "a5.bin", "sub/a.bin", "sub2/a.bin"}) {
                assertSame(a, fx.remote(dir + "/" + name));
            }
            for (String name : new String[] {"b.bin", "b2.bin", "sub/b.bin", "sub2/b.bin"}) {
                assertSame(b, fx.remote(dir + "/" + name));
            }

            Vector names = new Vector();
            names.add("a4.bin");
            names.add("b2.bin");
            EntryList list = client.listRemoteFiles("a5*");
            // The listing holds the a5* matches, and the hand-added directory entry makes the list
            // downloads fetch the sub folder too, as sub/b.bin in down and sub/a.bin in into show.
            list.add(new FileEntry("sub", 0, 0, FileEntry.KIND_DIRECTORY));
            File into = fx.local("into" + mode);
            into.mkdirs();
            assertNoError(client.download("a.bin"));
            assertNoError(client.download("b.bin", into.getPath()));
            assertNoError(client.download(names));
            assertNoError(client.download(list));
            assertNoError(client.download(list, into.getPath()));
            assertNoError(client.download(names, into.getPath()));
            assertNoError(client.downloadFiles(names, into.getPath(), "id7"));
            // Files from the default-folder downloads are checked in down, the others in into.
            assertSame(a, new File(down, "a.bin"));
            assertSame(a, new File(down, "a4.bin"));
            assertSame(b, new File(down, "b2.bin"));
            assertSame(a, new File(down, "a5.bin"));
            assertSame(b, new File(down, "sub/b.bin"));
            assertSame(b, new File(into, "b.bin"));
            assertSame(a, new File(into, "sub/a.bin"));
            assertSame(b, new File(into, "b2.bin"));
            client.disconnect();
        }
    }

    static void assertNoError(TransferMonitor m) throws Exception {
        // await waits for the monitor to end; the monitor's message becomes the failure text.
        assertFalse(await(m).hasError(), m.getMessage());
    }

    @Test
    void detectsTheModeBeforeTransfers() throws Exception {
        // Mode 2 is not kept: the first transfer detects a mode and replaces it, here 4 with UDP
        // open.
        FileCatalystClient client = fx.client(2);
        File a = write(fx.local("a.bin"), random(30000, 3));
        TransferMonitor up = await(client.upload(a));
        assertFalse(up.hasError(), up.getMessage());
        assertEquals(4, client.getConnectionMode());
        assertSame(a, fx.remote("a.bin"));

        // Set back to 2, the download detects again and lands on 4 as well.
        client.setConnectionMode(2);
        TransferMonitor down = await(client.download("a.bin", fx.local("in").getPath()));
        assertFalse(down.hasError(), down.getMessage());
        assertEquals(4, client.getConnectionMode());
        assertSame(a, fx.local("in/a.bin"));

        // Each detection method, started from mode 1, must move the client to 4 while UDP works.
        for (Runnable detect : new Runnable[] {client::detectUploadMode, client::detectDownloadMode, client::autoDetectBothModes,
                () -> client.autoDetectTransferMode(false)}) {
            client.setConnectionMode(1);
            detect.run();
            assertEquals(4, client.getConnectionMode());
        }

    }

    @Test
    void detectsTcpDataOrTheServletWithoutUdp() throws Exception {
        // each detection keeps a login of its own: a server of its own for these
        FileCatalystClient client = fx.client(1);
        // setUdpLink(-1) cuts UDP off, so detection falls back to 1; the finally restores 0 and
        // unblocks TCP data.
        fx.standIn.server.setUdpLink(-1);
        try {
            client.detectDownloadMode();
            assertEquals(1, client.getConnectionMode());
            client.detectUploadMode();
            assertEquals(1, client.getConnectionMode());
            fx.standIn.server.setTcpDataBlocked(true);
            client.detectUploadMode();
            // With UDP gone and TCP data blocked, upload detection picks 3, the mode the HTTP test
            // below uses.
            assertEquals(3, client.getConnectionMode());
            // UDP both ways is enough, whatever the TCP data probe says
            fx.standIn.server.setUdpLink(0);
            client.autoDetectBothModes();
            assertEquals(4, client.getConnectionMode());
        } finally {
            fx.standIn.server.setUdpLink(0);
            fx.standIn.server.setTcpDataBlocked(false);
        }
    }

    @Test
    void detectsTheModeOverTls() throws Exception {
        try (Fixture tls = new Fixture(true)) {
            FileCatalystClient client = tls.client(1);
            // the TCP data probes run both ways over TLS
            assertTimeoutPreemptively(Duration.ofSeconds(30), client::autoDetectBothModes);
            assertEquals(4, client.getConnectionMode());
            tls.standIn.server.setUdpLink(-1);
            try {
                assertTimeoutPreemptively(Duration.ofSeconds(30), client::detectDownloadMode);
                assertEquals(1, client.getConnectionMode());
            } finally {
                tls.standIn.server.setUdpLink(0);
            }
        }
    }

    @Test
    void changesRateAndParallelismDuringATransfer() throws Exception {
        FileCatalystClient client = fx.client(1);
        File big = write(fx.local("big.bin"), random(2000000, 4));
        // Rates here are in Kbps, per the 16000 = 2 MB/s note below: 800 Kbps is 100 KB/s, so
        // 2000000 bytes would need about 20 s and cannot be done after 1 s.
        client.setMaxRate(800);
        long started = System.currentTimeMillis();
        TransferMonitor m = client.upload(big);
        Thread.sleep(1000);
        assertFalse(m.isFinished());
        // Rate 0 lifts the limit, which lets the whole upload finish within the 10 s checked
        // below; parallelism is changed while it runs.
        client.setMaxRate(0);
        client.setMaxParallel(3);
        await(m);
        assertTrue(System.currentTimeMillis() - started < 10000);
        assertSame(big, fx.remote("big.bin"));

        // The same changes are made on a UDP client mid-upload, which must still end without error
        // and intact.
        FileCatalystClient udp = fx.client(4);
        udp.setMaxRate(800);
        m = udp.upload(big, "udp.bin");
        Thread.sleep(500);
        udp.setMaxRate(0);
        udp.setMaxParallel(3);
        assertFalse(await(m).hasError(), m.getMessage());
        assertSame(big, fx.remote("udp.bin"));
    }

    @Test
    void keepsTheRateAndShowsTheSpeedInHttpMode() throws Exception {
        FileCatalystClient client = fx.client(3);
        File f = write(fx.local("rated.bin"), random(2000000, 8));
        // At 2 MB/s the 2000000-byte file takes about 1 s each way, so an end before 800 ms would
        // mean the limit was ignored.
        client.setMaxRate(16000); // 2 MB/s
        for (boolean up : new boolean[] {true, false}) {
            long started = System.currentTimeMillis();
            TransferMonitor m = up ? client.upload(f) : client.download("rated.bin", fx.local("in").getPath());
            double speed = 0;
            while (!m.isFinished()) {
                Thread.sleep(50);
                // The highest speed seen while polling every 50 ms must be positive, so the
                // monitor reports speed during an HTTP transfer.
                speed = Math.max(speed, m.getSpeed());
            }
            assertFalse(m.hasError(), m.getMessage());
            assertTrue(System.currentTimeMillis() - started > 800, "took " + (System.currentTimeMillis() - started));
            assertTrue(speed > 0);
        }
        assertSame(f, fx.local("in/rated.bin"));
    }

    @Test
    void worksOnRemoteFilesAndFolders() throws Exception {
        FileCatalystClient client = fx.client(1);
        client.printDirectory();
        client.makeDirectory("docs");
        client.changeDirectory("docs");
        client.makeDirectory("old");
        client.removeDirectory("old");
        assertFalse(fx.remote("docs/old").exists());
        write(fx.remote("docs/a.txt"), "hello".getBytes());
        write(fx.remote("docs/b.bin"), new byte[7]);
        fx.remote("docs/in").mkdir();
        assertTrue(client.fileExists("a.txt"));
        assertFalse(client.fileExists("none.txt"));
        assertEquals(5, client.getFileSize("a.txt"));
        client.renameFile("a.txt", "c.txt");
        assertTrue(fx.remote("docs/c.txt").isFile());
        EntryList all = client.listRemoteFiles();
        // The folder in is listed before the files, and the renamed file appears under its new
        // name.
        assertEquals("[in, b.bin, c.txt]", names(all));
        assertEquals("[c.txt]", names(client.listRemoteFiles("*.txt")));
        client.deleteFile("b.bin");
        assertFalse(fx.remote("docs/b.bin").exists());
        // resetConnection returns the client to its login folder, where only docs is listed.
        client.resetConnection();
        assertEquals("[docs]", names(client.listRemoteFiles()));
        // files written into folders just made
        for (int i = 0; i < 30; i++) {
            client.makeDirectory("new" + i);
            write(fx.remote("new" + i + "/f.txt"), "f".getBytes());
        }

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Polls for up to 50 × 100 ms, calling printDirectory each time, until the deletion
            // and the last new file have been printed; System.out is restored in the finally even
            // if this fails.
            for (int i = 0; i < 50 && !(printed.toString().contains("DELETED \"docs/b.bin\"")
                    && printed.toString().contains("CREATED \"new29/f.txt\"")); i++) {
                Thread.sleep(100);
                client.printDirectory();
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("CREATED \"docs/\""), printed.toString());
        assertTrue(printed.toString().contains("DELETED \"docs/b.bin\""), printed.toString());
        for (int i = 0; i < 30; i++) {
            // Splitting on the line gives exactly 2 parts only when it was printed once, so each
            // new file is reported neither missed nor twice.
            assertEquals(2, printed.toString().split("CREATED \"new" + i + "/f.txt\"").length, printed.toString());
        }
    }

    static String names(EntryList list) {
        Vector names = new Vector();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getEntry(i).getPath());
        }
        return names.toString();
    }

    @Test
    void tellsWhatTheServerIs() throws Exception {
        FileCatalystClient client = fx.client(1);
        assertEquals("1.0", client.getServerType());
        assertTrue(client.isFileCatalystServer());
        assertTrue(client.isFileCatalystTcpOnly());
        assertEquals("UNIX Type: Apache FtpServer", client.testUploadBandwidth());
        assertEquals(1024, client.getWindowSize());
        assertTrue(client.measureWriteSpeed(fx.local("speed.bin"), 4000000, 2000) > 0);
        client.disconnect();
        // Once disconnected, server queries throw CodedException.
        assertThrows(CodedException.class, () -> client.getServerType());

        // an FTP server without the extension commands
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(StandIn.freePort());
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(StandIn.USER);
        user.setPassword(StandIn.PASSWORD);
        user.setHomeDirectory(fx.local.getPath());
        factory.getUserManager().save(user);
        FtpServer plain = factory.createServer();
        plain.start();
        try {
            FileCatalystClient other = new FileCatalystClient("127.0.0.1", listener.getPort());
            other.connect();
            other.login(StandIn.USER, StandIn.PASSWORD);
            assertFalse(other.isFileCatalystServer());
        } finally {
            plain.stop();
        }
    }

    @Test
    void measuresUdpBandwidthBothWays() throws Exception {
        // a link of 500 Kbps: more than 20% of the datagrams are lost above about 625 Kbps
        fx.standIn.server.setUdpLink(500);
        try {
            // each way takes a minute, so both run at once, in sessions of their own
            FileCatalystClient client = fx.client(4);
            // The download result comes back through a one-element array; an exception stores -1,
            // which fails the range check.
            int[] down = new int[1];
            Thread downward = new Thread(() -> {
                try {
                    down[0] = fx.client(4).testDownloadBandwidth();
                } catch (Exception e) {
                    down[0] = -1;
                }
            });
            downward.start();
            int up = client.testUploadBandwidthMode();
            downward.join();
            // Both ways must measure above the 500 Kbps link but below 768, beyond the 625 at
            // which 20% loss sets in: 500 / 625 = 0.8.
            assertTrue(up > 500 && up < 768, "upload " + up);
            assertTrue(down[0] > 500 && down[0] < 768, "download " + down[0]);
        } finally {
            fx.standIn.server.setUdpLink(0);
        }
    }

    @Test
    void theExampleUploadsItsFile() throws Exception {
        File f = write(fx.local("example.bin"), random(300000, 7));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // main takes host, port, user, password and the file to upload, in that order.
            FileCatalystClient.main(new String[] {"127.0.0.1", "" + fx.standIn.port(), StandIn.USER, StandIn.PASSWORD, f.getPath()});
        } finally {
            System.setOut(out);
        }
        assertSame(f, fx.remote("example.bin"));
        // (?s) lets .* cross lines; the output must begin with a number, a space and a percentage.
        assertTrue(printed.toString().matches("(?s)[0-9.]+ \\d+%.*"), printed.toString());
    }

    @Test
    void comparesLocalAndRemoteChecksums() throws Exception {
        FileCatalystClient client = fx.client(1);
        File local = write(fx.local("same.bin"), random(100000, 5));
        write(fx.remote("same.bin"), Files.readAllBytes(local.toPath()));
        // The remote checksum has the same format as FileUtils.fileHash, so the two compare as
        // strings.
        assertEquals(unlimited.util.FileUtils.fileHash(local), client.getRemoteChecksum("same.bin"));
        assertTrue(client.isFileInSync(local, "same.bin"));
        // Every isFileInSync overload agrees on identical files, including one with a callback
        // returning false and one with 0 and null.
        assertTrue(client.isFileInSync(local, "same.bin", 4096));
        assertTrue(client.isFileInSync(local, "same.bin", () -> false));
        assertTrue(client.isFileInSync(local, "same.bin", 0, null));

        write(fx.remote("same.bin"), random(100000, 6));
        // After the remote copy is overwritten with other random bytes, the files differ.
        assertFalse(client.isFileInSync(local, "same.bin"));
        // A missing local file raises IOException, a missing remote one CodedException.
        assertThrows(IOException.class, () -> client.isFileInSync(fx.local("none.bin"), "same.bin"));
        assertThrows(CodedException.class, () -> client.getRemoteChecksum("none.bin"));
    }
}
