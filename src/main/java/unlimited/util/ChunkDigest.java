/*
 * Feeds byte ranges into one MD5 digest and can pause the hashing thread by yielding. digestFile
 * drives it over a whole file in 64 KiB reads, and digest returns the hash and resets the
 * underlying MessageDigest for reuse.
 */
package unlimited.util;

import java.io.FileInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of exactly the bytes fed to it. The block mode only paces the hashing while a transfer
 * runs (the thread yields after each block of that many bytes); it never changes the value.
 */
public class ChunkDigest
{
	private final MessageDigest md5;
	private int blockMode = 0;
	/**
	 * Bytes added since the last yield; it restarts at 0 after each yield, so with blockMode 65536
	 * and 16384-byte updates the thread yields on every fourth call, and with blockMode 0 it never
	 * yields.
	 */
	private long sinceYield = 0;

	public ChunkDigest()
	{
		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Adds bytes 0 to n-1 of the buffer, whatever its position. */
	public void update(ByteBuffer buf, int n)
	{
		if (buf.hasArray())
		{
			md5.update(buf.array(), buf.arrayOffset(), n);
		}
		else
		{
			// The duplicate shares the content but has its own position and limit, so clearing it
			// leaves the caller's buffer untouched.
			ByteBuffer part = buf.duplicate();
			part.clear().limit(n);
			md5.update(part);
		}
		sinceYield += n;
		if (blockMode > 0 && sinceYield >= blockMode)
		{
			sinceYield = 0;
			Thread.yield();
		}
	}

	public void setBlockMode(int blockMode)
	{
		this.blockMode = blockMode;
	}

	public byte[] digest()
	{
		return md5.digest();
	}

	public static byte[] digestFile(File file)
	{
		ChunkDigest digest = new ChunkDigest();
		byte[] data = new byte[65536];
		try (FileInputStream in = new FileInputStream(file))
		{
			int n;
			while ((n = in.read(data)) != -1)
			{
				digest.update(ByteBuffer.wrap(data), n);
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return digest.digest();
	}

	public static String toHex(byte[] digest)
	{
		return FileUtils.toHex(digest);
	}
}
