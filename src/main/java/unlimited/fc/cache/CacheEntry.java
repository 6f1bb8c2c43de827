/*
 * Persists one cache record, a key with its timestamp and size, as a small text index file in a
 * given directory. The file is named with the MD5 hex of the key's bytes plus ".idx", so the
 * static exists, delete and load helpers and the instance write method all find the same file from
 * just the directory and key. write stores three lines (key, timestamp, size), and load skips the
 * first line and parses the other two into a new entry.
 */
package unlimited.fc.cache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import unlimited.util.FileUtils;

public class CacheEntry {
	private long timestamp = 0;
	private long size = 0;
	/**
	 * Full lookup key; it is hashed only to name the index file, and its original text is written
	 * as the file's first line.
	 */
	private String key;
	private File directory;

	public CacheEntry(File directory, String key, long timestamp, long size){
		this.timestamp = timestamp;
		this.size = size;
		this.directory = directory;
		this.key = key;
	}

	/**
	 * Returns null instead of throwing when the key is null or the index file is absent,
	 * unreadable or short; with fewer than three lines parseLong gets null and the generic handler
	 * catches it.
	 */
	public static CacheEntry load(File directory, String key) {
		try {
			String keyHash = new String( FileUtils.md5HexOfBytes( key.getBytes() ) );
			File idxFile = new File( directory, keyHash + ".idx" );

			if ( !idxFile.exists() ) return null;
			try {
				FileReader reader = new FileReader( idxFile );
				BufferedReader breader = new BufferedReader(reader);
				// Read only to step past the stored key; the entry is rebuilt with the caller's
				// key.
				String notUsed = breader.readLine();
				String time = breader.readLine();
				String size = breader.readLine();
			
				breader.close();
				reader.close();

				CacheEntry entry = new CacheEntry(directory,key,Long.parseLong(time),Long.parseLong(size));
				return entry;
			} catch (java.io.FileNotFoundException e){
				return null;
			} catch (java.io.IOException e){
				return null;
			} catch (Exception e){
				return null;
			}
		} catch (NullPointerException e){
		} catch (NoSuchAlgorithmException e){}
		
		return null;
	}

	public static boolean exists(File directory, String key){
		try {
			String keyHash = new String( FileUtils.md5HexOfBytes( key.getBytes() ) );
			File idxFile = new File( directory, keyHash + ".idx" );
			return idxFile.exists();
		} catch (NoSuchAlgorithmException e){}
		return false;
	}
	public static boolean delete(File directory, String key){
		try {
			String keyHash = new String( FileUtils.md5HexOfBytes( key.getBytes() ) );
			File idxFile = new File( directory, keyHash + ".idx" );
			return idxFile.delete();
		} catch (NoSuchAlgorithmException e){}
		return false;
	}

	public void write(){
		try {
			String keyHash = new String( FileUtils.md5HexOfBytes( key.getBytes() ) );
			File idxFile = new File( directory, keyHash + ".idx" );
			// Creates the directory chain so the first store into a new cache directory succeeds;
			// FileWriter then overwrites any earlier record for this key.
			idxFile.getParentFile().mkdirs();
			idxFile.createNewFile();

			FileWriter writer = new FileWriter( idxFile );
			BufferedWriter bwriter = new BufferedWriter(writer);

			bwriter.write( key + "\n" );
			bwriter.write( String.valueOf(timestamp).trim() + "\n" );
			bwriter.write( String.valueOf(size).trim() + "\n" );

			bwriter.close();
			writer.close();
		} catch ( FileNotFoundException e ){
			e.printStackTrace();	
		} catch ( IOException e ){
			e.printStackTrace();	
		} catch ( Exception e ){
			e.printStackTrace();	
		}
	
	}

	public long getTimestamp(){ return this.timestamp; }

	public long getSize(){ return this.size; }

}
