/*
 * Receives a file sent as forward-error-corrected UDP datagrams and writes each decoded block into
 * a file channel. initialize must run before run: it opens the socket, sizes the per-block tables
 * and creates the DecoderPool. run reads datagrams, decrypts them when a key is set, and passes
 * them to parsePacket. parsePacket binds each block number to a decoder slot and feeds payloads
 * in; once a block decodes, it acks the sender, queues a BlockWriter on the shared WorkQueue and
 * discards the block. When the loop ends, run waits for writers, truncates the file at the first
 * unwritten block, closes the channel and socket, and notifies observers.
 */
package unlimited.codec;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Observable;

import unlimited.fc.core.DecoderPool;
import unlimited.fc.crypto.AesCipher;
import unlimited.ftp.TransferMonitor;
import unlimited.util.WorkQueue;

/**
 * UDP file and stream receiver.
 *
 */
public class UdpFileReceiver extends Observable implements Runnable, TransferMonitor {

    static boolean legacyFlag = false;

    boolean debug = false;
    /**
     * Milliseconds of consecutive receive timeouts tolerated before run marks the transfer failed.
     */
    private int timeout = 60000;
    private int port = -1;
    private int ratio = 7;
    private DecoderPool decoder = null;
    int numBlocks = 0;
    private OutputStream output = null;
    private FileChannel fileChannel = null;
    private long fileSize;
    private int symbolSize = 1024;
    private int headerSize = 4;
    private int blockSize = 10240;
    private DatagramSocket socket = null;
    private DatagramChannel dc = null;
    private boolean wasStopped;
    private boolean completed = false;
    private boolean reportProgress = false;
    private boolean fileClosed = false;
    private boolean[] blockDone = null;
    private int[] blockLosses = null;
    private boolean configured = false;
    private boolean wasFailed;
    private boolean complete = false;
    private boolean stopRequested = false;
    private boolean failed = false;
    private boolean stopped = false;
    private long bytesWritten = 0;
    private long validPackets = 0;
    private long corruptPackets = 0;
    private long invalidLengthPackets = 0;
    private long droppedBytes = 0;
    private long fileOffset = 0;
    private long[] blockReceived = null;
    int wastedPackets = 0;
    long startTime = 0;
    long endTime = 0;
    /**
     * The pool holds extraFactor + 1 decoders, and this value also scales the cap in
     * estimateBufferedBytes.
     */
    int extraFactor = 1;
    private int mode;
    private int[] blockIds = null;
    private boolean running;
    private String errorMessage;
    private Socket tcpSocket = null;
    AesCipher keyCipher = null;
    InetAddress remoteAddress = null;
    int remotePort = -1;
    private boolean timedOut;
    private String fileName;
    private int sourceId = 0;
    long bytesReceived = 0;
    long lastRateTime = 0;
    /**
     * Bytes received since the last getCurrentRate call, which resets it.
     */
    long intervalBytes = 0;
    int peakRate = 0;
    WorkQueue workQueue = null;
    int discardCount = 0;
    byte[] payloadBuffer = null;
    int[][] blockPacketHistory = null;
    int[] recentSlots = null;
    int spare = 0;
    int lostPackets = 0;

    /**
     * Writes start at offset 0 of the stream's channel, and pOutput must be a FileOutputStream or
     * the cast throws ClassCastException. Port -1 lets openSocket bind any free port.
     */
    public UdpFileReceiver(OutputStream pOutput, long pFileSize) {
        super();
        fileSize = pFileSize;
        output = pOutput;
        fileChannel = ((FileOutputStream) pOutput).getChannel();
        port = -1;
    }

    public UdpFileReceiver(OutputStream pOutput, long pFileSize, int pPort) {
        super();
        fileSize = pFileSize;
        output = pOutput;
        fileChannel = ((FileOutputStream) pOutput).getChannel();
        port = pPort;
    }

    public UdpFileReceiver(OutputStream pOutput,
            long pFileSize,
            int pPort,
            int pBlockSize,
            int pSymbolSize) {
        super();
        fileSize = pFileSize;
        port = pPort;
        output = pOutput;
        fileChannel = ((FileOutputStream) pOutput).getChannel();
        blockSize = pBlockSize;
        symbolSize = pSymbolSize;
    }

    /**
     * Unlike the stream constructors, block offsets begin at the channel's current size, so data
     * lands after existing content. If the size cannot be read, writing starts at 0.
     */
    public UdpFileReceiver(FileChannel pChannel,
            long pFileSize,
            int pPort,
            int pBlockSize,
            int pSymbolSize) {
        super();
        fileSize = pFileSize;
        port = pPort;
        fileChannel = pChannel;
        blockSize = pBlockSize;
        try {
            fileOffset = pChannel.size();
        } catch (IOException ex) {
            fileOffset = 0;
        }
        symbolSize = pSymbolSize;
    }

    /**
     * The one-second socket timeout makes receive return regularly, so run can recheck its stop,
     * failure and completion flags and add up silent time. port is then updated to the port
     * actually bound.
     */
    private void openSocket() throws IOException {
        if (port == -1) {
            socket = new DatagramSocket();
        } else {
            socket = new DatagramSocket(port);
        }
        socket.setReceiveBufferSize(8192000);
        socket.setSoTimeout(1000);
        port = socket.getLocalPort();
    }

    /**
     * Create a decoder session.
     * @param pCompressMode
     * @return
     */
    public boolean initialize(String pCompressMode) throws IOException,
            FecException {

        // open the socket
        openSocket();

        // Ceiling division: fileSize 25000 with blockSize 10240 gives 2 with remainder 4520, so 3
        // blocks.
        numBlocks = (int) (fileSize / blockSize);
        if (fileSize % blockSize != 0) {
            numBlocks++;
        }
        // Each entry of blockIds holds -1 for no decoder yet, 0 for decoded and discarded, or n >
        // 0 for decoder slot n - 1. The extra last entry holds the most recently decoded block
        // number.
        blockIds = new int[numBlocks + 1];
        Arrays.fill(blockIds, -1);
        blockReceived = new long[numBlocks];
        blockLosses = new int[numBlocks];
        blockPacketHistory = new int[numBlocks][3];
        recentSlots = new int[numBlocks];

        blockDone = new boolean[numBlocks];
        decoder = new DecoderPool(extraFactor + 1,
                blockSize,
                symbolSize, ratio);

        // Reused for every packet's payload, so its length fixes how many payload bytes each
        // format reads.
        payloadBuffer = new byte[symbolSize];
        configured = true;
        return configured;
    }

    /**
     * Every received datagram is passed whole through this cipher before parsing.
     */
    public void setKey(byte[] keyBytes) throws NoSuchAlgorithmException {
        keyCipher = new AesCipher(keyBytes, 1);
    }

    /**
     * Counts lost packets of a block from the gap between the value carried
     * in the packet header and the last value recorded for the block.
     * @param blockId
     * @param dropCount
     */
    private void updateLossStats(int blockId, int dropCount) {

        // Out-of-range block numbers and negative counter values are ignored.
        if (blockId < 0 || blockId >= numBlocks || dropCount < 0
                || dropCount % 3 >= recentSlots.length) {
            return;
        }
        // Gaps of up to 3 count nothing. With a last recorded value of 10 and a header value of
        // 15, 15 - 10 - 3 = 2 lost packets are added to the block and to the total. The new value
        // is stored either way.
        if (dropCount - blockPacketHistory[blockId][recentSlots[dropCount % 3]] > 3) {
            int delta = dropCount - blockPacketHistory[blockId][recentSlots[dropCount % 3]] - 3;
            blockLosses[blockId] += delta;
            lostPackets += delta;
        }
        blockPacketHistory[blockId][recentSlots[dropCount % 3]] = dropCount;
    }

    private void processPacket(byte[] data) {
        parsePacket(data, data.length);
    }

    /**
     * Packet format check + handling.
     * @param data
     * @param len
     */
    private void parsePacket(byte[] data, int len) {

        // ByteBuffer defaults to big-endian, so each integer is read most significant byte first.
        ByteBuffer packet = ByteBuffer.wrap(data, 0, len);
        int esi = 0;
        int sbn = -1;
        int t1 = 0;
        int t2 = 0;
        int sid = 0;
        boolean isValid = false;
        boolean legacyMode = false;

        // Counted before validation, so the rates include discarded and malformed datagrams.
        intervalBytes += len;
        bytesReceived += len;

        try {
            // An exact length selects the untagged format: a 4-byte block number, a 4-byte symbol
            // index, then the payload. With the defaults that is 1024 + 4 + 4 = 1032 bytes.
            if (len == symbolSize + headerSize + 4) {

                isValid = true;
                sbn = packet.getInt();
                esi = packet.getInt();
                packet.get(payloadBuffer);
            } else {

                // Any other length is read as the tagged format: a type byte, source id and block
                // number, then for type 1 a loss counter, then the symbol index and payload. Other
                // type bytes leave the packet invalid.
                legacyMode = true;
                switch (packet.get()) {

                    case 0:
                        isValid = true;
                        sid = packet.getInt();
                        sbn = packet.getInt();
                        esi = packet.getInt();
                        packet.get(payloadBuffer);
                        break;
                    case 1:
                        isValid = true;
                        sid = packet.getInt();
                        sbn = packet.getInt();
                        updateLossStats(sbn, packet.getInt());
                        esi = packet.getInt();
                        packet.get(payloadBuffer);
                        break;
                }
            }
        } catch (Exception ex) {
            // A datagram too short for its format underflows the buffer and ends up here as
            // invalid.
            isValid = false;
        }

        // Incremented for every datagram that reaches this point, valid or not.
        validPackets++;

        if (!isValid) {
            wastedPackets++;
        } else if (legacyMode && sid != getSourceId()) {
            // Only tagged packets carry a source id, so only they can be rejected for a mismatch.
            wastedPackets++;
        } else if (sbn < 0 || sbn >= numBlocks || 0 == blockIds[sbn]) {

            // Blocks already discarded (0) or out of range take no more packets.
            wastedPackets++;
        } else {

            int packetIndex = -1;

            if (-1 == blockIds[sbn]) {

                // No block, get a source block, set block ID.

                try {

                    // A return of -1 means the pool has no free slot. The block stays at -1 so a
                    // later packet retries, and this packet counts as wasted.
                    packetIndex = decoder.acquireDecoder(sbn);

                    if (-1 != packetIndex) {
                        blockIds[sbn] = packetIndex + 1;
                    }

                } catch (FecException ex) {
                    System.out.println(ex.getMessage());
                    packetIndex = -1;
                }

            } else {

                // Stored values are slot + 1 so that 0 can mean discarded.
                packetIndex = blockIds[sbn] - 1;
            }

            // Decoder acquired, forward packet

            if (-1 != packetIndex) {

                try {
                    // Rejections by the pool are ignored, yet the packet still counts in
                    // blockReceived.
                    decoder.addRcvPacket(packetIndex, sbn, esi, payloadBuffer);
                } catch (FecException ex) {
                }

                blockReceived[sbn]++;
                // Check for source block sbn,then enqueue writer.

                boolean decodable = false;
                try {
                    // A failed check leaves decodable false, so the block keeps taking packets.
                    decodable = decoder.doneDecoding(packetIndex, sbn);
                } catch (FecException ex) {
                    System.out.println("Rcv enough " + ex.getMessage());
                }

                if (decodable) {

                    sendAck(sbn);
                    // Records the block in the trailing entry read by getLastBlockId before
                    // observers are notified.
                    int last = blockIds.length - 1;
                    blockIds[last] = sbn;
                    notifyChange();

                    if (debug) {
                        System.out.println(getStatistics());
                    }

                    // The slot index is passed as BlockWriter's source id. The writer reads the
                    // decoded block from that slot and releases it afterwards.
                    workQueue.execute(new BlockWriter(packetIndex, sbn, decoder));

                    // A decoded block takes no more packets. Completion is driven by discardBlock()
                    // calls, not by writing: the loop ends only after discardBlock() has run
                    // numBlocks times, and repeat calls for the same block count too.
                    discardBlock(sbn);
                    complete = allBlocksDone();
                    if (debug) {
                        System.out.println("pending complete: " + complete);
                    }
                    if (complete) {
                    }
                }
            } else {

                // No decoder
                wastedPackets++;
            }
        }
        Object dummyRefToAvoidWarnings = null;
    }

    /**
     * Wait for packets. Manage writers.
     */
    public void run() {
        // Without a successful initialize, run returns at once.
        if (configured) {

            workQueue = WorkQueue.getDefaultInstance();
            running = true;
            long errorTime = 0;
            long lastTime = 0;
            lastRateTime = System.currentTimeMillis();

            // Sized for the expected datagram plus 32 bytes. With a cipher, the size is padded up
            // to whole cipher blocks: 1064 with a block size of 16 becomes 1072, and an exact
            // multiple gains one full extra block.
            int packetSize = symbolSize + headerSize + 4 + 32;
            if (keyCipher != null) {
                packetSize += keyCipher.getBlockSize() - (packetSize % keyCipher.getBlockSize());
            }
            byte[] rcvData = new byte[packetSize];
            DatagramPacket packet = new DatagramPacket(rcvData, rcvData.length);

            // The loop ends on completion, on setStopped(true), or on failure set by timeouts,
            // setFailed or a writer error.
            while (!complete && !stopRequested && !failed) {

                try {

                    lastTime = System.currentTimeMillis();
                    socket.receive(packet);
                    // Resetting here means only consecutive silent intervals count toward timeout.
                    errorTime = 0;

                    // The first sender's address and port are kept as the target for every ack.
                    if (remotePort == -1) {

                        // grab remote address so that ACKs can be sent
                        InetSocketAddress addr2 = (InetSocketAddress) packet.getSocketAddress();
                        remotePort = addr2.getPort();
                        remoteAddress = addr2.getAddress();
                    }

                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                    }

                    if (keyCipher != null) {
                        int len = packet.getLength();
                        byte[] source = packet.getData();
                        // Copies exactly the received length, so the cipher never sees leftover
                        // bytes from an earlier, longer datagram.
                        byte[] data = new byte[len];
                        System.arraycopy(source, 0, data, 0, len);

                        processPacket(keyCipher.process(data));

                    } else {
                        parsePacket(packet.getData(), packet.getLength());
                    }


                } catch (SocketTimeoutException ex) {
                    // With the one-second socket timeout, each silent receive adds about a second,
                    // so the default 60000 fails the transfer after about a minute without data.
                    // The message tells whether anything had arrived at all.
                    errorTime += System.currentTimeMillis() - lastTime;
                    if (!isStopped() && errorTime > timeout && !isFinished()) {
                        failed = true;
                        if (getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            timedOut = true;
                            errorMessage = "Transfer error, data receive timed out.";
                        }
                    }
                } catch (IOException ex) {

                    errorTime += System.currentTimeMillis() - lastTime;
                    if (!isStopped() && errorTime > timeout && !isFinished()) {
                        failed = true;
                        if (getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            errorMessage = "Transfer error: " + ex.getMessage();
                        }
                    }
                } catch (Exception ex) {
                    // Any other error counts as an invalid length packet, and the loop continues.
                    invalidLengthPackets++;
                    ex.printStackTrace();
                }
            }

            // Writers still at work hold their decoder slot until the block is written, or fail.
            while (complete && !failed && decoder.getTotalReceived() > 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }
            // Locks the channel while truncating and closing. The file is cut at the first block
            // never written: with fileOffset 0, blockSize 10240 and block 2 missing, it is
            // truncated to 20480. Blocks 0 and 1 are kept, and later blocks are dropped even if
            // they were written.
            synchronized (fileChannel) {
                int missing = findMissingBlock();
                if (-1 != missing) {
                    long truncNum = fileOffset + ((long) missing * blockSize);
                    try {
                        if (debug) {
                            System.out.println("truncated to " + truncNum);
                        }
                        fileChannel.truncate(truncNum);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    fileChannel.close();
                    // BlockWriter checks this flag and skips its write once it is set.
                    fileClosed = true;
                    if (debug) {
                        System.out.println("closed file");
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            decoder.releaseAll();
            running = false;
            closeSocket();
            endTime = System.currentTimeMillis();
            if (debug) {
            }
            // isStopped, isFailed and isFinished read these copies, which are set only here at the
            // end of run.
            wasStopped = stopRequested;
            wasFailed = failed;
            completed = complete;
            if (debug) {
                System.out.println(getStatistics());
            }
            notifyChange();
        }
    }

    /**
     * The ack is 8 bytes, the source id then the block number, big-endian. It is sent five times
     * with send errors ignored, since any single UDP datagram may be lost.
     */
    private void sendAck(int sbn) {
        ByteBuffer ack = ByteBuffer.allocate(8);
        ack.putInt(sourceId);
        ack.putInt(sbn);
        ack.flip();
        DatagramPacket packet = new DatagramPacket(ack.array(), ack.capacity(), remoteAddress, remotePort);

        for (int i = 0; i < 5; i++) {
            try {
                socket.send(packet);
            } catch (Exception ex) {
            }
        }

        Object dummyRefToAvoidWarnings = null;
        dummyRefToAvoidWarnings = null;
    }

    public void setReportProgress(boolean report) {
        reportProgress = report;
    }

    /**
     * Returns -1 until the first block decodes.
     */
    public int getLastBlockId() {
        int last = blockIds.length - 1;
        return blockIds[last];
    }

    public long getBlockBytes(int blockId) {
        return blockReceived[blockId];
    }

    public boolean isRunnable() {
        return !stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * True for blocks not yet started and blocks being decoded, false once discarded.
     */
    public boolean hasBlock(int sbn) {
        return 0 != blockIds[sbn];
    }

    /**
     * Each call counts toward completion, even for a block already discarded.
     */
    public void discardBlock(int sbn) {
        blockIds[sbn] = 0;
        discardCount++;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int pTimeout) {
        timeout = pTimeout;
    }

    /**
     * Call only after initialize, which creates the socket.
     */
    public void setSocketTimeout(int millis) {
        try {
            socket.setSoTimeout(millis);
        } catch (SocketException ex) {
        }
    }

    public void setPort(int pPort) {
        port = pPort;
    }

    public void setRatio(int pRatio) {
        ratio = pRatio;
    }

    public int getSymbolSize() {
        return symbolSize;
    }

    public void setSymbolSize(int pSymbolSize) {
        symbolSize = pSymbolSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int pBlockSize) {
        blockSize = pBlockSize;
    }

    public void setStopped(boolean pStop) {
        stopRequested = pStop;
    }

    public void setFailed(boolean pFailed) {
        failed = pFailed;
    }

    public boolean isStopped() {
        return wasStopped;
    }

    public boolean isFinished() {
        return completed;
    }

    public boolean isFailed() {
        return wasFailed;
    }

    public boolean isFileClosed() {
        return fileClosed;
    }

    private void notifyChange() {
        setChanged();
        notifyObservers();
    }

    /**
     * Needed packets is the decoder's last required count times the number of blocks.
     */
    public String getStatistics() {
        String report = "";
        report += "Total valid length packets: " + validPackets + "\n";
        report += "Total invalid length packets: " + invalidLengthPackets + "\n";
        report += "Total corrupt packets: " + corruptPackets + "\n";
        report += "Total wasted packets: " + wastedPackets + "\n";
        report += "Total lost packets: " + lostPackets + "\n";
        report += "Total needed packets: " + (decoder.getLastRequired() * numBlocks) + "\n";
        return report;
    }



    /**
     * Kilobits per second since the first packet: 1,250,000 bytes after 10,000 ms gives 10,000,000
     * / 1000 / 10 = 1000.
     */
    public int getTransferRate() {
        return (int) (((bytesWritten + estimateBufferedBytes()) * 8) / 1000.0 / (double) (getElapsedTime() / 1000.0));
    }

    public int getCurrentRate() {
         // Measures the interval since the previous call, then starts a new interval and may raise
         // the peak.
         int rate = (int) ((intervalBytes * 8) / 1000.0 / ((System.currentTimeMillis() - lastRateTime) / 1000.0));
        lastRateTime = System.currentTimeMillis();
        intervalBytes = 0;
        if (rate > peakRate) {
            peakRate = rate;
        }
        return rate;
    }

    public int getRate() {
        // Counts all received datagram bytes, including headers and discarded packets.
        return (int) ((bytesReceived * 8) / 1000.0 / (double) (getElapsedTime() / 1000.0));
    }

    /**
     * For example, 5,120,000 of 10,240,000 bytes gives 50.
     */
    public int getPercentDone() {
        return (int) ((double) getBytesTransferred() / fileSize * 100.0);
    }

    public long getTotalBytes() {
        return bytesReceived;
    }

    /**
     * Written bytes plus an estimate for blocks still held in decoders, capped at the file size.
     */
    public long getBytesTransferred() {
        long position = bytesWritten + estimateBufferedBytes();
        if (position > getExpectedBytes()) {
            position = getExpectedBytes();
        }
        return position;
    }

    public int getSourceId() {
        return sourceId;
    }

    /**
     * Approximates data held in decoders as received packets times packet size, less 5%. For
     * example, 12 packets of 1028 bytes give 12336 - 616 = 11720, which exceeds 10240 x 1 and is
     * reported as 10240. Returns 0 once the run has finished.
     */
    private long estimateBufferedBytes() {
        long totalSize = 0;

        if (isFinished()) {
            return 0;
        }

        if (decoder != null) {
            totalSize += decoder.getTotalReceived() * (symbolSize + headerSize);
        }
        long spare = (long) (totalSize * 0.05);
        totalSize -= spare;
        if (totalSize > (blockSize * extraFactor)) {
            totalSize = blockSize;
        }
        return totalSize;
    }

    public long getExpectedBytes() {
        return fileSize;
    }

    public void setFileSize(long pFileSize) {
        fileSize = pFileSize;
    }

    public void setHeaderSize(int pHeaderSize) {
        headerSize = pHeaderSize;
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public int getExtraFactor() {
        return extraFactor;
    }

    public void setExtraFactor(int extraFactor) {
        this.extraFactor = extraFactor;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setFinished(boolean pFinish) {
    }

    public long getElapsedTime() {
        return System.currentTimeMillis() - startTime;
    }

    public int getPeakRate() {
        return peakRate;
    }

    public double getRatio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Write a block of source data.
     */
    private class BlockWriter implements Runnable {

        final int blockId;
        final int sourceId;
        final long offset;
        final DecoderPool decoder;
        boolean pending = true;

        /**
         * Create a new BlockWriter.
         * @param pSourceId
         * @param pBlockId
         * @param pDecoder
         */
        public BlockWriter(int pSourceId, int pBlockId, DecoderPool pDecoder) {
            super();
            decoder = pDecoder;
            sourceId = pSourceId;
            blockId = pBlockId;
            // For example, block 3 with blockSize 10240 and fileOffset 0 is written at 30720.
            offset = fileOffset + ((long) blockSize * pBlockId);
            if (debug) {
                System.out.println("Block writer constructor for block id " + pBlockId);
            }
        }

        /**
         * Write a block of decoded data.
         */
        public void run() {

            int length;

            if (debug) {
                System.out.println("starting to write block " + blockId + " at position " + offset);
            }

            // The last block holds only the remainder: fileSize 25000 and blockSize 10240 give
            // 4520 bytes, while an exact multiple gives a full block.
            if (blockId == (numBlocks - 1)) {
                length = (int) (fileSize % (long) blockSize);
                if (length == 0) {
                    length = blockSize;
                }
                // bytesWritten grows before the write, whether or not the write succeeds.
                bytesWritten += length;
            } else {
                length = blockSize;
                bytesWritten += blockSize;
            }

            try {
                // Once run has closed the file the write is skipped, but the slot below is still
                // released.
                if (!fileClosed) {
                    try {
                        ByteBuffer buffer = decoder.getDecodedBlock(sourceId, blockId);
                        // The limit caps the write at length bytes, so the last block adds nothing
                        // past the file end.
                        buffer.limit(length);
                        fileChannel.write(buffer, offset);
                        blockDone[blockId] = true;
                    } catch (IOException ex) {
                        failed = true;
                        errorMessage = ex.getMessage();
                    }
                }
                // The slot is released whether or not the write succeeded.
                UdpFileReceiver.this.decoder.releaseDecoder(sourceId, blockId);
                endTime = System.currentTimeMillis();

                if (debug) {
                    System.out.println("done writing block " + blockId + " of " + (blockDone.length - 1) + " at position " + offset);
                }

            } catch (FecException ex) {
                // A pool failure while reading or releasing marks the whole transfer failed, which
                // ends run's loop.
                failed = true;
                errorMessage = ex.getMessage();
            }
        }
    }

    /**
     * blockIds.length - 1 equals numBlocks, so completion needs that many discardBlock calls.
     */
    private boolean allBlocksDone() {
        return discardCount >= blockIds.length - 1;
    }

    /**
     * Returns the first block never written, or -1 when every block was written; run truncates the
     * file there.
     */
    private int findMissingBlock() {
        int result = -1;
        for (int i = 0; i < blockDone.length; i++) {
            if (!blockDone[i]) {
                result = i;
                break;
            }
        }
        return result;
    }

    public boolean isRunning() {
        return running;
    }

    public long getValidPacketCount() {
        return validPackets;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String pErrorMessage) {
        errorMessage = pErrorMessage;
    }

    public void setSocket(Socket pSocket) {
        tcpSocket = pSocket;
    }

    /**
     * Called by run after the file is closed.
     */
    public void closeSocket() {
        socket.disconnect();
        socket.close();
    }

    /**
     * @return the timedOut
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * @return the fileName
     */
    public String getLabel() {
        return fileName;
    }

    /**
     * @param pFileName the fileName to set
     */
    public void setLabel(String pFileName) {
        fileName = pFileName;
    }

    public void setSourceId(int id) {
        sourceId = id;
    }
}
