/*
 * Keeps a file-backed cache of CacheEntry records for one hot folder and site pair, with separate
 * upload and download subdirectories under cache/. Each local file becomes a key by taking its
 * path relative to rootPath and prefixing the normalized remotePrefix, and CacheEntry uses that
 * key to find the index file. The constructor creates the directories and a CacheInfo.txt note.
 * contains, getEntry, store and remove then read or write single records, while removeIndexFiles
 * and clear wipe a whole direction. All public methods except getRelativePath are synchronized on
 * the instance.
 */
package unlimited.fc.cache;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import unlimited.util.FileUtils;

public class TransferCache {

	public static final int DOWNLOAD = 1;
	public static final int UPLOAD = 2;

	private HashMap entries = new HashMap();

	private File rootDir = null;
	private File cacheDir = null;
	private File uploadDir = null;
	private File downloadDir = null;
	private String remotePrefix = null;

	private String hotFolderId = null;
	private String siteId = null;

	/**
	 * Hashes the lowercased pair, so IDs "HF1" and "SiteA" become the MD5 hex of "hf1-|-sitea".
	 * This gives a folder name that ignores case. A null ID falls back to cache/UNKNOWN, and if
	 * MD5 is unavailable the raw lowercased name is used.
	 */
	private static File cacheDirFor( String hotFolderId, String siteId ){
		String rootPath = "cache/";

		if ( hotFolderId == null || siteId == null ) {
			return new File( rootPath, "UNKNOWN" );
		}

		String rootName = hotFolderId + "-|-" + siteId;
		try {
			return new File( rootPath, FileUtils.md5HexOfBytes( rootName.toLowerCase().getBytes() ) );
		} catch (NoSuchAlgorithmException e){
		}
		return new File( rootPath, rootName.toLowerCase() );
	}

	/**
	 * Any direction other than DOWNLOAD, including invalid values, maps to the upload
	 * subdirectory.
	 */
	private static File directoryFor( String hotFolderId, String siteId, int direction ){
		String subdir = "upload";
		if ( direction == DOWNLOAD ) {
			subdir = "download";
		}
		return new File( cacheDirFor(hotFolderId,siteId), subdir );
	}

	private File getDirectory( int direction ) {
		return directoryFor( hotFolderId, siteId, direction );
	}

	public TransferCache(String hotFolderId, String siteId, String rootPath, String remotePrefix){
		this.hotFolderId = hotFolderId;
		this.siteId = siteId;
		this.remotePrefix = remotePrefix;

		rootDir = new File(rootPath);
		cacheDir = cacheDirFor(hotFolderId,siteId);
		cacheDir.mkdirs();
		uploadDir = getDirectory(UPLOAD);
		downloadDir = getDirectory(DOWNLOAD);

		uploadDir.mkdirs();
		downloadDir.mkdirs();

		try{
			FileWriter writer = new FileWriter( new File( cacheDir, "CacheInfo.txt" ) );
			BufferedWriter bwriter = new BufferedWriter( writer );
			
			bwriter.write("-----------------\r\n");
			bwriter.write("Cache Information\r\n");
			bwriter.write("-----------------\r\n");
			bwriter.write("This is an automatically generated file for informational purposes only.\r\n"
					    + "This cache will be used for any task with the HotFolder ID and Site ID's\r\n"
						+ "below. The download and upload subdirectories are used for each respective\r\n"
						+ "direction\r\n\r\n");
			bwriter.write( "HotFolder (" + hotFolderId + ") Transferring to/from Site (" + siteId + ")" );

			bwriter.close();
			writer.close();
		} catch ( Exception e ){

		}
	}

	/**
	 * Builds the cache key. With prefix \remote\ and relative path a/b.txt, backslashes become
	 * slashes and the leading and trailing slashes are trimmed, giving remote/a/b.txt. The
	 * normalized prefix is written back to the field, so later calls see an already-clean value.
	 */
	public String getRelativePath(File file){
		String relPath = FileUtils.relativePath( file, rootDir );
		if ( remotePrefix != null && remotePrefix.trim().length() > 0 ){
			remotePrefix = remotePrefix.replace('\\','/');
			if ( remotePrefix.startsWith("/") ){
				remotePrefix = remotePrefix.substring(1);
			}
			if ( remotePrefix.endsWith("/") ){
				remotePrefix = remotePrefix.substring(0,remotePrefix.length() - 1);
 			}
			relPath = remotePrefix + "/" + relPath;
		}
		return relPath;
	}

	public synchronized boolean contains( int direction, File file ){
		String path = getRelativePath(file);
		return CacheEntry.exists( getDirectory(direction), path );
	}

	/**
	 * Uses the directory fields set in the constructor, which hold the same paths getDirectory
	 * computes. A direction other than UPLOAD or DOWNLOAD leaves theDir null.
	 */
	public synchronized CacheEntry getEntry( int direction, File file ){
		String path = getRelativePath(file);
		File theDir = null;
		if ( direction == UPLOAD ){
			theDir = uploadDir;
		} else if ( direction == DOWNLOAD ){
			theDir = downloadDir;
		}

		return CacheEntry.load( theDir, path );
	}

	public synchronized void store( int direction, File file, long timestamp, long size ){
		File dir = this.getDirectory(direction);
		CacheEntry entry = new CacheEntry(dir,getRelativePath(file),timestamp,size);
		entry.write();
	}

	public synchronized void remove( int direction, File file ){
		File dir = this.getDirectory(direction);
		// Deletion is tried only for an existing index, and the message prints only when delete
		// reports success.
		if (CacheEntry.exists( dir, getRelativePath(file) ) ){
			if ( CacheEntry.delete( dir, getRelativePath(file) ) ){
				System.out.println("Removed \"" + file.getAbsolutePath() + "\" from transfer cache");
			}
		}
	}

	public synchronized void removeIndexFiles( int direction ){
		File dir = getDirectory(direction);
		// listFiles returns null once clear has removed the direction directory.
		File[] files = dir.listFiles();
		for ( int i=0; files != null && i<files.length; i++ ){
			if ( files[i].getName().endsWith(".idx") ){
				files[i].delete();
			}
		}
	}

	/**
	 * Index files go first because File.delete removes only an empty directory; any other files
	 * left inside keep the directory in place.
	 */
	public synchronized void clear( int direction ){
		File dir = getDirectory(direction);
		removeIndexFiles( direction );
		dir.delete();
	}

}
