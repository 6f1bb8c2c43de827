/*
 * Receives a file upload sent as UDP datagrams, reassembles each fixed-size block in a
 * BlockTracker, and writes finished blocks into a FileChannel after the bytes the channel already
 * held. A caller runs initialize (which sizes the per-block arrays, allocates the buffer pool and
 * binds the socket) before run. run receives datagrams, decrypts them when a key is set, and hands
 * them to handlePacket, which dispatches on the leading type byte: data, retransmission request,
 * block checksum or link check. Completed blocks go onto writeQueue, where a BlockWriter thread
 * verifies and writes them, then records them for observers (TCP mode) or sends a UDP ACK. When
 * receiving ends, the file is truncated at the first unwritten block, closed, and observers are
 * notified.
 */
package unlimited.fc.codec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.fc.core.CodedException;
import unlimited.fc.crypto.AesCipher;
import unlimited.ftp.TransferMonitor;
import unlimited.util.BlockChecksum;
import unlimited.util.BufferPool;
import unlimited.util.DatagramSockets;
import unlimited.util.ElapsedTimer;
import unlimited.util.IntList;
import unlimited.util.WorkQueue;

/**
 * The UDPReceiver class responsible for receiving upload packets from a remote host
 *                                      and tracking the transfer status.
 * 
 */
public class UdpReceiver extends Observable implements Runnable, TransferMonitor {

    static boolean verbose = false;
    int idleCount = 0;
    static final int DEFAULT_TIMEOUT_MS = 5000;
    static final int MAX_TIMEOUT_MS = 60000;
    static final String ANY_ADDRESS = "0.0.0.0";
    boolean debug = false;
    /**
     * Idle limit in milliseconds that run compares against idleSeconds * 1000. It starts at the
     * default and is raised to MAX_TIMEOUT_MS once any datagram arrives. With 5000, the sixth
     * consecutive one-second receive timeout (6000 > 5000) fails the transfer.
     */
    private int timeout = DEFAULT_TIMEOUT_MS;
    /**
     * -1 makes openSocket bind an ephemeral port; openSocket then replaces this with the port
     * actually bound.
     */
    private int port = -1;
    private String bindAddress = ANY_ADDRESS;
    /**
     * Set in initialize to the ceiling of fileSize / blockSize, so a partial final block counts as
     * one block.
     */
    int blockCount = 0;
    private OutputStream output = null;
    private FileChannel fileChannel = null;
    private long fileSize;
    private int packetSize = 1024;
    /**
     * Bytes per block. It is also the size of each pooled buffer and the stride between block
     * offsets in the file.
     */
    private int blockSize = 1024 * 10;
    private DatagramSocket socket = null;
    private DatagramChannel channel = null;
    private boolean wasAborted;
    private boolean allReceived = false;
    private boolean reportProgress = false;
    private boolean fileClosed = false;
    /**
     * Set per block by the writer only after a successful channel write; findFirstUnwritten reads
     * it to choose the truncation point.
     */
    private boolean[] written = null;
    private boolean started = false;
    private boolean failed;
    /**
     * Becomes true once every block has been completed and queued; it ends the receive loop in
     * run.
     */
    private boolean pendingComplete = false;
    private boolean aborted = false;
    private boolean error = false;
    private boolean stopped = false;
    private long goodBytes = 0;
    private long goodPackets = 0;
    private long validPackets = 0;
    private long corruptPackets = 0;
    private long invalidLengthPackets = 0;
    /**
     * Channel size at construction. Every block offset and the final truncation point are added to
     * it, so received data lands after whatever the channel already held.
     */
    private long initialFileSize = 0;
    /**
     * Number of data packets the tracker accepted for each block.
     */
    private long[] blockPacketCounts = null;
    int wastedPackets = 0;
    long startTime = 0;
    long endTime = 0;
    int bufferCount = 1;
    private int retransmitTimeout;
    /**
     * Track the block requests from a client.
     */
    private int[] blockRequests = null;
    /**
     * Last retransmission request number seen per block.
     */
    private int[] lastRequestNumber = null;
    /**
     * Per-block list of missing packet indexes. It is cached on the first TCP-mode retransmission
     * request and handed out once through takeMissingPackets.
     */
    private int[][] missingPackets = null;
    /**
     * Reassembly tracker per block. It is created when the block's first packet (or a
     * retransmission request) arrives and set back to null by the writer after writing.
     */
    private BlockTracker[] blocks = null;
    /**
     * Counts distinct blocks that became complete; isAllBlocksDone compares it with blockCount.
     */
    private int completedBlocks = 0;

    /**
     * Stops a block from being counted and queued twice: later duplicate packets still reach a
     * complete tracker, because the block stays at -1 until it is acknowledged.
     */
    private boolean[] blockDone = null;
    /**
     * FIFO of block numbers written in TCP mode; getFirstPendingBlock consumes it.
     */
    private IntList receivedBlocks = new IntList();
    private boolean running;
    private String errorMessage = "";
    /**
     * Set by setKey. When present, run decrypts every datagram before parsing and pads the receive
     * buffer to the cipher block size.
     */
    AesCipher decoder = null;
    /**
     * Learned from the first datagram run receives. Every ACK, missing list, rate message and
     * link-check echo is sent to this address and remotePort.
     */
    InetAddress remoteAddress = null;
    int remotePort = -1;
    private boolean timedOut;
    private String fileName;
    private int sessionId = 0;
    long totalBytesReceived = 0;
    /**
     * These three fields form the sliding window getCurrentRate uses. handlePacket adds every
     * datagram to rateWindowBytes, and the window resets whenever a new rate is computed.
     */
    volatile long rateWindowStart = 0;
    volatile long rateWindowBytes = 0;
    volatile int currentRate = 0;
    /**
     * Bytes of packets held in blocks that are not yet complete. It grows per accepted packet and
     * shrinks by the block's received bytes on completion; getTransferRate adds it to goodBytes
     * for its in-progress estimate.
     */
    long bufferedBytes = 0;
    int ackedBlockCount = 0;

    byte[] buffer = null;
    int writeCount = 0;
    int lostPackets = 0;
    /**
     * Blocks whose missing packets should be fetched over TCP. addPendingRequest adds to it
     * without duplicates, and drainPendingRequests empties it.
     */
    Vector pendingRequests = new Vector();
    /**
     * Holds bufferCount + 1 buffers of blockSize bytes. A tracker keeps its buffer until the
     * writer releases it. When the pool is empty, packets that would start a new block are dropped
     * as wasted.
     */
    BufferPool bufferPool = null;
    long corruptBytes = 0;
    long expectedPacketCount = 0;
    long lostPacketCount = 0;
    /**
     * Turned on by the first type 3 packet. From then on the writer checks every block against its
     * stored checksum, and a block with no matching checksum fails the transfer.
     */
    boolean integrityCheck = false;
    BlockChecksum integrityChecker = null;
    private int maxRate;
    int blocksWritten = 0;
    /**
     * The receive thread fills writeQueue and this writer drains it, so disk writes never stall
     * packet reception.
     */
    BlockWriter blockWriter = new BlockWriter();
    BlockingQueue<BlockTracker> writeQueue = new LinkedBlockingQueue<BlockTracker>();
    /**
     * A type 4 link-check packet turns this off. That selects UDP ACKs and UDP missing-packet
     * lists instead of observer notifications and the TCP pending list.
     */
    boolean tcpMode = true;//start uploads in TCP mode
    ElapsedTimer clock = new ElapsedTimer();

    /**
     * Runs on a WorkQueue thread. It takes completed trackers from writeQueue, computes each
     * block's file offset and length, optionally verifies the block, writes it, and then reports
     * the block as done.
     */
    private class BlockWriter implements Runnable {

        boolean stopRequested = false;
        int currentBlock = -1;
        long blockOffset;
        boolean active = true;
        boolean blockCompleteFlag = false;//used to flag if block is finished
        Object lock = new Object();
        /**
         * Poll wait in milliseconds. stop shortens it so the loop notices the stop request soon
         * after the queue empties.
         */
        long pollTimeout = 10000;

        public BlockWriter() {
        }

        /**
         * Asks the writer loop to exit once writeQueue is empty, and cuts the poll wait to 10 ms
         * so the exit happens promptly.
         */
        public void stop() {
            stopRequested = true;
            pollTimeout = 10;
            Thread.currentThread().interrupt();

        }

        public void waitFor(long timeout) {
            try {
                Thread.currentThread().join(timeout);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPReceiver.BlockWriter");
            // The loop continues after a stop request until the queue is empty, so blocks queued
            // before run finished are still processed.
            while (!stopRequested || !writeQueue.isEmpty()) {
                BlockTracker writeBlock = null;
                try {
                    // poll returns null on timeout or interruption; the loop then rechecks the
                    // stop flag.
                    writeBlock = writeQueue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    if (debug && stopRequested) {
                        System.out.println("interupted - shutting down.");
                    }
                }
                if (writeBlock != null) {
                    currentBlock = writeBlock.getBlockNumber();
                    // The long casts keep large files from overflowing int. Example:
                    // initialFileSize 1000, blockSize 10240, block 3 gives 1000 + 30720 = 31720.
                    blockOffset = initialFileSize + ((long) blockSize * (long) currentBlock);
                    blockCompleteFlag = writeBlock.isFinished();
                    if (debug) {
                        System.out.println(getSessionId() + ": starting to write block " + currentBlock + " at position " + blockOffset);
                    }
                    //handle last block
                    int writeSize = 0;
                    // Only the final block can be short. Example: fileSize 25000 and blockSize
                    // 10240 give blockCount 3, and the last block writes 25000 % 10240 = 4520
                    // bytes. A zero remainder means the file ends on a block boundary, so the full
                    // block is written.
                    if (currentBlock == blockCount - 1) {
                        //its last block
                        writeSize = (int) (fileSize % blockSize);
                        if (writeSize == 0) {
                            writeSize = blockSize;
                        }
                        goodBytes += writeSize;
                    } else {
                        goodBytes += blockSize;
                        writeSize = blockSize;
                    }

                    // Once run has closed the channel, blocks still dequeued are discarded without
                    // writing, though their trackers are still released below.
                    if (!fileClosed) {
                        try {
                            // Only a block whose completing packet carried the end flag (stored
                            // via setFinished in handlePacket) is decoded before the write.
                            if (blockCompleteFlag) {
                                //decode before writing to disk
                                blocks[currentBlock].decode();
                            }
                            ByteBuffer buf = blocks[currentBlock].getBuffer();
                            // The limit bounds the checksum and the write to the block's real
                            // length, so a short final block does not write the rest of its pooled
                            // buffer.
                            buf.position(0);
                            buf.limit(writeSize);
                            if (integrityCheck) {
                                if (!integrityChecker.matchesBlock(buf, writeSize, currentBlock)) {
                                    throw new IOException("Integrity check failed for block " + currentBlock);
                                }
                            }
                            // Resets position and limit because matchesBlock may have moved them.
                            buf.position(0);
                            buf.limit(writeSize);
                            // A positional write leaves the channel position alone, so blocks can
                            // be written in any order.
                            fileChannel.write(buf, blockOffset);
                            written[(int) currentBlock] = true;//block written
                            // Returns the buffer so a later block can acquire it. Without this the
                            // pool of bufferCount + 1 would drain and every new block would be
                            // dropped.
                            if (bufferPool != null) {
                                bufferPool.release(buf);
                            }
                            // In TCP mode, observers learn about the written block through
                            // receivedBlocks and the last slot of blockRequests. In UDP mode the
                            // sender gets an ACK and the block is marked 0 so later packets for it
                            // are ignored.
                            if (tcpMode) {
                                //last entry holds the running block number
                                blockRequests[blockRequests.length - 1] = currentBlock;
                                receivedBlocks.add(currentBlock);
                                notifyListeners();
                            } else {

                                sendAck(currentBlock);
                                markBlockAcked(currentBlock);

                            }
                            // counted once acked: the receive loop closes the socket when all are
                            blocksWritten++;
                        } catch (Exception ex) {
                            // Any failure, including a checksum mismatch, sets error, which stops
                            // the receive loop. The block stays unwritten, so the final truncation
                            // cuts the file at or before it.
                            error = true;
                            errorMessage = ex.getMessage();
                        }
                    }
                    // Dropping the tracker reference lets its memory go even when the write
                    // failed.
                    if (blocks[currentBlock] != null) {
                        blocks[currentBlock] = null;
                    }
                    endTime = clock.now();
                    if (debug) {
                        System.out.println(getSessionId() + ": done writing block "
                                + currentBlock + " of " + (written.length - 1)
                                + " at position " + blockOffset);
                        System.out.println(getSessionId() + ": done  " + (blocksWritten) + " of " + blockCount);
                    }
                }
            }

        }
    }

    /**
     * Binds to all local interfaces; otherwise identical to the six-argument constructor.
     */
    public UdpReceiver(FileChannel output, long fileSize, int port, int blockSize, int packetSize) {
        this(output, fileSize, port, ANY_ADDRESS, blockSize, packetSize);


    }

    /**
     * Captures the channel's current size as initialFileSize so new blocks are placed after the
     * existing content. If size() fails, writing starts at offset 0.
     */
    public UdpReceiver(FileChannel output, long fileSize, int port, String bindAddress, int blockSize, int packetSize) {
        super();
        this.fileSize = fileSize;
        this.port = port;
        this.bindAddress = bindAddress;
        this.fileChannel = output;
        this.blockSize = blockSize;
        try {
            this.initialFileSize = fileChannel.size();
        } catch (IOException ex) {
            this.initialFileSize = 0;
        }
        this.packetSize = packetSize;
    }

    /**
     * Binds the socket, using an ephemeral port when port is -1. The 8 MB receive buffer absorbs
     * bursts while the receive thread is busy. The one-second SO_TIMEOUT is what run counts as one
     * idle second. The bound port is read back so getPort reports the real one.
     */
    private void openSocket() throws IOException {
        if (port == -1) {
            socket = new DatagramSocket();
        } else {
            socket = DatagramSockets.createBoundDatagramSocket(port, bindAddress);
        }
        socket.setReceiveBufferSize(8192 * 1000);
        socket.setSoTimeout(1000);
        port = socket.getLocalPort();
    }
 
    /**
     * Reads and discards queued datagrams with a 1 ms timeout until receive throws, either on
     * timeout or because the socket is closed. This empties the socket before run closes it.
     */
    private void drainSocket(){

  
        byte[] buffer = new byte[65000];
        DatagramPacket createPacket = new DatagramPacket(buffer, buffer.length);
        int count = 0;
       try{
           socket.setSoTimeout(1);
            for (;;) {
                socket.receive(createPacket);
                count++;
            }
        }catch(IOException e){
            //finished      
        }

 
    }

    /**
     * Must run before run, which does nothing unless started is true. Example: fileSize 25000 and
     * blockSize 10240 leave a remainder, so blockCount becomes 3. If the pool cannot allocate
     * bufferCount + 1 buffers, initialize throws CodedException and never opens the socket.
     */
    public boolean initialize(String host) throws IOException, CodedException {
        blockCount = (int) (fileSize / blockSize);
        if ((fileSize % (long) blockSize) != 0) {
            blockCount++;
        }
        // The extra final slot holds the block number the writer last wrote in TCP mode; slots
        // 0..blockCount-1 hold the per-block state.
        blockRequests = new int[blockCount + 1]; //last is running block number
        blockDone = new boolean[blockCount];
        // -1 marks a block as not yet acknowledged. markBlockAcked sets it to 0, and handlePacket
        // then ignores further data for it.
        Arrays.fill(blockRequests, -1);
        blockPacketCounts = new long[blockCount];

        missingPackets = new int[blockCount][];
        lastRequestNumber = new int[blockCount];
        // Starting at -1 makes the first retransmission request for a block (any non-negative
        // number) count as new.
        Arrays.fill(lastRequestNumber, -1);
        written = new boolean[blockCount];

        blocks = new BlockTracker[blockCount];
        buffer = new byte[packetSize];
        bufferPool = new BufferPool(bufferCount + 1, blockSize);
        if (bufferPool.size() < bufferCount + 1) {
            System.gc();
            throw new CodedException("Unable to allocate memory for transfer, please try again later.");
        }
        openSocket();
        integrityChecker = new BlockChecksum(blockCount);
        started = true;
        return started;
    }

    /**
     * Returns the queued block numbers in insertion order and empties the list, so each request is
     * handed out once.
     */
    public int[] drainPendingRequests() {
        Object[] foo = pendingRequests.toArray();
        pendingRequests.clear();
        int[] result = new int[foo.length];
        for (int i = 0; i < foo.length; i++) {
            result[i] = (Integer) foo[i];
        }
        return result;

    }

    /**
     * Adds a block only once; contains compares boxed values, so re-requesting a block already
     * queued has no effect.
     */
    public void addPendingRequest(int block) {
        Integer block2 = new Integer(block);
        if (!pendingRequests.contains(block2)) {
            pendingRequests.addElement(block2);
        }
    }

    /**
     * Hands out the cached missing list for a block and clears it, so the next retransmission
     * request recomputes it. Returns an empty array when nothing is cached.
     */
    public int[] takeMissingPackets(int block) {
        if (missingPackets[block] == null) {
            //empty cache
            return new int[0];
        }
        int[] data = (int[]) missingPackets[block].clone();
        missingPackets[block] = null;
        return data;
    }

    /**
     * Must be set before run starts receiving: run decides at startup whether to decrypt and how
     * far to pad the receive buffer.
     */
    public void setKey(byte[] key) throws NoSuchAlgorithmException {
        decoder = new AesCipher(key, 1);
    }

    private void handleBytes(byte[] data) {
        handleBuffer(data, data.length);
    }

    private void handleBuffer(byte[] data, int packetlength) {
        ByteBuffer buffer = ByteBuffer.wrap(data, 0, packetlength);
        handlePacket(buffer);
    }

    /** parse out the header information from the packet */
    private void handlePacket(ByteBuffer buffer) {
        int packetSessionId = 0;
        int typeId = 0;
        int blockNumber = -1;
        int count = -1;
        boolean isEnd = false;
        int dataLength = -1;
        // Every datagram, whatever its type, is counted toward the rate window and the total.
        long fullLength = buffer.capacity();
        rateWindowBytes += fullLength;
        totalBytesReceived += fullLength;
        byte[] bufferBytes = buffer.array();
        boolean validLength = false;
        byte type = 0;
        int requestNo = -1;
        boolean validType = false;
        try {
            // A datagram too short for its header throws BufferUnderflowException here; the catch
            // below marks it as not a valid data packet.
            type = buffer.get();//get the packet type

            validType = true;
            switch (type) {
            // Data packet header: type byte, session id, block number, end flag byte, packet count
            // for the block, packet index. That is 1 + 4 + 4 + 1 + 4 + 4 = 18 bytes, the offset
            // where the payload starts.
            case 0:
                //this is the default data packet
                validLength = true;
                packetSessionId = buffer.getInt();
                blockNumber = buffer.getInt();
                isEnd = buffer.get() == 1 ? true : false;
                count = buffer.getInt(); //current packet number                
                dataLength = buffer.getInt();
                break;
            // Retransmission request layout: type, session id, request number, block number, end
            // flag byte, packet count. This branch always returns, so requests never reach the
            // data path.
            case 2:
                //request for missing packets
                validLength = true;
                packetSessionId = buffer.getInt();
                requestNo = buffer.getInt();
                blockNumber = buffer.getInt();
                isEnd = (1 == buffer.get()) ? true : false;
                count = buffer.getInt();
                if (!isBlockInRange(blockNumber)) {
                    return;
                }
                // Request number 0 is the sender's first request for a block. The packets not yet
                // received add to corruptBytes and the block's packet count adds to
                // expectedPacketCount, which getRatio turns into a loss percentage. Example: 7 of
                // 10 packets received adds 3 and 10.
                if (blocks[blockNumber] != null) {
                    if (requestNo == 0) {
                        if (lastRequestNumber[blockNumber] != 0) {
                            corruptBytes += (blocks[blockNumber].blockCount - blocks[blockNumber].receivedCount);
                            expectedPacketCount += blocks[blockNumber].blockCount;
                        }
                    }
                }
                if (packetSessionId == getSessionId()) {

                    // The block is already acknowledged, so the sender evidently missed the ACK;
                    // another one is sent.
                    if (blockRequests[blockNumber] == 0) {
                        //already done
                        log(getSessionId() + ": Block: " + blockNumber + " is complete, but retransmission came in.  Must not be ACKed");
                        sendAck(blockNumber);
                        return;
                    }

                    // Acts only on a request number not yet seen for this block, and only after
                    // 300 ms of elapsed time, so repeated copies of one request are handled once.
                    if (blockRequests[blockNumber] != 0 && lastRequestNumber[blockNumber] != requestNo && getElapsedTime() > 300) {
                        //this is a new request
                        lastRequestNumber[blockNumber] = requestNo;
                        log(getSessionId() + ": Block: " + blockNumber + " request for missing packets. Request number: " + requestNo);

                        if (blocks[blockNumber] == null) {

                            //no packets have arrived yet
                            if (blockRequests[blockNumber] == 0) {
                                //already done
                                log(getSessionId() + ": Block: " + blockNumber + " is complete, but retransmission came in.  Must not be ACKed");
                                sendAck(blockNumber);
                                return;
                            } else {
                                log(getSessionId() + ": Block: " + blockNumber + " has no packets, and retransmission request in");
                                //create block, so that getMissingBlocks returns all blocks

                                ByteBuffer buff = bufferPool.acquire();
                                // With no free buffer, the request number is forgotten so the
                                // sender's next copy of the same request is treated as new.
                                if (buff == null) {
                                    //transfer is retrying this block, but no buffer still.
                                    lastRequestNumber[blockNumber] = -1;
                                    log(getSessionId() + ": No free buffers 2");
                                    return;
                                }
                                // The tracker is built with the packet count from the request, so
                                // getMissingBlocks reports every packet of the block as missing.
                                blocks[blockNumber] = new BlockTracker(buff, (int) count, packetSize, blockNumber);
                            }
                        }
                        // The missing list is computed only once per request cycle. Packets that
                        // arrive later do not change what takeMissingPackets hands out, and
                        // repeated TCP-mode requests do nothing until the cache is taken.
                        if (tcpMode && missingPackets[blockNumber] == null) {
                            //cache result on first request, so that later iterations of this loop
                            //are not affected by new returned packets
                            missingPackets[blockNumber] = blocks[blockNumber].getMissingBlocks();
                            if (missingPackets[blockNumber].length == 0) {
                                //no packets missing at all - something else is wrong 
                                //keep silent and hope caller gets new packets
                                log(getSessionId() + ": block " + blockNumber + " has no missing, and not ACK'd");
                                return;
                            }

                            if (missingPackets[blockNumber].length == blocks[blockNumber].blockCount) {
                                log(getSessionId() + ": block " + blockNumber + " entire block missing");
                            } else {
                                log(getSessionId() + ": block " + blockNumber + " has "
                                        + missingPackets[blockNumber].length + " missing packets");
                            }
                            if (tcpMode) {
                                log("Sending missing packets via TCP");
                                addPendingRequest(blockNumber);
                                notifyListeners();
                            }
                        } else {
                            // UDP mode answers directly: a block with nothing missing is ACKed
                            // again, otherwise the missing indexes go back through sendMissing.
                            if (!tcpMode) {
                                if (!blocks[blockNumber].hasMissing()) {
                                    //no packets missing at all, acknowledge the block again
                                    log(getSessionId() + ": block " + blockNumber + " has no missing, and not ACK'd");
                                    sendAck(blockNumber);
                                    return;
                                }

                                if (blocks[blockNumber].getMissingCount() == blocks[blockNumber].blockCount) {
                                    log(getSessionId() + ": block " + blockNumber + " entire block missing");
                                } else {
                                    log(getSessionId() + ": block " + blockNumber + " has "
                                            + blocks[blockNumber].getMissingCount() + " missing packets");
                                }
                                if (blocks[blockNumber].hasMissing()) {
                                    log(getSessionId() + ": Sending missing packets via UDP");
                                    log(getSessionId() + ": block " + blockNumber + " has "
                                            + blocks[blockNumber].getMissingCount() + " missing packets");
                                    sendMissing(blockNumber, blocks[blockNumber].getMissingBlocks());
                                }
                            }
                        }
                    }

                }

                return;
            case 3:
                //receive block checksum for comparison
                integrityCheck = true;
                validLength = true;
                // Checksum layout: type, session id, block number, then a 16-byte digest stored
                // for the writer's comparison.
                packetSessionId = buffer.getInt();
                blockNumber = buffer.getInt();
                if (!isBlockInRange(blockNumber)) {
                    return;
                }
                byte[] md5 = new byte[16];
                buffer.get(md5);
                integrityChecker.setBlock(md5, blockNumber);
                return;
            case 4:
                //link check: switch to UDP mode and echo the first 9 bytes back to the sender
                validLength = false;
                // validLength stays false so the packet stops after the checks below. The echo
                // relies on remoteAddress, which run records before parsing.
                tcpMode = false;
                socket.send(new DatagramPacket(buffer.array(), 9, remoteAddress, remotePort));
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            validLength = false;
        }
        // This counts data packets, link checks, unknown types and parse failures. Types 2 and 3
        // return earlier and are never counted. run uses the count to tell "no data received" from
        // a stalled transfer.
        validPackets++;

        // Only type 0 packets can have validLength true here, and those from another session are
        // dropped.
        if (!validLength || (validLength && packetSessionId != getSessionId())) {
            return;
        }

        // dataLength holds the packet's index within its block
        if (dataLength < 0 || dataLength > blockSize / packetSize) {
            wastedPackets++;
            return;
        }

        // Packets for blocks already acknowledged (0) or outside 0..blockCount-1 are late
        // duplicates or garbage.
        if (!isBlockInRange(blockNumber) || 0 == blockRequests[blockNumber]) {
            //this block is completed or invalid
            wastedPackets++;
            return;
        }
        if (-1 == blockRequests[blockNumber]) {
            if (blocks[blockNumber] == null) {
                //first packet in this block
                ByteBuffer buffer2 = bufferPool.acquire();
                if (buffer2 == null) {
                    wastedPackets++;
                    log("No free buffers");
                    return;
                }
                blocks[blockNumber] = new BlockTracker(buffer2, (int) count, packetSize, blockNumber);

            }
            //packet data starts after the 18 byte header
            boolean packetsProcessed = blocks[blockNumber].addPartialBlock(bufferBytes, 18, dataLength);
            // Counters advance only when the tracker accepts the packet, so rejected or repeated
            // packets are not counted.
            if (packetsProcessed) {
                blockPacketCounts[blockNumber]++;
                goodPackets++;
                bufferedBytes += fullLength;
                // When the tracker reports a gap, the sender is told the peak receive rate,
                // presumably so it can pace itself.
                if (blocks[blockNumber].hasGap()) {
                    sendRateMessage();
                }
            }
            // Completion is handled once per block: blockDone is set here and never cleared.
            if (blocks[blockNumber].isComplete() && !blockDone[blockNumber]) {
                bufferedBytes -= blocks[blockNumber].getReceivedBytes();
                completedBlocks++;
                blockDone[blockNumber] = true;
                missingPackets[blockNumber] = null;//clear this to save memory
                log(getStatusReport());
                blocks[blockNumber].setFinished(isEnd);

                //hand the block to the writer
                try {
                    // writeQueue is unbounded, so put should not block in practice; an
                    // interruption is only logged.
                    writeQueue.put(blocks[blockNumber]);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UdpReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                // Once every block is queued, pendingComplete ends the receive loop after this
                // packet returns.
                pendingComplete = isAllBlocksDone() || blockCount == 1;
            
                log("pending complete: " + pendingComplete);
                // Before run closes the file, the receive thread waits for the writer to finish
                // all blocks, up to 120000 ms in 2 ms steps. A call to setStopped cuts the wait
                // short.
                if (pendingComplete && blocksWritten < blockCount) {
                    //wait on last block
                    long delay = 0;
                    long maxDelay = 120000; //two minutes
                    while (blocksWritten < blockCount && delay < maxDelay && !aborted) {
                        //wait for last block to write
                        try {
                            Thread.sleep(2);
                            delay += 2;
                        } catch (InterruptedException ex) {
                            //ignore
                        }
                    }

                }
            }
        }else{
            wastedPackets++;
        }
        buffer = null;
    }

    /**
     * Does nothing unless initialize succeeded. It receives until every block is complete, the
     * transfer is aborted, or an error occurs, then finalizes the file, releases resources and
     * records the outcome for the getters.
     */
    public void run() {
        Thread.currentThread().setName("UDPReceiver_Thread");
        if (started) {
            running = true;
            int index = -1;
            int idleSeconds = 0;
            rateWindowStart = clock.now();
            startTime = clock.now();
            // Room for the 18-byte header plus one payload. Example: packetSize 1024 gives 1042.
            int packetLen = packetSize + 4 + 4 + 4 + 4 + 1 + 1;
            // Rounds up to the next multiple of the cipher block size, and adds a whole extra
            // block when the length is already a multiple. Example: a block size of 16 turns 1042
            // into 1056.
            if (decoder != null) {
                //adjust buffer size if using encryption
                packetLen += decoder.getBlockSize() - (packetLen % decoder.getBlockSize());
            }
            byte[] transferData = new byte[packetLen];
            ByteBuffer buffer = ByteBuffer.wrap(transferData);
            DatagramPacket p = new DatagramPacket(transferData, transferData.length);
             
            // The writer must be running before packets arrive; if the work queue refuses it, run
            // fails without receiving anything.
            if(!WorkQueue.getDefaultInstance().executeSmall(blockWriter)){
                this.error = true;
                errorMessage = "Unable to write block to disk, not enough threads.";
                return;
            }
            // The loop ends on full completion, on setStopped (aborted), or on any error,
            // including one set by the writer thread.
            while (!pendingComplete && !aborted && !error) {
                // Resets the position so handlePacket reads from the first byte of each datagram
                // that overwrote transferData.
                buffer.clear();

                try {
                    socket.receive(p);
                    idleSeconds = 0;
                    int len = p.getLength();
                    // The first datagram proves the path works, so the idle limit grows to a
                    // minute.
                    timeout = MAX_TIMEOUT_MS;
                    // The first sender becomes the fixed peer; later datagrams from other
                    // endpoints are still parsed but replies go to this one.
                    if (this.remotePort == -1) {
                        InetSocketAddress sa = (InetSocketAddress) p.getSocketAddress();
                        this.remotePort = sa.getPort();
                        this.remoteAddress = sa.getAddress();
                    }
                    if (decoder != null) {
                        // Copies exactly the received length so the cipher does not process stale
                        // bytes from earlier, longer datagrams.
                        byte[] decrypted = new byte[len];
                        System.arraycopy(p.getData(), 0, decrypted, 0, len);
                        //handle packet directly instead of buffer
                        handleBytes(decoder.process(decrypted));
                    } else {
                        handlePacket(buffer);
                    }

                } catch (SocketTimeoutException ex) {
                    
                    // Each timeout is one second of silence because of the one-second SO_TIMEOUT.
                    // The message distinguishes a transfer that never received anything from one
                    // that stalled.
                    idleSeconds++;
                    if (!aborted && (idleSeconds * 1000) > timeout && !isFinished()) {
                        //abort
                        error = true;
                        if (this.getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {
                            timedOut = true;
                            errorMessage = "Transfer error, data receive timed out.";
                        }
                    }
                    continue;
                } catch (IOException ex) {
                    // Other socket errors also count as idle seconds, so a persistent failure ends
                    // the transfer after the same limit.
                    ex.printStackTrace();
                    idleSeconds++;
                    if (!aborted && (idleSeconds * 1000) > timeout && !isFinished()) {
                        //abort
                        error = true;
                        if (this.getValidPacketCount() == 0) {
                            errorMessage = "Transfer error, no data received.  Check firewall.";
                        } else {                            
                            errorMessage = "Transfer error: " + ex.getMessage();
                                                    
                        }
                    }
                    continue;
                } catch (Exception ex) {
                    // A runtime failure while handling one datagram is counted as invalid and does
                    // not stop the loop.
                    this.invalidLengthPackets++;
                    ex.printStackTrace();
                } catch (Throwable t){
                    error = true;
                    errorMessage = t.getMessage();
                    t.printStackTrace();
                }

            }

            //finish writing file
            synchronized (fileChannel) {
                // Truncation keeps only the contiguous run of written blocks. Example:
                // initialFileSize 0, blockSize 10240, blocks 0, 1 and 3 written, block 2 missing:
                // the file is cut at 20480, discarding block 3. With every block written nothing
                // is cut, because the last block was written at its exact length.
                try {
                    index = findFirstUnwritten();
                    if (-1 != index) {
                        long truncatePosition = initialFileSize + (long) index * blockSize;
                        log("truncated to " + truncatePosition);
                        fileChannel.truncate(truncatePosition);
                    }

                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        // The close happens in finally so the channel closes even if truncation
                        // fails. fileClosed then makes the writer skip any block still queued.
                        fileChannel.close();
                        this.fileClosed = true;
                        log("closed file");
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }


            running = false;
            // Queued datagrams are drained first, then the socket is closed.
            drainSocket();
            closeSocket();
            endTime = clock.now();

            // The pool and checksums are released before the writer is stopped. The writer loop
            // exits once writeQueue is empty.
            bufferPool.close();
            bufferPool = null;
            integrityChecker = null;
            blockWriter.stop();
            blockWriter.waitFor(5000);

            if ((bufferCount * blockSize) > 1000000) {
                //hint to the VM that now might be a good time
                System.gc();
            }
            // Copies the final state into the fields isStopped, isFailed and isFinished report.
            // isFinished is true only when every block completed.
            wasAborted = aborted;
            failed = error;
            allReceived = pendingComplete;
            log(getStatusReport());
            log("wasted " + wastedPackets +"");
            log("good " + goodPackets + "");
            log("loss " + this.getRatio() + "%");
            // Observers are notified once at the end so they can read the final status.
            notifyListeners();
        }

    }
    
            /**
             * Sends a 5-byte type 5 message: the type byte, then the peak rate in kbits/sec as an
             * int.
             */
            private void sendRateMessage() {
                    ByteBuffer lostPackets = ByteBuffer.allocate(5);//type byte and four byte int for rate
                    final int TYPE = 5;
                    int rate = this.getPeakRate();
                    lostPackets.put((byte) TYPE);
                    lostPackets.putInt(rate);
                    DatagramPacket packet = new DatagramPacket(lostPackets.array(), lostPackets.capacity(), remoteAddress, remotePort);
                    try {
                        socket.send(packet);
                    } catch (Exception ex) {
                        //ignore
                    }                    
            }

            
    
    /** makes the datagram packet for sending block creation acknowledgement */
    private void sendAck(int block) {
        // The ACK is 9 bytes: type 0, session id, block number. It is sent five times because any
        // single UDP datagram may be lost, and send errors are ignored.
        ByteBuffer buff = ByteBuffer.allocate(9);//four byte int for block number
        buff.put((byte) 0x00);
        buff.putInt(sessionId);
        buff.putInt(block);
        buff.flip();
        DatagramPacket packet = new DatagramPacket(buff.array(), buff.capacity(), remoteAddress, remotePort);
        log(getSessionId() + ": Sending UDP ACK for block " + block + " to " + remoteAddress + ":" + remotePort);
        //send the block completion acknowledgement
        for (int i = 0; i < 5; i++) {
            try {
                socket.send(packet);
            } catch (Exception ex) {
                //ignore
            }
        }

        buff = null;
        packet = null;
    }

    /**
     * The message is type 1, session id, block number, count, then one int per missing packet
     * index, capped at 250 indexes. At the cap that is 13 + 1000 = 1013 bytes. An empty list sends
     * nothing.
     */
    private void sendMissing(int block, int[] missing) {
        if (missing.length == 0) {
            return;
        }
        final int MAX_MISSING = 250;
        int blocks = Math.min(missing.length, MAX_MISSING);//cap size of array
        ByteBuffer lostPackets = ByteBuffer.allocate(13 + (blocks * 4));//header and four bytes per missing packet number
        final byte TYPE = 1;
        lostPackets.put((byte) TYPE);
        lostPackets.putInt(sessionId);
        //add block number somwhere in the package
        lostPackets.putInt(block);
        lostPackets.putInt(blocks);
        for (int i = 0; i < blocks; i++) {
            lostPackets.putInt(missing[i]);
        }
        lostPackets.flip();
        DatagramPacket packet = new DatagramPacket(lostPackets.array(), lostPackets.capacity(), remoteAddress, remotePort);
        try {
            socket.send(packet);
        } catch (Exception ex) {
            //ignore
        }
        lostPackets = null;
        packet = null;
    }

    public void setReportProgress(boolean b) {
        reportProgress = b;
    }

    /**
     * Removes and returns the oldest block written in TCP mode, or -1 when none is waiting.
     */
    public int getFirstPendingBlock() {
        if (receivedBlocks.size() == 0) {
            return -1;
        }
        return receivedBlocks.removeAt(0);
    }

    public long getBlockPacketCount(int val) {
        return this.blockPacketCounts[val];
    }

    /**
     * Reflects stop() only; the receive loop in run is ended through setStopped, not stop.
     */
    public boolean isAccepting() {
        return !stopped;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * True until markBlockAcked sets the block to 0; -1 means still outstanding.
     */
    public boolean isBlockMissing(int block) {
        return 0 != blockRequests[block];
    }

    /**
     * Idempotent: a block is counted in ackedBlockCount only on its first acknowledgement.
     */
    public void markBlockAcked(int block) {
        if (blockRequests[block] != 0) {
            blockRequests[block] = 0;
            ackedBlockCount++;
        }
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Changes the socket's receive timeout. run still counts each timeout as one idle second
     * against the limit.
     */
    public void setSocketTimeout(int timeout) {
        try {
            socket.setSoTimeout(timeout);
        } catch (SocketException ex) {
            //ignore
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPacketSize() {
        return packetSize;
    }

    /**
     * Like setBlockSize, this only takes effect if called before initialize, which sizes the
     * receive buffer, trackers and pool from these values.
     */
    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Sets aborted, which ends the receive loop and cuts short the wait for the final write.
     */
    public void setStopped(boolean stop) {
        this.aborted = stop;
    }

    public void setError(boolean b) {
        this.error = b;
    }

    /**
     * Reports the aborted state captured at the end of run, not the live flag.
     */
    public boolean isStopped() {
        return this.wasAborted;
    }

    public boolean isFinished() {
        return allReceived;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean isFileClosed() {        
        return fileClosed;
    }

    /**
     * setChanged is required first; without it notifyObservers does nothing.
     */
    private void notifyListeners() {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns an empty string unless debug is on. The two maps show one character per block: "*"
     * for acknowledged in the first and for written in the second.
     */
    public String getStatusReport() {
        String str = "";

        if (debug) {
            str += "Total valid length packets: " + validPackets + "\n";
            str += "Total invalid length packets: " + invalidLengthPackets + "\n";
            str += "Total corrupt packets: " + corruptPackets + "\n";
            str += "Total wasted packets: " + wastedPackets + "\n";
            str += "Total lost packets: " + lostPackets + "\n";
            str += "Total packet loss: " + this.getRatio() + "%\n";
            str += "complete: ";
            for (int i = 0; i < written.length; i++) {
                str += blockRequests[i] == 0 ? "*" : ".";
            }
            str += "\n";
            str += "written:  ";
            for (int i = 0; i < written.length; i++) {
                str += written[i] ? "*" : ".";
            }
            str += "\n";

        }
        return str;
    }

    private long getBufferedBytes() {
        return this.bufferedBytes;
    }

    /** average rate of received data in kbits/sec */
    public int getTransferRate() {
        int rate = 0;
        if (this.isFinished()) {
            rate = (int) (goodBytes * 8 / 1000.0 / (this.getElapsedTime() / 1000.0));
        } else {
            //non accurate, but good enough
            rate = (int) ((goodBytes + getBufferedBytes()) * 8 / 1000.0 / (this.getElapsedTime() / 1000.0));
        }
        return rate;
    }

    /** current receive rate in kbits/sec, recomputed at most every 500 ms */
    public int getCurrentRate() {
        // A nonzero rate computed less than 500 ms ago is returned unchanged.
        if (rateWindowStart != 0 && clock.now() - rateWindowStart < 500 && currentRate != 0 && currentRate != Integer.MAX_VALUE) {
            return currentRate;
        }
        // Example: 62500 bytes over 500 ms gives 500000 / 1000 / 0.5 = 1000 kbits/sec. With no
        // elapsed time the double division yields infinity, which casts to Integer.MAX_VALUE and
        // is rejected. A zero or rejected rate keeps the previous value and the window keeps
        // growing.
        int rate = (int) (rateWindowBytes * 8 / 1000.0 / ((clock.now() - rateWindowStart) / 1000.0));
        if (rate != 0 && rate != Integer.MAX_VALUE) {
            currentRate = rate;
            rateWindowStart = clock.now();
            rateWindowBytes = 0;
        }
        // The peak is tracked here, so getPeakRate only reflects rates measured through
        // getCurrentRate.
        if (currentRate > maxRate) {
            maxRate = currentRate;
        }
        return currentRate;
    }

    /**
     * Average over every received datagram, including requests and checksums, not just file data.
     */
    public int getRate() {

        return (int) (totalBytesReceived * 8 / 1000.0 / (this.getElapsedTime() / 1000.0));
    }

    public int getPercentDone() {
        return (int) (100 * (this.getBytesTransferred() / (double) this.fileSize));
    }

    public long getBytesTransferred() {
        // Estimated as accepted packets times packetSize, capped at the file size because the
        // final packet may be shorter than packetSize.
        return Math.min(goodPackets * packetSize,this.getExpectedBytes());
    }

    public long getTotalBytes() {
        return totalBytesReceived;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public long getExpectedBytes() {
        return fileSize;
    }

    public void setFileSize(long value) {
        this.fileSize = value;
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public void setBufferCount(int bufferCount) {
        this.bufferCount = bufferCount;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean val) {
        this.debug = val;
    }

    public void setRetransmitTimeout(int value) {
        retransmitTimeout = value;
    }

    private boolean isAllBlocksDone() {
        // blockRequests has one extra slot, so length - 1 equals blockCount.
        return completedBlocks >= blockRequests.length - 1;
    }

    /**
     * Every array index taken from a packet header is checked against this before use.
     */
    private boolean isBlockInRange(int blockNumber) {
        return blockNumber >= 0 && blockNumber < blockCount;
    }

    /**
     * Returns the lowest block whose write has not succeeded, or -1 when all are written.
     */
    private int findFirstUnwritten() {
        int blockNum = -1;
        for (int i = 0; i < written.length; i++) {
            if (!written[i]) {
                blockNum = i;
                break;
            }
        }
        return blockNum;
    }

    public boolean isRunning() {
        return running;
    }

    public double getRatio() {
        // Loss percentage from the tallies made on first retransmission requests; 0 until any
        // exist.
        if (corruptBytes == 0 || expectedPacketCount == 0) {
            return 0;
        }
        return (double) (corruptBytes / (double) expectedPacketCount) * 100;
    }

    public int getCorruptPercent() {
        if (corruptBytes == 0) {
            return 0;
        }
        return (int) (((double) lostPacketCount / (double) getValidPacketCount()) * 100);
    }

    public long getValidPacketCount() {
        return validPackets;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void closeSocket() {
        socket.disconnect();
        socket.close();
    }

    public boolean hasTimedOut() {
        return timedOut;
    }

    public String getLabel() {
        return fileName;
    }

    /**
     * Falls back to the overall average rate while getCurrentRate has not yet produced a peak.
     */
    public int getPeakRate() {
        if (maxRate == 0) {
            maxRate = getRate();
        }
        return maxRate;
    }

    public void setLabel(String fileName) {
        this.fileName = fileName;
    }

    public void setSessionId(int val) {
        this.sessionId = val;
    }

    public void setFinished(boolean finish) {
    //ignored
    }

    public long getElapsedTime() {
        // At least 1 ms, so the rate calculations never divide by zero.
        return Math.max((clock.now() - startTime), 1);
    }
    
    private void log(String msg) {
        // Always logged at FINEST; also printed with a timestamp to standard output when debug is
        // on.
        Logger.getLogger(UdpReceiver.class.getName()).finest(msg);
        if (debug) {
            System.out.println(new Date() + " - " + msg);
        }
    }
}
