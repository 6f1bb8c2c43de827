/*
 * Builds folders of random files in a JUnit temporary folder, runs ZipUtil on them, and unpacks or
 * lists the results to compare with the source bytes and names. The archive entry names are
 * relative to the given base folder. ZipUtil.main is run as a child process in the temporary
 * folder. The tests also check failures: inputs that are missing, entries that would land outside
 * the target, and a DmgBuilder copy that cannot complete.
 */
package unlimited.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

    @TempDir
    File dir;

    static byte[] random(int n, long seed) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    @Test
    void zipsInSplitsListsAndUnzipsBack() throws Exception {
        File src = new File(dir, "src");
        new File(src, "sub").mkdirs();
        Files.write(new File(src, "a.bin").toPath(), random(30000, 1));
        Files.write(new File(src, "b.bin").toPath(), random(30000, 2));
        Files.write(new File(src, "sub/c.bin").toPath(), random(30000, 3));
        List files = FileUtils.listAllFiles(src);
        File zip = new File(dir, "out.zip");

        // Three 30000-byte random files barely compress, so with a 40000 limit no part can hold
        // two of them; three parts are expected: out.zip, out.zip.1 and out.zip.2.
        List added = ZipUtil.zipFilesInSplits(zip, true, src.getPath(), files, false, "/", 9, null, 40000, false);
        assertEquals(3, added.size());
        File[] parts = {zip, new File(zip.getPath() + ".1"), new File(zip.getPath() + ".2")};
        Vector names = new Vector();
        File out = new File(dir, "out");
        for (File part : parts) {
            names.addAll(ZipUtil.listZipEntries(part));
            ZipUtil.unzip(part, out.getPath());
        }
        assertFalse(new File(zip.getPath() + ".3").exists());
        names.sort(null);
        // Entry names are relative to src and use / as the separator, so the nested file is listed
        // as sub/c.bin.
        assertEquals(Arrays.asList("a.bin", "b.bin", "sub/c.bin"), names);
        for (Object name : names) {
            assertArrayEquals(Files.readAllBytes(new File(src, (String) name).toPath()),
                    Files.readAllBytes(new File(out, (String) name).toPath()));
        }
    }

    @Test
    void unzipRejectsEntriesOutsideTheTarget() throws Exception {
        File evil = new File(dir, "evil.zip");
        try (java.util.zip.ZipOutputStream z = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(evil))) {
            // An entry named ../escape.txt would land in dir itself if unzip followed the path.
            z.putNextEntry(new java.util.zip.ZipEntry("../escape.txt"));
            z.write(1);
        }
        assertThrows(java.io.IOException.class, () -> ZipUtil.unzip(evil, new File(dir, "t").getPath()));
        // The refused entry must not be written anywhere outside t.
        assertFalse(new File(dir, "escape.txt").exists());
    }

    @Test
    void gzipsAndGunzipsInPlace() throws Exception {
        File f = new File(dir, "g.txt");
        // The text is 39 characters repeated 100 times, 3900 bytes, and repetition compresses
        // well, so the gzipped file has to be smaller.
        byte[] data = "some text some text some text some text".repeat(100).getBytes();
        Files.write(f.toPath(), data);
        // Source and target are the same path, so gzip and gunzip both have to work when they
        // replace their own input.
        ZipUtil.gzipFile(f.getPath(), f.getPath());
        assertTrue(f.length() < data.length);
        ZipUtil.gunzipFile(f.getPath(), f.getPath());
        assertArrayEquals(data, Files.readAllBytes(f.toPath()));
    }

    @Test
    void mainZipsItsRelativeFolders() throws Exception {
        // ZipUtil.main works on the relative folders c:/testing and c:/temp, so they are made
        // inside dir and the child process runs there.
        File testing = new File(dir, "c:/testing/sub");
        testing.mkdirs();
        new File(dir, "c:/temp").mkdirs();
        Files.write(new File(testing, "x.txt").toPath(), "x".getBytes());
        Files.write(new File(dir, "c:/testing/y.txt").toPath(), "y".getBytes());
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ZipUtil.class.getName()).directory(dir).inheritIO().start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        Vector names = ZipUtil.listZipEntries(new File(dir, "c:/temp/test.zip"));
        names.sort(null);
        // Names are relative to c:/testing, so the nested file is listed as sub/x.txt.
        assertEquals(Arrays.asList("sub/x.txt", "y.txt"), names);
    }

    @Test
    void aFileThatCannotBeReadFailsTheArchive() throws Exception {
        File kept = new File(dir, "kept.txt");
        Files.write(kept.toPath(), "kept".getBytes());
        // gone.txt is never written, so building the archive has to fail rather than skip it.
        List files = new Vector(Arrays.asList(kept, new File(dir, "gone.txt")));
        assertThrows(Exception.class, () -> ZipUtil.zipFiles(new File(dir, "a.zip"), false, "", files, false, "/", 9));
    }

    @Test
    void compressedStringsComeBackWhole() {
        // deflating one character makes it longer; half a megabyte or more inflates in steps
        StringBuilder big = new StringBuilder();
        // Appending counting numbers until there are 600000 characters gives text of more than
        // half a megabyte.
        for (int i = 0; big.length() < 600000; i++) {
            big.append(i).append(' ');
        }
        for (String text : new String[] {"a", big.toString()}) {
            // A one-character string and the large one must both come back unchanged.
            assertEquals(text, Compressor.decompressString(Compressor.compressString(text)));
        }
    }

    @Test
    void aFailedDmgCopyLeavesNoStagingFolder() {
        List files = new Vector(Arrays.asList(new File(dir, "missing.txt")));
        // The only input is missing, so the copy fails, and the dmgdir staging folder must not be
        // left behind.
        assertThrows(Exception.class, () -> DmgBuilder.createDmg(files, "x.dmg", dir.getPath(), dir.getPath()));
        assertFalse(new File(dir, "dmgdir").exists());
    }
}
