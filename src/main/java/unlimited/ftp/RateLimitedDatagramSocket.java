/*
 * Uses the same pacing scheme as RateLimitedDatagramChannel, built into a DatagramSocket subclass
 * by overriding send. The window start is lastPacketTime, taken from an ElapsedTimer, and a
 * separate lock object guards the gate, pace and the byte count, while the send itself runs
 * without the lock.
 */
package unlimited.ftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import unlimited.util.ElapsedTimer;

/*
 * The purpose of this class is to pace the sending of datagrams at or below
 * a specified rate.
 */
public class RateLimitedDatagramSocket extends DatagramSocket {

    double bytesPerMillis  = 0.0;
    long   lastPacketTime  = 0;
    volatile long bytesSent = 0;
    long   maxDelay        = 0;
    int    rateKbps        = 1;
    int    maxBurst        = 0;
    int    udpHeaderSize   = 8;
    int    ipHeaderSize    = 20;
    int    packetOverhead  = 38;
    volatile long packetCount = 0;
    volatile int  burstDivisor = 0;
    /**
     * Guards the gate, pace and the bytesSent update in send; setRate does not take it.
     */
    Object lock = new Object();
    ElapsedTimer clock = new ElapsedTimer();

    public RateLimitedDatagramSocket(int rateKbps) throws SocketException {
        super();
        setRate(rateKbps);
    }

    public RateLimitedDatagramSocket(int port, int rateKbps) throws SocketException {
        super(port);
        setRate(rateKbps);
    }


    public RateLimitedDatagramSocket(String ip, int port, int rateKbps) throws SocketException {
        super(new InetSocketAddress(ip, port));
        setRate(rateKbps);
    }

    /*
     * Set max rate in Kbps.
     */
    public void setRate(int rateKbps) {
        if (rateKbps != 0) {
            // For example, 64 Kbps gives 8 B/ms, maxDelay 12500 ms and maxBurst 6400 bytes;
            // burstDivisor comes out as 0 and is raised to 1.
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
            reset();
        }
        this.rateKbps = rateKbps;

        this.burstDivisor = rateKbps / 100;

        if (burstDivisor == 0) burstDivisor = 1;
    }

    /*
     * Convenience method for sending unpaced datagram packets.
     */
    public void sendUnpaced(DatagramPacket p) throws IOException {
        // Calls DatagramSocket.send directly, so these bytes are never counted and do not slow
        // later paced sends.
        super.send(p);
    }

    /*
     * Send packet. Wait some time if the burst size has been exceeded.
     */
    @Override
    public void send(DatagramPacket p) throws IOException {
        synchronized(this.lock) {
            // Concurrent senders wait here while one thread sleeps in pace.
            if (this.bytesSent / burstDivisor >= this.packetCount) {
                this.packetCount++;
                pace();
            }
        }
        super.send(p);
        synchronized(this.lock) {
            int length = p.getLength();
            // The packet's length is counted with 28 bytes per started 1472-byte chunk.
            this.bytesSent += (long)(length + ((udpHeaderSize + ipHeaderSize) * ((length/1472) + 1)));
        }
    }

    /*
     * Reset transfer statistics.
     */
    private void reset() {
        this.lastPacketTime = 0;
        this.bytesSent = 0;
        this.packetCount = 0;
    }

    /*
     * Pause if we have exceeded the burst sending rate.
     */
    private void pace() {
        //reset packet timer and stats if the burst size is exceeded.
        if (bytesSent > maxBurst) {
            reset();
        }

        // Set only here and cleared only by reset, so this marks the start of the pacing window,
        // not the time of the last packet.
        if (lastPacketTime == 0) {
            lastPacketTime = clock.now();
            return;
        }

        if (this.bytesPerMillis != 0.0) {
            // For example, at 8 B/ms, 4000 counted bytes give 500; if the clock is 200 past the
            // window start, the thread sleeps 300.
            long interval = (long)((double)(bytesSent) / this.bytesPerMillis);

            //target time
            long targetTime = lastPacketTime + interval;
            long now = clock.now();
            long delay = targetTime - now;

            //cap the delay, resetting stats if it is exceeded.
            if (delay > maxDelay) {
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
}
