/*
 * Writes files into ZIP archives that can be split into numbered volumes, reads archives back, and
 * offers small gzip and whole-directory helpers. The zipFiles overloads fill in defaults and all
 * end in zipFilesInSplits. That method maps each file path to an entry name and starts a new
 * volume, named by nextVersionName, once the size cap is reached. It can also wait for earlier
 * volumes to be removed before writing more. unzip extracts entries under a target folder after
 * checking that each resolved path stays inside it.
 */
package unlimited.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import unlimited.fc.client.api.Cancellable;
import unlimited.fc.client.api.FileEntry;

public class ZipUtil {

    /**
     * Copy buffer size for gzipFile and gunzipFile; the zip methods use their own 2048 and 1024
     * byte buffers.
     */
    static final int BUFFER_SIZE = 4096;

    /**
     * Keeps directory structure with an empty base path, no name filtering and compression level
     * 9.
     */
    public static List zipFiles(File zipFile, List files) throws Exception {
        return zipFiles(zipFile, true, files, false, 9);
    }

    public static List zipFiles(File zipFile, List files, int level) throws Exception {
        return zipFiles(zipFile, true, files, false, level);
    }

    /**
     * usePathStrings is passed on as the keep-structure flag.
     */
    public static List zipFiles(File zipFile, boolean usePathStrings, List files, int level) throws Exception {
        return zipFiles(zipFile, usePathStrings, files, false, level);
    }

    public static List zipFiles(File zipfile, boolean maintainfilestructure, List files, boolean filtername, int compressionlevel) throws Exception {
        return zipFiles(zipfile, maintainfilestructure, "", files, filtername, compressionlevel);
    }

    public static List zipFiles(File zipfile, boolean maintainfilestructure, String basePath, List files, boolean filtername, int compressionlevel) throws Exception {
        return zipFiles(zipfile, maintainfilestructure, basePath, files, filtername, "/", compressionlevel);
    }

    public static List zipFiles(File zipfile, boolean maintainfilestructure, String basePath, List files, boolean filtername, String filepathslash, int compressionlevel) throws Exception {
        // No cancellation and a cap of Long.MAX_VALUE, so everything goes into the single archive
        // at zipfile.
        return zipFiles(zipfile, maintainfilestructure, basePath, files, filtername, filepathslash, compressionlevel, null, Long.MAX_VALUE);
    }

    public static List zipFiles(File zipfile, boolean maintainfilestructure, String basePath, List files, boolean filtername, String filepathslash, int compressionlevel, Cancellable cancelled, long maxSizeBytes) throws Exception {
        // wait is false here, so volumes are written without pausing for earlier ones to be
        // removed.
        return zipFilesInSplits(zipfile, maintainfilestructure, basePath, files, filtername, filepathslash, compressionlevel, cancelled, maxSizeBytes, false);
    }

    /**
     * Removes the archive and every sibling whose absolute path begins with its path plus a dot,
     * such as a.zip.1 and a.zip.2 from an earlier split run. Errors, including an unreadable
     * parent folder, are printed and swallowed.
     */
    private static void deleteExistingArchives(final File ziproot) {
        try {
            ziproot.delete();
            File dir = ziproot.getParentFile();
            File files[] = dir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getAbsolutePath().startsWith(ziproot.getAbsolutePath() + ".");
                }
            });
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the files written, in order, across all volumes, also after a cancel. The first
     * volume uses zipfile itself and later ones get numbered names. Directories in the list are
     * skipped, so only files become entries. An empty list creates no archive, after any old ones
     * have been deleted.
     */
    public static List zipFilesInSplits(File zipfile, boolean maintainfilestructure, String basePath, List files, boolean filtername, String filepathslash, int compressionlevel, Cancellable cancelled, long maxSizeBytes, boolean wait) throws Exception {

        String sepBackup = System.getProperty("file.separator");
        Vector addedFilesVector = new Vector();
        String path, modFilePath;
        int i2;
        byte[] w;
        int filesindex = 0;
        int splitnum = 0;

        deleteExistingArchives(zipfile);

        // Number of finished volumes tracked in toDelete at which writing pauses when wait is set.
        int startAt = 5;
        List toDelete = new ArrayList();
        while (filesindex < files.size() && (cancelled == null || !cancelled.isCancelled())) {
            // With wait set, before each new volume: while five or more finished volumes are
            // tracked, the oldest is polled every 500 ms. It is dropped from the list once it no
            // longer exists on disk, so volumes can be consumed while later ones are made.
            while (wait && startAt <= toDelete.size() && (cancelled == null || !cancelled.isCancelled())) {
                FileEntry fe = (FileEntry) toDelete.get(0);
                File check = new File(fe.getPath());
                if (check.exists()) {
                    Thread.sleep(500);
                    continue;
                } else {
                    toDelete.remove(0);
                }
            }
            // Volume 0 keeps the given name; each later one is derived from the previous name,
            // e.g. a.zip, then a.zip.1, then a.zip.2.
            if (splitnum != 0) {
                zipfile = new File(nextVersionName(zipfile.getAbsolutePath()));
            }
            if (zipfile.exists()) {
                if (!zipfile.delete()) {
                    throw new Exception("An existing zip file " + zipfile + " is in the way and can not be deleted.  Perhaps another zip process running?");
                }
            }
            BufferedOutputStream zipdestf = new BufferedOutputStream(new FileOutputStream(zipfile));
            ZipOutputStream zipdest = new ZipOutputStream(zipdestf);
            zipdest.setLevel(compressionlevel);
            // The cap is checked against the volume's length on disk, which leaves out bytes still
            // held in the stream buffers, so it is approximate.
            while (filesindex < files.size() && zipfile.length() < maxSizeBytes && (cancelled == null || !cancelled.isCancelled())) {
                File tmp = (File) files.get(filesindex);
                // Starts a new volume when the uncompressed source size would push the volume past
                // the cap. The length() > 0 test lets a file larger than the cap still go alone
                // into an empty volume, e.g. a 15 MB file under a 10 MB cap.
                if (zipfile.length() > 0 && tmp.length() + zipfile.length() > maxSizeBytes) {

                    break;
                }
                if (tmp.isDirectory()) {
                    filesindex++;
                    continue;
                }
                addedFilesVector.addElement(tmp);
                modFilePath = tmp.getAbsolutePath();
                // Without structure only the part after the last separator is kept as the entry
                // name.
                if (!maintainfilestructure) {
                    i2 = modFilePath.lastIndexOf(sepBackup) + 1;
                    modFilePath = modFilePath.substring(i2, modFilePath.length());
                } else {
                    // On Windows with no base path the first two characters (the drive, as in C:)
                    // are dropped; otherwise basePath.length() characters are. Separators then
                    // become '/', e.g. C:\data\a.txt with base C:\data gives \a.txt, then /a.txt.
                    if (sepBackup.compareTo("\\") == 0) {
                        if (basePath.equals("") || basePath.equals("\\")) {
                            modFilePath = modFilePath.substring(2, modFilePath.length());
                        } else {
                            modFilePath = modFilePath.substring(basePath.length(), modFilePath.length());
                        }
                        modFilePath = modFilePath.replace(sepBackup.charAt(0), '/');
                    } else if (sepBackup.compareTo("/") == 0) {
                        // On Unix the absolute form of basePath is cut off by length, e.g.
                        // /data/sub/a.txt with base /data gives /sub/a.txt.
                        if (!basePath.equals("")) {
                            modFilePath = modFilePath.substring(new File(basePath).getAbsolutePath().length(), modFilePath.length());
                        }
                    }
                }
                // One leading slash is dropped so names are relative, e.g. /sub/a.txt becomes
                // sub/a.txt.
                if (modFilePath.startsWith("/")) {
                    modFilePath = modFilePath.substring(1, modFilePath.length());
                }
                // Only the last path component is sanitized; for a name with no folders
                // lastIndexOf gives -1, so pathOnly is empty and nameOnly is the whole name.
                if (filtername) {
                    String nameOnly = modFilePath.substring(modFilePath.lastIndexOf("/") + 1);
                    String pathOnly = modFilePath.substring(0, modFilePath.lastIndexOf("/") + 1);
                    nameOnly = sanitizeFileName(nameOnly);
                    modFilePath = pathOnly + nameOnly;
                }

                // Entry names use the separator the caller asks for; any value other than a
                // backslash gives forward slashes.
                if (filepathslash.equals("\\")) {
                    path = modFilePath.replace('/', '\\');
                } else {

                    path = modFilePath.replace('\\', '/');
                }

                ZipEntry entry = new ZipEntry(path);
                entry.setTime(tmp.lastModified());
                // Only the entry for list index 0 gets the comment, so it appears in the first
                // volume only, and in none when index 0 is a directory.
                if (filesindex == 0) {
                    entry.setComment("FileCatalyst archive");
                }

                // A read failure is printed and thrown, after the finally block has closed the
                // entry. Cancelling mid-file stops the copy and leaves that entry truncated.
                BufferedInputStream origin1 = null;
                try {
                    origin1 = new BufferedInputStream(new FileInputStream(tmp));
                    zipdest.putNextEntry(entry);
                    i2 = 0;
                    w = new byte[2048];
                    while ((i2 = origin1.read(w)) != -1 && (cancelled == null || !cancelled.isCancelled())) {
                        zipdest.write(w, 0, i2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    if (origin1 != null) {
                        origin1.close();
                    }
                    zipdest.closeEntry();
                }
                filesindex++;
            }
            // finish writes the central directory; the length is read only after both closes, so
            // the recorded size matches the finished file.
            splitnum++;
            try {
                zipdest.finish();
                zipdest.close();
            } catch (Exception e) {
                throw e;
            }
            zipdestf.close();
            // Size and modified time are kept so a cancel below removes only volumes unchanged
            // since they were written.
            toDelete.add(new FileEntry(zipfile.getAbsolutePath(), zipfile.length(), zipfile.lastModified(), FileEntry.KIND_FILE));

        }
        // On cancel, tracked volumes that still exist with their recorded time and size are
        // deleted; those already dropped from the list while waiting are not touched.
        if (cancelled != null && cancelled.isCancelled()) {
            for (int ii = 0; ii < toDelete.size(); ii++) {
                FileEntry fe = (FileEntry) toDelete.get(ii);
                File f1 = new File(fe.getPath());
                if (f1.exists() && f1.lastModified() == fe.getModifiedTime() && f1.length() == fe.getSize()) {
                    f1.delete();
                }
            }
        }
        return addedFilesVector;

    }

    /**
     * Reads the archive's central directory and returns every entry name in stored order,
     * directory entries included.
     */
    public static Vector listZipEntries(File archive) throws Exception {
        Vector names = new Vector();
        ZipFile zipFile = new ZipFile(archive);
        Enumeration entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            names.addElement(entry.getName());
        }
        zipFile.close();
        return names;
    }

    /**
     * Extracts file entries under unzipdir and returns the created files. Directory entries are
     * skipped; folders come from the parents of file entries instead. An entry resolving outside
     * unzipdir throws IOException, and files extracted before it stay in place.
     */
    public static Vector unzip(File zipname, String unzipdir) throws Exception {
        Vector extractedfiles = new Vector();
        String sepBackup = System.getProperty("file.separator");
        BufferedOutputStream dest;
        BufferedInputStream zipsrc = new BufferedInputStream(new FileInputStream(zipname));
        ZipInputStream zis = new ZipInputStream(zipsrc);
        ZipEntry entry;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                // The trailing separator is added here for building the folder path and stripped
                // again below, on every entry.
                if (!unzipdir.endsWith((sepBackup)))
                    unzipdir = unzipdir + sepBackup;
                if (entry.isDirectory()) {
                } else {
                    String name = entry.getName();

                    // Either separator in the entry name is turned into the local one.
                    if (sepBackup.compareTo("\\") == 0) {
                        name = name.replace('/', sepBackup.charAt(0));
                    }
                    if (sepBackup.compareTo("/") == 0) {
                        name = name.replace('\\', sepBackup.charAt(0));
                    }
                    // reject entries that would be written outside unzipdir
                    String targetDir = new File(unzipdir).getCanonicalPath();
                    if (!targetDir.endsWith(sepBackup)) {
                        targetDir = targetDir + sepBackup;
                    }
                    // Canonical paths resolve .. and links: with unzipdir /out, an entry ../x
                    // resolves to /x, which does not start with /out/, so it is rejected.
                    if (!new File(unzipdir, name).getCanonicalPath().startsWith(targetDir)) {
                        throw new IOException("Zip entry is outside of the target dir: " + entry.getName());
                    }
                    String addToDir = "";
                    if (name.lastIndexOf(sepBackup) != -1) {
                        addToDir = name.substring(0, name.lastIndexOf(sepBackup));
                    }
                    // mkdirs also creates unzipdir itself if it is missing.
                    new File(unzipdir + addToDir).mkdirs();
                    while (unzipdir.endsWith(sepBackup)) {
                        unzipdir = unzipdir.substring(0, unzipdir.length() - 1);
                    }
                    while (name.startsWith(sepBackup)) {
                        name = name.substring(1, name.length());
                    }

                    int bytesRead;
                    File f = new File(unzipdir + sepBackup + name);
                    dest = new BufferedOutputStream(new FileOutputStream(f));
                    entry.getSize();

                    byte[] w = new byte[2048];
                    while ((bytesRead = zis.read(w)) != -1) {
                        dest.write(w, 0, bytesRead);
                    }
                    dest.close();
                    zis.closeEntry();
                    // The time is set after the stream is closed, so no later write changes it.
                    f.setLastModified(entry.getTime());
                    extractedfiles.add(f);
                }
            }
        } finally {
            zis.close();
        }
        return extractedfiles;
    }

    /**
     * Utility call to replace accented, or other special characters with their
     * non-accented equivalent.
     *
     * @param name The name to sanitize
     * @return The sanitized name
     */
    static String sanitizeFileName(String name) {
        // Works on a char copy, so the length never changes. Characters outside the listed ranges
        // are kept as they are. Quotes, hyphen and comma become spaces, and slashes become
        // underscores, so the name cannot add path levels.
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 0xe0 && chars[i] <= 0xe5) chars[i] = 'a';
            else if (chars[i] >= 0xe8 && chars[i] <= 0xeb) chars[i] = 'e';
            else if (chars[i] >= 0xc0 && chars[i] <= 0xc6) chars[i] = 'A';
            else if (chars[i] >= 0xc8 && chars[i] <= 0xcb) chars[i] = 'E';
            else if (chars[i] == 0xe7) chars[i] = 'c';
            else if (chars[i] == 0xc7) chars[i] = 'C';
            else if (chars[i] >= 0xd2 && chars[i] <= 0xd6) chars[i] = 'O';
            else if (chars[i] >= 0xf2 && chars[i] <= 0xf6) chars[i] = 'o';
            else if (chars[i] >= 0xcc && chars[i] <= 0xcf) chars[i] = 'I';
            else if (chars[i] >= 0xec && chars[i] <= 0xef) chars[i] = 'i';
            else if (chars[i] >= 0xd9 && chars[i] <= 0xdc) chars[i] = 'U';
            else if (chars[i] >= 0xf9 && chars[i] <= 0xfc) chars[i] = 'u';
            else if (chars[i] == '\"' || chars[i] == '\'' || chars[i] == '-' || chars[i] == ',') chars[i] = ' ';
            else if (chars[i] == '\\' || chars[i] == '/') chars[i] = '_';
        }
        return new String(chars);

    }

    /**
     * Compresses into targetFilePath plus .gzip, then deletes the source and renames the
     * compressed file to the source path. The result therefore ends up at srcFilePath. Delete and
     * rename results are not checked.
     */
    public static void gzipFile(String srcFilePath, String targetFilePath) throws IOException {
        FileInputStream in = new FileInputStream(srcFilePath);
        GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(targetFilePath + ".gzip"));
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        in.close();
        out.finish();
        out.close();

        File original = new File(srcFilePath);
        original.delete();
        (new File(targetFilePath + ".gzip")).renameTo(original);
    }

    /**
     * Decompresses into decompressedFile plus .gzip, then deletes compressedFile and renames the
     * output to that path, so the plain data takes the compressed file's place.
     */
    public static void gunzipFile(String compressedFile, String decompressedFile) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new FileInputStream(compressedFile));
        String tmpName = decompressedFile + ".gzip";
        OutputStream out = new FileOutputStream(tmpName);
        byte[] buf = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
        File original = new File(compressedFile);
        original.delete();
        (new File(tmpName)).renameTo(original);
    }

    /**
     * Throws IllegalArgumentException unless dirToZipPath is a directory; the archive uses the
     * default compression level.
     */
    public static void zipDirectory(String zipPath, String dirToZipPath) throws IllegalArgumentException, IOException {
        File dirToZip = new File(dirToZipPath);

        if (!dirToZip.isDirectory()) {
            throw new IllegalArgumentException("dir (" + dirToZipPath + ") is not a directory.");
        }

        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipPath));

        addDirectoryToZip(dirToZip, zos);

        zos.close();
    }

    /**
     * Recurses depth-first, and only files become entries, each named by its absolute path, so
     * empty folders are not stored.
     */
    private static void addDirectoryToZip(File dir, ZipOutputStream zos) throws IOException {
        File[] files = dir.listFiles();
        byte[] buf = new byte[1024];
        int len;
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                addDirectoryToZip(files[i], zos);
                continue;
            }

            FileInputStream in = new FileInputStream(files[i].getAbsolutePath());

            zos.putNextEntry(new ZipEntry(files[i].getAbsolutePath()));

            while ((len = in.read(buf)) > 0) {
                zos.write(buf, 0, len);
            }

            zos.closeEntry();

            in.close();
        }
    }

    /**
     * Bumps a numeric suffix after the last dot, or appends .1 when there is none: a.zip gives
     * a.zip.1 and a.zip.1 gives a.zip.2. A non-numeric suffix counts as version 0, so the whole
     * name is kept.
     */
    public static String nextVersionName(String name) {
        int curver = 0;
        String ret = name;
        String sub = name.substring(name.lastIndexOf(".") + 1);
        try {
            curver = Integer.parseInt(sub);
        } catch (Exception e) {
        }
        curver++;
        if (curver > 1) {
            ret = name.substring(0, name.lastIndexOf("."));
        }
        return ret + "." + curver;
    }

    /**
     * Sample run that zips a folder into volumes capped at 1024 * 10000 = 10,240,000 bytes.
     */
    public static void main(String[] args) throws Exception {
        String dir = "c:/testing";
        ZipUtil.zipFiles(new File("c:/temp/test.zip"), true, dir, FileUtils.listAllFiles(new File(dir)), false, "/", 9, null, 1024L * 10000L);

    }

}//zip utility class
