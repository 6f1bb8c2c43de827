/*
 * Tests FtpClient and its helpers against a fresh StandIn server, logged in before each test. It
 * covers byte counting across download streams, listing parsing, a dropped control connection,
 * ChannelReceiver and FileReceiver failures, and the rate-limited datagram channel's byte count.
 * Tests that need no server still get one from start.
 */
package unlimited.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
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
            // The count must equal the file size exactly, neither short nor doubled.
            assertEquals(data.length, client.getTransferredBytes());
        }
    }

    @Test
    void ownersWithDashesParse() {
        // Both the month-name and the year-month-day date forms must parse, with www-data as both
        // owner and group.
        EntryList list = DirListingParser.parseListings(new String[] {
                "-rw-r--r-- 1 www-data www-data 1024 Jan 05 12:30 a.txt",
                "-rw-r--r-- 1 www-data www-data 7 2020-01-05 12:30 b.txt"});
        assertEquals(2, list.size());
        assertEquals(1024, list.getEntry(0).getSize());
        assertEquals("b.txt", list.getEntry(1).getPath());
    }

    @Test
    void resetSaysConnectionReset() throws Exception {
        // Restarting the server drops the logged-in control connection, so the next command fails.
        standIn.restart();
        CodedException e = assertThrows(CodedException.class,
                () -> client.control.sendAndExpect("NOOP", new String[] {"200"}));
        // The message is lower-cased so any capitalisation of the reset text passes.
        assertTrue(e.getMessage().toLowerCase().contains("connection reset"), e.getMessage());
    }

    static ByteBuffer block(long pos, int length) {
        // Each block is a position as a long, a length as an int, then that many zero bytes: 8 + 4
        // + length bytes.
        return ByteBuffer.allocate(12 + length).putLong(pos).putInt(length).put(new byte[length]).flip();
    }

    @Test
    void blockingStreamsKeepWhatEveryStreamReceived() throws Exception {
        File out = File.createTempFile("channels", ".bin");
        try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            SocketChannel[] senders = new SocketChannel[2];
            SocketChannel[] receivers = new SocketChannel[2];
            for (int i = 0; i < 2; i++) {
                senders[i] = SocketChannel.open(server.getLocalAddress());
                receivers[i] = server.accept();
            }
            // Stream 0 sends blocks at 0 and 40960, and stream 1 sends one at 81920 before its bad
            // block at 122880.
            senders[0].write(block(0, 100));
            senders[0].write(block(40960, 100));
            senders[1].write(block(81920, 100));
            // a compressed block whose bytes do not inflate
            byte[] garbage = new byte[16];
            Arrays.fill(garbage, (byte) 0xff);
            // An 8-byte position, three ints and the 16 bytes make 8 + 4 + 4 + 4 + 16 = 36.
            senders[1].write(ByteBuffer.allocate(36).putLong(122880).putInt(Integer.MAX_VALUE).putInt(100).putInt(16).put(garbage).flip());
            // Closing the senders ends every stream, so run returns instead of waiting for more
            // data.
            for (SocketChannel s : senders) {
                s.close();
            }
            ChannelReceiver receiver = new ChannelReceiver(new RandomAccessFile(out, "rw").getChannel(), receivers, 200000);
            receiver.setBlockingReads(true);
            receiver.run();
            // The bad block makes the receiver fail, and the file is then cut to the lower of the
            // two stream positions.
            assertTrue(receiver.isFailed(), "failed");
            // cut back to the block each stream was at: 40960 and 122880
            assertEquals(40960, out.length());
        }
    }

    @Test
    void receiverEndsOnAnErrorWithoutAMessage() throws Exception {
        File out = File.createTempFile("receiver", ".bin");
        // The stream throws an IOException with no message on its first read.
        FileReceiver receiver = new FileReceiver(out.getPath(), new BufferedInputStream(new InputStream() {
            public int read() throws IOException {
                throw new IOException();
            }
        }), 10);
        receiver.run();
        // Even so, the receiver must end, marked both finished and failed.
        assertTrue(receiver.isFinished());
        assertTrue(receiver.isFailed(), "failed");
    }

    @Test
    void rateLimitCountsTheBytesSent() throws Exception {
        try (DatagramChannel target = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
            RateLimitedDatagramChannel channel = new RateLimitedDatagramChannel(DatagramChannel.open(), 1000);
            // The buffer's limit is 10, so only 10 of its 65536 bytes are sent and counted.
            channel.send(ByteBuffer.allocate(65536).limit(10), target.getLocalAddress());
            assertTrue(channel.bytesSent < 100, "" + channel.bytesSent);
            channel.close();
        }
    }

    @Test
    void listingLinesThatDoNotFitAreSkippedOrRead() {
        // a year-month-day date has no month name
        assertFalse(DirListingParser.matchesUnixLine("-rw-r--r-- 1 www-data www-data 7 2020-01-05 12:30 b.txt", "*"));
        // a described folder at the top level
        EntryList list = DirListingParser.parseListings(new String[] {
                "-rw-r--r-- 1 u g 0 Jan 05 12:30 docs_.docteraX.txt"});
        // The ...X.txt name at the top level must be read as the folder docs/.
        assertEquals("docs/", list.getEntry(0).getPath());
        // a DOS listing in a locale without AM/PM markers
        java.util.Locale locale = java.util.Locale.getDefault();
        // GERMANY is set so the default locale has no AM/PM markers, and the old default is
        // restored in finally for later tests.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            list = DirListingParser.parseListings(new String[] {"01-05-20  03:45PM                 1024 a.txt"});
            java.util.Calendar date = java.util.Calendar.getInstance();
            date.setTimeInMillis(list.getEntry(0).getModifiedTime());
            // The two-digit year 20 must come out as 2020.
            assertEquals(2020, date.get(java.util.Calendar.YEAR));
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}
