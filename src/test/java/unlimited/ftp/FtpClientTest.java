package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unlimited.fc.client.api.EntryList;
import unlimited.fc.core.CodedException;
import unlimited.util.DirListingParser;
import unlimited.util.FileUtils;

class FtpClientTest {

    StandIn standIn;
    FtpClient client;

    @BeforeEach
    void start() throws Exception {
        standIn = new StandIn(false);
        client = standIn.login();
    }

    @AfterEach
    void stop() {
        standIn.close();
    }

    File remote(String name) {
        return new File(standIn.root, name);
    }

    @Test
    void loginChecksThePassword() throws Exception {
        FtpClient other = FtpClient.connect("127.0.0.1", standIn.port(), false, StandIn.LOGGER, 10000);
        CodedException e = assertThrows(CodedException.class, () -> other.login(StandIn.USER, "wrong"));
        assertEquals(530, e.getErrorCode());
        assertEquals("Authentication failed.", e.getMessage());
        assertTrue(client.isConnected());
        client.disconnect();
        assertFalse(client.isConnected());
    }

    @Test
    void loginOverTls() throws Exception {
        try (StandIn tls = new StandIn(true)) {
            Files.write(new File(tls.root, "t.txt").toPath(), "tls".getBytes());
            FtpClient secure = FtpClient.connect("127.0.0.1", tls.port(), true, StandIn.LOGGER, 10000);
            secure.login(StandIn.USER, StandIn.PASSWORD);
            assertEquals("3", secure.getFileSize("t.txt"));
            secure.disconnect();
        }
    }

    @Test
    void directoriesAndFiles() throws Exception {
        client.makeDirectory("docs");
        client.changeDirectory("docs");
        assertEquals("/docs", client.getCurrentDirectory());
        client.makeDirectory("inner");
        client.changeDirectory("inner");
        client.changeToParentDirectory();
        assertEquals("/docs", client.getCurrentDirectory());
        client.removeDirectory("inner");
        assertFalse(remote("docs/inner").exists());

        Files.write(remote("docs/a.txt").toPath(), "hello".getBytes());
        assertTrue(client.isDirectory("a.txt"));
        assertTrue(client.isDirectory("/docs"));
        assertFalse(client.isDirectory("none.txt"));
        assertEquals("5", client.getFileSize("a.txt"));
        assertEquals("5", client.querySize("/docs/a.txt", false));
        assertThrows(CodedException.class, () -> client.getFileSize("none.txt"));

        client.renameFile("a.txt", "b.txt");
        assertTrue(remote("docs/b.txt").exists());
        client.makeFile("empty.txt");
        assertEquals(0, remote("docs/empty.txt").length());
        client.setModifiedTime("b.txt", new Date(1000000000000L));
        assertEquals(1000000000000L, remote("docs/b.txt").lastModified());
        client.sendSiteCommand("chmod 640 \"b.txt\"");
        assertEquals("rw-r-----", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(remote("docs/b.txt").toPath())));
        client.sendSiteCommand("chown root \"b.txt\"");
        client.deleteFile("empty.txt");
        assertFalse(remote("docs/empty.txt").exists());
        assertThrows(CodedException.class, () -> client.deleteFile("empty.txt"));
    }

    @Test
    void readerMayNotWrite() throws Exception {
        FtpClient reader = FtpClient.connect("127.0.0.1", standIn.port(), false, StandIn.LOGGER, 10000);
        reader.login("reader", StandIn.PASSWORD);
        assertThrows(CodedException.class, () -> reader.makeFile("x.txt"));
        assertThrows(CodedException.class, () -> reader.sendSiteCommand("chmod 600 \"x.txt\""));
        assertFalse(reader.checkStoreAllowed());
        assertTrue(client.checkStoreAllowed());
        assertTrue(reader.checkRetrieveAllowed());
    }

    @Test
    void listsWithAndWithoutAFilter() throws Exception {
        remote("sub").mkdir();
        Files.write(remote("a.txt").toPath(), new byte[12]);
        Files.write(remote("b.bin").toPath(), new byte[3]);
        EntryList all = client.listFiles("", true, null);
        assertEquals(3, all.size());
        assertTrue(all.getEntry(0).isDirectory());
        assertEquals("sub", all.getEntry(0).getPath());
        EntryList txt = client.listFilesFiltered("", true, null, "*.txt");
        assertEquals(1, txt.size());
        assertEquals("a.txt", txt.getEntry(0).getPath());
        assertEquals(12, txt.getEntry(0).getSize());
        assertEquals(2, client.listFiles("/", false, null).size());
    }

    @Test
    void ownersWithDashesParse() {
        EntryList list = DirListingParser.parseListings(new String[] {
                "-rw-r--r-- 1 www-data www-data 1024 Jan 05 12:30 a.txt",
                "-rw-r--r-- 1 www-data www-data 7 2020-01-05 12:30 b.txt"});
        assertEquals(2, list.size());
        assertEquals(1024, list.getEntry(0).getSize());
        assertEquals("b.txt", list.getEntry(1).getPath());
    }

    @Test
    void reportsEventsAfterFilesChange() throws Exception {
        client.getEvents(1000);
        Files.write(remote("new.txt").toPath(), "abc".getBytes());
        client.makeDirectory("dir");
        ArrayList events = new ArrayList();
        for (int i = 0; i < 50 && events.size() < 2; i++) {
            Thread.sleep(100);
            events.addAll(client.getEvents(1000));
        }
        String text = events.toString();
        assertTrue(text.contains("CREATED \"new.txt\""), text);
        assertTrue(text.contains("CREATED \"dir/\""), text);
    }

    @Test
    void checksumsEqualTheLocalHashes() throws Exception {
        byte[] data = new byte[100000];
        new java.util.Random(1).nextBytes(data);
        Files.write(remote("data.bin").toPath(), data);
        File local = File.createTempFile("data", ".bin");
        Files.write(local.toPath(), data);
        assertEquals(FileUtils.fileHash(local), client.getMd5("data.bin"));
        assertEquals(FileUtils.rangeHash(local, 1000, 5000), client.rangeMd5("data.bin", 1000, 5000));
        assertThrows(CodedException.class, () -> client.getMd5("none.bin"));
    }

    @Test
    void tellsWhatServerItIs() throws Exception {
        assertTrue(client.getServerName().toLowerCase().contains("stand-in"));
        assertEquals("1.0", client.getServerVersion());
        assertEquals("UNIX Type: Apache FtpServer", client.getSystemType());
        assertTrue(client.isFileCatalystServer());
        assertFalse(client.isFtpOnlyServer());
        assertEquals(1024, client.getMaxBlockSize());
        client.checkServerFeatures();
        client.configureAckMode();
    }

    @Test
    void reconnectsAfterTheServerDropsTheConnection() throws Exception {
        remote("keep").mkdir();
        client.changeDirectory("keep");
        assertFalse(client.checkConnection());
        standIn.restart();
        assertThrows(IOException.class, () -> client.checkConnection());
        client.reconnect();
        assertFalse(client.checkConnection());
        assertEquals("/keep", client.getCurrentDirectory());
    }

    @Test
    void resetSaysConnectionReset() throws Exception {
        standIn.restart();
        CodedException e = assertThrows(CodedException.class,
                () -> client.control.sendAndExpect("NOOP", new String[] {"200"}));
        assertTrue(e.getMessage().toLowerCase().contains("connection reset"), e.getMessage());
    }
}
