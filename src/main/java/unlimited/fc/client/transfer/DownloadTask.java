/*
 * Works in two passes. The first turns each requested entry into flat lists of remote path, local
 * file, size and owning entry index, walking folders recursively. The second downloads those files
 * one by one through matchFile. Failures are recorded per requested entry, so one bad file in a
 * folder marks the whole entry and skips the files after it. A last pass settles every entry's
 * queue state, and notifyProgress pushes each step to the monitor.
 */
package unlimited.fc.client.transfer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;

import unlimited.fc.cache.TransferCache;
import unlimited.fc.client.api.EntryList;
import unlimited.fc.client.api.FileEntry;
import unlimited.fc.client.api.Message;
import unlimited.fc.core.CodedException;
import unlimited.ftp.FtpClient;
import unlimited.util.TextUtils;

/**
 * Downloads the listed remote files, and folders (listed with a trailing "/") with everything
 * under them, into a local folder. It mirrors FileTransfer: the same settings, progress, file
 * queue and monitor, a partial local file resumed from where it ends (in hash-first mode only
 * when the server's copy begins with it), and the modification times kept.
 */
public class DownloadTask extends AbstractTransfer {

	FtpClient client;
	String localDir;
	/**
	 * Passed as the count argument of every downloadFileSegmented call.
	 */
	int chunkCount = 0;
	/**
	 * When set, each finished file's path, modification time and length are stored in it as a
	 * download.
	 */
	TransferCache transferCache = null;

	/** The files to fetch: remote path, local file, size, and the list entry they belong to */
	List<String> remotePaths = new ArrayList<String>();
	/**
	 * add() is the only method that appends to these four lists, so they stay in step and one
	 * index reads all four.
	 */
	List<File> localFiles = new ArrayList<File>();
	List<Long> sizes = new ArrayList<Long>();
	List<Integer> entries = new ArrayList<Integer>();

	/**
	 * Stores settings only. Nothing is listed or contacted until run. The queue gets one slot per
	 * requested entry, not one per file found under folders.
	 */
	public DownloadTask(FtpClient connection, Vector files, String localDir, int minChunk, int errors, int chunks,
			int rate, boolean timed, boolean keepModifiedTimes, boolean keepPermissions, boolean createDirs,
			TransferCache cache) {
		this.fileList = files;
		this.connection = connection;
		this.client = connection;
		this.localDir = localDir;
		this.chunkBytes = minChunk;
		this.errorCount = errors;
		this.chunkCount = chunks;
		this.targetRate = rate;
		this.timed = timed;
		this.keepModifiedTimes = keepModifiedTimes;
		this.keepPermissions = keepPermissions;
		this.resumeEnabled = createDirs;
		this.transferCache = cache;
		this.type = 1;
		fileQueue = new unlimited.util.IntList(files.size());
		sourceFiles = new Vector();
		destFiles = new Vector();
	}

	@Override
	public void run() {
		// Clears a previous cancel both here and on the connection. Without the reset, the
		// connection keeps refusing transfers after an abort.
		stopRequested = false;
		connection.resetTransferState();
		startTime = System.currentTimeMillis();
		elapsedBase = startTime;
		stage = 7;
		statusMessage = "Initializing...";
		notifyProgress();

		// First pass, which only gathers files. A failure on one entry, such as a refused SIZE,
		// marks that entry and the loop goes on with the next. The loop stops early once
		// cancelled.
		for (int i = 0; i < fileList.size() && !isAborted(); i++) {
			String remote = fileList.get(i).toString();
			String name = new File(remote).getName();
			try {
				// A trailing slash marks a folder request. File.getName drops the slash, so
				// "/data/logs/" maps to a local folder named logs under localDir.
				if (remote.endsWith("/")) {
					listFolder(remote, new File(localDir, name), i);
				} else {
					// The size arrives as reply text, so a non-numeric SIZE reply throws
					// NumberFormatException and fails this entry.
					add(remote, new File(localDir, name), Long.parseLong(client.getFileSize(remote)), i);
				}
			} catch (Exception e) {
				fail(i, "Error transferring " + remote + ":  " + e.getMessage());
			}
		}

		// Second pass over the flattened files, in listing order. It ends early once cancelled.
		for (int n = 0; n < remotePaths.size() && !isAborted(); n++) {
			int entry = entries.get(n);
			// An entry already given 3 by fail() is skipped, so after one file of a folder fails,
			// the folder's remaining files are not attempted.
			if (fileQueue.get(entry) == 3) {
				continue;
			}
			// matchFile marks progress against currentIndex, so currentIndex must hold the owning
			// entry before the call.
			currentIndex = entry;
			File local = localFiles.get(n);
			try {
				// Offset 0 here, because matchFile itself picks the resume point from the local
				// file's length.
				if (!matchFile(local, remotePaths.get(n), 0, sizes.get(n))) {
					// A false result sets the entry to 3 as fail() does, but without a message,
					// unless the task itself is cancelled.
					fileQueue.set(entry, isAborted() ? 2 : 3);
				}
			} catch (Exception e) {
				fail(entry, "Error transferring " + local.getName() + ":  " + e.getMessage());
			}
		}

		// Final pass over the requested entries. After a cancel, entries at 1 stay 1 and all
		// others become 2. Otherwise every entry not at 3 becomes 1, including folders that held
		// no files.
		for (int i = 0; i < fileList.size(); i++) {
			if (isAborted()) {
				fileQueue.set(i, fileQueue.get(i) == 1 ? 1 : 2);
			} else if (fileQueue.get(i) != 3) {
				fileQueue.set(i, 1);
			}
		}
		// After a failure without a cancel, the stage and message that fail() set stay in place.
		if (isAborted()) {
			stage = 2;
			statusMessage = "Transfer Cancelled";
		} else if (!failed) {
			stage = 10;
			statusMessage = "Done";
		}
		// Both flags are set in every outcome. The file list and a last progress update then go
		// out.
		finished = true;
		complete = true;
		sendFileList();
		notifyProgress();
	}

	/**
	 * Records one failure. The task stays failed for the rest of the run, the entry gets 3 so its
	 * remaining files are skipped, and the message goes to listeners and to the log.
	 */
	private void fail(int entry, String message) {
		failed = true;
		stage = 3;
		fileQueue.set(entry, 3);
		statusMessage = message;
		reportMessage(new Message(1, message));
		if (logger != null) {
			logger.log(Level.SEVERE, message);
		}
	}

	/**
	 * Appends one file to the four parallel lists and grows the totals. The totals therefore cover
	 * every file found before any download starts.
	 */
	private void add(String remote, File local, long size, int entry) {
		remotePaths.add(remote);
		localFiles.add(local);
		sizes.add(size);
		entries.add(entry);
		totalBytes += size;
		totalFiles++;
	}

	/** Adds everything under the remote folder, and makes its local folders */
	private void listFolder(String remote, File local, int entry) throws IOException, CodedException {
		// The local folder is made even when the remote one is empty, so empty folders are
		// mirrored too.
		local.mkdirs();
		// Each entry path is appended to the folder path, which already ends with "/". Subfolders
		// recurse with the same owning entry index.
		EntryList list = client.listFiles(remote, true, null);
		for (int i = 0; i < list.size(); i++) {
			FileEntry e = list.getEntry(i);
			String path = remote + e.getPath();
			if (e.isDirectory()) {
				listFolder(path + "/", new File(local, e.getPath()), entry);
			} else {
				add(path, new File(local, e.getPath()), e.getSize(), entry);
			}
		}
	}

	/**
	 * Downloads one file, from where a partial local copy ends unless hash-first mode finds that
	 * the server's copy does not begin with it; false when it was cancelled or failed.
	 */
	@Override
	boolean matchFile(File local, String remote, long offset, long size) throws Exception {
		transferName = local.getName();
		currentFileSize = size;
		// Counted when the file starts, so the count includes the file in progress.
		filesCompleted++;
		stage = 12;
		statusMessage = "Checking";
		notifyProgress();

		// Resumes only from a local file that is non-empty and shorter than the remote one. An
		// equal or longer local file is fetched again from 0.
		if (local.isFile() && local.length() > 0 && local.length() < size && isResumeEnabled()) {
			offset = local.length();
			// In hash-first mode, against a server that answers SRVINFO, a false result from
			// verifyRange over bytes 0 to offset restarts at 0. Example: a 40 MB local part of a
			// 100 MB file resumes at 40 MB only if that check passes.
			if (isHashFirst() && connection.isFileCatalystServer() && !verifyRange(local, remote, 0, offset)) {
				offset = 0;
			}
		}
		currentFileOffset = offset;
		// totalOffset sums the resume points of all files so far, so bytes already on disk are
		// counted across files.
		totalOffset += offset;
		// Parents are made here because a single requested file never went through listFolder.
		local.getParentFile().mkdirs();

		statusMessage = "Downloading...";
		stage = 4;
		fileQueue.set(currentIndex, 4);
		notifyProgress();
		if (logger != null) {
			logger.log(Level.INFO, "Downloading " + remote + " (" + getFilesCompleted() + " of " + getTotalFiles() + ")");
		}
		long started = System.currentTimeMillis();
		// The packet size is worked out from the bytes still to fetch. The chunk size is at least
		// the configured minimum chunk bytes.
		int packetSize = calcChunks(size - offset, errorCount, getTransferMode());
		int chunkSize = Math.max(chunkBytes, packetSize);
		// A zero-length file skips the transfer loop entirely, so it is created empty here.
		if (size == 0) {
			new java.io.FileOutputStream(local).close();
		}
		// The loop condition only checks size, so every way out of the loop is a break on success
		// or a throw.
		for (int attempt = 1; size > 0; attempt++) {
			try {
				connection.downloadFileSegmented(local.getAbsolutePath(), remote, targetRate, offset, size,
						chunkCount, chunkSize, packetSize, getTransferMode() == 2 ? 1 : getTransferMode());
				break;
			} catch (CodedException e) {
				// A reset connection is retried whatever its error code.
				boolean lost = e.getMessage() != null && e.getMessage().toLowerCase().indexOf("connection reset") != -1;
				// Gives up on a cancel, on the last attempt, or on a code outside 400-499 unless
				// the connection was reset. Example: with maxRetries 3, codes 425, 426 and 425
				// again throw on the third attempt.
				if (connection.isAborted() || attempt >= maxRetries || (e.getErrorCode() / 100 != 4 && !lost)) {
					throw e;
				}
				if (logger != null) {
					logger.log(Level.INFO, "Retrying " + remote + ": " + e.getMessage());
				}
				Thread.sleep(retryDelay);
				// A reset always reconnects. Otherwise the echo check decides whether to
				// reconnect.
				if (lost || connection.checkConnection()) {
					connection.reconnect();
				}
				// The next attempt resumes from what is now on disk, because downloadFileSegmented
				// cuts the file to the given offset before writing.
				offset = isResumeEnabled() ? local.length() : 0;
			}
		}
		// On a cancel, only the bytes the connection reports as moved are added, and the time,
		// cache and callback steps are skipped.
		if (connection.isAborted()) {
			completedBytes += connection.getTransferredBytes();
			stage = 2;
			statusMessage = "Transfer Cancelled";
			notifyProgress();
			return false;
		}
		// Uses the final offset, so after a retry only the bytes of the last attempt are counted.
		completedBytes += size - offset;
		// Kbps from bytes and milliseconds. Example: 10,000,000 bytes in 20,000 ms gives 80,000
		// kilobits / 20,000 * 1000 = 4000. The max(1, ...) keeps a finish within the same
		// millisecond from dividing by zero.
		effectiveRate = (int) ((size - offset) * 8L / 1000.0 / Math.max(1, System.currentTimeMillis() - started) * 1000.0);

		if (keepModifiedTimes) {
			stage = 8;
			statusMessage = "Updating Modification Date/Time";
			notifyProgress();
			// The remote MDTM time, read as UTC, becomes the local file's time.
			local.setLastModified(client.getModifiedTime(remote).getTime());
		}
		if (transferCache != null) {
			// Stored after the time is set, so the cache records the kept modification time.
			transferCache.store(TransferCache.DOWNLOAD, local, local.lastModified(), local.length());
		}
		sourceFiles.addElement(remote);
		destFiles.addElement(local.getAbsolutePath());
		if (callback != null) {
			callback.fileCompleted(local);
		}
		stage = 11;
		if (logger != null) {
			logger.log(Level.INFO, "Done transferring " + local.getName() + ". " + getEffectiveRate() + " Kbps "
					+ TextUtils.formatDuration(System.currentTimeMillis() - started));
		}
		notifyProgress();
		return true;
	}
}
