/*
 * Orders File objects for sorting by modification time. Directories come before plain files, and
 * two directories compare by File.compareTo on their paths. Plain files compare by lastModified:
 * oldest first when ascending, newest first otherwise. Arguments are cast to File, so other types
 * throw ClassCastException.
 */
package unlimited.util;

import java.io.File;
import java.util.Comparator;

public class FileTimeComparator implements Comparator
{
    boolean ascending = true;

    public FileTimeComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    public int compare(Object file1, Object file2)
    {
        // Only the timestamp test flips with direction. Example: descending, a file stamped 2000
        // ms against one stamped 1000 ms returns -1, so the newer one sorts first. A missing file
        // reports lastModified 0 and counts as oldest.
        if(ascending){
            if( (((File)file1).isDirectory()) && (((File)file2).isDirectory()) )
            {
                    return ((File)file1).compareTo((File)file2);
            }
            else if( (((File)file1).isDirectory()) && (!((File)file2).isDirectory()) )
            {
                return -1;
            }
            else if( (!((File)file1).isDirectory()) && (((File)file2).isDirectory()) )
            {
                return 1;
            }
            if( ((File)file1).lastModified() < ((File)file2).lastModified() )
            {
                return -1;
            }
            else if( ((File)file1).lastModified() > ((File)file2).lastModified() )
            {
                return 1;
            }
        }else{

            if( (((File)file1).isDirectory()) && (((File)file2).isDirectory()) )
            {
                    return ((File)file1).compareTo((File)file2);
            }
            else if( (((File)file1).isDirectory()) && (!((File)file2).isDirectory()) )
            {
                return -1;
            }
            else if( (!((File)file1).isDirectory()) && (((File)file2).isDirectory()) )
            {
                return 1;
            }
            if( ((File)file1).lastModified() > ((File)file2).lastModified() )
            {
                return -1;
            }
            else if( ((File)file1).lastModified() < ((File)file2).lastModified() )
            {
                return 1;
            }
        }

        return 0;
    }

    /**
     * Always false, even when compared with the same instance.
     */
    public boolean equals(Object obj)
    {
        return false;
    }
}
