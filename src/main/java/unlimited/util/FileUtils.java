package unlimited.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import unlimited.fc.client.api.Cancellable;

/**
 * Various File utilities methods for listing / tagging files.
 */
public final class FileUtils
{
	public static final String BACKUP_DIR_NAME = "backup";

	public static final int SORT_NAME_ASC = 0, SORT_NAME_DESC = 1,
			SORT_SIZE_ASC = 2, SORT_SIZE_DESC = 3, SORT_NONE = 4;

	public static final int BUFFER_SIZE = 512;

	/**
	 * Equal to SORT_NONE, so the default listings keep the order produced by listFiles.
	 */
	public static final int DEFAULT_SORT = 4; // sortNone

	public static final int MAX_PATH_DEPTH = 15;

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	private FileUtils()
	{
	} // this is a utility class

	/**
	 * Computes and returns the CRC32 (Cyclic Redundancy Check) value for the
	 * given file.
	 * @param file
	 *            a File object
	 * @return the CRC32 value
	 */
	public static long crc32(File file) throws NoSuchAlgorithmException,
			IOException
	{
		CRC32 checksum = new CRC32();
		// A 1,024,000-byte stream buffer, read in 512-byte pieces.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file), 1024000);
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		while ((len = in.read(buf)) != -1)
			checksum.update(buf, 0, len);
		in.close();
		return checksum.getValue();
	}

	public static String fileHash(File file) throws Exception
	{
		// Block size 0 and no cancellation.
		return fileHashCancelable(file, null, 0);
	}

	public static String sampledFileHash(File file, int blockSize)
			throws Exception
	{
		return fileHashCancelable(file, null, blockSize);
	}

	public static String fileHashCancelable(File file, Cancellable cancellable,
			int samples) throws Exception
	{
		// Hashes the whole file; samples is passed through as the block size.
		return rangeHashCancelable(file, 0, file.length(), cancellable, samples);
	}

	/**
	 * Computes an MD5 hash for the given file.
	 * @param file
	 *            a File object
	 * @return the file's hash value in a hex string
	 */
	public static String md5Hex(File file) throws NoSuchAlgorithmException,
			IOException
	{
		MessageDigest complete = MessageDigest.getInstance("MD5");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file), 1024000);
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		while ((len = in.read(buf)) != -1)
			complete.update(buf, 0, len);
		in.close();
		return toHex(complete.digest());
	}

	public static byte[] md5Bytes(File file) throws NoSuchAlgorithmException,
			IOException
	{
		MessageDigest complete = MessageDigest.getInstance("MD5");
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				file), 1024000);
		byte[] buf = new byte[BUFFER_SIZE];
		int len = 0;
		while ((len = in.read(buf)) != -1)
			complete.update(buf, 0, len);
		in.close();
		return complete.digest();
	}

	public static String blockSampleHash(File file) throws Exception
	{
		// Samples 10 bytes every 4,096,000 bytes.
		return chunkedFileHash(file, 4096000, 10);
	}

	/**
	 * Reads small amounts from a file and hashes them to get a digest. This
	 * method calculates a hash for a file by partially sampling the file in
	 * uniform intervals across its entire length. This method ensures that it
	 * creates the identical hash as given a specific file regardless of its
	 * location, and in this sense is a location-independent abstraction for a
	 * file
	 * @param file
	 *            the file to sample
	 * @param chunkSize
	 *            the distance between two samples
	 * @param sampleSize
	 *            the number of bytes read at each sample
	 * @return a hash for a particular chunked file
	 * @throws java.lang.Exception
	 */
	public static String chunkedFileHash(File file, int chunkSize,
			int sampleSize) throws Exception
	{
		ChunkDigest digest = new ChunkDigest();
		FileChannel chan = new FileInputStream(file).getChannel();
		ByteBuffer buf = ByteBuffer.allocate(sampleSize);

		@SuppressWarnings("unused")
		int read = 0;
		long i = 0;
		// Each pass reads at position i * chunkSize without moving the channel, and stops once
		// that position reaches end of file. With chunkSize 4096000, a 10,000,000-byte file is
		// sampled at 0, 4096000 and 8192000. Every sample is fed to the digest as sampleSize
		// bytes, whatever read returned.
		while ((read = chan.read(buf, i++ * chunkSize)) != -1)
		{
			digest.update(buf, sampleSize);
			buf.rewind();
		}
		chan.close();
		return toHex(digest.digest());
	}

	public static String rangeHash(File file, long offset, long length)
			throws Exception
	{
		return rangeHashCancelable(file, offset, length, null, 0);
	}

	public static String rangeHashWithBlock(File file, long offset,
			long length, int sampleSize) throws Exception
	{
		return rangeHashCancelable(file, offset, length, null, sampleSize);
	}

	public static String rangeHashCancelable(File file, long offset,
			long length, Cancellable cancellable, int blockSize)
			throws Exception
	{
		ChunkDigest digest = new ChunkDigest();
		ReferenceCounter rc = ReferenceCounter.getInstance();
		int ticks = 4096;

		// A negative offset is clamped to 0, but length is not reduced to match.
		if (offset < 0)
			offset = 0;

		FileChannel chan = null;
		try
		{
			chan = new FileInputStream(file).getChannel();

			ByteBuffer buf = null;
			try
			{
				buf = ByteBuffer.allocate(ticks);
			}
			catch (Exception e)
			{
				System.gc();
				buf = ByteBuffer.allocate(ticks);
			}

			int read = 0;
			long skipped = 0;
			// Tracks the last value given to setBlockMode. Because it starts at 0, no call is made
			// while the counter stays at zero.
			int mode = 0;
			// read the file until we are out of bytes, the requested length
			// has been consumed or the operation is cancelled
			while (((read = chan.read(buf, offset)) != -1)
					&& (skipped < length)
					&& (cancellable == null || !cancellable.isCancelled()))
			{
				// The block mode is re-evaluated on every 4096-byte pass. If the ReferenceCounter
				// count changes during a run, the digest mode switches partway through.
				// setBlockMode is only called when the wanted mode differs from the last one set.
				if (rc.getCount() > 0)
				{
					if (mode != blockSize)
					{
						digest.setBlockMode(blockSize);
						mode = blockSize;
					}
				}
				else if (mode != 0)
				{
					digest.setBlockMode(0);
					mode = 0;
				}
				// Only the bytes still owed go into the digest. With length 10000 the passes add
				// 4096, 4096 and then 1808 of the third read.
				if (skipped + read <= length)
				{
					digest.update(buf, read);
				}
				else
				{
					digest.update(buf, (int) (length - skipped));
				}
				skipped += read;

				offset += read;
				buf.rewind();
			}
			chan.close();
		}
		catch (Throwable e)
		{
			if (chan != null)
				chan.close();
			// Only the message survives; the original exception type and stack trace are dropped.
			throw new Exception(e.getMessage());
		}
		return (toHex(digest.digest()));
	}

	/**
	 * Calculates MD5 for an array of bytes.
	 */
	public static byte[] md5Digest(byte[] bytes)
			throws NoSuchAlgorithmException
	{
		MessageDigest complete = MessageDigest.getInstance("MD5");
		byte[] digest = complete.digest(bytes);
		return digest;
	}

	public static String md5HexOfBytes(byte[] bytes)
			throws NoSuchAlgorithmException
	{
		return toHex(md5Digest(bytes));
	}

	public static String md5OfBuffer(ByteBuffer buf)
			throws NoSuchAlgorithmException
	{
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Reads capacity bytes with relative get from the current position. The buffer must
		// therefore be at position 0 with limit equal to capacity, and it is left at position
		// capacity.
		for (int i = 0; i < buf.capacity(); i++)
		{
			md.update(buf.get());
		}
		return toHex(md.digest());
	}

	static FileFilter DIRECTORY_FILTER = new FileFilter()
	{
		public final boolean accept(File file)
		{
			return file.isDirectory();
		}
	};

	static FileFilter FILE_ONLY_FILTER = new FileFilter()
	{
		public final boolean accept(File file)
		{
			return file.isFile();
		}
	};

	/*
	 * cache that keeps track of file sizes: this is a useful cache for ensuring
	 * that we don't have to keep calculating the sizes of all folders.
	 */
	static Hashtable FOLDER_SIZE_CACHE = new Hashtable();
	static Hashtable FILE_COUNT_CACHE = new Hashtable();

	public static long folderSize(File file)
	{
		// A plain file reports its own length and is not cached.
		if (!file.isDirectory())
			return file.length();
		// Once a folder is cached, later calls return the stored value without rescanning.
		if (!FOLDER_SIZE_CACHE.containsKey(file))
			computeFolderStats(file);
		return ((Long) FOLDER_SIZE_CACHE.get(file)).longValue();
	}

	/**
	 * Returns true if <code>child</code> is a descendant of the
	 * <code>parent</code> directory.
	 */
	public static boolean isChildOf(File parent, File child)
	{
		try
		{
			// The check compares canonical path strings, so a path equal to parent counts as a
			// child; a sibling whose name only starts with parent's name does not.
			String parentPath = parent.getCanonicalPath();
			if (!parentPath.endsWith(File.separator))
				parentPath += File.separator;
			if (!(child.getCanonicalPath() + File.separator)
					.startsWith(parentPath))
				return false;
		}
		catch (java.io.IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static final int LARGE_SIZE_LIMIT = 1024000000;

	public static final int WAIT_TIMEOUT_MS = 15000;

	/**
	 * Measures write speed (in kbps) for a given filesystem.
	 * @param target
	 *            the temporary file to write to
	 * @param bytes
	 *            the number of bytes to write
	 * @param timeout
	 *            the maximum time to wait for the writes, in milliseconds
	 * @return the write speed in kbps
	 */
	public static int measureWriteSpeed(final File target, final long bytes,
			long timeout) throws FileNotFoundException, IOException
	{
		int kbps = 0;
		long elapsedMillis = 0;
		final boolean stopped[] = new boolean[1];
		target.delete();
		long start = System.currentTimeMillis();

		// Writes whole 4,096,000-byte buffers, so the file can exceed bytes by up to one buffer.
		// The one-element array lets this thread see the stop request made through a final local.
		Thread t = new Thread()
		{
			@Override
			public void run()
			{
				RandomAccessFile raf = null;
				FileChannel writer = null;
				ByteBuffer buf = ByteBuffer.allocate(4096000);
				// synchronous writes, except on Mac and Solaris
				try
				{
					// "rws" makes each write reach storage, content and metadata, before
					// returning.
					String mode = "rws";
					if (SystemInfo.isMac() || SystemInfo.isSolaris())
						mode = "rw";
					raf = new RandomAccessFile(target, mode);

					writer = raf.getChannel();

					long write = 0;
					while ((write < bytes) && !stopped[0])
					{
						write += writer.write(buf);
						buf.rewind();
					}
				}
				catch (IOException ex)
				{
					Logger.getLogger(FileUtils.class.getName()).log(
							Level.SEVERE, null, ex);
				}
				finally
				{
					try
					{
						writer.close();
						raf.close();
					}
					catch (IOException ex)
					{
						Logger.getLogger(FileUtils.class.getName()).log(
								Level.SEVERE, null, ex);
					}
				}
			}
		};

		t.start();
		try
		{
			// A timeout of 0 waits until the writer finishes.
			t.join(timeout);
		}
		catch (InterruptedException ex)
		{
			Logger.getLogger(FileUtils.class.getName()).log(Level.SEVERE, null,
					ex);
		}
		// The flag is only checked between buffer writes, so the writer can complete one more
		// buffer after this.
		if (t.isAlive())
			stopped[0] = true;

		// Rate comes from the bytes on disk at this moment. 8,000,000 bytes in 2000 ms gives
		// 64,000 kilobits over 2 s, which is 32,000 kbps. If no whole millisecond has passed, the
		// divisor is 0.0, and the cast yields Integer.MAX_VALUE for a non-empty file.
		kbps = (int) ((target.length() * 8 / 1000.0) / ((System
				.currentTimeMillis() - start) / 1000.0));
		target.delete();

		return kbps;
	}

	/**
	 * Measures read/write speed (in kbps) for a given filesystem.
	 * @param filesystem
	 *            the temporary file to write and read
	 * @param bytes
	 *            the number of bytes to write
	 * @return an array containing the write speed in kbps at position 0 and the
	 *         read speed in kbps at position 1
	 */
	public static int[] measureReadWriteSpeed(File filesystem, long bytes)
			throws FileNotFoundException, IOException
	{
		int[] kbps = new int[2];
		long elapsedMillis = 0;
		ByteBuffer buf = ByteBuffer.allocate(4096000);

		// write speed
		filesystem.delete();
		// synchronous writes, except on Mac and Solaris
		String mode = "rws";
		if (SystemInfo.isMac() || SystemInfo.isSolaris())
			mode = "rw";
		RandomAccessFile raf = new RandomAccessFile(filesystem, mode);
		FileChannel writer = raf.getChannel();
		long start = System.currentTimeMillis();

		long write = 0;
		while (write < bytes)
		{
			write += writer.write(buf);
			buf.rewind();
		}
		writer.close();
		raf.close();

		kbps[0] = (int) ((write * 8 / 1000.0) / ((System.currentTimeMillis()
				- start) / 1000.0));

		// read speed
		raf = new RandomAccessFile(filesystem, "r");
		FileChannel reader = raf.getChannel();
		start = System.currentTimeMillis();
		// Rewinding only resets the position, so each read can fill the whole buffer again.
		buf.rewind();

		long read = 0;
		int read0 = 0;
		while ((read0 = reader.read(buf)) != -1)
		{
			read += read0;
			buf.rewind();
		}
		reader.close();
		raf.close();

		kbps[1] = (int) ((read * 8 / 1000.0) / ((System.currentTimeMillis()
				- start) / 1000.0));

		filesystem.delete();

		return kbps;
	}

	public static int fileCount(File file)
	{
		if (!FILE_COUNT_CACHE.containsKey(file))
			computeFolderStats(file);
		return ((Integer) FILE_COUNT_CACHE.get(file)).intValue();
	}

	/**
	 * Computes the nearest common ancestor of the supplied paths.
	 * @param a
	 *            a List of strings (each containing path separators)
	 * @return the nearest common ancestor to the supplied paths, an empty
	 *         string if the list is empty or no common ancestor remains, or
	 *         "\" if a path has no separator
	 */
	public static String commonParentPath(List a)
	{
		if (a.size() == 0)
			return "";
		String path = "";
		String separator = System.getProperty("file.separator");
		String firstString = a.get(0).toString();
		try
		{
			// Starts from the parent of the first path. A first path with no separator returns
			// "\".
			path = firstString.substring(0, firstString
					.lastIndexOf(separator));
		}
		catch (Exception e)
		{
			return ("\\");
		}

		for (int i = 1; i < a.size(); i++)
		{
			String value = a.get(i).toString();
			if (!value.startsWith(path))
			{
				// Drops one trailing segment at a time until the path is a prefix of the current
				// value. For example, "/a/b/c.txt" and "/a/d/e.txt" narrow "/a/b" to "/a".
				while (!value.startsWith(path))
				{
					try
					{
						path = path.substring(0, path
								.lastIndexOf(separator));
					}
					catch (Exception e)
					{
						return ("\\");
					}
				}
			}
			// An empty prefix means nothing is shared, and the remaining paths need not be
			// checked.
			if (path.equals(""))
				return "";
		}

		// adjust for windows root paths
		if (separator.equals("\\") && path.length() == 2)
			path = path+"\\";
		
		return path;
	}

	/** Replaces occurrences of the string target in s with the string "to" */
	public static String replaceAll(String s, String target, String to)
	{
		String buf = "";
		int i = 0;
		// The search resumes just after the inserted text, so a replacement containing target is
		// not replaced again. For example, replaceAll("aXbX", "X", "YY") gives "aYYbYY".
		int diff = target.length() - to.length();
		int next = 0;
		while ((next = s.indexOf(target, i)) != -1)
		{
			buf += s.substring(0, next);
			buf += to;
			s = buf + s.substring(next + target.length(), s.length());
			i = next + target.length() - diff;
			buf = "";
		}
		return s;
	}

	/**
	 * Run the command : chown <OWNER> <fileName> For a given file, change its
	 * ownership
	 * @param file
	 *            The file we want to change
	 * @param owner
	 *            The new owner we want
	 * @return true if the command execute right.
	 */
	public static boolean changeOwner(File file, String owner)
	{
		if (SystemInfo.isWindows() || SystemInfo.isWindowsNT())
			return false;
		ArrayList commands = new ArrayList();
		boolean res = false;

		commands.add("chown");

		commands.add(String.valueOf(owner).trim());

		String absolutePath = file.getAbsolutePath();
		commands.add(absolutePath);

		String[] cmdArray = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++)
		{
			cmdArray[i] = (String) commands.get(i);
		}
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(cmdArray);
			InputStream in = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			// Success means the first line of standard output is absent or blank and the exit
			// status is 0.
			String s = br.readLine();
			if ((s == null || s.trim().length() == 0) && process.waitFor() == 0)
			{
				// command successful
				res = true;
			}
		}
		catch (IOException | InterruptedException ex)
		{
			res = false;
		}
		finally
		{
			if (process != null)
			{
				try
				{
					process.getErrorStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getInputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getOutputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}

			}
		}
		return res;
	}

	/**
	 * Run the command : chmod <MASK> <fileName> For a given file, change its
	 * permission
	 * @param file
	 *            The file we want to change
	 * @param mask
	 *            The new mask we want
	 * @return true if the command execute right.
	 */
	public static boolean changeMode(File file, int mask)
	{
		if (SystemInfo.isWindows() || SystemInfo.isWindowsNT())
			return false;
		ArrayList commands = new ArrayList();
		boolean res = false;

		commands.add("chmod");

		commands.add(String.valueOf(mask).trim());

		String absolutePath = file.getAbsolutePath();
		commands.add(absolutePath);

		String[] cmdArray = new String[commands.size()];
		for (int i = 0; i < commands.size(); i++)
		{
			cmdArray[i] = (String) commands.get(i);
		}
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(cmdArray);
			InputStream in = process.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s = br.readLine();
			if ((s == null || s.trim().length() == 0) && process.waitFor() == 0)
			{
				// command successful
				res = true;
			}
		}
		catch (IOException | InterruptedException ex)
		{
			res = false;
		}
		finally
		{
			if (process != null)
			{
				try
				{
					process.getErrorStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getInputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getOutputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		return res;
	}

	/*
	 * Run the command : ls -ld <fileName> For a given file, try to get its
	 * owner and group.
	 * @param file The file we want to check
	 * @return A String containing the owner and the group separated by a
	 * colon, or null on failure
	 */
	public static String ownerOf(File file)
	{
		if (SystemInfo.isWindows() || SystemInfo.isWindowsNT())
			return null;

		String result = "";
		String absolutePath = file.getAbsolutePath();

		// Runs without a shell, so the path reaches ls as one argument even if it contains spaces.
		String[] commands = { "ls", "-ld", absolutePath };

		BufferedReader br = null;
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(commands);

			InputStream in = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(in));
			
			String s = br.readLine();
			if (s == null || s.trim().length() == 0)
				return null;
			// Lines starting with "ls" are taken as ls reporting an error rather than a listing.
			if (s.trim().toLowerCase().startsWith("ls"))
				return null;
			result = "";
			StringTokenizer st = new StringTokenizer(s, "\t ");
			
			String values[] = new String[st.countTokens()];
			int i = 0;

			while (st.hasMoreTokens())
			{
				values[i++] = st.nextToken();
			}

			// In ls -ld output, the third and fourth whitespace-separated fields are owner and
			// group. For example, "-rw-r--r-- 1 root wheel 0 ..." gives "root:wheel".
			result = values[2] + ":" + values[3];
		}
		catch (IOException ex)
		{
			result = null;
		}
		finally
		{
			if (process != null)
			{
				try
				{
					process.getErrorStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getInputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getOutputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		return result;
	}

	/**
	 * Run the command : ls -ld <fileName> For a given file, try to get its mode
	 * and return it as an octal mode (eg: 755)
	 * @param file
	 *            The file we want to check
	 * @return The mode on success or -1 on failure
	 */
	public static int permissionsOctal(File file)
	{
		if (SystemInfo.isWindows() || SystemInfo.isWindowsNT())
			return -1;
		String result = "";
		String absolutePath = file.getAbsolutePath();

		String[] commands = { "ls", "-ld", absolutePath };

		BufferedReader br = null;
		Process process = null;
		try
		{
			process = Runtime.getRuntime().exec(commands);
			InputStream in = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(in));
			
			String s = br.readLine();
			if (s == null || s.trim().length() == 0)
				return -1;
			if (s.trim().toLowerCase().startsWith("ls"))
				return -1;
			// Characters 1 to 9 are the three permission triples. Any letter other than r, w or x,
			// such as s or t, adds nothing.
			String mode = s.trim().substring(1, 10);
			result = "";
			for (int i = 0; i < 3; i++)
			{
				int value = 0;
				for (int j = 0; j < 3; j++)
				{
					String tmp = mode.substring(i * 3 + j, i * 3 + j + 1);
					if (tmp.equalsIgnoreCase("r"))
						value = value + 4;
					else if (tmp.equalsIgnoreCase("w"))
						value = value + 2;
					else if (tmp.equalsIgnoreCase("x"))
						value = value + 1;
				}
				// Each triple sums r=4, w=2, x=1, and the digits are parsed as decimal.
				// "-rwxr-x---" gives 750, and "----r--r--" gives "044", which parses to 44.
				result = result + String.valueOf(value).trim();
			}
			return Integer.parseInt(result);
		}
		catch (IOException ex)
		{
			return -1;
		}
		finally
		{
			if (process != null)
			{
				try
				{
					process.getErrorStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getInputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					process.getOutputStream().close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
	}

	/** Computes both the size and the number of files in folder recursively. */
	private static void computeFolderStats(File file)
	{
		long size;
		int count;
		// A non-directory is counted as one file of its own length.
		if (!file.isDirectory())
		{
			size = file.length();
			count = 1;
		}
		else
		{
			size = 0;
			count = 0;
			// An explicit stack walks the tree instead of recursion. Directories themselves are
			// neither counted nor sized.
			Stack stack = new Stack();
			stack.push(file);
			while (!stack.isEmpty())
			{

				File f = (File) stack.pop();
				// list files and push directories for later traversal
				File[] files = f.listFiles(FILE_ONLY_FILTER);
				if (files != null)
				{
					for (int i = 0; files != null && (i < files.length); i++)
					{
						count++;
						size += files[i].length();
					}
				}
				File[] files2 = f.listFiles(DIRECTORY_FILTER);
				if (files2 != null)
				{
					for (int i = 0; files2 != null && (i < files2.length); i++)
					{
						stack.push(files2[i]);
					}
				}
			}
		}
		FILE_COUNT_CACHE.put(file, new Integer(count));
		FOLDER_SIZE_CACHE.put(file, new Long(size));
	}

	/**
	 * Utility to delete a directory and all of it's contents, recursively.
	 * @see #deleteContents(File,boolean)
	 * @return true If the file existed and was successfully deleted.
	 */
	public static boolean deleteRecursively(File dir)
	{
		boolean result = true;
		if (dir.isDirectory())
		{
			// The result is true only if every child and the directory itself were deleted.
			File[] children = dir.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				if (!deleteRecursively(children[i]))
					result = false;
			}
			// The directory is now empty so delete it
			if (!dir.delete())
				result = false;
		}
		else
		{
			result = dir.delete();
		}
		return result;
	}

	/**
	 * Deletes all of files under <code>f</code> that are either folders or
	 * files.
	 * @return true if they were all sucessfully deleted.
	 */
	public static boolean deleteContents(File f, boolean deleteIfFileArg)
	{
		boolean result = true;
		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++)
				if (!deleteContents(files[i], true))
					result = false;
			if (deleteIfFileArg)
				if (!f.delete())
					result = false;
		}
		return result;
	}

	/**
	 * Returns the path portion <strong>relative to</strong> <code>frame</code>.
	 */
	public static String relativePath(File target, File frame)
	{
		String x = target.getAbsolutePath();
		String pathOnly = x;
		if (x.startsWith(frame.getAbsolutePath()))
		{
			// Separators become '/' and the leading one is dropped. Frame "/data" and target
			// "/data/x/y.txt" give "x/y.txt". A target outside frame keeps its absolute path with
			// native separators.
			pathOnly = x.substring(frame.getAbsolutePath().length()).replace(
					'\\', '/');
			if (pathOnly.startsWith("/"))
				pathOnly = pathOnly.substring(1);
		}
		else
		{
			pathOnly = target.getAbsolutePath();
		}
		return (target.isDirectory() ? pathOnly + "/" : pathOnly);
	}

	public static String[] listFileInfo(File f, boolean uploadDirs)
	{
		return (listFileInfoRecursive(f, uploadDirs, false));
	}

	public static String[] listFileInfoRecursive(File f, boolean uploadDirs,
			boolean showFullPath)
	{
		List list = FileUtils.listFiles(f, null, showFullPath);
		String ret[] = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			File z = (File) list.get(i);
			String relpath = relativePath(z, f);
			// Entries have the form relative path | last-modified millis | length.
			ret[i] = relpath + "|" + z.lastModified() + "|" + z.length();
		}
		return ret;
	}

	public static String[] listFileInfoFiltered(File f, FileFilter filter,
			boolean uploadDirs, boolean showFullPath)
	{
		List list = FileUtils.listFiles(f, filter, showFullPath);
		String ret[] = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
		{
			File z = (File) list.get(i);
			String relpath = relativePath(z, f);
			long lastModified = z.lastModified();
			// Truncated to whole seconds: 1234567 becomes 1234000.
			lastModified -= lastModified % 1000;
			ret[i] = relpath + "|" + lastModified + "|" + z.length();
		}
		return ret;
	}

	/** Lists all of the files in a directory (recursively). */
	public static List listAllFiles(File f)
	{
		return FileUtils.listFiles(f, null, false);
	}

	public static List listAllFilesInList(List files)
	{
		List newList = new ArrayList();
		for (int i = 0; i < files.size(); i++)
		{
			File f = (File) files.get(i);
			newList.addAll(FileUtils.listAllFiles(f));
		}
		return newList;
	}

	public static List listAllFilesInArray(File[] files)
	{
		List newList = new ArrayList();
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			newList.addAll(FileUtils.listAllFiles(f));
		}
		return newList;
	}

	/** Lists all of the files in a directory (recursively). */
	public static List listFiles(File f, FileFilter ff, boolean dirs)
	{
		List l = new ArrayList();
		try
		{
			// The filter is applied to the root as well. With no filter, a missing path is
			// returned as a single entry, because it is not a directory.
			if (ff == null || (ff != null && ff.accept(f) && f.exists()))
			{
				// dirs only decides whether the root directory is listed. Subdirectories are
				// recursed with dirs true, so they always appear, each ahead of its own contents.
				// Any exception ends the walk and returns what was gathered so far.
				if (f.isDirectory() && dirs || !f.isDirectory())
					l.add(f);
				if (f.isDirectory())
				{
					File files[] = f.listFiles(ff);
					if (files != null)
					{
						for (int i = 0; i < files.length; i++)
						{
							if (files[i].isDirectory())
								l.addAll(listFiles(files[i], ff, true));
							else
								l.add(files[i]);
						}
					}
					else
						System.out.println("Listing null for "
								+ f.getAbsolutePath());
				}
			}
		}
		catch (Exception e)
		{
			// ignore exception
		}
		return l;
	}

	/**
	 * Lists files as a linked list. Returns a List containing all Files in
	 * this tree rooted at root that match fileFilter, including directories if
	 * dirs.
	 */
	public static LinkedList listFilesLinked(File root, FileFilter fileFilter,
			boolean dirs, boolean withSelf)
	{
		LinkedList l = new LinkedList();
		try
		{
			if (fileFilter == null
					|| (fileFilter != null && fileFilter.accept(root) && root
							.exists()))
			{
				if (root.isDirectory())
				{
					File files[] = root.listFiles(fileFilter);
					if (files != null)
					{
						if (files.length > 0)
						{
							// the directory itself is added before its first
							// entry
							boolean sawDir = false;
							// With withSelf, the root is listed whenever dirs is set. Without it,
							// the root is added only on reaching its first file or non-empty
							// subdirectory, so empty directories are left out.
							if (dirs && withSelf)
							{
								sawDir = true;
								l.add(root);
							}
							for (int i = 0; i < files.length; i++)
							{
								if (files[i].isDirectory())
								{
									Collection subfiles = listFilesLinked(
											files[i], fileFilter, true,
											withSelf);

									// a non-empty subdirectory may come before
									// any top level file, so the root has to be
									// added ahead of its contents
									if (!sawDir && dirs && subfiles != null
											&& subfiles.size() > 0)
									{
										sawDir = true;
										l.add(root);
									}
									l.addAll(subfiles);
								}
								else
								{
									if (!sawDir && dirs)
									{
										sawDir = true;
										l.add(root);
									}
									l.add(files[i]);
								}
							}
						}
						else
						{
							if (dirs && withSelf)
								l.add(root);
						}
					}
					else
						System.out.println("Listing null for "
								+ root.getAbsolutePath());
				}
				else
				{
					// A non-directory root is added whether or not dirs is set.
					l.add(root);
				}
			}
		}
		catch (Exception e)
		{
			// ignore exception
		}
		return l;
	}

	/** Returns a File[] of the contents of the specified directory. */
	public static File[] listFileArray(File f)
	{
		return listFileArrayWithOption(f, false);
	}

	/** Returns an array of all the contents of the directory, with file options. */
	public static File[] listFileArrayWithOption(File f, boolean dirs)
	{
		return listFileArrayFiltered(f, null, dirs);
	}

	/**
	 * Returns an array of all the contents of the directory, with file options
	 * and a file filter.
	 */
	public static File[] listFileArrayFiltered(File f, FileFilter fileFilter,
			boolean dirs)
	{
		return listFileArraySorted(f, fileFilter, dirs, DEFAULT_SORT);
	}

	/**
	 * Returns an array of strings of all the contents of the directory and its
	 * subdirectories (recursively).
	 */
	public static String[] listPathStrings(File f)
	{
		return listPathStringsWithOption(f, false);
	}

	/** Returns an array of strings with option for subfolders */
	public static String[] listPathStringsWithOption(File f, boolean dirs)
	{
		return listPathStringsFiltered(f, null, dirs);
	}

	/**
	 * Returns an array of strings containing absolute path names of all the
	 * contents of the directory and its subdirectories (recursively) with option
	 * for subfolders and file filter.
	 */
	public static String[] listPathStringsFiltered(File f,
			FileFilter fileFilter, boolean dirs)
	{
		return listPathStringsSorted(f, fileFilter, dirs, DEFAULT_SORT);
	}

	/** Returns an LinkedList of all the contents of the directory */
	public static LinkedList listFilesAsLinkedList(File f)
	{
		return listFilesAsLinkedListWithOption(f, false);
	}

	/**
	 * Returns an LinkedList of the files of a directory with option for
	 * sub-folders
	 */
	public static LinkedList listFilesAsLinkedListWithOption(File f,
			boolean dirs)
	{
		return listFilesLinked(f, null, dirs, true);
	}

	/**
	 * Returns a List of the files of a directory with option for
	 * subfolders, filefilter, and sortmode.
	 */
	public static List listFilesSorted(File f, FileFilter filter,
			boolean dirs, int sort)
	{
		List list = listFiles(f, filter, dirs);
		if (sort != SORT_NONE)
		{
			if (sort == SORT_SIZE_ASC)
			{
				Collections.sort(list, new FileSizeComparator(true));
			}
			else if (sort == SORT_SIZE_DESC)
			{
				Collections.sort(list, new FileSizeComparator(false));
			}
			if (sort == SORT_NAME_ASC)
			{
				Collections.sort(list, Comparator.naturalOrder());
			}
			else if (sort == SORT_NAME_DESC)
			{
				Collections.sort(list, Comparator.reverseOrder());
			}
		}
		return list;
	}

	/**
	 * Returns a String[] of contents with subfolders and filefilter; the sort
	 * mode is not applied.
	 */
	public static String[] listPathStringsSorted(File f,
			FileFilter fileFilter, boolean dirs, int sort)
	{
		List list = listFiles(f, fileFilter, dirs);

		String[] files = new String[list.size()];

		Iterator iter = list.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			files[i++] = ((File) iter.next()).getAbsolutePath();
		}

		return files;
	}

	/** Returns a sorted File[] of contents and subfolders and filefilter */
	public static File[] listFileArraySorted(File f, FileFilter filter,
			boolean dirs, int sort)
	{
		List list = listFiles(f, filter, dirs);

		File[] files = new File[list.size()];

		Iterator iter = list.iterator();
		int i = 0;
		while (iter.hasNext())
		{
			files[i++] = ((File) iter.next());
		}

		if (sort != SORT_NONE)
		{
			if (sort == SORT_SIZE_ASC)
			{
				Arrays.sort(files, new FileSizeComparator(true));
			}
			else if (sort == SORT_SIZE_DESC)
			{
				Arrays.sort(files, new FileSizeComparator(false));
			}
			if (sort == SORT_NAME_ASC)
			{
				Arrays.sort(files, Comparator.naturalOrder());
			}
			else if (sort == SORT_NAME_DESC)
			{
				Arrays.sort(files, Comparator.reverseOrder());
			}
		}
		return files;
	}

	/** Returns a LinkedList of all files of the directories and sub-folders */
	public static LinkedList listAllFilesLinked(File[] files)
	{
		LinkedList list = new LinkedList();
		for (int i = 0; i < files.length; i++)
		{
			list.addAll(listAllFiles(files[i]));
		}
		return list;
	}

	/** Returns a LinkedList of the files of a dir w/ subfolder opts and sort */
	public static LinkedList listFilesLinkedSorted(File f,
			FileFilter fileFilter, boolean dirs, int sort, boolean withSelf)
	{
		LinkedList list = listFilesLinked(f, fileFilter, dirs, withSelf);
		if (sort != SORT_NONE)
		{
			if (sort == SORT_SIZE_ASC)
			{
				Collections.sort(list, new FileSizeComparator(true));
			}
			else if (sort == SORT_SIZE_DESC)
			{
				Collections.sort(list, new FileSizeComparator(false));
			}
			if (sort == SORT_NAME_ASC)
			{
				Collections.sort(list, Comparator.naturalOrder());
			}
			else if (sort == SORT_NAME_DESC)
			{
				Collections.sort(list, Comparator.reverseOrder());
			}
		}
		return list;
	}

	/**
	 * Converts a byte array to a hex string.
	 * @param block
	 *            the byte array
	 * @return a string representing the byte array in hex
	 */
	public static String toHex(byte[] block)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < block.length; ++i)
		{
			// The high nibble comes first, in upper case: byte 0x0A gives "0A" and byte -1 gives
			// "FF".
			buf.append(HEX_DIGITS.charAt((block[i] >> 4) & 0x0F));
			buf.append(HEX_DIGITS.charAt(block[i] & 0x0F));
		}
		return buf.toString();
	}

	/**
	 * Converts a hex string into an byte array
	 * @param hexString
	 *            the hex string
	 * @return the decoded bytes
	 */
	public static byte[] fromHex(String hexString)
	{
		String str = hexString.toLowerCase();
		// An odd-length string drops its last character. Both cases are accepted, so "0aFF"
		// decodes to {0x0A, (byte) 0xFF}.
		byte[] b = new byte[str.length() / 2];
		int j = 0;
		for (int i = 0; i < b.length; i++)
		{
			char c0 = str.charAt(j++);
			char c1 = str.charAt(j++);
			b[i] = (byte) ((Character.digit(c0, 16) << 4) | Character.digit(c1,
					16));
		}
		return b;
	}

	/**
	 * Calculates a simple 16-bit checksum on a data buffer between the
	 * specified offset and limit. The running sum is rotated right by one bit
	 * before each byte is added.
	 * 
	 * @param buffer
	 *            the buffer containing the bytes
	 * @param offset
	 *            the first byte of data to consider
	 * @param limit
	 *            the first byte not considered
	 * @return the 16-bit checksum
	 */
	public static short checksum16(ByteBuffer buffer, int offset, int limit)
	{
		short sum = 0;
		for (int i = offset; i < limit; i++)
		{
			// The running sum is shifted right one bit, and a set low bit re-enters as bit 15
			// before the next byte is added. For example, sum 0x0003 becomes 0x8001, and adding
			// byte 0x10 gives 0x8011.
			short c1 = (short) (sum & 0x01);
			if (c1 != 0)
			{
				c1 = (short) (((sum & 0xffff) >> 1) + 0x8000);
			}
			else
			{
				c1 = (short) ((sum & 0xffff) >> 1);
			}
			// The byte is masked to 0..255 so that bytes of 0x80 and above are added as positive
			// values rather than sign-extended.
			sum = (short) (c1 + (buffer.get(i) & 0xFF));
			sum = (short) (sum & 0xffff);
		}
		return sum;
	}

	/**
	 * Returns the file's digest in hex format.
	 * @param file
	 *            the file to digest
	 */
	public static String fileDigest(File file)
	{
		return ChunkDigest.toHex(ChunkDigest.digestFile(file));
	}

	/**
	 * Deletes the specified file.
	 * @param file
	 *            the file to delete
	 */
	public static void deleteFileOrThrow(String file) throws IOException
	{
		try
		{
			File f = new File(file);
			// The delete result is not checked, so a missing file is not an error. Only exceptions
			// thrown here become IOExceptions.
			boolean result = f.delete();
		}
		catch (Throwable mu)
		{
			throw toIOException(mu);
		}
	}

	/** 
	 * Reflective handle on File.deleteOnExit(), or null if unavailable.
	 */
	static final Method DELETE_ON_EXIT_METHOD = findDeleteOnExitMethod();

	static final Random RANDOM = new Random(System.currentTimeMillis());

	private static Method findDeleteOnExitMethod()
	{
		try
		{
			// Reflective lookup: null leaves deleteOnExit a no-op.
			return File.class.getMethod("deleteOnExit");
		}
		catch (Exception ex)
		{
			// not available
		}
		return null;
	}
	public static void deleteOnExit(File file)
	{
		if (DELETE_ON_EXIT_METHOD != null)
		{
			try
			{
				DELETE_ON_EXIT_METHOD.invoke(file);
			}
			catch (Exception ex)
			{
				// ignore errors
			}
		}
	}
	/** Does the specified file exist? */
	public static boolean fileExists(String name) throws IOException
	{
		try
		{
			File file = new File(name);
			return file.exists();
		}
		catch (Throwable mu)
		{
			throw toIOException(mu);
		}
	}

	/**
	 * Renames a file. If 'to' exists it is deleted first; nothing happens if
	 * 'from' does not exist.
	 * @param from
	 *            the original filename
	 * @param to
	 *            the new filename
	 * @throws IOException
	 */
	public static void renameFile(String from, String to) throws IOException
	{
		try
		{
			if (fileExists(from))
			{
				deleteFileOrThrow(to);
				if (!new File(from).renameTo(new File(to)))
					throw new IOException("Could not rename " + from + " to " + to);
			}
		}
		catch (Throwable mu)
		{
			throw toIOException(mu);
		}
	}

	static IOException toIOException(Throwable thr)
	{
		// IOExceptions pass through unchanged; any other cause keeps only its message.
		return (thr instanceof IOException) ? (IOException) thr
				: new IOException(thr.getMessage());
	}

	public static String absolutePath(String file)
	{
		return new File(file).getAbsolutePath();
	}
	
	public static File canonicalFile(File file)throws IOException
	{
		return new File(file.getCanonicalPath());
	}

	public static File canonicalFileOf(String filename) throws IOException
	{
		return new File(new File(filename).getCanonicalPath());
	}

	public static String canonicalPathOf(File file) throws IOException
	{
		return file.getCanonicalPath();
	}

	public static String canonicalPath(String filename) throws IOException
	{
		return new File(filename).getCanonicalPath();
	}

	public static String safeCanonicalPath(String file)
	{
		try
		{
			return canonicalPath(file);
		}
		catch (Exception ex)
		{
			// Falls back to the absolute path on any failure.
			return absolutePath(file);
		}
	}

	/**
	 * Uses the platform's File.equals rule for case and does not probe the disk.
	 */
	public static final boolean CASE_INSENSITIVE_FS = new File("A")
			.equals(new File("a"));

	/** true when the path of new File("/") ends with the file separator */
	public static final boolean ROOT_ENDS_WITH_SEPARATOR = new File("/").getPath()
			.endsWith(
					java.io.File.separator);

	/**
	 * Debug utility: prints the range hashes of two files block by block to
	 * standard output.
	 * @param file
	 *            a File object
	 * @param file2
	 *            a File object
	 * @throws java.lang.Exception
	 */
	public static void printComparison(File file, File file2, long sampleSize)
			throws Exception
	{
		for (int i = 0; i < file.length(); i += sampleSize)
		{
			System.out.println(rangeHash(file, i, sampleSize) + " "
					+ rangeHash(file2, i, sampleSize));
		}
	}

	public static boolean sameHash(File file1, File file2)
	{
		String hash1 = null;
		String hash2 = null;
		try
		{
			// Any exception counts as different, so two unreadable files are never the same.
			hash1 = sampledFileHash(file1, 0);
			hash2 = sampledFileHash(file2, 0);

			if (hash1.equals(hash2))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean sameHashWithBlock(File file1, File file2,
			int blocksize)
	{
		String hash1 = null;
		String hash2 = null;
		try
		{
			hash1 = sampledFileHash(file1, blocksize);
			hash2 = sampledFileHash(file2, blocksize);

			if (hash1.equals(hash2))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Checks to see if a directory is read/writable
	 * @return boolean True if the directory is rw
	 */
	public static boolean isWritableDir(File dir)
	{
		if (dir.isDirectory() == false)
			return false;

		File testFile = new File(dir, "" + System.currentTimeMillis() + ".tmp");
		try
		{
			boolean result = testFile.createNewFile();
			if (result == true)
			{
				testFile.delete();
				return true;
			}
			// no error but the file was not created
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Checks to see if the file/folder is equivalent to /
	 * @return boolean True if the directory is the root dir
	 */
	public static boolean isRootDir(File dir)
	{
		if (SystemInfo.isWindows())
		{
			// windows root is C:\\ or D:\\ etc
			String path = "";
			try
			{
				path = dir.getCanonicalPath();
			}
			catch (IOException ioe)
			{
				return false;
			}
			// is it a root dir?
			while (path.endsWith("\\"))
				path = path.substring(0, path.length() - 1);
			if (path.length() == 2)
				return true;
		}
		else
		{
			// unix root is /
			String path = "";
			try
			{
				path = dir.getCanonicalPath();
			}
			catch (IOException ioe)
			{
				return false;
			}
			// is it a root dir?
			while (path.endsWith("/"))
				path = path.substring(0, path.length() - 1);
			if (path.length() == 0)
				return true;
		}
		return false;
	}

	public static void copyDirectory(File from, File to)
			throws FileNotFoundException, IOException
	{
		if (!from.exists() || !from.isDirectory())
		{
			return;
		}
		if (!to.exists())
		{
			to.mkdirs();
			to.mkdir();
		}
		// pull all files from this folder
		// for each new dir make a new dir, then copy
		// for each new file, copy
		File[] myfiles = FileUtils.listFileArray(from);
		for (int i = 0; i < myfiles.length; i++)
		{
			// The relative part keeps its leading separator, and new File(to, relpath) places it
			// beneath to.
			String relpath = myfiles[i].getAbsolutePath().substring(
					from.getAbsolutePath().length());
			File topath = new File(to, relpath);
			copyFile(myfiles[i], topath);
		}
	}

	public static void copyFile(File from, File to)
			throws FileNotFoundException, IOException
	{
		if (from.exists() && from.isDirectory())
		{
			// A non-empty existing directory is not removed by delete; mkdirs then finds it
			// already present.
			if (to.exists())
				to.delete();
			to.mkdirs();
			to.mkdir();
			return;
		}
		else
		{
			// The target is always recreated empty before the copy starts.
			if (!to.exists())
				to.createNewFile();
			else
			{
				to.delete();
				to.createNewFile();
			}
			FileChannel src = (new FileInputStream(from)).getChannel();
			FileChannel dst = (new RandomAccessFile(to, "rw")).getChannel();
			try
			{
				// This local shadows the class constant BUFFER_SIZE (512). It caps each transferTo
				// call at 64 MB minus 32 KB.
				int BUFFER_SIZE = 67076096; // 64 MB - 32 KB per transfer
				long tot = src.size();
				long pos = 0;
				while (pos < tot)
				{
					long numwritten = src.transferTo(pos, BUFFER_SIZE, dst);
					// transferTo may move fewer bytes than asked for, so the position advances by
					// the count actually written.
					pos += numwritten;
				}
			}
			catch (IOException e)
			{
				String msg = e.getMessage();
				if ("Invalid argument".equalsIgnoreCase(msg))
				{
					// on Linux with Java 1.4 fall back to a stream copy
					if (SystemInfo.isLinux())
					{
						if (SystemInfo.isJava14())
						{
							try
							{
								copyStream(from, to);
							}
							catch (Exception e2)
							{
								e2.printStackTrace();
							}
						}
					}
				}
				else
				{
					e.printStackTrace();
					throw e;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					src.close();
					dst.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	// Copy data from one file to another
	public static void copyStream(File src, File dst) throws Exception
	{
		FileInputStream fis = new FileInputStream(src);
		FileOutputStream fos = new FileOutputStream(dst);
		byte[] buf = new byte[1024];
		int i = 0;
		while ((i = fis.read(buf)) != -1)
		{
			fos.write(buf, 0, i);
		}
		fis.close();
		fos.close();
	}

	// Creates a zero-filled file of the given length, written in chunks of
	// length / 1000 bytes (100 KB at least), with a marker int at the start
	public static void createFileWithPattern(String source, long length)
			throws IOException
	{
		File file = new File(source);
		file.delete();
		FileChannel srcChannel = (new FileOutputStream(file)).getChannel();
		// Chunks are length / 1000 bytes, but never under 102400. For example, 500,000,000 gives
		// 500,000 per chunk, and 1,000,000 gives 102400.
		int BUFFER_SIZE = Math.max((int) (length / 1000), 100 * 1024); // 100KB
																		// at min
		int MEM_BUFFER_SIZE = BUFFER_SIZE;

		ByteBuffer bb = ByteBuffer.allocate(BUFFER_SIZE);
		byte[] b = new byte[BUFFER_SIZE];
		long pos = 0;
		// The loop condition re-reads the on-disk length on every pass, and the last chunk is
		// trimmed to what is still missing.
		while (file.length() < length)
		{
			int available = (int) Math.min(length - file.length(), BUFFER_SIZE);
			bb.put(b, 0, available);
			bb.flip();
			int numwritten = srcChannel.write(bb, pos);
			boolean metaData = true;
			srcChannel.force(metaData);
			bb.clear();
			pos += numwritten;
		}
		bb = ByteBuffer.allocate(MEM_BUFFER_SIZE);
		// put something other than repetitious bytes at the start
		bb.putInt(1234567);
		bb.flip();
		srcChannel.write(bb, 0);
		srcChannel.close();
	}

	// Creates a random file
	public static void createRandomFile(String source, long length,
			int blocksize) throws IOException
	{
		File file = new File(source);
		file.delete();
		FileChannel srcChannel = (new FileOutputStream(file)).getChannel();

		long pos = 0;
		ByteBuffer bb = ByteBuffer.allocate(blocksize);
		while (pos < length)
		{
			long intlen = (long) java.lang.Math.rint(Math.random() * 1000);
			bb.putInt((int) intlen);
			intlen = (long) java.lang.Math.rint(Math.random() * 1000);
			// The second int ends the block, or ends the file on the last block. With length 600
			// and blocksize 256, the blocks are 256, 256 and 88 bytes. The remaining length must
			// be at least 4: with 514 and 256 the position would be -2 and position() throws.
			bb.position((int) Math.min(length - pos - 4, blocksize - 4));
			bb.putInt((int) intlen);
			bb.flip();
			int numwritten = srcChannel.write(bb);
			bb.clear();
			pos += numwritten;
		}
		srcChannel.close();
	}

	public static void createRandomFileDefaultBlock(String source, long length)
			throws IOException
	{
		createRandomFile(source, length, 256);
	}

	// corrupts a region in the middle of the file
	public static void overwriteWithRandomFile(String source)
			throws IOException
	{
		corruptRange(source, 0, new File(source).length());
	}

	// garbles every file larger than 50 bytes under the given folder
	public static void garbleSmallFiles(File source) throws IOException
	{

		if (!source.exists() || !source.isDirectory())
			return;
		File[] myfiles = FileUtils.listFileArray(source);
		for (int i = 0; i < myfiles.length; i++)
			if (!myfiles[i].isDirectory() && myfiles[i].length() > 50)
				corruptRandomly(myfiles[i].getAbsolutePath());
	}

	public static void corruptPercentage(String source, double percent)
			throws IOException
	{
		if (percent <= 0 || percent > 1)
			throw new IOException("Illegal argument: percent must be a "
					+ "value between 0 and 1");
		// corrupt evenly spaced spots in the tail of the file
		File file = new File(source);
		long filesize = file.length();
		if (filesize == 0)
			return;
		// For example, percent 0.01 of 1,000,000 bytes gives 10,000 bytes: 100 spots of 100 bytes
		// from offset 990,000, each writing 10 random bytes. If the product is under 1 byte,
		// btsamt is 0 and the division throws ArithmeticException.
		long totalamount = (long) (filesize * percent);
		int btsamt = (int) (Math.sqrt(totalamount));
		int numspots = (int) (totalamount / btsamt);
		long localspot = filesize - totalamount;
		for (int i = 0; i < numspots; i++)
		{
			long spot = localspot + (i * btsamt);

			corruptRange(source, spot, spot + btsamt);
		}
	}

	public static void corruptRandomly(String source) throws IOException
	{
		// split the file into 1-20 ranges and corrupt each of them
		int range = 20;
		int numspots = (int) (Math.random() * range);
		numspots++;
		long filesize = new File(source).length();
		// With 1000 bytes and 4 spots, localspot is 249, giving ranges 0-249, 249-498, and so on.
		// For a file smaller than numspots, localspot is -1 and corruptRange rejects start > end.
		long localspot = (filesize / numspots) - 1;
		for (int i = 0; i < numspots; i++)
		{
			long spot = i * localspot;
			corruptRange(source, spot, spot + localspot);
		}
	}

	public static void corruptRange(String source, long start, long end)
			throws IOException
	{
		// overwrite sqrt(range) bytes around the middle of the range with
		// random values
		File file = new File(source);
		if (end > file.length() || start > end)
			throw new IOException("Illegal argument");
		FileChannel chan = new RandomAccessFile(new File(source), "rw")
				.getChannel();
		long diff = end - start;
		// About sqrt(range) bytes are centred on the midpoint of the range. For start 0 and end
		// 1,000,000, that is 1000 bytes written from 499,500.
		long pos = (diff / 2) + start;
		int buflen = (int) (Math.sqrt(diff));
		long newpos = pos - (buflen / 2);
		byte[] trash = new byte[buflen];
		for (int i = 0; i < buflen; i++)
			trash[i] = (byte) ((Math.random() * 1000));
		chan.position(newpos);
		chan.write(ByteBuffer.wrap(trash));
		chan.close();
	}

	static public void compareFiles(File file1, File file2)
			throws Exception
	{
		compareFilesInBlocks(file1, file2, 1000 * 1024);
	}

	static public void compareFilesInBlocks(File file1,
			File file2, long blocksize) throws Exception
	{
		long length = Math.min(file1.length(), file2
				.length());
		boolean identical = true;
		for (long i = 0; i < length; i += blocksize)
		{
			String md5val1 = "";
			String md5val2 = "";
			// The final block is shortened to reach the shorter length exactly. With length 2500
			// and blocksize 1000, the blocks are 0-1000, 1000-2000 and 2000-2500. Only the common
			// prefix is hashed; extra trailing bytes are reported below.
			if (i + blocksize > length)
			{
				blocksize = length - i;
			}
			md5val1 = rangeHash(file1, i, blocksize);
			md5val2 = rangeHash(file2, i, blocksize);
			if (!md5val1.equals(md5val2))
			{
				System.out.println("different from " + i + " to "
						+ (i + blocksize));
				identical = false;
			}
		}
		if (file1.length() != file2.length())
		{
			identical = false;
			String biggafile = "";
			if (file1.length() > file2.length())
			{
				biggafile = file1.getAbsolutePath();
			}
			else
			{
				biggafile = file2.getAbsolutePath();
			}
			System.out.println("File " + biggafile + " has "
					+ Math.abs(file1.length() - file2.length())
					+ " extra trailing bytes.");
		}
		if (identical == true)
		{
			System.out.println("Files are identical");
		}
	}

	public static synchronized boolean isFileAvailable(File file)
	{
		FileLock lock = null;
		boolean available = true;
		RandomAccessFile f = null;
		if (!file.canRead())
			return false;

		// mounted volumes are treated as available
		if (SystemInfo.isMac())
		{
			if (file.getAbsolutePath().startsWith("/Volumes"))
				return true;
		}
		if (!SystemInfo.isWindows())
		{
			if (file.getAbsolutePath().startsWith("/mnt"))
				return true;
		}

		try
		{
			// try to obtain a shared lock on the whole file
			f = new RandomAccessFile(file, "r");
			FileChannel ch = f.getChannel();
			// The lock must be shared, because the channel is read-only. tryLock returns null when
			// an overlapping lock is held by another program. Any failure counts as unavailable.
			lock = ch.tryLock(0, file.length(), true);
		}
		catch (Exception e)
		{
		}
		if (lock != null)
		{
			try
			{
				lock.release();
				f.close();
			}
			catch (IOException e)
			{
			}
		}
		else
		{
			available = false;
		}
		return available;
	}

	public static void main(String args[]) throws Exception
	{
		// Arguments: first file, second file, block size in bytes.
		compareFilesInBlocks(new File(args[0]), new File(args[1]), Long.parseLong(args[2]));
	}
}
