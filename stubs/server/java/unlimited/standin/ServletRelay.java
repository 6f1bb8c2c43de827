package unlimited.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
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

/**
 * Stand-in for the servlet through which the client works in HTTP mode (connection mode 3),
 * which can't be had: a small HTTP server (the JDK's) that relays the client's requests to the
 * transfer server and moves the data. Each session holds a control connection to the server,
 * which commands pass through as text, and which opens the data connections whose bytes the
 * request and response bodies carry as they come.
 *
 * Requests, all to the servlet URL with these query parameters:
 *   h=host&prt=port&c=SERVER_WELCOME_MESSAGE   the server's welcome line
 *   c=OPEN&h=host&prt=port                     a new session: its id, then the welcome reply
 *   c=COMMAND&s=id, body: a command line       the server's reply
 *   c=UPLOAD&s=id&p=path&o=offset&l=size, body: the file's bytes from offset to size
 *                                              the server's reply to storing them (MSTOR)
 *   c=DOWNLOAD&s=id&p=path&o=offset&l=size&r=rate   the file's bytes from offset to size, sent
 *                                              by the server at rate Kbps (MRETR), or status 404
 *                                              with the server's reply
 *   c=CLOSE&s=id                               ends the session
 *
 * Start: ServletRelay port; the servlet URL is then http://127.0.0.1:port/servlet
 */
public class ServletRelay {
    private final HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();

    /** A relayed session with the transfer server */
    static class Session {
        final Socket socket;
        final BufferedReader in;
        final PrintWriter out;

        Session(String host, int port) throws IOException {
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
            out.print(line + "\r\n");
            out.flush();
            return reply();
        }

        /** A data connection to the listener of a PASV */
        Socket dataSocket() throws IOException {
            String[] address = command("PASV").replaceAll("(?s).*\\((.*)\\).*", "$1").split(",");
            return new Socket(String.join(".", address[0], address[1], address[2], address[3]),
                    Integer.parseInt(address[4]) * 256 + Integer.parseInt(address[5]));
        }

        void close() {
            try {
                command("QUIT");
                socket.close();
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

    /**
     * Passes the body on to the server as it comes; the session waits for the server's reply to
     * storing it.
     */
    void upload(HttpExchange exchange, Session session, Map<String, String> params) throws Exception {
        synchronized (session) {
            try (Socket data = session.dataSocket()) {
                String reply = session.command("MSTOR 1 " + params.get("o") + " " + params.get("l") + " \"" + params.get("p") + "\"");
                boolean storing = reply.startsWith("150");
                try (OutputStream out = storing ? data.getOutputStream() : OutputStream.nullOutputStream()) {
                    exchange.getRequestBody().transferTo(out);
                } finally {
                    if (storing) {
                        reply = session.reply();
                    }
                }
                respond(exchange, 200, reply);
            }
        }
    }

    /** Passes the file on as the body as the server sends it, at the rate asked for */
    void download(HttpExchange exchange, Session session, Map<String, String> params) throws Exception {
        synchronized (session) {
            try (Socket data = session.dataSocket()) {
                String reply = session.command("MRETR 1 " + params.get("o") + " " + params.get("l") + " " + params.get("r") + " \""
                        + params.get("p") + "\"");
                if (!reply.startsWith("150")) {
                    respond(exchange, 404, reply);
                    return;
                }
                exchange.sendResponseHeaders(200, Long.parseLong(params.get("l")) - Long.parseLong(params.get("o")));
                try (OutputStream out = exchange.getResponseBody()) {
                    data.getInputStream().transferTo(out);
                } finally {
                    data.close();
                    session.reply();
                }
            }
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
