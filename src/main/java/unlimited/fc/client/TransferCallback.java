/*
 * DownloadTask calls fileCompleted once for each file it downloads, after setting the file's
 * modification time and storing it in the cache.
 */
package unlimited.fc.client;

import java.io.File;

/**
 * Hands a library caller the transfer's progress: each file as it completes, and, for servers
 * that cannot compare checksums, whether a partial remote copy may be resumed.
 */
public interface TransferCallback
{
	void fileCompleted(File file);

	/**
	 * The caller's verdict on a partial remote copy of the named file: 0 or 1 resume it, -1 or 2
	 * ask again for the next file; any other value holds for all later files.
	 */
	int indexOf(String fileName);
}
