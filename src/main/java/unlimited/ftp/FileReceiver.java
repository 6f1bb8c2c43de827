/*
 * Copies a buffered input stream into a file through a buffered output stream, counting bytes and
 * notifying Observers of progress. A constructor opens the file, truncating it or appending to it;
 * run then reads chunks of up to bufferSize bytes until end of stream or a stop and writes each
 * one. Notifications are spaced out as the average rate grows. On errors run closes both streams
 * and compares the file's length with expectedSize to set failed and incomplete, then sets
 * finished and notifies where it gets that far.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Observable;

import unlimited.util.CountGate;

public class FileReceiver extends Observable implements Runnable, TransferMonitor {

    static boolean verbose = false;
    boolean started = false;
    private int timeoutMillis = 60000;
    private int lastStatus = -1;
    int retries = 0;
    private String path = "";
    private BufferedInputStream input = null;
    private int skipCount = 0;
    private long startBytes = 0L;
    private int minBufferSize = 1024;
    private int maxBufferSize = 10240;
    private long elapsedBytes = 0L;
    private boolean finished = false;
    private boolean paused;
    private boolean stopped;
    long windowBytes = 0;
    long lastSpeedTime = 0;
    private String errorMessage;
    private String description;
    private long mark;
    private boolean failed;
    boolean incomplete = false;
    long expectedSize = 0;
    volatile long bytesReceived = 0;
    long startTimestamp = 0;

    /**
     * Stream to which the received data is written.
     */
    private BufferedOutputStream output = null;
    private RandomAccessFile randomFile = null;
    private BufferedReader reader = null;
    private BufferedWriter writer = null;
    private String statusText = "";
    long bytesWritten = 0;
    long startedAt = 0;
    int maxSpeed = 0;
    int currentSpeed = 0;
    CountGate gate;
    int bufferSize = 40960;

    /**
     * Creates a receiver that copies the input stream into the file at the given path.
     */
    public FileReceiver(String path, BufferedInputStream input, long expectedSize) {
        // If the file cannot be opened, the stack trace is printed and output stays null, so run's
        // later use of output throws NullPointerException.
        this.path = path;
        this.input = input;

        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(path)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.expectedSize = expectedSize;

    }

    /**
     * With append true, existing bytes stay and the file-length checks in run count them, so
     * expectedSize is compared with the whole file, not just this transfer.
     */
    public FileReceiver(String path, BufferedInputStream input, long expectedSize, boolean append) {
        this.path = path;
        this.input = input;

        try {
            output = new BufferedOutputStream(new FileOutputStream(new File(path), append));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        this.expectedSize = expectedSize;

    }

    public long getTotalBytes() {
        return bytesReceived;
    }

    public long getBytesTransferred() {
        return bytesReceived;
    }

    public int getPercentDone() {

        if (getExpectedBytes() == 0) {
            return 0;
        } else {
            // Truncates toward zero: 1,500 of 6,000 bytes gives 25; an expected size of zero
            // returns 0.
            return (int) (((double) getBytesTransferred() / (double) getExpectedBytes()) * 100);
        }

    }

    public int getRate() {
        return getTransferRate();
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * run checks this only after each read returns, so a stop waits for the next chunk and then
     * discards it.
     */
    public void setStopped(boolean stop) {
        stopped = stop;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getTransferRate() {
        return (int) (((getBytesTransferred() * 8) / 1024.0) / (getElapsedTime() / 1000.0));
    }

    /**
     * Returns 0 once finished; otherwise serves the cached sample for up to a second, then
     * measures windowBytes over the time since the last sample in kilobits per second, for example
     * 125,000 bytes over 1000 ms gives 1000.
     */
    public int getCurrentRate() {

        if (isFinished()) {
            return 0;
        } else {
            if ((lastSpeedTime != 0 && System.currentTimeMillis() - lastSpeedTime < 1000) && currentSpeed != 0 && currentSpeed != Integer.MAX_VALUE) {
                return currentSpeed;
            } else {
                int window = (int) (((windowBytes * 8) / 1000.0) / ((System.currentTimeMillis() - lastSpeedTime) / 1000.0));

                if (window == 0 || window == Integer.MAX_VALUE) {

                } else {
                    currentSpeed = window;
                    lastSpeedTime = System.currentTimeMillis();
                    windowBytes = 0;
                }

                if (currentSpeed > maxSpeed) {
                    maxSpeed = currentSpeed;
                }
                return currentSpeed;
            }
        }

    }

    /**
     * Falls back to the average rate when no window rate above zero has been recorded, caching it
     * as the peak.
     */
    public int getPeakRate() {
        if (maxSpeed == 0) {
            maxSpeed = getRate();
        }

        return maxSpeed;
    }

    /**
     * Ignores its argument; only run sets finished.
     */
    public void setFinished(boolean finish) {
    }

    public String getLabel() {
        return description;
    }

    public void setLabel(String stage) {
        description = stage;
    }

    /**
     * Measures from startTimestamp, which run sets; before run it counts from the epoch.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - startTimestamp;
    }

    public long getExpectedBytes() {
        return expectedSize;
    }

    public void run() {

        lastSpeedTime = System.currentTimeMillis();
        int count = 0;
        double elapsed = 0;
        double kbps = 0;
        int factor = 3;
        // Both start stamps take the same instant, so elapsed time and the average rate start
        // together.
        startedAt = new java.util.Date().getTime();
        startTimestamp = startedAt;
        byte[] receivedBuffer = new byte[bufferSize];
        int bytesRead = 0;
        try {
            // Each read returns up to bufferSize bytes; -1 marks end of stream and leads to the
            // normal close path.
            while ((bytesRead = input.read(receivedBuffer)) != -1) {


                if (stopped == true) {
                    // Leaving by a stop goes through the normal close path, so the transfer ends
                    // finished and not failed.
                    break;
                }

                output.write(receivedBuffer, 0, bytesRead);

                bytesReceived += bytesRead;
                bytesWritten += bytesRead;
                windowBytes += bytesRead;

                // Notifies on every factor-th chunk. After 30 chunks factor becomes the rounded
                // average rate / 4 + 1, so a rate of 4000 gives 1001 and observers hear about
                // every 1001st chunk.
                if (count++ % factor == 0) {

                    double rate = getTransferRate();

                    if (count > 30) {
                        factor = (int) (Math.round(rate) / 4 + 1);
                    }

                    // Keeps factor at least 1 so the modulo above never divides by zero.
                    if (factor <= 0) {
                        factor = 1;
                    }

                    fireChange();
                }

            }

            kbps = (bytesWritten / 1024.0) / (((new java.util.Date().getTime() - startedAt) / 1000.0));
            // Output is flushed and closed before finished is set, so observers told of completion
            // see the full file on disk.
            input.close();
            output.flush();
            output.close();
            finished = true;
            fireChange();

        } catch (SocketException e) {
            e.printStackTrace();
            try {

                input.close();
                output.flush();
                output.close();

                // A file length other than expectedSize marks the transfer failed and incomplete;
                // errorMessage is then replaced by the socket exception's message on the next
                // line.
                if (new File(path).length() != expectedSize) {
                    failed = true;
                    incomplete = true;
                    errorMessage = "HTTPReceive - File size is incorrect.";
                }


                errorMessage = e.getMessage();
                finished = true;
                fireChange();


            } catch (IOException ex) {

                // A close that fails with "Socket closed" is not counted as a failure; on this
                // path finished is not set.
                if (!"Socket closed".equals(ex.getMessage())) {
                    failed = true;
                }

                ex.printStackTrace();
            }
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Reached when a stream is null, as when the constructor could not open the file; the
            // transfer is marked failed and incomplete.
            failed = true;
            incomplete = true;
            errorMessage = e.getMessage();
            finished = true;
            fireChange();
            e.printStackTrace();
        } catch (IOException e) {

            try {
                if ("Pipe broken".equals(e.getMessage()) && "Pipe closed".equals(e.getMessage())) {
                    if (e.getMessage().compareTo("Socket closed") != 0) {
                        failed = true;
                    }
                    incomplete = true;

                    if (e.getMessage().indexOf("Connection reset by peer") != -1 && bytesReceived != expectedSize) {
                        failed = true;
                        incomplete = true;
                    }

                } else {
                    failed = true;
                    incomplete = true;
                }

                // The exception's message is kept unless the file-length check below replaces it
                // with the size message.
                errorMessage = e.getMessage();

                input.close();
                output.flush();
                output.close();

                // The file length decides the final outcome after the streams are closed.
                if (new File(path).length() != expectedSize) {
                    failed = true;
                    incomplete = true;
                    errorMessage = "HTTPReceive - File size is incorrect.";
                }
                finished = true;
                fireChange();


            } catch (IOException ex) {

                if (!"Socket closed".equals(ex.getMessage())) {
                    failed = true;
                }

                ex.printStackTrace();
            }
            e.printStackTrace();
        }


    }

    /**
     * Observable notifies observers only after setChanged, so both calls are needed together.
     */
    private void fireChange() {
        setChanged();
        notifyObservers();
    }

    public double getRatio() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
