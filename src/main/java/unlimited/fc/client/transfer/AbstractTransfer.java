/*
 * Base state and shared logic for file transfers: subclasses fill the progress fields and
 * counters, and observers read them through the getters and are told of changes through
 * fireChange. Rates come from the connection and from a once-per-second sample ring, and time
 * estimates divide the remaining kilobytes by that average, adding a per-file delay. Verification
 * runs either inline, where verifyFileMd5 and verifyRange hash the local and remote sides on two
 * threads and join them, or in the background, where queueVerification feeds verifyQueue and a
 * FileVerifier drains it over its own data connection. Most methods call the connection without a
 * null check, so it must be set before stop, progress or verification calls. Static helpers size
 * chunks, judge whether a delta transfer pays off, and build the command run by sendFileList.
 */
package unlimited.fc.client.transfer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import unlimited.core.net.RemoteConnection;
import unlimited.util.ChecksumCache;
import unlimited.util.IntList;
import unlimited.util.FileUtils;
import unlimited.util.TextUtils;
import unlimited.fc.core.TransferException;
import unlimited.fc.core.FileLogger;
import unlimited.fc.client.TransferCallback;
import unlimited.fc.client.api.Cancellable;
import unlimited.fc.client.api.FileCatalystClient;
import unlimited.fc.client.api.Message;
import unlimited.fc.client.common.TransferStatus;

/** Base class for all transfer types. */
public abstract class AbstractTransfer extends TransferStatus implements Runnable, Observer, Cancellable {
    /**
     * Shared by all instances; its only use here is to pick the starting value of idCounter.
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Starts at a random value from 0 to 99999 each time the class loads, and generateUniqueId
     * increments it on every call, so two ids made in the same millisecond within one JVM still
     * differ.
     */
    private static int idCounter = AbstractTransfer.random.nextInt(100000);
    List fileList = null;
    List skippedFiles = null;
    /** Direct connection to the server. */
    RemoteConnection connection = null;
    protected String statusMessage = "";
    int filesCompleted = 0;
    int fileIndex = 0;
    int totalFiles = 0;
    int targetRate = 0;
    boolean running = false;
    boolean resumeEnabled = true;
    long startTime = 0L;
    long elapsedBase = 0L;
    long elapsedTime = 0L;
    long elapsedMillis = 0L;
    long completedBytes = 0L;
    long queuedBytes = 0L;
    long totalBytes = 0L;
    int retryCount = 0;
    int errorCount = 0;
    boolean finished = false;
    boolean cancelled = false;
    boolean failed = false;
    int type = 4;
    /**
     * One status code per file, indexed like the file lists; stop writes 2 at the current index
     * and hasError looks for 3, matching the codes listed for stage.
     */
    IntList fileQueue = null;
    boolean complete = false;
    String transferName = "";
    String label = "";
    /** Messages pending for the message pane, newest first. */
    private LinkedList<Message> messages = new LinkedList<>();
    boolean transferring = false;
    int transferPriority = 0;
    boolean connected = false;
    boolean keepPermissions = false;
    FileLogger logger;
    boolean autoRetry = false;
    private long thresholdBytes = Long.MAX_VALUE;
    List<File> tempFiles = null;
    boolean encrypted;
    boolean stopRequested = false;
    boolean compressed = false;
    int threadCount;
    /** Should transferred files be verified? */
    private boolean verifyEnabled = true;
    private int transferMode = 4;
    protected int connectionCount = 0;
    int maxRetries = 10;
    int retryDelay = 3000;
    private boolean hashFirst = false;
    private boolean skipSameSize = false;
    int sizeLimit = 0;
    boolean limitReset = false;
    boolean active = false;
    Vector sourceFiles = null;
    Vector destFiles = null;
    boolean excludeEnabled = false;
    int rateLimit;
    int startRate;
    /** Comma separated patterns of files to exclude. */
    String excludePatterns = "";
    int currentIndex = 0;
    /** Unique identifier of this client. */
    private String uniqueId = "";
    long currentFileSize = 0L;
    long currentFileOffset = 0L;
    long totalOffset = 0L;
    /**
     * Largest milliseconds-per-kilobyte seen by verifyFileMd5; getEstimatedDelay adds it while
     * transferring is set.
     */
    long maxTimePerKb = 0L;
    long avgDelay = 0L;
    /**
     * Multiplier on avgDelay in getEstimatedDelay; it starts at 2, setCompressed adds 1 and
     * setSkipSameSize adds 2 on every call, whatever value is passed.
     */
    int delayFactor = 2;
    String sessionId = "";
    private boolean resumable = false;
    String remotePath = "";
    private boolean verifyRequired;
    TransferCallback callback = null;
    int lastProgress = -1;
    int lastStatus = -1;
    /** Rate samples taken once per second, used as a ring buffer. */
    double[] speedSamples = new double[30];
    /**
     * Slot the next rate sample goes into; it wraps to 0 after slot 29.
     */
    int sampleIndex = 0;
    /**
     * Total samples ever taken; it keeps growing past 30, which is how getAverageRate knows the
     * ring is full.
     */
    int sampleCount = 0;
    /**
     * Set at construction, so getAverageRate takes its first sample only once more than a second
     * has passed since then.
     */
    long lastSampleTime = System.currentTimeMillis();
    String postUrl = "";
    String filterRegex = "";
    boolean verbose = false;
    Vector pendingItems = null;
    HashMap<String, Long> checksumCache = new HashMap<>();
    /**
     * isVerifierReady treats the background verifier as active only while this is 2.
     */
    int transferStage = 0;
    FileVerifier verifier = null;
    /** Entries of the form "localPath;remotePath" waiting for verification. */
    final Vector<String> verifyQueue = new Vector<>();
    private int hashBufferSize = 0;
    boolean hashOnly = false;
    private boolean quiet = false;
    boolean httpMode = false;
    boolean permissionsChecked = false;
    boolean incrementalAllowed = true;
    /** Progress stage: 2 cancelled, 3 error, 4 transferring, 5 verifying, 7 starting, 10 done, 11 file done ... */
    int stage = 0;
    /** Chunk size in bytes */
    int chunkBytes;
    /** Stream while zip volumes or deltas are still being written */
    boolean timed;
    /** Keep the files' modification times */
    boolean keepModifiedTimes;
    /** Skip unchanged files by MD5, and send deltas */
    boolean incremental;
    /** Rate of the file just moved, and of the transfer so far, in Kbps */
    int fileRate;
    int effectiveRate;
    /** A reconnect is under way, and what it says */
    boolean reconnecting;
    String resumeMessage = "";
    /** Bytes done, counting delta uploads too */
    long bytesBase;
    /** The file loop has ended */
    boolean closed;
    List originalFiles;
    /** 0: upload under ".fctmp.<id>.name", 1: under "name.<id>.tmp" */
    int tempNameMode = 0;
    long lastUpdate;

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
    }

    @Override
    public void notifyObservers() {
        super.notifyObservers();
    }

    @Override
    public void notifyObservers(Object o) {
        super.notifyObservers(o);
    }

    /**
     * Does nothing here; subclasses supply the transfer loop, so a transfer that relies on this
     * body ends at once.
     */
    public void run() {
    }

    /** Returns false if the file name matches one of the exclude patterns, otherwise whether exclusion is enabled. */
    public boolean passesExcludeFilter(File file) {
        if (excludeEnabled && excludePatterns.trim().length() != 0) {
            StringTokenizer tokenizer = new StringTokenizer(excludePatterns, ",");
            while (tokenizer.hasMoreTokens()) {
                String pattern = tokenizer.nextToken().trim();
                if (TextUtils.matchesWildcard(file.getName(), pattern)) {
                    return false;
                }
            }
        }
        return excludeEnabled;
    }

    /**
     * With delayFactor 2 and avgDelay 400 the result is 800 ms; if setCompressed and
     * setSkipSameSize were each called once the factor is 5 and the result 2000 ms, plus
     * maxTimePerKb while a transfer is running. getTimeRemainingString multiplies this by the
     * files still to go.
     */
    public long getEstimatedDelay() {
        long delay = delayFactor * avgDelay;
        if (transferring) {
            delay += maxTimePerKb;
        }
        return delay;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Clears limitReset on every call, whether the transfer is being switched on or off.
     */
    public void setActive(boolean active) {
        limitReset = false;
        this.active = active;
    }

    @Override
    public Vector getSourceFiles() {
        return sourceFiles;
    }

    @Override
    public Vector getDestFiles() {
        return destFiles;
    }

    public IntList getFileQueue() {
        return fileQueue;
    }

    /**
     * Needs fileQueue to be set and index to lie within it; the value is one of the status codes
     * described for stage.
     */
    public int getFileStatus(int index) {
        return fileQueue.get(index);
    }

    @Override
    public void stop() {
        stopRequested = true;
        cancelled = connection.abort();
        if (isVerifierReady()) {
            verifier.stop();
        }
        if (fileQueue != null && fileQueue.size() > 0) {
            fileQueue.set(getCurrentIndex(), 2);
        }
    }

    @Override
    public int getTotalFiles() {
        return totalFiles;
    }

    @Override
    public int getFilesCompleted() {
        return filesCompleted;
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public long getCurrentFileBytes() {
        return connection.getCurrentBytes();
    }

    @Override
    public long getCurrentFileSize() {
        return currentFileSize;
    }

    @Override
    public long getTotalBytes() {
        return totalBytes;
    }

    public long getQueuedBytes() {
        return queuedBytes;
    }

    @Override
    public long getBytesTransferred() {
        return completedBytes + getCurrentFileBytes();
    }

    @Override
    public int getPercentComplete() {
        return (int) ((double) (getBytesTransferred() + getTotalOffset()) / (float) getTotalBytes() * 100.0);
    }

    @Override
    public int getFilePercentComplete() {
        return (int) ((double) (getCurrentFileBytes() + getCurrentFileOffset()) / getCurrentFileSize() * 100.0);
    }

    @Override
    public int getTargetRate() {
        return targetRate;
    }

    @Override
    public int getRate() {
        int rate = 0;
        if (connection != null) {
            rate = connection.getRate();
        }
        return rate;
    }

    @Override
    public double getRateKB() {
        return getRate() / 8.0;
    }

    @Override
    public int getAverageRate() {
        // take at most one sample per second
        if (System.currentTimeMillis() - lastSampleTime > 1000L) {
            speedSamples[sampleIndex] = connection.getInstantRate();
            sampleIndex = (sampleIndex + 1) % speedSamples.length;
            sampleCount++;
            lastSampleTime = System.currentTimeMillis();
        }
        double sum = 0.0;
        for (int i = 0; i < speedSamples.length; i++) {
            sum += speedSamples[i];
        }
        double average;
        if (sampleCount < speedSamples.length) {
            average = sum / sampleCount;
        } else {
            average = sum / speedSamples.length;
        }
        return (int) average;
    }

    @Override
    public double getAverageRateKB() {
        return getAverageRate() / 8.0;
    }

    @Override
    public double getTargetRateKB() {
        return getTargetRate() / 8.0;
    }

    @Override
    public long getFileTimeRemaining() {
        return (long) ((getCurrentFileSize() - getCurrentFileBytes() - getCurrentFileOffset()) / 1024.0 / getAverageRateKB()) * 1000L;
    }

    @Override
    public long getTimeRemaining() {
        return (long) ((getTotalBytes() - getBytesTransferred() - getTotalOffset()) / 1024.0 / getAverageRateKB()) * 1000L;
    }

    @Override
    public String getFileTimeRemainingString() {
        String rate = "" + getAverageRateKB();
        int seconds = (int) ((getCurrentFileSize() - getCurrentFileBytes() - getCurrentFileOffset()) / 1024.0 / getAverageRateKB());
        int minutes = seconds / 60;
        int secs = seconds % 60;
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (rate.equals("Infinity") || rate.equals("0.0") || getTotalBytes() <= 0L || rate.equals("NaN")) {
            int remainderMinutes = secs / 60;
            secs %= 60;
            hours = remainderMinutes / 60;
            mins = remainderMinutes % 60;
        }
        String result;
        if (hours > 0) {
            result = hours + " hour " + mins + " min";
        } else if (hours == 0 && mins == 0 && secs < 1) {
            result = " < 1 sec";
        } else {
            result = mins + " min " + secs + " sec";
        }
        return result;
    }

    @Override
    public String getTimeRemainingString() {
        String rate = "" + getAverageRateKB();
        int seconds = (int) ((getTotalBytes() - getBytesTransferred() - getTotalOffset()) / 1024.0 / getAverageRateKB());
        int delaySeconds = (int) (getEstimatedDelay() / 1000.0F * (getTotalFiles() - getFilesCompleted()));
        int total = seconds + delaySeconds;
        int minutes = total / 60;
        int secs = total % 60;
        int hours = minutes / 60;
        int mins = minutes % 60;
        if (rate.equals("Infinity") || rate.equals("0.0") || getTotalBytes() <= 0L || rate.equals("NaN")) {
            // rate unknown: only the per-file delay estimate is used
            int delayMinutes = delaySeconds / 60;
            secs = delaySeconds % 60;
            hours = delayMinutes / 60;
            mins = delayMinutes % 60;
        }
        String result;
        if (hours > 0) {
            result = hours + " hour " + mins + " min";
        } else if (hours == 0 && mins == 0 && secs < 1) {
            result = " < 1 sec";
        } else {
            result = mins + " min " + secs + " sec";
        }
        return result;
    }

    /**
     * Observable ignores notifyObservers unless the changed flag is set first, so both calls are
     * needed for observers to hear of the change.
     */
    public void fireChange() {
        setChanged();
        notifyObservers();
    }

    /**
     * Stamps lastUpdate, which getLastModified and getLastUpdate both return, before notifying
     * observers.
     */
    void notifyProgress() {
        lastUpdate = System.currentTimeMillis();
        fireChange();
    }

    /** After a reconnect: observers see the transfer going again */
    void refreshState() {
        notifyProgress();
    }

    /** The transfer was stopped or cancelled */
    public boolean isAborted() {
        // Calls checkCancelled, so asking this can latch cancelled when the connection reports an
        // abort.
        return checkCancelled() || stopRequested;
    }

    /** The transfer has ended */
    public boolean isStopped() {
        return complete;
    }

    public boolean isFinished() {
        return complete;
    }

    void reportMessage(Message message) {
        addMessage(message);
    }

    boolean isTimedMode() {
        return timed;
    }

    /** Clears what the connection kept of the last data transfer */
    void prepareTransfer() {
        connection.resetTransferState();
    }

    /** The newest message, which tells of the last checksum error */
    String getMd5Error() {
        Message m = getFirstMessage();
        return m == null ? "" : m.getValue();
    }

    int getEffectiveRate() {
        return effectiveRate;
    }

    double getKilobytesPerSecond() {
        return getEffectiveRate() / 8.0;
    }

    /**
     * Integer division: 1536 bytes give 1.
     */
    int getChunkSizeKb() {
        return chunkBytes / 1024;
    }

    /** Set when the server checks an upload by hash only, and unpacks no archive */
    boolean isFileCatalystVerified() {
        return hashOnly;
    }

    public void setMd5Enabled(boolean md5Enabled) {
        incremental = md5Enabled;
    }

    /** The rate to transfer at, in Kbps; it applies to the next data transfer */
    public void setTargetRate(int rate) {
        targetRate = rate;
    }

    /**
     * Clears only the stage and the end flags; cancelled, counters, messages and the file queue
     * are kept, so a transfer that was cancelled still reports cancelled afterwards.
     */
    public void reset() {
        stage = 0;
        complete = false;
        finished = false;
        failed = false;
        stopRequested = false;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The expected size of the file in progress */
    public long getRemainingBytes() {
        return currentFileSize;
    }

    public long getLastModified() {
        return lastUpdate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getState() {
        return stage;
    }

    public int getPriority() {
        return transferPriority;
    }

    public String getDestination() {
        return remotePath;
    }

    public String getPath() {
        return remotePath;
    }

    public long getTimeout() {
        return retryDelay;
    }

    public String getHost() {
        return label;
    }

    public boolean isPaused() {
        return reconnecting;
    }

    public Vector getHistory() {
        // Snapshot in the order getMessages returns, newest first.
        return new Vector(java.util.Arrays.asList(getMessages()));
    }

    public Vector getQueue() {
        // A copy, so callers can change it without touching fileList; empty when no list is set.
        return fileList == null ? new Vector() : new Vector(fileList);
    }

    public void update(Observable o, Object arg) {
    }

    /**
     * Spreads the leftover of the last partial chunk over the full chunks. For 10000 bytes and
     * 4096 per chunk the remainder is 1808 over 2 chunks, giving 4096 + 904 + 0 = 5000; a file
     * smaller than one chunk returns its own size, and an exact multiple returns chunkSize.
     */
    public static int adjustBufferSize(long fileSize, int chunkSize) {
        if (fileSize < chunkSize) {
            return (int) fileSize;
        }
        int remainder = (int) (fileSize % chunkSize);
        if (remainder == 0) {
            return chunkSize;
        }
        int chunks = (int) (fileSize / chunkSize);
        return chunkSize + (remainder / chunks + remainder % chunks);
    }

    /**
     * With force 0 the count is rounded down to a power of two from 512 to 32768, values of 512 or
     * less are kept, and then it is halved while the file is smaller than it, but not below 128.
     * For 5000 and a 1000-byte file: 4096, 2048, 1024, 512. Any other force just subtracts 18.
     */
    protected static int calcChunks(long fileSize, int numParallel, int force) {
        int adjusted = numParallel;
        if (force == 0) {
            if (adjusted > 32768) {
                adjusted = 32768;
            } else if (adjusted > 16384) {
                adjusted = 16384;
            } else if (adjusted > 8192) {
                adjusted = 8192;
            } else if (adjusted > 4096) {
                adjusted = 4096;
            } else if (adjusted > 2048) {
                adjusted = 2048;
            } else if (adjusted > 1024) {
                adjusted = 1024;
            } else if (adjusted > 512) {
                adjusted = 512;
            }
            while (fileSize < (long) adjusted && adjusted > 128) {
                adjusted /= 2;
            }
        } else {
            adjusted -= 18;
        }
        return adjusted;
    }

    @Override
    public long getElapsedTime() {
        if (!isDone()) {
            elapsedMillis = System.currentTimeMillis() - elapsedBase;
            return elapsedMillis;
        }
        return elapsedMillis;
    }

    @Override
    public String getElapsedTimeString() {
        return TextUtils.formatDuration(getElapsedTime());
    }

    @Override
    public String getTransferTimeString() {
        return TextUtils.formatDuration(getTransferTime());
    }

    @Override
    public boolean isDone() {
        return (finished || cancelled) && !isVerifierReady();
    }

    @Override
    public boolean checkCancelled() {
        if (connection != null && connection.isAborted()) {
            cancelled = true;
        }
        return cancelled;
    }

    public boolean isCancelled() {
        // Unlike checkCancelled, this does not ask the connection, so it only sees flags already
        // set.
        return cancelled || stopRequested;
    }

    @Override
    public boolean isFailed() {
        return failed;
    }

    /** True when the transfer failed or any of its files did: status 3 in the file queue */
    @Override
    public boolean hasError() {
        for (int i = 0; fileQueue != null && i < fileQueue.size(); i++) {
            if (fileQueue.get(i) == 3) {
                return true;
            }
        }
        return isFailed();
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public String getTransferName() {
        return transferName;
    }

    protected void addMessage(Message message) {
        // New messages go to the front, so index 0 is always the newest; the lock guards against
        // the verifier threads adding at the same time.
        synchronized (messages) {
            messages.addFirst(message);
        }
    }

    @Override
    public String getLastMessage() {
        String lastMessage = "";
        if (messages.size() > 0) {
            synchronized (messages) {
                lastMessage = messages.getLast().getValue();
            }
        }
        return lastMessage;
    }

    public Message getFirstMessage() {
        // The newest message, or null when the list is empty.
        Message m = null;
        if (messages.size() > 0) {
            synchronized (messages) {
                m = messages.getFirst();
            }
        }
        return m;
    }

    public Message[] getMessages() {
        // Copies under the lock so the array is consistent even while other threads add messages;
        // order is newest first.
        Message[] xferMessages;
        synchronized (messages) {
            xferMessages = new Message[messages.size()];
            Iterator iterator = messages.listIterator();
            int j = 0;
            while (iterator.hasNext()) {
                xferMessages[j++] = (Message) iterator.next();
            }
        }
        return xferMessages;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public long getTransferTime() {
        if (startTime == 0L) {
            return 0L;
        }
        if (!isDone()) {
            elapsedTime = System.currentTimeMillis() - startTime;
            return elapsedTime;
        }
        return elapsedTime;
    }

    public FileLogger getLogger() {
        return logger;
    }

    public void setLogger(FileLogger logger) {
        this.logger = logger;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /** Falls back from mode 4 to mode 1, then from multi-stream to single-stream TCP. */
    protected void downgradeMode() {
        if (transferMode == 4) {
            transferMode = 1;
            if (logger != null) {
                if (connection.getStreamCount() > 1) {
                    logger.logMessage(Level.INFO, "Downgraded mode to multi-stream TCP");
                } else {
                    logger.logMessage(Level.INFO, "Downgraded mode to single-stream TCP");
                }
            }
        } else if (transferMode == 1 && connection != null && connection.getStreamCount() > 1) {
            logger.logMessage(Level.INFO, "Downgraded mode to single-stream TCP");
            connection.setStreamCount(1);
        }
    }

    /** Rename an RDY file to PKD, both remotely and locally. */
    protected void markPacked(File localFile, String currentKey) throws TransferException, IOException {
        // Only names ending in ".RDY", in any case, are changed: the remote key keeps the part
        // TextUtils.splitExtension returns first and gets ".PKD", and the local file is renamed
        // the same way in its folder.
        if (localFile.getName().toUpperCase().endsWith(".RDY")) {
            String packedName = TextUtils.splitExtension(currentKey)[0] + ".PKD";
            connection.renameFile(currentKey, packedName);
            localFile.renameTo(new File(localFile.getParent(), TextUtils.splitExtension(localFile.getName())[0] + ".PKD"));
        }
    }

    /** Sends the supplied file to the verification queue. */
    protected void queueVerification(File localFile, String currentKey) throws TransferException, IOException {
        // The entry joins absolute local path and remote key with ";", which FileVerifier.run
        // splits apart again.
        String command = localFile.getAbsolutePath() + ";" + currentKey;
        verifyQueue.addElement(command);
    }

    /** Compare the local MD5 with the remote one, both calculated in parallel. */
    protected boolean verifyFileMd5(File localFile, String remotePath) throws TransferException, IOException {
        // The local hash and the remote MD5 run on two threads at once and are collected in
        // fileIDs, slot 0 local and slot 1 remote. Errors on either side set failed and add a
        // message instead of throwing.
        String[] fileIDs = new String[2];
        long startTimeStamp = System.currentTimeMillis();

        Thread t1 = new Thread() {
            @Override
            public void run() {
                ChecksumCache cache = ChecksumCache.getInstance();
                // The key is the modification time followed by the absolute path, so editing the
                // file gives a new key and forces a fresh hash.
                String cachekey = localFile.lastModified() + localFile.getAbsolutePath();
                if (cache.contains(cachekey)) {
                    fileIDs[0] = cache.get(cachekey).toString();
                } else {
                    try {
                        fileIDs[0] = FileUtils.fileHashCancelable(localFile, AbstractTransfer.this, AbstractTransfer.this.hashBufferSize);
                        if (fileIDs[0] != null) {
                            cache.put(cachekey, fileIDs[0]);
                        }
                    } catch (IOException e) {
                        // These writes to failed and messages happen on the worker thread; the
                        // caller reads failed only after both joins.
                        AbstractTransfer.this.failed = true;
                        AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                    } catch (NoSuchAlgorithmException ex) {
                        // ignored
                    } catch (Exception e) {
                        AbstractTransfer.this.failed = true;
                        AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                    }
                }
            }
        };
        t1.start();

        Thread t2 = new Thread() {
            @Override
            public void run() {
                try {
                    fileIDs[1] = AbstractTransfer.this.connection.getMd5(remotePath);
                } catch (TransferException e) {
                    // Remote errors raised after the transfer was cancelled are dropped, so a
                    // cancel does not also mark the transfer failed.
                    if (!AbstractTransfer.this.cancelled) {
                        AbstractTransfer.this.failed = true;
                        AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                    }
                } catch (IOException e) {
                    AbstractTransfer.this.failed = true;
                    AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                }
            }
        };
        t2.start();

        try {
            // An interrupted wait is ignored; a side that has not produced its hash leaves its
            // slot null, and the method then returns false.
            t1.join();
        } catch (InterruptedException e) {
        }
        try {
            t2.join();
        } catch (InterruptedException e) {
        }

        // Reconnects only when neither side failed; its IOException or TransferException leaves
        // this method.
        if (!failed) {
            reconnectIfNeeded();
        }

        long elapsedTime = System.currentTimeMillis() - startTimeStamp;
        long avgTimePerKb;
        // For 20000 ms spent on a 10,240,000-byte file: 10000 KB, so 2 ms per KB. Files under 1 KB
        // count the whole time, and the largest value seen is kept for getEstimatedDelay.
        if (localFile.length() < 1024L) {
            avgTimePerKb = elapsedTime;
        } else {
            avgTimePerKb = elapsedTime / (localFile.length() / 1024L);
        }
        maxTimePerKb = Math.max(avgTimePerKb, maxTimePerKb);

        if (isCancelled()) {
            logger.logMessage(Level.INFO, "MD5 cancelled");
        }

        if (fileIDs[0] != null && fileIDs[1] != null) {
            // On a mismatch the local cache entry is dropped so the next check hashes again, and
            // the remote modification time is set 600000 ms, ten minutes, before the local one to
            // make the server hash again; a failure there is only reported.
            if (!fileIDs[1].equals(fileIDs[0])) {
                ChecksumCache.getInstance().remove(localFile.lastModified() + localFile.getAbsolutePath());
                // invalidate the checksum cache on the remote end by setting the file time back 10min
                try {
                    connection.setModifiedTime(remotePath, new Date(localFile.lastModified() - 600000L));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    addMessage(new Message(1, ex.getMessage()));
                }
                return false;
            }
            return true;
        }
        // Either hash missing, through error or cancel, counts as not verified.
        return false;
    }

    /** Check permissions on target folder, disable incremental if it can't be accomplished. */
    protected boolean checkIncrementalAllowed() {
        // The result of the first call is reused, so the permission checks reach the server at
        // most once per transfer.
        if (permissionsChecked) {
            return incrementalAllowed;
        }

        if (logger != null) {
            logger.logMessage(Level.INFO, "Checking if incremental transfer possible...");
        }

        permissionsChecked = true;

        // upload/modify permission
        if (connection.checkStoreAllowed()) {
            if (logger != null) {
                logger.logInfo("Upload/modify permissions - OK");
            }
        } else {
            if (logger != null) {
                logger.logInfo("Upload/modify permissions - NOT OK");
            }
            incrementalAllowed = false;
        }

        // download permission, only checked when the upload check succeeded
        if (incrementalAllowed) {
            if (connection.checkRetrieveAllowed()) {
                if (logger != null) {
                    logger.logInfo("Download permissions - OK");
                }
            } else {
                if (logger != null) {
                    logger.logInfo("Download permissions - NOT OK");
                }
                incrementalAllowed = false;
            }
        }

        if (logger != null) {
            if (incrementalAllowed) {
                logger.logMessage(Level.INFO, "Permissions OK, incremental transfer possible.");
            } else {
                logger.logMessage(Level.INFO, "Permissions NOT OK, incremental transfer not possible.");
            }
        }

        return incrementalAllowed;
    }

    /** Verify that the hash of the specified byte range matches that on the remote server. */
    protected boolean verifyRange(File masterFile, String remotePath, long startOffset, long endOffset) {
        // Same two-thread scheme as verifyFileMd5, but over one byte range of the file, and
        // without a reconnect or timing step.
        String[] rangeIds = new String[2];

        Thread t1 = new Thread() {
            @Override
            public void run() {
                ChecksumCache cache = ChecksumCache.getInstance();
                // Start and end offsets are appended to the key, so each range of the same file
                // version has its own cache entry.
                String cachekey = masterFile.lastModified() + masterFile.getAbsolutePath() + startOffset + endOffset;
                if (cache.contains(cachekey)) {
                    rangeIds[0] = cache.get(cachekey).toString();
                } else {
                    try {
                        rangeIds[0] = FileUtils.rangeHash(masterFile, startOffset, endOffset);
                        cache.put(cachekey, rangeIds[0]);
                    } catch (IOException e) {
                        // Local hashing errors are only logged and leave failed untouched; remote
                        // errors below set failed and add a message.
                        AbstractTransfer.this.logger.logException(e.getCause());
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException ex) {
                        // ignored
                    } catch (Exception e) {
                        AbstractTransfer.this.logger.logException(e.getCause());
                        e.printStackTrace();
                    }
                }
            }
        };
        t1.start();

        Thread t2 = new Thread() {
            @Override
            public void run() {
                try {
                    rangeIds[1] = AbstractTransfer.this.connection.rangeMd5(remotePath, startOffset, endOffset);
                } catch (TransferException e) {
                    AbstractTransfer.this.failed = true;
                    AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                } catch (IOException e) {
                    AbstractTransfer.this.failed = true;
                    AbstractTransfer.this.addMessage(new Message(10, e.getMessage()));
                }
            }
        };
        t2.start();

        try {
            t1.join();
        } catch (InterruptedException e) {
        }
        try {
            t2.join();
        } catch (InterruptedException e) {
        }

        // A missing hash on either side, or different hashes, give false.
        if (rangeIds[0] == null || rangeIds[1] == null) {
            return false;
        }

        if (!rangeIds[1].equals(rangeIds[0])) {
            return false;
        }
        return true;
    }

    /** Verify that we are still connected to the server, reconnect if necessary. */
    public boolean reconnectIfNeeded() throws IOException, TransferException {
        // checkConnection returning true means the link is gone. An IOException counts as a
        // disconnect only when its message mentions "reset" or "recv failed"; any other
        // IOException is treated as still connected.
        boolean disconnected = false;
        try {
            disconnected = connection.checkConnection();
        } catch (IOException e) {
            if (e.getMessage().indexOf("reset") != -1 || e.getMessage().indexOf("recv failed") != -1) {
                disconnected = true;
            }
        }

        if (disconnected) {
            boolean reconnecting = true;
            int count = 0;
            // Up to maxRetries attempts, sleeping retryDelay ms after each failed one: with 10 and
            // 3000 that is about 30 s of waiting. A TransferException from reconnect leaves the
            // method at once. The result is true only after a successful reconnect, and false both
            // when no disconnect was seen and when every attempt failed.
            while (reconnecting && count < maxRetries) {
                try {
                    count++;
                    if (logger != null) {
                        logger.logMessage(Level.INFO, "Server disconnected, reconnecting (attempt " + count + " of " + maxRetries + ")...");
                    }
                    connection.reconnect();
                    if (logger != null) {
                        logger.logMessage(Level.INFO, "reconnected.");
                    }
                    return true;
                } catch (IOException e) {
                    reconnecting = true;
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e2) {
                    }
                }
            }
        }
        return false;
    }

    public void setTransferPriority(int transferPriority) {
        this.transferPriority = transferPriority;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        // Raises delayFactor on every call, even when compression is being turned off.
        delayFactor++;
        this.compressed = compressed;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setRateLimit(int rateLimit) {
        this.rateLimit = rateLimit;
    }

    public int getRateLimit() {
        return rateLimit;
    }

    public void setStartRate(int startRate) {
        this.startRate = startRate;
    }

    public int getStartRate() {
        return startRate;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isVerifyEnabled() {
        return verifyEnabled;
    }

    public void setVerifyEnabled(boolean verifyEnabled) {
        this.verifyEnabled = verifyEnabled;
    }

    public int getTransferMode() {
        return transferMode;
    }

    public void setTransferMode(int transferMode) {
        this.transferMode = transferMode;
    }

    @Override
    public int getConnections() {
        return connectionCount;
    }

    public boolean isHashFirst() {
        return hashFirst;
    }

    public void setHashFirst(boolean hashFirst) {
        this.hashFirst = hashFirst;
    }

    public boolean isSkipSameSize() {
        return skipSameSize;
    }

    public void setSkipSameSize(boolean skipSameSize) {
        // Adds 2 to delayFactor on every call, whatever the value passed.
        delayFactor += 2;
        this.skipSameSize = skipSameSize;
    }

    public boolean isResumeEnabled() {
        return resumeEnabled;
    }

    public boolean isExcludeEnabled() {
        return excludeEnabled;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getExcludePatterns() {
        return excludePatterns;
    }

    public String getUniqueId() {
        // Tries the field, then the saved file, and only then makes a new id and saves it, so one
        // id is kept across runs once the file is written.
        if (uniqueId == null || uniqueId.equals("")) {
            uniqueId = loadUniqueId();
            if (uniqueId == null || uniqueId.equals("")) {
                uniqueId = generateUniqueId();
                saveUniqueId(uniqueId);
            }
        }
        return uniqueId;
    }

    public String generateUniqueId() {
        // The current time in milliseconds, "_", then the counter, for example a millisecond count
        // followed by "_42".
        return "" + System.currentTimeMillis() + "_" + idCounter++;
    }

    private void saveUniqueId(String uid) {
        // Writes into a hidden folder under the user's home directory, creating it when needed; a
        // write failure is only printed, so the id lasts just for this run and the next run makes
        // a new one.
        String fileDir = System.getProperty("user.home") + "/.filecatalyst";
        new File(fileDir).mkdirs();
        File idFile = new File(fileDir, "uniqueid.txt");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(idFile));
            out.println(uid);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file is missing or unreadable and also when it is empty, because
     * readLine then gives null and the trim throws inside the try.
     */
    private String loadUniqueId() {
        String fileDir = System.getProperty("user.home") + "/.filecatalyst";
        File idFile = new File(fileDir, "uniqueid.txt");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(idFile));
            String id = reader.readLine().trim();
            reader.close();
            return id;
        } catch (Exception e) {
            return null;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void trimQueue(int index) {
        // An index past the end is ignored rather than throwing.
        if (index < fileQueue.size()) {
            fileQueue.removeAt(index);
        }
    }

    public static long estimateTime(long length, long referenceLength) {
        // The larger of two costs: 13 times the length over the square root of the reference, and
        // the bytes by which the file outgrows the reference.
        return Math.max(13L * length / (long) Math.sqrt(referenceLength), length - referenceLength);
    }

    public static long estimateOverhead(long targetLength, long referenceLength) {
        // For a reference of 1,000,000 (root 1000) and a target of 2,000,000: 1005 × 2,000,000 /
        // 1000 = 2,010,000. A reference below 1 makes the root 0, and the long division throws
        // ArithmeticException.
        long refSqrt = (long) Math.sqrt(referenceLength);
        return (5L + refSqrt) * targetLength / refSqrt;
    }

    public static boolean isDeltaWorthwhile(long fileLength, long referenceLength) {
        // small files are not worth it
        if (fileLength < 204800L) {
            return false;
        }
        if (referenceLength <= Math.sqrt(fileLength)) {
            return false;
        }
        if (estimateTime(fileLength, referenceLength) > fileLength) {
            return false;
        }
        return true;
    }

    public static void printDeltaEstimates(String[] args) {
        // The two arrays are read in pairs by index, so they must stay the same length.
        long[] fileLengths = {0L, 1L, 100L, 250L, 10000L, 100000L, 1000000L, 500000000L, 500000000L, 500000000L, 500000000L,
                500000000L, 500000000L, 500000000L, 1000000000L, 2000000000L, 100000000234L};
        long[] referenceLengths = {500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 500000000L, 0L, 1L, 100L,
                250L, 10000L, 100000L, 1000000L, 10000000234L, 100000000234L, 2000000000L};
        for (int i = 0; i < fileLengths.length; i++) {
            System.out.println("source: " + fileLengths[i] + " dest: " + referenceLengths[i] + " perform deltas: " + isDeltaWorthwhile(fileLengths[i], referenceLengths[i]));
        }
    }

    @Override
    public long getCurrentFileOffset() {
        return currentFileOffset;
    }

    @Override
    public long getTotalOffset() {
        return totalOffset;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public void setExcludeEnabled(boolean excludeEnabled) {
        this.excludeEnabled = excludeEnabled;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setExcludePatterns(String excludePatterns) {
        this.excludePatterns = excludePatterns;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setAvgDelay(long avgDelay) {
        this.avgDelay = avgDelay;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    protected void deleteFiles(LinkedList fileList) {
        // Drains the list passed in; only existing regular files are deleted, and one failure is
        // printed without stopping the rest.
        while (!fileList.isEmpty()) {
            try {
                File file = (File) fileList.removeFirst();
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void deleteRemote(LinkedList fileList) {
        // Drains the list of remote names; failures are dropped silently, so a name that cannot be
        // deleted is still removed from the list.
        while (!fileList.isEmpty()) {
            try {
                connection.deleteFile((String) fileList.removeFirst());
            } catch (Exception e) {
            }
        }
    }

    public static String signatureFileName(String hash, String filename) {
        // With hash "ab12" and "report.doc" the result is "ab12_report.doc.fcsigs"; deltaFileName
        // builds the same shape with ".fcdeltas".
        return hash + "_" + filename + ".fcsigs";
    }

    public static String deltaFileName(String hash, String filename) {
        return hash + "_" + filename + ".fcdeltas";
    }

    public boolean isResumable() {
        return resumable;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryDelay() {
        return retryDelay;
    }

    public boolean isVerifyRequired() {
        return verifyRequired;
    }

    public TransferCallback getCallback() {
        return callback;
    }

    public String getFilterRegex() {
        return filterRegex;
    }

    public String getPostUrl() {
        return postUrl;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setResumable(boolean resumable) {
        this.resumable = resumable;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setRemotePath(String remotePath) {
        this.remotePath = remotePath;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    public void setVerifyRequired(boolean verifyRequired) {
        this.verifyRequired = verifyRequired;
    }

    public void setCallback(TransferCallback callback) {
        this.callback = callback;
    }

    public void setFilterRegex(String filterRegex) {
        this.filterRegex = filterRegex;
    }

    /** Check if file or subdirectory matches filterRegex. */
    public boolean matchesFilter(String filename) {
        // Pattern.matches needs the whole name to match, so "a.*" accepts "a.txt" but not
        // "ba.txt"; a null or empty regex accepts everything.
        if (filterRegex != null && !filterRegex.equals("")) {
            return Pattern.matches(filterRegex, filename);
        }
        return true;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Post the file list to the status URL, or run it as a command with the placeholders replaced. */
    boolean sendFileList() {
        // Needs fileList to be non-null; nothing is sent without a target, files, or a positive
        // connection count.
        if (postUrl.equals("") || fileList.size() <= 0 || getConnections() <= 0) {
            return false;
        }

        Vector sourceFiles = getSourceFiles();
        Vector destFiles = getDestFiles();
        String sizes = "";
        String remoteFiles = "";
        String localFiles = "";
        // Status codes come from the file queue, in the text form IntList.concatenate gives them.
        String statuscodes = getFileQueue().concatenate();
        String sep = "|";

        // Walks sourceFiles and reads destFiles at the same index, so destFiles must be at least
        // as long. Each name is URL-encoded before the "|" is added, so a "|" inside a name
        // becomes %7C and cannot be mistaken for a separator.
        for (int i = 0; i < sourceFiles.size(); i++) {
            try {
                remoteFiles += URLEncoder.encode(sourceFiles.elementAt(i).toString(), "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                // Falls back to the platform default encoding if UTF-8 is refused.
                remoteFiles += URLEncoder.encode(sourceFiles.elementAt(i).toString());
            }

            String local = destFiles.elementAt(i).toString();

            try {
                localFiles += URLEncoder.encode(local, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                localFiles += URLEncoder.encode(local);
            }

            File localFile = new File(local);
            // The size is read from the path taken from destFiles; a missing file gives 0.
            sizes += localFile.length();

            // No separator after the last entry: two files give "a|b".
            if (i != destFiles.size() - 1) {
                remoteFiles += sep;
                localFiles += sep;
                sizes += sep;
            }
        }

        if (postUrl.toLowerCase().startsWith("http://") || postUrl.toLowerCase().startsWith("https://")) {
            // Form body such as "f=a+b.txt|c.txt&lf=...&s=10|20&status=...", where URLEncoder has
            // turned the space into "+".
            String content = "f=" + remoteFiles + "&" + "lf=" + localFiles + "&" + "s=" + sizes + "&" + "status=" + statuscodes;
            try {
                URLConnection urlCon = new URL(postUrl).openConnection();
                urlCon.setDoInput(true);
                urlCon.setDoOutput(true);
                urlCon.setUseCaches(false);
                urlCon.setRequestProperty(
                        "Content-type",
                        "application/x-www-form-urlencoded");

                DataOutputStream printout = new DataOutputStream(urlCon.getOutputStream());
                printout.writeBytes(content);
                printout.writeBytes("\r\n");
                printout.flush();
                printout.close();

                // read and discard the response
                InputStream in = urlCon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(in);
                StringBuffer sb = new StringBuffer();
                int read;
                while ((read = bis.read()) != -1) {
                    sb.append((char) read);
                }
                bis.close();
                return true;
            } catch (Exception ex) {
                failed = true;
                addMessage(new Message(10, ex.toString() + " " + postUrl));
                return false;
            }
        } else {
            try {
                // Anything other than an http or https URL is a command template; the decoded
                // lists are placed into arguments by buildCommand.
                String[] command = buildCommand(postUrl, URLDecoder.decode(localFiles), URLDecoder.decode(remoteFiles), sizes, statuscodes);
                // These replacements rewrite the postUrl field itself, so after the first run the
                // placeholders are gone and a later call reuses the values filled in here; the
                // error message below shows the rewritten text.
                postUrl = TextUtils.replaceAll(postUrl, "<localfiles>", "\"" + URLDecoder.decode(localFiles) + "\"");
                postUrl = TextUtils.replaceAll(postUrl, "<remotefiles>", "\"" + URLDecoder.decode(remoteFiles) + "\"");
                postUrl = TextUtils.replaceAll(postUrl, "<sizes>", "\"" + sizes + "\"");
                postUrl = TextUtils.replaceAll(postUrl, "<statuscodes>", "\"" + statuscodes + "\"");
                // Only the argument array is executed; the rewritten postUrl string is not run.
                execCommand(command);
                return true;
            } catch (Exception ex) {
                failed = true;
                addMessage(new Message(10, ex.toString() + " " + postUrl));
                return false;
            }
        }
    }

    /** Split the command template into arguments, then fill in the placeholders so each value stays one argument. */
    private static String[] buildCommand(String template, String localFiles, String remoteFiles, String sizes, String statuscodes) {
        // Splitting on whitespace before filling in the values keeps each value inside one
        // argument even when file names contain spaces: "notify.sh <sizes>" becomes "notify.sh"
        // and "10|20".
        StringTokenizer tokenizer = new StringTokenizer(template);
        String[] cmdArray = new String[tokenizer.countTokens()];
        for (int i = 0; i < cmdArray.length; i++) {
            String token = tokenizer.nextToken();
            token = TextUtils.replaceAll(token, "<localfiles>", localFiles);
            token = TextUtils.replaceAll(token, "<remotefiles>", remoteFiles);
            token = TextUtils.replaceAll(token, "<sizes>", sizes);
            token = TextUtils.replaceAll(token, "<statuscodes>", statuscodes);
            cmdArray[i] = token;
        }
        return cmdArray;
    }

    public void setPendingItems(Vector pendingItems) {
        this.pendingItems = pendingItems;
    }

    public void setChecksumCache(HashMap<String, Long> checksumCache) {
        this.checksumCache = checksumCache;
    }

    abstract boolean matchFile(File file, String remotePath, long offset, long length) throws Exception;

    @Override
    public double getRatio() {
        double ratio = 0.0;
        if (connection != null) {
            ratio = connection.getRatio();
        }
        return ratio;
    }

    public int getTransferStage() {
        return transferStage;
    }

    public void setTransferStage(int transferStage) {
        this.transferStage = transferStage;
    }

    public boolean isVerifierReady() {
        // All four must hold; once the verifier's run loop ends it clears started, which lets
        // isDone turn true.
        return transferring && transferStage == 2 && verifier != null && verifier.isStarted();
    }

    public int getHashBufferSize() {
        return hashBufferSize;
    }

    public void setBufferSize(int hashBufferSize) {
        this.hashBufferSize = hashBufferSize;
    }

    public boolean isHttpMode() {
        return httpMode;
    }

    public void setHttpMode(boolean httpMode) {
        this.httpMode = httpMode;
    }

    /** Run a command; its streams are closed right away. */
    protected void execCommand(String cmd) throws IOException {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmd);
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    /** Run a command given as separate arguments; its streams are closed right away. */
    private void execCommand(String[] cmdArray) throws IOException {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmdArray);
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
    }

    public long getThresholdBytes() {
        return thresholdBytes;
    }

    public void setThresholdBytes(long thresholdBytes) {
        this.thresholdBytes = thresholdBytes;
    }

    public boolean isQuiet() {
        return quiet;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    /**
     * Background checker for verifyQueue: each entry is compared through a separate data
     * connection while the main transfer goes on.
     */
    class FileVerifier implements Runnable, Cancellable {
        /** If true, the verifier ends once the queue is empty. */
        boolean stopping = false;
        int verifyIndex = -1;
        long lastCheckTime;
        boolean enabled = true;
        boolean paused = false;
        Object lock = new Object();
        FileCatalystClient handler = null;
        /** Whether the verifier is running. */
        boolean started = false;
        boolean cancelledFlag = false;
        // used to display status in ui
        String currentAction = "";
        int verifiedCount = 0;
        String currentFileName = "";

        /**
         * Opens its own data connection, so verification does not share the transfer's main
         * channel; a failure there means no verifier is made.
         */
        public FileVerifier() throws TransferException, IOException {
            handler = AbstractTransfer.this.connection.createDataConnection();
        }

        /**
         * cancel lets the queue drain before ending, while stop ends the loop after the entry in
         * progress.
         */
        public void cancel() {
            stopping = true;
        }

        public String getCurrentAction() {
            return currentAction;
        }

        public boolean isStarted() {
            return started;
        }

        public void stop() {
            cancelledFlag = true;
        }

        public boolean isCancelled() {
            return cancelledFlag;
        }

        public int getVerifiedCount() {
            return verifiedCount;
        }

        public String getCurrentFileName() {
            return currentFileName;
        }

        public void run() {
            Thread.currentThread().setName("MultiTransferHandler.FileVerifier");
            started = true;
            // Keeps going until asked to finish and the queue is empty, or until stop sets
            // cancelledFlag, which ends both loops at once.
            while ((!stopping || verifyQueue.size() > 0) && !cancelledFlag) {
                while (verifyQueue.size() > 0 && !cancelledFlag) {
                    try {
                        // Checked before an entry is taken, so if the connection check throws, the
                        // entry stays queued and is tried again after the pause.
                        handler.verifyConnection();
                        String[] sourceAndDest = verifyQueue.remove(0).toString().split(";");
                        verifiedCount++;
                        logger.logMessage(Level.INFO, "Verifying: " + sourceAndDest[0] + " <--> " + sourceAndDest[1]);

                        File source = new File(sourceAndDest[0]);
                        currentAction = "Verifying";
                        currentFileName = source.getName();

                        // Passing this lets the comparison end early once stop is called; a false
                        // result is then logged as cancelled rather than as a mismatch.
                        if (handler.isFileInSync(source, sourceAndDest[1], hashBufferSize, this)) {
                            logger.logMessage(Level.INFO, "Files match: " + sourceAndDest[0] + " <--> " + sourceAndDest[1]);
                        } else if (isCancelled()) {
                            logger.logMessage(Level.INFO, "MD5 cancelled: " + sourceAndDest[0] + " <--> " + sourceAndDest[1]);
                        } else {
                            logger.logMessage(Level.INFO, "Error: Files do not match: " + sourceAndDest[0] + " <--> " + sourceAndDest[1]);
                            addMessage(new Message(32, "Error: Files do not match: " + sourceAndDest[0] + " <--> " + sourceAndDest[1]));
                        }
                    } catch (Exception e) {
                        // Any failure adds a message and waits 500 ms before the loop runs again.
                        addMessage(new Message(10, e.getMessage()));
                        try { // a broken connection is checked again after a pause
                            Thread.sleep(500L);
                        } catch (InterruptedException ex) {
                        }
                    }
                }
                // While more entries may still come, the thread polls the queue every 500 ms.
                if (!stopping) {
                    // no pending files, sleep for a bit
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(AbstractTransfer.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }

            try {
                // The data connection is closed on every way out of the loop; a failure there only
                // adds a message.
                handler.disconnect();
            } catch (Exception e) {
                addMessage(new Message(10, e.getMessage()));
            }

            // Cleared last, so isVerifierReady stays true until the connection has been closed.
            started = false;
        }
    }
}
