/*
 * Orders File objects for sorting. Directories always come before plain files, and two directories
 * compare by File.compareTo on their paths. Plain files compare by length: smallest first when
 * ascending is true, largest first otherwise. Arguments are cast to File, so any other type throws
 * ClassCastException.
 */
package unlimited.util;

import java.io.File;
import java.util.Comparator;

public class FileSizeComparator implements Comparator
{
    boolean ascending = true;

    public FileSizeComparator(boolean ascending)
    {
        this.ascending = ascending;
    }

    public int compare(Object file1, Object file2)
    {
        // Direction flips only the length test; directories stay first in both modes. Example:
        // ascending, a 10-byte file against a 20-byte file returns -1.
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
            if( ((File)file1).length() < ((File)file2).length() )
            {
                return -1;
            }
            else if( ((File)file1).length() > ((File)file2).length() )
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
            if( ((File)file1).length() > ((File)file2).length() )
            {
                return -1;
            }
            else if( ((File)file1).length() < ((File)file2).length() )
            {
                return 1;
            }
        }

        // Plain files of equal length compare as 0.
        return 0;
    }

    /**
     * Always false, so this comparator never reports itself equal to another, not even the same
     * instance.
     */
    public boolean equals(Object obj)
    {
        return false;
    }
}
