/*
 * Represents one file change as a type code, a base directory, a slash-normalized name, a second
 * name that only RENAMED events carry, a timestamp and a size. The two constructors enforce which
 * types may carry the second name. toString writes a one-line text form (type name, quoted names,
 * timestamp, size), and parse reads that form back, giving the event an empty base directory and
 * rejecting any name with a ".." segment. Sorting compares those text lines, so it depends on
 * getFileName, which checks the disk.
 */
package unlimited.rsync.events;

import java.io.File;

import unlimited.util.TextUtils;

public class FileEvent implements Comparable{
    //------------------------------------------------------------------------------//
    public final static int CREATED = 0;
    public final static int MODIFIED = 1;
    public final static int RENAMED = 2;
    public final static int DELETED = 3;
    /**
     * Indexed by the type codes above, so the constants must stay 0 to 3 in this order; toString
     * looks names up here and parse maps a name back to its index.
     */
    public final static String TYPE_NAMES[] = new String[]{"CREATED", "MODIFIED", "RENAMED", "DELETED"};
    //------------------------------------------------------------------------------//
    private int
            type;
    /**
     * newName stays null for every type except RENAMED.
     */
    private String
            baseDir,
            fileName,
            newName;
    private long
            timestamp = 0,
            size = 0;
    //------------------------------------------------------------------------------//
    public FileEvent( int type, String baseDir, String fileName, long timestamp, long size ) throws EventException{
        this.type = type;

        // The RENAMED test runs first so that a rename gets the more specific message; the range
        // test then rejects any other code outside 0 to 3, such as the -1 that parse uses for an
        // unknown name.
        if( RENAMED == type ){
            throw new EventException( "Must not be FILE_RENAMED type to use this constructor" );
        }
        if( type < CREATED || type > DELETED ){
            throw new EventException( "Illegal event type: " + type );
        }

        this.baseDir = baseDir;
        // Backslashes become slashes, so "a\b.txt" is stored as "a/b.txt"; a null fileName fails
        // here with NullPointerException.
        this.fileName = fileName.replace( '\\', '/' );
        this.timestamp = timestamp;
        this.size = size;


    }
    //------------------------------------------------------------------------------//
    public FileEvent( int type, String baseDir, String fileName, String newName, long timestamp, long size ) throws EventException{
        this.type = type;
        if( RENAMED != type ){
            throw new EventException( "Must be FILE_RENAMED type to use this constructor" );
        }

        this.baseDir = baseDir;
        this.fileName = fileName.replace( '\\', '/' );
        this.newName = newName.replace( '\\', '/' );
        this.timestamp = timestamp;
        this.size = size;
    }
    //------------------------------------------------------------------------------//
    public int getType(){
        return type;
    }
    //------------------------------------------------------------------------------//
    public File getFile(){
        return new File( getBaseDir(), getFileName() );
    }
    //------------------------------------------------------------------------------//
    public File getNewFile(){
        // For any type but RENAMED, newName is null, and the File constructor then throws
        // NullPointerException.
        return new File( getBaseDir(), getNewName() );
    }
    //------------------------------------------------------------------------------//
    public String getBaseDir(){
        return baseDir;
    }
    //------------------------------------------------------------------------------//
    public String getFileName(){
        // The trailing slash is added only while the path names an existing directory at call
        // time, so toString and compareTo can give different text for the same event as the disk
        // changes; a null baseDir skips the check.
        if( null != baseDir && new File( baseDir, fileName ).isDirectory() ){
            if( !fileName.endsWith( "/" ) ){
                return fileName + "/";
            }
        }
        return fileName;
    }
    //------------------------------------------------------------------------------//
    public String getNewName(){
        return newName;
    }
    //------------------------------------------------------------------------------//
    @Override
    public String toString(){
        if( RENAMED != type ){
            // Example: a MODIFIED event for dir/a.txt with timestamp 1000 and size 42 gives
            // MODIFIED "dir/a.txt" 1000 42.
            return TYPE_NAMES[getType()]+" \""+getFileName()+"\" "+getTimestamp()+" "+getSize();
        }else{
            return TYPE_NAMES[getType()]+" \""+getFileName()+"\" \""+getNewName()+"\" "+getTimestamp()+" "+getSize();
        }
    }
    //------------------------------------------------------------------------------//
    public static FileEvent parse( String event ) throws EventException{
        try{
            String[] parts = TextUtils.splitQuoted(event);
            int type = -1;

            // An unknown first field leaves type at -1, which the constructor then rejects.
            for(int i=0; i<TYPE_NAMES.length; ++i){
                if(TYPE_NAMES[i].equals(parts[0])){
                    type = i;
                    break;
                }
            }

            // A rename line needs five fields and every other type needs four; too few fields, a
            // non-numeric number or a rejected name raises an exception that the catch below wraps
            // in EventException.
            if(type == FileEvent.RENAMED)
                return new FileEvent(type, "", checkRelativeName(parts[1]), checkRelativeName(parts[2]), Long.parseLong(parts[3]), Long.parseLong(parts[4]));
            else
                return new FileEvent(type, "", checkRelativeName(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]));

        }catch( Exception e ){
            throw new EventException( e );
        }
    }
    //------------------------------------------------------------------------------//
    private static String checkRelativeName( String name ) throws EventException{
        // Only a segment exactly equal to ".." is rejected: "a/../b" fails but "a/..b" passes. The
        // name is returned without normalizing, because the constructors normalize it.
        for( String part : name.replace( '\\', '/' ).split( "/" ) ){
            if( "..".equals( part ) ){
                throw new EventException( "Illegal file name: " + name );
            }
        }
        return name;
    }
    //------------------------------------------------------------------------------//
    public long getTimestamp(){
        return this.timestamp;
    }
    //------------------------------------------------------------------------------//
    public long getSize(){
        return this.size;
    }
    //------------------------------------------------------------------------------//
    public int compareTo( Object o ){
        // Compares text lines, so events sort by type name first (CREATED, DELETED, MODIFIED,
        // RENAMED) and then by the quoted name; a null argument throws NullPointerException.
        return toString().compareTo( o.toString() );
    }
    //------------------------------------------------------------------------------//
}
