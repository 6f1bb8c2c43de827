package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unlimited.fc.client.api.EntryList;
import unlimited.fc.core.CodedException;
import unlimited.util.DirListingParser;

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

    @Test
    void countsEveryByteOfSeveralStreams() throws Exception {
        byte[] data = new byte[1000000];
        new Random(1).nextBytes(data);
        Files.write(new File(standIn.root, "f.bin").toPath(), data);
        File local = File.createTempFile("streams", ".bin");
        client.setThreadCount(3);
        // the stream threads add up one count, which the server's completion test reads too
        for (int i = 0; i < 100; i++) {
            client.resetTransferState();
            client.downloadFileSegmented(local.getPath(), "f.bin", 0, 0, data.length, 3, 2048000, 1006, 1);
            assertEquals(data.length, client.getStartTime());
        }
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
    void resetSaysConnectionReset() throws Exception {
        standIn.restart();
        CodedException e = assertThrows(CodedException.class,
                () -> client.control.sendAndExpect("NOOP", new String[] {"200"}));
        assertTrue(e.getMessage().toLowerCase().contains("connection reset"), e.getMessage());
    }
}
