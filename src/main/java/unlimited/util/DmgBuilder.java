/*
 * Builds a macOS disk image from a list of files by running system tools. createDmg first copies
 * each file with ditto into a scratch folder under the output directory, keeping each path
 * relative to basePath. On 10.3.0 or later, hdiutil then builds the image from that folder in one
 * call. Older systems take a manual route: create a blank image, format it with newfs_hfs, mount
 * it, copy the folder in, and convert it to a compressed image. Each external step goes through
 * runCommand or runCommandOutput, and the scratch folder is removed with deleteRecursively on
 * failure and at the end.
 */
package unlimited.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import unlimited.fc.client.api.Cancellable;

public class DmgBuilder {

    /**
     * Same as the five-argument form with no cancellation check, so only a failed copy or a failed
     * build stops it.
     */
    public static File createDmg(List files, String dmgName, String outPath, String basePath) throws Exception {
        return createDmg(files, dmgName, outPath, basePath, null);
    }

    /**
     * Returns the File for outPath/dmgName. A failed copy or a failed image build deletes the
     * scratch folder and throws. A cancel skips the build, logs it and still returns that File,
     * which may then not exist. The cancellable is polled before each copy and again before and
     * after the build.
     */
    public static File createDmg(List files, String dmgName, String outPath, String basePath, Cancellable cancelled) throws Exception {
        File dmg = new File(outPath, dmgName);
        // Scratch folder named dmgdir inside outPath; the mkdir result is not checked, so a folder
        // already there is reused as it stands.
        File tmpDir = new File(outPath, "dmgdir");
        tmpDir.mkdir();
        //Iterate through files, for all incoming create tmpDir, preserving structure
        for (int x = 0; x < files.size() && (cancelled == null || !cancelled.isCancelled()); x++) {
            String filename = files.get(x).toString();
            File src = new File(filename);
            // Only the length of basePath is cut off, and the prefix itself is never checked: with
            // basePath "/data/" and file "/data/docs/a.txt" the copy goes to dmgdir/docs/a.txt.
            File dest = new File(tmpDir, filename.substring(basePath.length()));
            // A non-zero ditto exit aborts the whole build before any image exists.
            if (!copyResourceFork(src, dest)) {
                System.out.println("Copy failed");
                deleteRecursively(tmpDir);
                throw new Exception("Error copying file to temporary DMG path");
            } else {
                System.out.println("Copy succeeded");
            }
        }
        boolean ok = false;
        if (cancelled == null || !cancelled.isCancelled()) {
            // On 10.3.0 or later hdiutil builds the image straight from the folder; otherwise
            // createCompressedDmg does it step by step.
            if (isModernMacOs()) {
                ok = createDmgFromFolder(dmg, tmpDir);
            } else {
                ok = createCompressedDmg(dmg, tmpDir);
            }
        }
        // Failure is reported only when not cancelled, because a cancel also leaves ok false; the
        // partial image is deleted along with the scratch folder.
        if (!ok && (cancelled == null || !cancelled.isCancelled())) {
            System.out.println("Dmg failed");
            deleteRecursively(tmpDir);
            dmg.delete();
            throw new Exception("Error creating the DMG file.");
        } else if (cancelled != null && cancelled.isCancelled()) {
            System.out.println("Dmg cancelled");
        } else {
            System.out.println("Dmg succeeded");
        }
        //remove temp dir
        if (!deleteRecursively(tmpDir)) {
            // A failed cleanup is only logged; the image File is still returned.
            System.out.println("Deleteing temp dir failed");
        } else {
            System.out.println("Deleteing temp dir succeeded");
        }

        return dmg;
    }

    /**
     * The version is compared part by part as numbers against "10.3.0".
     */
    private static boolean isModernMacOs() {
        // The result picks between the one-step -srcfolder build and the manual build in
        // createCompressedDmg.
        if (SystemInfo.isOsVersionAtLeast("10.3.0")) {
            return true;
        }
        return false;
    }

    /**
     * Runs du -s on the folder and parses the first whitespace-separated token of its first output
     * line as the size. Any failure yields 0, including no output (readLine returns null and the
     * tokenizer throws) or a non-numeric token. The process is not waited for; its three streams
     * are closed in finally.
     */
    private static long getDirectorySize(File dir) {
        long size = 0;
        Vector cmdVector = new Vector();
        cmdVector.add("/usr/bin/du");
        cmdVector.add("-s");
        cmdVector.add(dir.getAbsolutePath());

        //Turn command into array for exec
        String[] cmdarray = new String[cmdVector.size()];
        for (int i = 0; i < cmdVector.size(); i++) {
            cmdarray[i] = (String) cmdVector.get(i);
        }
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec(cmdarray);
            InputStream is = proc.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringTokenizer st = new StringTokenizer(reader.readLine());
            return Long.parseLong(st.nextToken());
        } catch (Exception e) {
            System.out.println("Error getting size");
            return 0;
        } finally {
            if (proc != null) {
                try {
                    proc.getErrorStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getInputStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getOutputStream().close();
                } catch (Exception ee) {
                }
            }
        }
    }

    /**
     * Manual build for older systems: create a blank image sized from the folder, attach it
     * without mounting, and format its partition as HFS under the image's base name. It then
     * detaches, attaches again to mount, ditto-copies the folder onto the volume, detaches,
     * converts to a compressed UDZO image and moves that over the original. Any failing step
     * returns false, leaving whatever image exists for the caller to delete.
     */
    private static boolean createCompressedDmg(File dmg, File tmpdir) {
        long overheadkb = 1024;
        // Adds 10 percent headroom plus the fixed overhead, with a floor of 9216. A du result of
        // 10000 gives (int)11000.0 + 1024 = 12024; a failed du (0) gives 1024, which is raised to
        // 9216. The total is passed to hdiutil as the -sectors count.
        long roughRequestedSize = (int) (getDirectorySize(tmpdir) * 1.1);
        long size = overheadkb + roughRequestedSize;
        if (size < 9216) size = 9216;

        Vector cmdVector = new Vector();
        cmdVector.add("hdiutil");
        cmdVector.add("create");
        cmdVector.add(dmg.getAbsolutePath());
        // -ov lets hdiutil overwrite an existing file at the image path.
        cmdVector.add("-ov");
        cmdVector.add("-sectors");
        cmdVector.add("" + size);

        if (!runCommand(cmdVector)) {
            System.out.println("Error creating the empty DMG");
            return false;
        }
        System.out.println("Created the empty DMG");
        cmdVector = new Vector();
        cmdVector.add("hdid");
        cmdVector.add("-nomount");
        cmdVector.add(dmg.getAbsolutePath());

        // hdid -nomount attaches the image without mounting it; empty output is treated as
        // failure.
        String output = runCommandOutput(cmdVector);
        if (output.equals("")) return false;

        // The first token of the attach output is kept as the disk to eject later and the fifth as
        // the partition device to format, so this depends on the token order hdid prints.
        StringTokenizer st = new StringTokenizer(output);
        // The volume label is the image file name without its last extension, e.g. Transfer.dmg
        // gives Transfer; a name with no dot makes substring(0, -1) throw.
        String volName = dmg.getName().substring(0, dmg.getName().lastIndexOf("."));
        String disk = st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();
        String partition = st.nextToken();

        cmdVector = new Vector();
        cmdVector.add("/sbin/newfs_hfs");
        cmdVector.add("-v");
        cmdVector.add(volName);
        cmdVector.add(partition);

        if (!runCommand(cmdVector)) {
            System.out.println("Error creating HFS partition");
            return false;
        }
        //eject
        cmdVector = new Vector();
        // Detaching lets the freshly formatted image be attached again, this time mounted.
        cmdVector.add("hdiutil");
        cmdVector.add("eject");
        cmdVector.add(disk);
        if (!runCommand(cmdVector)) {
            System.out.println("Error creating HFS partition");
            return false;
        }

        cmdVector = new Vector();
        // Without -nomount the volume is mounted; only the disk token is kept from this output and
        // the next four are skipped.
        cmdVector.add("hdid");
        cmdVector.add(dmg.getAbsolutePath());

        output = runCommandOutput(cmdVector);
        if (output.equals("")) return false;

        st = new StringTokenizer(output);
        volName = dmg.getName().substring(0, dmg.getName().lastIndexOf("."));
        disk = st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();
        st.nextToken();

        // The mount point is taken to be /Volumes/ plus the label given to newfs_hfs; on copy
        // failure the image is detached before returning false.
        if (!copyResourceFork(tmpdir, new File("/Volumes/" + volName))) {
            System.out.println("Error copying");

            cmdVector = new Vector();
            cmdVector.add("hdiutil");
            cmdVector.add("eject");
            cmdVector.add(disk);
            boolean result = runCommand(cmdVector);
            return false;
        }
        //eject
        cmdVector = new Vector();
        cmdVector.add("hdiutil");
        cmdVector.add("eject");
        cmdVector.add(disk);
        // The detach result is ignored and conversion goes ahead either way.
        boolean result = runCommand(cmdVector);
        //convert to compressed version
        File tempDmg = new File(dmg.getParentFile(), "compressed.dmg");

        // Converts to a zlib-compressed UDZO image at level 9, written to compressed.dmg beside
        // the target and then moved over the original path.
        cmdVector = new Vector();
        cmdVector.add("hdiutil");
        cmdVector.add("convert");
        cmdVector.add(dmg.getAbsolutePath());
        cmdVector.add("-format");
        cmdVector.add("UDZO");
        cmdVector.add("-imagekey");
        cmdVector.add("zlib-level=9");
        cmdVector.add("-o");
        cmdVector.add(tempDmg.getAbsolutePath());
        if (!runCommand(cmdVector)) {
            System.out.println("Couldn't convert the dmg");
            return false;
        }

        String oldpath = dmg.getAbsolutePath();
        // A failed delete is only logged; mv below replaces the file at oldpath anyway.
        result = dmg.delete();
        if (!result) {
            System.out.println("Couldn't delete old dmg");
        }
        //move the compressed image to the original path
        cmdVector = new Vector();
        cmdVector.add("mv");
        cmdVector.add(tempDmg.getAbsolutePath());
        cmdVector.add(oldpath);
        if (!runCommand(cmdVector)) {
            System.out.println("Couldn't rename tmp dmg back to real dmg");
            return false;
        }
        return true;
    }

    /**
     * One hdiutil create call with -srcfolder sizes and fills the image from the folder, and -ov
     * overwrites an existing image. Success means exit code 0.
     */
    private static boolean createDmgFromFolder(File dmg, File tempDir) {
        Vector cmdVector = new Vector();
        cmdVector.add("hdiutil");
        cmdVector.add("create");
        cmdVector.add("-ov");
        cmdVector.add("-srcfolder");
        cmdVector.add(tempDir.getAbsolutePath());
        cmdVector.add(dmg.getAbsolutePath());
        return runCommand(cmdVector);
    }

    /**
     * Runs the command, waits for it, and returns true only when the exit value is 0. An
     * interruption returns false, and an IOException from exec, such as a missing executable, is
     * printed and returns false. Output and error streams are never read, only closed in finally.
     */
    private static boolean runCommand(Vector cmdVector) {
        //Turn command into array for exec
        String[] cmdarray = new String[cmdVector.size()];
        for (int i = 0; i < cmdVector.size(); i++) {
            cmdarray[i] = (String) cmdVector.get(i);
        }
        Process proc = null;
        boolean success = false;
        try {
            //run command
            proc = Runtime.getRuntime().exec(cmdarray);
            try {
                //wait for command to complete
                proc.waitFor();
                int result = proc.exitValue();
                if (result == 0) {
                    success = true;
                }
            } catch (InterruptedException e) {
                success = false;
                return false;
            }
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
            return false;
        } finally {
            if (proc != null) {
                try {
                    proc.getErrorStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getInputStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getOutputStream().close();
                } catch (Exception ee) {
                }
            }
        }
        return success;
    }

    /**
     * Collects standard output line by line, each line followed by a newline, until end of stream;
     * the exit code is never checked. Any exception is logged and whatever was read so far is
     * returned. An empty result thus means no output or a failure before the first line, which
     * callers treat as failure.
     */
    private static String runCommandOutput(Vector cmdVector) {
        //Turn command into array for exec
        String[] cmdarray = new String[cmdVector.size()];
        for (int i = 0; i < cmdVector.size(); i++) {
            cmdarray[i] = (String) cmdVector.get(i);
        }
        String output = "";
        Process proc = null;
        try {
            //run command
            proc = Runtime.getRuntime().exec(cmdarray);
            InputStream is = proc.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output += line + "\n";
            }
        } catch (Exception e) {
            System.out.println("Error");
        } finally {
            if (proc != null) {
                try {
                    proc.getErrorStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getInputStream().close();
                } catch (Exception ee) {
                }
                try {
                    proc.getOutputStream().close();
                } catch (Exception ee) {
                }
            }
        }
        return output;
    }

    /**
     * Copies src to dest with ditto -rsrcFork, keeping resource forks. It serves both single files
     * and a whole folder onto a mounted volume; success is ditto's exit code 0.
     */
    private static boolean copyResourceFork(File src, File dest) {
        Vector cmdVector = new Vector();
        cmdVector.add("ditto");
        cmdVector.add("-rsrcFork");
        cmdVector.add(src.getAbsolutePath());
        cmdVector.add(dest.getAbsolutePath());
        return runCommand(cmdVector);
    }

    /**
     * Deletes children before the directory itself, since File.delete cannot remove a non-empty
     * directory. It keeps going after a failure and returns false if any delete failed; a path
     * that does not exist returns false.
     */
    private static boolean deleteRecursively(File dir) {
        boolean allSuccess = true;
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    allSuccess = false;
                }
            }
            if (!dir.delete()) {
                allSuccess = false;
            }
            return allSuccess;
        }
        return dir.delete();
    }

}
