/*
 * Uploads local files over remote copies with each incremental mode and checks what ends up on the
 * server. It covers delta uploads that send far less than the file, rebuilt either in place or
 * beside the old copy, and unchanged files that are skipped. The client helper adds the
 * incremental settings on top of a Fixture client.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.*;
import static unlimited.fc.client.api.Fixture.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class IncrementalTest {

    Fixture fx;

    @BeforeEach
    void start() throws Exception {
        fx = new Fixture(false);
    }

    @AfterEach
    void stop() {
        fx.close();
    }

    /** The old data changed in a few places */
    static byte[] edited(byte[] old) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Keeps the first 100000 bytes and inserts 15 new bytes, then copies old bytes 100000 to
        // 299999. It skips 10000 bytes and keeps the rest from 310000, so a 600000-byte input
        // gives 590015 bytes; the input must be at least 310000 bytes long.
        out.write(old, 0, 100000);
        out.writeBytes("a few new bytes".getBytes());
        out.write(old, 100000, 200000);
        out.write(old, 310000, old.length - 310000);
        return out.toByteArray();
    }

    FileCatalystClient client(int incrementalMode) throws Exception {
        FileCatalystClient client = fx.client(1);
        client.setKeepAlive(true); // compare by MD5
        client.setIncrementalMode(incrementalMode);
        return client;
    }

    @Test
    void uploadsOnlyTheDeltas() throws Exception {
        for (int mode : new int[] {1, 3}) {
            byte[] old = random(600000, mode);
            write(fx.remote("data.bin"), old);
            File local = write(fx.local("data.bin"), edited(old));
            // Both modes must send under 100000 bytes for a 590015-byte file, which shows that
            // only the changes travel.
            TransferMonitor m = await(client(mode).upload(local));
            assertFalse(m.hasError(), m.getMessage());
            assertTrue(m.getSize() < 100000, "sent " + m.getSize());
            assertEquals(100, m.getProgress());
            // Mode 1 rewrites data.bin, while mode 3 writes the rebuilt file as data_0.bin and
            // leaves data.bin as it was.
            File rebuilt = mode == 1 ? fx.remote("data.bin") : fx.remote("data_0.bin");
            assertSame(local, rebuilt);
            if (mode == 3) {
                assertArrayEquals(old, Files.readAllBytes(fx.remote("data.bin").toPath()));
            }
            assertEquals(mode == 1 ? "[data.bin]" : "[data.bin, data_0.bin]", Arrays.toString(sorted(fx.standIn.root.list())));
            // No temporary files may be left behind in the local folder.
            assertTrue(fx.local.list().length == 1, Arrays.toString(fx.local.list()));
            // Removing the copy means the next mode starts with only data.bin on the server; in
            // mode 1 the file does not exist and delete just returns false.
            fx.remote("data_0.bin").delete();
        }
    }

    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    @Test
    void skipsUnchangedFilesAndNumbersChangedOnes() throws Exception {
        byte[] old = random(300000, 4);
        write(fx.remote("same.bin"), old);
        File same = write(fx.local("same.bin"), old);
        fx.remote("same.bin").setLastModified(1000000000000L);
        // In mode 0 identical content is skipped, which the unchanged modification time shows.
        TransferMonitor m = await(client(0).upload(same));
        assertFalse(m.hasError(), m.getMessage());
        assertEquals(1000000000000L, fx.remote("same.bin").lastModified());

        File changed = write(fx.local("same.bin"), random(300000, 5));
        // In mode 0 changed content replaces the remote file.
        m = await(client(0).upload(changed));
        assertFalse(m.hasError(), m.getMessage());
        assertSame(changed, fx.remote("same.bin"));

        byte[] current = Files.readAllBytes(changed.toPath());
        File third = write(fx.local("same.bin"), random(300000, 6));
        // Mode 2 keeps the current remote copy and stores the new content under the next name,
        // same_0.bin.
        m = await(client(2).upload(third));
        assertFalse(m.hasError(), m.getMessage());
        assertArrayEquals(current, Files.readAllBytes(fx.remote("same.bin").toPath()));
        assertSame(third, fx.remote("same_0.bin"));
    }
}
