/*
 * Answers questions about the running platform from Java system properties: the operating system
 * and its version, the JVM vendor and Java version, where user folders live, and how much heap is
 * left. detectOs runs lazily and caches its result in the static osId and osName, which the OS
 * checks read through getOsId. On Windows XP or later, folder lookups call the reg tool through
 * runRegistryQuery. When the registry gives no answer, or the path it names does not exist, they
 * guess localized folder names under user.home instead. The class can also start external helpers:
 * the Open With dialog and a browser.
 */
package unlimited.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Provider;
import java.util.Vector;

public class SystemInfo {
    /**
     * Name of system os.name property in running under Windows
     */
    private static final String WINDOWS_OS_NAME="Windows";

    /**
     * Command to invoke browser. The default system browser will be
     * started with the specified URL as a parameter.
     */
    private static final String RUNDLL32_COMMAND="rundll32";

    /**
     * Argument to Windows RUNDLL32 command to invoke default browser.
     */
    private static final String URL_DLL_HANDLER="url.dll,FileProtocolHandler";

    /**
     * Command to send remote instruction to running browser process.
     */
    private static final String NETSCAPE_COMMAND="netscape";

    /**
     * Argument to netscape process to send remote command.
     */
    private static final String NETSCAPE_REMOTE_ARGS="-remote openURL";

    /**
     * Used if operating system is Windows based OS. Better use isWindows() or
     * isWindowsNT() instead!
     * @see #getOsId
     */
    public static final int OS_WINDOWS = 0;
    /**
     * The OS ids are only ever compared with ==, so their numeric values carry no order.
     */
    public static final int OS_LINUX = 1;
    public static final int OS_SOLARIS = 2;
    public static final int OS_MAC = 3;
    public static final int OS_OTHER = 4;
    public static final int OS_AIX = 5;

    /**
     * Selectors for getFolder; any other value makes it return the empty string.
     */
    public static final int FOLDER_DESKTOP = 0;
    public static final int FOLDER_HOME = 1;
    public static final int FOLDER_SEPARATOR = 2;
    public static final int FOLDER_DOCUMENTS = 3;
    public static final int FOLDER_NETHOOD = 4;

    /**
     * OS_UNKNOWN in osId is what tells detectOs it has not yet found a match.
     */
    public static final int OS_UNKNOWN = -1;
    /**
     * Shared static cache filled by detectOs; osName holds the lower-cased os.name and stays null
     * until detection has run.
     */
    private static int osId = OS_UNKNOWN;
    private static String osName;

    public static boolean isWindows() {
        return getOsId() == OS_WINDOWS;
    }

    public static boolean isLinux() {
        return getOsId() == OS_LINUX;
    }

    public static boolean isSolaris() {
        return getOsId() == OS_SOLARIS;
    }

    public static boolean isMac() {
        return getOsId() == OS_MAC;
    }

    public static boolean isAix() {
        return getOsId() == OS_AIX;
    }

    public static boolean isOtherOs() {
        return getOsId() == OS_OTHER;
    }

    /**
     * Requires os.name to equal "Windows NT" exactly and case-sensitively, unlike detectOs, which
     * lower-cases the name and searches inside it; a name such as "Windows XP" fails.
     */
    public static boolean isWindowsNT() {
        return isWindows() && System.getProperty("os.name").equals("Windows NT");
    }

    public static boolean isWindowsVista() {
        return isWindows() && System.getProperty("os.name").equals("Windows Vista");
    }

    public static boolean isWindows7() {
        return isWindows() && System.getProperty("os.name").equals("Windows 7");
    }

    /**
     * Each getter runs detectOs first, so a caller never reads the cache before it is filled.
     */
    public static int getOsId() {
        detectOs();
        return osId;
    }

    public static String getOsName() {
        detectOs();
        return osName;
    }

    /**
     * Searches the lower-cased os.name for substrings in a fixed order, and the first hit wins:
     * "Mac OS X" becomes "mac os x", misses windows, linux, solaris and sunos, and matches mac. If
     * nothing matches, osId stays OS_UNKNOWN and the next call repeats the lookup.
     */
    private static void detectOs() {
        if (osId == OS_UNKNOWN) {
            osName = System.getProperty("os.name").toLowerCase();
            if (osName.indexOf("windows") != -1) {
                osId = OS_WINDOWS;
            } else if (osName.indexOf("linux") != -1) {
                osId = OS_LINUX;
            } else if ((osName.indexOf("solaris") != -1) || (osName.indexOf("sunos") != -1)) {
                osId = OS_SOLARIS;
            } else if (osName.indexOf("mac") != -1) {
                osId = OS_MAC;
            } else if (osName.indexOf("aix") != -1) {
                osId = OS_AIX;
            }
        }
    }

    /**
     * Maps a FOLDER_ selector to a path or separator, and leaves the empty string for any case no
     * branch covers. Example: FOLDER_DESKTOP on a Mac gives user.home plus "/Desktop", while on
     * Linux, Solaris or AIX no desktop branch matches and the result stays empty.
     */
    public static String getFolder(int folder) {
        String result = "";
        if (folder == FOLDER_DESKTOP) {
            if (isWindows() && isWindowsNT()) {
                result = getDesktopPath();
            } else if (isWindows()) {
                result = getDesktopPath();
            } else if (isMac()) {
                result = System.getProperty("user.home") + "/Desktop";
            } else if (isOtherOs()) {
                result = System.getProperty("user.home");
            }
        } else if (folder == FOLDER_HOME) {
            // Only an os.name of exactly "Windows NT" uses the profile root derived from user.dir;
            // every other system, including other Windows names, gets user.home.
            if (isWindowsNT()) {
                result = getUserProfileRoot();
            } else {
                result = System.getProperty("user.home");
            }
        } else if (folder == FOLDER_SEPARATOR) {
            // Windows gets a backslash and Mac or other-OS ids get a slash; any other id leaves
            // the empty string.
            if (isWindows()) {
                result = "\\";
            }
            if ((isMac()) || (isOtherOs())) {
                result = "/";
            }
        } else if (folder == FOLDER_DOCUMENTS) {
            result = getMyDocumentsPath();
        } else if (folder == FOLDER_NETHOOD) {
            result = getNetHoodPath();
        }
        return result;
    }

    public static String getUserProfileRoot() {
        String userPath = System.getProperty("user.dir");
        String userName = System.getProperty("user.name");
        if (userPath.lastIndexOf(userName) == -1) { // started outside the profile
            return System.getProperty("user.home");
        }
        return (userPath.substring(0, userPath.lastIndexOf(userName) + userName.length()));
    }

    public static String getNetHoodPath() {
        String netHoodPath = "";
        File f = null;

        // Pre-XP Windows and non-Windows systems go straight to NetHood under user.home. On XP or
        // later, the registry answer is used only if that path exists.
        if (isWindowsXPOrLater()) {
            try {
                netHoodPath = queryNetHoodRegistry();
                f = new File(netHoodPath);
                if (f.exists()) {
                    return (netHoodPath);
                }
            } catch (Exception ex) {
                // Any failure while querying, including an empty reg result, drops to the
                // user.home fallback below.
                netHoodPath = "";
            }
        } else {
            return getUserHome() + "\\NetHood";
        }

        return getUserHome() + "\\NetHood";
    }

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * Runs "reg query" for the Nethood value under the current user's Shell Folders key. It
     * returns the last element of TextUtils.splitString's result for the "REG_SZ" marker, trimmed.
     */
    public static String queryNetHoodRegistry() {
        String result = "";
        Vector cmdParts = new Vector();

        cmdParts.addElement("reg");
        cmdParts.addElement("query");
        cmdParts.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        cmdParts.addElement("/v");
        cmdParts.addElement("Nethood");

        Vector resultLines = TextUtils.splitString(runRegistryQuery(cmdParts), "REG_SZ", true);
        // elementAt(size() - 1) throws ArrayIndexOutOfBoundsException when the Vector is empty;
        // the folder getters catch this and fall back.
        result = resultLines.elementAt(resultLines.size() - 1).toString().trim();

        return (result);
    }

    /**
     * Uses the registry Desktop value on XP or later if that folder exists. Otherwise it probes
     * localized desktop names under user.home and returns the first that exists, or the empty
     * string when none do.
     */
    public static String getDesktopPath() {
        File f = null;
        int c = 0;
        //name variants of desktop folder
        String[] variants = new String[]{"Desktop", "Escritorio", "Mon bureau", "\u00ef\u00bf\u00bdrea de trabalho"};
        String desktopPath = "";

        //se estiver em xp
        if (isWindowsXPOrLater()) {
            try {
                //query reg
                desktopPath = queryDesktopRegistry();
                f = new File(desktopPath);

                if (f.exists()) {
                    return desktopPath;
                }
            } catch (Exception ex) {
                // A failed query leaves desktopPath empty, so the probe loop below decides the
                // result.
                desktopPath = "";
            }
        }
        // fall back to the localized folder names under the user home
        for (c = 0; c < variants.length; c++) {
            // Candidates are joined with a backslash, the Windows path separator.
            String candidate = System.getProperty("user.home") + "\\" + variants[c];
            f = new File(candidate);
            if (f.exists()) {
                desktopPath = candidate;
                break;
            }
        }
        return desktopPath;
    }

    /**
     * Opens the Windows Open With dialog for filename through rundll32. It returns true only if
     * the process exits with code 0; any exception, including an interrupt while waiting, gives
     * false.
     */
    public static boolean openAsDialog(String filename) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("rundll32 shell32.dll,OpenAs_RunDLL " + filename);
            if (p.waitFor() == 0) {
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            // The process's three streams are closed in every outcome so their pipes are released;
            // errors while closing are ignored.
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Display a file in the system browser. If you want to display a
     * file, you must include the absolute path name.
     *
     * @param url the file's url (the url must start with either "http://"
     * or "file://").
     */
    private static boolean openBrowser(String url) {
        boolean windows = isWindows();
        String cmd = null;
        try {
            if (windows) {
                // On Windows the URL handler is started but not waited for, so true only means the
                // command was launched.
                cmd = RUNDLL32_COMMAND + " " + URL_DLL_HANDLER + " " + url;
                Process p = null;
                try {
                    p = Runtime.getRuntime().exec(cmd);
                } finally {
                    if (p != null) {
                        try {
                            p.getErrorStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p.getInputStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p.getOutputStream().close();
                        } catch (Exception e) {
                        }
                    }
                }
            } else {
                // Under Unix, Netscape has to be running for the "-remote"
                // command to work.  So, we try sending the command and
                // check for an exit value.  If the exit command is 0,
                // it worked, otherwise we need to start the browser.
                cmd = NETSCAPE_COMMAND + " " + NETSCAPE_REMOTE_ARGS + "(" +
                        url + ")";
                Process p = null;
                Process p2 = null;
                try {
                    // The exit code of the remote command decides whether a second, standalone
                    // browser process p2 is started; the finally block closes the streams of both
                    // processes.
                    p = Runtime.getRuntime().exec(cmd);
                    try {
                        // wait for exit code -- if it's 0, command worked,
                        // otherwise we need to start the browser up.
                        if (p.waitFor() != 0) {
                            // command failed, start up browser
                            cmd = NETSCAPE_COMMAND + " " + url;
                            p2 = Runtime.getRuntime().exec(cmd);
                        }
                    } catch (InterruptedException x) {
                        System.err.println("Error bringing up browser, cmd='" + cmd + "'");
                        System.err.println("Caught: " + x);
                        return false;
                    }
                } finally {
                    if (p != null) {
                        try {
                            p.getErrorStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p.getInputStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p.getOutputStream().close();
                        } catch (Exception e) {
                        }
                    }
                    if (p2 != null) {
                        try {
                            p2.getErrorStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p2.getInputStream().close();
                        } catch (Exception e) {
                        }
                        try {
                            p2.getOutputStream().close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (IOException x) {
            // couldn't exec browser
            System.err.println("Could not invoke browser, command=" + cmd);
            // cmd holds the command built last, so the message names the one that failed to start.
            System.err.println("Caught: " + x);
            return false;
        }
        return true;
    }

    /**
     * Same lookup as getDesktopPath, but it reads the registry Personal value and probes nine
     * localized My Documents spellings in order, several of them in two capitalizations.
     */
    public static String getMyDocumentsPath() {
        File f = null;
        int c = 0;
        //name variants of My Documents folder
        String[] variants = new String[]{"My Documents", "Mis Documentos",
                "Mis documentos", "Eigene Dateien",
                "Eigene dateien", "Mes Documents",
                "Mes documents", "Meus documentos",
                "Meus Documentos"};
        String docsPath = "";

        //se estiver em xp
        if (isWindowsXPOrLater()) {
            try {
                //query reg
                docsPath = queryPersonalRegistry();
                f = new File(docsPath);

                if (f.exists()) {
                    return docsPath;
                }
            } catch (Exception ex) {
                docsPath = "";
            }
        }
        // fall back to the localized folder names under the user home
        for (c = 0; c < variants.length; c++) {
            String candidate = System.getProperty("user.home") + "\\" + variants[c];
            f = new File(candidate);
            if (f.exists()) {
                docsPath = candidate;
                break;
            }
        }
        return docsPath;
    }

    /**
     * Same reg query as queryNetHoodRegistry, reading the Personal value instead, with the same
     * empty-result behaviour.
     */
    public static String queryPersonalRegistry() {
        String result = "";
        Vector cmdParts = new Vector();

        cmdParts.addElement("reg");
        cmdParts.addElement("query");
        cmdParts.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        cmdParts.addElement("/v");
        cmdParts.addElement("Personal");

        Vector resultLines = TextUtils.splitString(runRegistryQuery(cmdParts), "REG_SZ", true);
        result = resultLines.elementAt(resultLines.size() - 1).toString().trim();

        return (result);
    }

    /**
     * Both checks go through isWindowsNT, so they hold only when os.name is exactly "Windows NT"
     * and os.version equals the given string exactly.
     */
    public static boolean isWindows2000() {
        return isWindowsNT() && System.getProperty("os.version").equals("5.0");
    }

    public static boolean isWindowsNT4() {
        return isWindowsNT() && System.getProperty("os.version").equals("4.0");
    }

    public static boolean isWindowsXPOrLater() {
        // This compares the parts as numbers: 5.1, 6.1 and 10.0 pass, 5.0 fails.
        return isWindows() && isOsVersionAtLeast("5.1");
    }

    public static String queryDesktopRegistry() {
        String result = "";
        Vector cmdParts = new Vector();

        cmdParts.addElement("reg");
        cmdParts.addElement("query");
        cmdParts.addElement("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders");
        cmdParts.addElement("/v");
        cmdParts.addElement("Desktop");

        Vector resultLines = TextUtils.splitString(runRegistryQuery(cmdParts), "REG_SZ", true);
        result = resultLines.elementAt(resultLines.size() - 1).toString().trim();

        return (result);
    }

    /**
     * Copies the parts into a String[] so that exec passes each one as a single argument; this
     * keeps the key path containing "Shell Folders" whole, where exec(String) would split it at
     * the space. It reads the tool's standard output to end of stream and joins the lines with
     * "\n".
     */
    private static String runRegistryQuery(Vector cmdParts) {
        String[] cmdArray = new String[cmdParts.size()];
        for (int c = 0; c < cmdParts.size(); c++) {
            cmdArray[c] = (String) cmdParts.elementAt(c);
        }
        String result = "";
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(cmdArray);
            InputStream is = p.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = "";
            while ((line = reader.readLine()) != null) {
                result = result + line + "\n";
            }
        } catch (Exception e) {
            // On any failure it prints "Error" and returns whatever output was read so far,
            // possibly the empty string.
            System.out.println("Error");
            return (result);
        } finally {
            if (p != null) {
                try {
                    p.getErrorStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    p.getOutputStream().close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

//VIRTUAL MACHINES

    public static boolean isSunJvm() {
        // Case-sensitive match on "Sun" in java.vendor, so a vendor string such as "Sun
        // Microsystems Inc." passes.
        return System.getProperty("java.vendor").indexOf("Sun") != -1;
    }

    public static boolean isIbmJvm() {
        // AIX counts as IBM whatever the vendor string says; otherwise java.vendor is searched
        // case-insensitively.
        return ((isAix()) || (System.getProperty("java.vendor").toLowerCase().indexOf("ibm") != -1));
    }

    public static boolean isGnuJvm() {
        return (System.getProperty("java.vendor").toLowerCase().indexOf("free software foundation") != -1);
    }

    /**
     * Loads a provider class by name through reflection, so this class compiles and loads without
     * those vendor classes on the classpath. Vendors are checked in the order Sun, IBM, GNU, and
     * Sun's class is also the default for any other vendor. Any Throwable, such as a missing
     * class, is printed and null is returned.
     */
    public static Provider createSecurityProvider() {
        Provider newSecurityProvider = null;
        if (isSunJvm() == true) {
            try {
                newSecurityProvider = (Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").getConstructor().newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (isIbmJvm()) {
            try {
                newSecurityProvider = (Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").getConstructor().newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else if (isGnuJvm()) {
            try {
                newSecurityProvider = (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").getConstructor().newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            try {
                newSecurityProvider = (Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").getConstructor().newInstance();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return newSecurityProvider;
    }

    //considers only Sun and IBM JVMs and Mac OS X 10.2 or later,
    //returns false for everything else
    public static boolean isJavaAbove13() {
        return isJavaAbove13OnVendors();
    }

    /**
     * Matches "1.4" anywhere in java.version, so "1.4.2_19" passes.
     */
    public static boolean isJava14() {
        return getJavaVersion().indexOf("1.4") != -1;
    }

    public static boolean isJavaAbove13OnVendors() {
        // String.compareTo is lexicographic, so versions compare character by character.
        // "1.6.0_26" against "1.3" first differs at the third character, where '6' is above '3',
        // giving a positive result. "1.3.1" also counts as above "1.3", because it starts with
        // "1.3" and is longer.
        if ((isSunJvm() || isMacOsX10_2OrLater() || isIbmJvm()) && getJavaVersion().compareTo("1.3") > 0) {
            return true;
        }

        return false;
    }

    public static boolean isJavaAbove14() {
        if ((isSunJvm() || isMacOsX10_2OrLater() || isIbmJvm()) && getJavaVersion().compareTo("1.4") > 0) {
            return true;
        }
        return false;
    }

    public static boolean isJavaAbove15() {
        if ((isSunJvm() || isMacOsX10_2OrLater() || isIbmJvm()) && getJavaVersion().compareTo("1.5") > 0) {
            return true;
        }
        return false;
    }

    public static boolean isJavaAbove16() {
        if ((isSunJvm() || isMacOsX10_2OrLater() || isIbmJvm()) && getJavaVersion().compareTo("1.6") > 0) {
            return true;
        }
        return false;
    }

    public static boolean isJavaAbove1_6_0_10() {
        // Same lexicographic test: "1.6.0_20" passes because '2' is above '1' at the first
        // difference, and "1.7.0" passes at '7'.
        if ((isSunJvm() || isMacOsX10_2OrLater() || isIbmJvm()) && getJavaVersion().compareTo("1.6.0_10") > 0) {
            return true;
        }
        return false;
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

//BEGIN APPLE TOOLS

    public static boolean isClassicMac() {
        // True on a Mac whose description lacks "OS X".
        return ((!isMacOsX() && (isMac())));
    }

    public static boolean isMacOsX() {
        // Looks for "OS X" in the joined name, version and arch string; the search is
        // case-sensitive.
        return ((isMac()) && (getOsDescription().indexOf("OS X") != -1));
    }

    public static boolean isMacOsX10_5OrLater() {
        // os.version is compared part by part as numbers: 10.6.8, 10.15 and a bare 10.5 pass.
        return ((isMacOsX()) && (isOsVersionAtLeast("10.5.0")));
    }

    public static boolean isMacOsX10_4OrLater() {
        return ((isMacOsX()) && (isOsVersionAtLeast("10.4.0")));
    }

    public static boolean isMacOsX10_3OrLater() {
        return ((isMacOsX()) && (isOsVersionAtLeast("10.3.0")));
    }

    public static boolean isMacOsX10_2OrLater() {
        return ((isMacOsX()) && (isOsVersionAtLeast("10.2.0")));
    }

    public static boolean isMacOsX10_1OrLater() {
        return ((isMacOsX()) && (isOsVersionAtLeast("10.1.0")));
    }

    /**
     * True when os.version is at least the given version, compared part by part as numbers.
     */
    public static boolean isOsVersionAtLeast(String version) {
        // os.version is read again on each call, not cached like the OS id.
        return new Version(System.getProperty("os.version")).compareTo(new Version(version)) >= 0;
    }

    public static boolean isAppleJvm() {
        return System.getProperty("java.vendor").indexOf("Apple") != -1;
    }

    public static String getMrjVersion() {
        // Returns null when the mrj.version property is not set.
        return System.getProperty("mrj.version");
    }

//END APPLE TOOLS
//OS TOOLS

    public static String getOsDescription() {
        // Joins os.name, os.version and os.arch with single spaces, in that order.
        return System.getProperty("os.name") + " " +
                System.getProperty("os.version") + " " +
                System.getProperty("os.arch");
    }

//MEMORY TOOLS

    public static long getUnallocatedMemory() {
        // Maximum minus current heap size: how much further the heap may still grow, not counting
        // free space inside the current heap. When there is no limit, Runtime.maxMemory reports
        // Long.MAX_VALUE and the result is very large.
        return getMaxMemory() - getTotalMemory();
    }

    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }
}
