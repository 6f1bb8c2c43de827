/*
 * Streams a file region to one remote host as numbered UDP datagrams and keeps each block in play
 * until the receiver acknowledges it. After the setters and initialize, run starts a BlockReader
 * that fills a fixed pool of PacketBuffer slots from the file, plus optional RateControl,
 * AckListener and KeepAliveSender tasks, then hands each loaded slot to a BlockSender. A sender
 * sends every packet once, announces the pass, and resends whatever the receiver reports missing
 * until acknowledged. AckListener turns control datagrams into acks, resend requests, RTT samples
 * and loss reports, and RateControl turns those into socket rates through setBitRate.
 */
package unlimited.fc.codec;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Logger;

import unlimited.ftp.RateLimitedDatagramSocket;
import unlimited.ftp.TransferMonitor;
import unlimited.util.BlockChecksum;
import unlimited.util.ElapsedTimer;
import unlimited.util.WorkQueue;
import unlimited.fc.crypto.AesCipher;

public class UDPTransmitter extends Observable implements Runnable, Observer, TransferMonitor {

    /**
     * Bytes in front of the payload of a data datagram: a type byte, session int, block int,
     * parity flag byte and payload-size int make 14, and the per-packet number int brings the
     * total to 18.
     */
    public final static int HEADER_LENGTH = 18;
    /**
     * Payload bytes carried per data datagram; with the 18-byte header a default data datagram is
     * 1024 bytes long.
     */
    public final static int DEFAULT_PACKET_SIZE = 1006;
    static final int STATE_IDLE = 0;
    static final int STATE_RUNNING = 1;
    static final int STATE_DONE = 2;
    static final int STATE_FAILED = 3;
    /**
     * Milliseconds the KeepAliveSender sleeps between timestamp datagrams.
     */
    static final long KEEP_ALIVE_INTERVAL = 200;
    boolean verbose = false;
    boolean verboseRate = false;
    /**
     * Total send rate, in the same unit getTransferRate reports; initialize and setBitRate split
     * it evenly across the sockets, so 1000 over two sockets gives each socket 500.
     */
    private int bitRate = 0;
    /**
     * Ceiling that RateControl.speedUp never raises the rate beyond.
     */
    private int maxRate = 0;
    private int reserved = 0;
    private String remoteHost;
    /**
     * Volatile because setRemotePort can replace it after port discovery while sender and
     * keep-alive threads are building datagrams from it.
     */
    private volatile SocketAddress remoteAddress = null;
    private RandomAccessFile file;
    int protocolVersion = 1;
    private int remotePort;
    /**
     * Bytes credited as delivered; each BlockSender adds one block's worth when its block is
     * acknowledged, capped at fileSize.
     */
    private volatile long bytesAcked = 0;
    /**
     * The default of 10060 bytes is exactly ten payloads of the default packet size.
     */
    private int blockSize = 10060;
    private int packetSize = DEFAULT_PACKET_SIZE;
    private long fileSize = 0;
    /**
     * Indexed by block number and set by markBlockAcked; BlockSenders poll it to leave their
     * resend loops, and the array itself is the monitor guarding its entries.
     */
    boolean[] blocksAcked = null;
    boolean[] blockActive = null;
    /**
     * Per block number, the count of data datagrams sent so far, one per packet rather than per
     * byte; getOutstandingBytes multiplies it by packetSize.
     */
    long[] blockBytesSent = null;
    /**
     * One socket per entry in ports; each block goes out through the socket chosen by its block
     * number modulo the socket count.
     */
    RateLimitedDatagramSocket[] sockets = null;
    boolean initialized = false;
    private boolean finished;
    private int[] ports;
    private boolean failed;
    private String errorMessage;
    private boolean wasAborted;
    private boolean aborted = false;
    private volatile long packetsSent = 0;
    /**
     * how many block senders are currently in a state of active sending
     */
    volatile int activeSenders = 0;
    /**
     * buffer containing current block for sending
     */
    PacketBuffer[] blockEncoders = null;
    /**
     * Per slot, true from the moment findFreeBlock hands the slot to a BlockSender until
     * releaseBlock frees it; BlockReader only refills slots that are not in use.
     */
    volatile boolean[] blockInUse = null;
    /**
     * Number of PacketBuffer slots, and so the most blocks that can be read ahead or in flight at
     * once; it must be set before initialize sizes the slot arrays.
     */
    int parallelism = 2;
    long startTime = 0;
    /**
     * Byte position in the file where block 0 begins; readBlock adds it to every block offset.
     */
    long fileOffset = 0;
    int blockCount;
    private int pauseMs;
    /**
     * Once setKey installs it, every outgoing datagram, data or control, is passed through process
     * before sending.
     */
    AesCipher cipher = null;
    /**
     * Cleared by BlockReader once currentBlock reaches blockCount, which ends the reader loop.
     */
    boolean hasMoreBlocks = true;
    /**
     * Computes and manages send rate.
     */
    RateControl rateControl = null;
    private int rtt;
    private boolean rateControlEnabled;
    /**
     * time of the last received block ack.
     */
    private long lastAckTime = 0;
    /**
     * Set by the main loop when hasAckTimedOut reports no acknowledgement for too long; the
     * transfer is marked failed at the same time.
     */
    private boolean ackTimedOut;
    private String label;
    private int sessionId;
    /**
     * rateWindowStart, bytesInWindow and recentRate form the window getCurrentRate measures; every
     * BlockSender adds each datagram's full size to bytesInWindow.
     */
    volatile long rateWindowStart = 0;
    volatile long bytesInWindow = 0;
    volatile int recentRate = 0;
    AckListener ackListener = null;
    BlockReader blockReader = null;
    KeepAliveSender keepAlive = null;
    /**
     * Next block number BlockReader will load; only the reader advances it.
     */
    int currentBlock = 0;
    boolean fecEnabled = false;
    /**
     * fecDataCount and fecRedundancy are passed to PacketBuffer.compress for every loaded block
     * while fecEnabled is set.
     */
    int fecDataCount = 4;
    int fecRedundancy = 0;
    long bytesSent = 0;
    private boolean discoverPort = false;
    boolean cacheBlocks = false;
    /**
     * Filled per block by BlockReader when cacheBlocks is set; BlockSender sends a block's entry
     * in a type 3 datagram.
     */
    BlockChecksum blockCache = null;
    /**
     * Highest recentRate getCurrentRate has recorded.
     */
    int peakRate = 0;
    String localAddress = "";
    int rateLevel = 5;
    private boolean ackEnabled = false;
    /**
     * Monitor the main loop waits on between launches; each BlockSender calls notifyAll on it when
     * it finishes or stops, so the loop can claim the freed slot without sitting out its full
     * delay.
     */
    final Object lock = new Object();

    ElapsedTimer clock = new ElapsedTimer();

    public UDPTransmitter() {

    }

    /**
     * Delegates with no local address, so initialize binds each socket by port alone.
     */
    public UDPTransmitter(String host, RandomAccessFile file, long fileSize, long fileOffset, int[] ports, int remotePort, int blockSize, int packetSize) {
        this(host, file, fileSize, fileOffset, "", ports, remotePort, blockSize, packetSize);
    }

    /**
     * Only stores the arguments; sockets and arrays are created by initialize. The ports array is
     * kept by reference, and initialize overwrites its entries with the ports actually bound.
     */
    public UDPTransmitter(String host, RandomAccessFile file, long fileSize, long fileOffset,
            String localAddress, int[] ports, int remotePort, int blockSize, int packetSize) {
        this.remoteHost = host;
        this.file = file;
        this.fileSize = fileSize;
        this.fileOffset = fileOffset;
        this.ports = ports;
        this.remotePort = remotePort;
        this.blockSize = blockSize;
        this.localAddress = localAddress;
        this.packetSize = packetSize;
    }

    /**
     * Must run before run, which otherwise only closes the file. A socket creation failure sets
     * failed and errorMessage and returns false before any slot or block array is allocated.
     */
    public boolean initialize(String key) {
        log("start initialize");

        try {
            sockets = new RateLimitedDatagramSocket[ports.length];
            remoteAddress = new InetSocketAddress(remoteHost, remotePort);
            for (int i = 0; i < ports.length; i++) {
                // A port of -1 asks for an ephemeral port, and a local address is only used
                // together with an explicit port.
                if (localAddress.equals("") || ports[i] == -1) {
                    if (ports[i] != -1) {
                        sockets[i] = new RateLimitedDatagramSocket(ports[i], bitRate / ports.length);
                    } else {
                        sockets[i] = new RateLimitedDatagramSocket(bitRate / ports.length);
                    }
                } else {
                    sockets[i] = new RateLimitedDatagramSocket(localAddress, ports[i], bitRate / ports.length);
                }

                // The 5 s receive timeout bounds discoverRemotePort and lets AckListener's
                // blocking receive return periodically so its stop flags are rechecked.
                sockets[i].setSoTimeout(5000);
                sockets[i].setSendBufferSize(8192000);
                //update the ports.
                ports[i] = sockets[i].getLocalPort();
            }

        } catch (IOException e) {
            failed = true;
            errorMessage = e.getMessage();
            e.printStackTrace();
            return false;
        }
        // Ceiling division: a 25000-byte file with 10060-byte blocks gives 2 full blocks plus a
        // 4880-byte remainder, so blockCount is 3.
        blockCount = (int) (fileSize / blockSize);

        if (fileSize % blockSize != 0) {
            blockCount++;
        }
        // Slot arrays are sized by parallelism, the per-block arrays below by blockCount.
        blockEncoders = new PacketBuffer[parallelism];
        blockActive = new boolean[parallelism];
        blockInUse = new boolean[parallelism];
        log("creating block senders");
        for (int i = 0; i < blockEncoders.length; i++) {
            blockEncoders[i] = new PacketBuffer(blockSize, packetSize);
        }

        log("creating work queue");

        blocksAcked = new boolean[blockCount];
        blockBytesSent = new long[blockCount];
        blockCache = new BlockChecksum(blockCount);
        initialized = true;
        log("done initialize");
        return this.initialized;

    }

    public int[] getPorts() {
        return ports;
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }

    /**
     * Datagrams sent before this is called go out unencrypted, so it belongs before run.
     */
    public void setKey(byte[] key) throws NoSuchAlgorithmException {

        this.cipher = new AesCipher(key, 0);

    }

    /**
     * Claims the first slot that is loaded and not in use, marks it in use and returns its index.
     * With no claimable slot it returns -2 if any slot is still waiting for data from BlockReader,
     * or -1 when every slot is loaded but busy; run wakes the reader on -2 and waits on -1.
     */
    public int findFreeBlock() {
        int avail = -1;
        for (int i = 0; i < blockInUse.length; i++) {
            if (!blockInUse[i] && blockEncoders[i].isLoaded()) {
                blockInUse[i] = true;
                return i;
            } else if (!blockEncoders[i].isLoaded()) {
                avail = -2;
            }
        }
        return avail;
    }

    /**
     * Queues packet numbers the receiver reported missing onto the slot holding block, for that
     * slot's BlockSender to resend. Ignored once the block is acknowledged or the transfer has
     * stopped; when no slot holds the block, findBlockIndex returns -1 and the resulting index
     * exception is swallowed.
     */
    public void resendMissing(int block, int[] missing) {
        if (!aborted && !isFailed() && blockEncoders != null) {
            if (!isBlockAcked(block)) {
                try {
                    blockEncoders[findBlockIndex(block)].addRequest(missing);
                    bytesSent += missing.length;

                } catch (ArrayIndexOutOfBoundsException ae) {
                }
            }
        }

    }

    /**
     * Only meaningful while blockCache exists and was filled with cacheBlocks set; run drops the
     * cache at the end.
     */
    public String describeBlock(int block) {
        return blockCache.getBlockHex(block);
    }

    @Override
    public void run() {
        // The worker thread carries this name for the duration and gets its old name back at the
        // end.
        String lastName = Thread.currentThread().getName();
        Thread.currentThread().setName("UDPTransmitter_Thread");
        // A transfer stopped before it ran only closes the file.
        if (aborted) {
            try {
                file.getChannel().close();
                file.close();
            } catch (IOException ioe) {
            }
            return;
        }
        try {
            if (initialized) {
                // The reader starts first so slots are already filling while the remote port is
                // discovered.
                blockReader = new BlockReader();
                WorkQueue.getDefaultInstance().executeSmall(blockReader);
                if (rateControlEnabled) {
                    rateControl = new RateControl(getRtt(), rateLevel);
                    WorkQueue.getDefaultInstance().executeSmall(rateControl);
                }

                log("discovering remote port ");
                // May block for up to the 5 s socket timeout waiting for the first datagram from
                // the receiver.
                discoverRemotePort();
                log("done discovering remote port ");
                // Acknowledgements, resend requests and RTT echoes all arrive on the first socket,
                // and keep-alives leave from it.
                if (ackEnabled) {
                    ackListener = new AckListener(sockets[0]);
                    WorkQueue.getDefaultInstance().executeSmall(ackListener);

                    keepAlive = new KeepAliveSender(sockets[0], KEEP_ALIVE_INTERVAL);
                    WorkQueue.getDefaultInstance().executeSmall(keepAlive);
                }
                // Elapsed time, and therefore every rate getter, is measured from here.
                startTime = this.clock.now();

                //set the last ack time to the start time.
                lastAckTime = startTime;
                rateWindowStart = this.clock.now();
                bytesInWindow = 0;

                //send the file using parallelism level designated
                while (!isFinished() && !aborted && !isFailed()) {
                    int freeBlock = -1;
                    freeBlock = findFreeBlock();
                    BlockSender sender = null;
                    if (freeBlock >= 0) {
                        // Observers hear of every block launch, so progress getters can be polled
                        // in response.
                        notifyChanged();
                        sender = new BlockSender(freeBlock);
                        sender.addObserver(this);

                        // Bytes the sender will put on the wire: the full block, or the compressed
                        // size when FEC encoded it.
                        int bytes = blockSize;
                        if (this.blockEncoders[freeBlock].isCompressed()) {
                            bytes = this.blockEncoders[freeBlock].getCompressedSize();
                        }
                        WorkQueue.getDefaultInstance().execute(sender);
                        // With one socket and several slots the next launch waits three quarters
                        // of this block's send time: 10060 bytes at a rate of 8000 give
                        // computeSleepMs 10, so 7 ms.
                        if (parallelism > 1 && sockets.length == 1) {
                            //single socket: pace the next sender by the block's send time
                            long delay = (long) (computeSleepMs(bytes) * .75);
                            // wait(0) would wait for good
                            if (delay <= 0) {
                                delay = 1;
                            }

                            synchronized (lock) {
                                this.lock.wait(delay);
                            }
                        } else if (sockets.length > 1) {
                            // Several sockets, or a single slot, only wait 10 ms, and any sender
                            // finishing cuts that short.
                            synchronized (lock) {
                                this.lock.wait(10);
                            }
                        } else {
                            synchronized (lock) {
                                this.lock.wait(10);
                            }
                        }
                    }

                    // All slots busy: wait, then check whether acknowledgements have stopped
                    // arriving for too long.
                    if (freeBlock == -1) {
                        synchronized (lock) {
                            this.lock.wait(10);
                        }

                        if (this.hasAckTimedOut()) {
                            this.ackTimedOut = true;
                            failed = true;
                            errorMessage = "Didn't receive an ACK in a reasonable amount of time.";
                        }
                    } else if (freeBlock == -2) {
                        // The reader is behind, so its 20 ms wait is ended early.
                        log("no blocks buffered");
                        blockReader.wake();
                    }
                }
                log("out of while loop");
                // Helper tasks only get a flag; each exits at its next loop check.
                if (this.rateControlEnabled && rateControl != null) {
                    rateControl.stop();
                }
                if (ackListener != null) {
                    this.ackListener.stop();
                }
                if (keepAlive != null) {
                    this.keepAlive.stop();
                }

                // The file is closed here under its own monitor when no sender is active or the
                // transfer was aborted; the finally block closes it on every path anyway.
                if (0 == activeSenders || aborted) {
                    try {
                        synchronized (file) {
                            file.getChannel().close();
                            file.close();
                        }
                    } catch (IOException ioe) {
                    }
                }
                // Releasing and nulling the slots ends BlockSender wait loops, which test for a
                // null slot, and makes BlockReader hit a NullPointerException it treats as
                // shutdown.
                for (int i = 0; i < blockEncoders.length; i++) {
                    blockEncoders[i].release();
                    blockEncoders[i] = null;
                }

                // A collection is suggested only after large slot pools, e.g. 100 slots of 10060
                // bytes is 1,006,000 bytes.
                if (parallelism * (blockSize) > 1000000) {
                    System.gc();
                }

                for (int i = 0; i < sockets.length; i++) {
                    sockets[i].close();
                }
                // finished and wasAborted are set only after cleanup, so observers and isStopped
                // see the final state.
                this.finished = true;
                this.wasAborted = aborted;
                this.notifyChanged();
                blockCache = null;
                log("done running");

            }
        } catch (Exception e) {
            // Any unexpected exception fails the transfer with the exception text as the message.
            e.printStackTrace();
            failed = true;
            errorMessage = e.toString();
        } finally {

            try {

                // Runs on every path, so the file and sockets are closed even after an exception.
                file.getChannel().close();
                file.close();

            } catch (IOException ioe) {
            }
            for (int i = 0; i < sockets.length; i++) {
                sockets[i].close();
            }
        }
        Thread.currentThread().setName(lastName);
    }

    public void setFailed(boolean b) {
        this.failed = b;
    }

    public void setErrorMessage(String msg) {
        this.errorMessage = msg;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Block numbers outside the array read as not acknowledged.
     */
    public boolean isBlockAcked(int block) {
        synchronized (this.blocksAcked) {
            try {
                return blocksAcked[block];
            } catch (Exception ex) {
                return false;
            }
        }
    }

    /**
     * When discoverPort is set, waits on the first socket for one datagram and adopts its source
     * port as the remote port, so datagrams reach the port the receiver actually sends from. A
     * timeout or error leaves the configured port.
     */
    private void discoverRemotePort() {

        if (isDiscoverPort()) {
            byte[] data = new byte[16];
            DatagramPacket packet = new DatagramPacket(data, data.length);
            int count = 0;
            boolean portFound = false;
            int port = -1;

            try {
                this.sockets[0].receive(packet);
                portFound = true;
                port = packet.getPort();
            } catch (Exception e) {
            }
            if (portFound && port != -1 && port != this.remotePort) {
                log("new remote port: " + port + " old: " + this.remotePort);
                setRemotePort(port);
            }
        }
    }

    private void incActiveSenders() {
        activeSenders++;
    }

    private void decActiveSenders() {
        activeSenders--;
    }

    public int getActiveSenders() {
        return activeSenders;
    }

    public boolean isAckEnabled() {
        return ackEnabled;
    }

    public void setAckEnabled(boolean ackEnabled) {
        this.ackEnabled = ackEnabled;
    }

    public int getRtt() {
        return rtt;
    }

    /**
     * Negative samples are ignored; valid ones are forwarded to RateControl, which wakes its loop.
     */
    public void setRtt(int rtt) {
        if (rtt >= 0) {
            this.rtt = rtt;
            if (this.rateControl != null) {
                this.rateControl.onRtt(rtt);
            }
        }
    }

    /**
     * Sender completion needs no handling here; the main loop learns of freed slots through lock.
     */
    @Override
    public void update(Observable observable, Object arg) {
    }

    @Override
    public long getTotalBytes() {
        // Counts every data datagram sent, first passes and resends alike, at the payload size.
        return this.packetsSent * packetSize;
    }

    @Override
    public long getElapsedTime() {
        return this.clock.now() - startTime;
    }

    @Override
    public int getPercentDone() {
        // Example: 12500 of 25000 bytes gives 50. A fileSize of 0 makes the division NaN, which
        // the int cast turns into 0.
        return (int) (((double) getBytesTransferred() / (double) getExpectedBytes()) * 100d);
    }

    @Override
    public long getBytesTransferred() {
        // Acknowledged bytes plus an estimate for blocks still in flight.
        return bytesAcked + getOutstandingBytes();
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public boolean isStopped() {
        return wasAborted;
    }

    @Override
    public void setStopped(boolean stop) {
        // Sets the abort flag whatever the argument; every loop tests aborted and winds down, and
        // isStopped reports it only once run has finished.
        aborted = true;
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public double getRatio() {
        if (bytesSent < 5) {
            return 0;
        }
        return (((double) bytesSent / (double) packetsSent) * 100);
    }



    @Override
    public int getTransferRate() {

        // Kilobits per second since start: 125000 bytes over 1000 ms is 1,000,000 bits / 1000 / 1
        // s = 1000.
        return (int) (((((double) (getBytesTransferred() * 8)) / (double) 1000) / ((double) getElapsedTime() / (double) 1000)));
    }

    public int getRate() {
        // Same formula as getTransferRate, but over every datagram sent including resends.
        return (int) (((((double) (getTotalBytes() * 8)) / (double) 1000) / ((double) getElapsedTime() / (double) 1000)));
    }

    @Override
    public int getCurrentRate() {

        // A valid rate measured less than a second ago is returned unchanged, so frequent polling
        // does not shrink the window to nothing.
        if (this.rateWindowStart != 0 && (this.clock.now() - this.rateWindowStart) < 1000 && recentRate != 0 && recentRate != Integer.MAX_VALUE) {
            return this.recentRate;
        }
        // Kilobits per second since the window opened. A zero-length window divides by zero and
        // casts to Integer.MAX_VALUE, which is rejected below along with 0.
        int sendRate = (int) (((((double) (this.bytesInWindow * 8)) / (double) 1000) / ((double) (this.clock.now() - this.rateWindowStart) / (double) 1000)));

        // Only a usable measurement replaces recentRate and opens a new window; otherwise the old
        // value stays and the window keeps growing.
        if (sendRate != 0 && sendRate != Integer.MAX_VALUE) {
            recentRate = sendRate;
            this.rateWindowStart = this.clock.now();
            this.bytesInWindow = 0;
        }
        if (this.recentRate > this.peakRate) {
            this.peakRate = this.recentRate;
        }
        return this.recentRate;
    }

    public boolean isAckTimedOut() {
        return ackTimedOut;
    }

    public void setAckTimedOut(boolean ackTimedOut) {
        this.ackTimedOut = ackTimedOut;
    }

    public boolean isRateControlEnabled() {
        return rateControlEnabled;
    }

    public void setRateControlEnabled(boolean rateControlEnabled) {
        this.rateControlEnabled = rateControlEnabled;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getPeakRate() {
        return getMaxPeakRate();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public long getExpectedBytes() {
        return fileSize;
    }

    public void setFileSize(long size) {
        this.fileSize = size;
    }

    /**
     * Messages go to the class logger at FINEST, and to standard output when verbose is set;
     * logRate does the same for rate messages under verboseRate.
     */
    private void log(String msg) {

        Logger.getLogger(UDPTransmitter.class.getName()).finest(msg);
        if (verbose) {
            System.out.println(msg);
        }
    }

    private void logRate(String msg) {

        Logger.getLogger(UDPTransmitter.class.getName()).finest(msg);
        if (verboseRate) {
            System.out.println(msg);
        }
    }

    /**
     * Safe to call before initialize; once sockets exist each gets an equal share, e.g. 3000 over
     * three sockets gives 1000 each. RateControl changes the rate only through here.
     */
    public void setBitRate(int rate) {
        bitRate = rate;
        if (this.sockets != null) {
            for (int i = 0; i < sockets.length; i++) {
                if (sockets[i] != null) {
                    sockets[i].setRate(bitRate / sockets.length);
                }
            }
        }
    }

    public void setParallelism(int parallelism) {
        this.parallelism = parallelism;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public void setMaxRate(int set) {
        maxRate = set;
    }

    public void setFecEnabled(boolean enabled) {
        fecEnabled = enabled;
    }

    public void setFecDataCount(int ct) {
        this.fecDataCount = ct;
    }

    public void setFecRedundancy(int percent) {
        this.fecRedundancy = percent;
    }

    /**
     * Later datagrams use the new address, but a BlockSender already running keeps the unencrypted
     * packet it built with the old one.
     */
    public void setRemotePort(int port) {
        this.remotePort = port;
        this.remoteAddress
                = new InetSocketAddress(remoteHost, remotePort);
    }

    public void setDiscoverPort(boolean ask) {
        this.discoverPort = ask;
    }

    public void setCacheBlocks(boolean cache) {
        this.cacheBlocks = cache;
    }

    /**
     * Forwarded to a running RateControl, which clamps it to 1..10.
     */
    public void setRateLevel(int level) {
        this.rateLevel = level;
        if (this.rateControl != null) {
            rateControl.setLevel(level);
        }
    }

    public int getBitRate() {
        return bitRate;
    }

    public int getParallelism() {
        return parallelism;
    }

    public boolean isFecEnabled() {
        return fecEnabled;
    }

    public int getFecDataCount() {
        return fecDataCount;
    }

    public int getFecRedundancy() {
        return fecRedundancy;
    }

    public boolean isDiscoverPort() {
        return discoverPort;
    }

    public boolean isCacheBlocks() {
        return cacheBlocks;
    }

    /**
     * Block numbers outside the array are ignored, yet the ack clock is still refreshed, so any
     * ack message defers the ack timeout.
     */
    public void markBlockAcked(int block) {
        synchronized (this.blocksAcked) {
            try {
                this.blocksAcked[block] = true;
            } catch (Exception ex) {
            }
        }
        lastAckTime = this.clock.now();
    }

    /**
     * Estimates bytes of unacknowledged blocks held in slots as packets sent times packetSize,
     * capped at one blockSize per such block. Example: two slots with 12 packets each at 1006
     * bytes give 24144, capped to 20120. Returns 0 once finished.
     */
    private long getOutstandingBytes() {
        long sum = 0;
        int count = 0;
        if (isFinished()) {
            return 0;
        }
        for (int i = 0; blockEncoders != null && i < blockEncoders.length; i++) {
            if (blockEncoders[i] != null) {
                int bufferId = blockEncoders[i].getBufferId();
                //a buffer's id is -1 if it has never been filled yet.
                if (bufferId != -1 && !blocksAcked[bufferId]) {
                    count++;
                    sum += blockBytesSent[bufferId] * packetSize;
                }
            }

        }
        if (sum > blockSize * count) {
            sum = blockSize * count;
        }
        return sum;
    }

    /**
     * Linear search over the slots for the one holding block num; -1 when none does.
     */
    private int findBlockIndex(int num) {
        for (int i = 0; i < blockEncoders.length; i++) {
            if (blockEncoders[i].getBufferId() == num) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads block blockNum into b at its absolute file position without moving the file pointer.
     * Returns the bytes read, 0 when the channel was closed or the transfer had already ended, and
     * -1 after marking the transfer failed on a read error.
     */
    private int readBlock(ByteBuffer b, int blockNum) {

        long numRead = 0;
        int blockSize = 0;
        // The long cast keeps large offsets from overflowing: block 300000 at 10060 bytes is
        // 3,018,000,000, beyond int range.
        long offset = (((long) blockNum * this.blockSize) + fileOffset);
        int remaining = this.blockSize;

        try {
            numRead = (int) file.getChannel().read(b, offset);
        } catch (AsynchronousCloseException ae) {
            return 0;
        } catch (IOException e) {
            if (blockEncoders != null && !aborted && !isFinished() && !isFailed()) {
                failed = true;
                e.printStackTrace();
                errorMessage = e.getMessage();
                return -1;
            } else {
                return 0;
            }
        }
        return (int) numRead;
    }

    /**
     * Never times out within the first 5 s; afterwards true once 30 minutes (1,800,000 ms) pass
     * since the last acknowledgement, or since start if none came.
     */
    private boolean hasAckTimedOut() {
        if (this.getElapsedTime() < 5000) {
            return false;
        }
        if ((this.clock.now() - lastAckTime > 1000 * 60 * 30)) {
            return true;
        }

        return false;
    }

    /**
     * Milliseconds needed to send computeBytes at the current rate, taken as kilobits per second,
     * with 0 or anything above 500000 treated as 500000. Example: 10060 bytes at 8000 gives (10.06
     * / 1000) * 1000 = 10.06, truncated to 10.
     */
    private long computeSleepMs(long computeBytes) {

        //compute this from approximate send rate and bytes sent.

        int rateBitsPerMs = this.getBitRate();

        if (rateBitsPerMs == 0 || rateBitsPerMs > 500000) {
            rateBitsPerMs = 500000;
        }
        double rateKilobits = (double) rateBitsPerMs / (double) 8;
        double bytes = computeBytes;
        return (long) ((bytes / 1000d) / rateKilobits * 1000);
    }

    private long getMaxWait() {
        long val = (long) (computeSleepMs(blockSize) * parallelism * 5);
        return Math.max(5000, val);
    }

    /**
     * Observable only delivers a notification after setChanged.
     */
    private void notifyChanged() {

        this.setChanged();

        this.notifyObservers();
    }

    /**
     * Falls back to the lifetime average rate while getCurrentRate has never recorded a peak.
     */
    public int getMaxPeakRate() {
        if (peakRate == 0) {
            this.peakRate = this.getRate();
        }
        return this.peakRate;
    }

    public int getRateLevel() {
        return this.rateLevel;
    }

    /**
     * Reads file blocks into free packet buffers.
     */
    private class BlockReader implements Runnable {

        /**
         * Cleared after the first successful load, which is signalled with notify on this reader;
         * later loads yield instead.
         */
        boolean firstNotify = true;

        public BlockReader() {
        }

        /**
         * Waits on this reader without making the caller handle the interruption.
         */
        public synchronized void pause(long millis) {
            try {
                this.wait(millis);
            } catch (InterruptedException e) {
                //no big deal
            }
        }

        /**
         * Sweeps the slots repeatedly, loading the next file block into any slot that is neither
         * claimed by a sender nor loaded, then waits up to 20 ms or until wake. Exits once every
         * block number has been read or the transfer ends.
         */
        @Override
        public void run() {
            long totalRead = 0;
            Thread.currentThread().setName("UDPTransmitter.BlockReader");
            //used to track if the current block has been sent to a Sender
            boolean sent = false;
            while (hasMoreBlocks && !UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted) {
                sent = false;
                for (int i = 0; blockEncoders != null && !UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted
                        && i < blockEncoders.length && hasMoreBlocks; i++) {

                    try {
                        // Checking blockInUse first skips slots a sender owns; the slot's monitor
                        // then keeps the load from interleaving with other code locking the same
                        // PacketBuffer.
                        if (!blockInUse[i]) {

                            synchronized (blockEncoders[i]) {
                                if (!blockEncoders[i].isLoaded()) {
                                    int num = UDPTransmitter.this.readBlock(blockEncoders[i].getBuffer(), currentBlock);
                                    totalRead += num;
                                    if (num > 0) {
                                        int tempSize = num;
                                        // Past fileSize this is the final block and only the
                                        // remainder is cached: with 25000 bytes and 10060-byte
                                        // blocks, a third read of 10060 makes the total 30180, so
                                        // 4880 bytes count.
                                        if (totalRead > UDPTransmitter.this.fileSize) {
                                            tempSize = (int) (UDPTransmitter.this.fileSize % UDPTransmitter.this.blockSize);
                                        }
                                        if (cacheBlocks) {
                                            UDPTransmitter.this.blockCache.setBlockFromBuffer(blockEncoders[i].getBuffer(), tempSize, currentBlock);
                                        }
                                        // The position is reset so the block is read from its
                                        // start, and setLoaded is what makes the slot claimable by
                                        // findFreeBlock.
                                        blockEncoders[i].getBuffer().clear();
                                        blockEncoders[i].setLoaded(true);
                                        blockEncoders[i].setBufferId(currentBlock);
                                        if (UDPTransmitter.this.fecEnabled) {
                                            try {

                                                blockEncoders[i].compress(fecDataCount, fecRedundancy);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        log("loaded block " + currentBlock + " of " + (blockCount - 1) + " into encoders " + i);
                                        currentBlock++;

                                        // Reading stops once every block number has been loaded
                                        // once; resends come from the slot's buffer, not the file.
                                        hasMoreBlocks = !(currentBlock >= blockCount);
                                        sent = true;
                                    } else {

                                        log("no data read");
                                    }
                                }
                            }
                            if (!firstNotify && sent) {
                                //after loading the initial block, yield to the sender thread(s)
                                Thread.yield();
                            }
                        }
                        if (firstNotify && sent) {
                            firstNotify = false;
                            //notify thread waiting on block load to start sending.
                            synchronized (this) {
                                notify();
                            }
                        }
                    } catch (NullPointerException np) {
                        //done sending while trying to load next block.
                        if (!UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted) {
                            np.printStackTrace();
                        }
                    }
                }

                try {
                    synchronized (this) {
                        this.wait(20);
                    }
                } catch (InterruptedException interrupt) {
                    //ok
                }

            }
            log("no more blocks to be read, exiting reader thread");

        }

        /**
         * Ends the reader's current 20 ms wait early.
         */
        public void wake() {
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Receives control datagrams on the first socket and dispatches on the first byte: 0
     * acknowledges a block, 1 lists missing packets, 4 echoes a keep-alive timestamp, 5 reports
     * loss with the receiver's rate. Every message is parsed from the start of the same 65000-byte
     * buffer.
     */
    private class AckListener implements Runnable {

        DatagramSocket socket = null;
        boolean stopped = false;
        byte[] buffer = null;
        DatagramPacket packet = null;
        ByteBuffer byteBuffer = null;

        public AckListener(DatagramSocket socket) {
            this.socket = socket;
            this.buffer = new byte[65000];
            this.packet = new DatagramPacket(buffer, buffer.length);
            this.byteBuffer = ByteBuffer.wrap(buffer);
        }

        @Override
        public void run() {
            Thread.currentThread().setName("UDPTransmitter.BlockAckListener");
            int sid;
            // A receive that hits the socket's 5 s timeout throws, is swallowed below, and brings
            // control back here so the stop flags are rechecked.
            while (!stopped && !UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted) {
                try {
                    socket.receive(packet);
                    byteBuffer.clear();
                    int type = byteBuffer.get();
                    switch (type) {
                        case 0:
                            //block receipt.
                            sid = byteBuffer.getInt();
                            if (sid == UDPTransmitter.this.sessionId) {
                                int block = byteBuffer.getInt();
                                if (!isBlockAcked(block)) {
                                    log("UDP BLOCK ACK: " + block);
                                }
                                markBlockAcked(block);
                            }
                            break;

                        case 1:
                            //block missing notification
                            sid = byteBuffer.getInt();
                            if (sid == sessionId) {
                                int block = byteBuffer.getInt();
                                // Count of missing packet numbers that follow; it must fit the
                                // bytes received. After 13 header bytes a 33-byte datagram can
                                // hold at most (33 - 13) / 4 = 5, so larger or negative counts
                                // drop the message.
                                int size = byteBuffer.getInt();
                                if (size < 0 || size > (packet.getLength() - byteBuffer.position()) / 4) {
                                    break;
                                }
                                int[] missing = new int[size];
                                for (int i = 0; i < size; i++) {
                                    missing[i] = byteBuffer.getInt();
                                }

                                if (verbose) {
                                    String buf = "UDP BLOCK MISSING:  [";
                                    for (int i = 0; i < size; i++) {
                                        buf = buf + missing[i] + " ";
                                    }
                                    buf = buf + "]";
                                    log(buf);
                                }
                                resendMissing(block, missing);
                            }
                            break;

                        case 4:
                            //rtt response
                            int rtt = (int) (clock.now() - byteBuffer.getLong());
                            setRtt(rtt);
                            log("UDP RTT: " + rtt);
                            break;

                        case 5:
                            //loss notification.
                            int rate = byteBuffer.getInt();
                            log("UDP LOSS EVENT.  Destination receive rate : " + rate);
                            if (rateControl != null) {
                                rateControl.onLoss();
                                rateControl.updateBestRate(rate);
                            }
                            break;
                        default:
                            break;

                    }
                    byteBuffer.clear();
                } catch (Throwable e) {
                }

            }
        }

        /**
         * Takes effect when the current receive returns or times out, within 5 s.
         */
        public void stop() {
            this.stopped = true;
        }

    }

    /**
     * Sends one loaded block and answers resend requests until the block is acknowledged.
     */
    private class BlockSender extends Observable implements Runnable {

        /**
         * Block number being sent, read from the slot when the sender is created.
         */
        int blockIndex = 0;
        boolean done = false;
        boolean firstPass = false;
        boolean isLastBlock = false;
        boolean active = false;
        /**
         * Slot in blockEncoders this sender owns until releaseBlock.
         */
        int encoderIndex = -1;
        public boolean paused = false;
        /**
         * Sequence number written into each end-of-pass announcement and incremented per
         * announcement.
         */
        int controlSeq = 0;
        int payloadSize;
        final byte FLAG_ON = 1;
        final byte FLAG_OFF = 0;
        /**
         * FLAG_ON when the block was FEC-compressed; it goes into every data and announcement
         * header.
         */
        byte parityFlag = 0;
        /**
         * Derived from the block number, so all of one block's packets, resends and announcements
         * use the same socket.
         */
        int socketIndex = 0;

        public BlockSender(int encoderIndex) {
            this.blockIndex = blockEncoders[encoderIndex].getBufferId();
            this.isLastBlock = (blockIndex == blocksAcked.length - 1);
            this.encoderIndex = encoderIndex;

        }

        /**
         * Takes a slot index (run passes encoderIndex), resets that PacketBuffer and marks the
         * slot free so BlockReader can refill it. A slot already nulled by shutdown is ignored.
         */
        public synchronized void releaseBlock(int blockIndex) {
            try {
                blockEncoders[blockIndex].reset();
                blockInUse[blockIndex] = false;
            } catch (NullPointerException e) {
                //taken care of
            }
        }

        public int getBlockIndex() {
            return blockIndex;
        }

        public boolean isActive() {
            return this.active;
        }

        /**
         * Sends a block over UDP.
         */
        public void run() {
            // Sends every packet once, then alternates between waiting, resending reported-missing
            // packets and re-announcing until the block is acknowledged or the transfer stops;
            // finally credits bytesAcked and frees the slot.
            Thread.currentThread().setName("UDPTransmitter.BlockSender");

            log("creating sender for block " + blockIndex);
            int sent = 0;
            // With caching on, the block's cached entry goes out before any data.
            if (UDPTransmitter.this.isCacheBlocks()) {
                this.sendBlockInfo();
            }
            this.active = true;

            int session = UDPTransmitter.this.getSessionId();
            int block = UDPTransmitter.this.blockEncoders[this.encoderIndex].getBufferId();
            int headerSize = HEADER_LENGTH;
            // This local packetSize is the full datagram, 18 header bytes plus the payload, e.g.
            // 1024 by default.
            int packetSize = headerSize + UDPTransmitter.this.packetSize;
            // Tells the receiver how many bytes the block holds: blockSize, or the compressed size
            // under FEC.
            payloadSize = UDPTransmitter.this.blockSize;
            if (blockEncoders[encoderIndex].isCompressed()) {
                parityFlag = FLAG_ON;
                payloadSize = blockEncoders[encoderIndex].getCompressedSize();
            }
            //number of packets in the block.
            int count = 0;
            DatagramPacket packet = null;
            byte[] data = new byte[packetSize];


            UDPTransmitter.this.blockActive[encoderIndex] = false;
            UDPTransmitter.this.incActiveSenders();
            //first get total number of packet for encoding
            if (UDPTransmitter.this.aborted || UDPTransmitter.this.isFailed()) {
                //stop, user wants to stop
            } else {
                // Number of packets the slot splits the block into; it stays 0 when already
                // stopped, so nothing is sent.
                count = blockEncoders[encoderIndex].getBlockCount();
            }
            // Example: block 7 with three sockets goes through socket 1.
            socketIndex = block % sockets.length;
            log("start sending block " + blockIndex + " through socket " + socketIndex);
            ByteBuffer byteBuffer = ByteBuffer.wrap(data);

            try {
                // Unencrypted sends reuse this packet, which wraps data directly, so every write
                // into data through byteBuffer changes what the next send carries.
                packet = new DatagramPacket(data, data.length, UDPTransmitter.this.remoteAddress);
            } catch (IllegalArgumentException e1) {
            }

            // The fixed 14-byte header is written once; mark records where the packet number goes,
            // and each packet overwrites it after reset.
            byteBuffer.put((byte) 0);
            byteBuffer.putInt(session);
            byteBuffer.putInt(block);
            byteBuffer.put(this.parityFlag);
            byteBuffer.putInt(payloadSize);

            byteBuffer.mark();
            int packetNum = 0;
            // Single-packet blocks are the only ones sent in duplicate, on the first pass and on
            // every resend.
            boolean sendDupe = count == 1;
            while (packetNum < count && !UDPTransmitter.this.aborted && !UDPTransmitter.this.failed) {

                byteBuffer.putInt(packetNum);
                // The payload for packet packetNum lands directly after the 18-byte header.
                UDPTransmitter.this.blockEncoders[this.encoderIndex].copyBlockTo(packetNum, data, headerSize);

                if (UDPTransmitter.this.cipher != null) {
                    // The whole data array is encrypted into a fresh array for each packet.
                    byte[] encrypt = UDPTransmitter.this.cipher.process(byteBuffer.array());

                    try {
                        sockets[socketIndex].send(new DatagramPacket(encrypt, encrypt.length, UDPTransmitter.this.remoteAddress));
                        if (sendDupe) {
                            //dupe packets since we can't afford to lose
                            //them
                            sockets[socketIndex].send(new DatagramPacket(encrypt, encrypt.length, UDPTransmitter.this.remoteAddress));
                        }

                    } catch (PortUnreachableException e) {
                    } catch (IOException e) {
                    } catch (Exception e) {
                        // PortUnreachableException and other IOExceptions only lose this datagram
                        // and sending continues; any other exception fails the whole transfer.
                        e.printStackTrace();
                        failed = true;
                    }
                } else {

                    try {
                        sockets[this.socketIndex].send(packet);
                        if (sendDupe) {
                            //dupe packets since we can't afford to lose
                            //them
                            sockets[socketIndex].send(packet);
                        }
                    } catch (PortUnreachableException e) {
                    } catch (IOException e) {
                    } catch (Throwable e) {
                        e.printStackTrace();
                        failed = true;
                    }
                }
                // Back to the mark, so the next packet number overwrites this one.
                byteBuffer.reset();
                // Every datagram counts toward the rate window, the datagram total and this
                // block's packet count.
                UDPTransmitter.this.bytesInWindow += packetSize;

                UDPTransmitter.this.packetsSent++;
                UDPTransmitter.this.blockBytesSent[blockIndex]++;
                packetNum++;

            }
            // A stop or failure mid-pass wakes the main loop and returns at once.
            if (UDPTransmitter.this.aborted || UDPTransmitter.this.failed) {
                //then we're done
                synchronized (UDPTransmitter.this.lock) {
                    UDPTransmitter.this.lock.notifyAll();
                }
                return;
            }

            //now send the notification
            if (UDPTransmitter.this.isCacheBlocks()) {
                this.sendBlockInfo();
            }
            // Type 2 datagram announcing that every packet of the block has been sent once.
            this.sendFirstDone();
            //wait for ack, resend requests
            while (!UDPTransmitter.this.blocksAcked[this.blockIndex]
                    && UDPTransmitter.this.blockEncoders[this.encoderIndex] != null
                    && !UDPTransmitter.this.aborted && !UDPTransmitter.this.failed) {

                long pieces = 0;
                long time;
                // The first wait uses the larger of RTT and block send time, capped at 5 s; later
                // waits use the smaller. Example: RTT 40 ms and send time 10 ms give 40 ms, then
                // 10 ms per round.
                if (firstPass) {
                    time = (long) Math.min(UDPTransmitter.this.getRtt(), computeSleepMs(payloadSize));
                } else {
                    time = (long) Math.min(Math.max(UDPTransmitter.this.getRtt(), computeSleepMs(payloadSize)), 5000);
                    firstPass = true;
                }
                // At least 10 ms per round.
                long actualWait = Math.max(time, 10);
                try {
                    if (actualWait > 10) {
                        // Long waits sleep in 10 ms slices so an ack, a queued resend request, a
                        // stop or a released slot ends them early; 47 ms is four slices plus 7 ms.
                        pieces = actualWait / 10;
                        log("sleeping: " + this.blockIndex + " for " + actualWait + "ms");
                        for (int i = 0; !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted
                                && !UDPTransmitter.this.isBlockAcked(this.blockIndex)
                                && UDPTransmitter.this.blockEncoders[this.encoderIndex] != null
                                && !UDPTransmitter.this.blockEncoders[this.encoderIndex].hasPending() && i < pieces; i++) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                            }
                        }

                        if (!UDPTransmitter.this.aborted && !UDPTransmitter.this.isFailed()
                                && !UDPTransmitter.this.isBlockAcked(this.blockIndex)
                                && UDPTransmitter.this.blockEncoders[this.encoderIndex] != null
                                && !UDPTransmitter.this.blockEncoders[this.encoderIndex].hasPending()) {
                            Thread.sleep(actualWait % 10);
                        }
                    } else {
                        Thread.sleep(actualWait);
                    }
                } catch (InterruptedException e) {
                }

                // Resend requests that AckListener queued through resendMissing are drained here,
                // each missing packet rebuilt from the slot's buffer.
                if (!UDPTransmitter.this.aborted
                        && !UDPTransmitter.this.isBlockAcked(this.blockIndex)
                        && !UDPTransmitter.this.isFailed()
                        && UDPTransmitter.this.blockEncoders[this.encoderIndex] != null && UDPTransmitter.this.blockEncoders[this.encoderIndex].hasPending()) {
                    while (!UDPTransmitter.this.aborted
                            && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.isBlockAcked(this.blockIndex) && UDPTransmitter.this.blockEncoders[this.encoderIndex].hasPending()) {
                        // One queued request at a time; each is an array of packet numbers.
                        int[] missing = UDPTransmitter.this.blockEncoders[this.encoderIndex].removeRequest();
                        log("sending " + missing.length + " missing packets for block " + this.blockIndex);
                        for (int i = 0; i < missing.length; i++) {

                            // The packet number goes at the mark and the payload bytes follow
                            // directly after it.
                            byteBuffer.putInt(missing[i]);
                            try {
                                byteBuffer.put(UDPTransmitter.this.blockEncoders[this.encoderIndex].readBlock(missing[i]));
                            } catch (Exception e) {
                                //in case data reset by new readBlock call
                                byteBuffer.reset();
                                continue;
                            }
                            if (UDPTransmitter.this.cipher != null) {
                                byte[] encrypt = UDPTransmitter.this.cipher.process(byteBuffer.array());

                                try {
                                    sockets[socketIndex].send(new DatagramPacket(encrypt, encrypt.length, UDPTransmitter.this.remoteAddress));
                                    if (sendDupe) {
                                        //dupe packets since we can't afford to lose
                                        //them
                                        sockets[socketIndex].send(new DatagramPacket(encrypt, encrypt.length, UDPTransmitter.this.remoteAddress));
                                    }
                                } catch (PortUnreachableException e) {
                                } catch (IOException e) {
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    failed = true;
                                }
                            } else {
                                try {
                                    sockets[socketIndex].send(packet);
                                    if (sendDupe) {
                                        //dupe packets since we can't afford to lose
                                        //them
                                        sockets[socketIndex].send(packet);
                                    }
                                } catch (PortUnreachableException e) {
                                } catch (IOException e) {
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                    failed = true;
                                }
                            }
                            // Back to the mark for the next missing packet.
                            byteBuffer.reset();

                            UDPTransmitter.this.bytesInWindow += packetSize;
                            UDPTransmitter.this.packetsSent++;
                            UDPTransmitter.this.blockBytesSent[blockIndex]++;
                            sent++;
                        }//end for loop to send missing packets


                    }//end while missing blocks
                }//end if(!acked)
                //no pending requests and still no ack: announce the block again
                if (!aborted
                        && !UDPTransmitter.this.isFailed()
                        && !UDPTransmitter.this.isBlockAcked(this.blockIndex)
                        && (UDPTransmitter.this.blockEncoders[this.encoderIndex] != null && !UDPTransmitter.this.blockEncoders[this.encoderIndex].hasPending())) {
                    // Each repeat announcement carries a new controlSeq from sendFirstDone.
                    if (UDPTransmitter.this.isCacheBlocks()) {
                        this.sendBlockInfo();
                    }
                    this.sendFirstDone();
                }
            }

            // Credits one block per acknowledged block, capped at fileSize. With 25000 bytes and
            // 10060-byte blocks the credits run 10060, 20120, then 25000; a single-block file
            // whose size equals blockSize jumps straight to fileSize.
            if (bytesAcked == 0 && blockSize == fileSize) {
                //then we have a very small file
                bytesAcked = fileSize;
            } else if (bytesAcked != fileSize) {

                if (bytesAcked + blockSize >= fileSize) {
                    //the last block completes the file, wherever its end falls
                    bytesAcked = UDPTransmitter.this.fileSize;
                } else {
                    bytesAcked += UDPTransmitter.this.blockSize;
                }
            }

            // The slot is freed for BlockReader before the main loop is woken.
            releaseBlock(encoderIndex);

            packet = null;
            data = null;

            UDPTransmitter.this.blockActive[encoderIndex] = false;

            log("done sending block: " + this.blockIndex);
            UDPTransmitter.this.decActiveSenders();
            this.done = true;


            // Reaches the observers run registered; UDPTransmitter.update does nothing with it.
            this.notifyDone();

            // Wakes the main loop, which may be waiting to claim a slot.
            synchronized (UDPTransmitter.this.lock) {
                UDPTransmitter.this.lock.notifyAll();
            }
            this.active = false;

        }

        /**
         * Builds the 18-byte type 2 datagram: type, session, controlSeq, block, parity flag,
         * payload size. Send errors are handled the same way as for data datagrams.
         */
        private void sendFirstDone() {
            log("sending first done: " + this.blockIndex);
            int TYPE = 2;
            int length = 18;// length of first done packet
            ByteBuffer bb = ByteBuffer.allocate(length);
            bb.put((byte) TYPE);
            bb.putInt(UDPTransmitter.this.sessionId);
            bb.putInt(this.controlSeq++);
            bb.putInt(this.blockIndex);
            bb.put(this.parityFlag);
            bb.putInt(this.payloadSize);

            bb.flip();
            try {
                DatagramPacket pack = null;
                if (UDPTransmitter.this.cipher != null) {
                    byte[] encrypted = UDPTransmitter.this.cipher.process(bb.array());
                    try {
                        pack = new DatagramPacket(encrypted, encrypted.length, UDPTransmitter.this.remoteAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }

                } else {
                    // capacity is the full 18 bytes, since the buffer was filled exactly.
                    pack = new DatagramPacket(bb.array(), bb.capacity(), remoteAddress);
                }

                UDPTransmitter.this.sockets[this.socketIndex].send(pack);
            } catch (PortUnreachableException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
                e.printStackTrace();
                failed = true;
            }
            bb = null;
        }

        /**
         * Builds the type 3 datagram: type, session and block number take 9 bytes, leaving 16 of
         * the 25 for the block's cached entry, and sends it several times.
         */
        private void sendBlockInfo() {
            int TYPE = 3;
            int length = 25;// length of info packet
            ByteBuffer bb = ByteBuffer.allocate(length);
            bb.put((byte) TYPE);
            bb.putInt(UDPTransmitter.this.sessionId);
            bb.putInt(this.blockIndex);
            bb.put(UDPTransmitter.this.blockCache.getBlock(this.blockIndex));
            bb.flip();
            try {
                DatagramPacket pack = null;
                if (UDPTransmitter.this.cipher != null) {
                    byte[] encrypted = UDPTransmitter.this.cipher.process(bb.array());
                    try {
                        pack = new DatagramPacket(encrypted, encrypted.length, UDPTransmitter.this.remoteAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                    }

                } else {
                    pack = new DatagramPacket(bb.array(), bb.capacity(), UDPTransmitter.this.remoteAddress);
                }

                // Five identical copies go out back to back, raising the chance that at least one
                // arrives.
                for (int i = 0; i < 5; i++) {
                    UDPTransmitter.this.sockets[this.socketIndex].send(pack);
                }
            } catch (PortUnreachableException e) {
            } catch (IOException e) {
            } catch (Throwable e) {
                e.printStackTrace();
                failed = true;
            }
            bb = null;
        }

        private void pauseBetweenPackets() {
            try {
                Thread.sleep(pauseMs);

            } catch (InterruptedException ie) {
            }

        }

        /**
         * Observable delivers nothing unless setChanged is called first.
         */
        private void notifyDone() {

            this.setChanged();
            this.notifyObservers();
        }
    }

    /**
     * Adjusts the send rate from round-trip time samples and loss reports.
     */
    private class RateControl extends Observable implements Runnable {

        static final int LEVEL_0 = 0;
        static final int LEVEL_1 = 1;
        static final int LEVEL_2 = 2;
        static final int STEP_0 = 0;
        static final int STEP_1 = 1;
        static final int STEP_2 = 2;
        static final int STEP_3 = 3;
        static final int STEP_4 = 4;
        static final int STEP_5 = 5;
        static final int STEP_6 = 6;
        static final int STEP_7 = 7;
        static final int STEP_8 = 8;
        //control level
        int level = 5;
        static final int MAX_LEVEL = 30;
        static final int MIN_RATE_STEP = 30;
        // cannot make threshold higher than this many milliseconds
        static final int MAX_THRESHOLD = 300;
        /**
         * Speedup tier, selects the speedup step values.
         */
        int speedTier = 4;
        /**
         * Filled by computeSteps from speedTier: small speedups cycle through multiples below
         * speedupStep, and after speedupLimit of them a large one adds the rate divided by
         * speedupDivisor.
         */
        int speedupStep = 0;
        //number of speedups before a large speedup
        int speedupLimit = 0;
        int speedupDivisor = 0;
        /**
         * Slowdown tier, selects the slowdown step values.
         */
        int slowdownTier = 3;
        /**
         * Slowdown counterparts of the speedup values, filled the same way from slowdownTier.
         */
        int slowdownStep = 0;
        //number of slowdowns before a large slowdown
        int slowdownLimit = 0;
        int slowdownDivisor = 0;
        /**
         * STEP_0 is the start phase with exponential speedups, STEP_1 the increasing phase with
         * small cyclic steps, STEP_2 the maintain phase with single-unit changes.
         */
        int phase = STEP_0;
        int unusedCounter = 0;
        /**
         * Approximate allowable delay between RTTs.
         */
        int threshold = 100;
        //current round trip time in milliseconds
        int currentRtt = 0;
        /**
         * Division exponent indicating the rate to raise
         * the send rate as.
         */
        double exponent = 1.5;
        long initialInterval = 100;
        //maximum number of samples
        int maxSamples = 30;
        /**
         * Kept sorted ascending by RTT; never empty after construction, because the constructor
         * adds a sample (setRtt keeps getRtt non-negative) and pruneSamples always leaves one.
         */
        ArrayList rttSamples = new ArrayList();
        /**
         * Floor below which slowDown never goes.
         */
        int minRate = 28;
        /**
         * Set by onRtt and cleared at the end of each control step, so a step knows whether a
         * fresh RTT arrived.
         */
        boolean rttUpdated = false;
        boolean stopped = false;
        /**
         * Refreshed where the loop changes phase, not on every rate change.
         */
        long lastRateChange = 0;
        //time without a rate change before switching to the maintain phase
        long maxQuietTime = 15 * 1000;
        //maximum number of speedups to wait for a rate change
        //when in the maintain phase
        int maxNoChange = 50;
        boolean lossSeen = false;
        /**
         * 95% of the receiver's reported rate; large steps jump straight to it when it lies on the
         * right side of the current rate.
         */
        int bestRate = 0;
        /**
         * Time of the previous RTT, used only in the log line.
         */
        long lastRttTime = clock.now();

        public RateControl(int rtt) {
            this(rtt, 5);
        }

        /**
         * Seeding the sample list here keeps getTrimmedAverage from dividing by zero.
         */
        public RateControl(int rtt, int level) {
            currentRtt = rtt;
            setLevel(level);
            this.addRttSample(currentRtt);
            updateThreshold();
        }

        /**
         * Clamps to 1..10 and picks step tiers: 1 uses tier 0, 2 to 5 tier 1, 6 to 8 tier 2, and 9
         * or 10 use speedup tier 6 with slowdown tier 5. The tiers take effect at the next
         * computeSteps call in run.
         */
        public void setLevel(int level) {
            if (level < 1) {
                level = 1;
            } else if (level > 10) {
                level = 10;
            }
            this.level = level;

            if (this.level == 1) {
                speedTier = UDPTransmitter.RateControl.STEP_0;
                slowdownTier = UDPTransmitter.RateControl.STEP_0;
            } else if (this.level >= 2 && this.level <= 3) {
                speedTier = UDPTransmitter.RateControl.STEP_1;
                slowdownTier = UDPTransmitter.RateControl.STEP_1;
            } else if (this.level >= 4 && this.level <= 5) {
                speedTier = UDPTransmitter.RateControl.STEP_1;
                slowdownTier = UDPTransmitter.RateControl.STEP_1;
            } else if (this.level >= 6 && this.level <= 8) {
                speedTier = UDPTransmitter.RateControl.STEP_2;
                slowdownTier = UDPTransmitter.RateControl.STEP_2;
            } else if (this.level >= 8 && this.level <= 10) {
                speedTier = UDPTransmitter.RateControl.STEP_6;
                slowdownTier = UDPTransmitter.RateControl.STEP_5;
            }

        }

        /**
         * Translates the current tiers into step values; run calls it every pass so tier changes
         * apply at once. Example: tier 1 gives step 3, limit 30, divisor 12.
         */
        private void computeSteps() {

            if (this.speedTier == STEP_0) {
                speedupStep = 5;
                speedupLimit = 50;
                speedupDivisor = 20;
            } else if (this.speedTier == STEP_1) {
                speedupStep = 3;
                speedupLimit = 30;
                speedupDivisor = 12;
            } else if (this.speedTier == STEP_2) {
                speedupStep = 5;
                speedupLimit = 20;
                speedupDivisor = 12;
            } else if (this.speedTier == STEP_3) {
                speedupStep = 5;
                speedupLimit = 15;
                speedupDivisor = 12;
            } else if (this.speedTier == STEP_4) {
                speedupStep = 20;
                speedupLimit = 20;
                speedupDivisor = 12;
            } else if (this.speedTier == STEP_5) {
                speedupStep = 2;
                speedupLimit = 6;
                speedupDivisor = 8;
            } else if (this.speedTier == STEP_6) {
                speedupStep = 2;
                speedupLimit = 3;
                speedupDivisor = 8;
            } else if (this.speedTier == STEP_7) {
                speedupStep = 2;
                speedupLimit = 2;
                speedupDivisor = 6;
            } else if (this.speedTier == STEP_8) {
                speedupStep = 1;
                speedupLimit = 1;
                speedupDivisor = 5;
            }



            if (this.slowdownTier == STEP_0) {
                slowdownStep = 5;
                slowdownLimit = 50;
                slowdownDivisor = 20;
            } else if (this.slowdownTier == STEP_1) {
                slowdownStep = 3;
                slowdownLimit = 30;
                slowdownDivisor = 12;
            } else if (this.slowdownTier == STEP_2) {
                slowdownStep = 20;
                slowdownLimit = 20;
                slowdownDivisor = 20;
            } else if (this.slowdownTier == STEP_3) {
                slowdownStep = 5;
                slowdownLimit = 15;
                slowdownDivisor = 12;
            } else if (this.slowdownTier == STEP_4) {
                slowdownStep = 20;
                slowdownLimit = 20;
                slowdownDivisor = 12;
            } else if (this.slowdownTier == STEP_5) {
                slowdownStep = 2;
                slowdownLimit = 6;
                slowdownDivisor = 8;
            } else if (this.slowdownTier == STEP_6) {
                slowdownStep = 2;
                slowdownLimit = 3;
                slowdownDivisor = 8;
            } else if (this.slowdownTier == STEP_7) {
                slowdownStep = 2;
                slowdownLimit = 2;
                slowdownDivisor = 6;
            } else if (this.slowdownTier == STEP_8) {
                slowdownStep = 1;
                slowdownLimit = 1;
                slowdownDivisor = 5;
            }

        }

        /**
         * After this method is called, this
         * class will exit its RTT calculation loop
         * and terminate this worker thread.
         */
        public void stop() {
            // Wakes run from any of its waits so it sees the flag immediately.
            stopped = true;
            synchronized (this) {
                notifyAll();
            }
        }

        public int getBestRate() {
            return this.bestRate;
        }

        /**
         * Stores 95% of the receive rate reported by the remote side
         * as the best known rate.
         *
         * @param rate
         */
        public void updateBestRate(int rate) {
            // Example: a reported 1000 gives 950.
            this.bestRate = (int) ((double) rate * .95);
        }

        /**
         * This method must be called by an external thread when
         * a new RTT is computed.  This algorithm is not capable
         * of controlling the rate without this number.
         *
         * @param rtt
         */
        public void onRtt(int rtt) {
            currentRtt = rtt;
            rttUpdated = true;
            addRttSample(currentRtt);
            logRate((UDPTransmitter.this.clock.now() - lastRttTime) + ": new RTT: " + currentRtt + " Average low: " + getTrimmedAverage());
            lastRttTime = clock.now();
            // Cuts short run's 200 ms or RTT wait so the new sample is judged right away.
            synchronized (this) {
                notifyAll();
            }
        }

        /**
         * Records that the remote side reported a loss event.
         */
        public void onLoss() {
            this.lossSeen = true;
        }

        /**
         * Collects a reasonable number of RTT samples and assures that
         * the lowest values are always kept.  Invalid samples are not
         * added.  Only valid, reasonably low samples are collected.
         *
         * @param rtt
         */
        public void addRttSample(int rtt) {

            if (rtt < 0) {
                //throw out invalid samples
                return;
            }
            this.pruneSamples();
            if (rttSamples.size() == 0) {
                RttSample sample = new RttSample();
                sample.rtt = rtt;
                sample.timestamp = UDPTransmitter.this.clock.now();
                rttSamples.add(sample);
            } else {
                RttSample sample = new RttSample();
                sample.rtt = rtt;
                sample.timestamp = UDPTransmitter.this.clock.now();
                // A sample is kept only if below the trimmed average plus threshold: with an
                // average of 40 ms and threshold 150, 250 ms is discarded.
                if (rttSamples.size() < this.maxSamples && rtt < getTrimmedAverage() + this.threshold) {
                    rttSamples.add(sample);
                } else if (rtt < getTrimmedAverage() + this.threshold) {
                    //replace the highest sample if the new one is lower
                    RttSample maxKnown = (RttSample) rttSamples.get(0);
                    for (int i = 1; i < rttSamples.size(); i++) {
                        RttSample next = (RttSample) rttSamples.get(i);
                        if (next.rtt > maxKnown.rtt) {
                            maxKnown = next;
                        }
                    }

                    // When the list is full, the new sample replaces the highest one only if it is
                    // lower.
                    if ((maxKnown.rtt > sample.rtt)) {

                        rttSamples.remove(maxKnown);
                        rttSamples.add(sample);
                    }
                }
                //keep the samples sorted
                Collections.sort(rttSamples);
                logRate("low RTTs: [" + rttSamples + "]");
            }
        }

        /**
         * Drops samples older than a minute but never the last one left; the index steps back
         * after a removal so the element shifted into its place is checked too.
         */
        public void pruneSamples() {
            for (int i = 0; i < rttSamples.size() && rttSamples.size() > 1; i++) {
                RttSample ss = (RttSample) rttSamples.get(i);
                if (ss.isExpired()) {
                    rttSamples.remove(i--);
                }
            }
        }

        /**
         * Averages the middle of the sorted samples: with 7 samples 2 are dropped from each end
         * and the middle 3 averaged; with 1 or 2 samples none are dropped. Integer division
         * truncates.
         */
        public int getTrimmedAverage() {
            int sum = 0;
            //remove top and bottom 1/3 of the samples
            //to avoid outliers
            int badSamples = rttSamples.size() / 3;
            for (int i = badSamples; i < rttSamples.size() - (badSamples); i++) {
                sum += ((RttSample) rttSamples.get(i)).rtt;
            }

            return sum / (rttSamples.size() - (2 * badSamples));
        }

        /**
         * Returns the difference between max and min RTT samples.
         */
        public int getRttSpread() {
            int max = 0;
            int min = 100000;
            for (int i = 0; i < rttSamples.size(); i++) {
                RttSample next = (RttSample) rttSamples.get(i);
                if (next.rtt > max) {
                    max = next.rtt;
                }
                if (next.rtt < min) {
                    min = next.rtt;
                }
            }
            return max - min;
        }

        public void updateThreshold() {
            // threshold is level * 30 clamped to 30..300, so level 5 gives 150.
            this.threshold = Math.min(this.level * 30, MAX_THRESHOLD);
            this.threshold = Math.max(threshold, 30);
        }

        /**
         * Every pass waits up to 200 ms or until onRtt, compares the latest RTT with the trimmed
         * average, and nudges the bit rate: a stable spread speeds up, a wide spread or a missing
         * RTT slows down, with step sizes set by phase and counters.
         */
        @Override
        public void run() {
            Thread.currentThread().setName("UDPTransmitter.RateControl");
            int numspeedups = 1;
            int numSlowdowns = 1;
            int noRttRateChanges = 0;
            lastRateChange = UDPTransmitter.this.clock.now();
            int actualSpeedups = 0;

            //always start off in starting phase
            if (phase == STEP_0) {
                // numspeedups also sizes start-phase steps, so starting at 20 makes the first
                // speedup 20^1.5, truncated to 89, times timesToIncreaseRate.
                numspeedups = 20;
            }

            // Rates below 256 switch both directions to tier 1 steps until setLevel picks tiers
            // again.
            if (UDPTransmitter.this.getBitRate() < 256) {
                //low rate: avoid large rate jumps
                speedTier = STEP_1;
                slowdownTier = STEP_1;
            }
            while (!stopped && !UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.aborted) {

                try {
                    synchronized (this) {
                        this.wait(200);
                    }
                } catch (InterruptedException e) {
                }
                //make sure we eventually leave a very slow rate.
                if (!UDPTransmitter.this.ackEnabled && UDPTransmitter.this.clock.now() - lastRateChange > maxQuietTime) {
                    // Only with acks off: 15 s without a phase change moves a non-start phase into
                    // maintain.
                    if (phase != STEP_0) {
                        //switch to the maintain phase
                        phase = STEP_2;
                    }
                }
                computeSteps();
                try {
                    // Scales small steps with the rate: 10000 gives 5, anything under 2000 gives
                    // 1.
                    int timesToIncreaseRate = UDPTransmitter.this.getBitRate() / 2000;
                    if (timesToIncreaseRate == 0) {
                        timesToIncreaseRate = 1;
                    }

                    if (!rttUpdated && !stopped) {
                        //give some time for an RTT to arrive
                        try {
                            // Example: average 40 ms and threshold 150 wait max(80, 190) = 190 ms,
                            // cut short by onRtt or stop.
                            long wait = Math.max(2 * getTrimmedAverage(), getTrimmedAverage() + threshold);
                            if (wait > 0) {
                                synchronized (this) {
                                    this.wait(wait);
                                }
                            }
                        } catch (Exception nopeNonIntegerOverflow) {
                        }
                    }
                    if (stopped) {
                        break;
                    }
                    synchronized (this) {
                        if (stopped) {
                            break;
                        }
                        // Positive when the latest RTT is above the trimmed average; this spread
                        // drives every decision below.
                        int rttSpread = this.currentRtt - getTrimmedAverage();
                        updateThreshold();
                        logRate("threshold: " + this.threshold);
                        // No RTT since the last step is treated as congestion and leads to a
                        // slowdown.
                        if (!this.rttUpdated) {
                            noRttRateChanges++;
                            logRate("No new RTT");
                            logRate("numspeedups: " + numspeedups);
                            logRate("numSlowdowns: " + numSlowdowns);

                            // In the start phase more than three slowdowns trigger one large drop,
                            // sized like the current start step, and leave the start phase.
                            if (phase == STEP_0 && numSlowdowns > 3) {
                                //stuff has gone too slow already
                                slowDown((int)(Math.pow((double)numspeedups, exponent) * (double)timesToIncreaseRate));
                                logRate("Dropping out of START mode");
                                phase = STEP_1;
                            } else if (numSlowdowns >= slowdownLimit) {
                                //back the rate down to something safe
                                //(helps to keep the sending rates from
                                //getting to extremely slow values)
                                if (bestRate > 0 && bestRate < UDPTransmitter.this.getBitRate() * 1.02) {
                                    //then set the rate to the known best rate.

                                    setBitRate(bestRate);

                                } else {
                                    // Without a usable best rate below 1.02 times the current
                                    // rate, drop by a fraction: rate 12000 with divisor 12 loses
                                    // 1000.
                                    slowDown(UDPTransmitter.this.getBitRate() / slowdownDivisor);
                                }

                                numSlowdowns = 1;
                                //fall back into regular rate change venues.

                                phase = STEP_1;
                                lastRateChange = UDPTransmitter.this.clock.now();
                            } else {
                                // Small slowdowns cycle through multiples of timesToIncreaseRate:
                                // with slowdownStep 3, counts 1, 2, 3, 4 give 1, 2, 0, 1 times it,
                                // and 0 leaves the rate unchanged.
                                slowDown((numSlowdowns % slowdownStep) * timesToIncreaseRate);
                                numSlowdowns++;
                            }
                            if (phase != STEP_0) {
                                numspeedups = 1;
                            }

                        } else if (phase == STEP_2) {
                            //we are in maintain phase
                            logRate("MAINTAIN");
                            // In maintain a spread within threshold holds the rate above two
                            // thirds of threshold, returns to the increasing phase after 50 quiet
                            // speedups with a spread under 5% of threshold, and otherwise adds 1.
                            if (rttSpread <= this.threshold && this.rttUpdated) {
                                //then we are stable
                                //increase the rate for a few times
                                //to see what happens

                                if (rttSpread > (this.threshold * 0.6666666)) {
                                    //then we've done all we can do
                                    //hopefully this is a high enough speed.
                                } else if (rttSpread < (this.threshold * .05) && numspeedups >= maxNoChange) {
                                    //apparently we've "done all we can do"

                                    phase = STEP_1;
                                    lastRateChange = UDPTransmitter.this.clock.now();
                                    //after getting stable again, we'll try to
                                    //go a little faster.
                                    numspeedups = 1;
                                } else {
                                    speedUp(1);
                                    numspeedups++;
                                }


                                numSlowdowns = 1;

                            } else {
                                //then we've gone too far.

                                if (numSlowdowns >= slowdownLimit) {
                                    // After slowdownLimit single-unit slowdowns the phase goes
                                    // back to increasing rather than keep sliding.
                                    phase = STEP_1;
                                    lastRateChange = UDPTransmitter.this.clock.now();
                                    //increasing phase
                                    numSlowdowns = 1;
                                } else {
                                    slowDown(1);
                                    numSlowdowns++;
                                }
                                numspeedups = 1;
                            }

                        } else {
                            //increase rate tentatively
                            logRate("numspeedups: " + numspeedups);
                            logRate("numSlowdowns: " + numSlowdowns);
                            // Stable RTT: speed up exponentially in the start phase, otherwise by
                            // small cyclic steps with a large step every speedupLimit small ones.
                            if (rttSpread <= this.threshold && this.rttUpdated) {
                                noRttRateChanges = 0;
                                //rtt is stable
                                if (phase == STEP_0) {
                                    // The start phase ends after 100 speedups even without
                                    // trouble.
                                    if (numspeedups > 100) {
                                        //then "too long" in start mode.
                                        phase = STEP_1;
                                    }

                                    // Example: numspeedups 20 and timesToIncreaseRate 5 add 89 * 5
                                    // = 445; the pow result is truncated before multiplying.
                                    speedUp((int) Math.pow(numspeedups, exponent) * timesToIncreaseRate);
                                    numspeedups++;
                                } else {
                                    // More than three large speedups without trouble restart the
                                    // exponential start phase from numspeedups 1.
                                    if (actualSpeedups > 3) {
                                        //after several large speedups, go back to start mode
                                        actualSpeedups = 0;
                                        phase = STEP_0;
                                        numspeedups = 1;
                                        speedUp((int) Math.pow(numspeedups, exponent) * timesToIncreaseRate);
                                        numspeedups++;
                                    } else if (numspeedups >= speedupLimit) {
                                        //enough small speedups: make a large one
                                        actualSpeedups++;

                                        if (bestRate > 0 && bestRate > UDPTransmitter.this.getBitRate() * 1.02) {
                                            //then set the rate to the known best rate.

                                            setBitRate(bestRate);

                                        } else {
                                            // Example: rate 12000 with speedupDivisor 12 adds
                                            // 1000.
                                            speedUp(UDPTransmitter.this.getBitRate() / speedupDivisor);
                                        }
                                        numspeedups = 1;
                                    } else {
                                        // With speedupStep 3 the counts cycle through 1, 2, 0
                                        // times timesToIncreaseRate.
                                        speedUp((numspeedups % speedupStep) * timesToIncreaseRate);
                                        numspeedups++;
                                    }
                                }
                                numSlowdowns = 1;

                            } else if (rttSpread > this.threshold * 5) {
                                // Spread above five thresholds, e.g. over 750 ms with threshold
                                // 150; slowed down the same way as the moderate case below.
                                noRttRateChanges++;
                                //should change to a much slower rate as soon as possible
                                if (phase == STEP_0 && numSlowdowns > 3) {
                                    slowDown((int)(Math.pow(numspeedups, exponent) * timesToIncreaseRate));
                                    phase = STEP_1;
                                    logRate("Dropping out of START mode");
                                } else {
                                    noRttRateChanges = 0;
                                    if (numSlowdowns >= slowdownLimit) {

                                        //back the rate down to something safe
                                        //(helps to keep the sending rates from
                                        //getting to extremely slow values)
                                        if (bestRate > 0 && bestRate < UDPTransmitter.this.getBitRate() * 1.02) {
                                            //then set the rate to the known best rate.

                                            setBitRate(bestRate);

                                        } else {
                                            slowDown(UDPTransmitter.this.getBitRate() / slowdownDivisor);
                                        }
                                        numSlowdowns = 1;
                                    } else {
                                        slowDown((numSlowdowns % slowdownStep) * timesToIncreaseRate);
                                        numSlowdowns++;
                                    }
                                }

                                if (phase != STEP_0) {
                                    numspeedups = 1;
                                }
                            } else if (rttSpread > this.threshold) {
                                // Spread between one and five thresholds.
                                noRttRateChanges = 0;
                                if (phase == STEP_0 && numSlowdowns > 3) {
                                    //then stuff has gone too slow already
                                    slowDown((int)(Math.pow(numspeedups, exponent) * timesToIncreaseRate));
                                    phase = STEP_1;
                                    logRate("Dropping out of START mode");
                                } else {

                                    if (numSlowdowns >= slowdownLimit) {
                                        //back the rate down to something safe
                                        //(helps to keep the sending rates from
                                        //getting to extremely slow values)
                                        if (bestRate > 0 && bestRate < UDPTransmitter.this.getBitRate() * 1.02) {
                                            //then set the rate to the known best rate.

                                            setBitRate(bestRate);

                                        } else {
                                            slowDown(UDPTransmitter.this.getBitRate() / slowdownDivisor);
                                        }
                                        numSlowdowns = 1;
                                    } else {
                                        slowDown((numSlowdowns % slowdownStep) * timesToIncreaseRate);
                                        numSlowdowns++;
                                    }
                                }
                                if (phase != STEP_0) {
                                    numspeedups = 1;
                                }
                            }
                        }
                        // Each RTT drives one decision only.
                        this.rttUpdated = false;
                    }
                } catch (Exception e) {
                    // An error in one step is printed and the loop carries on with the next.
                    e.printStackTrace();
                    continue;
                }
            }
        }


        /**
         * Adds rate but never beyond maxRate, and a negative sum from int overflow also becomes
         * maxRate. A current rate already at or above maxRate is set to exactly maxRate, including
         * maxRate's initial value of 0.
         */
        void speedUp(int rate) {

            if (rate == 0) {
                return;
            }

            int currentRate = UDPTransmitter.this.getBitRate();
            if (currentRate < UDPTransmitter.this.maxRate) {

                int newRate = Math.min(currentRate + rate, UDPTransmitter.this.maxRate);
                if (newRate < 0) {
                    //overflow
                    newRate = UDPTransmitter.this.maxRate;
                }
                logRate("speedup norm: new rate: " + newRate);
                if (newRate != currentRate) {

                    setBitRate(newRate);
                }
            } else {
                setBitRate(UDPTransmitter.this.maxRate);
            }
        }

        /**
         * Subtracts rate but not below minRate, 28; non-positive amounts are ignored.
         */
        void slowDown(int rate) {
            if (rate <= 0) {
                return;
            }
            int currentRate = UDPTransmitter.this.getBitRate();

            int newRate = Math.max(currentRate - rate, minRate);
            logRate("slowdown: new rate: " + newRate);
            if (newRate != currentRate) {
                setBitRate(newRate);
            }

        }

        /**
         * One RTT measurement with its time; ordering is ascending by rtt, so Collections.sort
         * puts the lowest first.
         */
        class RttSample implements Comparable {

            public int rtt;
            public long timestamp;

            /**
             * A sample expires after 60 s.
             */
            public boolean isExpired() {
                return (UDPTransmitter.this.clock.now() - timestamp) > 1000 * 60;
            }

            @Override
            public String toString() {
                return "" + rtt;
            }

            @Override
            public int compareTo(Object other) {
                return this.rtt - ((RttSample) other).rtt;
            }
        }
    }

    /**
     * Periodically sends a timestamp packet to the remote host.
     */
    private class KeepAliveSender implements Runnable {

        DatagramSocket socket = null;
        boolean stopped = false;
        long interval = KEEP_ALIVE_INTERVAL;

        public KeepAliveSender(DatagramSocket socket, long interval) {
            this.socket = socket;
            this.interval = interval;
        }

        /**
         * Sends a 9-byte type 4 datagram, the type plus the current clock time, every interval ms
         * until stopped or the transfer ends; AckListener turns the echoed timestamp into an RTT.
         */
        public void run() {

            byte type = (byte) 4;
            byte[] data = new byte[9];
            ByteBuffer buff = ByteBuffer.wrap(data);
            DatagramPacket packet = null;
            try {
                packet = new DatagramPacket(data, data.length, UDPTransmitter.this.remoteAddress);
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            }
            while (!stopped && !UDPTransmitter.this.isFinished() && !UDPTransmitter.this.isFailed() && !UDPTransmitter.this.isStopped()) {
                //send a keep alive code.
                buff.put(type);
                buff.putLong(UDPTransmitter.this.clock.now());
                // flip before sending and clear after it let the same buffer be rewritten from
                // position 0 every round.
                buff.flip();

                try {
                    if (UDPTransmitter.this.cipher != null) {
                        // Keep-alives use sendUnpaced, not the send used for data datagrams.
                        byte[] encrypted = UDPTransmitter.this.cipher.process(buff.array());
                        ((RateLimitedDatagramSocket) this.socket).sendUnpaced(new DatagramPacket(encrypted, encrypted.length, UDPTransmitter.this.remoteAddress));

                    } else {
                        ((RateLimitedDatagramSocket) this.socket).sendUnpaced(packet);
                    }
                } catch (IOException e) {
                }

                buff.clear();
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }
            }


        }

        /**
         * Takes effect after the current sleep of up to interval ms.
         */
        public void stop() {
            this.stopped = true;
        }
    }
}
