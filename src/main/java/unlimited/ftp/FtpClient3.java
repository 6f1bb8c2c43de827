/*
 * Runs the control connection of an FTP client, which may be wrapped in SSL/TLS, and opens the
 * data sockets used for transfers. Each constructor connects or adopts a socket, sets the read
 * timeout, and builds UTF-8 reader_ and writer_ over the socket that carries the control traffic
 * (the SSL one when secure_, otherwise the plain one). Every constructor except the adopting one
 * then reads the greeting and requires code 220. Commands go out through sendCommand,
 * sendAndExpect or sendLine, and replies come back through readReply and readLine, all over the
 * same reader_ and writer_. Data sockets are opened passively through PASV, and plain connections
 * fall back to PORT.
 */
package unlimited.ftp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unlimited.fc.core.CodedException;
import unlimited.fc.core.FileLogger;
import unlimited.net.ssl.support.SslFactory;
import unlimited.util.ElapsedTimer;
import unlimited.util.TimedSocketConnector;

/**
 * FTP client class. This class can be used to issue common FTP requests to the
 * FTP(SSL/TLS) server.
 */
public final class FtpClient3 {

	public static final int BUFFER_SIZE = 256;

	public static final int TYPE_ASCII = 4;

	public static final int TYPE_BINARY = 2;

	public static final int STRUCTURE_FILE = 3;

	private static final String COMMA = ",";
	/**
	 * Reply code that readReply treats as the end of a transfer; reading it sets
	 * transferComplete_.
	 */
	private static final String CODE_CLOSING_DATA = "226";
	private static final String NULL_REPLY_MESSAGE = "Unexpected null reply received";
	private static final String MALFORMED_REPLY_PREFIX = "Malformed reply : ";
	/**
	 * Every command written to the control connection is trimmed and ended with this pair.
	 */
	static final String CRLF = "\r\n";
	static final int FTP_PORT = 21;

	private boolean debug_ = false;
	private boolean secure_ = false;
	/**
	 * sendAndExpect clears this before it writes, and readReply sets it on a 226 reply. If it is
	 * already set when sendAndExpect gets the reader lock, sendAndExpect returns without reading.
	 */
	private boolean transferComplete_ = false;

	private FileLogger logger_ = new FileLogger();

	/**
	 * Plain TCP control socket. On the secure paths that dial out, it is the socket under
	 * secureSocket_, and it is the one that gets keep-alive and no-delay. When a secure socket is
	 * adopted, only secureSocket_ is set.
	 */
	private Socket controlSocket_ = null;
	private SSLSocket secureSocket_ = null;
	private PrintWriter writer_ = null;
	private BufferedReader reader_ = null;
	SSLContext sslContext_ = null;
	SSLSocketFactory sslSocketFactory_ = null;

	/**
	 * This class only reads this flag. While it is false, the secure paths open plain TCP first,
	 * then wrap and handshake.
	 */
	boolean useImplicitSsl_ = false; // use implicit ssl (for control connection)

    /**
     * replyTimes_ is a three-slot ring of sendCommand round-trip times, and replyIndex_ is the
     * next slot to overwrite. A minReplyTime of 0 means no minimum has been recorded yet.
     */
    int  replyIndex_ = 0;
    int[] replyTimes_ = new int[3];
    int   minReplyTime = 0;
    int   lastReplyTime = 0;
    /**
     * Started just before each sendCommand write and stopped after its whole reply is read.
     */
    ElapsedTimer timer = new ElapsedTimer();
    /**
     * Holds the greeting once readWelcome has run; after that it changes only through
     * setLastReply.
     */
    private String lastReply_ = "";

	/**
	 * Creates an unauthenticated FTP client object as well as opens a socket
	 * connection to the FTP host.
	 *
	 * @param host
	 *            FTP host.
	 * @param port
	 *            FTP port.
	 * @param secure
	 *            Make an SSL connection.
	 * @param logger
	 *            FTP logger.
	 * @param timeout
	 *            Socket read timeout.
	 * @throws IOException
	 * @throws CodedException
	 */
	public FtpClient3(String host, int port, boolean secure, FileLogger logger, int timeout) throws IOException,
			CodedException {
		// Logger and debug are set before any I/O so that the greeting and any failures get
		// logged. Every constructor switches debug on.
		this.setLogger(logger);
		this.setDebug(true);

		secure_ = secure;
		// Setup socket connection to the host
		if (secure_) {
			// With implicit SSL, the factory dials the host itself. Otherwise a plain connection
			// with a 30 s connect timeout is opened, wrapped, and handshaken at once, so a TLS
			// failure surfaces from the constructor.
			if (useImplicitSsl_) {
				// Wrap socket with SSL layer.
				sslSocketFactory_ = (SSLSocketFactory) SSLSocketFactory.getDefault();
				secureSocket_ = (SSLSocket) sslSocketFactory_.createSocket(host, port);
			} else {
				// Default ssl context.
				try {
					// A failure to get the default context is only printed, which leaves
					// sslContext_ null for SslFactory.getSocketFactory.
					sslContext_ = SSLContext.getDefault();
				} catch (Exception e) {
					e.printStackTrace();
				}
				sslSocketFactory_ = SslFactory.getSocketFactory(sslContext_);

				controlSocket_ = TimedSocketConnector.connectWithTimeout(host, port, 30000);
				secureSocket_ = SslFactory.wrapSocket(controlSocket_, host, port, sslSocketFactory_);
				secureSocket_.startHandshake();
			}
		} else {
			controlSocket_ = TimedSocketConnector.connectWithTimeout(host, port, 30000);
		}

		controlSocket_.setKeepAlive(true);
		controlSocket_.setTcpNoDelay(true);
		// The order matters: setTimeout and initStreams choose the socket by secure_, so both need
		// the sockets assigned, and readWelcome needs the streams.
		this.setTimeout(timeout);

		// Create read/write handles for the socket and get ready to work.
		initStreams();

		// Throws CodedException unless the greeting code is 220, so a constructed client is ready
		// for commands.
		readWelcome();
	}

	/**
     * Create FTP client using existing socket.
     * @param socket
     * @param secure
     * @param logger
     * @param timeout
     * @throws IOException
     * @throws CodedException
     */
    public FtpClient3(Socket socket, boolean secure, FileLogger logger, int timeout) throws IOException,
                CodedException {
            this.setLogger(logger);
            this.setDebug(true);

            // The adopted socket is stored as plain or cast to SSLSocket depending on secure. A
            // non-SSL socket passed with secure true fails here with ClassCastException.
            secure_ = secure;

            if (!secure_) {
                    controlSocket_ = socket;
            } else {
                    secureSocket_ = (SSLSocket) socket;
            }

            // No greeting is read here, so the caller must already have consumed it or must read
            // it next. The socket's existing keep-alive and no-delay settings are left unchanged.
            this.setTimeout(timeout);

            // Create read/write handles for the socket and get ready to work.
            initStreams();
    }


	/**
	 * Builds an SSL socket to host:port for a data connection, reusing sslContext_ and
	 * sslSocketFactory_ when they are already set. The non-implicit path connects plain TCP with a
	 * 30 s timeout and wraps it without starting a handshake here.
	 */
	SSLSocket createSocket(String host, int port, boolean isImplicit) throws IOException {
        Socket controlSocket = null;
        SSLSocket secureSocket = null;


        if (isImplicit) {
            // Wrap socket with SSL layer.
            if (sslSocketFactory_ == null) sslSocketFactory_ = (SSLSocketFactory) SSLSocketFactory.getDefault();
            secureSocket = (SSLSocket) sslSocketFactory_.createSocket(host, port);
        } else {
            // Default ssl context.
            if (sslContext_ == null)
            try {
                sslContext_ = SSLContext.getDefault();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (sslSocketFactory_ == null) sslSocketFactory_ = SslFactory.getSocketFactory(sslContext_);

            controlSocket = new Socket();
            controlSocket.connect(new InetSocketAddress(InetAddress.getByName(host), port), 30000);    //30 second connect timeout
            secureSocket = SslFactory.wrapSocket(controlSocket, host, port, sslSocketFactory_);
        }
        return secureSocket;
	}

	/**
	 * Create FTP client using IP address and port to connect.
	 *
	 * @param remoteAddress
	 * @param remotePort
	 * @param secure
	 * @param logger
	 * @param timeout
	 * @throws IOException
	 * @throws CodedException
	 */
	public FtpClient3(InetAddress remoteAddress, int remotePort, boolean secure, FileLogger logger, int timeout)
			throws IOException, CodedException, IOException {
		this.setLogger(logger);
		this.setDebug(true);

		secure_ = secure;

		// Setup socket connection to the host, if control is secure.
		if (secure_) {
			// Default ssl context.
			try {
				sslContext_ = SSLContext.getDefault();
			} catch (Exception e) {
				e.printStackTrace();
			}

			sslSocketFactory_ = SslFactory.getSocketFactory(sslContext_);

			controlSocket_ = new Socket();
            controlSocket_.connect(new InetSocketAddress(remoteAddress, remotePort), 30000);    //30 second connect timeout

			// The name given to the wrapper comes from getHostName, which may do a reverse lookup
			// of the address.
			secureSocket_ = SslFactory.wrapSocket(controlSocket_, remoteAddress.getHostName(), remotePort,
					sslSocketFactory_);

			secureSocket_.startHandshake();

		} else {
			// Unlike the secure branch, this plain connect uses the Socket constructor, so it has
			// no explicit connect timeout.
			controlSocket_ = new Socket(remoteAddress, remotePort);
		}

		controlSocket_.setKeepAlive(true);
		controlSocket_.setTcpNoDelay(true);

		this.setTimeout(timeout);

		// Create read/write handles for the socket and get ready to work.
		initStreams();

		readWelcome();
	}

	/**
	 * Return host address.
	 *
	 * @return The remote IP address as text.
	 */
	protected String getRemoteHost() {
		// Reads from the socket matching secure_ and returns the numeric address text rather than
		// a name.
		InetAddress info = secure_ ? secureSocket_.getInetAddress() : controlSocket_.getInetAddress();
		return info.getHostAddress();
	}

	/**
	 * Is this an SSL connection?
	 *
	 * @return true or false.
	 */
	public boolean isSecure() {
		return secure_;
	}

	public FileLogger getLogger() {
		return logger_;
	}

	/**
	 * Return InetAddress of remote host.
	 *
	 * @return The IP address InetAddress.
	 */
	public InetAddress getRemoteAddress()  {
		return secure_ ? secureSocket_.getInetAddress() : controlSocket_.getInetAddress();
	}

    /**
     * Return port of remote host.
     *
     * @return The remote port.
     */
    public int getRemotePort() {
        return secure_ ? secureSocket_.getPort() : controlSocket_.getPort();
    }


	/**
	 * Reconnect control to remote host.
	 *
	 * @throws IOException
	 * @throws CodedException
	 */
	protected void reconnect() throws IOException, CodedException {
		//get the host name of the remote host
	    String remoteHost = this.getRemoteAddress().getHostName();
	    // Host and port are read from the live socket, so they must be captured before disconnect
	    // closes it. The host name may need a reverse lookup.
	    int remotePort = this.getRemotePort();

		// disconnect closes writer_, reader_ and the control socket. The branches below then
		// replace the socket fields and rebuild the streams.
		this.disconnect();

		// Setup socket connection to the host
		if (secure_) {
			if (useImplicitSsl_) {
				// Wrap socket with SSL layer.
				sslSocketFactory_ = (SSLSocketFactory) SSLSocketFactory.getDefault();
				secureSocket_ = (SSLSocket) sslSocketFactory_.createSocket(remoteHost, remotePort);
			} else {
				// Default ssl context.
				try {
					sslContext_ = SSLContext.getDefault();
				} catch (Exception e) {
					e.printStackTrace();
				}

				sslSocketFactory_ = SslFactory.getSocketFactory(sslContext_);

				controlSocket_ = TimedSocketConnector.connectWithTimeout(remoteHost, remotePort, 30000);
				secureSocket_ = SslFactory.wrapSocket(controlSocket_, remoteHost, remotePort, sslSocketFactory_);
				secureSocket_.startHandshake();
			}
		} else {
			controlSocket_ = TimedSocketConnector.connectWithTimeout(remoteHost, remotePort, 30000);
		}

		// Create read/write handles for the socket and get ready to work.
		initStreams();

		// The new connection must greet with 220 again, or CodedException is thrown.
		readWelcome();
	}

	/**
	 * Return localhost name.
	 *
	 * @return The local host name.
	 */
	protected String getLocalHostName() {
		InetAddress local = secure_ ? secureSocket_.getLocalAddress() : controlSocket_.getLocalAddress();
		return local.getHostName();
	}

	/**
	 * Sets SO_TIMEOUT option.
	 *
	 * @throws SocketException
	 */
	protected void setTimeout(int timeout) throws SocketException {
		// Applies SO_TIMEOUT to whichever socket carries the control streams.
		// IllegalStateException means it was called before that socket existed. A timeout of 0
		// lets reads block with no limit.
		if (secure_) {
			if (null == secureSocket_) {
				throw new IllegalStateException("Failed to set timeout - no secure control socket");
			}
			secureSocket_.setSoTimeout(timeout);
		} else {
			if (null == controlSocket_) {
				throw new IllegalStateException("Failed to set timeout - no control socket");
			}
			controlSocket_.setSoTimeout(timeout);
		}
	}

	/**
	 * Closes the control connection.
	 */
	protected void disconnect() throws IOException {
		IOException ex = null;

		// PrintWriter.close does not throw IOException, so the writer is closed outside the try.
		// An IOException from the reader or the socket is kept and rethrown after the block.
		writer_.close();

		try {
			reader_.close();

			if (secure_) {
				secureSocket_.close();
			} else {
				controlSocket_.close();
			}

		} catch (IOException e) {
			ex = e;
		}

		if (null != ex) {
			throw ex;
		}
	}

	/**
	 * Write a command to the control socket.
	 *
	 * @param command
	 *            Command to write.
	 */
	protected synchronized void sendLine(String command) throws IOException {
		// Reads no reply, so the caller must consume whatever the server sends back. It
		// synchronizes on this, like sendCommand, so that two threads' lines do not interleave.
		writer_.write(command.trim() + CRLF);
		writer_.flush();
	}

	/**
	 * Send a FTP command to the server and return its reply.
	 *
	 *
	 * @param command
	 *            string
	 * @return FTP reply.
	 * @throws IOException
	 */
	protected synchronized String sendCommand(String command) throws IOException {
		// These prefix flags only affect logging. PASS is logged masked, the other listed commands
		// are not logged, and everything else is logged as written.
		boolean isPass = command.startsWith("PASS");
		boolean isRback = command.startsWith("RBACK");
		boolean isRrtt = command.startsWith("RRTT");
		boolean isEcho = command.startsWith("ECHO");
		boolean isUser = command.startsWith("USER");
		boolean isFsevt = command.startsWith("FSEVT");
		boolean isRrtmp = command.startsWith("RRTMP");
		boolean isChkdlt = command.startsWith("CHKDLT");

		if (debug_) {
		    if (!isPass && !isRback && !isRrtt && !isEcho && !isRrtmp && !isChkdlt && !isFsevt) {
		        logger_.logMessage(Level.INFO, command);
		    } else if (isPass) {
                logger_.logMessage(Level.INFO, "PASS *******");
		    }
		}

		// The timed span covers the write and the whole reply, including every line of a
		// multi-line reply.
		timer.start();
		writer_.write(command.trim() + CRLF);
		writer_.flush();

		String reply = readReply();

		if (debug_) {
		    if (!isRback && !isRrtt && !isEcho && !isRrtmp && !isChkdlt && !isFsevt) logger_.logMessage(Level.INFO, reply);
		    // Replies to the quiet commands are not logged, except for a CHKDLT reply that does
		    // not start with 150.
		    if (isChkdlt && !reply.startsWith("150")) logger_.logMessage(Level.INFO, reply);
		}

		int elapsed = (int)timer.stopAndReset();

		//save timings for current socket.
        if (minReplyTime == 0 || elapsed < minReplyTime) minReplyTime = elapsed;
        lastReplyTime = elapsed;
        // Example: samples 40, 30, 50 and 20 leave the ring holding 20, 30 and 50, with index 1
        // and minimum 20. A 0 ms sample sets the minimum to 0, so the next sample replaces it.
        replyTimes_[replyIndex_++] = elapsed;
        //rotate index into the circular buffer...
        if (replyIndex_ >= replyTimes_.length) replyIndex_ = 0;
		return reply;

	}

	/**
     * Send a string buffer containing a FTP command to the server and return its
     * reply.
     *
     * @param commands
     * @return FTP reply.
     * @throws IOException
     */
    protected synchronized String sendBufferCommand(StringBuffer commands) throws IOException {
        // substring(0) takes the buffer's text. The command then passes through sendCommand, so
        // timing and logging apply to it.
        return sendCommand(commands.substring(0).trim());
    }

	/**
	 * Send a FTP command to the server and match expected reply.
	 *
	 * @param command
	 *            string
	 * @param expectedCodes
	 *            expected reply codes.
	 * @throws IOException
	 */
	protected void sendAndExpect(String command, String[] expectedCodes) throws IOException, CodedException {
		// Unlike sendCommand, this records no timing and returns no reply. Success means a reply
		// with expectedCodes[0] was read.
		if (debug_) {
			logger_.logMessage(Level.INFO, command);
		}

		// Cleared before the write, so only a 226 read after this point can make the method skip
		// reading.
		transferComplete_ = false;
		writer_.write(command.trim() + CRLF);
		writer_.flush();

		synchronized (reader_) {
			if (!transferComplete_) {

				// readLine returns null both at end of stream and for a blank line, so either case
				// ends here as a 555 CodedException.
				String reply = readLine();

				if (null == reply) {
					// Connection was reset.
					throw new CodedException("555 Connection reset by peer");
				}

				while (0 == reply.length()) {
					reply = readLine();
				}


				// parseReplyAny throws as soon as a line's code is missing from expectedCodes.
				// Codes in the list other than the first are read past until expectedCodes[0]
				// arrives. For example, with {"226","150"} a 150 line is skipped and a 226 line
				// ends the method.
				FtpReply r = parseReplyAny(reply, expectedCodes);
				// Read further replies until the first expected code arrives.
				while (!r.getCode().equalsIgnoreCase(expectedCodes[0])) {
					reply = readLine();
					if (null == reply) {
						throw new CodedException("555 Connection reset by peer");
					}
                    while (0 == reply.length()) {
                        reply = readLine();
                    }
                    r = parseReplyAny(reply, expectedCodes);
				}
			}
		}
	}

	/**
	 * Always divides by all three slots. Until three commands have been timed, the empty zero
	 * slots pull the average down; for example, one 30 ms sample gives 10.
	 */
	public int getAverageReplyTime() {
	    int total = 0;
	    for (int i=0; i < replyTimes_.length; i++) {
	        total += replyTimes_[i];
	    }
	    return total / replyTimes_.length;
	}

	public int getMinReplyTime() {
	    return this.minReplyTime;
	}

	public int getLastReplyTime() {
	    return this.lastReplyTime;
	}
	/**
	 * Reads a line sent by the remote FTP server from the control connection,
	 * one character at a time.
	 *
	 * @return The trimmed line, or null if it is empty.
	 * @throws IOException
	 */
	private String readLine() throws IOException {
	    // Reads one char at a time so that only LF ends a line. A CR directly before LF is
	    // dropped, and any other CR is kept. End of stream returns whatever was read. For example,
	    // "220 Hi\r\n" yields "220 Hi". After trimming, an empty line becomes null, so callers
	    // cannot tell a blank line from end of stream.
	    StringBuffer reply = new StringBuffer(32);
        int c;

        while(true) {
            //check for stream exception or eof.
              c = reader_.read();

            if (-1==c) break;
            if (c=='\r') {
                c = reader_.read();
                if (!(c=='\n')) reply.append('\r');
            }
            reply.append((char)c);

            if (c=='\n') { // got EOL?
              break;
            }
        }
        String line = new String(reply).trim();
        if (line.length() == 0) {
            return null;
        } else {
            return line;
        }
	}

	/**
	 * Reads reply sent by the remote FTP server from the control connection.
	 *
	 * @return The reply, multi-line replies joined by newlines.
	 * @throws IOException
	 */
	protected String readReply() throws IOException {
	    StringBuffer reply = null;
	    // Holds the reader_ lock for the whole reply, so sendAndExpect on another thread cannot
	    // take lines from the middle of a multi-line block.
	    synchronized (reader_) {
    	    String line = readLine();

    	    if (null == line) {
    	        throw new IOException("Connection reset");
    	    }

	        while (0 == line.length()) {
	            line = readLine();
                if (null == line) {
                    throw new IOException("Connection reset");
                }
            }

	        reply = new StringBuffer(line);

	        // Remote FTP server uses spec from RFC 959, indicates if msg has next section
	        // by writing a '-' in the 4th position.
	        //
	        // <reply-msg1> begins with <reply-code><SP>
	        // <reply-msg> continues with <reply-code>-<text...>
	        // <reply-msg> last msg begins with <reply-code><SP>

	        // Check for MultiLine response(s)
	        String code = reply.substring(0, 3);

	        // A first line shorter than three characters has already failed in the substring
	        // above. Example: "211-Features", " MDTM", "211 End" are joined with \n. A line like
	        // "211-more" does not end the block, because the fourth character must be a space.
	        if (reply.length() > 3 && '-' == reply.charAt(3)) {

	            boolean isLastLine = false;
	            while (!isLastLine) {
	                //Read next line in the block
	                if (null == (line = readLine())) {
	                    throw new IOException("Unexpected null reply received");
	                }

	                // The last line starts with the same 3-digit code followed
	                // by a space.
	                isLastLine = (line.length() > 3) && (line.substring(0, 3)).equals(code)
	                        && (' ' == line.charAt(3));

	                // Append the line to the reply.
	                if (!isLastLine) {
	                    reply.append("\n").append(line);
	                } else {
	                    reply.append("\n");
	                    reply.append(line);
	                }
	            }
	        }

	        // Any 226 read here marks the transfer complete for sendAndExpect, whichever caller
	        // read it.
	        if (code.equalsIgnoreCase(CODE_CLOSING_DATA)) {
	            transferComplete_ = true;
	        }
	    }
		return reply.substring(0);
	}

	/**
	 * Parse reply from FTP server in what is called 3-digit format (RFC 959).
	 *
	 * @param reply
	 *            A FTP reply as in readReply().
	 * @param expectedCode
	 *            The 3-digit reply code that is expected.
	 * @throws CodedException
	 */
	protected static FtpReply parseReply(String reply, String expectedCode) throws CodedException {

		// The message is everything after the fourth character, including later lines of a
		// multi-line reply. A reply of exactly three characters throws
		// StringIndexOutOfBoundsException. Any code other than expectedCode becomes a
		// CodedException carrying the message and the code.
		String code = reply.substring(0, 3);
		String msg = reply.substring(4);

		FtpReply r = new FtpReply(code, msg);
		if (!code.equals(expectedCode)) {
			throw new CodedException(msg, code);
		}
		return r;
	}


	/**
	 * Parse reply from FTP server in what is called 3-digit format (RFC 959).
	 *
	 * @param reply
	 *            A FTP reply as in readReply().
	 * @param expectedCodes
	 *            List of 3-digit reply codes that are expected.
	 * @throws CodedException
	 */
	protected static FtpReply parseReplyAny(String reply, String[] expectedCodes) throws CodedException {
		String code = reply.substring(0, 3);
        // A bare three-character reply gets an empty message instead of throwing.
        String msg = (reply.length() > 3) ? reply.substring(4) : "";

		FtpReply r = new FtpReply(code, msg);

        boolean found = false;
		// check it against all reply patterns
		for (int i = 0; i < expectedCodes.length; i++) {
			// Matching is exact and case-sensitive. An empty expectedCodes array rejects every
			// reply.
			if (code.equals(expectedCodes[i])) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new CodedException(msg, code);
		}
		return r;
	}

	/**
	 * Enable debugging.
	 */
	protected void setDebug(boolean debug) {
		debug_ = debug;
	}

	/**
	 * Set logger.
	 *
	 * @param logger
	 *            Logger.
	 */
	protected void setLogger(FileLogger logger) {
		// A null logger is ignored, which keeps the FileLogger the object was created with.
		if (null != logger) {
			logger_ = logger;
		}
	}

	/**
	 * Open data sockets used to transfer data.
	 *
	 * @param count
	 *            Number of data sockets.
	 * @return Data sockets.
	 */
	protected Socket[] openDataSockets(int count) throws IOException, CodedException {

		Socket dataSocket_[] = new Socket[count];
		String host = "";
		int port = 0;
		int idx = 0;
		String pasv_msg = "";
		FtpReply pasv;
		boolean chkReply = true;

		try {
		    // For several sockets it first sends "PASV n 1". If the reply is not 227, it retries
		    // with "PASV n"; for example, count 4 sends "PASV 4 1" and then "PASV 4". A single
		    // socket sends plain "PASV" both times. An IOException is not retried.
		    String pasv_cmd = "PASV" + (count > 1 ? (" " + count + " 1") : "");
		    pasv_msg = sendCommand(pasv_cmd);
			pasv = parseReply(pasv_msg, "227");
		} catch (CodedException c) {
		    // Retry with the shorter PASV form.
		    String pasv_cmd = "PASV" + (count > 1 ? (" " + count) : "");
		    pasv_msg = sendCommand(pasv_cmd);
			pasv = parseReply(pasv_msg, "227");
		}

		for (int i=0; i < count; i++) {

		    //read reply except for first connect; each reply names the address of its socket
            if (chkReply && i > 0) {
               // The first 227 comes from sendCommand. Each further socket needs its own 227 on
               // the control connection, read here in order.
               pasv_msg = readReply();
               pasv = parseReply(pasv_msg, "227");
            }
		idx = 0;
		String address = pasv_msg.substring(pasv_msg.lastIndexOf("(")+1, pasv_msg.lastIndexOf(")"));
		StringTokenizer st = new StringTokenizer(address, COMMA);
		String[] addTok = new String[6];

		while (st.hasMoreElements()) {
		    try {
		        addTok[idx] = st.nextToken();
		        idx++;
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}

		host = addTok[0] + "." + addTok[1] + "." + addTok[2] + "." + addTok[3];

					try {
				port = (Integer.parseInt(addTok[4]) << 8) + Integer.parseInt(addTok[5]);
					} catch (Exception e) {
		        e.printStackTrace();
		    }


        // In a secure transfer the socket is wrapped with an SSL layer.

	        if (secure_) {
	              // Secure data sockets use createSocket's explicit wrap path. Plain ones are
	              // opened through a SocketChannel, so the returned Socket has a channel.
	              dataSocket_[i] = createSocket(host, port, false);
	         } else {
	        	 dataSocket_[i] = SocketChannel.open(new InetSocketAddress(InetAddress.getByName(host), port)).socket();
	         }

	        // Both directions request 64 KiB buffers after the connection is made.
	        dataSocket_[i].setReceiveBufferSize(64*1024);
	        dataSocket_[i].setSendBufferSize(64*1024);
		}
		return dataSocket_;
	}

	/**
	 * Open data socket (Passive).
	 *
	 * @return Socket Passive socket.
	 * @throws IOException
	 * @throws CodedException
	 */
	protected Socket openPassiveSocket() throws IOException, CodedException {
	    return openDataSockets(1)[0];
	}

	/**
	 * Open data socket (Active).
	 * <p>
	 * Binds a local server socket, sends a PORT command and waits up to ten
	 * seconds for the server to connect.
	 *
	 * @return Socket Active data socket.
	 */
	protected Socket openActiveSocket() throws IOException, CodedException {
		Socket dataSocket = null;
		ServerSocketChannel activeServer = null;

		// The listener binds to getLocalAddress's choice on port 0, so the system picks a free
		// port.
		InetAddress local = getLocalAddress();
		System.out.println("**** " + local);
		System.out.println("**** " + local.getHostAddress());

		try {
			activeServer = ServerSocketChannel.open();
			activeServer.socket().bind(new InetSocketAddress(local, 0));
		} catch (Exception e) {
		    e.printStackTrace();
		}

		// send PORT command
		String hostString = "PORT ";
		byte b[] = local.getAddress();
		// Attaching the host part
		for (int i = 0; i < b.length; i++) {
			int intAddress = b[i] & 0xFF;
			hostString += intAddress + ",";
		}

		// Attaching the port part
		hostString += ((activeServer.socket().getLocalPort() >>> 8) & 0xFF) + ",";
		hostString += (activeServer.socket().getLocalPort() & 0xFF);

		//send port command and expect return reply 200...
		parseReply(sendCommand(hostString), "200");

		// accept waits at most 10 s for the server to connect, then throws SocketTimeoutException.
		// After one connection, the listener is closed.
		activeServer.socket().setSoTimeout(10000);
		dataSocket = activeServer.socket().accept();
		activeServer.socket().close();

		return dataSocket;
	}

	/**
	 * Open data socket. Non-secure connections will first attempt to open
	 * passive socket.
	 *
	 * @return Socket Data socket.
	 * @throws IOException
	 * @throws CodedException
	 */
	protected Socket openDataSocket() throws IOException, CodedException {
	    // Secure connections only use passive mode. For plain connections, any exception from the
	    // passive attempt, including a rejected PASV, falls back to PORT.
	    if (secure_) {
	        return openPassiveSocket();
	    }

	    try {
	        return openPassiveSocket();
	    } catch (Exception e) {
	        return openActiveSocket();
	    }
	}

	/**
	 * Open data sockets. A single socket is opened through openDataSocket().
	 *
	 * @return Data sockets.
	 * @throws IOException
	 * @throws CodedException
	 */
	protected Socket[] openDataSocketArray(int count) throws IOException, CodedException {
	    // Only the single-socket case gets the active fallback. Larger counts go straight to
	    // multi-socket PASV, and a count of 0 still sends PASV but returns an empty array.
	    if (count == 1) {
	        Socket[] sock = new Socket[1];
	        sock[0] = openDataSocket();
	        return sock;
	    }
	    return openDataSockets(count);
	}
	/**
	 * Reads welcome message from the FTP server.
	 */
	private void readWelcome() throws IOException, CodedException {
		String reply = readReply();
		// Stored before the check, so the greeting is kept even when parseReply throws.
		lastReply_ = reply;
		parseReply(reply, "220");
	}

	/**
	 * Initialize reader_ and writer_ streams.
	 *
	 * @throws IOException
	 */
	private void initStreams() throws IOException {
		InputStream in;
		OutputStream out;
		if (secure_) {
			in = secureSocket_.getInputStream();
			out = secureSocket_.getOutputStream();
		} else {
			in = controlSocket_.getInputStream();
			out = controlSocket_.getOutputStream();
		}

		reader_ = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		// Both directions use UTF-8. PrintWriter does not throw on write errors, so a broken
		// connection shows up on the next read.
		writer_ = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, "UTF-8")));
	}

	/**
	 * Adds 256 to negative bytes to map them to 0-255; for example, -56 becomes 200.
	 */
	private static short toUnsigned(byte a) {
		int x = 0;
		if (x > a) {
			return (short) (a + 256);
		}
		return (short) a;
	}

	private static byte[] toBytes(short x) {
		ByteBuffer buf = ByteBuffer.allocate(2);
		// ByteBuffer writes big-endian by default, so element 0 is the high byte. For example,
		// 5001 gives {19, -119}, which toUnsigned turns into 19 and 137.
		buf.putShort(x);
		return buf.array();
	}

	/**
	 * Send PORT command.
	 *
	 * @param address
	 * @param port
	 * @throws IOException
	 * @throws CodedException
	 */
	private void sendPortCommand(InetAddress address, short port) throws IOException, CodedException {

		byte[] inetBytes = address.getAddress();
		byte[] portBytes = toBytes(port);

		// PORT h1,h2,h3,h4,p1,p2
		StringBuffer portCmd = new StringBuffer("PORT ");
		// Only the first four address bytes are used, so the address must be IPv4.
		portCmd.append(toUnsigned(inetBytes[0])).append(",").append(toUnsigned(inetBytes[1])).append(",")
				.append(toUnsigned(inetBytes[2])).append(",").append(toUnsigned(inetBytes[3])).append(",")
				.append(toUnsigned(portBytes[0])).append(",").append(toUnsigned(portBytes[1]));

		parseReply(sendBufferCommand(portCmd), "200");
	}


	/**
	 * Picks a local IPv4 address, preferring public ones over private ones.
	 */
	private static InetAddress getLocalAddress() throws IOException {
	    // Resolves every address of the local host name, then makes up to two passes. The first
	    // pass takes any address that does not start with one of the listed prefixes and contains
	    // no ":"; it never stops early, so the last such address wins. If none is found, the
	    // second pass takes the first IPv4 address with one of the private prefixes. If both fail,
	    // or the lookup throws (which is only printed), getLocalHost() is returned.
	    boolean set = false;

	    InetAddress[] addresses = null;
	    InetAddress local = null;
	    try {
	         addresses = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    if (addresses != null) {
    	    int i=0;
    	    for (; i < addresses.length; i++) {
    	        if (addresses[i].getHostAddress().startsWith("192.168.") ||
    	            addresses[i].getHostAddress().startsWith("10.0.0.")||
    	            addresses[i].getHostAddress().startsWith("172.16.")||
    	            addresses[i].getHostAddress().startsWith("127.0.0.")||
    	            addresses[i].getHostAddress().indexOf(":") != -1) continue;

    	        local = addresses[i];
    	        set = true;
    	    }
	    }

	    if (!set && addresses != null) {
            for (int i=0; i < addresses.length && !set; i++) {
                if ((addresses[i].getHostAddress().startsWith("192.168.") ||
                    addresses[i].getHostAddress().startsWith("10.0.0.")||
                    addresses[i].getHostAddress().startsWith("172.16.")) &&
                    addresses[i].getHostAddress().indexOf(":") == -1) {

                    local = addresses[i];
                    set = true;
                }
            }
	    }

	    return set ? local : InetAddress.getLocalHost();
	}

	public void setLastReply(String reply) {
	    this.lastReply_ = reply;
	}

	public String getLastReply() {
	    return lastReply_;
	}
}
