/*
 * Writes files into a JUnit temporary folder, runs FileUtils on them, and compares the results
 * with values the test works out itself. Expected hashes come from the JDK's MD5 over the same
 * bytes, and the 16-bit checksum is recomputed in a loop. Output from FileUtils.main is captured
 * from System.out, and FileSelector is checked for the transfer files it always leaves out.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    File dir;

    /**
     * Hashes data from 'from' up to, but not including, 'to', as Arrays.copyOfRange cuts it;
     * md5(data, 0, 0) is the digest of no bytes.
     */
    static String md5(byte[] data, int from, int to) throws Exception {
        return FileUtils.toHex(MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, from, to)));
    }

    /**
     * Captures what FileUtils.main prints by swapping in a buffer for System.out; the finally
     * restores the real stream even when main throws, so later output still reaches the console.
     */
    static String runMain(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            FileUtils.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void mainComparesFilesInBlocks() throws Exception {
        byte[] data = new byte[300000];
        new Random(1).nextBytes(data);
        File a = new File(dir, "a.bin");
        File b = new File(dir, "b.bin");
        Files.write(a.toPath(), data);
        Files.write(b.toPath(), data);
        // 300000 bytes in blocks of 100000 give three blocks to compare.
        assertEquals("Files are identical", runMain(a.getPath(), b.getPath(), "100000").trim());

        // Byte 5 falls in block 0 (0 to 100000) and byte 250000 in block 2 (200000 to 300000), so
        // only those two blocks are reported and the middle one is not.
        data[5]++;
        data[250000]++;
        Files.write(b.toPath(), data);
        assertEquals("different from 0 to 100000\ndifferent from 200000 to 300000",
                runMain(a.getPath(), b.getPath(), "100000").trim());

        // Against a file that does not exist, all 300000 bytes of the first file count as extra.
        String missing = runMain(a.getPath(), new File(dir, "none").getPath(), "100000");
        assertTrue(missing.contains("has 300000 extra trailing bytes"), missing);
    }

    @Test
    void fileAndRangeHashesAreMd5OfTheBytes() throws Exception {
        byte[] data = new byte[10000];
        new Random(2).nextBytes(data);
        File f = new File(dir, "h.bin");
        Files.write(f.toPath(), data);
        assertEquals(md5(data, 0, data.length), FileUtils.fileHash(f));
        // rangeHash takes a start and a length, so 100 and 5000 cover bytes 100 up to 5100.
        assertEquals(md5(data, 100, 5100), FileUtils.rangeHash(f, 100, 5000));
        // a range past the end hashes what is there
        assertEquals(md5(data, 9000, 10000), FileUtils.rangeHash(f, 9000, 5000));
        // An empty file must hash to the MD5 of no bytes.
        assertEquals(md5(data, 0, 0), FileUtils.fileHash(new File(Files.createFile(new File(dir, "e").toPath()).toString())));
        assertEquals(md5(data, 0, data.length), FileUtils.fileDigest(f));
    }

    @Test
    void rangeHashOfMissingFileKeepsItsError() {
        Exception e = assertThrows(Exception.class, () -> FileUtils.rangeHash(new File(dir, "gone.bin"), 0, 10));
        assertTrue(e.getMessage().contains("gone.bin"), e.getMessage());
    }

    @Test
    void siblingWithTheSameNamePrefixIsNoChild() throws Exception {
        File parent = new File(dir, "data");
        assertTrue(FileUtils.isChildOf(parent, new File(parent, "a.txt")));
        // The path of data2 begins with the text of data's path, so a plain string-prefix test
        // would say yes; isChildOf has to compare whole path parts.
        assertFalse(FileUtils.isChildOf(parent, new File(dir, "data2")));
    }

    @Test
    void listingsSortByName() throws Exception {
        File b = new File(dir, "b.txt");
        File a = new File(dir, "a.txt");
        Files.write(b.toPath(), new byte[1]);
        Files.write(a.toPath(), new byte[1]);
        b.setLastModified(a.lastModified() + 10000); // the newest name last
        a.setLastModified(b.lastModified() + 10000); // unless sorted by name
        // After the two calls a.txt is ten seconds newer than b.txt, so a sort by date would give
        // b then a; ascending by name must still give a then b.
        assertEquals(Arrays.asList(a, b), FileUtils.listFilesSorted(dir, null, false, FileUtils.SORT_NAME_ASC));
        assertEquals(Arrays.asList(b, a), FileUtils.listFilesSorted(dir, null, false, FileUtils.SORT_NAME_DESC));
    }

    @Test
    void failedRenameAndOwnerOrModeChangesAreReported() throws Exception {
        File from = new File(dir, "from.txt");
        Files.write(from.toPath(), new byte[1]);
        // The target's parent folder "none" does not exist, so the rename has to fail with an
        // IOException instead of returning quietly.
        assertThrows(java.io.IOException.class, () -> FileUtils.renameFile(from.getPath(), new File(dir, "none/to.txt").getPath()));
        assertFalse(FileUtils.changeOwner(from, "no-such-user-here"));
        // The mode is passed as a decimal int whose digits read like permission digits; 999 must
        // be reported as a failure and 644 as a success.
        assertFalse(FileUtils.changeMode(from, 999));
        assertTrue(FileUtils.changeMode(from, 644));
    }

    @Test
    void checksumRotatesTheSumAsSixteenBits() {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 0xff);
        int sum = 0;
        for (byte b : data) { // rotate right by one bit, add the byte
            // Starting from 0, the first byte gives 0x00FF; the next step rotates that to 0x807F,
            // moving the low bit to bit 15, and adds 0xFF to give 0x817E.
            sum = ((sum >> 1) | ((sum & 1) << 15)) + (b & 0xff) & 0xffff;
        }
        // The cast to short keeps only the low 16 bits, read as signed, so sums above 0x7FFF are
        // compared as negative numbers.
        assertEquals((short) sum, FileUtils.checksum16(java.nio.ByteBuffer.wrap(data), 0, data.length));
    }

    @Test
    void selectorAlwaysExcludesTransferFiles() {
        FileSelector selector = new FileSelector();
        selector.setMode(FileSelector.MODE_INCLUDE);
        selector.setPattern("*");
        assertTrue(selector.nameMatches("a.bin"));
        // Names ending in .fcdeltas or .fcsigs are refused even though the include pattern *
        // matches every name.
        assertFalse(selector.nameMatches("a.bin.fcdeltas"));
        assertFalse(selector.nameMatches("a.bin.fcsigs"));
    }
}
