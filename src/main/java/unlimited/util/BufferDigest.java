/*
 * Hashes a buffer's remaining bytes with MD5; the update consumes them, leaving the position at
 * the limit, and a missing MD5 algorithm becomes an IllegalStateException.
 */
package unlimited.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte MD5 digest of a buffer's remaining bytes, as the UDP block checks carry it.
 */
public class BufferDigest
{
	public byte[] compute(ByteBuffer buffer)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(buffer);
			return md5.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
