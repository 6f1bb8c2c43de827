/*
 * Wraps a DatagramChannel and slows its sends so that bytes sent, counted with per-datagram header
 * overhead, stay near a rate given in kilobits per second. Before each send or write, a gate
 * compares bytesSent with packetCount and burstDivisor. When the gate opens, pace() sleeps for
 * however far the counted bytes are ahead of the time elapsed since startTime, up to a cap of
 * maxDelay. Statistics reset when the burst budget or the delay cap is exceeded, or when the rate
 * changes by more than 5. The remaining methods pass straight through to the channel.
 */
package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/*
 * The purpose of this class is to pace the sending of datagrams at or below
 * a specified rate.
 */
public class RateLimitedDatagramChannel {

    DatagramChannel channel = null;
    double bytesPerMillis  = 0.0;
    long   startTime       = 0;
    long   bytesSent       = 0;
    long   maxDelay        = 0;
    int    rateKbps        = 1;
    int    udpHeaderSize   = 8;
    int    ipHeaderSize    = 20;
    int    packetOverhead  = 38;
    int    maxBurst        = 0;
    int    packetCount     = 0;
    int    burstDivisor    = 0;

    public RateLimitedDatagramChannel(DatagramChannel channel, int rateKbps) {

        this.channel = channel;

        setRate(rateKbps);

    }

    /*
     * Set max rate in Kbps.
     */
    public void setRate(int rateKbps) {
        if (rateKbps != 0) {
            // Kbps * 125 is bytes per second, and dividing by 1000 gives bytes per millisecond.
            // For example, 1000 Kbps gives 125 B/ms, maxDelay 800 ms, maxBurst 100000 and
            // burstDivisor 10. A rate of 0 turns off sleeping and uses a 1,000,000-byte burst.
            this.bytesPerMillis = ((double)(rateKbps * 125))/1000.0;
            this.maxDelay = (long)(100000.0 / this.bytesPerMillis);
            maxBurst = (100 * rateKbps);
        } else {
            this.bytesPerMillis = (double)0.0;
            this.maxDelay = 0;
            maxBurst = 1000000;
        }
        //if the rate has been changed noticeably, reset transfer stats.
        if (Math.abs(rateKbps - this.rateKbps) > 5) {
            // Compares against the previous rate, so it must run before rateKbps is overwritten.
            // The field starts at 1, so a first rate of 7 or more also resets.
            reset();
        }
        this.rateKbps = rateKbps;

        this.burstDivisor = rateKbps / 100;

        // Rates below 100 give 0 here, which is raised to 1 so the send gate never divides by
        // zero.
        if (burstDivisor == 0) burstDivisor = 1;
    }


    public void setBlocking(boolean block) {
        try {
            this.channel.configureBlocking(block);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public boolean isConnected() {
        return this.channel.isConnected();
    }

    public DatagramSocket socket() {
        return this.channel.socket();
    }

    public int read(ByteBuffer buf) throws IOException {
        return this.channel.read(buf);
    }

    public DatagramChannel disconnect() throws IOException {
        return this.channel.disconnect();
    }

    public void close() throws IOException {
        this.channel.close();
    }

    public DatagramChannel getChannel() {
        return this.channel;
    }
    /*
     * Send packet. Wait some time if the burst size has been exceeded.
     */
    public void send(ByteBuffer p, SocketAddress target) throws IOException {
        synchronized(this) {
            // The gate opens once the counted bytes divided by burstDivisor reach the number of
            // paces so far. For example, with divisor 10 and packetCount 1, 1028 bytes give 102 >=
            // 1, so the next send paces too. The lock covers only the check and the pace.
            if (this.bytesSent / burstDivisor >= this.packetCount) {
                this.packetCount++;
                pace();
            }
        }
        int length = channel.send(p, target);
        // Adds 28 bytes per started 1472-byte chunk; for example, 1000 counts as 1028 and 3000
        // counts as 3084.
        this.bytesSent += (long)(length + ((udpHeaderSize + ipHeaderSize) * ((length/1472) + 1)));
    }

    /*
     * Send packet. Wait some time if the burst size has been exceeded.
     */
    public void write(ByteBuffer p) throws IOException {
        synchronized(this) {
            if (this.bytesSent / burstDivisor >= this.packetCount) {
                this.packetCount++;
                pace();
            }
        }
        int length = channel.write(p);
        this.bytesSent += (long)(length + ((udpHeaderSize + ipHeaderSize) * ((length/1472) + 1)));
    }


    /*
     * Send packet. Wait some time if the burst size has been exceeded.
     */
    public synchronized long writeAll(ByteBuffer srcs[]) throws IOException {
        return writeRange(srcs, 0, srcs.length);
    }

    /*
     * Send packet. Wait some time if the burst size has been exceeded.
     */
    public synchronized long writeRange(ByteBuffer[] srcs, int offset, int length) throws IOException {
        // Holds the lock for the whole call, including the write, and paces once per call however
        // many buffers are written.
        if (this.bytesSent / burstDivisor >= this.packetCount) {
            this.packetCount++;
            pace();
        }

        long count = channel.write(srcs, offset, length);
        this.bytesSent += count + ((udpHeaderSize + ipHeaderSize) * ((count/1472L) + 1L));
        return count;
    }

    /*
     * Reset transfer statistics.
     */
    private void reset() {
        this.startTime = 0;
        this.bytesSent = 0;
        this.packetCount = 0;
    }

    /*
     * Pause if we have exceeded the burst sending rate.
     */
    private void pace() {
        //reset packet timer and stats if the burst size is exceeded.
        if (bytesSent > maxBurst) {
            // Going past maxBurst starts a new window, so the first pace after it only stamps the
            // start time.
            reset();
        }

        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            return;
        }

        if (this.bytesPerMillis != 0.0) {
            // The target is how long the counted bytes should take. For example, at 125 B/ms,
            // 50000 bytes take 400 ms, so 100 ms after startTime the thread sleeps 300 ms.
            long interval = (long)((double)(bytesSent) / this.bytesPerMillis);

            //target time
            long targetTime = startTime + interval;
            long now = System.currentTimeMillis();
            long delay = targetTime - now;

            //cap the delay, resetting stats if it is exceeded.
            if (delay > maxDelay) {
                // A delay over the cap resets the statistics and sleeps only maxDelay. An
                // interrupt ends the sleep early and sending goes on.
                reset();
                delay = maxDelay;
            }

            if (delay > 0) {
                //suspend until we are ready to resume sending...
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                }
            }
        }

    }

    public DatagramChannel connect(SocketAddress remoteSocketAddress) throws IOException {
        return channel.connect(remoteSocketAddress);
    }

}
