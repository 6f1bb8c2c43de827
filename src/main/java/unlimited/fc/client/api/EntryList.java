/*
 * Holds an ordered, growable list of FileEntry objects backed by a Vector, with positional insert
 * and remove, bulk copies from another EntryList, filtered directory and file views, and in-place
 * sorting. Sorting reorders the entries Vector itself, so indexes given to getEntry, insert or
 * removeAt follow the order left by the last sort or insertion. The views are new Vectors holding
 * the same FileEntry objects, so a change to an entry shows in both.
 */
package unlimited.fc.client.api;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * List of FileEntry objects
 *
 */
public class EntryList 
{
    /**
     * Each Vector call is synchronized on its own, but multi-step methods such as insertAll,
     * addAll and getDirectories are not atomic as a whole.
     */
    Vector<FileEntry> entries = new Vector<FileEntry>();
    
    public FileEntry getEntry(int n)
    {
        // Throws ArrayIndexOutOfBoundsException when n is negative or not less than size().
        return (FileEntry) entries.elementAt(n);
    }
    
    public void insert(FileEntry fde, int n)
    {
        entries.insertElementAt(fde, n);
    }
    
    /**
     * Incrementing n after each insert keeps e's order: inserting [x, y] at 1 into [a, b] gives
     * [a, x, y, b].
     */
    public void insertAll(EntryList e, int n)
    {
        for(int i = 0; i < e.size(); i++)
            entries.insertElementAt(e.getEntry(i), n++);
    }
    
    public void add(FileEntry de)
    {
        entries.addElement(de);
    }
    
    public void addAll(EntryList e)
    {
        for(int i = 0; i < e.size(); i++)
            entries.addElement(e.getEntry(i));
    }
    
    public void removeAt(int n)
    {
        entries.removeElementAt(n);
    }
    
    public boolean remove(FileEntry de)
    {
        // FileEntry does not override equals, so only the identical object matches, and only its
        // first occurrence is removed.
        return entries.remove(de);
    }
    
    /**
     * Matches the exact, case-sensitive path string and returns true if at least one entry was
     * removed.
     */
    public boolean removeByName(String n)
    {
        boolean found = false;
        
        for(int i = 0; i < entries.size(); i++) {
            if(((FileEntry) entries.get(i)).getPath().equals(n)) {
                entries.remove(i);
                found = true;
            }
        }
        
        return found;
    }
    
    public int size()
    {
        return entries.size();
    }
    
    /**
     * The Vector iterator can throw ConcurrentModificationException if the list changes during
     * iteration other than through the iterator.
     */
    public Iterator iterator()
    {
        return entries.iterator();
    }
    
    public String toString()
    {
        String s = "";
        
        for(int i = 0; i < size(); i++)
            s += ((FileEntry) entries.elementAt(i)).toString() + "\n";
        
        return s;
    }
    
    /**
     * Returns the directory entries, ordered by descending path length.
     */
    public List getDirectories()
    {
        // Builds the result by insertion, placing each directory before the first placed entry
        // whose path is no longer than its own; this gives descending length, with later entries
        // first among equal lengths.
        FileEntry e;
        Vector retval = new Vector();
        int index = 0;
        int i, j;
        
        for(i = 0; i < entries.size(); i++) {
            
            e = getEntry(i);
            
            if(e.isDirectory()) {
                index = 0;
                // When no placed entry is short enough, j ends at size and the entry is appended.
                // Example for paths a, a/b, c in that order: a gives [a]; a/b stops at j = 0
                // because 3 >= 1, giving [a/b, a]; c passes a/b and stops at a, giving [a/b, c,
                // a].
                for(j = 0; j < retval.size(); j++)
                    if(e.getPath().length() >= ((FileEntry) retval.elementAt(j)).getPath().length())
                        break;
                retval.insertElementAt(e, j);
            }
        }
        
        return retval;
    }
    
    /**
     * Keeps only KIND_FILE entries in list order, skipping links and other kinds, and prints each
     * kept path to standard output.
     */
    public List getFiles()
    {
        FileEntry e;
        Vector retval = new Vector();
        
        for(int i = 0; i < entries.size(); i++) {
            e = getEntry(i);
            if(e.isFile()) {
                retval.add(e);
                System.out.println(e.getPath());
            }
        }

        return retval;
    }
    
    public void sortByModifiedTime(boolean ascending)
    {
        // Collections.sort is stable, so entries with equal times keep their current relative
        // order.
        Collections.sort(entries, new ModifiedTimeComparator(ascending));
    }
    
    public void sortBySize(boolean ascending)
    {
        Collections.sort(entries, new SizeComparator(ascending));
    }
    
    /**
     * Orders entries by modified time, newest first when ascending is false; an argument that is
     * not a FileEntry throws ClassCastException.
     */
    class ModifiedTimeComparator implements Comparator 
    {
        boolean ascending = true;
        
        public ModifiedTimeComparator(boolean ascending)
        {
            this.ascending = ascending;
        }
        
        public int compare(Object o1, Object o2)
        {
            if(ascending) {
                if(((FileEntry) o1).getModifiedTime() < ((FileEntry) o2).getModifiedTime())
                    return -1;
                else if(((FileEntry) o1).getModifiedTime() > ((FileEntry) o2).getModifiedTime())
                    return 1;
            } else {
                if(((FileEntry) o1).getModifiedTime() > ((FileEntry) o2).getModifiedTime())
                    return -1;
                else if(((FileEntry) o1).getModifiedTime() < ((FileEntry) o2).getModifiedTime())
                    return 1;
            }
            
            return 0;
        }
        
        public boolean equals(Object o) 
        {
            return false;
        }
        
    }
    
    /**
     * Uses the same scheme as ModifiedTimeComparator, applied to getSize().
     */
    class SizeComparator implements Comparator 
    {
        boolean ascending = true;
        
        public SizeComparator(boolean ascending)
        {
            this.ascending = ascending;
        }
        
        public int compare(Object o1, Object o2)
        {
            if(ascending) {
                if(((FileEntry) o1).getSize() < ((FileEntry) o2).getSize())
                    return -1;
                else if(((FileEntry) o1).getSize() > ((FileEntry) o2).getSize())
                    return 1;
            } else {
                if(((FileEntry) o1).getSize() > ((FileEntry) o2).getSize())
                    return -1;
                else if(((FileEntry) o1).getSize() < ((FileEntry) o2).getSize())
                    return 1;
            }
            
            return 0;
        }
        
        public boolean equals(Object o) 
        {
            return false;
        }
        
    }
    
    /**
     * Unlike iterator(), the Vector Enumeration does not fail fast when the list changes.
     */
    public Enumeration elements()
    {
        return entries.elements();
    }

}
