/*
 * Abstract base for an observable transfer status, where subclasses supply every getter. Because
 * it extends java.util.Observable, observers added with addObserver are notified only when a
 * subclass calls setChanged before notifyObservers. The EVENT_ codes and getters only declare the
 * vocabulary; how values are computed, and which event code goes with a notification, is up to the
 * subclass.
 */
package unlimited.fc.client.api;

import java.util.Observable;
import java.util.Vector;

/**
 * Observable class for tracking the status of a file transfer.
 *
 */
public abstract class TransferMonitor extends Observable {

    // Transfer Event Types
    public static final int EVENT_IDLE = 0;
    /**
     * Event codes run from 0 to 18 with no gaps, with EVENT_IDLE as 0.
     */
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_PAUSED = 2;
    public static final int EVENT_RESUMED = 3;
    public static final int EVENT_PROGRESS = 4;
    public static final int EVENT_COMPLETED = 5;
    public static final int EVENT_FAILED = 6;
    public static final int EVENT_CANCELLED = 7;
    public static final int EVENT_RETRYING = 8;
    public static final int EVENT_STALLED = 9;
    public static final int EVENT_REDIRECT = 10;
    public static final int EVENT_CONNECTED = 11;
    public static final int EVENT_DISCONNECTED = 12;
    public static final int EVENT_WARNING = 13;
    public static final int EVENT_ERROR = 14;
    public static final int EVENT_INFO = 15;
    public static final int EVENT_DEBUG = 16;
    public static final int EVENT_TRACE = 17;
    public static final int EVENT_SKIPPED = 18;

    /**
     * Abstract, so each subclass decides which counters and state reset clears.
     */
    public abstract void reset();

    public abstract int getActiveCount();
    public abstract int getQueueSize();
    public abstract String getSourceUrl();
    public abstract long getTotalBytes();
    public abstract long getDownloadedBytes();
    public abstract long getStartTime();
    public abstract long getRemainingBytes();
    public abstract long getElapsedTime();
    public abstract long getLastModified();
    public abstract int getErrorCount();
    public abstract int getRetryCount();
    public abstract int getState();
    public abstract int getPriority();
    public abstract int getProgress();
    public abstract double getSpeed();
    public abstract double getAverageSpeed();
    public abstract double getRatio();
    public abstract long getSize();
    public abstract long getOffset();
    public abstract String getDestination();
    public abstract String getMessage();
    public abstract long getTimeout();
    public abstract String getHost();
    public abstract String getPath();
    /**
     * isPaused, isActive, isFinished and isCancelled are separate methods, so nothing here ties
     * them to getState or to each other.
     */
    public abstract boolean isPaused();
    public abstract boolean isActive();
    public abstract boolean isFinished();
    public abstract String getFileName();
    public abstract boolean isCancelled();
    public abstract String getStatusText();
    public abstract int getType();
    public abstract String getLabel();
    public abstract long getLastUpdate();
    public abstract int getConnections();
    public abstract double getPercent();
    /**
     * getHistory and getQueue return raw Vectors, so element types are not checked at compile time
     * and callers must cast.
     */
    public abstract Vector getHistory();
    public abstract Vector getQueue();
    public abstract boolean hasError();
}
