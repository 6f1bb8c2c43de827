package unlimited.ftp;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.Observable;

import unlimited.util.Compressor;
import unlimited.util.CountGate;
import unlimited.util.ElapsedTimer;
import unlimited.util.WorkQueue;

/**
 * Sends (and compresses, if necessary) a set of SocketChannels
 * using data loaded from a FileChannel.
 */
public class FileSender extends Observable implements TransferMonitor, Runnable {

    FileChannel fileChannel;
    final SocketChannel channels[];
    final ByteBuffer buffers[];
    final Runnable workers[];
    boolean failed = false;
    String errorMessage = "";
    boolean stopped = false;
    boolean finished = false;
    String label = "";
    long totalBytes = 0;
    volatile long transferred = 0;
    long lastSampleTime = 0;
    volatile long sampleBytes = 0;
    long startTime = 0;
    double bytesPerMillis = 0;
    long windowStart = 0;
    volatile long windowWritten = 0;
    long windowLimit = 0;
    int rateLimit = 1;
    CountGate completion;
    boolean singleChannel = true;
    /**
     * Read only in the constructor, so a change affects only senders created afterwards.
     */
    public static int bufferSize = 16384;
    boolean compressionEnabled = false;
    int compressionDepth = 4;
    int startOffset = 0;
    long chunkBytes = 131072L;
    private int peakRate;
    ElapsedTimer clock = new ElapsedTimer();

    /**
     * Constructor
     *
     * @param fileChannel the source of the data to be sent
     * @param channels    the set of SocketChannels to be used to send the data
     * @param totalBytes  total number of bytes expected to be read from fileChannel
     * @param rate        Transfer rate limit in kilobits per second
     */
    public FileSender(FileChannel fileChannel, SocketChannel[] channels, long totalBytes, int rate) {
        this.fileChannel = fileChannel;
        this.channels = channels;
        this.totalBytes = totalBytes;
        if (channels.length > 1) {
            singleChannel = false;
        }
        if (singleChannel) {
            completion = new CountGate(1);
            buffers = new ByteBuffer[1];
            workers = new FileSender.SingleChannelSender[1];
            buffers[0] = ByteBuffer.allocate(bufferSize);
            workers[0] = new SingleChannelSender(0, completion);
        } else {
            completion = new CountGate(channels.length);
            buffers = new ByteBuffer[channels.length];
            workers = new FileSender.MultiChannelSender[channels.length];
            for (int x = 0; x < channels.length; x++) {
                buffers[x] = ByteBuffer.allocate(bufferSize);
                workers[x] = new MultiChannelSender(x, completion);
            }
        }
        bytesPerMillis = rate;
        setRateLimit(rate);
    }

    /**
     * Unused
     */
    public double getRatio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Time elapsed since the transfer started
     */
    public long getElapsedTime() {
        return clock.now() - startTime;
    }

    /**
     * The total size in bytes of the file to be transfered
     */
    public long getExpectedBytes() {
        return totalBytes;
    }

    /**
     * Set the transfer rate limit in kilobits per second
     *
     * @param rate the new transfer rate limit in kilobits per second
     */
    public void setRateLimit(int rate) {
        if (rate != 0) {
            // Kilobits per second times 125 gives bytes per second, and dividing by 1000 gives
            // bytes per millisecond: 800 kbit/s is 100000 B/s, 100 B/ms, and windowLimit is 100000
            // / 100 = 1000 ms. A rate of 0 turns throttling off.
            bytesPerMillis = (double) (rate * 125) / 1000;
            windowLimit = (long) (100000 / bytesPerMillis);
        } else {
            bytesPerMillis = 0;
            windowLimit = 0;
        }
        // If the user changes the rate noticeably, reset the transfer window
        if (Math.abs(rate - rateLimit) > 5) {
            resetWindow();
        }
        rateLimit = rate;
    }

    /**
     * The current transfer rate limit
     */
    public int getRateLimit() {
        return rateLimit;
    }

    /**
     * Reset the throttle window.
     */
    synchronized private void resetWindow() {
        windowStart = 0;
        windowWritten = 0;
    }

    /**
     * Slow down the transfer by sleeping or do nothing, according to
     * the current transfer rate.
     */
    synchronized private void throttle() {
        // Restarting the window every million bytes keeps the average over recent data rather than
        // the whole file.
        if (windowWritten > 1000000) {
            resetWindow();
        }
        if (windowStart == 0) {
            windowStart = clock.now();
        } else {
            if (bytesPerMillis != 0) {
                // The sleep is however far the clock is ahead of where the written bytes say it
                // should be: at 100 bytes/ms, 50000 bytes written 200 ms after windowStart target
                // 500 ms, so this thread sleeps 300 ms.
                long waitTimeFromNow = (long) (windowWritten / bytesPerMillis);
                long timeRemaining = (windowStart + waitTimeFromNow) - clock.now();
                // When the computed sleep exceeds windowLimit, the window restarts and the sleep
                // is capped at windowLimit, so one pause is never longer than that.
                if (timeRemaining > windowLimit) {
                    resetWindow();
                    timeRemaining = windowLimit;
                }
                if (timeRemaining > 0) {
                    try {
                        Thread.sleep(timeRemaining);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
    }

    /**
     * Required for running in WorkQueue thread pool.
     */
    class MultiChannelSender implements Runnable {

        int channelIndex;
        int written = 0;
        CountGate doneLatch = null;
        boolean cancelled = false;

        public MultiChannelSender(int channelIndex, CountGate doneLatch) {
            this.channelIndex = channelIndex;
            this.doneLatch = doneLatch;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Run method to be invoked from arbitrary thread.
         * Reads data from file and transmits it over the
         * given SocketChannel.
         */
        public void run() {
            byte[] compressionBuffer = null;
            int n = 0;
            long fileOffset = 0;
            ByteBuffer metaDataBuffer = ByteBuffer.allocate(12);
            ByteBuffer compressedSizeBuffer = ByteBuffer.allocate(8);
            try {
                while (!stopped && !failed && transferred < totalBytes) {
                    //Check if we need to pause to maintain the manually set transfer rate.
                    throttle();
                    // Position and read share one lock so the recorded offset belongs to exactly
                    // the bytes this worker read, even with other workers reading the same file.
                    synchronized (fileChannel) {
                        fileOffset = fileChannel.position();
                        n = fileChannel.read(buffers[channelIndex]);
                    }
                    if (n == -1) {
                        break;
                    }
                    if (compressionEnabled && null == compressionBuffer) {
                        // Sized at 2.1 times the read buffer: 16384 + 18022 = 34406 bytes with the
                        // default size.
                        compressionBuffer = new byte[buffers[channelIndex].capacity() + (int) (buffers[channelIndex].capacity() * 1.1)];
                    }
                    // Do we have a compressed buffer?
                    if (compressionEnabled && Compressor.deflateBufferInto(
                            buffers[channelIndex],
                            compressionBuffer,
                            compressionDepth,
                            startOffset)) {
                        // Unfortunately, we need to augment the data with additional meta-data;
                        // write file offset and data length to buffer
                        metaDataBuffer.putLong(fileOffset);
                        // Every chunk starts with a 12-byte header: an 8-byte file offset, then a
                        // 4-byte length. A length of Integer.MAX_VALUE instead means two more ints
                        // follow, n and the buffer limit after deflateBufferInto.
                        metaDataBuffer.putInt(Integer.MAX_VALUE);// The presence of this value indicates compression
                        metaDataBuffer.flip();
                        // write length of compressed buffer and decompressed buffer
                        compressedSizeBuffer.putInt(n);
                        compressedSizeBuffer.putInt(buffers[channelIndex].limit());
                        compressedSizeBuffer.flip();
                        // Transfer the resulting datagram over the selected channel
                        channels[channelIndex].write(metaDataBuffer);
                        channels[channelIndex].write(compressedSizeBuffer);
                    } else {
                        metaDataBuffer.putLong(fileOffset);
                        metaDataBuffer.putInt(n);
                        metaDataBuffer.flip();
                        channels[channelIndex].write(metaDataBuffer);
                        // a block deflate could not shrink is sent as read: n bytes
                        buffers[channelIndex].position(n);
                    }
                    buffers[channelIndex].flip();
                    written = channels[channelIndex].write(buffers[channelIndex]);
                    synchronized (channels) { // the workers add up one count
                        transferred += n;
                    }
                    synchronized (FileSender.this) { // the workers add up the sample and window counts
                        sampleBytes += n;
                        windowWritten += written; // Buffers may not be filled, find out how much data the socket writes
                    }
                    metaDataBuffer.clear();// Throw out old data
                    compressedSizeBuffer.clear();
                    buffers[channelIndex].clear();
                    Thread.yield();
                }
                channels[channelIndex].socket().close();
                channels[channelIndex].close();
            } catch (Throwable e) {
                // Only the first failure is recorded; errors that come after stop or after another
                // worker failed are dropped.
                if (!stopped && !failed) {
                    failed = true;
                    errorMessage = e.getMessage();
                }
            } finally {
                metaDataBuffer = null;
                compressedSizeBuffer = null;
                buffers[channelIndex] = null; // Free the buffer
                // Released in finally so the gate reaches zero and run() stops waiting even when
                // this worker failed.
                doneLatch.release();
            }
        }
    }

    class SingleChannelSender implements Runnable {

        int channelIndex;
        int written = 0;
        CountGate doneLatch = null;
        boolean cancelled = false;

        public SingleChannelSender(int channelIndex, CountGate doneLatch) {
            this.channelIndex = channelIndex;
            this.doneLatch = doneLatch;
        }

        public void cancel() {
            this.cancelled = true;
        }

        /**
         * Run method to be invoked from arbitrary thread.
         * Reads data from file and transmits it over the
         * given SocketChannel.
         */
        public void run() {
            int n = 0;
            try {
                while (!stopped && !failed
                        && (n = fileChannel.read(buffers[0])) != -1
                        && transferred < totalBytes) {
                    //Check if we need to pause to maintain the manually set transfer rate.
                    throttle();
                    buffers[0].flip();
                    channels[0].write(buffers[0]);
                    buffers[0].clear();
                    transferred += n; // Buffers will be filled
                    sampleBytes += n;
                    windowWritten += n;
                }
                channels[0].socket().close();
                channels[0].close();
            } catch (Exception e) {
                if (!stopped && !failed) {
                    failed = true;
                    errorMessage = e.getMessage();
                }
            } finally {
                buffers[channelIndex] = null;
                doneLatch.release();
            }
        }
    }

    /**
     * TransferMonitor interface
     */
    public long getTotalBytes() {
        return transferred;
    }

    /**
     * TransferMonitor interface
     */
    public long getBytesTransferred() {
        return transferred;
    }

    /**
     * TransferMonitor interface
     */
    public int getPercentDone() {
        if (getExpectedBytes() == 0) {
            return 0;
        }
        // Percent of the expected byte count sent so far: 50000 of 200000 gives 25.
        return (int) (((double) getBytesTransferred() / (double) getExpectedBytes()) * 100);
    }

    /**
     * TransferMonitor interface
     */
    public int getRate() {
        return getTransferRate();
    }

    /**
     * TransferMonitor interface
     */
    public boolean isFailed() {
        // Reports the failure flag.
        return failed;
    }

    /**
     * TransferMonitor interface
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * TransferMonitor interface
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * TransferMonitor interface
     */
    public void setStopped(boolean v) {
        // Sets the stop flag that every worker checks on each loop.
        stopped = v;
    }

    /**
     * TransferMonitor interface
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * TransferMonitor interface
     */
    public int getTransferRate() {
        // Average kilobits per second since start: 1000000 bytes in 4000 ms is 8000 kbit over 4 s,
        // so 2000. With no elapsed time the double division gives Infinity or NaN, which the int
        // cast turns into Integer.MAX_VALUE or 0.
        return (int) (getBytesTransferred() * 8 / 1000.0 / (getElapsedTime() / 1000.0));
    }

    /**
     * TransferMonitor interface
     */
    public int getCurrentRate() {
        // Kilobits per second since the previous call; each call restarts the sample and may raise
        // peakRate.
        int avg = (int) (sampleBytes * 8 / 1000.0 / ((clock.now() - lastSampleTime) / 1000.0));
        lastSampleTime = clock.now();
        sampleBytes = 0;
        if (avg > peakRate) {
            peakRate = avg;
        }
        return avg;
    }

    /**
     * TransferMonitor interface
     */
    public void setFinished(boolean v) {
        finished = v;
    }

    /**
     * TransferMonitor interface
     */
    public String getLabel() {
        return label;
    }

    /**
     * TransferMonitor interface
     */
    public boolean isCompressionEnabled() {
        return this.compressionEnabled;
    }

    /**
     * TransferMonitor interface
     */
    public int getStartOffset() {
        return this.startOffset;
    }

    /**
     * TransferMonitor interface
     */
    public int getCompressionDepth() {
        return this.compressionDepth;
    }

    public int getPeakRate() {
        // Falls back to the overall average until a sample has been taken.
        if (peakRate == 0) {
            peakRate = getRate();
        }
        return peakRate;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCompressionEnabled(boolean compressionEnabled) {
        this.compressionEnabled = compressionEnabled;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setCompressionDepth(int compressionDepth) {
        this.compressionDepth = compressionDepth;
    }

    public void run() {
        startTime = clock.now();
        try {
            // One worker per buffer: a single worker when there is one channel, otherwise one per
            // channel, matching the count the gate was created with.
            for (int x = 0; x < buffers.length; x++) {
                WorkQueue.getDefaultInstance().executeSmall(workers[x]);
            }
            // wait for all current workers to finish
            completion.awaitZero();
        } catch (Exception ex) {
            ex.printStackTrace();
            failed = true;
            errorMessage = ex.getMessage();
        } finally {
            try {
                fileChannel.close();
            } catch (IOException e) {
            }
        }
        // Set even when the transfer failed; failed and errorMessage tell the two apart.
        finished = true;
    }
}
