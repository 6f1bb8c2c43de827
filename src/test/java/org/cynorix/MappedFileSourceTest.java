/*
 * Writes 100000 seeded random bytes to a file and checks that the source, fed copy and literal
 * operations, emits their bytes through its listener in dispatch order.
 */
package org.cynorix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MappedFileSourceTest {

    @TempDir
    File dir;

    @Test
    void copiesFromAnywhereInAWindowedFile() throws Exception {
        byte[] old = new byte[100000];
        new Random(1).nextBytes(old);
        File f = new File(dir, "old.bin");
        Files.write(f.toPath(), old);
        MappedFileSource source = new MappedFileSource(8192, 1024);
        source.openFile(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The listener appends every chunk to out, so out holds the operations' results back to
        // back; CopyOp(90000, 0, 1000) must therefore fill out[0..1000) with old[90000..91000), as
        // the first assertion checks.
        source.addListener(chunk -> out.writeBytes(chunk.getData()));
        // forward past the first window, then back before it, then a literal
        source.dispatch(new CopyOp(90000, 0, 1000));
        source.dispatch(new CopyOp(10, 1000, 1000));
        source.dispatch(new LiteralOp(2000, new byte[] {7, 8}));
        source.close();
        byte[] got = out.toByteArray();
        assertArrayEquals(Arrays.copyOfRange(old, 90000, 91000), Arrays.copyOfRange(got, 0, 1000));
        assertArrayEquals(Arrays.copyOfRange(old, 10, 1010), Arrays.copyOfRange(got, 1000, 2000));
        assertArrayEquals(new byte[] {7, 8}, Arrays.copyOfRange(got, 2000, 2002));
    }
}
