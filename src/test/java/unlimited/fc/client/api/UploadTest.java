/*
 * Uploads local files and folders to the StandIn server, through FileCatalystClient or through
 * FileTransfer directly, and checks the server copies. It covers every connection mode with one
 * and three streams, several TLS streams, and options for times, permissions, owners and deleting
 * the source. It also covers resuming after a stop, server and missing-file errors, a transfer
 * cache with moved sources, compressed volumes, and a DMG packed in a second JVM that reports
 * itself as macOS. Each test gets a fresh Fixture that is closed afterwards, and tests that loop
 * clear the server root between runs.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static unlimited.fc.client.api.Fixture.*;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unlimited.fc.cache.TransferCache;
import unlimited.fc.client.common.TransferStatus;
import unlimited.fc.client.transfer.FileTransfer;
import unlimited.ftp.FtpClient;
import unlimited.ftp.StandIn;

class UploadTest {

    Fixture fx;

    @BeforeEach
    void start() throws Exception {
        fx = new Fixture(false);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    /** A file, two more, and a folder with a subfolder */
    Vector tree() throws Exception {
        // Returns three files and the folder dir, four entries that expand to six files. The
        // contents are rewritten on every call, so a looped test always starts from the same data.
        Vector files = new Vector();
        files.add(write(fx.local("one.bin"), random(300000, 1)));
        files.add(write(fx.local("two.bin"), random(70001, 2)));
        files.add(write(fx.local("three.txt"), "three".getBytes()));
        write(fx.local("dir/a.bin"), random(120000, 3));
        write(fx.local("dir/sub/b.bin"), random(5000, 4));
        write(fx.local("dir/sub/empty.txt"), new byte[0]);
        files.add(fx.local("dir"));
        return files;
    }

    void assertTreeUploaded() throws Exception {
        for (String name : new String[] {"one.bin", "two.bin", "three.txt", "dir/a.bin", "dir/sub/b.bin", "dir/sub/empty.txt"}) {
            assertSame(fx.local(name), fx.remote(name));
        }
    }

    @Test
    void uploadsFilesAndFoldersInEveryMode() throws Exception {
        // Four runs in all: two connection modes, each with one stream and with three.
        for (int mode : new int[] {1, 4}) {
            for (int streams : new int[] {1, 3}) {
                FileCatalystClient client = fx.client(mode);
                client.setThreadCount(streams);
                TransferMonitor m = await(client.upload(tree()));
                assertFalse(m.hasError(), m.getMessage());
                assertEquals(100, m.getProgress());
                // Six, counting the files inside dir and its subfolder, the empty one included.
                assertEquals(6, ((TransferStatus) m).getTotalFiles());
                assertTreeUploaded();
                client.disconnect();
                // The server root is emptied so the next run uploads into a clean folder.
                for (File f : fx.standIn.root.listFiles()) {
                    unlimited.util.FileUtils.deleteRecursively(f);
                }
            }
        }
    }

    @Test
    void uploadsAndDownloadsSmallFilesOverSeveralTlsStreams() throws Exception {
        try (Fixture tls = new Fixture(true)) {
            // a TLS stream that carries no data must still close cleanly
            String[] names = {"set/one.bin", "set/small.bin", "set/big.bin"};
            // A one-byte file, a small one and a large one sit in one folder and are sent over
            // three streams.
            write(tls.local(names[0]), new byte[] {1});
            write(tls.local(names[1]), random(10000, 6));
            write(tls.local(names[2]), random(300000, 7));
            Vector files = new Vector();
            files.add(tls.local("set"));
            for (int mode : new int[] {1, 4}) {
                FileCatalystClient client = tls.client(mode);
                client.setThreadCount(3);
                // Each mode uploads into its own server folder, so the second run cannot find the
                // first run's files already there.
                client.makeDirectory("m" + mode);
                client.changeDirectory("m" + mode);
                TransferMonitor m = await(client.upload(files));
                assertFalse(m.hasError(), m.getMessage());
                Vector remote = new Vector();
                // The folder is downloaded back from the current server folder into a separate
                // local folder, so both directions are checked.
                remote.add("set/");
                File into = tls.local("down" + mode);
                into.mkdirs();
                m = await(client.download(remote, into.getPath()));
                assertFalse(m.hasError(), m.getMessage());
                for (String name : names) {
                    assertSame(tls.local(name), tls.remote("m" + mode + "/" + name));
                    assertSame(tls.local(name), new File(into, name));
                }
            }
        }
    }

    @Test
    void appliesTheUploadOptions() throws Exception {
        FileCatalystClient client = fx.client(1);
        client.setKeepPartial(true); // verify by MD5
        client.setPreferHttp(true); // keep the modification time
        client.setSecure(true); // permissions
        client.setAutoResume(true); // delete the source afterwards
        File f = write(fx.local("opt.bin"), random(40000, 7));
        f.setLastModified(1000000000000L);
        // A non-default mode is used, so a copy that dropped the permissions would show up.
        Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-r-----"));
        // The data is read before uploading because the source is deleted once the upload ends.
        byte[] data = Files.readAllBytes(f.toPath());
        TransferMonitor m = await(client.upload(f));
        assertFalse(m.hasError(), m.getMessage());
        assertArrayEquals(data, Files.readAllBytes(fx.remote("opt.bin").toPath()));
        assertEquals(1000000000000L, fx.remote("opt.bin").lastModified());
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(fx.remote("opt.bin").toPath())));
        assertFalse(f.exists());

        // folder times too
        client = fx.client(1);
        client.setPreferHttp(true);
        // write returns x.bin, so two getParentFile calls reach the dated folder.
        File dated = write(fx.local("dated/sub/x.bin"), random(100, 14)).getParentFile().getParentFile();
        // Folder times are set only after x.bin exists, because adding an entry to a folder
        // changes its modification time.
        new File(dated, "sub").setLastModified(1110000000000L);
        dated.setLastModified(1120000000000L);
        Vector folder = new Vector();
        folder.add(dated);
        assertFalse(await(client.upload(folder)).hasError());
        // The subfolder and the top folder must each keep their own time on the server.
        assertEquals(1110000000000L, fx.remote("dated/sub").lastModified());
        assertEquals(1120000000000L, fx.remote("dated").lastModified());

        // owner and group, which only root may give away
        assumeTrue("root".equals(System.getProperty("user.name")));
        client = fx.client(1);
        client.setSecure(true);
        File owned = write(fx.local("owned.bin"), random(100, 15));
        UserPrincipalLookupService users = FileSystems.getDefault().getUserPrincipalLookupService();
        // This needs a daemon user and a nogroup group on the host. When the JVM is not run as
        // root, the test has already ended at the assumption, and the earlier checks still count.
        Files.setOwner(owned.toPath(), users.lookupPrincipalByName("daemon"));
        Files.getFileAttributeView(owned.toPath(), PosixFileAttributeView.class).setGroup(users.lookupPrincipalByGroupName("nogroup"));
        assertFalse(await(client.upload(owned)).hasError());
        PosixFileAttributes remote = Files.readAttributes(fx.remote("owned.bin").toPath(), PosixFileAttributes.class);
        assertEquals("daemon", remote.owner().getName());
        assertEquals("nogroup", remote.group().getName());
    }

    @Test
    void resumesAStoppedUploadAndCancels() throws Exception {
        FileCatalystClient client = fx.client(1);
        client.setAllowOverwrite(true); // compare the partial copy before resuming
        client.setMaxRate(4000);
        File f = write(fx.local("big.bin"), random(2000000, 8));
        TransferMonitor m = client.upload(f);
        // Stops near 300000 bytes under the rate limit; stopAfter also waits for the transfer to
        // end.
        stopAfter(m, 300000);
        assertTrue(m.isCancelled());
        assertFalse(m.hasError(), m.getMessage());
        // A stopped upload leaves nothing under the final name on the server.
        assertFalse(fx.remote("big.bin").exists());

        client.setMaxRate(0);
        m = await(client.upload(f));
        assertFalse(m.hasError(), m.getMessage());
        // The resumed upload starts at or after the point where the first one stopped, and the
        // whole file must then match.
        assertTrue(m.getOffset() >= 300000, "resumed from " + m.getOffset());
        assertSame(f, fx.remote("big.bin"));
    }

    @Test
    void failsWithTheServersMessage() throws Exception {
        // The client is built without the Fixture helper so it can log in as reader, a user whose
        // writes the server refuses.
        FileCatalystClient reader = new FileCatalystClient("127.0.0.1", fx.standIn.port());
        reader.initialize();
        reader.setConnectionMode(1);
        reader.setRemoteDir("test-id");
        reader.connect();
        reader.login("reader", unlimited.ftp.StandIn.PASSWORD);
        File f = write(fx.local("no.bin"), random(1000, 9));
        TransferMonitor m = await(reader.upload(f));
        assertTrue(m.hasError());
        assertTrue(m.getMessage().contains("Permission denied"), m.getMessage());
        // Nothing may be created on the server.
        assertFalse(fx.remote("no.bin").exists());
    }

    @Test
    void reportsAMissingFileAmongOthers() throws Exception {
        FileCatalystClient client = fx.client(1);
        Vector files = new Vector();
        files.add(write(fx.local("a.bin"), random(1000, 12)));
        // none.bin is never written, so it does not exist locally; the files around it must still
        // arrive.
        files.add(fx.local("none.bin"));
        files.add(write(fx.local("b.bin"), random(2000, 13)));
        TransferMonitor m = await(client.upload(files));
        assertTrue(m.hasError());
        assertSame(fx.local("a.bin"), fx.remote("a.bin"));
        assertSame(fx.local("b.bin"), fx.remote("b.bin"));
    }

    @Test
    void recordsUploadsInItsCacheAndMovesTheSources() throws Exception {
        File src = fx.local("src");
        File a = write(new File(src, "a.bin"), random(10000, 10));
        File b = write(new File(src, "in/b.bin"), random(20000, 11));
        byte[] bData = Files.readAllBytes(b.toPath());
        Vector files = new Vector();
        files.add(a);
        files.add(new File(src, "in"));
        // The cache is given the source folder as its base. The upload must record each file,
        // including b.bin, which is found by walking the in folder.
        TransferCache cache = new TransferCache("folder", "site", src.getPath(), "");
        // The transfer is built directly on a logged-in FtpClient, with the source folder plus a
        // separator as its base, so remote paths are relative to src, such as in/b.bin.
        FileTransfer transfer = new FileTransfer(fx.standIn.login(), files, 2048000, 1024, 5, 0, false, false, false, true,
                true, cache, src.getPath() + File.separator);
        transfer.setTransferMode(1);
        transfer.setUniqueId("test-id");
        // After upload the sources are moved into the moved folder, keeping their relative paths.
        transfer.setDestination(true, fx.local("moved").getPath());
        // run executes on the test thread, so the transfer has ended when it returns.
        transfer.run();
        assertFalse(transfer.isFailed(), transfer.getLastMessage());
        assertTrue(cache.contains(TransferCache.UPLOAD, a));
        assertTrue(cache.contains(TransferCache.UPLOAD, b));
        assertArrayEquals(bData, Files.readAllBytes(fx.remote("in/b.bin").toPath()));
        // a.bin has left src, and b.bin is found under moved/in.
        assertFalse(a.exists());
        assertArrayEquals(bData, Files.readAllBytes(fx.local("moved/in/b.bin").toPath()));
    }

    @Test
    void uploadsCompressedAndUnpacksOnTheServer() throws Exception {
        // Runs once with no effective size limit and once with 100000 bytes, which is smaller than
        // the 300000-byte one.bin.
        for (long volume : new long[] {Long.MAX_VALUE, 100000}) {
            FileCatalystClient client = fx.client(1);
            client.setPassive(true); // compressed
            client.setMaxFileSize(volume);
            TransferMonitor m = await(client.upload(tree()));
            assertFalse(m.hasError(), m.getMessage());
            assertTreeUploaded();
            // No compressed archives may remain at the top of the server root after unpacking.
            for (String name : fx.standIn.root.list()) {
                assertFalse(name.contains(".fczip"), name);
            }
            for (File f : fx.standIn.root.listFiles()) {
                unlimited.util.FileUtils.deleteRecursively(f);
            }
        }
    }

    @Test
    void packsTheFilesIntoADmgOnMacOs() throws Exception {
        Vector files = tree();
        // The child JVM gets its own temporary folder and the StandIn port as its first argument,
        // followed by the paths from tree().
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.io.tmpdir=" + Files.createTempDirectory("mac"), "-cp", System.getProperty("java.class.path"),
                UploadTest.class.getName(), "" + fx.standIn.port()));
        for (Object f : files) {
            command.add(f.toString());
        }
        ProcessBuilder macOs = new ProcessBuilder(command).inheritIO();
        // ../stubs/mac, resolved against the working folder, goes first on PATH, so the tools the
        // packing step runs are found there.
        macOs.environment().put("PATH", new File("../stubs/mac").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
        // The child exits with 0 only if its transfer did not fail.
        assertEquals(0, macOs.start().waitFor());
        File image = fx.remote("packed.dmg");
        assertTrue(image.isFile());
        // tar must be able to list the image, and each of the six files must appear as ./name on a
        // line of its own.
        Process list = new ProcessBuilder("tar", "-tf", image.getPath()).start();
        String entries = new String(list.getInputStream().readAllBytes());
        for (String name : new String[] {"one.bin", "two.bin", "three.txt", "dir/a.bin", "dir/sub/b.bin", "dir/sub/empty.txt"}) {
            assertTrue(entries.contains("./" + name + "\n"), entries);
        }
    }

    /** Run by the test above in a JVM of its own, which it makes macOS: uploads the files given as a DMG */
    public static void main(String[] args) throws Exception {
        // The JDK picks its socket options by os.name once, when networking starts
        java.nio.channels.SocketChannel.open().close();
        // This is set after the socket above, so networking has already started with the real
        // system's options.
        System.setProperty("os.name", "Mac OS X");
        System.setProperty("os.version", "10.15.7"); // a later 10.x, compared part by part with "10.3.0"
        Vector files = new Vector();
        for (int i = 1; i < args.length; i++) {
            files.add(new File(args[i]));
        }
        // args[0] is the port; the remaining arguments are the files and folders to upload.
        FtpClient connection = FtpClient.connect("127.0.0.1", Integer.parseInt(args[0]), false, StandIn.LOGGER, 20000);
        connection.login(StandIn.USER, StandIn.PASSWORD);
        FileTransfer transfer = new FileTransfer(connection, files, 2048000, 1024, 5, 0, false, false, false, true);
        transfer.setTransferMode(1);
        transfer.setLogger(StandIn.LOGGER);
        // With these two settings the run uploads a single image, which the parent test finds as
        // packed.dmg.
        transfer.setCreateDmg(true);
        transfer.setDmgName("packed.dmg");
        transfer.run();
        System.err.println(transfer.getLastMessage());
        // The exit code tells the parent whether the transfer failed, and the message on stderr
        // shows up in the parent's output through inheritIO.
        System.exit(transfer.isFailed() ? 1 : 0);
    }
}
