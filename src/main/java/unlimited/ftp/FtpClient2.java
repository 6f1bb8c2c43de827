/*
 * Runs an FTP-style session over HTTP: every command and every transfer is one request to the
 * servlet URL, named by the "c" parameter and tied to the session id that OPEN returns. The
 * constructor runs open() first, because request() adds the "s" parameter only once a session id
 * is set. sendCommand posts the command text and returns the response body as the server's reply.
 * Uploads feed the file through a loopback socket pair so a FileSender can pace it into a
 * fixed-length request body, while downloads hand the response stream to a FileReceiver. The data,
 * mover and dataPhase fields link a running transfer to abort(), and endData() resets them after
 * every transfer.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.logging.Level;

import unlimited.fc.client.api.FileCatalystClient;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.FileLogger;
import unlimited.fc.core.TransferException;

/**
 * The session carried over HTTP through the servlet at the servlet URL (connection mode 3): each
 * command is a request the servlet relays to the server at host and port, and the data of
 * uploads and downloads travels in the request and response bodies.
 */
public class FtpClient2 extends FtpClient {
    private final String host;
    private final int port;
    private final String servletUrl;
    private final String servletUsername;
    /**
     * Null until OPEN succeeds; while it is null, request() leaves out the s parameter.
     */
    private String session;
    /**
     * Number of open() attempts; because of Math.max, zero or a negative value still gives one
     * attempt.
     */
    private int retryCount = 1;
    private boolean debug;
    /** The data request in progress, which abort cuts */
    private volatile HttpURLConnection data;

    public FtpClient2(String host, int port, String servletUrl, String servletUsername, FileLogger logger, boolean unused)
            throws IOException, CodedException {
        super(logger);
        this.host = host;
        this.port = port;
        this.servletUrl = servletUrl;
        this.servletUsername = servletUsername;
        // Set before open(), so the first OPEN request already uses a 30 second connect and read
        // timeout.
        this.timeout = 30000;
        open();
    }

    /** Has the servlet open a session with the server, trying retryCount times */
    private void open() throws IOException, CodedException {
        IOException error = null;
        for (int attempt = 0; attempt < Math.max(1, retryCount); attempt++) {
            try {
                // The body's first line is the session id and the rest is the server greeting; the
                // limit of 2 keeps any later newlines inside the greeting.
                String[] reply = read(request("OPEN", "h=" + encode(host) + "&prt=" + port)).split("\n", 2);
                session = reply[0];
                // Only an IOException leads to another attempt; any other exception from this
                // check leaves open() at once.
                FtpClient3.parseReply(reply[1], "220");
                connected = true;
                return;
            } catch (IOException e) {
                error = e;
            }
        }
        // The loop always runs at least once, so error holds the last IOException here.
        throw error;
    }

    private static String encode(String text) throws IOException {
        return URLEncoder.encode(text, "UTF-8");
    }

    private HttpURLConnection request(String command, String query) throws IOException {
        HttpURLConnection request = (HttpURLConnection) new URL(servletUrl + "?c=" + command
                + (session == null ? "" : "&s=" + session) + (query.length() == 0 ? "" : "&" + query)).openConnection();
        request.setConnectTimeout(timeout);
        request.setReadTimeout(timeout);
        // customHeader is split at its first colon into a trimmed name and value; with no colon,
        // or a colon in first position, no header is added.
        int colon = customHeader.indexOf(':');
        if (colon > 0) {
            request.setRequestProperty(customHeader.substring(0, colon).trim(), customHeader.substring(colon + 1).trim());
        }
        // Basic authentication is added only for a non-empty username, pairing it with
        // servletPassword.
        if (servletUsername != null && servletUsername.length() > 0) {
            request.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (servletUsername + ":" + servletPassword).getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }

    /** The response body; a failed request throws with the servlet's text */
    private static String read(HttpURLConnection request) throws IOException {
        // On any status other than 200 the body comes from the error stream, which can be null and
        // then gives empty text.
        boolean ok = request.getResponseCode() == HttpURLConnection.HTTP_OK;
        InputStream in = ok ? request.getInputStream() : request.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) {
            in.transferTo(body);
            in.close();
        }
        String text = body.toString("UTF-8");
        if (!ok) {
            // The servlet's text becomes the message, or "HTTP <code>" when the body is empty;
            // downloadFileSegmented parses this message as an FTP reply.
            throw new IOException(text.length() > 0 ? text : "HTTP " + request.getResponseCode());
        }
        return text;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    protected String sendCommand(String command) throws IOException {
        if (debug && logger != null) {
            // Masks the password so it never reaches the log.
            logger.logMessage(Level.INFO, command.startsWith("PASS") ? "PASS *******" : command);
        }
        HttpURLConnection request = request("COMMAND", "");
        // The command goes as the UTF-8 request body, and the stream is closed before the response
        // is read.
        request.setDoOutput(true);
        try (OutputStream out = request.getOutputStream()) {
            out.write(command.getBytes(StandardCharsets.UTF_8));
        }
        return read(request);
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public void setDebugMode(boolean debug) {
        this.debug = debug;
    }

    @Override
    public void disconnect() throws IOException, CodedException {
        // connected is cleared first; the finally block sends CLOSE even if QUIT fails, and an
        // exception from CLOSE replaces the one from QUIT.
        connected = false;
        try {
            sendCommand("QUIT");
        } finally {
            read(request("CLOSE", ""));
        }
    }

    @Override
    protected void reopen() throws IOException, CodedException {
        open();
    }

    /**
     * Opens the session again when the servlet or the server has dropped it.
     */
    public boolean reconnectIfNeeded() throws IOException, TransferException {
        boolean lost;
        try {
            // A true result, or an IOException from the check, triggers reconnect(); the return
            // value tells the caller whether that happened.
            lost = checkConnection();
        } catch (IOException e) {
            lost = true;
        }
        if (lost) {
            reconnect();
        }
        return lost;
    }

    @Override
    FileCatalystClient newDataSession() {
        // The second session copies host, port, mode 3 and the servlet URL.
        FileCatalystClient second = new FileCatalystClient(host, port);
        second.setConnectionMode(3);
        second.setServletUrl(servletUrl);
        return second;
    }

    @Override
    public boolean abort() {
        // The flag is set before the request is cut, so the catch blocks in the transfer methods
        // treat the resulting exception as a cancel.
        aborted = true;
        // data is read once into a local, because endData() can set the volatile field to null
        // between the check and the call.
        HttpURLConnection request = data;
        if (request != null) {
            request.disconnect();
        }
        return true;
    }

    /**
     * The file from offset on goes up in the body of one request, fed through a loopback
     * connection by a FileSender, which keeps the rate and tells the speed as over TCP.
     */
    @Override
    public void transferFileSegmented(String localPath, String remotePath, long fileSize, long offset, int rate, int count,
            int chunkSize, int packetSize, boolean append, boolean unused, int mode) throws CodedException {
        // startTransfer yields the offset actually used for the transfer.
        offset = startTransfer(offset);
        // The server socket binds an ephemeral loopback port, body connects to it as the client,
        // and accept() hands the other end to the FileSender.
        try (RandomAccessFile file = new RandomAccessFile(localPath, "r");
                ServerSocketChannel loopback = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
                SocketChannel body = SocketChannel.open(loopback.getLocalAddress())) {
            HttpURLConnection request = request("UPLOAD", "p=" + encode(remotePath) + "&o=" + offset + "&l=" + fileSize);
            request.setDoOutput(true);
            // The body length is fileSize - offset; for example, a 1000-byte file resumed at 400
            // streams 600 bytes without buffering the whole body.
            request.setFixedLengthStreamingMode(fileSize - offset);
            // Published before any bytes flow so that abort() can disconnect this request.
            data = request;
            dataPhase = true;
            // Seeking positions the channel that the FileSender reads from, so the upload starts
            // at offset.
            file.seek(offset);
            FileSender sender = new FileSender(file.getChannel(), new SocketChannel[] {loopback.accept()}, fileSize - offset, rate);
            mover = sender;
            // The sender writes on its own thread while this thread copies the loopback stream
            // into the request body until that stream ends.
            new Thread(sender, "HTTP upload").start();
            try (OutputStream out = request.getOutputStream()) {
                body.socket().getInputStream().transferTo(out);
            }
            String reply = read(request);
            // A reply starting with 226 means success; any other reply is checked against 226 by
            // parseReply.
            if (!reply.startsWith("226")) {
                FtpClient3.parseReply(reply, "226");
            }
        } catch (Exception e) {
            // a cancel cuts the request; what that throws is no failure
            if (e instanceof CodedException || !aborted) {
                throw failure(e);
            }
        } finally {
            endData();
        }
    }

    /** The data request is over; what its mover moved stays for getTransferredBytes */
    private void endData() {
        // The mover's byte count is kept before the fields are cleared, so the count outlives the
        // transfer.
        if (mover != null) {
            transferredBytes = mover.getBytesTransferred();
        }
        data = null;
        mover = null;
        dataPhase = false;
    }

    /** The file from offset on comes down in the body of one response */
    @Override
    public void downloadFileSegmented(String localPath, String remotePath, int rate, long offset, long fileSize, int count,
            int chunkSize, int packetSize, int mode) throws CodedException {
        offset = startTransfer(offset);
        try {
            HttpURLConnection request = request("DOWNLOAD", "p=" + encode(remotePath) + "&o=" + offset + "&l=" + fileSize + "&r=" + rate);
            data = request;
            dataPhase = true;
            // On an error status, read() throws with the servlet's text, which is parsed as an FTP
            // reply against 226 so the server's own error surfaces.
            if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                try {
                    read(request);
                } catch (IOException e) {
                    FtpClient3.parseReply(e.getMessage(), "226");
                }
            }
            try (RandomAccessFile file = new RandomAccessFile(localPath, "rw")) {
                // Truncates or extends the local file to offset, so a resumed download continues
                // from exactly that byte.
                file.setLength(offset);
            }
            FileReceiver receiver = new FileReceiver(localPath, new BufferedInputStream(request.getInputStream()), fileSize, true);
            mover = receiver;
            // The receiver runs on this thread, unlike the upload's sender.
            receiver.run();
            // After a cancel, the method returns without checking the file length.
            if (aborted) {
                return;
            }
            // Success needs both a receiver with no failure and a local file whose length is
            // exactly fileSize.
            if (receiver.isFailed() || new File(localPath).length() != fileSize) {
                throw new CodedException(receiver.getErrorMessage() != null ? receiver.getErrorMessage() : "Transfer incomplete");
            }
        } catch (Exception e) {
            // a cancel cuts the request; what that throws is no failure
            if (e instanceof CodedException || !aborted) {
                throw failure(e);
            }
        } finally {
            endData();
        }
    }
}
