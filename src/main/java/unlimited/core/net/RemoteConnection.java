/*
 * Declares what the transfer code runs against one server session: connection checks, directory
 * and file commands, whole-file and range checksums, server-side signature, rebuild and unzip
 * steps, and segmented uploads and downloads. Observers can be attached to follow it. The transfer
 * methods share state with the status methods. abort, isAborted, isFailed, getErrorText and the
 * byte and rate getters describe the transfer in progress or the one just ended, and
 * resetTransferState clears that state before a new run.
 */
package unlimited.core.net;

import java.io.IOException;
import java.util.Date;
import java.util.Observer;

import unlimited.fc.client.api.FileCatalystClient;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.TransferException;

/**
 * A logged-in session with the server as the transfers use it: remote files, checksums, the data
 * transfers and their state.
 */
public interface RemoteConnection {

    void addObserver(Observer o);

    void deleteObserver(Observer o);

    /**
     * In FtpClient a true result means the server did not answer the echo, and DownloadTask then
     * reconnects.
     */
    boolean checkConnection() throws IOException;

    void reconnect() throws IOException, TransferException;

    /** A second logged-in session, for checks that run beside the transfer */
    FileCatalystClient createDataConnection() throws IOException, TransferException;

    boolean isFileCatalystServer() throws IOException, CodedException;

    boolean checkStoreAllowed();

    boolean checkRetrieveAllowed();

    void changeDirectory(String path) throws IOException, CodedException;

    void changeToParentDirectory() throws IOException, CodedException;

    String getCurrentDirectory() throws IOException, CodedException;

    void makeDirectory(String path) throws IOException, CodedException;

    void deleteFile(String path) throws IOException, CodedException;

    void renameFile(String from, String to) throws IOException, TransferException;

    String getFileSize(String path) throws IOException, CodedException;

    String querySize(String path, boolean ascii) throws IOException, CodedException;

    void makeFile(String path) throws IOException, CodedException;

    void setModifiedTime(String path, Date time) throws IOException, CodedException;

    void sendSiteCommand(String command) throws IOException, CodedException;

    String getMd5(String path) throws IOException, TransferException;

    String rangeMd5(String path, long offset, long length) throws IOException, TransferException;

    String getFileSignature(String path, String transferId) throws IOException, CodedException;

    String rebuildFile(String path, String deltaPath, int blockSize, boolean zip, int level, boolean createNew)
            throws IOException, CodedException;

    void unzip(String path) throws IOException, CodedException;

    /**
     * FtpClient takes mode 4 as UDP and any other mode as TCP. It starts from offset only while
     * resume is enabled.
     */
    void transferFileSegmented(String localPath, String remotePath, long fileSize, long offset, int rate, int count,
            int chunkSize, int packetSize, boolean append, boolean unused, int mode) throws CodedException;

    void downloadFileSegmented(String localPath, String remotePath, int rate, long offset, long fileSize, int count,
            int chunkSize, int packetSize, int mode) throws CodedException;

    /**
     * FtpClient handles this exactly as downloadFileSegmented, with the int offset widened.
     */
    void downloadSignatures(String localPath, String remotePath, int rate, int offset, long fileSize, int count,
            int chunkSize, int packetSize, int mode) throws CodedException;

    /**
     * The cancel stays in force, so later transfer calls fail at once until resetTransferState is
     * called.
     */
    boolean abort();

    void resetTransferState();

    /** True when the transfer was cancelled */
    boolean isAborted();

    boolean isFailed();

    String getErrorText();

    long getCurrentBytes();

    /** Bytes the last transfer moved before it was cancelled or failed */
    long getTransferredBytes();

    int getRate();

    /**
     * In FtpClient each of these rates is in Kbps, and each is 0 until a transfer has a mover
     * after the last reset.
     */
    int getInstantRate();

    int getTransferRate();

    double getRatio();

    int getStreamCount();

    void setStreamCount(int count);

    void setFileCompression(boolean compress);

    int getCompressionLevel();
}
