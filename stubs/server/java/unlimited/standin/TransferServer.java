package unlimited.standin;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.SITE;
import org.apache.ftpserver.filesystem.nativefs.impl.NativeFtpFile;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import unlimited.util.FileUtils;
import unlimited.util.Rsync;
import unlimited.util.TextUtils;
import unlimited.util.ZipUtil;

/**
 * Stand-in for the transfer server the client talks to, which can't be had. Apache FtpServer
 * serves the standard FTP commands for users whose home is one root folder, on 127.0.0.1; the
 * commands the client needs beyond standard FTP are added here, each doing the real work on the
 * files under the root. With a key store it takes TLS control connections from their first byte,
 * and TLS data connections, as FtpClient3's secure mode opens them.
 *
 * Commands beyond standard FTP, as FtpClient sends them ("path" may be quoted):
 *   PASV [n 1]                  replaces Apache's: n replies 227 for one listener taking n data
 *                               connections, which the next data command uses
 *   ECHO text                   200 text
 *   SRVINFO                     211 lines NAME, VERSION, UDP, ACK, MAXBLOCK (KB), STORE, RETRIEVE
 *   FSEVT max                   250 up to max changes to the files since the last FSEVT, as
 *                               FileEvent lines
 *   CKSUM "path" [offset length] 250 MD5 of the file or the range, upper-case hex
 *   MKFILE path                 250 an empty file
 *   SITE CHMOD nnn "path"       200; SITE CHOWN owner[:group] "path" 200; other SITE commands
 *                               are Apache's
 *   MFMT yyyyMMddHHmmss path    213 the time of the file or folder set; replaces Apache's, which
 *                               refuses folders
 *   SIGS "path" id              250 block-size "name": the file's signatures, made with Rsync, in
 *                               a file of that name in the working folder
 *   REBUILD "path" "deltas" block-size zip create-new   250 path of the file Rsync rebuilt from
 *                               the deltas, which it removes; create-new 1 keeps the old file
 *   UNZIP "path"                250 the zip archive unpacked into its folder with ZipUtil
 *   MSTOR, MRETR, USTOR, URETR, RBACK, ABOR   the data commands, listed in DataCommands
 *   UDPPROBE, TCPPROBE, UDPCOUNT, UDPSEND   probes and UDP tests, listed in ProbeCommands
 *
 * Start: TransferServer port root user password [keystore storepassword]
 */
public class TransferServer {
    static final String NAME = "FileCatalyst Server (stand-in)";
    static final String VERSION = "1.0";
    static final String DATA = "standin.data";

    private final FtpServerFactory factory = new FtpServerFactory();
    private final File root;
    private final int port;
    private SSLContext sslContext;
    private FtpServer server;
    final FileEvents events;

    public TransferServer(int port, File root, File keyStore, String storePassword) throws IOException {
        this.port = port;
        this.root = root.getCanonicalFile();
        Files.createDirectories(this.root.toPath());
        events = new FileEvents(this.root);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (keyStore != null) {
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keyStore);
            ssl.setKeystorePassword(storePassword);
            SslConfiguration configuration = ssl.createSslConfiguration();
            try {
                sslContext = configuration.getSSLContext();
            } catch (Exception e) {
                throw new IOException(e);
            }
            listener.setSslConfiguration(configuration);
            listener.setImplicitSsl(true);
        }
        factory.addListener("default", listener.createListener());
        CommandFactoryFactory commands = new CommandFactoryFactory();
        commands.addCommand("PASV", new Pasv());
        commands.addCommand("ECHO", (session, context, request) -> reply(session, 200, request.getArgument()));
        commands.addCommand("SRVINFO", new ServerInfo());
        commands.addCommand("FSEVT", (session, context, request) -> reply(session, 250, events.take(Integer.parseInt(request.getArgument().trim()))));
        commands.addCommand("CKSUM", new Md5());
        commands.addCommand("MKFILE", new MakeFile());
        commands.addCommand("SITE", new Site());
        commands.addCommand("MFMT", new ModifyTime());
        commands.addCommand("MSTOR", new DataCommands.Store(keyStore != null));
        commands.addCommand("MRETR", new DataCommands.Retrieve());
        commands.addCommand("USTOR", new DataCommands.UdpStore());
        commands.addCommand("URETR", new DataCommands.UdpRetrieve());
        commands.addCommand("ABOR", new DataCommands.Abort());
        commands.addCommand("RBACK", new DataCommands.BlockAck());
        commands.addCommand("SIGS", new Signatures());
        commands.addCommand("REBUILD", new Rebuild());
        commands.addCommand("UNZIP", new Unzip());
        commands.addCommand("UDPPROBE", new ProbeCommands.UdpProbe());
        commands.addCommand("TCPPROBE", new ProbeCommands.TcpProbe());
        commands.addCommand("UDPCOUNT", new ProbeCommands.UdpCount());
        commands.addCommand("UDPSEND", new ProbeCommands.UdpSend());
        factory.setCommandFactory(commands.createCommandFactory());
    }

    public void addUser(String name, String password, boolean writable) throws FtpException {
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(password);
        user.setHomeDirectory(root.getPath());
        List<Authority> authorities = new ArrayList<Authority>();
        if (writable) {
            authorities.add(new WritePermission());
        }
        user.setAuthorities(authorities);
        factory.getUserManager().save(user);
    }

    public void start() throws FtpException {
        server = factory.createServer();
        server.start();
        events.start();
    }

    public void stop() {
        server.stop();
        events.stop();
    }

    public int getPort() {
        return port;
    }

    /** Simulates a link of that many Kbps for the UDP probes and tests; 0 for none, -1 for no UDP */
    public void setUdpLink(int kbps) {
        ProbeCommands.linkKbps = kbps;
    }

    /** Simulates a network on which the TCP probe's data connection carries nothing */
    public void setTcpDataBlocked(boolean blocked) {
        ProbeCommands.tcpDataBlocked = blocked;
    }

    static void reply(FtpIoSession session, int code, String message) {
        session.write(new DefaultFtpReply(code, message));
    }

    /** The file under the root that a client path names */
    static File file(FtpIoSession session, String path) throws FtpException {
        return (File) ((NativeFtpFile) session.getFileSystemView().getFile(path)).getPhysicalFile();
    }

    static boolean writable(FtpIoSession session, String path) throws FtpException {
        return session.getFileSystemView().getFile(path).isWritable();
    }

    /** The words of a command's argument; quoted words may hold spaces */
    static String[] words(FtpRequest request) {
        return request.hasArgument() ? TextUtils.splitQuoted(request.getArgument().trim()) : new String[0];
    }

    /**
     * Opens a listener for n data connections on the control connection's address and tells the
     * client n times where it is.
     */
    class Pasv implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
            String[] args = words(request);
            int count = args.length > 0 ? Integer.parseInt(args[0]) : 1;
            DataListener data;
            if (sslContext != null) {
                SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
                socket.bind(new InetSocketAddress("127.0.0.1", 0));
                data = new DataListener(socket, count);
            } else {
                ServerSocketChannel channel = ServerSocketChannel.open();
                channel.bind(new InetSocketAddress("127.0.0.1", 0));
                data = new DataListener(channel, count);
            }
            DataListener old = (DataListener) session.setAttribute(DATA, data);
            if (old != null) {
                old.close();
            }
            int localPort = data.getPort();
            for (int i = 0; i < count; i++) {
                reply(session, 227, "Entering Passive Mode (127,0,0,1," + (localPort >> 8) + "," + (localPort & 0xff) + ")");
            }
        }
    }

    class ServerInfo implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws FtpException {
            boolean store = writable(session, "/");
            reply(session, 211, "Server information\nNAME " + NAME + "\nVERSION " + VERSION + "\nUDP yes\nACK udp\nMAXBLOCK 1024\nSTORE "
                    + (store ? "yes" : "no") + "\nRETRIEVE yes\nEnd");
        }
    }

    class Md5 implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws FtpException {
            String[] args = words(request);
            File f = file(session, args[0]);
            if (!f.isFile()) {
                reply(session, 550, args[0] + ": no such file");
                return;
            }
            try {
                reply(session, 250, args.length > 2 ? FileUtils.rangeHash(f, Long.parseLong(args[1]), Long.parseLong(args[2])) : FileUtils.fileHash(f));
            } catch (Exception e) {
                reply(session, 451, "Checksum failed: " + e.getMessage());
            }
        }
    }

    class MakeFile implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String path = words(request)[0];
            if (!writable(session, path)) {
                reply(session, 550, path + ": permission denied");
                return;
            }
            File f = file(session, path);
            Files.write(f.toPath(), new byte[0]);
            reply(session, 250, path + " created");
        }
    }

    /** A file under the root as the client names it, from the root */
    String clientPath(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    class Signatures implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = words(request);
            File f = file(session, args[0]);
            if (!f.isFile()) {
                reply(session, 550, args[0] + ": No such file");
                return;
            }
            String name = args[1] + "_" + f.getName() + ".fcsigs";
            File signatures = file(session, name);
            try {
                Rsync.createSignatures(f, signatures, 2048);
            } catch (Exception e) {
                reply(session, 451, "Signatures failed: " + e.getMessage());
                return;
            }
            reply(session, 250, Rsync.readBlockSize(signatures) + " \"" + name + "\"");
        }
    }

    class Rebuild implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = words(request);
            File old = file(session, args[0]);
            File deltas = file(session, args[1]);
            if (!old.isFile() || !deltas.isFile() || !writable(session, args[0])) {
                reply(session, 550, args[0] + ": cannot be rebuilt");
                return;
            }
            try {
                String rebuilt = Rsync.rebuildFileCancellable(old, deltas, Integer.parseInt(args[2]), args[3].equals("1"),
                        args[4].equals("1"), null);
                reply(session, 250, clientPath(new File(rebuilt)));
            } catch (IOException e) {
                reply(session, 550, args[0] + ": " + e.getMessage());
            }
        }
    }

    class Unzip implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String path = words(request)[0];
            File archive = file(session, path);
            if (!archive.isFile() || !writable(session, path)) {
                reply(session, 550, path + ": cannot be unpacked");
                return;
            }
            try {
                reply(session, 250, ZipUtil.unzip(archive, archive.getParent()).size() + " files unpacked");
            } catch (Exception e) {
                reply(session, 451, "Unpacking failed: " + e.getMessage());
            }
        }
    }

    /** MFMT time path: sets the modification time (UTC) of a file or a folder */
    class ModifyTime implements Command {
        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws FtpException {
            String[] args = request.hasArgument() ? request.getArgument().trim().split(" ", 2) : new String[0];
            if (args.length < 2 || !file(session, args[1]).exists() || !writable(session, args[1])) {
                reply(session, 550, "MFMT: no such file or permission denied");
                return;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                file(session, args[1]).setLastModified(format.parse(args[0]).getTime());
                reply(session, 213, "Modify=" + args[0] + "; " + args[1]);
            } catch (ParseException e) {
                reply(session, 501, "MFMT: bad time " + args[0]);
            }
        }
    }

    /**
     * SITE CHMOD and SITE CHOWN change the file itself; the rest goes to Apache's SITE.
     */
    class Site implements Command {
        final SITE others = new SITE();

        public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
            String[] args = words(request);
            if (args.length != 3 || !(args[0].equalsIgnoreCase("chmod") || args[0].equalsIgnoreCase("chown"))) {
                others.execute(session, context, request);
                return;
            }
            if (!writable(session, args[2])) {
                reply(session, 550, args[2] + ": permission denied");
                return;
            }
            File f = file(session, args[2]);
            try {
                if (args[0].equalsIgnoreCase("chmod")) {
                    int mode = Integer.parseInt(args[1], 8);
                    StringBuffer rwx = new StringBuffer();
                    for (int bit = 8; bit >= 0; bit--) {
                        rwx.append((mode & (1 << bit)) != 0 ? "rwx".charAt((8 - bit) % 3) : '-');
                    }
                    Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(rwx.toString()));
                } else {
                    String[] owner = args[1].split(":");
                    UserPrincipalLookupService users = f.toPath().getFileSystem().getUserPrincipalLookupService();
                    Files.setOwner(f.toPath(), users.lookupPrincipalByName(owner[0]));
                    if (owner.length > 1) {
                        Files.getFileAttributeView(f.toPath(), PosixFileAttributeView.class).setGroup(users.lookupPrincipalByGroupName(owner[1]));
                    }
                }
                reply(session, 200, args[0] + " done");
            } catch (Exception e) {
                reply(session, 550, args[0] + " failed: " + e.getMessage());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 6) {
            System.err.println("usage: TransferServer port root user password [keystore storepassword]");
            System.exit(2);
        }
        TransferServer server = new TransferServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length == 6 ? new File(args[4]) : null, args.length == 6 ? args[5] : null);
        server.addUser(args[2], args[3], true);
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + args[0] + " serving " + server.root);
    }
}
