package unlimited.ftp;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.TimeZone;

import unlimited.fc.client.api.EntryList;
import unlimited.fc.client.api.FileEntry;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.FileLogger;
import unlimited.fc.core.TransferException;
import unlimited.rsync.events.EventException;
import unlimited.rsync.events.FileEvent;
import unlimited.util.DirListingParser;

/**
 * A logged-in session with the server: the FTP commands and the server's extension commands,
 * sent over the control connection of an FtpClient3. Every command goes through
 * sendCommand(String), so a subclass can carry the same session over another transport.
 */
public class FtpClient extends Observable {

    /** The control transport; null when a subclass carries the commands itself */
    FtpClient3 control;
    protected FileLogger logger;

    private String username;
    private String password;
    private boolean connected;
    private String workingDirectory;
    private int timeout;
    /** The server's answer to SRVINFO, by key; null until asked */
    private HashMap<String, String> serverInfo;

    // settings applied to the transfers
    protected boolean resumeEnabled;
    protected int windowSize = 384;
    protected int streamCount = 1;
    protected int compressionLevel = 4;
    protected boolean appendMode;
    protected int idleTimeout = 60000;
    protected boolean parallel;
    protected int maxParallel = 2;
    protected int portNumber;
    protected int maxRate;
    protected boolean ackEnabled = true;
    protected String customHeader = "";
    protected int controlMode = 7;
    protected String servletPassword = "";

    protected FtpClient(FileLogger logger) {
        this.logger = logger;
    }

    /**
     * Connects to the server and reads its welcome; login follows.
     */
    public static FtpClient connect(String host, int port, boolean secure, FileLogger logger, int timeout)
            throws IOException, CodedException {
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
        return !sendCommand("ECHO alive").startsWith("200");
    }

    /**
     * Opens the control connection again, logs in again and returns to the working directory.
     */
    public void reconnect() throws IOException, TransferException {
        try {
            control.reconnect();
            control.setTimeout(timeout);
            connected = true;
            if (username != null) {
                login(username, password);
            }
            if (workingDirectory != null) {
                expect("CWD " + workingDirectory, "250");
            }
        } catch (CodedException e) {
            throw new TransferException(e.getMessage());
        }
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
    }

    /**
     * The local UDP port that downloads receive on; 0 takes any free port.
     */
    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    // directories and files

    public void changeDirectory(String path) throws IOException, CodedException {
        expect("CWD " + path, "250");
        workingDirectory = getCurrentDirectory();
    }

    public void changeToParentDirectory() throws IOException, CodedException {
        expect("CDUP", "250");
        workingDirectory = getCurrentDirectory();
    }

    public String getCurrentDirectory() throws IOException, CodedException {
        String reply = expect("PWD", "257").getMessage();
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

    public String getFileSize(String path) throws IOException, CodedException {
        return expect("SIZE " + path, "213").getMessage().trim();
    }

    /**
     * The size of the file in ASCII or in binary (image) type.
     */
    public String querySize(String path, boolean ascii) throws IOException, CodedException {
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
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        expect("MFMT " + format.format(time) + " " + path, "213");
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
        String reply = sendCommand("STAT " + (path.length() == 0 ? "." : path));
        if (!reply.startsWith("212") && !reply.startsWith("213")) {
            FtpClient3.parseReply(reply, "212");
        }
        String[] lines = reply.split("\n");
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
        if (serverInfo == null) {
            HashMap<String, String> info = new HashMap<String, String>();
            String[] lines = expect("SRVINFO", "211").getMessage().split("\n");
            for (int i = 1; i < lines.length - 1; i++) {
                int space = lines[i].indexOf(' ');
                if (space > 0) {
                    info.put(lines[i].substring(0, space), lines[i].substring(space + 1).trim());
                }
            }
            serverInfo = info;
        }
        String value = serverInfo.get(key);
        return value == null ? "" : value;
    }

    public String getServerName() throws IOException, CodedException {
        return serverInfo("NAME");
    }

    public String getServerVersion() throws CodedException {
        try {
            return serverInfo("VERSION");
        } catch (IOException e) {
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
        try {
            return serverInfo("NAME").length() > 0;
        } catch (CodedException e) {
            return false;
        }
    }

    /**
     * True if the server moves no data over UDP.
     */
    public boolean isFtpOnlyServer() throws IOException, CodedException {
        return !"yes".equals(serverInfo("UDP"));
    }

    /**
     * Asks the server again what it supports.
     */
    public void checkServerFeatures() throws IOException, CodedException {
        serverInfo = null;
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
}
