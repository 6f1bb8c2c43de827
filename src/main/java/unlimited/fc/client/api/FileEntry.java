/*
 * Records one filesystem entry: path, kind code, size and modified time are fixed at construction,
 * and only the label can change afterwards. The is* methods compare the kind against the KIND_
 * codes, and the date methods turn the stored time into a Date or into text.
 */
package unlimited.fc.client.api;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Represents a filesystem entry.
 *
 */
public class FileEntry 
{
    /**
     * File entry type enumeration.
     */
    public static int KIND_FILE = 0;
    /**
     * A kind outside 0 to 3 makes every is* method return false.
     */
    public static int KIND_DIRECTORY = 1;
    public static int KIND_LINK = 2;
    public static int KIND_OTHER = 3;
    private String path;
    private int kind;
    private long size;
    /**
     * Read as milliseconds since the epoch, since getModifiedDate passes it straight to
     * Date(long).
     */
    private long modifiedTime;
    /**
     * Null until setLabel is called.
     */
    private String label;
    
    /**
     * Constructs a new entry with the given path, size,
     * modification time and kind.
     */
    public FileEntry(String path, long size, long modifiedTime, int kind)
    {
        this.path = path;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.kind = kind;
    }

    public String toString()
    {
        // Fields are joined with single spaces; a directory /tmp with size 4096 and time 0 prints
        // "1 /tmp 4096 0".
        return kind + " " + path + " " + size + " " + modifiedTime; 
    }
    public boolean isFile()
    {
        return kind == KIND_FILE;
    }
    
    public boolean isDirectory()
    {
        return kind == KIND_DIRECTORY;
    }
    
    public boolean isLink()
    {
        return kind == KIND_LINK;
    }
    
    public boolean isOther()
    {
        return kind == KIND_OTHER;
    }
    
    public String getPath()
    {
        return path;
    }
    
    public int getKind()
    {
        return kind;
    }
    
    public long getSize()
    {
        return size;
    }
    
    public long getModifiedTime()
    {
        return modifiedTime;
    }
    
    public String getLabel()
    {
        return label;
    }
    
    public Date getModifiedDate()
    {
        return new Date(modifiedTime);
    }
    
    public String formatModifiedDate()
    {
        // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
        // shared; the result uses the default locale and time zone, giving an abbreviated month,
        // two-digit day, four-digit year and 24-hour time.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        return fmt.format(getModifiedDate());
    }
    
    public void setLabel(String label)
    {
        this.label = label;
    }
}
