package unlimited.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unlimited.fc.core.CodedException;
import unlimited.ftp.FtpClient;

/**
 * Stand-in for the servlet through which the client works in HTTP mode (connection mode 3),
 * which can't be had: a small HTTP server (the JDK's) that relays the client's requests to the
 * transfer server and moves the data. Each session holds a control connection to the server,
 * which commands pass through as text, and for data a second session through the project's
 * FtpClient in TCP mode, kept in the same working folder.
 *
 * Requests, all to the servlet URL with these query parameters:
 *   h=host&prt=port&c=SERVER_WELCOME_MESSAGE   the server's welcome line
 *   c=OPEN&h=host&prt=port                     a new session: its id, then the welcome reply
 *   c=COMMAND&s=id, body: a command line       the server's reply
 *   c=UPLOAD&s=id&p=path&o=offset&l=size, body: the file's bytes from offset to size
 *                                              the server's reply to storing them
 *   c=DOWNLOAD&s=id&p=path&o=offset&l=size     the file's bytes from offset to size, or status
 *                                              404 with the server's reply
 *   c=CLOSE&s=id                               ends the session
 *
 * Start: ServletRelay port; the servlet URL is then http://127.0.0.1:port/servlet
 */
public class ServletRelay {
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /** A relayed session with the transfer server */
    static class Session {
        final String host;
        final int port;
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;
        String user;
        String password;
        FtpClient data;

        Session(String host, int port) throws IOException {
            this.host = host;
            this.port = port;
            socket = new Socket(host, port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true);
        }

        /** One reply, its lines joined by "\n" */
        String reply() throws IOException {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("Connection reset");
            }
            StringBuffer reply = new StringBuffer(line);
            if (line.length() > 3 && line.charAt(3) == '-') {
                String code = line.substring(0, 3);
                do {
                    line = in.readLine();
                    if (line == null) {
                        throw new IOException("Connection reset");
                    }
                    reply.append('\n').append(line);
                } while (!(line.startsWith(code) && line.length() > 3 && line.charAt(3) == ' '));
            }
            return reply.toString();
        }

        synchronized String command(String line) throws IOException {
            if (line.startsWith("USER ")) {
                user = line.substring(5);
            } else if (line.startsWith("PASS ")) {
                password = line.substring(5);
            }
            out.print(line + "\r\n");
            out.flush();
            return reply();
        }

        /** The data session, in the control session's working folder */
        FtpClient data() throws IOException, CodedException {
            if (data == null) {
                data = FtpClient.connect(host, port, false, null, 30000);
                data.login(user, password);
            }
            String pwd = command("PWD");
            data.changeDirectory(pwd.substring(pwd.indexOf('"') + 1, pwd.lastIndexOf('"')));
            data.resetTransferState();
            return data;
        }

        void close() {
            try {
                command("QUIT");
                socket.close();
                if (data != null) {
                    data.disconnect();
                }
            } catch (Exception e) {
                // gone already
            }
        }
    }

    public ServletRelay(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        for (Session s : sessions.values()) {
            s.close();
        }
    }

    static Map<String, String> query(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        String command = String.valueOf(params.get("c"));
        try {
            if (command.equals("SERVER_WELCOME_MESSAGE")) {
                Session probe = new Session(params.get("h"), Integer.parseInt(params.get("prt")));
                String welcome = probe.reply();
                probe.socket.close();
                respond(exchange, 200, welcome.split("\n")[0]);
            } else if (command.equals("OPEN")) {
                Session session = new Session(params.get("h"), Integer.parseInt(params.get("prt")));
                String id = UUID.randomUUID().toString();
                sessions.put(id, session);
                respond(exchange, 200, id + "\n" + session.reply());
            } else {
                Session session = sessions.get(params.get("s"));
                if (session == null) {
                    respond(exchange, 410, "421 No such session");
                } else if (command.equals("COMMAND")) {
                    String line = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    respond(exchange, 200, session.command(line.trim()));
                } else if (command.equals("UPLOAD")) {
                    upload(exchange, session, params);
                } else if (command.equals("DOWNLOAD")) {
                    download(exchange, session, params);
                } else if (command.equals("CLOSE")) {
                    sessions.remove(params.get("s"));
                    session.close();
                    respond(exchange, 200, "221 Goodbye");
                } else {
                    respond(exchange, 400, "500 Unknown request " + command);
                }
            }
        } catch (Exception e) {
            respond(exchange, 500, "451 " + e.getMessage());
        }
    }

    /** Takes the body into a file at its offset, then stores it on the server */
    void upload(HttpExchange exchange, Session session, Map<String, String> params) throws Exception {
        long offset = Long.parseLong(params.get("o"));
        long size = Long.parseLong(params.get("l"));
        File temp = File.createTempFile("relay", ".up");
        try {
            long received = 0;
            try (RandomAccessFile file = new RandomAccessFile(temp, "rw"); InputStream in = exchange.getRequestBody()) {
                file.setLength(offset);
                file.seek(offset);
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    file.write(buffer, 0, n);
                    received += n;
                }
            }
            if (received != size - offset) {
                respond(exchange, 200, "426 Transfer aborted");
                return;
            }
            String reply = "226 Transfer complete";
            try {
                session.data().transferFileSegmented(temp.getPath(), params.get("p"), size, offset, 0, 1, 2048000, 1006, offset > 0,
                        false, 1);
            } catch (CodedException e) {
                reply = (e.getErrorCode() > 0 ? e.getErrorCode() : 451) + " " + e.getMessage();
            }
            respond(exchange, 200, reply);
        } finally {
            temp.delete();
        }
    }

    /** Fetches the file from the server, then sends it as the body */
    void download(HttpExchange exchange, Session session, Map<String, String> params) throws Exception {
        long offset = Long.parseLong(params.get("o"));
        long size = Long.parseLong(params.get("l"));
        File temp = File.createTempFile("relay", ".down");
        try {
            try {
                session.data().downloadFileSegmented(temp.getPath(), params.get("p"), 0, offset, size, 1, 2048000, 1006, 1);
            } catch (CodedException e) {
                respond(exchange, 404, (e.getErrorCode() > 0 ? e.getErrorCode() : 451) + " " + e.getMessage());
                return;
            }
            exchange.sendResponseHeaders(200, size - offset);
            try (RandomAccessFile file = new RandomAccessFile(temp, "r"); OutputStream out = exchange.getResponseBody()) {
                file.seek(offset);
                byte[] buffer = new byte[65536];
                int n;
                while ((n = file.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            temp.delete();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ServletRelay port");
            System.exit(2);
        }
        ServletRelay relay = new ServletRelay(Integer.parseInt(args[0]));
        relay.start();
        System.out.println("Servlet relay on http://127.0.0.1:" + args[0] + "/servlet");
    }
}
