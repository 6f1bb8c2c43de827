/*
 * Describes a product version as a dotted number string plus stage, build and edition codes, and
 * orders versions. compareTo drives both equals and ordering: it pads the shorter dotted string
 * with zeros, appends stage then build as extra parts, and compares part by part as integers.
 * Edition takes no part in ordering or equality, only in the text toString builds.
 */
package unlimited.util;

import java.io.Serializable;
import java.util.StringTokenizer;

public class Version implements Comparable, Serializable {
    private static final long serialVersionUID = 880856974685975573L;

    public static final int EDITION_EXPRESS = 1;

    public static final int EDITION_ENTERPRISE_FTP = 2;

    public static final int EDITION_ENTERPRISE = 3;

    public static final int STAGE_FC_WEB = 4;

    public static final int STAGE_UNSPECIFIED = 0;

    public static final int STAGE_ALPHA = 1;

    public static final int STAGE_BETA = 2;

    public static final int STAGE_RELEASE = 3;

    // alpha, beta or release
    private int stage = STAGE_RELEASE;

    // build number
    private int build = 1;

    // version
    private String version = "";

    // edition.
    private int edition = EDITION_ENTERPRISE;

    /**
     * Release stage, build 24, edition code 3, which is EDITION_ENTERPRISE.
     */
    public static Version defaultVersion() {
        return new Version("2.8.1", Version.STAGE_RELEASE, 24, 3);
    }

    public Version() {
    }

    public Version(String version) {
        this.version = version;
    }

    public Version(String version, int stage) {
        this(version);
        this.stage = stage;
    }

    public Version(String version, int stage, int build) {
        this(version, stage);
        this.build = build;
    }

    public Version(String version, int stage, int build, int edition) {
        this(version, stage);
        this.build = build;
        this.edition = edition;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getStage() {
        return stage;
    }

    public int getBuild() {
        return build;
    }

    public String getVersion() {
        return version;
    }

    public String toString() {
        String ret = "";

        // An unknown edition code adds no label, so the text then starts with " v".
        if (this.getEdition() == Version.EDITION_ENTERPRISE) {
            ret += "Enterprise";
        } else if (this.getEdition() == Version.EDITION_ENTERPRISE_FTP) {
            ret += "Enterprise (FTP Only)";
        } else if (this.getEdition() == Version.EDITION_EXPRESS) {
            ret += "Express";
        }

        ret += " v" + version;
        if (this.getStage() == Version.STAGE_BETA) {
            ret += " Beta";
        } else if (this.getStage() == Version.STAGE_ALPHA) {
            ret += " Alpha";
        } else if (this.getStage() == Version.STAGE_FC_WEB) {
            ret += " FC Web (4.4.4 build 7)";
        }
        // Build is omitted only for a release with build 1 or lower. defaultVersion gives
        // "Enterprise v2.8.1 Build 24" followed by the text from BuildInfo.getBuildDate in
        // parentheses.
        if ((this.getStage() == Version.STAGE_RELEASE && this.getBuild() > 1)
                || (this.getStage() != Version.STAGE_RELEASE)) {
            ret += " Build " + this.getBuild();
        }

        String version3 = BuildInfo.getBuildDate();
        ret += " (" + version3 + ")";

        return ret;
    }

    public boolean equals(Object o) {
        return (compareTo(o) == 0);
    }

    public int hashCode() {
        // Consistent with equals: equal versions share stage and build, while their text may
        // differ, as "2.8" and "2.8.0" do.
        return 31 * stage + build;
    }

    public int compareTo(Object o) {
        Version other = (Version) o;
        String t1 = version.trim();
        String t2 = other.version.trim();

        StringTokenizer s1 = new StringTokenizer(t1, ".");
        StringTokenizer s2 = new StringTokenizer(t2, ".");

        int c1 = s1.countTokens();
        int c2 = s2.countTokens();
        // Padding equalizes the number of dotted parts so that stage and build line up at the same
        // position: "2.8" becomes "2.8.0" when compared with "2.8.1".
        if (c1 != c2) {
            if (c1 > c2) {
                for (int i = 0; i < c1 - c2; i++) {
                    t2 += ".0";
                }
            } else if (c2 > c1) {
                for (int i = 0; i < c2 - c1; i++) {
                    t1 += ".0";
                }
            }
        }

        t1 = t1 + "." + stage + "." + build;
        t2 = t2 + "." + other.stage + "." + other.build;
        // Example: "2.8" release build 24 against "2.8.1" release build 1 gives "2.8.0.3.24" and
        // "2.8.1.3.1". The third parts, 0 and 1, decide, so the result is -1 even though the first
        // has the higher build.
        if (t1.equalsIgnoreCase(t2)) {
            return 0;
        }

        s1 = new StringTokenizer(t1, ".");
        s2 = new StringTokenizer(t2, ".");
        while (s1.hasMoreTokens() && s2.hasMoreTokens()) {
            // Every part must be a decimal integer; any other text, such as "2.8a", throws
            // NumberFormatException.
            int i1 = Integer.parseInt(s1.nextToken());
            int i2 = Integer.parseInt(s2.nextToken());
            if (i1 > i2) {
                return 1;
            } else if (i1 < i2) {
                return -1;
            }
        }
        return 0;
    }

    public void setEdition(int edition) {
        this.edition = edition;
    }

    public int getEdition() {
        return edition;
    }

}
