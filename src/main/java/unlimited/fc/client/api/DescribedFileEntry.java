/*
 * Adds a mutable description string to FileEntry; the constructor takes it after FileEntry's path,
 * size, time and kind arguments.
 */
package unlimited.fc.client.api;

/**
 * File entry with an attached description.
 *
 */
public class DescribedFileEntry extends FileEntry
{
    private String description = "";

    /**
     * Main constructor.
     */
    public DescribedFileEntry(String path, long size, long time, int kind, String description)
    {
        super(path, size, time, kind);
        // A null argument replaces the empty-string default, so getDescription can return null.
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
