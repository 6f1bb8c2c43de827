/*
 * One shared map from key strings to hash strings, reached through getInstance; nothing expires,
 * so an entry stays until remove is called for it.
 */
package unlimited.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of local file hashes, keyed by modification time and path (plus the range
 * for range hashes), so that a file is not hashed twice while it is unchanged.
 */
public class ChecksumCache
{
	private static final ChecksumCache instance = new ChecksumCache();

	/**
	 * ConcurrentHashMap lets several threads read and write without outside locking, and rejects
	 * null keys and values.
	 */
	private final ConcurrentHashMap<String, String> hashes = new ConcurrentHashMap<String, String>();

	public static ChecksumCache getInstance()
	{
		return instance;
	}

	public boolean contains(String key)
	{
		return hashes.containsKey(key);
	}

	public Object get(String key)
	{
		return hashes.get(key);
	}

	public void put(String key, String hash)
	{
		hashes.put(key, hash);
	}

	public void remove(String key)
	{
		hashes.remove(key);
	}
}
