/*
 * Decides whether a file passes a set of filters, either as a java.io.FileFilter or from raw name,
 * directory flag, size and date values. accept checks explicit include and exclude File lists
 * first and then falls through to acceptEntry. acceptEntry lets directories through and requires
 * size and date within range and the name to satisfy the pattern. The pattern is a comma-separated
 * wildcard list or a regular expression, depending on mode. Names with the delta, signature or
 * temporary markers are always rejected.
 */
package unlimited.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import unlimited.fc.client.api.FileEntry;

public class FileSelector implements FileFilter {
    /**
     * Values for mode, interpreted in nameMatches.
     */
    public static final int MODE_EXCLUDE = 0;

    public static final int MODE_INCLUDE = 1;

    public static final int MODE_REGEX = 2;

    public static final String INCLUDE_LABEL = " Include ";

    public static final String EXCLUDE_LABEL = " Exclude ";

    public static final String REGEX_LABEL = " Reg Expr (include) ";

    public static final long DEFAULT_MAX_SIZE = Long.MAX_VALUE;

    public static final long DEFAULT_MIN_SIZE = 0L;

    public static final long DEFAULT_MAX_DATE = Long.MAX_VALUE;

    public static final long DEFAULT_MIN_DATE = 0L;

    public static final String DEFAULT_PATTERN = "";

    public static final int DEFAULT_MODE = 0;

    private long maxDate;

    private long minDate;

    private long maxSize;

    private long minSize;

    private String pattern;

    // mode for pattern matching.
    // 0 = always accept unless excluded; otherwise NO
    // 1 = NO unless included.
    // 2 = name must match the pattern as a regular expression.
    private int mode = MODE_EXCLUDE;

    /**
     * Entries are compared with File.equals in accept, and a file in both lists is accepted
     * because the include list is checked first. reset leaves both lists as they are.
     */
    ArrayList includeFiles = new ArrayList();

    ArrayList excludeFiles = new ArrayList();

    public FileSelector() {
        maxDate = DEFAULT_MAX_DATE;
        minDate = DEFAULT_MIN_DATE;
        maxSize = DEFAULT_MAX_SIZE;
        minSize = DEFAULT_MIN_SIZE;
        pattern = DEFAULT_PATTERN;
        mode = DEFAULT_MODE;
    }

    public void addIncludeFile(File f) {
        includeFiles.add(f);
    }

    public void addExcludeFile(File f) {
        excludeFiles.add(f);
    }

    public void reset() {
        maxDate = DEFAULT_MAX_DATE;
        minDate = DEFAULT_MIN_DATE;
        maxSize = DEFAULT_MAX_SIZE;
        minSize = DEFAULT_MIN_SIZE;
        pattern = DEFAULT_PATTERN;
        mode = DEFAULT_MODE;
    }

    public boolean isDefault() {
        return (maxDate == DEFAULT_MAX_DATE && minDate == DEFAULT_MIN_DATE
                && maxSize == DEFAULT_MAX_SIZE && minSize == DEFAULT_MIN_SIZE
                && pattern.equals(DEFAULT_PATTERN) && mode == DEFAULT_MODE);
    }

    public boolean accept(File entry) {
        if (includeFiles.contains(entry)) {
            return true;
        }
        if (excludeFiles.contains(entry)) {
            return false;
        }

        // Only the file's last path segment is matched here, while acceptInfo passes the entry's
        // full path, so patterns see different strings on the two routes.
        return acceptEntry(entry.getName(), entry.isDirectory(),
                entry.length(), entry.lastModified());
    }

    public boolean acceptInfo(FileEntry e) {
        return acceptEntry(e.getPath(), e.isDirectory(), e.getSize(), e
                .getModifiedTime());
    }

    public boolean acceptEntry(String fileName, boolean isDirectory, long size,
            long date) {
        // Directories bypass every size, date and name filter.
        if (isDirectory) {
            return true;
        }

        if (!sizeInRange(size)) {
            return false;
        }

        if (!dateInRange(date)) {
            return false;
        }

        if (!nameMatches(fileName)) {
            return false;
        }

        return true;
    }

    public boolean sizeInRange(long size) {
        // Both ranges include the minimum and exclude the maximum: with minSize 0 and maxSize 100,
        // sizes 0 through 99 pass and 100 fails.
        if (size >= getMaxSize() || size < getMinSize()) {
            return false;
        }
        return true;
    }

    public boolean dateInRange(long d) {
        if (d >= getMaxDate() || d < getMinDate()) {
            return false;
        }
        return true;
    }

    public boolean nameMatches(String path) {
        // A null or blank pattern turns off pattern matching but not the fixed exclusions below.
        if (getPattern() != null && getPattern().trim().length() != 0
                && getMode() != MODE_REGEX) {
            StringTokenizer st = new StringTokenizer(getPattern(), ",");
            // Exclude mode starts by accepting, and any matching wildcard rejects. Include mode
            // starts by rejecting, and any match accepts. Tokens are trimmed, so spaces after
            // commas do not matter. A mode value other than 0, 1 or 2 starts at false and nothing
            // sets it true, so every name is rejected.
            boolean ok = (getMode() == MODE_EXCLUDE);
            while (st.hasMoreTokens()) {
                String pat = st.nextToken().trim();
                if (getMode() == MODE_EXCLUDE) {
                    if (TextUtils.matchesWildcard(path, pat)) {
                        ok = false;
                    }
                } else if (getMode() == MODE_INCLUDE) {
                    if (TextUtils.matchesWildcard(path, pat)) {
                        ok = true;
                    }
                }
            }
            // A path the wildcards accept still goes through the suffix and prefix checks below.
            if (!ok) {
                return false;
            }
        } else if (getPattern() != null && getPattern().trim().length() != 0
                && getMode() == MODE_REGEX) {
            // Pattern.matches must match the whole string, not a part of it, and an invalid
            // expression throws PatternSyntaxException.
            if (!Pattern.matches(getPattern(), path)) {
                return false;
            }
        }
        // Always exclude delta files
        if (path.endsWith(".fcdeltas")) {
            return false;
        }
        // Always exclude signature files
        if (path.endsWith(".fcsigs")) {
            return false;
        }
        // The prefix test looks at the start of the whole string passed in, which is the bare name
        // when called from accept.
        if (path.startsWith(".fctmp.")) {
            return false;
        }
        return true;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMinSize() {
        return minSize;
    }

    public void setMinSize(long minSize) {
        this.minSize = minSize;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
