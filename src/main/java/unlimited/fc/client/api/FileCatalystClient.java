/*
 * Wraps a control connection to a file transfer server in one stateful client object. Callers set
 * options, call initialize, connect and login, then start uploads or downloads; each runs on its
 * own thread and comes back as a TransferMonitor. A connection mode code (1 TCP data, 2 detect
 * before each transfer, 3 HTTP, 4 UDP) steers connect and every new transfer, and the detection
 * methods overwrite it after probing the server with throwaway ControlSession objects. The logger
 * and the initialized flag are static and shared by all instances, so initialize or setLogger must
 * run before any method that logs. Each transfer method copies the current option fields onto a
 * fresh transfer and onto the shared connection just before starting it, so most option changes
 * apply from the next transfer on; rate and parallel limits are pushed live. Helpers also search
 * for a usable UDP rate, compare local and remote checksums, and read a server's greeting.
 */
package unlimited.fc.client.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import unlimited.util.ChecksumCache;
import unlimited.util.ElapsedTimer;
import unlimited.util.FileUtils;
import unlimited.util.TimedSocketConnector;
import unlimited.util.Version;
import unlimited.util.WorkQueue;
import unlimited.net.ssl.support.SslFactory;
import unlimited.net.ssl.support.TrustAllManager;
import unlimited.ftp.ControlSession;
import unlimited.ftp.FtpClient;
import unlimited.ftp.FtpClient2;
import unlimited.codec.FecException;
import unlimited.fc.codec.FecDecoder;
import unlimited.fc.codec.NativeLibraryLoader;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.FileLogger;
import unlimited.fc.client.transfer.AbstractTransfer;
import unlimited.fc.client.transfer.DownloadTask;
import unlimited.fc.client.transfer.FileTransfer;

public class FileCatalystClient {
    /**
     * Read once when the class loads and shared by all instances; initialize logs it and
     * getVersion returns it.
     */
    private static String version = Version.defaultVersion().toString();

    /**
     * Selects which UDP probe autoDetectMode runs: UPLOAD tests outgoing UDP, DOWNLOAD tests
     * incoming UDP with the transfer priority.
     */
    private static enum TransferDirection { UPLOAD, DOWNLOAD; }
    private String host;
    private int port = 21;
    // 1: TCP data, 2: auto detect before each transfer, 3: HTTP, 4: UDP data
    private int connectionMode = 4;
    /**
     * Default maximum rate for new transfers; setMaxRate also pushes a changed value to the latest
     * transfer and the connection.
     */
    private int maxRate = 1000*1000;
    private boolean resume = true;
    /**
     * 2000*1024 = 2,048,000, handed to each new transfer's constructor as its chunk size.
     */
    private int chunkSize = 2000*1024;
    private int bufferSize = 1024;
    /**
     * Passed to each transfer's setVerifyEnabled.
     */
    private boolean keepPartial = false;
    /**
     * Takes effect only together with parallelStrategy: strategy 0 makes the transfer itself
     * parallel, strategy 1 sets parallel on the connection, and with this false neither is set.
     */
    private boolean parallel = false;
    private int parallelStrategy = 0;
    private boolean secure = false;
    private boolean preferHttp = false;
    /**
     * Passed to each transfer's setCompressed.
     */
    private boolean passive = false;
    /**
     * Limited to 0 to 3 by its setter and passed to the transfer's setThreadCount, while
     * threadCount below goes to the connection's setThreadCount.
     */
    private int incrementalMode = 0;
    /**
     * Passed to each transfer's setHttpMode.
     */
    private boolean binaryMode = true;
    private String username = "";
    private String password = "";
    private boolean checksumEnabled = false;
    /**
     * Directory the logger writes under; read only by createLogger, so a change after initialize
     * has no effect until shutdown and a new initialize.
     */
    private String pathSeparator = ".";
    /**
     * Pushed to the connection before each transfer; getWindowSize overwrites it from the
     * connection when connected.
     */
    private int windowSize = 384;
    /**
     * Static and shared by every client; null until initialize or setLogger runs, and detection,
     * initialize and shutdown dereference it directly.
     */
    private static FileLogger logger = null;
    /**
     * Created by connect; every method that delegates to it assumes connect has already run.
     */
    private FtpClient connection = null;
    /**
     * The most recently started transfer; each upload or download replaces it, and
     * getConnectionMode and setMaxRate consult it.
     */
    private AbstractTransfer activeTransfer = null;
    /**
     * Fallback unique id for transfers started without one; empty by default and set by
     * setRemoteDir.
     */
    private String remoteDir = "";

    private boolean logEnabled = false;
    /**
     * Passed to transfer constructors, separate from retryLimit, which goes to the transfer's
     * setMaxRetries.
     */
    private int maxRetries = 5;
    private boolean nativeEnabled = false;
    /**
     * Thread count pushed to the connection before each transfer.
     */
    private int threadCount = 1;
    /**
     * Pushed both to the connection's setAppendMode and to the transfer's setExcludeEnabled.
     */
    boolean appendMode = false;
    /**
     * Kept within 0 to 9 by its setter; passed to the connection's setCompressionLevel and the
     * transfer's setBufferSize.
     */
    int compressionLevel = 4;
    int compressionStrategy;
    /**
     * Passed to each transfer's setMd5Enabled.
     */
    boolean keepAlive = false;
    /**
     * Passed to each transfer's setThresholdBytes; Long.MAX_VALUE by default.
     */
    private long maxFileSize = Long.MAX_VALUE;
    /**
     * Set together with udpPort through setUdp and read only by the uploads, which pass it to
     * setSkipSameSize.
     */
    private boolean udpEnabled;
    /**
     * Holds the size limit given to setUdp; uploads pass it to setSizeLimit.
     */
    int udpPort = 0;
    /**
     * Non-null only when the client was built from an existing socket; connect then adopts it
     * instead of dialling host and port.
     */
    private Socket socket;
    /**
     * Connect timeout in milliseconds used by connect for direct connections.
     */
    private int connectTimeout = 30000;
    /**
     * Read timeout in milliseconds pushed to the connection before each transfer.
     */
    private int readTimeout = 30000;
    /**
     * 1000*60*30 = 1,800,000 ms, thirty minutes; setIdleTimeout refuses anything below 600,000.
     */
    private int idleTimeout = 1000*60*30;
    /**
     * Static, so one initialize covers every client in the JVM; shutdown clears it so that a later
     * initialize builds a new logger.
     */
    private static boolean initialized = false;
    /**
     * Null by default; every check treats null and empty alike as no servlet, which rules out HTTP
     * mode.
     */
    private String servletUrl;
    private String servletUsername = "";
    /**
     * Retry count for the servlet-based client, used only when connect takes the HTTP branch.
     */
    private int connectionAttempts = 2;
    /**
     * Default local directory for downloads without a path, and the value every transfer receives
     * through setRemotePath.
     */
    private String listSeparator = ".";
    /**
     * Passed to each transfer's setActive.
     */
    private boolean autoResume = false;
    /**
     * Passed to each transfer's setHashFirst.
     */
    private boolean allowOverwrite = false;
    /**
     * Used by the incoming UDP probe and, for downloads only, by the connection's setPortNumber.
     */
    private int transferPriority = 0;
    /**
     * Test selectors for runBandwidthTest, upload 0 and download 1; the test compares its argument
     * against these fields, so they must stay distinct.
     */
    private int uploadTestMode = 0;
    private int downloadTestMode = 1;
    /**
     * Sent to the connection and to every probe session.
     */
    private String customHeader = "";
    /**
     * Passed to setControlMode on the connection and on every probe session.
     */
    private int controlMode = 7;
    private String servletPassword = "";
    /**
     * Maximum parallel files; setMaxParallel also pushes it live to the connection.
     */
    private int maxParallel = 2;
    private int logLevel = 1;
    /**
     * Passed to each transfer's setMaxRetries.
     */
    private int retryLimit = 10;
    
    /**
     * Passed to each transfer's setRetryDelay; getPollInterval returns it widened to long.
     */
    private int pollInterval = 3000;
    /**
     * Passed to the connection's setDebugMode in both branches of connect.
     */
    private boolean secureControl = false;
    /**
     * Passed to each transfer's setQuiet through isDebug.
     */
    private boolean debug = false;

    /*
     * Creates a FileCatalyst client to the specified host on the default port of 21
     */
    public FileCatalystClient(String host) {
        // Delegates with port 21; nothing connects until connect is called.
        this(host, 21);
    }

    /*
     * Creates a FileCatalyst client to the specified host and port
     */
    public FileCatalystClient(String host, int port) {
        // Only stores the target; no network I/O happens until connect or a detection method runs.
        this.host = host;
        this.port = port;
    }

    /*
     * Creates a FileCatalyst client based on an existing socket.
     */
    public FileCatalystClient(Socket socket) {
        // The remote address is cast to InetSocketAddress, so the socket must already be
        // connected; getHostName can trigger a reverse lookup.
        this.host = ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostName();
        this.port = ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort();
        // Keeping the socket makes connect take its existing-socket branch.
        this.socket = socket;
    }

    /*
     * Creates a FileCatalyst client based on an existing socket and a servlet password.
     */
    public FileCatalystClient(Socket socket, String password) {
        this.host = ((InetSocketAddress) socket.getRemoteSocketAddress()).getHostName();
        this.port = ((InetSocketAddress) socket.getRemoteSocketAddress()).getPort();
        this.socket = socket;
        // Stored as the servlet password, which connect's existing-socket branch hands to the
        // connection.
        this.servletPassword = password;
    }

    /**
     * Returns the welcome message from a FileCatalyst server.
     * Doesn't perform a login. 
     * @param host The host to fetch the welcome message from.
     * @param port The port.
     * @param secure Whether or not to use secure socket connection.
     * @param baseUrl The servlet url. If this is null it is assumed to not be used.
     * @return the welcome message from the server.
     * @throws UnknownHostException If the host is unknown.
     * @throws IOException If an io error occurs.
     * @throws Exception If an error occurs.
     */
    public static String fetchWelcomeMessage(String host, int port, boolean secure, String baseUrl) throws UnknownHostException, IOException, Exception {
        String welcome = "";

        // A non-empty servlet URL sends the request over HTTP; null or empty falls through to a
        // direct socket read.
        if (null != baseUrl && !baseUrl.equals("")) {
            // Use the servlet.
            URL url = new URL(baseUrl + "?h=" + host + "&prt=" + port + "&c=SERVER_WELCOME_MESSAGE");

            // The query carries host, port and the command name, e.g. host h1 and port 21 append
            // ?h=h1&prt=21&c=SERVER_WELCOME_MESSAGE to the base URL.
            URLConnection uc = url.openConnection();
            BufferedReader in =
                new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));

            // Only the first line of the reply is returned; readLine yields null when the reply is
            // empty, and that null is returned as is.
            welcome = in.readLine();
            in.close();

        }else {
            Socket socket = null;
            if (secure) {
                // Builds the socket factory from an SSL context whose only trust manager is a
                // TrustAllManager.
                SSLSocketFactory socketFactory =
                    SslFactory.getSocketFactory(SslFactory.createContext(null,
                                                                         new TrustManager[]{
                                                                         new TrustAllManager()},
                                                                         null));
                // The secure path connects with a 10,000 ms timeout before wrapping the socket in
                // TLS; the plain path below uses the Socket constructor, which takes no connect
                // timeout.
                socket = SslFactory.wrapSocket(TimedSocketConnector.connectWithTimeout(host, port, 10000), host,
                                               port, socketFactory);
            } else {
                socket = new Socket(host, port);
            }
            // The server's greeting is read without sending anything, so no login happens; this
            // side decodes with the platform default charset rather than UTF-8.
            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));

            String line = br.readLine();
            welcome = line;
            socket.close();
        }
        return welcome;
    } 

    /**
     * Initializes the API once and sets up logging.
     * Native libraries are not loaded here.
     *
     */
    public void initialize(){
    	 // Guarded by the static flag, so repeated calls from any instance create the logger only
    	 // once.
    	 if (!initialized) {
         	// Obtains the shared default work queue; shutdown later shuts that same instance down.
         	WorkQueue.getDefaultInstance();
             // createLogger reads this instance's pathSeparator and logEnabled, so those must be
             // set before the first initialize.
             createLogger();
             logger.logMessage(Level.INFO, "FileCatalyst API " + version);
             initialized = true;
         }
    }

    /**
     * Convenience method.
     * Connects and initializes. Does not login.
     * @throws CodedException If the connection fails.
     * @throws IOException If an unexpected response is encountered.
     */
    public void connect() throws CodedException, IOException {
        // With no adopted socket the client dials host and port itself.
        if (socket == null) {
            // The servlet client is used only when the mode is exactly 3 and a servlet URL is set;
            // mode 3 without a URL, or mode 2, falls back to the direct client.
            if (connectionMode == 3 && getServletUrl() != null && !getServletUrl().equals("")) {
                this.connection =
                    new FtpClient2(host, port, servletUrl, servletUsername, logger, false);
                ((FtpClient2) this.connection).setRetryCount(connectionAttempts);
                this.connection.setServletPassword(servletPassword);
            } else {
                // Direct connections use connectTimeout; checksumEnabled and the static logger are
                // passed through.
                this.connection =
                    FtpClient.connect(host, port, checksumEnabled, logger, connectTimeout);
            }
            this.connection.setCustomHeader(customHeader);
            this.connection.setControlMode(controlMode);
            this.connection.setDebugMode(secureControl);
        } else {
            // Adopts the existing socket; here username and password go in at connect time, and
            // checkServerFeatures runs after the settings, which the dial-out branch does not do.
            this.connection =
                FtpClient.connect(socket, checksumEnabled, username, password, logger, connectTimeout);
            this.connection.setCustomHeader(customHeader);
            this.connection.setServletPassword(servletPassword);
            this.connection.setControlMode(controlMode);
            this.connection.setDebugMode(secureControl);
            this.connection.checkServerFeatures();
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    //Detects the connection and transfer mode for the given direction
    private void autoDetectMode(TransferDirection direction) {
        // Chooses connectionMode in the order UDP, TCP data, HTTP: a throwaway ControlSession
        // first proves the TCP control channel, then the UDP probe for the given direction runs,
        // then the tester's TCP data state is checked, and HTTP through the servlet is the last
        // resort. The outcome is 4 for UDP, 1 for TCP, 3 for HTTP. Nothing is thrown to the
        // caller; every failure is only logged.
        try {
            logger.logMessage(Level.INFO, "Auto detecting connection mode and transfer mode...");
            ControlSession tester =
                new ControlSession(host, port, checksumEnabled, true, username, password, false,
                                   servletUrl);
            tester.setCustomHeader(customHeader);
            tester.setControlMode(controlMode);
            tester.connect();
            // Set as soon as the control channel connects, so it stays 4 if a later probe throws
            // and HTTP can't be reached.
            connectionMode = 4;
            logger.logMessage(Level.INFO, "TCP control channel works, detecting data transfer mode");
            boolean udpFailed = false;
            switch (direction) {
            case UPLOAD :
                // The probe returns true on failure, hence the udpFailed name.
                udpFailed = tester.testOutgoingUdp();
                break;
            case DOWNLOAD :
                udpFailed = tester.testIncomingUdp(transferPriority);
                break;
            // Reachable only if another direction is added to the enum; it repeats the download
            // probe.
            default:
                udpFailed = tester.testIncomingUdp(transferPriority);
                break;
            }
            
            if (udpFailed) {
                logger.logMessage(Level.INFO, "UDP failed, checking TCP data connection");
                // Uses the TCP data state the tester holds after the UDP probe; this method runs
                // no separate TCP data test.
                if (!tester.isTcpDataConnected()) {
                    //UDP and TCP failed
                    logger.logMessage(Level.INFO, "TCP data connection failed, checking HTTP");
                    if (servletUrl != null && !servletUrl.equals("")) {
                        // A second session with the HTTP flag set replaces the tester; its connect
                        // succeeding is the whole HTTP test, and an exception here jumps to the
                        // catch block below, which tries HTTP again.
                        tester =
                                new ControlSession(host, port, checksumEnabled, true, username, password,
                                                   true, servletUrl);
                        tester.setCustomHeader(customHeader);
                        tester.setControlMode(controlMode);
                        tester.connect();
                        logger.logMessage(Level.INFO, "HTTP works for control and data");
                        connectionMode = 3;
                    } else {
                        logger.logMessage(Level.INFO,
                                          "HTTP not possible because no servlet location is specified");
                    }
                } else {
                    logger.logMessage(Level.INFO, "TCP data connection succeeded");
                    connectionMode = 1;
                }
            } else {
                logger.logMessage(Level.INFO, "UDP data connection succeeded");
                connectionMode = 4;
            }
        } catch (Exception e) {
            //Use HTTP mode even if we can't create the control connection.
            logger.logMessage(Level.INFO, e.toString());
            // Every exception from the try lands here, including one from a UDP probe or the HTTP
            // connect, even though the message names the control connection.
            logger.logMessage(Level.INFO, "TCP control connection failed, checking HTTP");
            if (servletUrl != null && !servletUrl.equals("")) {
                ControlSession tester =
                        new ControlSession(host, port, checksumEnabled, true, username, password,
                                           true, servletUrl);
                tester.setCustomHeader(customHeader);
                tester.setControlMode(controlMode);
                // If this connect fails, the failure is logged and printed and connectionMode
                // keeps whatever value it had.
                try {
                    tester.connect();
                    logger.logMessage(Level.INFO, "HTTP works for control and data");
                    connectionMode = 3;
                } catch (Exception e1) {
                    logger.logMessage(Level.INFO,
                                      "HTTP not possible because no servlet location is specified");
                    e1.printStackTrace();
                }
            } else {
                logger.logMessage(Level.INFO,
                                  "HTTP not possible because no servlet location is specified");
            }
        }
    }

    /**
     * Detect the best upload mode.
     */
    public void detectUploadMode() {
        autoDetectMode(TransferDirection.UPLOAD);
    }

    /**
     * Detect the best download mode.
     */
    public void detectDownloadMode() {
        autoDetectMode(TransferDirection.DOWNLOAD);
    }

    /**
     * Detects the upload mode again; called before an upload when
     * the connection mode is set to auto detect.
     */
    public void detectUploadModeRetry() {
        // Same probe as detectUploadMode; the upload methods call it when the mode is 2.
        autoDetectMode(TransferDirection.UPLOAD);
    }

    
    /**
     * This is a convenience method for calling autoDetectTransferMode
     * with the TCP data test flag enabled.
     */
    public void autoDetectBothModes() {
        // Passes true to the TCP data test.
        autoDetectTransferMode(true);
    }

    /**
     * Detect the best transfer mode suitable for both download and upload.
     * Otherwise, use detectUploadMode or detectDownloadMode.
     * @param bothModes passed to the TCP data test.
     */
    public void autoDetectTransferMode(boolean bothModes) {
        // Unlike autoDetectMode, runs both UDP probes and an explicit TCP data test every time,
        // then picks UDP only if both directions pass, TCP data if that passed, and HTTP through
        // the servlet otherwise. Example: outgoing UDP passes, incoming fails, TCP data passes,
        // giving mode 1.
        try {
            logger.logMessage(Level.INFO, "Auto detecting connection mode and transfer mode...");
            ControlSession tester =
                new ControlSession(host, port, checksumEnabled, true, username, password, false,
                                   servletUrl);
            tester.setCustomHeader(customHeader);
            tester.setControlMode(controlMode);
            tester.connect();
            connectionMode = 4;
            logger.logMessage(Level.INFO, "TCP control channel works, detecting data transfer mode");
            // testOutgoingUdp reports failure as true, so it is negated to mean that sending over
            // UDP works.
            boolean up = !tester.testOutgoingUdp();
            if (!up) {
                logger.logMessage(Level.INFO, "Outgoing UDP data connection failed.");
            }else {
                logger.logMessage(Level.INFO, "Outgoing UDP data connection succeeded");                
            }
            boolean down = !tester.testIncomingUdp(transferPriority);
            if (!down) {
                logger.logMessage(Level.INFO, "Incoming UDP data connection failed.");
            }else {
                logger.logMessage(Level.INFO, "Incoming UDP data connection succeeded");
            }
            
            // Runs even when both UDP probes passed, so its outcome is always logged; bothModes is
            // passed straight to the test.
            boolean tcp = tester.testTcpData(bothModes);
            if (!tcp){
                logger.logMessage(Level.INFO, "TCP data connection failed");
            }

            // Both directions must pass for UDP; one passing direction alone is not enough.
            if (up && down) {
                logger.logMessage(Level.INFO, "UDP data connection succeeded");
                connectionMode = 4;
            }else {
                if (!tcp) {
                    logger.logMessage(Level.INFO, "Checking HTTP");
                    if (servletUrl != null && !servletUrl.equals("")) {
                        tester =
                                new ControlSession(host, port, checksumEnabled, true, username, password,
                                                   true, servletUrl);
                        tester.setCustomHeader(customHeader);
                        tester.setControlMode(controlMode);
                        tester.connect();
                        logger.logMessage(Level.INFO, "HTTP works for control and data");
                        connectionMode = 3;
                    } else {
                        logger.logMessage(Level.INFO,
                                          "HTTP not possible because no servlet location is specified");
                    }
                }else {
                    logger.logMessage(Level.INFO, "TCP data connection succeeded");
                    connectionMode = 1;
                }
            }
        } catch (Exception e) {
            //Use HTTP mode even if we can't create the control connection.
            logger.logMessage(Level.INFO, e.toString());
            logger.logMessage(Level.INFO, "TCP control connection failed, checking HTTP");
            if (servletUrl != null && !servletUrl.equals("")) {
                ControlSession tester =
                        new ControlSession(host, port, checksumEnabled, true, username, password,
                                           true, servletUrl);
                tester.setCustomHeader(customHeader);
                tester.setControlMode(controlMode);
                try {
                    tester.connect();
                    logger.logMessage(Level.INFO, "HTTP works for control and data");
                    connectionMode = 3;
                } catch (Exception e1) {
                    // No message is logged on this path; the stack trace is printed and
                    // connectionMode is left unchanged.
                    e1.printStackTrace();
                }
            } else {
                logger.logMessage(Level.INFO,
                                  "HTTP not possible because no servlet location is specified");
            }
        }
    }

    /**
     * Convenience method.
     * Log is using a username and password.
     * @param username The username for the login
     * @param password The password for the login
     * @throws CodedException if an unexpected server response occurs
     * @throws IOException if an io error occurs
     */
    public void login(String username, String password) throws CodedException, IOException {
        // Requires connect first; the connection field is null before it.
        this.connection.login(username, password);
    }

    /**
     * Disconnect the session.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an unexpected server response occurs
     */
    public void disconnect() throws CodedException, IOException {
        // The connection field is kept, so isConnected afterwards depends on the connection's own
        // state.
        this.connection.disconnect();
    }

    /**
     * Cleans up the API, shuts down the default work queue and disables console logging.
     *
     */
    public void shutdown(){
        // Clearing the static flag lets a later initialize build a new logger; the work queue shut
        // down here is the shared default instance.
        initialized = false;
        WorkQueue.getDefaultInstance().shutdown();
        logger.disableConsoleLogging();
    }

    /**
     * Checks to see if a remote file exists.
     * @param remotename The remote file name
     * @return True if the file exists, false otherwise.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public boolean fileExists(String remotename) throws CodedException, IOException {
        return this.connection.isDirectory(remotename);
    }

    /**
     * Convenience method.
     * Gets the size of a remote file in bytes.
     * @param filename The filename to check the size of
     * @return the size of the file in the current working directory.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public long getFileSize(String filename) throws CodedException, IOException {
        // The server reply is a string; Long.parseLong throws NumberFormatException if it is not a
        // plain decimal number.
        return Long.parseLong(this.connection.getFileSize(filename));
    }

    /**
     * A convenience method that simply calls download(String, String)
     * with the default path.
     * @param filename The filename to download.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(String filename) throws IOException, CodedException {
        // The local path is listSeparator, "." unless setRemoteSeparator changed it.
        return download(filename, this.listSeparator);
    }


    /**
     * Convenience method for downloading a single file.
     * @param remoteFile The filename to download.
     * @param localFile The local location.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(String remoteFile, String localFile) throws CodedException,
                                                                                IOException {
        Vector remotefiles = new Vector();
        remotefiles.add(remoteFile);
        return download(remotefiles, localFile);
    }

    /**
     * A convenience method that simply calls download(Vector, String)
     * with the default path.
     * @param remoteFiles The filenames to download.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(Vector remoteFiles) throws IOException, CodedException {
        return download(remoteFiles, this.listSeparator);
    }

    /**
     * A convenience method that simply calls download(EntryList, String)
     * with the default path.
     * @param entryList The list of files to download.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(EntryList entryList) throws IOException, CodedException {
        return download(entryList, this.listSeparator);
    }

    /**
     * An alternative download method that allows the user to specify
     * the local location. Directory entries get a trailing "/".
     * @param files The list of files to download.
     * @param path The local directory to download the files to.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(EntryList files,
                                    String path) throws IOException, CodedException {
        Vector paths = new Vector();
        // Each entry becomes a path string, with a trailing slash for directories, e.g. a
        // directory entry with path docs becomes docs/ while a file entry stays unchanged.
        for (int i = 0; i < files.size(); i++) {
            FileEntry fe =
                files.getEntry(i);
            paths.add(fe.getPath() + ((fe.isDirectory()) ? "/" : ""));
        }
        return download(paths, path);
    }

    /**
     * An alternative download method that allows the user to specify
     * the local location.
     * @param files A vector containing the download data.
     * @param path The local directory to download the files to.
     * @return An object containing the download status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor download(Vector files, String path) throws IOException, CodedException {
        // Passing null makes downloadFiles fall back to remoteDir as the unique id.
        return downloadFiles(files, path, null);
    }

    /**
     * An alternative download method that allows the user to specify
     * the local location and a unique id for the transfer catalog.
     * @param files The files to download
     * @param path The local directory
     * @param uniqueId The unique id; the remote directory is used if empty
     * @return An object containing the download status.
     * @throws IOException If an io error occurs
     * @throws CodedException Contains a detailed error message
     */
    public TransferMonitor downloadFiles(Vector files, String path,
                                    String uniqueId) throws IOException, CodedException {
        // Mode 2 runs detection first, which replaces connectionMode with 1, 3 or 4 whenever a
        // mode is found, so later transfers skip detection.
        if (connectionMode == 2) {
            detectDownloadMode();
        }
        // A new transfer is built on every call and replaces activeTransfer; a previous transfer
        // keeps running on its own thread. parallel with strategy 0 makes this transfer parallel.
        activeTransfer =
                new DownloadTask(connection, files, path, chunkSize, bufferSize, maxRetries,
                                 maxRate, parallel && parallelStrategy == 0, preferHttp, secure,
                                 true, null);
        // A null or empty id falls back to remoteDir, so downloads started without ids share one
        // catalog id.
        if (uniqueId != null && !uniqueId.equals("")){
            activeTransfer.setUniqueId(uniqueId);
        } else {
            activeTransfer.setUniqueId(remoteDir);            
        }
        // The setters below copy option fields onto the transfer, several under other names, e.g.
        // passive to setCompressed and keepAlive to setMd5Enabled.
        activeTransfer.setCompressed(passive);
        activeTransfer.setTransferMode(connectionMode);
        activeTransfer.setLogger(logger);
        activeTransfer.setVerifyEnabled(keepPartial);
        activeTransfer.setHttpMode(binaryMode);
        // Settings on the connection stay on that shared object and so also apply to whatever
        // later command or transfer uses it.
        connection.setResumeEnabled(resume);
        connection.setWindowSize(windowSize);
        connection.setThreadCount(threadCount);
        activeTransfer.setThreadCount(incrementalMode);
        activeTransfer.setMd5Enabled(keepAlive);
        activeTransfer.setThresholdBytes(maxFileSize);
        activeTransfer.setRemotePath(listSeparator);
        activeTransfer.setActive(autoResume);
        activeTransfer.setHashFirst(allowOverwrite);
        activeTransfer.setExcludeEnabled(appendMode);
        activeTransfer.setBufferSize(compressionLevel);
        activeTransfer.setMaxRetries(retryLimit);
        activeTransfer.setRetryDelay(pollInterval);
        activeTransfer.setQuiet(isDebug());
        
        connection.setCompressionLevel(compressionLevel);
        connection.setAppendMode(appendMode);
        connection.setCompressionLevel(compressionLevel);
        connection.setTimeout(readTimeout);
        connection.setIdleTimeout(idleTimeout);
        // Strategy 1 parallelism goes on the connection, the complement of the transfer flag
        // above; with parallel on, strategy 0 sets only the transfer flag, 1 only this one, and
        // any other value neither.
        connection.setParallel(parallel && parallelStrategy == 1);
        connection.setMaxParallel(maxParallel);
        // Only downloads push transferPriority to the connection's port-number setting; uploads
        // leave whatever was set before.
        connection.setPortNumber(transferPriority);
        // The method returns as soon as the thread starts, so callers poll the returned monitor
        // for completion.
        Thread th = new Thread(activeTransfer);
        th.start();
        return activeTransfer;
    }

    /**
     * Uploads a single file.
     * @param file The local file name.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(File file) throws IOException, CodedException {
        // A null remote name leads to upload(Vector, String, String) with no directory change.
        return upload2(file, null);
    }


    /**
     * Convenience method. Allows the user to specify
     * the local and remote location.
     * @param localfile The local file that will be upload.
     * @param remoteFile The remote location for the file.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload2(File localfile,
                                   String remoteFile) throws CodedException, IOException {
        Vector v = new Vector();
        v.add(localfile);
        // Resolves to upload(Vector, String), so remoteFile is treated as a remote directory to
        // change into, not as a target file name.
        return upload(v, remoteFile);
    }

    /**
     * Convenience method. Allows the user to specify
     * the local and remote location.
     * @param localfile The local file that will be upload.
     * @param remoteFile The remote location for the file.
     * @param uniqueId The unique id for the transfer catalog.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload2(File localfile,
                                   String remoteFile, String uniqueId) throws CodedException,
                                                                             IOException {
        Vector v = new Vector();
        v.add(localfile);
        // Resolves to upload(Vector, String, String), so remoteFile is again a directory to change
        // into.
        return upload(v, remoteFile, uniqueId);
    }
    
    /**
     * Only handles a single file upload only. Allows the user to specify
     * the local and remote location.
     * @param localFile The local file that will be upload.
     * @param remoteFile The remote name for the file.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(File localFile, String remoteFile) throws CodedException,
                                                                            IOException {
        // Passes no unique id, so remoteDir becomes the catalog id.
        return upload(localFile, remoteFile, (String) null);
    }

    /**
     * Only handles a single file upload only. Allows the user to specify
     * the local and remote location and a unique id for the transfer catalog.
     * @param localFile The local file that will be upload.
     * @param remoteFile The remote name for the file.
     * @param uniqueId The unique id that is used for the transfer catalog.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(File localFile, String remoteFile,
                                  String uniqueId) throws CodedException, IOException {
        // Local and remote lists are matching one-element vectors, so remoteFile names the target
        // file here, unlike upload2.
        Vector files = new Vector();
        files.add(localFile);
        Vector remoteFiles = new Vector();
        remoteFiles.add(remoteFile);

        // Same detection step as downloads, using the upload probe.
        if (connectionMode == 2) {
            detectUploadModeRetry();
        }
        // This FileTransfer constructor takes the explicit remote names; the vector upload below
        // uses the constructor without them.
        activeTransfer =
                new FileTransfer(connection, files, remoteFiles, chunkSize, bufferSize, maxRetries,
                                 maxRate, parallel && parallelStrategy == 0, preferHttp, secure,
                                 true);
        if (uniqueId != null && !uniqueId.equals("")){
            activeTransfer.setUniqueId(uniqueId);
        } else {
            activeTransfer.setUniqueId(remoteDir);            
        }
        activeTransfer.setCompressed(passive);
        activeTransfer.setTransferMode(connectionMode);
        activeTransfer.setLogger(logger);
        activeTransfer.setHttpMode(binaryMode);
        activeTransfer.setVerifyEnabled(keepPartial);
        // Uploads only: udpEnabled and udpPort, both set through setUdp, feed the skip-same-size
        // flag and the size limit.
        activeTransfer.setSkipSameSize(udpEnabled);
        activeTransfer.setSizeLimit(udpPort);
        activeTransfer.setThreadCount(incrementalMode);      
        activeTransfer.setMd5Enabled(keepAlive);
        activeTransfer.setThresholdBytes(maxFileSize);
        connection.setResumeEnabled(resume);
        connection.setWindowSize(windowSize);
        connection.setThreadCount(threadCount);
        connection.setCompressionLevel(compressionLevel);
        connection.setAppendMode(appendMode);
        activeTransfer.setExcludeEnabled(appendMode);
        activeTransfer.setBufferSize(compressionLevel);
        connection.setCompressionLevel(compressionLevel);
        connection.setParallel(parallel && parallelStrategy == 1);
        activeTransfer.setActive(autoResume);
        connection.setTimeout(readTimeout);
        connection.setIdleTimeout(idleTimeout);
        activeTransfer.setRemotePath(listSeparator);
        activeTransfer.setHashFirst(allowOverwrite);
        connection.setMaxParallel(maxParallel);
        activeTransfer.setMaxRetries(retryLimit);
        activeTransfer.setRetryDelay(pollInterval);
        activeTransfer.setQuiet(isDebug());
        Thread th = new Thread(activeTransfer);
        th.start();
        return activeTransfer;
    }

    /**
     * A convenience method that simply calls upload(Vector, String) without
     * changing the remote directory.
     * @param localFiles The list of local files to upload.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(Vector localFiles) throws IOException, CodedException {
        return upload(localFiles, null);
    }

    /**
     * A convenience method that simply calls upload(Vector, String, String) with the unique id set to null.
     * @param localFiles The list of local files to upload.
     * @param remoteDir The remote directory to upload files too.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(Vector localFiles, String remoteDir) throws IOException, CodedException {
        return upload(localFiles, remoteDir, null);
    }
    
    /**
     * Uploads a list of files.
     * A unique id should be supplied if cross session resume is desired.
     * @param localFiles The list of local files to upload.
     * @param remoteDir The remote directory to upload files too, if not null.
     * @param uniqueId The unique id to be used for cross session resume.
     * @return An object containing the upload status.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public TransferMonitor upload(Vector localFiles, String remoteDir, String uniqueId) throws IOException, CodedException {
        // The directory change is made on the shared connection before the transfer starts, so it
        // stays in effect for later commands; null leaves the working directory alone.
        if (remoteDir != null){
            changeDirectory(remoteDir);
        }
        if (connectionMode == 2) {
            detectUploadModeRetry();
        }
        activeTransfer =
                new FileTransfer(connection, localFiles, chunkSize, bufferSize, maxRetries,
                                 maxRate, parallel && parallelStrategy == 0, preferHttp, secure,
                                 true);
        if (uniqueId != null && !uniqueId.equals("")){
            activeTransfer.setUniqueId(uniqueId);
        } else {
            // this.remoteDir is the field, not the parameter that shadows it, so the catalog id is
            // the configured default even when a directory was just entered.
            activeTransfer.setUniqueId(this.remoteDir);            
        }
        activeTransfer.setCompressed(passive);
        activeTransfer.setThreadCount(incrementalMode);
        activeTransfer.setTransferMode(connectionMode);
        activeTransfer.setLogger(logger);
        activeTransfer.setHttpMode(binaryMode);
        activeTransfer.setVerifyEnabled(keepPartial);
        connection.setResumeEnabled(resume);
        connection.setWindowSize(windowSize);
        connection.setThreadCount(threadCount);
        activeTransfer.setSkipSameSize(udpEnabled);
        activeTransfer.setSizeLimit(udpPort);
        activeTransfer.setThreadCount(incrementalMode);
        activeTransfer.setMd5Enabled(keepAlive);
        activeTransfer.setThresholdBytes(maxFileSize);
        connection.setCompressionLevel(compressionLevel);
        connection.setAppendMode(appendMode);
        connection.setCompressionLevel(compressionLevel);
        activeTransfer.setExcludeEnabled(appendMode);
        activeTransfer.setBufferSize(compressionLevel);
        activeTransfer.setActive(autoResume);
        activeTransfer.setMaxRetries(retryLimit);
        activeTransfer.setRetryDelay(pollInterval);
        activeTransfer.setQuiet(isDebug());
        connection.setTimeout(readTimeout);
        connection.setIdleTimeout(idleTimeout);
        connection.setParallel(parallel && parallelStrategy == 1);
        activeTransfer.setRemotePath(listSeparator);
        activeTransfer.setHashFirst(allowOverwrite);
        connection.setMaxParallel(maxParallel);        
        Thread th = new Thread(activeTransfer);
        th.start();
        return activeTransfer;
    }

    /**
     * Set up the logging mechanism.
     * The log directory is set by the pathSeparator variable.
     */
    private void createLogger(){
           // Replaces the static logger seen by every client instance.
           logger = new FileLogger();
           logger.setLogDir(pathSeparator);
           logger.setLogSubDir("FCAPI%d");
           logger.initUserLogs();
           // Console output is enabled only if logEnabled was set before this runs.
           if (logEnabled) {
               logger.enableConsoleLogging();
           }
    }
    
    /**
     * Installs the native libraries and initializes DFCore.
     */
    private void loadNativeLibraries() {
        // The flag picks between loading the local core library and clearing and loading a
        // versioned set; either way an error is logged at SEVERE and not rethrown, so decoder
        // setup below still runs.
        if (nativeEnabled) {
            try{
                NativeLibraryLoader.loadLocalCore2();
                logger.logMessage(Level.INFO, "Native library loaded");
            }catch (Throwable t){
              StringBuffer sb = new StringBuffer("Failed to install required libraries. ");
              sb.append(t.getMessage());
              logger.logBuffer(Level.SEVERE, sb);
                            
            }
         
        }else{
            
            try {
                 NativeLibraryLoader.clearLibraries();
                 
                 // the current time partitions the loaded libraries
                 NativeLibraryLoader.loadVersioned(""+System.currentTimeMillis());
                 
                logger.logMessage(Level.INFO, "Native library loaded");
            } catch (Throwable t) {
                StringBuffer sb =
                    new StringBuffer("Failed to install required libraries. ");
                sb.append(t.getMessage());
                logger.logBuffer(Level.SEVERE, sb);
            }
        }
        try {
            // The numbers are passed as given; a FecException is caught and logged at INFO.
            FecDecoder.initialize(30720000L, 128);
        } catch (FecException ex) {
            logger.logMessage(Level.INFO, "DFCore not initialized. ");
        }
        logger.logMessage(Level.INFO, "DFCore initialized");
    }

  

    /**
     * Returns the system type reported by the server.
     * @return the system type.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public String testUploadBandwidth() throws CodedException, IOException {
        return this.connection.getSystemType();
    }

    /**
     * Changes the remote working directory.
     * @param path the new remote directory
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void changeDirectory(String path) throws CodedException, IOException {
        // Changes the working directory on the shared connection, which later relative names
        // resolve against.
        this.connection.changeDirectory(path);
    }

    /**
     * Changes to the parent remote directory.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void resetConnection() throws CodedException, IOException {
        this.connection.changeToParentDirectory();
    }

    /**
     * Get an array list of events and print to standard out.
     *
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void printDirectory() throws CodedException, IOException {
        ArrayList v = this.connection.getEvents(1000L); //Retrieves up to 1000 events
        for (int i = 0; i < v.size(); i++){
            System.out.println(v.get(i));
        }
    }

    /**
     * Delete a file from the remote server.
     * @param filename The name of the file to be deleted
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void deleteFile(String filename) throws CodedException, IOException {
        this.connection.deleteFile(filename);
    }

    /**
     * Make a new folder on the remote server.
     * @param foldername The name of the new directory.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void makeDirectory(String foldername) throws CodedException, IOException {
        this.connection.makeDirectory(foldername);
    }

    /**
     * Remove a remote folder from the remote server.
     * @param foldername The name of the directory to be removed.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void removeDirectory(String foldername) throws CodedException, IOException {
        this.connection.removeDirectory(foldername);
    }

    /**
     * Rename a file on the remote server.
     * @param oldname Denotes the old file name.
     * @param newname Denotes the new file name.
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public void renameFile(String oldname, String newname) throws CodedException, IOException {
        this.connection.renameFile(oldname, newname);
    }

    /**
     * Gets a list of files in the current directory.
     * @return A list of remote files
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public EntryList listRemoteFiles() throws CodedException, IOException {
        // The empty path argument lists the current remote directory.
        return this.connection.listFiles("", true, null);
    }

    /**
     * Gets a filtered list of files in the current directory.
     * @param regex The filter
     * @return A list of remote files
     * @throws CodedException Contains a detailed error message
     * @throws IOException If an io error occurs
     */
    public EntryList listRemoteFiles(String regex) throws CodedException, IOException {
        // Same listing as listRemoteFiles, with regex handed to the connection's filtered variant.
        return this.connection.listFilesFiltered("", true, null, regex);
    }
    /**
     * Returns the server currently connected to.
     * @return Server name
     */
    public String getHost() {
        return host;
    }

    /**
     * Set the host name of the server.
     * @param host the ip or hostname of the server     
     */
    public void setHost(String host) {
        // Only affects connections and probes made afterwards.
        this.host = host;
    }

    /**
     * Get the port that the control connection uses
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Set the port the control connection uses
     * @param port new port name
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Get the current connection mode. While a transfer is running
     * the transfer's mode is returned.
     * @return The connection mode.
     */
    public int getConnectionMode() {
        // While the latest transfer is unfinished, its own mode is reported instead of the field.
        if (activeTransfer != null && !activeTransfer.isFinished()) {
            return activeTransfer.getTransferMode();
        }
        return connectionMode;
    }

    /**
     * Changes the connection mode.
     * @param connectionMode The connection mode.
     */
    public void setConnectionMode(int connectionMode) {
        // Setting 2 makes the next upload or download run detection before it starts.
        this.connectionMode = connectionMode;
    }

    /**
     * Returns the maximum data transfer rate.
     * @return data transfer rate.
     */
    public int getMaxRate() {
        return maxRate;
    }

    /**
     * Set the maximum data transfer rate. The rate is also applied
     * to the active transfer and connection.
     * @param maxRate The maximum rate.
     */
    public void setMaxRate(int maxRate) {
        // Applies live: the latest transfer, even a finished one, and the connection both get the
        // new rate, and either is skipped while null.
        this.maxRate = maxRate;
        if (activeTransfer != null) {
            activeTransfer.setTargetRate(maxRate);
        }
        if (connection!=null){
            connection.setMaxRate(maxRate);
        }
    }

    /**
     * Returns the status of partial transfer resume.
     * @return True if resume is enabled, false otherwise.
     */
    public boolean isResume() {
        return resume;
    }

    /**
     * Enables resuming of previous partial transfers.
     *
     * @param resume Value to enable/disable resume.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    /**
     * Gets the chunk size
     * @return chunk size in bytes
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Sets the chunk size in bytes.
     * @param chunkSize Size in bytes
     */
    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Gets the buffer size
     * @return buffer size in bytes
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Sets the buffer size
     * @param bufferSize Size in bytes
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Sets the default unique id used with subsequent transfers
     * @param path The value to use with subsequent transfers
     */
    public void setRemoteDir(String path) {
        // Used only as the catalog id fallback; it doesn't change the remote working directory.
        this.remoteDir = path;
    }

    /**
     * Checks if transfers are set to verify files.
     * @return True if enabled, false otherwise
     */
    public boolean isKeepPartial() {
        return keepPartial;
    }

    /**
     * Enable or disable file verification for transfers.
     * @param keepPartial True to enable, false otherwise
     */
    public void setKeepPartial(boolean keepPartial) {
        this.keepPartial = keepPartial;
    }

    /**
     * Checks if parallel transfers are enabled.
     * @return True if parallel enabled, false otherwise
     */
    public boolean isParallel() {
        return parallel;
    }

    /**
     * Enables parallel transfers; see setParallelStrategy.
     * @param parallel Enable parallel transfers
     */
    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    /**
     * Returns the status of secure sockets.
     * @return True if secure sockets are enabled, false otherwise.
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * Enable secure sockets. If enabled, it
     * will accept any certificate.
     * @param secure Enable secure sockets
     */
    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Checks if HTTP is preferred.
     * @return True if HTTP is preferred, false otherwise
     */
    public boolean isPreferHttp() {
        return preferHttp;
    }

    /**
     * Sets whether HTTP is preferred for transfers.
     * @param preferHttp True if HTTP is preferred,
     * false otherwise
     */
    public void setPreferHttp(boolean preferHttp) {
        this.preferHttp = preferHttp;
    }

    /**
     * Check the passive flag
     * @return True if passive, false otherwise
     */
    public boolean isPassive() {
        return passive;
    }

    /**
     * Sets the passive flag, which is passed to transfers.
     * @param passive Enable passive mode
     */
    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    /**
     * Check if binary mode data transfers are enabled
     * @return True if enabled, false otherwise
     */
    public boolean isBinaryMode() {
        return binaryMode;
    }

    /**
     * Set binary mode data transfers.
     * @param binaryMode Enable binary mode data transfers;
     */
    public void setBinaryMode(boolean binaryMode) {
        this.binaryMode = binaryMode;
    }

    /**
     * Get the current username.
     * @return The username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Set the username.
     * @param username The username
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Get the current password.
     * @return The password used to login
     */
    public String getPassword() {
        return password;
    }

    /**
     * Set the password to be used with the username
     * @param password The password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Verify file checksum.
     * @return True if file checksums will be checked, false otherwise.
     */
    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }

    /**
     * Set checksum checking for files
     * @param checksumEnabled Enable checksum check of files
     */
    public void setChecksumEnabled(boolean checksumEnabled) {
        this.checksumEnabled = checksumEnabled;
    }

    /**
     * Get the path that will be used to create the log directory
     * @return The log path
     */
    public String getPathSeparator() {
        return pathSeparator;
    }

    /**
     * Set the path to be used when creating the logging folder
     * @param pathSeparator The path to folder to use
     */
    public void setPathSeparator(String pathSeparator) {
        this.pathSeparator = pathSeparator;
    }

    /**
     * Get the logger in use
     * @return  The logger in use for this client
     */
    public static FileLogger getLogger() {
        return logger;
    }

    /**
     * Set the logger to be used for message output
     * @param logger The logger to use
     */
    public static void setLogger(FileLogger logger) {
        // Static, so it replaces the logger for every client; if initialize hasn't run yet, it
        // will later replace this logger with its own.
        FileCatalystClient.logger = logger;
    }

    /**
     * Get the window size. When connected the value is refreshed
     * from the connection.
     * @return The window size
     */
    public int getWindowSize() {
        // When connected, the value comes from the connection's max block size and is cached in
        // the field, replacing any value given to setWindowSize.
        if (connection != null && connection.isConnected()) {
            windowSize = connection.getMaxBlockSize();
        }
        return windowSize;
    }

    /**
     * Set the window size.
     * @param windowSize The size of the window to set
     */
    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * Gets the socket connect timeout.
     * @return the socket connect timeout.
     */
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    /**
     * Sets the socket connect timeout.
     * @param timeout  The timeout value in milliseconds.
     */
    public void setConnectTimeout(int timeout) {
        this.connectTimeout = timeout;
    }

    /**
     * Check if console logging is enabled.
     * @return True if loggin is enabled, false otherwise
     */
    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Enable or disable console logging.
     * @param logEnabled True to enable logging, false to disable
     */
    public void setLogEnabled(boolean logEnabled) {
        // Read only in createLogger, so it must be set before initialize to matter.
        this.logEnabled = logEnabled;
    }

    /**
     * Gets the maximum number of retries.
     * @return The maximum number of retries to attempt before failing
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    /**
     * Sets the maximum number of retries.
     * @param maxRetries The maximum number of retries to attempt before failing
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    /**
     * Checks to see if the native libraries are currently enabled.
     * @return True if enabled, false otherwise
     */
    public boolean isNativeEnabled() {
        return nativeEnabled;
    }

    /**
     * Enables/disables the native libraries.
     *
     * @param nativeEnabled True to enable, false to disable
     */
    public void setNativeEnabled(boolean nativeEnabled) {
        // Read only by loadNativeLibraries.
        this.nativeEnabled = nativeEnabled;
    }

    /**
     * Get the thread count used per connection.
     * @return number of connection threads
     */
    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Get the compression level used by the compression and decompression engines.
     * Valid values are 0 through 9. 4 is the default value.
     * @return the current compression level.
     */
    public int getCompressionLevel(){
        return this.compressionLevel;
    }

    /**
     * Get the compression strategy used by the compression and decompression engines.
     * Valid values are 0, 1 and 2. 0 is the default value.
     * @return the current compression strategy.
     */
    public int getCompressionStrategy(){
        return this.compressionStrategy;
    }

    /**
     * Get the flag which signals append mode.
     * @return True if append mode is on, false otherwise.
     */
    public boolean isAppendMode(){
        return this.appendMode;
    }

    /**
     * Get the current incremental mode for the thread count.
     * @return 0, 1, 2 or 3
     */
    public int getIncrementalMode(){
        return this.incrementalMode;
    }

    /**
     * Get the keep alive flag.
     * @return True if flag is on, false otherwise.
     */
    public boolean isKeepAlive(){
        return this.keepAlive;
    }

    /**
     * Gets the UDP flag.
     * @return True if enabled, false otherwise.
     */
    public boolean isUdpEnabled(){
        return this.udpEnabled;
    }

    /**
     * Gets the socket read timeout.
     * @return the socket read timeout.
     */
    public int getReadTimeout() {
        return this.readTimeout;
    }
    
    /**
     * Get the current max idle time.
     * @return The max idle time in milliseconds.
     */
    public int getIdleTimeout(){
        return this.idleTimeout;
    }

    /**
     * Gets the strategy to use when transferring files in parallel mode.<br>
     * 0: parallel transfer, 1: parallel connection.
     * @return the strategy to use when transferring files in parallel mode.
     */
	public int getParallelStrategy() {
        return this.parallelStrategy;
	}
    /**
     * Get the servlet URL
     * @return URL of the servlet to be used
     */
    public String getServletUrl(){
        return this.servletUrl;
    }
    
    /**
     * Get the default path used for transfers.
     * @return the default path
     */
    public String getRemoteSeparator(){
        return listSeparator;
    }
    
    /**
     * Checks if the transfer catalog is used.
     * @return True if enabled.
     */
    public boolean isAutoResume(){
        return this.autoResume;
    }
    
    /**
     * Checks if overwriting is allowed.
     * @return True if allowed, false otherwise.
     */
    public boolean isAllowOverwrite(){
        return this.allowOverwrite;
    }
    
    /**
     * Gets the value used for the incoming UDP test and the connection's port number setting.
     * @return The transfer priority value.
     */
    public int getTransferPriority(){
        return this.transferPriority;
    }
    
    /**
     * Get the current number of times to attempt to connect to the HTTP server.
     * @return the number of connection attempts to a HTTP server
     */
    public int getConnectionAttempts(){
        return this.connectionAttempts;
    }

    /**
     * Get the custom header value
     * @return the custom header
     */
    public String getCustomHeader(){
        return this.customHeader;
    }
    
    /**
     * Gets the maximum number of parallel files.
     * @return the maximum number of parallel files.
     */
    public int getMaxParallel() {
        return maxParallel;
    }
    
    /**
     * Set the number of threads to be used on the connection.
     * @param threadCount The number of threads
     */
    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    /**
     * Set the compression strategy used by the compression and decompression engines.
     * @param strategy 0 or 1 or 2.
     * @throws Exception If the strategy is not 0 or 1 or 2.
     */
    public void setCompressionStrategy(int strategy) throws Exception{
        // Anything other than 0, 1 or 2 throws a plain Exception and keeps the old value.
        if (strategy == 0 || strategy == 1 || strategy == 2){
            this.compressionStrategy = strategy;
        }else{
            throw new Exception("Illegal compression strategy.");
        }
    }

    /**
     * Set the compression level used by the compression and decompression engines.
     * Valid values are 0 through 9.
     * @param level The level of the compression.
     * @throws Exception If the level is not between 0 and 9.
     */
    public void setCompressionLevel(int level) throws Exception{
        // Example: 10 or -1 throws and keeps the old level, while 9 is stored.
        if (level < 0 || level > 9){
            throw new Exception("Illegal compression level.");
        }
        this.compressionLevel = level;
    }
    /**
     * Set the append mode flag.
     * @param append True to enable, false to disable.
     */
    public void setAppendMode(boolean append){
        this.appendMode = append;
    }

    /**
     * Set the incremental mode for tuning the number of threads in use.
     * @param incrementalMode 0, 1, 2 or 3
     * @throws Exception if the value is not 0, 1, 2 or 3
     */
    public void setIncrementalMode(int incrementalMode) throws Exception {
        // Any value outside 0 to 3 throws and keeps the old mode.
        if (incrementalMode == 1 || incrementalMode == 0 || incrementalMode == 3 || incrementalMode == 2){
            this.incrementalMode = incrementalMode;
        }else{
            throw new Exception("Illegal incremental mode.");
        }
    }

    /**
     * Sets the keep alive flag.
     * @param keepAlive True to enable, false to disable.
     */
    public void setKeepAlive(boolean keepAlive){
        this.keepAlive = keepAlive;
    }

    /**
     * Sets the UDP flag with a size limit of 0.
     * @param udpEnabled
     */
    public void setUdpEnabled(boolean udpEnabled){
        // Also resets the size limit to 0.
        this.setUdp(udpEnabled, 0);
    }

    /**
     * Sets the socket read timeout.
     * @param timeout  The timeout value in milliseconds.
     */
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }

    /**
     * Set the maximum idle time. Values below 10 minutes are raised to 10 minutes.
     * @param idleTimeout The max idle time in milliseconds.
     */
    public void setIdleTimeout(int idleTimeout){
        // Floor of 1000*60*10 = 600,000 ms: e.g. 60,000 becomes 600,000 while 900,000 is kept.
        if (idleTimeout < 1000*60*10){
            idleTimeout = 1000*60*10;
        }
        this.idleTimeout = idleTimeout;
    }
    
    /**
     * Sets the strategy to use when transferring files in parallel mode.<br>
     * 0: parallel transfer, 1: parallel connection.
     * @param parallelStrategy The strategy to use.
     */
	public void setParallelStrategy(int parallelStrategy) {
		// Values other than 0 and 1 leave both forms of parallelism off when a transfer is built.
		this.parallelStrategy = parallelStrategy;
	}
	
    /**
     * Set the base URL of the servlet.
     *
     * <br>i.e. http://servlet.example/dfupload.exe
     *
     * @param servletUrl The URL of the servlet
     */
    public void setServletUrl(String servletUrl) {
        this.servletUrl = servletUrl;
    }

    /**
     * Sets the servlet url along with the servlet username and password.
     * @param servletUrl The base url of the servlet.
     * @param servletUsername The servlet username.
     * @param servletPassword The servlet password.
     */
    public void setServletCredentials(String servletUrl, String servletUsername,
                                      String servletPassword){
        // Sets all three together; connect and the detection probes read them.
        this.servletUrl = servletUrl;
        this.servletUsername = servletUsername;
        this.servletPassword = servletPassword;
    }
    
    /**
     * Set the default path used for transfers.
     * @param listSeparator The listSeparator value
     */
    public void setRemoteSeparator(String listSeparator){
        // Changes both the default local download path and the value every transfer gets through
        // setRemotePath.
        this.listSeparator = listSeparator;
    }
    
    /**
     * Enable the transfer catalog.
     *
     * @param autoResume True for on, false for off
     */
    public void setAutoResume(boolean autoResume){
        this.autoResume = autoResume;
    }
    
    /**
     * Allow overwriting of existing files.
     *
     * @param allowOverwrite True for on, false for off
     */
    public void setAllowOverwrite(boolean allowOverwrite){
        this.allowOverwrite = allowOverwrite;
    }
    
    /**
     * Set the value used for the incoming UDP test and the connection's port number setting.
     *
     * @param transferPriority The value
     */
    public void setTransferPriority(int transferPriority){
        this.transferPriority = transferPriority;
    }
    
    /**
     * Set the number of times to attempt to connect to the HTTP server before failing.
     *
     * @param connectionAttempts The number of attempts
     */
    public void setConnectionAttempts(int connectionAttempts){
        this.connectionAttempts = connectionAttempts;
    }    
    
    /**
     * Set a custom header string sent with requests.
     * @param customHeader The value to add to the header.
     */
    public void setCustomHeader(String customHeader){
        this.customHeader = customHeader;
    }  
    
    /**
     * Set the mode used for the control connection.
     *
     * @param controlMode The value to set for the mode.
     */
    public void setControlMode(int controlMode){
        this.controlMode = controlMode;
    }  
    
    /**
     * Set the maximum number of parallel files.
     * @param maxParallel The maximum number of parallel files.
     */
    public void setMaxParallel(int maxParallel) {
        // Pushed to an existing connection immediately, besides being used by later transfers.
        this.maxParallel = maxParallel;
        if (connection!=null){
            connection.setMaxParallel(maxParallel);
        }
    }

    
    /**
     * Sets the UDP flag and size limit.
     * @param enabled
     * @param sizeLimit
     */
    public void setUdp(boolean enabled, int sizeLimit) {
        this.udpPort = sizeLimit;
        this.udpEnabled = enabled;
    }
    /**
     * Measures the local disk write speed using a temporary file.
     * @return the measured write speed
     * @throws FileNotFoundException
     * @throws IOException
     */
    public int measureWriteSpeed()throws FileNotFoundException, IOException{
    	// Writes to a randomly named file relative to the working directory, passing size
    	// 1024000000 and time limit 15000 to the general overload.
    	return measureWriteSpeed(
            new File("fccl"+Math.random()),
            1024000000, 15000
        );
    }
    /**
     * Measures the disk write speed by writing to the given file.
     * @return the measured write speed
     * @throws FileNotFoundException
     * @throws IOException
     */
    public int measureWriteSpeed(File file, int size, int timeLimit)throws FileNotFoundException, IOException{
    	return FileUtils.measureWriteSpeed(
            file,
            size, timeLimit);
    }
    public int testUploadBandwidthMode()throws CodedException, IOException{
    	// Runs the rate search with the upload selector, which sends UDP from the client.
    	return this.runBandwidthTest(uploadTestMode);
    }
    public int testDownloadBandwidth()throws CodedException, IOException{
    	// Runs the rate search with the download selector, which has the client receive UDP.
    	return this.runBandwidthTest(downloadTestMode);
    }
    /**
     * Runs a UDP bandwidth test, raising the rate until the loss exceeds
     * the threshold and then narrowing down the best rate.
     * @param testType
     * @return the best rate found
     * @throws CodedException
     * @throws IOException
     */
    private int runBandwidthTest(int testType) throws CodedException, IOException{
    	// Both checks run before any probing, so the UDP test is only attempted against a server
    	// that supports it.
    	if (!connection.isFileCatalystServer()){
    		throw new CodedException("Not a FileCatalyst Server.  Cannot run bandwidth test.");
    	}
    	if (connection.isFtpOnlyServer()){
    		throw new CodedException("Server does not have UDP enabled.  Cannot run bandwidth test.");
    	}
    	//defaults
    	int blockCount = 10; 
    	// Every probe uses 1024-byte blocks.
    	int blockSize = 1024;    		
    	int maxBits = 10000000;
    	// Starting rate; each round's block count scales with the rate.
    	int rate = 768; 
    	int incCount = rate; 
    	int n = 10;
    	// Loss threshold in percent; it starts at 20 and is tightened after every passing round.
    	double bestErrorRate = 20;
    	double accuracy = 1;
    	// Highest rate that passed so far; 0 is returned when the first round already fails and no
    	// narrowing test passes.
    	int best = 0;
        ElapsedTimer timer = new ElapsedTimer();
        while (true){
        	// Blocks needed for this rate: with blockSize 1024 it reduces to rate/8*10, e.g. 768/8
        	// = 96, times 10 gives 960 blocks.
        	int numBlocks = (int)(rate/8L*blockCount*1024L/blockSize);
        	int received = 0;
        	timer.start();
            // The download selector has the server send to the client and the upload selector
            // sends from the client; any other value sends nothing and leaves received at 0.
            if (testType == downloadTestMode){
            	received = connection.testUdpReceive(blockSize, numBlocks, rate, 0);
            }else if (testType == uploadTestMode){
            	received = connection.testUdpSend(blockSize, numBlocks, rate);
            }
            int measuredRate = (int)(blockSize*received*8/1000d/(timer.stopAndReset()/1000d));
        	// Loss in percent, e.g. 912 of 960 blocks received gives 100 - 95 = 5.
        	double errorRate = 100d-(double)received/numBlocks*100d;
        	// Only loss strictly above the threshold counts as failing; loss equal to it is
        	// neither a failure nor a new threshold.
        	if (errorRate > bestErrorRate){
        		//narrow down between half of the failing rate and the failing rate
                int upperRate = rate;
                // The search window runs from half the failing rate up to it, e.g. failing at 6144
                // gives 3072 to 6144 and a first test at 3072 + 1536 = 4608; the step is capped at
                // 200,000.
                int lowerRate = rate/2;
                int deviation = Math.min((upperRate - lowerRate)/2, 200000);
                int testRate = lowerRate + deviation;
                int minStep;
                do {
                    // Minimum useful step is 1% of the current test rate but never below 10, e.g.
                    // 46 at 4608; the loop stops once the halved step falls to it or below.
                    minStep = Math.max(testRate/100, 10);
                    int testBlocks = (int)(testRate/8L*blockCount*1024L/blockSize);
                    int testReceived = 0;
                    timer.start();
                    if (testType == downloadTestMode){
                        testReceived = connection.testUdpReceive(blockSize, testBlocks, testRate, 0);
                    }else if (testType == uploadTestMode){
                        testReceived = connection.testUdpSend(blockSize, testBlocks, testRate);
                    }
                    int testMeasuredRate = (int)(blockSize*testReceived*8/1000d/(timer.stopAndReset()/1000d));
                    double testErrorRate = 100d-(double)testReceived/testBlocks*100d;
                    // The step halves before it is applied, so after testing 4608 the next test is
                    // 4608 + 768 on a pass or 4608 - 768 on a failure.
                    deviation = Math.min(deviation/2, 200000);
                    // A pass here needs loss strictly below the threshold.
                    if (testErrorRate < bestErrorRate){
                        if (testRate > best){
                            best = testRate;
                        }
                        testRate += deviation;
                        // Reaching the failing rate ends the search with the best passing rate.
                        if (testRate >= upperRate){
                            return best;
                        }
                    }else{
                        // Stops the search once repeated failures have walked the rate down to 1
                        // or less.
                        if (testRate <= 1){
                            return best;
                        }
                        testRate -= deviation;
                    }
                } while (deviation > minStep);
        		// The narrowing phase always ends the method; the outer loop never resumes after a
        		// failing round.
        		return best;
        	}
        	// Both sides add accuracy, so this is errorRate < bestErrorRate; the new threshold is
        	// that loss plus 1, e.g. a 0% round makes later rounds fail above 1%.
        	if (errorRate + accuracy < bestErrorRate+accuracy){              	
                bestErrorRate = errorRate+accuracy;
        	}
            // Reaching here means the round passed, so its rate becomes the best so far.
            best = rate;
            // Adds min(rate, 200,000): the rate doubles from 768 to 1536, 3072 and so on while it
            // is at most 200,000, then grows in steps of 200,000.
            rate += Math.min(rate*2-rate, 200000);
        }
    }

    /**
     * A test method: uploads a file and prints its progress.
     *
     * @param args host, port, user, password and the file to upload; each left out keeps its
     * value here
     */
    public static void main(String[] args)throws Exception {
         try{
        FileCatalystClient client =
            new FileCatalystClient(args.length > 0 ? args[0] : "192.168.1.93", args.length > 1 ? Integer.parseInt(args[1]) : 21);
        client.setLogEnabled(true);    
        client.initialize();
        // Forces TCP data mode, so no detection runs before the upload.
        client.setConnectionMode(1);        
        client.setServletUrl("http://localhost:8086/servlet/ftpservlet");
        client.setThreadCount(1);
        client.setResume(true);
        // connect must come before login; setPollInterval here only affects transfers started
        // after it.
        client.connect();        
        client.setPollInterval(100);
        client.login(args.length > 2 ? args[2] : "testuser", args.length > 3 ? args[3] : "PASSWORD");
        TransferMonitor down =
                client.upload(new File(args.length > 4 ? args[4] : "c:/Temp/sample0.txt"));
        // Polls the monitor every 500 ms until the upload reports finished.
        while (!down.isFinished()) {
            System.out.println(down.getAverageSpeed()+" "+down.getErrorCount()+"%");
            Thread.sleep(500);
        }
        if (down.hasError()){
            System.out.println(down.getFileName());
        }
            client.disconnect();
            client.shutdown();
         }catch(Exception e){
            e.printStackTrace();
        }
    }
    public int getLogLevel() {
        return logLevel;
    }
    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
    
    /**
     * Checks whether a local file and a remote file have the same checksum.
     * 
     * @param localFile The local source filename
     * @param remotePath The remote destination path (i.e. /tmp/newdir)
     * @return True if the checksums match, otherwise false. If an 
     * error occurs an exception is thrown.
     * @throws CodedException
     * @throws IOException
     * @throws Exception
     */
    public boolean isFileInSync(final File localFile, final String remotePath, final Cancellable cacheable) throws CodedException, IOException, Exception{
        return isFileInSync(localFile, remotePath, 0, cacheable);
    }
    public boolean isFileInSync(final File localFile, final String remotePath) throws CodedException, IOException, Exception{
        // Passes hash block size 0 and no cancellation to the full version; FileUtils decides what
        // 0 means.
        return isFileInSync(localFile, remotePath, 0, null);
    }
    public boolean isFileInSync(final File localFile, final String remotePath, final int hashBlockSize) throws CodedException, IOException, Exception{
        return isFileInSync(localFile, remotePath, hashBlockSize, null);
    }
    public boolean isFileInSync(final File localFile, final String remotePath, final int hashBlockSize, final Cancellable cacheable) throws CodedException, IOException, Exception{
        // Slot 0 holds the local hash and slot 1 the remote MD5; final arrays let the anonymous
        // threads hand results back.
        final String[] strings = new String[2];
        // Both threads write this one slot, so if both fail only the later error survives.
        final Exception[] errors = new Exception[1];

        // A missing local file throws IOException before any thread starts or the server is asked.
        if (localFile.exists() == true) {
            Thread t1 =
                new Thread() {
                    public void run() {
                        ChecksumCache cache = ChecksumCache.getInstance();
                        // The key joins the modification time and the absolute path, so editing
                        // the file yields a new key and a fresh hash, e.g. time 1000 and path /a/b
                        // give 1000/a/b.
                        String key = localFile.lastModified()+localFile.getAbsolutePath();
                        if (cache.contains(key)){
                            strings[0] = cache.get(key).toString();
                        }else{                            
                            try {
                                strings[0] = FileUtils.fileHashCancelable(localFile, cacheable, hashBlockSize);
                                // A null hash is not cached, so the next call hashes the file
                                // again.
                                if (strings[0]!=null){
                                    cache.put(key, strings[0]);
                                }
                            } catch (Exception e) {
                                errors[0] = e;
                            }
                        }
                    }
                };                        
            t1.start();

            Thread t2 =
                new Thread() {
                    public void run() {
                        try {
                            // The remote hash is requested over the shared connection while the
                            // local hash is computed in parallel.
                            strings[1] = connection.getMd5(remotePath);
                        } catch (CodedException ce) {
                            errors[0] = ce;
                        } catch (IOException ie) {
                            errors[0] = ie;
                        }
                    }
                };
            t2.start();
            
            //wait for client to finish
            try{
                // The local hash is always awaited in full and interrupts are ignored;
                // cancellation is only checked while waiting for the remote hash.
                t1.join();
            }catch(InterruptedException ie){
            }
            // Joins in one-second slices, so a cancel request is noticed within about a second; on
            // cancel the loop exits while the remote request may still be running.
            while (t2.isAlive()) {
                try {
                    t2.join(1000);
                } catch (InterruptedException ie) {
                }
                if (cacheable!=null && cacheable.isCancelled()){
                    break;
                }

            }
            // An error recorded by either thread is rethrown after waiting, and only then is the
            // connection checked.
            if (errors[0] == null) {
                //Verify connection
                this.verifyConnection();
                // A missing hash, e.g. after a cancel before the remote reply, counts as out of
                // sync rather than as an error.
                if (strings[0] == null || strings[1] == null) {
                    return false;
                }else {
                    // A cancel forces false even when the hashes match.
                    if (strings[1].equals(strings[0]) && (cacheable==null || !cacheable.isCancelled())) {
                        return true;
                    }else{
                        // On mismatch or cancel the cached local hash is dropped, so the next
                        // check hashes the file again instead of reusing the entry.
                        ChecksumCache.getInstance().remove(localFile.lastModified()+localFile.getAbsolutePath());
                        return false;
                    }
                }
            }else {
                throw errors[0];
            }
        }else{
            throw new IOException("Local file "+localFile.getAbsolutePath()+" does not exist");
        }
    }
    /**
     * Checks that the client is still connected. Throws an exception
     * if not connected and reconnects if the connection check reports
     * a lost connection.
     * @throws CodedException
     * @throws IOException
     */
    public void verifyConnection() throws CodedException, IOException {
        // Throws when there is no live connection; reconnect only covers a connection whose check
        // reports it lost.
        if (!this.isConnected()){
            throw new CodedException("Not connected to server");
        }        
        boolean timedOut = false;
        try{
            // A true result from checkConnection means the link timed out.
            timedOut = this.connection.checkConnection();
        }catch(IOException ie){
            // An IOException whose message contains "reset" is treated like a timeout; any other
            // IOException is swallowed, leaving timedOut false so no reconnect happens.
            if (ie.getMessage() != null && ie.getMessage().indexOf("reset")!=-1){
                timedOut = true;
            }
        }

        if (timedOut){
            //reconnect after a lost connection
            this.connection.reconnect();
        }
    }
    /**
     * Tries to get the md5 checksum of the given path.
     * @param path the path of the file to check
     * @return the md5 checksum 
     * @throws CodedException
     * @throws IOException
     */
    public String getRemoteChecksum(String path) throws CodedException, IOException{
        // Same guard as verifyConnection, so an absent connection gives a CodedException rather
        // than a NullPointerException.
        if (!this.isConnected()){
            throw new CodedException("Not connected to server");
        }
        return this.connection.getMd5(path);
    }
    /**
     * This will tell you if the client is currently connected.
     * @return True if connected, false if not.
     */
    public boolean isConnected(){
        // False before connect and after the connection reports itself disconnected.
        if (this.connection != null && this.connection.isConnected()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Get the version of the API and main JAR.
     * @return the version
     */
    public static String getVersion(){
        return version;
    }
    /**
     * Gets the server version.
     * @return the server version
     * @throws CodedException if not connected
     */
    public String getServerType() throws CodedException{
        if (!this.isConnected()){
            throw new CodedException("Not connected to server");
        }
        return this.connection.getServerVersion();
    }
    
    /**
     * Determines if the connected server is a FileCatalyst Server.
     * @return True if it is a FileCatalyst Server. False if it is another kind of FTP server.
     * @throws IOException
     * @throws CodedException
     */
    public boolean isFileCatalystServer() throws IOException, CodedException{
        // Matches the product name anywhere in the lowercased server name, so any capitalisation
        // counts; requires connect first.
        return this.connection.getServerName().toLowerCase().indexOf("filecatalyst") != -1;
    }
    

    /**
     * Checks if the server is a FileCatalyst server that is not FTP only.
     * 
     * @return true/false
     * @throws IOException
     * @throws CodedException
     */
    public boolean isFileCatalystTcpOnly()throws IOException, CodedException{
        // True only for a server that matches the product name and is not FTP-only.
        return this.isFileCatalystServer() && !this.connection.isFtpOnlyServer();
    }
	public int getRetryLimit() {
		return retryLimit;
	}
	public void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}
	public long getPollInterval() {
		return pollInterval;
	}
	public boolean isSecureControl() {
		return secureControl;
	}
	public void setSecureControl(boolean secureControl) {
		this.secureControl = secureControl;
	}
	public void setPollInterval(int pollInterval) {
		this.pollInterval = pollInterval;
	}
    /**
     * Configures the acknowledgement mode on the connection.
     * @throws CodedException if not connected
     * @throws IOException If an io error occurs
     */
    public void quit() throws CodedException, IOException {
        // Same not-connected guard as the other server calls.
        if (!this.isConnected()){
            throw new CodedException("Not connected to server");
        }
        this.connection.configureAckMode();
    }
    
    /**
     * Get the file size threshold passed to transfers.
     * @return the threshold in bytes
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }
    
    /**
     * Set the file size threshold passed to transfers.
     * @param maxFileSize
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }
}
