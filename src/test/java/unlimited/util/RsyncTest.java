/*
 * Runs files through Rsync and back: signatures of an old file, deltas of a new file against those
 * signatures, and a rebuild that has to turn the old file into the new one and remove the delta.
 * Each test works in a JUnit temporary folder, and the AfterEach resets the block size that
 * setBlockSize sets for the whole class. The tests also cover the background and cancellable
 * calls, rejection of input that is not a signature or delta, the demo in Rsync.main, and, where
 * rdiff is installed, byte-for-byte agreement with librsync's formats.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RsyncTest {

    @TempDir
    File dir;

    @AfterEach
    void resetBlockSize() {
        // 0 puts back the default block size, so a size one test sets does not carry into the
        // next.
        Rsync.setBlockSize(0);
    }

    /**
     * A fixed seed gives the same bytes on every run, so a failure can be repeated.
     */
    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /** The old data with an insertion, a deletion and a changed block */
    static byte[] edited(byte[] old) {
        // For the 200000-byte old file: old bytes 0 to 10000, 13 inserted bytes, old 10000 to
        // 50000, old 60000 to 80000, 3000 random bytes in place of old 80000 to 83000, then old
        // 83000 to the end; that is 190013 bytes, and the old data needs at least 83000 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(old, 0, 10000);
        out.writeBytes("inserted text".getBytes());
        out.write(old, 10000, 40000);
        out.write(old, 60000, 20000); // 10000 bytes deleted
        out.writeBytes(random(3000, 9));
        out.write(old, 83000, old.length - 83000);
        return out.toByteArray();
    }

    File write(String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Lets each case supply its own pair of delta and rebuild calls, so roundTrip checks them all
     * in the same way.
     */
    interface Pair {
        void deltasThenRebuild(File newFile, File sig, File delta, File old) throws Exception;
    }

    /**
     * Writes both files, makes signatures of the old one, and runs the pair; afterwards the old
     * file must hold exactly the new bytes and the delta file must be gone, so every rebuild path
     * has to delete its delta.
     */
    void roundTrip(byte[] oldData, byte[] newData, int blockSize, Pair pair) throws Exception {
        File old = write("old.bin", oldData);
        File newer = write("new.bin", newData);
        File sig = new File(dir, "old.sig");
        File delta = new File(dir, "new.delta");
        Rsync.createSignatures(old, sig, blockSize);
        // A block size of 0 must be recorded in the signature as the default, 2048.
        assertEquals(blockSize > 0 ? blockSize : 2048, Rsync.readBlockSize(sig));
        pair.deltasThenRebuild(newer, sig, delta, old);
        assertArrayEquals(newData, Files.readAllBytes(old.toPath()));
        assertFalse(delta.exists());
    }

    @Test
    void deltasRebuildTheNewFileInEveryFormat() throws Exception {
        byte[] old = random(200000, 1);
        byte[] newer = edited(old);
        // Each variant runs with the default block size and with 700, which does not divide 200000
        // and so leaves a short last block: 285 × 700 = 199500, with 500 bytes over.
        for (int blockSize : new int[] {0, 700}) {
            roundTrip(old, newer, blockSize, (n, s, d, o) -> {
                Rsync.createDeltas(n, s, d);
                // Only the edited regions have no matching old block, so the delta for 190013 new
                // bytes has to stay under 20000 bytes.
                assertTrue(d.length() < 20000, "delta " + d.length());
                Rsync.rebuildFile(o, d);
            });
            roundTrip(old, newer, blockSize, (n, s, d, o) -> {
                Rsync.createDeltas(n, s, d, true);
                Rsync.rebuildFile(o, d, true);
            });
            roundTrip(old, newer, blockSize, (n, s, d, o) -> {
                Rsync.createDeltas(n, s, d, blockSize, true, 9);
                Rsync.applyDeltas(o, d, blockSize, true, 0);
            });
            roundTrip(old, newer, blockSize, (n, s, d, o) -> {
                Rsync.createDeltas(n, s, d, blockSize, false, 9, 0);
                Rsync.rebuildFile(o, d, blockSize);
            });
        }
        // an empty old file, and a new file that is empty
        roundTrip(new byte[0], newer, 0, (n, s, d, o) -> {
            Rsync.createDeltas(n, s, d);
            Rsync.rebuildFile(o, d);
        });
        // An empty new file has to rebuild into an empty file.
        roundTrip(old, new byte[0], 0, (n, s, d, o) -> {
            Rsync.createDeltas(n, s, d);
            Rsync.rebuildFile(o, d);
        });
    }

    @Test
    void backgroundDeltasAndCancellableRebuild() throws Exception {
        byte[] old = random(500000, 2);
        byte[] newer = edited(old);
        File oldFile = write("old.bin", old);
        File newFile = write("new.bin", newer);
        File sig = new File(dir, "old.sig");
        File delta = new File(dir, "new.delta");
        Rsync.createSignatures(oldFile, sig, 1024);

        // The last argument is the cancel check; always returning false lets the deltas finish.
        Rsync.createDeltasInBackground(newFile, sig, delta, 0, false, 0, 0, () -> false);
        File copy = new File(dir, "copy.bin");
        Files.copy(oldFile.toPath(), copy.toPath());
        String rebuilt = Rsync.rebuildFileCancellable(copy, delta, 0, false, true, () -> false);
        assertArrayEquals(newer, Files.readAllBytes(new File(rebuilt).toPath()));
        assertEquals("copy_0.bin", new File(rebuilt).getName());
        assertArrayEquals(old, Files.readAllBytes(copy.toPath()));

        // cancelled once the coder runs: the deltas stop unfinished and the rebuild leaves the
        // old file alone
        File big = write("big.bin", random(32 << 20, 6));
        long started = System.currentTimeMillis();
        // The cancel check turns true as soon as the delta file exists, so the coder stops soon
        // after it starts writing, and the call has to return within a second even though the
        // input is 32 MiB.
        Rsync.createDeltasInBackground(big, sig, delta, 0, false, 0, 0, () -> delta.exists());
        assertTrue(System.currentTimeMillis() - started < 1000);
        // Gives any work still running in the background time to end before the unfinished delta
        // is read.
        Thread.sleep(300);
        // The unfinished delta cannot be applied, and copy.bin has to keep its old bytes.
        assertThrows(IOException.class, () -> Rsync.applyDeltas(copy, delta, 0, false, 0));
        assertArrayEquals(old, Files.readAllBytes(copy.toPath()));

        Rsync.createDeltas(newFile, sig, delta);
        // Cancelled from the start, this rebuild must leave copy.bin unchanged and no .new file
        // beside the delta.
        Rsync.rebuildFileCancellable(copy, delta, 0, false, false, () -> true);
        // The pause gives a rebuild running on another thread time to act before the files are
        // checked.
        Thread.sleep(300);
        assertArrayEquals(old, Files.readAllBytes(copy.toPath()));
        assertFalse(new File(delta.getPath() + ".new").exists());
    }

    @Test
    void rejectsWhatIsNotASignatureOrDelta() throws Exception {
        File notSig = write("plain.txt", "not a signature file".getBytes());
        IOException e = assertThrows(IOException.class, () -> Rsync.readBlockSize(notSig));
        // The reader's message prefix has to reach the caller unchanged.
        assertTrue(e.getMessage().startsWith("Bad signature header"));
        assertThrows(IOException.class, () -> Rsync.readSignatures(notSig));

        // a copy past the end of the old file
        File old = write("old.bin", random(100, 3));
        File delta = write("bad.delta", new byte[] {0x72, 0x73, 0x02, 0x36, 0x45, 0x50, 0x60, 0});
        assertThrows(IOException.class, () -> Rsync.applyDeltas(old, delta, 0, false, 0));
        // The failed apply has to leave the old file at its 100 bytes, with no .new file beside
        // the delta.
        assertEquals(100, old.length());
        assertFalse(new File(delta.getPath() + ".new").exists());
        // the worker thread's failure reaches the caller
        File again = write("again.delta", new byte[] {0x72, 0x73, 0x02, 0x36, 0x45, 0x50, 0x60, 0});
        assertThrows(IOException.class, () -> Rsync.rebuildFileCancellable(old, again, 0, false, false, null));
        assertEquals(100, old.length());
        // Using a plain text file as the signature has to make the background call itself throw.
        assertThrows(IOException.class, () -> Rsync.createDeltasInBackground(old, notSig, new File(dir, "d.delta"), 0, true, 6, 0, () -> false));

        // unzipped signatures read the same as zipped ones
        File sig = new File(dir, "old.sig");
        Rsync.createSignatures(old, sig, 2048);
        // Both ways of reading the same signature file have to give the same number of blocks.
        assertEquals(Rsync.readSignatures(sig, 2048, true).size(), Rsync.readSignatures(sig, 2048, false).size());
    }

    @Test
    void mainRebuildsItsDemoFile() throws Exception {
        byte[] data = random(100000, 4);
        // Rsync.main works on the relative folders C:/temp2 and c:/temp, so both are made inside
        // the temporary folder, each holding the same zero.txt, and the child process runs there.
        new File(dir, "C:/temp2").mkdirs();
        new File(dir, "c:/temp").mkdirs();
        write("C:/temp2/zero.txt", data);
        write("c:/temp/zero.txt", data);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Rsync.class.getName()).directory(dir).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        byte[] corrupted = Files.readAllBytes(new File(dir, "C:/temp2/zero.txt").toPath());
        // After the demo, C:/temp2/zero.txt has to differ from the original, c:/temp/zero.txt has
        // to match it, and nothing else may be left in c:/temp.
        assertFalse(java.util.Arrays.equals(data, corrupted));
        assertArrayEquals(corrupted, Files.readAllBytes(new File(dir, "c:/temp/zero.txt").toPath()));
        assertEquals(1, new File(dir, "c:/temp").list().length);
    }

    @Test
    void formatsAreLibrsyncs() throws Exception {
        // Where rdiff is missing the test is skipped, not failed.
        assumeTrue(new File("/usr/bin/rdiff").canExecute(), "rdiff is not installed");
        byte[] old = random(100000, 5);
        byte[] newer = edited(old);
        File oldFile = write("old.bin", old);
        File newFile = write("new.bin", newer);
        File ours = new File(dir, "ours.sig");
        Rsync.createSignatures(oldFile, ours, 2048);
        // rdiff is given the parameters the signature writer uses (2048-byte blocks, 8-byte MD4
        // strong sums and the rollsum weak sum), so the two signature files have to match byte for
        // byte.
        rdiff("signature", "-b", "2048", "-S", "8", "-H", "md4", "-R", "rollsum", oldFile.getPath(), dir + "/theirs.sig");
        assertArrayEquals(Files.readAllBytes(new File(dir, "theirs.sig").toPath()), Files.readAllBytes(ours.toPath()));

        // Deltas made here are applied by rdiff patch, and rdiff's own delta is rebuilt here, so
        // the delta format is checked in both directions.
        Rsync.createDeltas(newFile, new File(dir, "theirs.sig"), new File(dir, "ours.delta"));
        rdiff("patch", oldFile.getPath(), dir + "/ours.delta", dir + "/patched.bin");
        assertArrayEquals(newer, Files.readAllBytes(new File(dir, "patched.bin").toPath()));

        rdiff("delta", ours.getPath(), newFile.getPath(), dir + "/theirs.delta");
        Rsync.rebuildFile(oldFile, new File(dir, "theirs.delta"));
        assertArrayEquals(newer, Files.readAllBytes(oldFile.toPath()));
    }

    /**
     * Runs rdiff from the PATH with the given arguments and fails the test on a non-zero exit.
     */
    static void rdiff(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "rdiff";
        System.arraycopy(args, 0, cmd, 1, args.length);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }
}
