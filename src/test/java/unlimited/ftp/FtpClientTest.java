package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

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
