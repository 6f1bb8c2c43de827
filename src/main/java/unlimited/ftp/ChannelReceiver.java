/*
 * Receives one file over one or more socket channels into an output FileChannel and reports
 * progress through the TransferMonitor getters. The constructor builds one buffer and worker per
 * channel, or one sequential worker for a single channel. run submits every worker to the default
 * WorkQueue and waits on a CountGate that each worker releases when it ends. Afterwards run
 * combines the per-channel failure flags, trims a failed or stopped multi-channel file, closes the
 * output and publishes failed, aborted and finished. Multi-channel workers read framed blocks that
 * carry file offsets, so blocks may arrive on any channel in any order.
 */
package unlimited.ftp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Observable;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;

import unlimited.util.Compressor;
import unlimited.util.CountGate;
import unlimited.util.WorkQueue;

/**
 * Observable is extended, but nothing in this class calls setChanged or notifyObservers, so
 * progress is only available by polling the getters.
 */
public class ChannelReceiver extends Observable implements TransferMonitor, Runnable {

    /**
     * Destination shared by every worker; run closes it only after all workers have released the
     * gate. The single-channel worker writes at the channel's current position, while
     * multi-channel workers write at absolute offsets.
     */
    FileChannel outputChannel;
    SocketChannel[] channels;
    /**
     * One buffer per worker, each of bufferSize capacity; in multi-channel mode that capacity is
     * also the largest block length a worker accepts.
     */
    final ByteBuffer[] buffers;
    final Runnable[] workers;
    /**
     * Set by a worker that ends on an error outside a stop; run ORs every entry into anyFailed
     * after the gate opens.
     */
    boolean[] channelFailed;
    /**
     * Written by whichever worker fails last, so when several channels fail only one message
     * survives.
     */
    String errorMessage = "";
    /**
     * Copied from stopped only at the end of run, so isStopped reports a stop only after the
     * transfer has wound down.
     */
    boolean aborted = false;
    boolean finished = false;
    boolean failed = false;
    /**
     * Set through setStopped and checked by the worker loops between reads; once true,
     * IOExceptions in the workers are not counted as failures.
     */
    boolean stopped = false;
    boolean anyFailed = false;
    String label = "";
    long expectedSize = 0;
    /**
     * Total bytes handed to the output; multi-channel workers add to it under a lock on channels
     * because += on a volatile is not atomic.
     */
    volatile long bytesReceived = 0;
    long lastSpeedTime = 0;
    /**
     * Bytes received since getCurrentRate last recorded a sample; that method resets it to zero
     * when it stores a new rate.
     */
    volatile long bytesSinceSample = 0;
    long startTime = 0;
    int bufferSize = 40960;
    /**
     * Counts down once per worker; run blocks on it until every worker's finally block has
     * released it.
     */
    CountGate barrier;
    boolean singleChannel = true;
    /**
     * Longest stretch of consecutive idle polling, in milliseconds, before a selector-based worker
     * gives up with a read timeout.
     */
    long timeoutMillis = 60000;
    /**
     * Chooses between plain blocking reads and selector polling; each worker reads it when it
     * starts, so it has to be set before run.
     */
    boolean blockingReads = false;
    ThreadGroup threadGroup = null;
    long flushThreshold = 131072;
    int currentSpeed = 0;
    /**
     * Offset of the last block header accepted on each channel, used by run to trim the file after
     * a failure or stop; stays null with a single channel.
     */
    long[] channelPositions = null;

    public ChannelReceiver(FileChannel outputChannel, SocketChannel[] channels, long expectedBytes) {

        this.channels = channels;
        this.outputChannel = outputChannel;
        expectedSize = expectedBytes;

        // Two or more channels switch to the framed ChannelWorker, one per channel; a one-element
        // array keeps the sequential, unframed path.
        if (channels.length > 1) {
            singleChannel = false;
        }

        channelFailed = new boolean[channels.length];

        if (singleChannel) {

            // The gate count matches the single worker, so run waits for exactly that worker.
            barrier = new CountGate(1);
            buffers = new ByteBuffer[1];
            workers = new SingleChannelWorker[1];
            buffers[0] = ByteBuffer.allocate(bufferSize);
            workers[0] = new SingleChannelWorker(0, barrier);

        } else { //multiple channels

            // One count per channel, so run waits for every worker, including one that ends early
            // on a bad header.
            barrier = new CountGate(channels.length);
            buffers = new ByteBuffer[channels.length];
            workers = new ChannelWorker[channels.length];
            channelPositions = new long[channels.length];
            for (int i = 0; i < channels.length; i++) {
                channelFailed[i] = false;
                buffers[i] = ByteBuffer.allocate(bufferSize);
                workers[i] = new ChannelWorker(i, barrier);
            }

        }
    }

    public long getTotalBytes() {
        return bytesReceived;
    }

    public long getBytesTransferred() {
        return bytesReceived;
    }

    /**
     * Truncates toward zero; for example 512 of 2048 expected bytes gives 25. An expected size of
     * zero returns 0 instead of dividing by zero.
     */
    public int getPercentDone() {

        if (getExpectedBytes() == 0) {
            return 0;
        } else {
            return (int) (((double) getBytesTransferred() / (double) getExpectedBytes()) * 100);
        }

    }

    public int getRate() {
        return getTransferRate();
    }
    int maxSpeed = 0;

    /**
     * If no current-rate sample above zero has been taken, the average rate is cached as the peak;
     * later getCurrentRate calls raise it when a higher window rate appears.
     */
    public int getPeakRate() {

        if (maxSpeed == 0) {
            maxSpeed = getRate();
        }

        return maxSpeed;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Reports aborted rather than stopped, so it stays false until run copies the stop flag at its
     * end.
     */
    public boolean isStopped() {
        return aborted;
    }

    /**
     * Closes every channel and ignores errors. Both setStopped and any worker's timeout call this,
     * so one timeout ends reads on all channels.
     */
    void closeChannels() {
        for (int i = 0; i < channels.length; i++) {
            try {
                channels[i].close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Closing every channel makes pending and later reads throw, and because stopped is already
     * set the workers treat those errors as a stop rather than a failure. The channels are closed
     * whatever the argument is.
     */
    public void setStopped(boolean stop) {
        stopped = stop;
        closeChannels();
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Average since run started, in kilobits per second with 1024 as the unit: 1,048,576 bytes
     * over 2000 ms gives 8,388,608 / 1024 / 2 = 4096. getElapsedTime returns at least 1 ms, which
     * keeps the divisor above zero.
     */
    public int getTransferRate() {
        return (int) (((getBytesTransferred() * 8) / 1024.0) / (getElapsedTime() / 1000.0));
    }

    /**
     * Serves the cached window rate for up to one second; after that it measures bytesSinceSample
     * over the time since the last sample, in kilobits with 1000 as the unit. For example 250,000
     * bytes over 2000 ms gives 2,000,000 / 1000 / 2 = 1000.
     */
    public int getCurrentRate() {

        if ((lastSpeedTime != 0 && System.currentTimeMillis() - lastSpeedTime < 1000) && currentSpeed != 0 && currentSpeed != Integer.MAX_VALUE) {
            return currentSpeed;
        } else {

            int window = (int) (((bytesSinceSample * 8) / 1000.0) / ((System.currentTimeMillis() - lastSpeedTime) / 1000.0));


            // A zero result, or Integer.MAX_VALUE, which the cast yields for an infinite or too
            // large quotient, keeps the old sample and lets bytes keep accumulating into the next
            // window.
            if (window == 0 || window == Integer.MAX_VALUE) {
            } else {
                currentSpeed = window;
                lastSpeedTime = System.currentTimeMillis();
                bytesSinceSample = 0;
            }
            // The peak is tracked only here, so getPeakRate sees only window rates some caller has
            // asked for.
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed;
            }
            return currentSpeed;

        }

    }

 
    public void setFinished(boolean finish) {
        finished = finish;
    }

    public String getLabel() {
        return label;
    }

    public boolean isBlockingReads() {
        return blockingReads;
    }

    public void setLabel(String stage) {
        label = stage;
    }


    public void setBlockingReads(boolean blocking) {
        blockingReads = blocking;
    }

    public double getRatio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Blocks until every worker has released the gate, then closes the output whether or not
     * anything failed.
     */
    public void run() {

        // Before run starts, startTime is zero, so getElapsedTime counts from the epoch and the
        // average rate is close to zero.
        startTime = System.currentTimeMillis();
        lastSpeedTime = System.currentTimeMillis();
        try {

            for (int i = 0; i < buffers.length; i++) {
                // buffers and workers have the same length, so this submits every worker.
                WorkQueue.getDefaultInstance().executeMedium(workers[i]);
            }

            // Each worker releases the gate in its finally block, so this returns even when
            // workers end on errors.
            barrier.awaitZero();

            for (int i = 0; i < channelFailed.length; i++) {
                anyFailed = anyFailed || channelFailed[i];
            }

            // Blocks land at their own offsets and channels progress independently, so after a
            // failure or stop only data below the lowest recorded block offset is kept.
            if ((anyFailed || stopped) && singleChannel == false) { //keep only the data received by every channel

                // Starts from channel 0 and takes smaller nonzero offsets from the others:
                // positions {81920, 40960, 0} give 40960. If channel 0 recorded zero, the file is
                // truncated to empty.
                long lowest = channelPositions[0];

                for (int i = 1; i < channelPositions.length; i++) {
                    if (channelPositions[i] != 0 && channelPositions[i] < lowest) {
                        lowest = channelPositions[i];
                    }
                }

                outputChannel.truncate(lowest);

            }

        } catch (Exception e) {

            // Errors raised during a stop or abort are ignored; any other exception here, such as
            // one from truncate, marks every channel failed and keeps its message.
            if (stopped == true || aborted == true) {
            } else {
                for (int i = 0; i < channelFailed.length; i++) {
                    channelFailed[i] = true;
                }
                anyFailed = true;
                this.errorMessage = e.getMessage();
            }

        } finally {
            try {
                // Runs on every path and only after all workers have ended, so no worker is still
                // writing when the output closes.
                outputChannel.close();
            } catch (IOException ignored) {
            }
        }

        // Results are published only after the output is closed, with finished assigned last.
        failed = anyFailed;
        aborted = stopped;
        finished = true;

    }

    public long getElapsedTime() {
        return Math.max(System.currentTimeMillis() - startTime, 1);
    }

    public long getExpectedBytes() {
        return expectedSize;
    }

    /**
     * Accepts a block when offset and length are nonnegative and the block ends at or before
     * expectedSize; a nonpositive expected size removes the upper bound. Checking length first
     * keeps the subtraction nonnegative, and the subtraction form cannot overflow the way pos +
     * length could. With 100000 expected bytes, a 40960-byte block at 81920 fails because 100000 -
     * 40960 = 59040 is below 81920.
     */
    private boolean isWithinFile(long pos, long length) {
        if (pos < 0 || length < 0) {
            return false;
        }
        return expectedSize <= 0 || (length <= expectedSize && pos <= expectedSize - length);
    }

    /**
     * Copies channels[0] into the output in arrival order with no framing, writing each read at
     * the output's current position.
     */
    class SingleChannelWorker implements Runnable {

        int channelIndex;
        int lastRead = 0;
        CountGate barrier = null;
        boolean done = false;
        long idleMillis = 0;
        long pollMillis = 50;

        public SingleChannelWorker(int channelIndex, CountGate barrier) {
            this.channelIndex = channelIndex;
            this.barrier = barrier;
        }

        public void markDone() {
            done = true;
        }

        public boolean pollReady(Selector selector) throws IOException {

            if (!done && selector.select(pollMillis) > 0) { //at least one is ready

                idleMillis = 0;

                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

                iter.next();

                iter.remove();

                return true;

            }

            idleMillis += pollMillis;
            return false;

        }

        public void run() {

            int bytesRead = 0;
            Selector selector = null;

            try {

                // Blocking reads. This loop ends only at end of stream or when a read throws, such
                // as after setStopped closes the channel.
                if (blockingReads) {

                    //don't use a selector
                    long singleIdleMillis = 0;
                    long singlePollMillis = 500;

                    do {
                        int singleRead = 0;

                        // A blocking read waits for data, so this branch ends only at end of
                        // stream or when the read throws.
                        bytesRead = channels[0].read(buffers[0]);


                        if (bytesRead == -1) { //end of input reached
                            markDone();
                            break;
                        }

                        // flip exposes just the bytes read, and clear afterwards frees the whole
                        // buffer for the next read.
                        buffers[0].flip();

                        outputChannel.write(buffers[0]);

                        buffers[0].clear();

                        // The counters grow only after the write, so progress never includes bytes
                        // not yet handed to the output.
                        bytesReceived += bytesRead;
                        bytesSinceSample += bytesRead;

                    } while (!done);

                    channels[0].socket().close();
                    channels[0].close();

                    if (singleIdleMillis == timeoutMillis) {
                        throw new IOException("read timed out");
                    }

                    return;
                }

                // Selector path: polls in 500 ms steps and ends on end of stream, a stop, or
                // timeoutMillis of consecutive empty polls.
                long singleIdleMillis = 0;
                long singlePollMillis = 500;

                selector = Selector.open();
                // A channel must be non-blocking before it can be registered with a selector;
                // register refuses a blocking channel.
                channels[0].configureBlocking(false);
                channels[0].register(selector, SelectionKey.OP_READ);

                do {
                    int singleRead = 0;
                    // Any ready poll resets the idle count, so the timeout measures only
                    // consecutive empty polls.
                    if (selector.select(singlePollMillis) > 0) {

                        singleIdleMillis = 0;
                        SelectionKey key = null;
                        Iterator iter = selector.selectedKeys().iterator();

                        while (!done && iter.hasNext()) {

                            key = (SelectionKey) iter.next();
                            iter.remove();

                            // One read per selected key; with only channels[0] registered, that is
                            // one read per ready poll.
                            bytesRead = channels[0].read(buffers[0]);

                            if (bytesRead == -1) { //end of input reached
                                markDone();
                                break;
                            }

                            buffers[0].flip();

                            outputChannel.write(buffers[0]);

                            buffers[0].clear();

                            bytesReceived += bytesRead;
                            bytesSinceSample += bytesRead;

                        }

                    } else {
                        // With the default 60000 ms limit, the loop ends after 120 consecutive
                        // empty polls.
                        singleIdleMillis += singlePollMillis;
                    }

                    //check for termination and timeout
                } while (!done && singleIdleMillis < timeoutMillis && stopped == false);

                channels[0].close();
                selector.close();

                // With the 500 ms step and the default limit, the idle count equals the limit
                // exactly when the loop ended by timeout; the IOException thrown here is recorded
                // below as this channel's failure.
                if (singleIdleMillis == timeoutMillis) {
                    throw new IOException("read timed out");
                }

                return;

            } catch (IOException e) {

                // Errors after a stop or abort are ignored; otherwise the channel is marked
                // failed, using toString when the message is empty so the exception type still
                // shows.
                if (stopped == true || aborted == true) {
                } else {
                    channelFailed[channelIndex] = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        errorMessage = e.toString();
                    } else {
                        errorMessage = e.getMessage();
                    }
                }

            } catch (Throwable t) {
                // Any non-IO throwable marks the channel failed even during a stop.
                channelFailed[channelIndex] = true;
                errorMessage = t.getMessage();
            } finally {
                try {
                    if (selector != null) {
                        selector.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ChannelReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                try {
                    channels[0].close();
                } catch (IOException ex) {
                    Logger.getLogger(ChannelReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Releasing in finally matters: a worker that skipped it would leave run waiting
                // on the gate forever.
                barrier.release();
            }


        }
    }

    /**
     * Reads blocks framed by a 12-byte header, an 8-byte offset then a 4-byte length, followed by
     * that many bytes, and writes each block at its offset. A length of Integer.MAX_VALUE marks a
     * compressed block, whose header is followed by an 8-byte header of original and compressed
     * lengths and then the compressed bytes.
     */
    class ChannelWorker implements Runnable {

        int channelIndex;
        int lastRead = 0;
        CountGate barrier = null;
        boolean done = false;
        long idleMillis = 0;
        long pollMillis = 50;

        public ChannelWorker(int channelIndex, CountGate barrier) {
            this.channelIndex = channelIndex;
            this.barrier = barrier;
        }

        public void markDone() {
            done = true;
        }

        /**
         * Waits up to 50 ms for readability and consumes the one selected key. A ready poll resets
         * idleMillis; an empty poll, or a poll during a stop, adds 50 ms, so the 60000 ms default
         * takes 1200 consecutive empty polls. Callers read whatever it returns, since a
         * non-blocking read just returns 0 when nothing is there.
         */
        public boolean pollReady(Selector selector) throws IOException {

            if (!done && selector.select(pollMillis) > 0 && !stopped) { //at least one is ready

                idleMillis = 0;

                Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

                iter.next();

                iter.remove();

                return true;

            }

            idleMillis += pollMillis;
            return false;

        }

        public void run() {

            // Both header buffers belong to this worker alone, so workers never share framing
            // state; each is cleared after every block.
            final ByteBuffer readBuffer = ByteBuffer.allocate(12);
            final ByteBuffer compressedLengthBuffer = ByteBuffer.allocate(8); //used for compressed reads
            Selector selector = null;

            try {

                if (blockingReads == true) {

                    //blocking reads without a selector
                    while (!done && idleMillis < timeoutMillis && stopped == false) {

                        int readCount = 0;
                        int compressedReadTotal = 0;
                        int bytesRead = 0;
                        int compressedRead = 0;
                        long origLength = 0;
                        int compressedLength = 0;
                        long pos = 0;

                        // Reads accumulate until all 12 header bytes arrive; a partial read leaves
                        // the buffer position where the next read continues.
                        while (readCount < 12) {

                            bytesRead = channels[channelIndex].read(readBuffer);

                            lastRead = bytesRead;

                            if (bytesRead == -1) { //end of input reached
                                markDone();
                                break;
                            }

                            readCount += bytesRead;

                            if (idleMillis >= timeoutMillis) {
                                markDone();
                                closeChannels();
                                throw new IOException("read timed out");
                            }
                        }

                        // A stream that ends before or inside a header ends this worker without
                        // error, which is how a clean end between blocks arrives.
                        if (lastRead == -1 || readCount < 12) { //end of input reached
                            markDone();
                            break;
                        }

                        readBuffer.flip();
                        // Decoded big-endian, ByteBuffer's default byte order.
                        pos = readBuffer.getLong();
                        origLength = readBuffer.getInt();
                        readBuffer.clear();

                        // Only the offset is checked here, with zero length; the whole block is
                        // checked again once its data length is known.
                        if (!isWithinFile(pos, 0)) {
                            throw new IOException("invalid block offset");
                        }
                        // Recorded as soon as the header is accepted, before the block body is
                        // read.
                        channelPositions[channelIndex] = pos;

                        // A negative length or one larger than the buffer ends this worker quietly
                        // unless it is the compression marker; with the default 40960-byte
                        // buffers, a length of 50000 ends it without marking a failure.
                        if (origLength < 0 || origLength > buffers[channelIndex].capacity()) {

                            if (origLength != Integer.MAX_VALUE) {

                                markDone();
                                break;
                            }
                        }

                        if (origLength == Integer.MAX_VALUE) { //compressed read
                            //get length
                            readCount = 0;
                            bytesRead = 0;
                            compressedRead = 0;

                            while (readCount < 8) {

                                bytesRead = channels[channelIndex].read(compressedLengthBuffer);

                                lastRead = bytesRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;

                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }

                            if (lastRead == -1 || readCount < 8) { //end of input reached
                                markDone();
                                break;
                            }

                            // The second header holds the original length first and the compressed
                            // length second.
                            compressedLengthBuffer.flip();
                            origLength = compressedLengthBuffer.getInt();
                            compressedLength = compressedLengthBuffer.getInt();
                            compressedLengthBuffer.clear();

                            // Both lengths must fit the buffer, since the compressed bytes are
                            // read into it and the inflated block is then taken from it.
                            if (compressedLength < 0 || compressedLength > buffers[channelIndex].capacity()
                                    || origLength < 0 || origLength > buffers[channelIndex].capacity()) {
                                markDone();
                                break;
                            }

                            // Limiting the buffer to the block length keeps the read from
                            // consuming the start of the next header.
                            buffers[channelIndex].limit(compressedLength);

                            readCount = 0;
                            bytesRead = 0;

                            while (readCount < compressedLength && stopped == false) {

                                lastRead = channels[channelIndex].read(buffers[channelIndex]);

                                bytesRead = lastRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;

                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }

                            //uncompress

                            try {
                                // The buffer holds compressedLength bytes; the next two lines then
                                // treat its first origLength bytes as the inflated block.
                                Compressor.inflateBuffer(buffers[channelIndex], compressedLength);
                            } catch (DataFormatException e) {
                                // A corrupt compressed block becomes an IOException, so it is
                                // recorded as a channel failure like a read error.
                                throw new IOException(e.toString());
                            }

                            buffers[channelIndex].position(0);
                            buffers[channelIndex].limit((int) origLength);

                        } else { //not compressed

                            // The limit stops the reads at the block's end, leaving the next
                            // header unread on the channel.
                            buffers[channelIndex].limit((int) origLength);

                            readCount = 0;
                            bytesRead = 0;

                            while (readCount < origLength && stopped == false) {

                                lastRead = channels[channelIndex].read(buffers[channelIndex]);

                                bytesRead = lastRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;

                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }

                            // flip sets the limit to the bytes actually read and the position to
                            // zero, ready for the write.
                            buffers[channelIndex].flip();
                        }

                        // A stream that ends inside a block body drops that partial block instead
                        // of writing it.
                        if (lastRead == -1) { //end of input reached
                            markDone();
                            break;
                        }

                        // Checked with the real data length: a 40960-byte block at offset 81920
                        // against 100000 expected bytes is rejected and fails the channel.
                        if (!isWithinFile(pos, buffers[channelIndex].remaining())) {
                            throw new IOException("invalid block offset");
                        }

                        // A positional write leaves the output channel's own position alone, so
                        // workers can write their blocks at different offsets concurrently.
                        long written = outputChannel.write(buffers[channelIndex], pos);

                        // A write that makes no progress ends this worker's loop without recording
                        // a failure.
                        if (written == 0) {
                            break;
                        }

                        // Locking the shared channels array makes the read-add-write of the
                        // volatile counter atomic across workers.
                        synchronized (channels) { // the workers add up one count
                            bytesReceived += written;
                        }
                        bytesSinceSample += written;

                        // All three buffers are reset so the next pass starts with a fresh header.
                        buffers[channelIndex].clear();
                        compressedLengthBuffer.clear();
                        readBuffer.clear();

                    }

                    channels[channelIndex].close();
                    return;

                } else {

                    // Selector path: every read is preceded by pollReady, which supplies the idle
                    // timing that the timeout checks test.
                    selector = Selector.open();

                    channels[channelIndex].configureBlocking(false);

                    channels[channelIndex].register(selector, SelectionKey.OP_READ);

                    while (!done && idleMillis < timeoutMillis && stopped == false) {

                        int readCount = 0;
                        int compressedReadTotal = 0;
                        int bytesRead = 0;
                        int compressedRead = 0;
                        long origLength = 0;
                        int compressedLength = 0;
                        long pos = 0;
                        
                        while (readCount < 12 && stopped == false) {

                            // pollReady may return with nothing ready; the non-blocking read then
                            // returns 0 and the loop polls again.
                            pollReady(selector);

                                                           
                            bytesRead = channels[channelIndex].read(readBuffer);
              

                            lastRead = bytesRead;

                            if (bytesRead == -1) { //end of input reached
                                markDone();
                                break;
                            }

                            readCount += bytesRead;

                            // After the idle limit this throws; closing every channel first makes
                            // the other workers' reads fail too, so one timed-out channel ends the
                            // whole transfer.
                            if (idleMillis >= timeoutMillis) {
                                markDone();
                                closeChannels();
                                throw new IOException("read timed out");
                            }
                        }

                       
                       
                        
                        // As in the blocking path, end of stream before a full header ends the
                        // worker without error.
                        if (lastRead == -1 || readCount < 12) { //end of input reached
                            markDone();
                            break;
                        }

                        readBuffer.flip();
                        pos = readBuffer.getLong();
                        origLength = readBuffer.getInt();    
                        
                        // Same offset-only check as the blocking path; the block length is checked
                        // after the body is read.
                        if (!isWithinFile(pos, 0)) {
                            throw new IOException("invalid block offset");
                        }

                        channelPositions[channelIndex] = pos;
                        readBuffer.clear();

                        

                        // Oversized or negative lengths other than the compression marker end the
                        // worker without a failure.
                        if (origLength < 0 || origLength > buffers[channelIndex].capacity()) {

                            if (origLength != Integer.MAX_VALUE) {
                                
                                markDone();
                                break;
                            }
                        }

                        // Compressed block: the 8-byte length header is read next, polling before
                        // each read.
                        if (origLength == Integer.MAX_VALUE) { //compressed read
                            //get length
                            readCount = 0;
                            bytesRead = 0;
                            compressedRead = 0;

                            while (readCount < 8 && stopped == false) {

                                pollReady(selector);

                                bytesRead = channels[channelIndex].read(compressedLengthBuffer);

                                lastRead = bytesRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;
                               
                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }

                            if (lastRead == -1 || readCount < 8) { //end of input reached
                                markDone();
                                break;
                            }
                            
                            
                            compressedLengthBuffer.flip();
                            origLength = compressedLengthBuffer.getInt();
                            compressedLength = compressedLengthBuffer.getInt();
                            compressedLengthBuffer.clear();

                            // Both lengths are bounded by the buffer capacity, as in the blocking
                            // path.
                            if (compressedLength < 0 || compressedLength > buffers[channelIndex].capacity()
                                    || origLength < 0 || origLength > buffers[channelIndex].capacity()) {
                                markDone();
                                break;
                            }

                            // The limit keeps the body read from running into the next header.
                            buffers[channelIndex].limit(compressedLength);

                            readCount = 0;
                            bytesRead = 0;

                            while (readCount < compressedLength && stopped == false) {

                                pollReady(selector);

                                lastRead = channels[channelIndex].read(buffers[channelIndex]);

                                bytesRead = lastRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;

                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }

                            //uncompress

                            try {
                                // The inflated block then occupies the first origLength bytes of
                                // the buffer, as the next two lines set up.
                                Compressor.inflateBuffer(buffers[channelIndex], compressedLength);
                            } catch (DataFormatException e) {
                                throw new IOException(e.toString());
                            }

                            buffers[channelIndex].position(0);
                            buffers[channelIndex].limit((int) origLength);


                        } else { //not compressed

                            // Plain block: the limit equals the block length, so reads stop at its
                            // end.
                            buffers[channelIndex].limit((int) origLength);

                            readCount = 0;
                            bytesRead = 0;

                            while (readCount < origLength && stopped == false) {

                                pollReady(selector);                            

                                lastRead = channels[channelIndex].read(buffers[channelIndex]);

                                bytesRead = lastRead;

                                if (bytesRead == -1) { //end of input reached
                                    markDone();
                                    break;
                                }

                                readCount += bytesRead;

                                if (idleMillis >= timeoutMillis) {
                                    markDone();
                                    closeChannels();
                                    throw new IOException("read timed out");
                                }
                            }  
                            
                            // Exposes exactly the bytes read for the positional write.
                            buffers[channelIndex].flip();

                        }

                       
                       
                        
                        
                        // A body cut short by end of stream is dropped rather than written.
                        if (lastRead == -1) { //end of input reached
                            markDone();                            
                            break;
                        }

                        // Rejects a block that would run past expectedSize, failing this channel.
                        if (!isWithinFile(pos, buffers[channelIndex].remaining())) {
                            throw new IOException("invalid block offset");
                        }

                        // Positional write at the block's own offset, independent of other
                        // workers.
                        long written = outputChannel.write(buffers[channelIndex], pos);

                        if (written == 0) {
                            break;
                        }

                        // Same lock as the blocking path, so concurrent workers do not lose
                        // counts.
                        synchronized (channels) { // the workers add up one count
                            bytesReceived += written;
                        }
                        bytesSinceSample += written;

                        // Resets state so the next header starts at the beginning of its buffer.
                        buffers[channelIndex].clear();
                        compressedLengthBuffer.clear();
                        readBuffer.clear();

                    }

                    selector.close();
                    channels[channelIndex].close();
                    return;

                }

            } catch (IOException e) {
                // An IOException after a stop or abort, including one from a channel closed by
                // setStopped, is not recorded as a failure.
                if (stopped == true || aborted == true) {
                } else {
                    channelFailed[channelIndex] = true;
                    if (e.getMessage() == null || e.getMessage().equals("")) {
                        errorMessage = e.toString();
                    } else {
                        errorMessage = e.getMessage();
                    }
                }

            } catch (Throwable t) {
                // Any non-IO throwable marks this channel failed even during a stop.
                channelFailed[channelIndex] = true;
                errorMessage = t.getMessage();
            } finally {
                try {
                    if (selector != null) {
                        selector.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(ChannelReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }
                try {
                    channels[channelIndex].close();
                } catch (IOException ex) {
                    Logger.getLogger(ChannelReceiver.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Must run on every path so run's wait on the gate can end.
                barrier.release();
            }


        }
    }
}
