/*
 * Downloads files from the StandIn server tree set up before each test into local folders and
 * compares them byte for byte. It covers plain files and a folder with a subfolder in two
 * connection modes, an interrupted download that is resumed, and a list where one name does not
 * exist. Each test gets a fresh Fixture, which is closed after it.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.*;
import static unlimited.fc.client.api.Fixture.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unlimited.fc.client.common.TransferStatus;

class DownloadTest {

    Fixture fx;

    @BeforeEach
    void start() throws Exception {
        fx = new Fixture(false);
        // Each seed gives its file its own reproducible content; the empty file checks that
        // zero-length entries still arrive.
        write(fx.remote("one.bin"), random(250000, 1));
        write(fx.remote("two.bin"), random(33333, 2));
        write(fx.remote("dir/a.bin"), random(100000, 3));
        write(fx.remote("dir/sub/b.bin"), random(4000, 4));
        write(fx.remote("dir/sub/empty.txt"), new byte[0]);
        // Only this file gets a fixed time, and the first test expects to find the same time on
        // the downloaded copy.
        fx.remote("dir/a.bin").setLastModified(1000000000000L);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    @Test
    void downloadsFilesAndFoldersInTcpAndUdp() throws Exception {
        for (int mode : new int[] {1, 4}) {
            FileCatalystClient client = fx.client(mode);
            client.setPreferHttp(true); // keep the modification times
            Vector files = new Vector();
            files.add("one.bin");
            files.add("two.bin");
            // The folder entry brings in its three files, the empty one included, so with the two
            // plain files the total is 5.
            files.add("dir/");
            File into = fx.local("mode" + mode);
            into.mkdirs();
            TransferMonitor m = await(client.download(files, into.getPath()));
            assertFalse(m.hasError(), m.getMessage());
            assertEquals(100, m.getProgress());
            assertEquals(5, ((TransferStatus) m).getTotalFiles());
            for (String name : new String[] {"one.bin", "two.bin", "dir/a.bin", "dir/sub/b.bin", "dir/sub/empty.txt"}) {
                assertSame(fx.remote(name), new File(into, name));
            }
            assertEquals(1000000000000L, new File(into, "dir/a.bin").lastModified());
            client.disconnect();
        }
    }

    @Test
    void resumesAPartialFileAndCancels() throws Exception {
        // The file is big enough that, under the rate limit, the transfer is still running when
        // stopAfter stops it near 300000 bytes.
        write(fx.remote("big.bin"), random(2000000, 5));
        FileCatalystClient client = fx.client(1);
        File into = fx.local("in");
        into.mkdirs();
        client.setMaxRate(4000);
        TransferMonitor m = client.download("big.bin", into.getPath());
        stopAfter(m, 300000);
        assertTrue(m.isCancelled());
        assertFalse(m.hasError(), m.getMessage());
        long partial = new File(into, "big.bin").length();
        // A stop counts as a cancellation, not an error, and it leaves the bytes received so far
        // in the target file.
        assertTrue(partial > 0 && partial < 2000000, "partial " + partial);

        client.setMaxRate(0);
        m = await(client.download("big.bin", into.getPath()));
        assertFalse(m.hasError(), m.getMessage());
        // The second download starts at the partial file's length, so it resumes rather than
        // starting over.
        assertEquals(partial, m.getOffset());
        assertSame(fx.remote("big.bin"), new File(into, "big.bin"));
    }

    @Test
    void aMissingFileAmongOthersFailsWithTheServersMessage() throws Exception {
        FileCatalystClient client = fx.client(1);
        Vector files = new Vector();
        files.add("one.bin");
        files.add("none.bin");
        files.add("two.bin");
        TransferMonitor m = await(client.download(files, fx.local.getPath()));
        assertTrue(m.hasError());
        // The failure carries the server's reply naming the missing file, yet the files before and
        // after it are still downloaded.
        assertTrue(m.getMessage().contains("none.bin"), m.getMessage());
        assertFalse(fx.local("none.bin").exists());
        assertSame(fx.remote("one.bin"), fx.local("one.bin"));
        assertSame(fx.remote("two.bin"), fx.local("two.bin"));
    }
}
