/*
 * Exercises the FEC codec from both ends: an encoder emits units with keys, and a decoder pool or
 * a native decoder rebuilds the block once enough arrive. Other tests cover packet buffer
 * compression, full loopback UDP file transfers, plain and encrypted, to a file channel or a
 * stream, and a receiver that gets no data. The native library is loaded once before any test
 * runs.
 */
package unlimited.codec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.fc.codec.BlockTracker;
import unlimited.fc.codec.FecEncoder;
import unlimited.fc.codec.PacketBuffer;
import unlimited.fc.codec.NativeLibraryLoader;
import unlimited.fc.core.DecoderPool;
import unlimited.fc.crypto.AesCipher;
import unlimited.fc.decoder.NativeDecoder;
import unlimited.ftp.UdpPortProbe;

class FecCodecTest {

    @TempDir
    File dir;

    @BeforeAll
    static void loadCodec() {
        NativeLibraryLoader.loadLocalCore2();
    }

    /**
     * Seeded, so each run sees the same bytes; transfer seeds with the size, giving each size its
     * own data.
     */
    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** An encoder over the block, ready to encode */
    static FecEncoder encoderOf(byte[] block, int unitSize, int codecVersion) throws Exception {
        FecEncoder encoder = new FecEncoder(block.length, unitSize, codecVersion);
        // clear() sets the position back to 0 after the put, so the encoder sees the whole block;
        // calculateStaticData runs only once the block is in place.
        encoder.getSourceBuffer().put(block).clear();
        encoder.calculateStaticData();
        return encoder;
    }

    /**
     * Returns one encoded unit and passes its key out through key[0]; the output buffer is copied
     * from position to limit, then rewound so it reads from its start again.
     */
    static byte[] encode(FecEncoder encoder, int[] key) throws Exception {
        key[0] = encoder.encodeGetKey();
        ByteBuffer out = encoder.getOutputBuffer();
        byte[] unit = new byte[out.remaining()];
        out.get(unit);
        out.rewind();
        return unit;
    }

    @Test
    void decoderPoolRebuildsABlockFromAnyNeededUnits() throws Exception {
        byte[] block = random(10000, 1);
        FecEncoder encoder = encoderOf(block, 1024, 6);
        DecoderPool pool = new DecoderPool(1, 10000, 1024, 7);
        int slot = pool.acquireDecoder(5);
        int[] key = new int[1];
        int sent = 0;
        while (!pool.doneDecoding(slot, 5)) {
            byte[] unit = encode(encoder, key);
            // sent++ % 3 != 1 drops units 1, 4, 7 and so on, keeping two of every three; the loop
            // keeps encoding until the slot reports done.
            if (sent++ % 3 != 1) // every third unit is lost
                pool.addRcvPacket(slot, 5, key[0], unit);
        }
        // Decoding finished with exactly the needed count, so the pool counted only the units it
        // was given.
        assertEquals(encoder.getNeededUnits(), pool.getTotalReceived());
        // a complete decoder takes no more units
        assertThrows(FecException.class, () -> pool.addRcvPacket(slot, 5, key[0], encode(encoder, key)));
        ByteBuffer decoded = pool.getDecodedBlock(slot, 5);
        byte[] got = new byte[10000];
        decoded.get(got);
        assertArrayEquals(block, got);

        // the slot is reused for the next block
        pool.releaseDecoder(slot, 5);
        // One unit added for block 6 leaves it unfinished, so the reused slot starts empty rather
        // than keeping block 5's units.
        assertEquals(slot, pool.acquireDecoder(6));
        pool.addRcvPacket(slot, 6, key[0], encode(encoder, key));
        assertFalse(pool.doneDecoding(slot, 6));
        pool.releaseAll();
        encoder.release();
    }

    @Test
    void encodeAddsTheKeyAndFailuresAndReleasesReachTheCaller() throws Exception {
        FecEncoder encoder = encoderOf(random(10000, 5), 1024, 6);
        encoder.encode(); // the unit, then its key
        // encode() writes the 1024-byte unit followed by its 4-byte int key, 1028 bytes in all.
        assertEquals(1024 + 4, encoder.getOutputBuffer().limit());

        DecoderPool pool = new DecoderPool(1, 10000, 1024, 7);
        int slot = pool.acquireDecoder(1);
        int[] key = new int[1];
        pool.addRcvPacket(slot, 1, key[0], encode(encoder, key));
        // too few units to decode
        assertThrows(FecException.class, () -> pool.getDecodedBlock(slot, 1));
        // released on error, a slot starts again from no units
        pool.releaseAll();
        int again = pool.acquireDecoder(2);
        // The loop adds needed minus one units, which leaves the new slot short of decodable.
        for (int i = 1; i < encoder.getNeededUnits(); i++) {
            pool.addRcvPacket(again, 2, key[0], encode(encoder, key));
        }
        assertFalse(pool.doneDecoding(again, 2));
        pool.releaseAll();
        encoder.release();
    }

    @Test
    void reusedBuffersCountAllTheirBlocksAndBadDataFailsToDecode() throws Exception {
        PacketBuffer buffer = new PacketBuffer(40960, 1024);
        // 40960 bytes of zeros in 1024-byte blocks are 40 blocks; compressed they take fewer, and
        // reset brings the count back to all 40.
        buffer.compress(9, 0); // zeros: one block
        assertTrue(buffer.getBlockCount() < 40);
        buffer.reset();
        assertEquals(40, buffer.getBlockCount());

        byte[] garbage = new byte[100];
        Arrays.fill(garbage, (byte) 0xff);
        // 100 bytes of 0xff form no valid compressed data, so decode fails with
        // DataFormatException.
        BlockTracker tracker = new BlockTracker(ByteBuffer.allocate(1024).put(garbage), 100, 1024, 0);
        assertThrows(java.util.zip.DataFormatException.class, tracker::decode);
    }

    @Test
    void nativeDecoderDecodesTheUnitsItIsGiven() throws Exception {
        byte[] block = random(4000, 2);
        FecEncoder encoder = encoderOf(block, 512, 7);
        // The decoder is set up for the same 4000-byte block and 512-byte unit as the encoder, so
        // both must need the same unit count.
        NativeDecoder.initializeAll(4000, 512);
        NativeDecoder decoder = new NativeDecoder(0);
        decoder.initialize(new AlwaysOpenGate());
        assertEquals(encoder.getNeededUnits(), decoder.getNeededEncodingUnits());
        int[] key = new int[1];
        while (!decoder.isDecodable()) {
            byte[] unit = encode(encoder, key);
            // Each packet is 516 bytes: the 512-byte unit, then its key as a 4-byte int, the
            // layout encode() produces.
            decoder.addPacket(ByteBuffer.allocate(516).put(unit).putInt(key[0]).array());
        }
        assertArrayEquals(block, decoder.getSourceBlock());
        decoder.scheduleBlock(4000);
        assertArrayEquals(block, decoder.getBuffer().array());
        decoder.release();
        assertThrows(FecException.class, () -> decoder.addDataPacket(new byte[516]));
        encoder.release();
    }

    void transfer(int size, boolean encrypted, boolean toStream) throws Exception {
        byte[] data = random(size, size);
        File source = new File(dir, "source.bin");
        Files.write(source.toPath(), data);
        File target = new File(dir, "target.bin");
        // Both calls in a test reuse the name, so the previous target is deleted first.
        target.delete();
        byte[] key = encrypted ? AesCipher.generateKey() : null;

        UdpFileReceiver receiver = toStream
                ? new UdpFileReceiver(new FileOutputStream(target), size, -1, 10240, 1024)
                : new UdpFileReceiver(FileChannel.open(target.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE), size, -1, 10240, 1024);
        if (encrypted)
            receiver.setKey(key);
        assertTrue(receiver.initialize(""));
        Thread receiving = new Thread(receiver);
        receiving.start();

        // the receiver acks the source of its first datagram: the sender's ack port
        int ackPort = UdpPortProbe.sendProbe(0, "127.0.0.1", receiver.getPort());
        UdpFileSender sender = new UdpFileSender("127.0.0.1", new RandomAccessFile(source, "r"), size, ackPort, receiver.getPort(), 10240, 1024);
        if (encrypted)
            sender.setKey(key);
        assertTrue(sender.initialize(""));
        Thread sending = new Thread(sender);
        sending.start();

        receiving.join(60000);
        assertTrue(receiver.isFinished(), receiver.getErrorMessage());
        // The receiver can finish before the sender has counted its last bytes, so the count is
        // polled for up to 100 × 50 ms, 5 s.
        for (int i = 0; i < 100 && sender.getBytesTransferred() < size; i++)
            Thread.sleep(50);
        assertEquals(size, sender.getBytesTransferred());
        // setFinished stops the sender thread, which must then end within 10 s without failure.
        sender.setFinished(true);
        sending.join(10000);
        assertFalse(sending.isAlive());
        assertFalse(sender.isFailed(), sender.getErrorMessage());
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    void sendsAFileOverUdp() throws Exception {
        // 204800 is an exact multiple of the 10240 both ends are given; 123457 leaves 577 bytes
        // over, 12 × 10240 being 122880.
        transfer(10240 * 20, false, false);
        transfer(123457, false, true);
    }

    @Test
    void sendsAFileOverUdpEncrypted() throws Exception {
        // Likewise 81920 divides evenly by 10240, while 50001 leaves 9041 bytes after 40960.
        transfer(10240 * 8, true, false);
        transfer(50001, true, true);
    }

    @Test
    void receiverWithoutDataEndsWithItsError() throws Exception {
        UdpFileReceiver receiver = new UdpFileReceiver(new FileOutputStream(new File(dir, "none.bin")), 20000, -1, 10240, 1024);
        // With a 1500 timeout and no sender, the receiver thread ends by itself well inside the 10
        // s join, failed, with nothing written to its file.
        receiver.setTimeout(1500);
        receiver.initialize("");
        Thread receiving = new Thread(receiver);
        receiving.start();
        receiving.join(10000);
        assertFalse(receiving.isAlive());
        assertTrue(receiver.isFailed());
        assertEquals("Transfer error, no data received.  Check firewall.", receiver.getErrorMessage());
        assertEquals(0, new File(dir, "none.bin").length());
    }
}
