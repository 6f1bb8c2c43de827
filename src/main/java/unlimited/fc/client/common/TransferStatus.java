/*
 * Adapts a transfer's own figures to the TransferMonitor getters. Subclasses supply the abstract
 * counts, rates, times and flags, and the concrete methods here only forward to them under the
 * monitor's names. No state lives here, so every value is as current as the subclass getter it
 * calls.
 */
package unlimited.fc.client.common;

import java.util.Vector;

import unlimited.fc.client.api.TransferMonitor;

/**
 * What every transfer reports: the monitor the client API hands out, worked out from the
 * transfer's own figures.
 */
public abstract class TransferStatus extends TransferMonitor {

    public abstract Vector getSourceFiles();

    public abstract Vector getDestFiles();

    public abstract void stop();

    public abstract int getTotalFiles();

    public abstract int getFilesCompleted();

    public abstract String getStatusMessage();

    public abstract long getCurrentFileBytes();

    public abstract long getCurrentFileSize();

    public abstract long getBytesTransferred();

    public abstract int getPercentComplete();

    public abstract int getFilePercentComplete();

    public abstract int getTargetRate();

    public abstract int getRate();

    public abstract double getRateKB();

    public abstract int getAverageRate();

    public abstract double getAverageRateKB();

    public abstract double getTargetRateKB();

    public abstract long getFileTimeRemaining();

    public abstract long getTimeRemaining();

    public abstract String getFileTimeRemainingString();

    public abstract String getTimeRemainingString();

    public abstract String getElapsedTimeString();

    public abstract String getTransferTimeString();

    public abstract boolean isDone();

    public abstract boolean checkCancelled();

    public abstract boolean isFailed();

    public abstract boolean isComplete();

    public abstract String getTransferName();

    public abstract String getLastMessage();

    public abstract long getTransferTime();

    public abstract long getCurrentFileOffset();

    public abstract long getTotalOffset();

    public int getActiveCount() {
        // A single transfer counts as one active item until isDone() turns true, and as none after
        // that.
        return isDone() ? 0 : 1;
    }

    public int getQueueSize() {
        // Files not yet completed. Example: 10 total files and 4 completed gives a queue of 6.
        return getTotalFiles() - getFilesCompleted();
    }

    public String getSourceUrl() {
        // The source URL reports the transfer name, the same value getFileName returns.
        return getTransferName();
    }

    public long getDownloadedBytes() {
        return getBytesTransferred();
    }

    /** The share done, in percent */
    public int getErrorCount() {
        return getPercentComplete();
    }

    public int getProgress() {
        return getPercentComplete();
    }

    public double getPercent() {
        // The whole percent is widened to double, so 42 becomes 42.0 with no fraction.
        return getPercentComplete();
    }

    public double getSpeed() {
        // getRate() is an int, so the speed has no fractional part. The KB rates are separate
        // abstract getters.
        return getRate();
    }

    public double getAverageSpeed() {
        return getAverageRate();
    }

    public long getSize() {
        // getTotalBytes is inherited from TransferMonitor, not one of this class's abstract
        // getters.
        return getTotalBytes();
    }

    public long getOffset() {
        return getTotalOffset();
    }

    public String getMessage() {
        return getLastMessage();
    }

    /** The file being moved, or the last one */
    public String getFileName() {
        return getTransferName();
    }

    public String getStatusText() {
        return getStatusMessage();
    }

    public boolean hasError() {
        return isFailed();
    }
}
