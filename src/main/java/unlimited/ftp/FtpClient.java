/*
 * Speaks the server's line-based protocol over an FtpClient3 control connection. Each operation
 * sends one or two commands and checks the reply code with expect, which turns an unexpected code
 * into CodedException. A data transfer runs startTransfer, then a mover object (UDP sender or
 * receiver, TCP sender or receiver) while awaitReply waits for the final reply, then endTransfer.
 * abort and the status getters reach the same mover from other threads under transferLock. SRVINFO
 * answers are cached for each login.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

import unlimited.core.net.RemoteConnection;
import unlimited.fc.client.api.EntryList;
import unlimited.fc.client.api.FileCatalystClient;
import unlimited.fc.client.api.FileEntry;
import unlimited.fc.codec.UDPTransmitter;
import unlimited.fc.codec.UdpReceiver;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.FileLogger;
import unlimited.fc.core.TransferException;
import unlimited.fc.crypto.AesCipher;
import unlimited.net.ssl.SslSocketChannel;
import unlimited.rsync.events.EventException;
import unlimited.rsync.events.FileEvent;
import unlimited.util.DirListingParser;
import unlimited.util.FileUtils;

/**
 * A logged-in session with the server: the FTP commands and the server's extension commands,
 * sent over the control connection of an FtpClient3. Every command goes through
 * sendCommand(String), so a subclass can carry the same session over another transport.
 */
public class FtpClient extends Observable implements RemoteConnection {

    /** The control transport; null when a subclass carries the commands itself */
    FtpClient3 control;
    protected FileLogger logger;

    /**
     * Kept after login so reconnect and createDataConnection can log in again.
     */
    String username;
    String password;
    boolean connected;
    /**
     * Updated from PWD after each directory change so reconnect can return to it. Null until the
     * first change.
     */
    String workingDirectory;
    /**
     * Applied to the control connection again whenever reopen runs.
     */
    int timeout;
    /** The server's answer to SRVINFO, by key; null until asked */
    private HashMap<String, String> serverInfo;

    // settings applied to the transfers
    protected boolean resumeEnabled = true;
    /**
     * In KB. udpBlockSize caps it by the server's MAXBLOCK and rounds it down to whole packets.
     */
    protected int windowSize = 384;
    protected int streamCount = 1;
    protected int compressionLevel = 4;
    protected boolean appendMode;
    protected int idleTimeout = 60000;
    protected boolean parallel;
    /**
     * With parallel on, TCP uses the larger of streamCount and this value. It also sets the UDP
     * sender's parallelism.
     */
    protected int maxParallel = 2;
    protected int portNumber;
    protected int maxRate;
    /**
     * Passed to each UDP upload sender.
     */
    protected boolean ackEnabled = true;
    protected String customHeader = "";
    protected int controlMode = 7;
    protected String servletPassword = "";
    /**
     * Turns on compression for multi-stream TCP uploads and FEC for UDP uploads, with
     * compressionLevel as the depth or the FEC data count.
     */
    protected boolean fileCompression;

    // the transfer in progress, and what the last one left
    final Object transferLock = new Object();
    /**
     * Together with mover, transferLock guards dataPhase, aborted and abortSent. A cancel from
     * another thread therefore either finds the mover running and stops it, or is seen by
     * startMover. mover stays set after a transfer so the rate getters still answer, until
     * resetTransferState clears it.
     */
    TransferMonitor mover;
    /**
     * True from startMover until awaitReply has the final reply. ABOR is sent only while it holds.
     */
    volatile boolean dataPhase;
    /**
     * Set when ABOR was sent, so awaitReply also reads the reply that ABOR brings after the
     * transfer's own.
     */
    private boolean abortSent;
    /**
     * Set by abort and cleared only by resetTransferState, so any transfer started in between
     * fails at once.
     */
    volatile boolean aborted;
    volatile boolean failed;
    String errorText = "";
    /**
     * Copied from the mover at endTransfer, and 0 from startTransfer until then.
     */
    volatile long transferredBytes;
    /**
     * Source of the UDP session ids.
     */
    private final Random random = new Random();

    /**
     * Leaves control null. Sessions come from connect, or from a subclass that carries its own
     * transport.
     */
    protected FtpClient(FileLogger logger) {
        this.logger = logger;
    }

    /**
     * Connects to the server and reads its welcome; login follows.
     */
    public static FtpClient connect(String host, int port, boolean secure, FileLogger logger, int timeout)
            throws IOException, CodedException {
        // Marked connected before any login. The caller logs in next.
        FtpClient client = new FtpClient(logger);
        client.control = new FtpClient3(host, port, secure, logger, timeout);
        client.timeout = timeout;
        client.connected = true;
        return client;
    }

    /**
     * Takes over a socket connected to the server, reads its welcome and logs in.
     */
    public static FtpClient connect(Socket socket, boolean secure, String username, String password, FileLogger logger,
            int timeout) throws IOException, CodedException {
        FtpClient client = new FtpClient(logger);
        client.control = new FtpClient3(socket, secure, logger, timeout);
        // The welcome is read and recorded with setLastReply before its 220 code is checked. A
        // different code throws before login is tried.
        String welcome = client.control.readReply();
        client.control.setLastReply(welcome);
        FtpClient3.parseReply(welcome, "220");
        client.timeout = timeout;
        client.connected = true;
        client.login(username, password);
        return client;
    }

    /**
     * Sends one command and returns the server's reply.
     */
    protected String sendCommand(String command) throws IOException {
        return control.sendCommand(command);
    }

    /**
     * Sends one command; a reply with another code throws CodedException with the server's
     * message and code.
     */
    protected FtpReply expect(String command, String code) throws IOException, CodedException {
        return FtpClient3.parseReply(sendCommand(command), code);
    }

    /**
     * Sends PASS only when USER is answered with 331, so a 230 right after USER logs in without a
     * password. The credentials are saved and the server info cleared only after 230 is confirmed,
     * so a failed login leaves them as they were.
     */
    public void login(String username, String password) throws IOException, CodedException {
        String reply = sendCommand("USER " + username);
        if (reply.startsWith("331")) {
            reply = sendCommand("PASS " + password);
        }
        FtpClient3.parseReply(reply, "230");
        this.username = username;
        this.password = password;
        serverInfo = null;
    }

    /**
     * Says goodbye and closes the control connection.
     */
    public void disconnect() throws IOException, CodedException {
        // Marked disconnected first, and the finally block closes the control connection even when
        // QUIT fails.
        connected = false;
        try {
            sendCommand("QUIT");
        } finally {
            control.disconnect();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Asks the server to echo; true means the connection was lost.
     */
    public boolean checkConnection() throws IOException {
        // Any reply not starting with 200 counts as lost. An IOException from the send propagates
        // instead of returning true.
        return !sendCommand("ECHO alive").startsWith("200");
    }

    /**
     * Opens the control connection again, logs in again and returns to the working directory.
     */
    public void reconnect() throws IOException, TransferException {
        try {
            // The order matters: reopen, then log in, then CWD, because CWD needs a logged-in
            // session.
            reopen();
            if (username != null) {
                login(username, password);
            }
            if (workingDirectory != null) {
                expect("CWD " + workingDirectory, "250");
            }
        } catch (CodedException e) {
            // Reply errors are rewrapped as TransferException with only the message, so the code
            // is dropped.
            throw new TransferException(e.getMessage());
        }
    }

    /** Opens the control connection again, before reconnect logs in */
    protected void reopen() throws IOException, CodedException {
        control.reconnect();
        control.setTimeout(timeout);
        connected = true;
    }

    public void setTimeout(int timeout) throws IOException {
        this.timeout = timeout;
        control.setTimeout(timeout);
    }

    public void setDebugMode(boolean debug) {
        control.setDebug(debug);
    }

    public void setCustomHeader(String customHeader) {
        this.customHeader = customHeader;
    }

    public void setControlMode(int controlMode) {
        this.controlMode = controlMode;
    }

    public void setServletPassword(String servletPassword) {
        this.servletPassword = servletPassword;
    }

    public void setResumeEnabled(boolean resumeEnabled) {
        this.resumeEnabled = resumeEnabled;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public void setThreadCount(int threadCount) {
        this.streamCount = threadCount;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public void setAppendMode(boolean appendMode) {
        this.appendMode = appendMode;
    }

    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
        // mover is read once into a local because another thread may replace it. A running UDP
        // sender takes the new parallelism at once.
        TransferMonitor m = mover;
        if (m instanceof UDPTransmitter) {
            ((UDPTransmitter) m).setParallelism(maxParallel);
        }
    }

    /**
     * The local UDP port that downloads receive on; 0 takes any free port.
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
        // A running transfer takes the new rate: a UDP sender as its bit rate, a TCP FileSender as
        // its rate limit. Receivers are left as they are.
        TransferMonitor m = mover;
        if (m instanceof UDPTransmitter) {
            ((UDPTransmitter) m).setBitRate(maxRate);
        } else if (m instanceof FileSender) {
            ((FileSender) m).setRateLimit(maxRate);
        }
    }

    // directories and files

    public void changeDirectory(String path) throws IOException, CodedException {
        expect("CWD " + path, "250");
        // The path is asked of the server rather than stored as given, so relative paths and ".."
        // resolve to the absolute path that reconnect needs.
        workingDirectory = getCurrentDirectory();
    }

    public void changeToParentDirectory() throws IOException, CodedException {
        expect("CDUP", "250");
        workingDirectory = getCurrentDirectory();
    }

    public String getCurrentDirectory() throws IOException, CodedException {
        String reply = expect("PWD", "257").getMessage();
        // Takes the text between the first and last double quote. Example: "/home/a" is current
        // directory gives /home/a. A reply with no quotes throws StringIndexOutOfBoundsException.
        return reply.substring(reply.indexOf('"') + 1, reply.lastIndexOf('"'));
    }

    public void makeDirectory(String path) throws IOException, CodedException {
        expect("MKD " + path, "257");
    }

    public void removeDirectory(String path) throws IOException, CodedException {
        expect("RMD " + path, "250");
    }

    public void deleteFile(String path) throws IOException, CodedException {
        expect("DELE " + path, "250");
    }

    public void renameFile(String from, String to) throws IOException, TransferException {
        try {
            expect("RNFR " + from, "350");
            expect("RNTO " + to, "250");
        } catch (CodedException e) {
            throw new TransferException(e.getMessage());
        }
    }

    /**
     * True if the file or folder exists.
     */
    public boolean isDirectory(String path) throws IOException, CodedException {
        return sendCommand("MDTM " + path).startsWith("213");
    }

    /** The time the remote file or folder was last modified */
    public Date getModifiedTime(String path) throws IOException, CodedException {
        String time = expect("MDTM " + path, "213").getMessage().trim();
        try {
            // Only the first 14 characters are parsed, so a fractional part such as .123 is
            // ignored. A shorter or unparseable time becomes a CodedException.
            return timeFormat().parse(time.substring(0, 14));
        } catch (Exception e) {
            throw new CodedException("Bad modification time: " + time);
        }
    }

    public String getFileSize(String path) throws IOException, CodedException {
        return expect("SIZE " + path, "213").getMessage().trim();
    }

    /**
     * The size of the file in ASCII or in binary (image) type.
     */
    public String querySize(String path, boolean ascii) throws IOException, CodedException {
        // TYPE also changes the session's transfer type, and it is not set back afterwards.
        expect("TYPE " + (ascii ? "A" : "I"), "200");
        return getFileSize(path);
    }

    /**
     * Creates an empty file.
     */
    public void makeFile(String path) throws IOException, CodedException {
        expect("MKFILE " + path, "250");
    }

    public void setModifiedTime(String path, Date time) throws IOException, CodedException {
        expect("MFMT " + timeFormat().format(time) + " " + path, "213");
    }

    /** The UTC time format of MDTM and MFMT */
    private static SimpleDateFormat timeFormat() {
        // A new formatter on each call, because SimpleDateFormat instances hold parse state and
        // should not be shared across threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Sends a SITE command, such as chmod 644 "path" or chown owner "path".
     */
    public void sendSiteCommand(String command) throws IOException, CodedException {
        expect("SITE " + command, "200");
    }

    // listings and events

    /**
     * Lists a folder ("" for the working one) over the control connection; the entries are added
     * to the given list, or to a new one, folders only when asked for.
     */
    public EntryList listFiles(String path, boolean withFolders, EntryList list) throws IOException, CodedException {
        return listFilesFiltered(path, withFolders, list, null);
    }

    /**
     * Lists the entries of a folder whose names match the wildcard filter.
     */
    public EntryList listFilesFiltered(String path, boolean withFolders, EntryList list, String filter)
            throws IOException, CodedException {
        // An empty path becomes ".". STAT returns the listing inside the reply, so no data
        // connection is opened.
        String reply = sendCommand("STAT " + (path.length() == 0 ? "." : path));
        // Both 212 and 213 carry a listing. Any other code goes through parseReply, which throws.
        if (!reply.startsWith("212") && !reply.startsWith("213")) {
            FtpClient3.parseReply(reply, "212");
        }
        String[] lines = reply.split("\n");
        // The first and last lines are status lines, and the rest is listing. Example: 5 lines
        // give 3 listing lines copied from index 1, and a one-line reply gives none.
        String[] listing = new String[Math.max(0, lines.length - 2)];
        System.arraycopy(lines, 1, listing, 0, listing.length);
        EntryList entries = DirListingParser.parseFilteredListings(listing, filter);
        if (list == null) {
            list = new EntryList();
        }
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.getEntry(i);
            if (withFolders || !entry.isDirectory()) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The changes the server saw in its files since the last call, at most max of them.
     */
    public ArrayList getEvents(long max) throws IOException, CodedException {
        // As with STAT, the first and last lines frame the events. One line that does not parse
        // fails the whole call.
        String[] lines = expect("FSEVT " + max, "250").getMessage().split("\n");
        ArrayList events = new ArrayList();
        try {
            for (int i = 1; i < lines.length - 1; i++) {
                events.add(FileEvent.parse(lines[i]));
            }
        } catch (EventException e) {
            throw new CodedException(e);
        }
        return events;
    }

    // checksums

    /**
     * The MD5 of a remote file, in upper-case hex.
     */
    public String getMd5(String path) throws IOException, TransferException {
        return checksum("CKSUM \"" + path + "\"");
    }

    /**
     * The MD5 of length bytes of a remote file from offset, in upper-case hex.
     */
    public String rangeMd5(String path, long offset, long length) throws IOException, TransferException {
        // Offset and length follow the quoted path. Example: offset 0 and length 1048576 checks
        // the first MB.
        return checksum("CKSUM \"" + path + "\" " + offset + " " + length);
    }

    private String checksum(String command) throws IOException, TransferException {
        try {
            return expect(command, "250").getMessage().trim();
        } catch (CodedException e) {
            throw new TransferException(e.getMessage());
        }
    }

    // the server

    /**
     * What the server tells of itself, asked once per login.
     */
    private String serverInfo(String key) throws IOException, CodedException {
        // Cached until login or checkServerFeatures clears it. The first and last lines of the 211
        // reply are framing, and each other line is split at its first space into key and value.
        if (serverInfo == null) {
            HashMap<String, String> info = new HashMap<String, String>();
            String[] lines = expect("SRVINFO", "211").getMessage().split("\n");
            for (int i = 1; i < lines.length - 1; i++) {
                int space = lines[i].indexOf(' ');
                // Lines with no space, or with a space at the start, are ignored.
                if (space > 0) {
                    info.put(lines[i].substring(0, space), lines[i].substring(space + 1).trim());
                }
            }
            serverInfo = info;
        }
        String value = serverInfo.get(key);
        // Unknown keys read as empty, so the "yes" and "tcp" checks below then read false.
        return value == null ? "" : value;
    }

    /** The server's name; empty from another kind of FTP server, which refuses SRVINFO */
    public String getServerName() throws IOException, CodedException {
        try {
            return serverInfo("NAME");
        } catch (CodedException e) {
            return "";
        }
    }

    public String getServerVersion() throws CodedException {
        try {
            return serverInfo("VERSION");
        } catch (IOException e) {
            // Here an IOException becomes CodedException, while a refused SRVINFO passes through
            // as it is.
            throw new CodedException(e);
        }
    }

    public String getSystemType() throws IOException, CodedException {
        return expect("SYST", "215").getMessage();
    }

    /**
     * True if the server speaks the extension commands: it tells its name through SRVINFO.
     */
    public boolean isFileCatalystServer() throws IOException, CodedException {
        // Any non-empty name counts, and a refused SRVINFO gives an empty name and so false.
        return getServerName().length() > 0;
    }

    /**
     * True if the server moves no data over UDP.
     */
    public boolean isFtpOnlyServer() throws IOException, CodedException {
        // A refused SRVINFO throws CodedException here instead of answering true.
        return !"yes".equals(serverInfo("UDP"));
    }

    /**
     * Asks the server again what it supports.
     */
    public void checkServerFeatures() throws IOException, CodedException {
        serverInfo = null;
        // Clears the cache and refills it at once, so a failure shows here rather than on a later
        // query.
        serverInfo("NAME");
    }

    /**
     * UDP blocks are acknowledged over UDP unless the server asks for acks over TCP.
     */
    public void configureAckMode() throws IOException, CodedException {
        ackEnabled = !"tcp".equals(serverInfo("ACK"));
    }

    /**
     * The largest UDP block the server takes, in KB; the window size if it does not tell.
     */
    public int getMaxBlockSize() {
        try {
            // A missing key gives "", on which parseInt fails, so the fallback also covers servers
            // that do not tell.
            return Integer.parseInt(serverInfo("MAXBLOCK"));
        } catch (Exception e) {
            return windowSize;
        }
    }

    public boolean checkStoreAllowed() {
        try {
            return "yes".equals(serverInfo("STORE"));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean checkRetrieveAllowed() {
        try {
            return "yes".equals(serverInfo("RETRIEVE"));
        } catch (Exception e) {
            return false;
        }
    }

    // data transfers

    /**
     * Uploads the file from offset on: mode 1 over TCP (several streams when set), mode 4 over
     * UDP. A failure throws CodedException with the reason; a cancel ends quietly with
     * isAborted() true.
     */
    public void transferFileSegmented(String localPath, String remotePath, long fileSize, long offset, int rate,
            int count, int chunkSize, int packetSize, boolean append, boolean unused, int mode) throws CodedException {
        // Runs before the try, so a cancel still in force throws without marking the transfer
        // failed. With resume off, the offset becomes 0.
        offset = startTransfer(offset);
        try {
            RandomAccessFile file = new RandomAccessFile(localPath, "r");
            if (mode == 4) {
                // The session id, key and block size are made here and sent in USTOR so both ends
                // agree on them.
                int session = sessionId();
                byte[] key = udpKey();
                int blockSize = udpBlockSize(packetSize);
                // The text of the 150 reply is the UDP port the server receives on.
                FtpReply reply = expect("USTOR " + offset + " " + fileSize + " " + blockSize + " " + packetSize + " " + session
                        + " " + hexKey(key) + " \"" + remotePath + "\"", "150");
                // The sender reads fileSize - offset bytes, starting at offset.
                UDPTransmitter transmitter = new UDPTransmitter(control.getRemoteAddress().getHostAddress(), file,
                        fileSize - offset, offset, new int[] {-1}, Integer.parseInt(reply.getMessage().trim()), blockSize, packetSize);
                transmitter.setSessionId(session);
                if (key != null) {
                    transmitter.setKey(key);
                }
                transmitter.setBitRate(rate);
                transmitter.setAckEnabled(ackEnabled);
                transmitter.setParallelism(maxParallel);
                transmitter.setFecEnabled(fileCompression);
                transmitter.setFecDataCount(compressionLevel);
                if (!transmitter.initialize("")) {
                    throw new IOException(transmitter.getErrorMessage());
                }
                // The sender runs on its own thread while this thread waits on the control
                // connection for the final reply.
                Thread sending = new Thread(transmitter, "UDP upload");
                sending.start();
                String last = awaitReply(transmitter);
                // Marked finished only after the reply, then up to 10 s is given for the sender
                // thread to end.
                transmitter.setFinished(true);
                sending.join(10000);
                endTransfer(last, transmitter);
            } else {
                int streams = tcpStreams();
                // The data sockets are opened before MSTOR but wrapped as channels only after its
                // 150, because the server answers the TLS handshakes only then.
                Socket[] sockets = control.openDataSockets(streams);
                expect("MSTOR " + streams + " " + offset + " " + fileSize + " \"" + remotePath + "\"", "150");
                SocketChannel[] channels = channels(sockets);
                FileChannel source = file.getChannel();
                // Positions the channel at offset so the sender starts where resume left off.
                source.position(offset);
                FileSender sender = new FileSender(source, channels, fileSize - offset, rate);
                // Compression is used only with more than one stream.
                sender.setCompressionEnabled(fileCompression && streams > 1);
                sender.setCompressionDepth(compressionLevel);
                startMover(sender);
                // The TCP sender runs on this thread. startMover comes first so abort can stop it
                // while it runs, and the final reply is read only after it returns.
                sender.run();
                endTransfer(awaitReply(sender), sender);
            }
        } catch (Exception e) {
            // Errors after the start, from I/O, the reply or the mover, set failed and errorText
            // before they are rethrown as CodedException.
            throw failure(e);
        }
    }

    /**
     * Downloads a signature file, as any other file.
     */
    public void downloadSignatures(String localPath, String remotePath, int rate, int offset, long fileSize, int count,
            int chunkSize, int packetSize, int mode) throws CodedException {
        downloadFileSegmented(localPath, remotePath, rate, offset, fileSize, count, chunkSize, packetSize, mode);
    }

    /**
     * Downloads the remote file from offset on into the local file: mode 1 over TCP, mode 4 over
     * UDP to the local port set by setPortNumber. Failures and cancels as for uploads.
     */
    public void downloadFileSegmented(String localPath, String remotePath, int rate, long offset, long fileSize, int count,
            int chunkSize, int packetSize, int mode) throws CodedException {
        offset = startTransfer(offset);
        try {
            RandomAccessFile file = new RandomAccessFile(localPath, "rw");
            // Cuts the local file to offset, so any bytes past the resume point are dropped before
            // writing. Offset 0 empties the file.
            file.setLength(offset);
            if (mode == 4) {
                int session = sessionId();
                byte[] key = udpKey();
                int blockSize = udpBlockSize(packetSize);
                UdpReceiver receiver = new UdpReceiver(file.getChannel(), fileSize - offset, portNumber == 0 ? -1 : portNumber,
                        blockSize, packetSize);
                receiver.setSessionId(session);
                if (key != null) {
                    receiver.setKey(key);
                }
                // until the sender's first keep-alive, the receiver leaves its acks to this relay
                receiver.addObserver((o, arg) -> {
                    int block;
                    // Drains every pending block. Each block is marked before its RBACK line goes
                    // out, so it is relayed only once even when a send fails.
                    while ((block = receiver.getFirstPendingBlock()) != -1) {
                        receiver.markBlockAcked(block);
                        try {
                            control.sendLine("RBACK " + block);
                        } catch (IOException e) {
                            // the transfer ends with the connection
                        }
                    }
                });
                // The receiver thread starts before URETR, so its port is open when the server
                // begins sending.
                receiver.initialize("");
                Thread receiving = new Thread(receiver, "UDP download");
                receiving.start();
                // URETR carries the receiver's port and the rate, so the server sends to that port
                // at that rate.
                expect("URETR " + offset + " " + fileSize + " " + blockSize + " " + packetSize + " " + session + " "
                        + hexKey(key) + " " + receiver.getPort() + " " + rate + " \"" + remotePath + "\"", "150");
                String last = awaitReply(receiver);
                // Waits up to 10 s after the final reply for the receiver to finish, then stops it
                // whatever state it is in.
                receiving.join(10000);
                receiver.setStopped(true);
                endTransfer(last, receiver);
            } else {
                int streams = tcpStreams();
                Socket[] sockets = control.openDataSockets(streams);
                expect("MRETR " + streams + " " + offset + " " + fileSize + " " + rate + " \"" + remotePath + "\"", "150");
                SocketChannel[] channels = channels(sockets);
                file.seek(offset);
                TransferMonitor receiver;
                // A single plain stream goes to FileReceiver by path, so the RandomAccessFile is
                // closed first. TLS or several streams share the open file's channel.
                if (streams == 1 && !control.isSecure()) {
                    file.close();
                    FileReceiver single = new FileReceiver(localPath, new BufferedInputStream(channels[0].socket().getInputStream()),
                            fileSize, true);
                    receiver = single;
                    startMover(receiver);
                    single.run();
                } else {
                    ChannelReceiver multi = new ChannelReceiver(file.getChannel(), channels, streams == 1 ? 0 : fileSize);
                    // Blocking reads are turned on for TLS, where the channels are wrapped
                    // sockets.
                    multi.setBlockingReads(control.isSecure());
                    receiver = multi;
                    startMover(receiver);
                    multi.run();
                }
                endTransfer(awaitReply(receiver), receiver);
            }
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /** Marks the transfer failed with the exception's message; returns what the caller throws */
    CodedException failure(Exception e) {
        // CodedExceptions pass through with their own message. Others are wrapped using toString,
        // so the class name shows in the text.
        failed = true;
        if (e instanceof CodedException) {
            errorText = e.getMessage();
            return (CodedException) e;
        }
        errorText = e.toString();
        return new CodedException(errorText);
    }

    /** Clears what the last transfer left; returns the offset to start from, 0 with resume off */
    long startTransfer(long offset) throws CodedException {
        failed = false;
        errorText = "";
        transferredBytes = 0;
        if (aborted) {
            throw new CodedException("Transfer cancelled");
        }
        return resumeEnabled ? offset : 0;
    }

    /** The data connection is open: the mover takes it, and a cancel stops it from now on. */
    private void startMover(TransferMonitor m) throws IOException {
        // Taken under the lock: an abort before this point is acted on here, and an abort after it
        // finds the mover set.
        synchronized (transferLock) {
            mover = m;
            dataPhase = true;
            if (aborted) {
                m.setStopped(true);
                control.sendLine("ABOR");
                abortSent = true;
            }
        }
    }

    /** Waits for the server's last reply to the data command. */
    private String awaitReply(TransferMonitor m) throws IOException {
        // Registers the mover when the caller has not, as on the UDP paths.
        if (mover != m) {
            startMover(m);
        }
        // Blocks until the final reply. A cancel meanwhile sends ABOR from another thread.
        String reply = control.readReply();
        synchronized (transferLock) {
            dataPhase = false;
            // ABOR gets a reply of its own after the transfer's. Reading it here keeps the next
            // command from taking it as its answer.
            if (abortSent) {
                control.readReply();
                abortSent = false;
            }
        }
        return reply;
    }

    private void endTransfer(String reply, TransferMonitor m) throws CodedException {
        // Recorded before the cancel check, so a cancelled transfer still reports what it moved.
        transferredBytes = m.getBytesTransferred();
        // A cancelled transfer returns quietly, whatever the reply.
        if (aborted) {
            return;
        }
        // Only a reply other than 226 is parsed, and the parse throws with that reply's code and
        // text.
        if (!reply.startsWith("226")) {
            FtpClient3.parseReply(reply, "226");
        }
        // A 226 with a failed mover still throws, with the mover's message. String.valueOf turns a
        // null message into "null".
        if (m.isFailed()) {
            throw new CodedException(String.valueOf(m.getErrorMessage()));
        }
    }

    private int tcpStreams() {
        // Example: with parallel on, streamCount 1 and maxParallel 2 give 2. With it off, a
        // streamCount of 0 still gives 1.
        return Math.max(1, parallel ? Math.max(streamCount, maxParallel) : streamCount);
    }

    /**
     * The data sockets as channels the movers take; TLS sockets through SslSocketChannel. Once the
     * server has accepted the data command, both ends shake hands on each TLS socket in order, so
     * that one which carries no data closes cleanly.
     */
    private static SocketChannel[] channels(Socket[] sockets) throws IOException {
        SocketChannel[] channels = new SocketChannel[sockets.length];
        for (int i = 0; i < sockets.length; i++) {
            if (sockets[i] instanceof SSLSocket) {
                ((SSLSocket) sockets[i]).startHandshake();
                channels[i] = SslSocketChannel.wrap((SSLSocket) sockets[i]);
            } else {
                channels[i] = sockets[i].getChannel();
            }
        }
        return channels;
    }

    /** A session id for UDP packets; 1280 is what a port probe looks like */
    private int sessionId() {
        int id;
        do {
            // nextInt(MAX_VALUE) gives 0 to MAX_VALUE - 1, so the id is never negative.
            id = random.nextInt(Integer.MAX_VALUE);
        } while (id == 1280);
        return id;
    }

    /** UDP data is encrypted when the control connection is, with a key sent over it */
    private byte[] udpKey() {
        // A null key is sent as "-" by hexKey, and the movers are then given no key.
        return control.isSecure() ? AesCipher.generateKey() : null;
    }

    private static String hexKey(byte[] key) {
        return key == null ? "-" : FileUtils.toHex(key);
    }

    /** The window size in KB, within what the server takes, in whole packets */
    private int udpBlockSize(int packetSize) {
        int kb = Math.max(1, Math.min(windowSize, getMaxBlockSize()));
        // Example: window 384, MAXBLOCK 256 and packet 1400 give 256 KB, which is 262144 bytes, or
        // 187 whole packets, so the block is 261800 bytes. A packet larger than the window still
        // gives a block of one packet.
        return Math.max(1, kb * 1024 / packetSize) * packetSize;
    }

    /**
     * Stops the transfer in progress, and the ones asked for later until resetTransferState.
     */
    public boolean abort() {
        // The flag is set even when nothing runs, so the next transfer refuses to start. ABOR is
        // sent only during the data phase.
        synchronized (transferLock) {
            aborted = true;
            if (mover != null && dataPhase) {
                mover.setStopped(true);
                try {
                    control.sendLine("ABOR");
                    abortSent = true;
                } catch (IOException e) {
                    // the connection is gone; the transfer ends with it
                }
            }
        }
        // Always returns true, even when nothing was running.
        return true;
    }

    public void resetTransferState() {
        synchronized (transferLock) {
            aborted = false;
            failed = false;
            errorText = "";
            transferredBytes = 0;
            // Clearing mover makes the rate getters read 0 until the next transfer.
            mover = null;
        }
    }

    /** True when the transfer was cancelled */
    public boolean isAborted() {
        return aborted;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getErrorText() {
        return errorText;
    }

    /** Bytes of the current file moved so far */
    public long getCurrentBytes() {
        TransferMonitor m = mover;
        // Outside the data phase this is 0, even right after a transfer ends.
        if (!dataPhase) {
            return 0;
        }
        return m != null ? m.getBytesTransferred() : transferredBytes;
    }

    /** Bytes the last transfer moved before it was cancelled or failed */
    public long getTransferredBytes() {
        return transferredBytes;
    }

    /** Average rate of the transfer in Kbps */
    public int getRate() {
        TransferMonitor m = mover;
        return m == null ? 0 : m.getRate();
    }

    /** Rate since the last call, in Kbps */
    public int getInstantRate() {
        TransferMonitor m = mover;
        return m == null ? 0 : m.getCurrentRate();
    }

    /** Average rate of the data moved, in Kbps */
    public int getTransferRate() {
        TransferMonitor m = mover;
        return m == null ? 0 : m.getTransferRate();
    }

    /** Share of UDP packets lost; the TCP movers keep none */
    public double getRatio() {
        TransferMonitor m = mover;
        return m instanceof UDPTransmitter || m instanceof UdpReceiver ? m.getRatio() : 0.0;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public void setStreamCount(int streamCount) {
        this.streamCount = streamCount;
    }

    /** Compress the files sent from now on */
    public void setFileCompression(boolean fileCompression) {
        this.fileCompression = fileCompression;
    }

    /** The compression level, which zipped uploads take too */
    public int getCompressionLevel() {
        return compressionLevel;
    }

    // the server's work on files

    /**
     * Has the server make the signatures of a file: "block size" and the quoted signature path.
     */
    public String getFileSignature(String path, String transferId) throws IOException, CodedException {
        return expect("SIGS \"" + path + "\" " + transferId, "250").getMessage();
    }

    /**
     * Has the server rebuild a file from its old copy and the uploaded deltas; returns the path of
     * the rebuilt file.
     */
    public String rebuildFile(String path, String deltaPath, int blockSize, boolean zip, int level, boolean createNew)
            throws IOException, CodedException {
        // The flags go as 1 or 0. The trimmed reply text is the path of the rebuilt file.
        return expect("REBUILD \"" + path + "\" \"" + deltaPath + "\" " + blockSize + " " + (zip ? 1 : 0) + " "
                + (createNew ? 1 : 0), "250").getMessage().trim();
    }

    /**
     * Has the server unpack an uploaded zip archive into its folder.
     */
    public void unzip(String path) throws IOException, CodedException {
        expect("UNZIP \"" + path + "\"", "250");
    }

    /**
     * A second session logged in as this one, through the client API.
     */
    public FileCatalystClient createDataConnection() throws IOException, TransferException {
        // Logs in with the stored credentials, so it needs an earlier login on this session. Reply
        // errors become TransferException.
        FileCatalystClient session = newDataSession();
        try {
            session.connect();
            session.login(username, password);
        } catch (CodedException e) {
            throw new TransferException(e.getMessage());
        }
        return session;
    }

    /** A client API session to the same server over the same transport, not yet connected */
    FileCatalystClient newDataSession() {
        // Uses the address and port the control connection reached, and ties setChecksumEnabled to
        // whether that connection is secure.
        FileCatalystClient session = new FileCatalystClient(control.getRemoteAddress().getHostAddress(), control.getRemotePort());
        session.setChecksumEnabled(control.isSecure());
        session.setConnectionMode(1);
        return session;
    }

    // UDP tests

    /**
     * Sends blocks datagrams of blockSize bytes at rate Kbps to the server; returns how many it
     * counted.
     */
    public int testUdpSend(int blockSize, int blocks, int rate) throws IOException, CodedException {
        // The text of the 150 reply is the port on which the server counts datagrams.
        FtpReply reply = expect("UDPCOUNT " + blockSize + " " + blocks, "150");
        // Paces the sends to the given rate.
        RateLimitedDatagramSocket socket = new RateLimitedDatagramSocket(rate);
        try {
            // One packet of zeros is built once and sent blocks times.
            DatagramPacket packet = new DatagramPacket(new byte[blockSize], blockSize, control.getRemoteAddress(),
                    Integer.parseInt(reply.getMessage().trim()));
            for (int i = 0; i < blocks; i++) {
                socket.send(packet);
            }
        } finally {
            // Closed before the count is read.
            socket.close();
        }
        // The count arrives in the 226 reply once the server stops counting.
        return Integer.parseInt(FtpClient3.parseReply(control.readReply(), "226").getMessage().trim());
    }

    /**
     * Has the server send blocks datagrams of blockSize bytes at rate Kbps to the given local
     * port (0 takes any); returns how many arrived.
     */
    public int testUdpReceive(int blockSize, int blocks, int rate, int port) throws IOException, CodedException {
        // Bound before UDPSEND so the port is ready when the server starts sending.
        DatagramSocket socket = new DatagramSocket(port);
        int received = 0;
        try {
            // A 2 s gap ends the count, and any blocks still in flight are counted as lost.
            socket.setSoTimeout(2000);
            expect("UDPSEND " + blockSize + " " + blocks + " " + rate + " " + socket.getLocalPort(), "150");
            DatagramPacket packet = new DatagramPacket(new byte[blockSize], blockSize);
            try {
                while (received < blocks) {
                    socket.receive(packet);
                    received++;
                }
            } catch (SocketTimeoutException e) {
                // the rest was lost
            }
            // The closing 226 is read even when the count fell short, so the next command gets its
            // own reply.
            FtpClient3.parseReply(control.readReply(), "226");
        } finally {
            socket.close();
        }
        return received;
    }
}
