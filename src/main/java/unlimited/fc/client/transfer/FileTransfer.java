/*
 * Uploads a list of local files and folders over an FtpClient connection, optionally packing them
 * first into a DMG image or a split zip archive built on a helper thread. run drives the job: it
 * packages if asked, swaps fileList for the archive volumes, counts bytes, starts a progress
 * poller, then walks fileList. For each entry it calls transferPath or transferFile and records a
 * result code in fileQueue. transferFile decides per entry between folder handling, skipping, a
 * delta upload through transferDelta, a numbered copy or a full upload through matchFile and
 * transmit. transmit runs the segmented upload with retries, reconnects, resume checks, temporary
 * names, verification and server-side unpacking of an uploaded archive. Shared fields such as
 * stage, statusMessage, failed, finished, stopRequested, fileList and the byte counters are
 * written by these methods and by the helper threads, and notifyProgress publishes them.
 */
package unlimited.fc.client.transfer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.ftp.FtpClient;
import unlimited.ftp.FtpClient2;
import unlimited.util.DmgBuilder;
import unlimited.util.FileUtils;
import unlimited.util.IntList;
import unlimited.util.ReferenceCounter;
import unlimited.util.Rsync;
import unlimited.util.SystemInfo;
import unlimited.util.TextUtils;
import unlimited.util.WorkQueue;
import unlimited.util.ZipUtil;
import unlimited.fc.core.CodedException;
import unlimited.fc.core.TransferException;
import unlimited.fc.cache.TransferCache;

public class FileTransfer extends AbstractTransfer {

	/**
	 * Taken from the chunks constructor argument. transmit and transferDelta start each upload's
	 * transferRetryCount from it and lower it for small files, and the first resume check in
	 * transmit multiplies it by chunkBytes to size the window it compares.
	 */
	int chunkCount = 0;
	/**
	 * When set, each folder or file that ends without failure is stored with tag 2, its
	 * lastModified time and its length. It stays null for the two shorter constructors, and then
	 * nothing is cached.
	 */
	TransferCache transferCache = null;

	/**
	 * Helper threads: zipThread writes the split archive, deltaThread writes the delta file and
	 * dmgThread builds the image. A non-null zipThread is what resetTransferState reports, and in
	 * timed mode transmit waits on zipThread and deltaThread while the file it is sending may
	 * still grow.
	 */
	Thread zipThread = null;
	Thread deltaThread = null;
	Thread dmgThread = null;

	/**
	 * Changed only through setCreateDmg, which accepts it on a Mac alone; run then builds the
	 * image before any upload.
	 */
	boolean createDmg = false;
	/**
	 * File name of the image, created in the folder named by the java.io.tmpdir system property.
	 */
	String dmgName = "files.dmg";

	/**
	 * Together with compressed, this also selects the branch of transmit that unpacks the archive
	 * on the server and deletes its remote copy.
	 */
	private boolean deleteLocal = true; // whether or not to delete the local zip file and original files
	/**
	 * An empty name makes run build one from getUniqueId with the .fctmp. prefix and .fczip
	 * suffix; the archive is written to java.io.tmpdir, and its extra volumes add .1, .2 and so on
	 * to that name.
	 */
	private String zipName = ""; // name of the local zip file
	/**
	 * Set by transmit to the file it is sending and null before the first call; the progress
	 * poller reads its length to detect growth in timed mode.
	 */
	private File uploadFile;

	/** Walk folders on the server and upload under bare names */
	boolean walkFolders;

	/* variables for MOVE mode */
	boolean moveFiles = false;
	/**
	 * Folders gathered during run by the main loop, and by the zip thread in move or active mode.
	 * In move or active mode they are deleted from last to first after the loop, and transferFile
	 * also adds unpacked entry folders here.
	 */
	Vector dirs = null;
	/**
	 * Local folder that move mode copies files into; getRemotePath joins it with the part of a
	 * file's path after remotePath. setDestination strips one trailing separator.
	 */
	String destDir = "";
	/**
	 * Age limit in days for purgeOldFiles; 0 turns purging off, and setPurgeMode(false) forces 0.
	 */
	int purgeDays = 0;

	/**
	 * Stores the settings: minChunk becomes chunkBytes, errors becomes errorCount (the timeout
	 * value passed to calcChunks), chunks becomes chunkCount and rate becomes targetRate.
	 * walkFolders starts as true, and the sourceFiles and destFiles lists start empty.
	 */
	public FileTransfer(FtpClient connection, List fileList, int minChunk,
			int errors, int chunks, int rate, boolean timed,
			boolean keepModifiedTimes, boolean keepPermissions, boolean createDirs) {
		this.fileList = fileList;
		this.connection = connection;
		this.chunkBytes = minChunk;
		this.errorCount = errors;
		this.chunkCount = chunks;
		this.timed = timed;
		this.targetRate = rate;
		this.keepModifiedTimes = keepModifiedTimes;
		this.keepPermissions = keepPermissions;
		// The createDirs argument is stored in resumeEnabled, which transferFile checks before it
		// makes or enters remote folders and transmit checks before it chooses a temporary upload
		// name.
		this.resumeEnabled = createDirs;
		fileQueue = new IntList(fileList.size());
		walkFolders = true;
		sourceFiles = new Vector();
		// Vector to put destination files
		destFiles = new Vector();
	}

	/**
	 * Same as the base constructor plus pendingItems. When pendingItems has exactly one item per
	 * fileList entry, run sends each file under the matching item's text instead of the path
	 * transferPath would build.
	 */
	public FileTransfer(FtpClient connection, List fileList,
			Vector pendingItems, int minChunk, int errors, int chunks,
			int rate, boolean timed, boolean keepModifiedTimes, boolean keepPermissions,
			boolean createDirs) {
		this(connection, fileList, minChunk, errors, chunks, rate, timed,
				keepModifiedTimes, keepPermissions, createDirs);
		this.pendingItems = pendingItems;
	}

	/**
	 * Adds the transfer cache, remotePath and the walkFolders choice. One trailing separator is
	 * cut from remotePath, so /data/ becomes /data; transferPath, getRemotePath and toFileList
	 * rely on that form when they cut or join by remotePath's length. A null remotePath throws
	 * here.
	 */
	public FileTransfer(FtpClient connection, List fileList, int minChunk,
			int errors, int chunks, int rate, boolean timed,
			boolean keepModifiedTimes, boolean keepPermissions, boolean createDirs,
			boolean walkFolders, TransferCache cache, String remotePath) {
		this(connection, fileList, minChunk, errors, chunks, rate, timed,
				keepModifiedTimes, keepPermissions, createDirs);
		this.transferCache = cache;
		if (remotePath.endsWith(File.separator)) {
			remotePath = remotePath.substring(0, remotePath.length() - 1);
		}
		this.remotePath = remotePath;
		this.walkFolders = walkFolders;
	}

	/**
	 * Appends the file and adds its bytes and count to the totals at once; with walkFolders a
	 * folder's contents are counted recursively. Errors during counting are only logged. No
	 * fileQueue slot is added here.
	 */
	public void addFile(File file) {
		fileList.add(file);
		try {
			countFileBytes(file);
		} catch (Exception e) {
			if (logger != null) {
				logger.debug(e.getMessage());
			}
		}
	}

	public List getFiles() {
		return fileList;
	}

	// Implements Runnable method to allow threading
	@Override
	public void run() {
		// Cleared so that a stop from a previous run does not end this one before it starts.
		stopRequested = false;

		connection.resetTransferState();
		startTime = System.currentTimeMillis();

		// A fresh folder list for this run; the zip thread and the main loop both add to it.
		dirs = new Vector();

		connection.addObserver(this);

		// With verification on and transferStage 2, a FileVerifier runs on the shared work queue,
		// and transmit queues each finished file to it through queueVerification instead of
		// checking it inline, which happens only with transferStage 0.
		if (isVerifyEnabled() && transferStage == 2) {
			try {
				verifier = new FileVerifier();
				WorkQueue.getDefaultInstance().executeMedium(verifier);
				logger.debug("Started File Verifier thread");
			} catch (Exception e) {
				logger.logException(e);
				logger.debug("Unable to start File Verifier thread");
			}
		}

		// The image is built on its own thread, but run joins it at once, so everything after this
		// block sees the final fileList. On success fileList holds only the image and
		// originalFiles keeps the expanded list; on cancel or failure the image is deleted and the
		// later check on failed skips the upload.
		if (createDmg && fileList.size() > 0) {
			try {
				final File zipFile = new File(
						System.getProperty("java.io.tmpdir") + "/" + dmgName);

				dmgThread = new Thread("DMG Creator") {
					@Override
					public void run() {
						statusMessage = "Creating DMG archive...";

						if (logger != null) {
							logger.log(Level.INFO, statusMessage);
						}

						stage = 16;
						notifyProgress();

						if (walkFolders) {
							// The thread replaces the shared fileList with every file under the
							// listed folders; the common parent of that expanded list then becomes
							// the root for paths inside the image.
							fileList = FileUtils.listAllFilesInList(fileList);
						}

						String commonDir = FileUtils
								.commonParentPath((List) fileList);

						try {
							DmgBuilder.createDmg(fileList, zipFile.getName(),
									zipFile.getParent(), commonDir,
									(FileTransfer) FileTransfer.this);
						} catch (Exception e) {
							logger.logException(e);
							logger
									.debug("If you have an Anti-Virus installed and running, please try disabling it temporarily.");
							failed = true;
						}

					}
				};
				dmgThread.start();
				dmgThread.join();

				if (isCancelled()) {
					if (logger != null) {
						logger.debug("Tansfer cancelled, archive being deleted");
					}
					zipFile.delete();
				} else if (failed) {
					if (logger != null) {
						logger.debug("Tansfer error, archive being deleted");
					}
					zipFile.delete();
				} else {
					// keep the complete file list
					originalFiles = new ArrayList(fileList);
					// replace the file list with the archive
					fileList = new ArrayList();
					fileList.add(zipFile);

					// the image goes up under its own name: no temporary name
					setResumeEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (logger != null) {
					logger.debug(e.getMessage());
				}
				failed = true;
				reportMessage(new unlimited.fc.client.api.Message(1,
						e.getMessage()));
			}
		}
		// Reads fileList after the DMG block, so when both options are set it packs the image.
		// setCreateDmg clears compressed, but a later call that sets compressed again lets both
		// blocks run.
		if (compressed && fileList.size() > 0) {
			try {
				// Example: with an id of 42 the archive becomes .fctmp.42.fczip in the temporary
				// folder.
				if (zipName.equals("")) {
					zipName = ".fctmp." + getUniqueId() + ".fczip";
				}

				final File zipFile = new File(
						System.getProperty("java.io.tmpdir") + "/" + zipName);

				// A leftover archive with the same name is removed first; timed mode below waits
				// for this file's length to become non-zero, and an old copy would end that wait
				// at once.
				if (zipFile.exists()) {
					zipFile.delete();
				}

				System.out.println("Creating zip file in: "
						+ zipFile.getParentFile().getAbsolutePath());

				zipThread = new Thread("ZIP Creator") {
					@Override
					public void run() {
						statusMessage = "Creating zip archive...";

						if (logger != null) {
							logger.log(Level.INFO, statusMessage);
						}

						stage = 6;
						notifyProgress();

						// Entries are named as the plain upload names the files: from the folder
						// the listed files share when they go up under their bare names.
						String base = FileTransfer.this.remotePath;
						if (walkFolders) {
							List paths = new ArrayList();
							for (int i = 0; i < fileList.size(); i++) {
								paths.add(((File) fileList.get(i)).getAbsolutePath());
							}
							// The base must be taken from the listed paths before fileList is
							// expanded, since the expanded list no longer shows which folders were
							// chosen.
							base = FileUtils.commonParentPath(paths);
							fileList = FileUtils.listAllFilesInList(fileList);
						}

						// In move or active mode the archive's folders are remembered, so run can
						// remove them once their files are gone.
						if (moveFiles || active) {
							for (int fno = 0; fno < fileList.size(); fno++) {
								File f = (File) fileList.get(fno);
								if (f.isDirectory()) {
									dirs.add(f);
								}
							}
						}
						try {
							// Progress is reported back through this transfer, and the archive may
							// be written as several volumes named from zipFile, which the code
							// below or the main loop adds to fileList. A failure sets failed and
							// reports message code 35; the main thread then deletes the archive.
							ZipUtil.zipFilesInSplits(zipFile,
									true,
									base, fileList,
									false,
									"/",
									FileTransfer.this.connection
											.getCompressionLevel(),
									(FileTransfer) FileTransfer.this,
									getThresholdBytes(), true);
						} catch (Exception e) {
							e.printStackTrace();
							if (logger != null) {
								logger.debug(e.getMessage());
							}
							failed = true;
							reportMessage(new unlimited.fc.client.api.Message(
									35, e.getMessage()));
						}

					}
				};
				zipThread.start();

				// In timed mode the upload starts as soon as the first volume has any bytes while
				// the zip thread keeps writing; the wait also ends on failure, finish or stop,
				// checking once per second. Otherwise run waits for the whole archive.
				if (isTimedMode()) {
					while (zipFile.length() == 0 && !failed && !finished
							&& !stopRequested) {
						zipThread.join(1000);
					}
				} else {
					zipThread.join();
				}

				if (isCancelled()) {
					if (logger != null) {
						logger.debug("Tansfer cancelled, archive being deleted");
					}
					zipFile.delete();
				} else if (failed) {
					if (logger != null) {
						logger.debug("Tansfer error, archive being deleted");
					}
					zipFile.delete();
				} else {
					// keep the complete file list
					originalFiles = new ArrayList(fileList);
					// replace the file list with the zip file
					fileList = new ArrayList();
					fileList.add(zipFile);

					// Without timed mode every volume exists by now, so zipFile.1, zipFile.2 and
					// so on are added until one is missing. In timed mode the main loop adds them
					// one at a time as they appear.
					if (!isTimedMode()) {
						int volume = 1;

						while (new File(zipFile.getAbsolutePath() + "."
								+ volume).exists()) {
							fileList.add(new File(zipFile.getAbsolutePath()
									+ "." + volume));
							volume++;
						}
					}

					// the archive goes up under its own temporary name
					setResumeEnabled(false);
					// Purging of the move folder is switched off and connection-level compression
					// is disabled for the archive volumes.
					setPurgeMode(false);
					connection.setFileCompression(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (logger != null) {
					logger.debug(e.getMessage());
				}
				failed = true;
				reportMessage(new unlimited.fc.client.api.Message(1,
						e.getMessage()));
			}
		}
		// Any failure, finish or stop during packaging skips the upload; only the state is
		// published.
		if (failed || finished || stopRequested) {
			notifyProgress();
		} else {
			stage = 7;

			statusMessage = "Initializing...";
			notifyProgress();

			try {
				// The totals come from the current fileList, which may now be the archive volumes.
				// Errors here are only logged, and the upload still starts.
				countInitialFiles();
				prepareTransfer();
			} catch (Exception e) {
				if (logger != null) {
					logger.debug(e.getMessage());
				}
			}

			// Polls every 500 ms until the transfer is stopped or aborted and the verifier is
			// done. During stage 4 it refreshes fileRate and effectiveRate in kilobits per second
			// from the bytes sent since elapsedBase; example: 5,000,000 bytes in 10 s give
			// 5,000,000 * 8 / 1000 / 10 = 4,000. Once closed is set and the verifier still works,
			// it mirrors the verifier's action, count and file name under stage 5.
			WorkQueue.getDefaultInstance().executeSmall(new Runnable() {
				public void run() {
					while ((!isStopped() && !isAborted())
							|| isVerifierReady()) {
						// Sleep for half a second
						try {
							Thread.sleep(500);
						} catch (InterruptedException ie) {
						}

						if ((stage == 4)
								&& (!isStopped() && !isAborted())) {
							try {
								fileRate = connection.getTransferRate();
								long millisElapsed = System.currentTimeMillis()
										- elapsedBase;
								effectiveRate = (int) (getBytesTransferred()
										* 8L / 1000.0 / (millisElapsed / 1000.0));

								/*
								 * handle growth of the local file while it
								 * is being uploaded in timed mode
								 */
								if (getUploadFile() != null) {
									// In timed mode a local file longer than the bytes still
									// expected is still being written, so handleFileGrowth raises
									// the totals while the upload runs.
									long localSize = getUploadFile().length();
									if (isTimedMode()
											&& !stopRequested
											&& !connection.isAborted()
											&& (localSize > getRemainingBytes())) {
										logger
												.log(
														Level.INFO,
														"Local file has increased in size. ****");
										handleFileGrowth();
									} // if
								} // if
							} // try
							catch (NullPointerException npe) {
								npe.printStackTrace();
							}

							notifyProgress();
						} // if
						else if (isVerifierReady() && closed) {
							statusMessage = verifier.getCurrentAction();
							filesCompleted = verifier.getVerifiedCount();
							transferName = verifier.getCurrentFileName();
							stage = 5;
							notifyProgress();
						} // else if
					} // while
				} // run
			});

			try {
				// An already aborted connection sets finished, so the loop below never starts.
				if (connection.isAborted()) {
					finished = true;
				}
				// elapsedBase marks the start of uploading; the rates computed by the poller,
				// transmit and transferDelta are measured from it.
				elapsedBase = System.currentTimeMillis();

				int total = fileList.size();
				int cnt = 0;
				// A ListIterator is used because fileList can grow during the loop in timed zip
				// mode; cnt is both the position in fileList and the entry's fileQueue slot.
				ListIterator liter = fileList.listIterator();
				while (liter.hasNext() && !finished) {
					File file = null;
					try {
						file = (File) liter.next();
					} // try
					catch (ConcurrentModificationException cme) {
						// When fileList was changed by another thread, a new iterator is moved
						// past the cnt entries already handled and the next entry is taken from
						// it.
						liter = fileList.listIterator();
						for (int i = 0; i < cnt; i++) {
							liter.next();
						} // for
						file = (File) liter.next();
					} // catch

					if (file.exists()) {
						// Records the index of the file in progress; status updates in
						// transferFile and transmit address fileQueue through getCurrentIndex().
						currentIndex = cnt;

						// pendingItems is used only when it has exactly one item per fileList
						// entry; otherwise each path comes from transferPath.
						if ((pendingItems == null)
								|| (pendingItems.size() != fileList.size())) {
							transferPath(file);
						} else {
							String newPath = pendingItems.elementAt(cnt)
									.toString();
							// A relative name is placed under the file's folder, taken relative to
							// remotePath. Example: remotePath /data, file /data/a/b.txt and item
							// c.txt give a/c.txt; a file outside remotePath keeps the bare name.
							// The folder part is created first, with errors ignored in case it
							// already exists.
							String base = new File(remotePath).getAbsolutePath() + File.separator;
							if (!newPath.startsWith("/")
									&& !FileUtils.isRootDir(file
											.getParentFile())
									&& file.getAbsolutePath().startsWith(base)) {
								String parentPath = file
										.getParentFile()
										.getAbsolutePath()
										.substring(base.length() - 1)
										.replace('\\', '/').replaceFirst("^/", "");
								if (parentPath.length() != 0) {
									newPath = parentPath + "/" + newPath;
								}
							}
							if (newPath.indexOf("/") != -1) {
								String dirPath = newPath.substring(0, newPath
										.lastIndexOf("/"));
								try {
									connection.makeDirectory(dirPath);
								} catch (CodedException e) {
								}
							}
							transferFile(file, newPath);
						}

						// Folders are remembered here for the removal after the loop in move or
						// active mode.
						if (file.isDirectory()) {
							dirs.add(file);
						}

						// Result codes written here: 2 for cancelled or stopped, 3 for failed and
						// 1 for completed. transferFile and transmit write in-progress codes such
						// as 12, 4, 5 and 13 to 15 to the same slot, and resume adds new slots
						// with 0.
						if (connection.isAborted() || stopRequested) {
							finished = true;
							fileQueue.set(cnt, 2);
						} else if (connection.isFailed() || failed) {
							failed = true;
							reportMessage(new unlimited.fc.client.api.Message(1,
									connection.getErrorText() + ": " + file));
							fileQueue.set(cnt, 3);
						} else {
							if (callback != null) {
								callback.fileCompleted(file);
							}
							fileQueue.set(cnt, 1);
						}
					} else {
						// A missing local file fails the transfer with message 31, but the loop
						// continues with the next entry.
						failed = true;
						reportMessage(new unlimited.fc.client.api.Message(31,
								"Local file does not exist: " + file));
						fileQueue.set(cnt, 3);
					}
					cnt++;

					// In timed zip mode the next volume name is derived from the last fileList
					// entry, and the loop waits in 1-second steps while the zip thread is alive
					// and that volume has no bytes yet. If the zip thread ends without producing
					// one, nothing is added and the loop ends.
					if (resetTransferState() && isTimedMode()) {
						/*
						 * determine the name of the next zip volume
						 */
						File currentFile = (File) fileList
								.get(fileList.size() - 1);
						File nextFile = new File(ZipUtil
								.nextVersionName(currentFile.getAbsolutePath()));

						/*
						 * wait for the zip thread to create the file
						 */
						while (zipThread.isAlive()
								&& !(nextFile.exists() && nextFile.length() > 0)) {
							zipThread.join(1000);
						}

						/*
						 * the file exists!
						 */
						if (nextFile.exists()) {
							/*
							 * add it to our file list
							 */
							fileList.add(nextFile);

							/*
							 * update the byte totals
							 */
							countFileBytes(nextFile);

							/*
							 * add an entry to the queue for the new file
							 */
							fileQueue.add(0);

							/*
							 * reset the file list iterator
							 */
							liter = fileList.listIterator();
							// A found volume was appended, counted into the totals and given slot
							// code 0; the iterator is rebuilt and moved past the cnt entries
							// already handled because the list changed under it.
							for (int i = 0; i < cnt; i++) {
								liter.next();
							} // for

						} // if
					} // if

				} // while

				// Folders are deleted from last to first after all files are done; File.delete
				// removes a folder only once it is empty.
				if (moveFiles || active) {
					for (int i = dirs.size() - 1; i >= 0; i--) {
						File f = (File) dirs.elementAt(i);
						f.delete();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("***************" + e.getMessage());
				if (logger != null) {
					logger.debug(e.getMessage());
				}
				failed = true;
				// An unexpected error marks the slot of the entry in progress, currentIndex, as
				// failed.
				fileQueue.set(getCurrentIndex(), 3);
				reportMessage(new unlimited.fc.client.api.Message(1,
						e.getMessage()));
			}

			connection.deleteObserver(this);

			// closed tells the poller the upload loop is over; this thread then waits in 500 ms
			// steps until the verifier finishes.
			closed = true;
			if (isVerifierReady()) {
				verifier.stop();
				while (isVerifierReady()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						Logger.getLogger(FileTransfer.class.getName()).log(
								Level.SEVERE, null, ex);
					}
				}
			}

			// complete is set and the file list sent before the final stage is chosen; stage 10 is
			// set only when nothing aborted, failed or finished early, otherwise the last stage
			// set stays.
			complete = true;
			sendFileList();

			if (!(connection.isAborted() || connection.isFailed() || failed || finished)) {
				stage = 10;
			}
			purgeOldFiles();
			notifyProgress();
		} // else
	} // run()

	/**
	 * Synchronized; the poller thread and transmit both call it. When the upload file is longer
	 * than getRemainingBytes, the difference is added to totalBytes and the expected size raised;
	 * example: 900 bytes remaining and a 1,000-byte file add 100 to the total.
	 */
	private synchronized void handleFileGrowth() {
		/*
		 * get the size of the upload file
		 */
		long localSize = getUploadFile().length();

		/*
		 * has the local file really increased in size?
		 */
		if (localSize > getRemainingBytes()) {
			/*
			 * increase the byte totals by the difference
			 */
			totalBytes += (localSize - getRemainingBytes());

			/*
			 * increase the expected bytes
			 */
			setCurrentFileSize(localSize);
		} // if

	} // handleFileGrowth()

	/**
	 * Prepares another run after entries were added to fileList: each entry past the current
	 * fileQueue size is counted into the totals and given a slot with code 0. With an empty
	 * fileList the queue is cleared and stage, complete, finished and failed are reset. If
	 * fileQueue already covers a non-empty fileList, nothing changes.
	 */
	public void resume() {
		if (fileQueue.size() < fileList.size()) {
			for (int cnt = fileQueue.size(); cnt < fileList.size(); cnt++) {
				try {
					countFileBytes((File) fileList.get(cnt));
				} catch (Exception e) {
					if (logger != null) {
						logger.debug(e.getMessage());
					}
				}
				fileQueue.add(0);
			}
		} else if (fileList.size() == 0) {
			fileQueue.clear();
			stage = 0;
			complete = false;
			finished = false;
			failed = false;
		}
	}

	/**
	 * With walkFolders or compressed set, or a file in a root folder, only the bare name is used. A
	 * root remotePath already ends with a separator, so no extra character is cut. Otherwise the
	 * +1 drops the separator: remotePath /data and file /data/a/b give a/b, with backslashes
	 * turned into slashes.
	 */
	private void transferPath(File file) throws IOException, CodedException {
		String path = "";

		if (walkFolders || compressed) {
			path = file.getName();
		} // if
		else if (FileUtils.isRootDir(file.getParentFile())) {
			path = file.getName();
		} else if (FileUtils.isRootDir(new File(remotePath))) {
			path = file.getAbsolutePath().substring(remotePath.length())
					.replace('\\', '/');
		} else {
			path = file.getAbsolutePath().substring(remotePath.length() + 1)
					.replace('\\', '/');
		}

		// The path is relative to the server's current folder; in walkFolders mode transferFile
		// has already entered the matching remote folder before it sends the children.
		transferFile(file, path);
	} // transferPath()

	/**
	 * Handles one local entry under path on the server. A folder is created when resumeEnabled is
	 * set, walked on the server with walkFolders, then given timestamp, permissions and a cache
	 * entry. A regular file may be skipped, sent as deltas, sent under a numbered name or sent in
	 * full through matchFile, followed by cache, move and delete steps. Nested calls from a folder
	 * walk write to the top-level entry's fileQueue slot, since only run changes currentIndex.
	 */
	private void transferFile(File file, String path) throws IOException,
			CodedException 
	{
		// Stage 2 marks a cancel and stage 3 a failure or stop; nothing is sent.
		if (connection.isAborted() || connection.isFailed()
				|| stopRequested) 
		{
			if (connection.isAborted()) {
				stage = 2;
			} else {
				stage = 3;
			}
			notifyProgress();
			return;
		}

		currentFileOffset = 0;

		// filesCompleted counts files as they start here, before sending; folders are not counted.
		if (!file.isDirectory()) {
			filesCompleted++;
		}

		statusMessage = "Checking";
		transferName = file.getName();
		stage = 12;
		// Stage and slot code 12 show the entry being checked before any data moves.
		fileQueue.set(getCurrentIndex(), 12);
		notifyProgress();

		if (file.isDirectory()) {
			try {
				if (!connection.isAborted() && resumeEnabled) {
					connection.makeDirectory(path);
				}
				if (resumeEnabled && (logger != null)) {
					logger.log(Level.INFO, "Created " + file.getName());
				}
			} catch (CodedException e) {
			} finally {
				fileIndex++;
			}

			// In move mode the matching folder under destDir is created before any of its files
			// are moved into it.
			if (moveFiles) {
				new File(getRemotePath(file)).mkdirs();
			}

			// With walkFolders set, directories are walked on the server. The code enters the remote
			// directory, sends each child by its bare name (transferPath uses getName in this
			// mode), then returns to the parent. If entering fails, the rest of this directory is
			// skipped, including its timestamp, permissions and cache entry. Array slots are
			// nulled after use.
			if (walkFolders) {
				if (!connection.isAborted()) {
					try {
						if (resumeEnabled) {
							connection.changeDirectory(path);
						}
					} catch (CodedException e) {
						logger.log(Level.INFO, "Could not enter directory: "
								+ file.getName());
						return;
					}
				}

				// The folder's contents are sent unless the checksum cache holds the folder with
				// an unchanged timestamp; an empty cache sends everything.
				if ((checksumCache.isEmpty()) || !isUnchangedInCache(file)) {
					try {
						// This local array named fileList hides the field of the same name inside
						// this block.
						File[] fileList = file.listFiles();
						for (int fno = 0; fno < fileList.length; fno++) {
							if (connection.isAborted()
									|| connection.isFailed()) {
								return;
							}
							transferPath(fileList[fno]);
							fileList[fno] = null;
						}
					} catch (CodedException ce) {
						if (logger != null) {
							logger.log(Level.INFO, "Error transfering "
									+ file.getName());
							logger.logException(ce);
						}
					}
				} else if (logger != null) {
					logger.debug("Skipping " + file.getName()
							+ ".  It hasn't been modified.");
				}

				// Returns the server to the parent folder even after a CodedException during the
				// walk; an abort skips this step.
				if (!connection.isAborted()) {
					try {
						if (resumeEnabled) {
							connection.changeToParentDirectory();
						}
					} catch (CodedException e) {
						if (logger != null) {
							logger.log(Level.INFO,
									"Could not change to parent directory: "
											+ file.getParentFile().getName());
						}
					}
				}
			}

			// The timestamp is set on path relative to the current server folder, which after the
			// walk is the parent again; errors are only logged.
			if (keepModifiedTimes) {
				if (!connection.isAborted() && !connection.isFailed()) {
					statusMessage = "Updating Modification Date/Time";
					stage = 8;
					notifyProgress();
					Date lastModDate = new Date();
					lastModDate.setTime(file.lastModified());
					try {
						if (!connection.isAborted()) {
							connection.setModifiedTime(path, lastModDate);
						}
						if (logger != null) {
							logger.log(Level.INFO, "Date/Time for "
									+ file.getName() + " set successfully");
						}
					} catch (CodedException ex) {
						if (logger != null) {
							logger.log(Level.INFO,
									"Error setting date/time on file "
											+ file.getName() + ":  "
											+ ex.getMessage());
						}
					}
				}

			}

			// Permissions are copied only from non-Windows clients, as a chmod site command with
			// the octal mode and a chown site command with the local owner; example: mode 644
			// gives chmod 644 "dir/a". permissionsOctal returning -1 skips both, and each
			// command's failure is only logged.
			if (!SystemInfo.isWindows()
					&& !SystemInfo.isWindowsNT()
					&& keepPermissions) {

				if (!connection.isAborted() && !connection.isFailed()) {
					statusMessage = "Setting File Permissions";
					stage = 9;
					notifyProgress();
					int permissions = FileUtils.permissionsOctal(file);
					String owner = FileUtils.ownerOf(file);
					if (logger != null) {
						logger.log(Level.INFO, "Permissions for file "
								+ file.getName() + " are " + permissions);
					}
					if (permissions != -1) {
						String chmodCmd = "chmod "
								+ String.valueOf(permissions).trim() + " \""
								+ path + "\"";
						String chownCmd = "chown " + owner + " \"" + path
								+ "\"";

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chmodCmd);
							} catch (CodedException e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting permissions on file "
													+ file.getName() + ":  "
													+ e.getMessage());
								}
							}
						}

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chownCmd);
							} catch (Exception e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting ownership on file "
													+ file.getName() + ":  "
													+ e.getMessage());
								}
							}
						}

					}
				}
			}

			// The folder is cached with tag 2 only when neither the connection nor this transfer
			// failed.
			if (!connection.isAborted() && !connection.isFailed() && !failed
					&& transferCache != null) {

				long size = file.length();
				long timestamp = file.lastModified();

				transferCache.store(2, file, timestamp, size);

			}

			// In move or active mode the local folder is deleted; File.delete succeeds only if it
			// is already empty.
			if (moveFiles || active) {
				file.delete();
			}
		} else if (file.isFile() && !file.isDirectory()) {
			String fname = file.getName();
			// These suffixes are the signature and delta files transferDelta writes beside a
			// source file, so a folder walk never uploads them.
			if (fname.endsWith(".fcdeltas") || fname.endsWith(".fcsigs")) {
				if (logger != null) {
					logger.log(Level.INFO, "Skipping " + file.getName()
							+ " because it is a temporary file.");
				}
				return;
			}

			// A file that cannot be opened for reading is skipped without failing the transfer.
			if (!FileUtils.isFileAvailable(file)) {
				if (logger != null) {
					logger.log(Level.INFO, "Skipping " + file.getName()
							+ ".   Unable to open file for reading.  "
							+ "May be in use by another process.");
				}
				return;
			}

			if (!matchesFilter(file.getName())) {
				if (logger != null) {
					logger.log(
							Level.INFO,
							"Skipping " + file.getName()
									+ ".   Does not match regular expression");
				}
				return;
			}

			// Compression on the connection is set per file from the exclude filter result.
			connection.setFileCompression(passesExcludeFilter(file));

			boolean modified = true;

			String newPath = path;

			// getRemoteFileSize gives -1 when the server has no such file, so 0 and above mean a
			// copy exists.
			long serverFileSize = getRemoteFileSize(path);

			long clientFileSize = file.length();

			currentFileSize = clientFileSize;

			// A cache hit only clears modified; the incremental branch below may still set it
			// again.
			if (!checksumCache.isEmpty() && isUnchangedInCache(file)) {
				if (logger != null) {
					logger.debug("Skipping " + file.getName()
							+ ".  It hasn't been modified.");
				}
				modified = false;
			}

			// Incremental handling needs a non-empty server copy and a passing server check. Equal
			// sizes are followed by an MD5 comparison; a match is added to totalOffset, cached,
			// listed in destFiles and sourceFiles when resumable, and not sent. If the comparison
			// set failed, the file ends here.
			if (incremental && (serverFileSize > 0)
					&& connection.isFileCatalystServer()) {
				// if file sizes are the same, see if it's been modified
				boolean unchanged = serverFileSize == clientFileSize
						&& verifyFileMd5(file, path);
				if (unchanged) {
					if (logger != null) {
						logger.log(Level.INFO, "Skipping " + file.getName()
								+ ".  It hasn't been modified.");
					}
					totalOffset += file.length();
					modified = false;
					if (transferCache != null) {
						long size = file.length();
						long timestamp = file.lastModified();

						transferCache.store(2, file, timestamp, size);
					}
					if (isResumable()) {
						destFiles.addElement(file.getAbsolutePath());
						sourceFiles.addElement(path);
					}
				} else if (failed) {
					if (logger != null) {
						logger.log(Level.INFO, "Error during MD5: "
								+ getMd5Error());
					}
					return;
				}

				// A delta upload happens only when the file changed, a server copy exists, the
				// thread count is 1 or 3, and isDeltaWorthwhile and checkIncrementalAllowed both agree.
				// modified is cleared afterwards so no full upload follows.
				if (modified && (serverFileSize != 0)
						&& ((getThreadCount() == 1)
								|| (getThreadCount() == 3))
						&& isDeltaWorthwhile(clientFileSize, serverFileSize)
						&& checkIncrementalAllowed()) {
					if (logger != null) {
						logger.log(Level.INFO, "Incremental upload for "
								+ file.getName() + " (" + getFilesCompleted() + " of "
								+ getTotalFiles() + ")");
					}

					// Errors from the delta path are caught here: a real error sets failed and
					// stage 3, while a cancel or stop sets stage 2 and slot code 2.
					try {
						transferDelta(file, path, false, getRetryCount(),
								getChunkSizeKb(), getUniqueId());
					} catch (Exception ex) {
						ex.printStackTrace();
						if (!isAborted() && !stopRequested) {
							failed = true;
							stage = 3;
							statusMessage = "Transfer error";
							if (logger != null) {
								logger.log(Level.SEVERE, ex.getMessage());
							}
						} else {
							stage = 2;
							fileQueue.set(getCurrentIndex(), 2);
							statusMessage = "Transfer cancelled";
						}
					} // catch (Exception ex)
					modified = false;
				} else if (getThreadCount() == 2 && !unchanged) {
					// use a numbered name for duplicates
					int copy = 0;
					// getThreadCount 2 keeps the server copy and looks for the first free numbered
					// name: if splitExtension splits report.txt into report and .txt, report_0.txt
					// is tried, then report_1.txt, until getRemoteFileSize returns -1.
					String[] nameParts = TextUtils.splitExtension(path);
					while (getRemoteFileSize(nameParts[0] + "_" + copy
							+ nameParts[1]) >= 0) {
						copy++;
					}
					newPath = nameParts[0] + "_" + copy + nameParts[1];

				} else if ((getThreadCount() == 0) && !unchanged) {
					// With getThreadCount 0 a changed file is sent in full, even when the checksum
					// cache earlier marked it unchanged.
					modified = true;
				}
			}

			boolean xferComplete = false;

			if (modified && !stopRequested) {
				try {
					// newPath is the original path unless the numbered-copy branch replaced it.
					xferComplete = matchFile(file, newPath, clientFileSize,
							serverFileSize);
					// An upload that returns false is marked 3 unless it was cancelled or stopped,
					// which marks it 2; the method returns before any cache or move step.
					if (!xferComplete) {
						if (!isAborted() && !stopRequested) {
							stage = 3;
							fileQueue.set(getCurrentIndex(), 3);
							failed = true;
						} else {
							stage = 2;
							fileQueue.set(getCurrentIndex(), 2);
						}

						// With verbose set, the partial remote copy under newPath is deleted; a
						// failure to delete is only logged.
						if (verbose) {
							try {
								connection.deleteFile(newPath);
							} catch (Exception e) {
								if (logger != null) {
									logger.log(
											Level.INFO,
											"Error deleting partial file after cancelled or failed upload: "
													+ newPath);
								}
							}
						}
						notifyProgress();
						return;
					}
				} catch (Exception e) {
					// An exception from matchFile is reported with code 30 but does not return;
					// the failed check below then marks the slot 3 and ends the method.
					e.printStackTrace();
					failed = true;
					stage = 3;
					statusMessage = "Transfer error";
					if (logger != null) {
						logger.log(Level.SEVERE, e.getMessage());
					}
					reportMessage(new unlimited.fc.client.api.Message(30,
							e.getMessage()));
				}
			}

			// A cancel or stop ends the whole transfer through finished, not just this file.
			if (connection.isAborted() || stopRequested) {
				finished = true;
				fileQueue.set(getCurrentIndex(), 2);
				notifyProgress();
				return;
			}

			if (connection.isFailed() || failed) {
				fileQueue.set(getCurrentIndex(), 3);
				notifyProgress();
				return;
			}

			if (!connection.isAborted() && !connection.isFailed() && !failed
					&& transferCache != null) {
				// In compressed mode the entries unpacked from the archive, which transmit placed
				// in tempFiles, are cached instead of the archive itself.
				if (compressed) {
					try {
						for (int tindex = 0; tindex < tempFiles.size(); tindex++) {
							File outputFile = (File) tempFiles.get(tindex);
							long size = outputFile.length();
							long timestamp = outputFile.lastModified();
							transferCache.store(2, outputFile, timestamp,
									size);
						}
					} catch (Exception e) {
						if (logger != null) {
							logger.log(Level.INFO,
									"Error adding zip file entries to transfer cache "
											+ e.toString());
						}
					}
				} else {
					long size = file.length();
					long timestamp = file.lastModified();

					transferCache.store(2, file, timestamp, size);
				}
			}

			// Moved copies keep their path below remotePath under destDir. A zero-length file is
			// recreated empty at the destination and the original deleted, while a non-empty one
			// is renamed; a successful move stamps the destination with the current time, which
			// purgeOldFiles later measures age from.
			if (moveFiles && !connection.isAborted()
					&& !connection.isFailed()) {
				if (compressed) {
					for (int tindex = 0; tindex < tempFiles.size(); tindex++) {
						File outputFile = (File) tempFiles.get(tindex);
						if (outputFile.exists()) {
							File newFile = new File(getRemotePath(outputFile));
							// An existing destination is deleted first; File.renameTo can fail
							// when the target exists on some platforms.
							newFile.delete();
							newFile.getParentFile().mkdirs();
							if ((outputFile.length() <= 0)
									&& !outputFile.isDirectory()) {
								if (!newFile.createNewFile()) {
									if (logger != null) {
										logger.log(
												Level.INFO,
												"Error moving (0 byte) file "
														+ outputFile
																.getAbsolutePath()
														+ " to "
														+ newFile
																.getAbsolutePath());
									}
								} else {
									outputFile.delete();
								}
							} else if (!outputFile.renameTo(newFile)) {
								if (logger != null) {
									logger.log(Level.INFO, "Error moving file "
											+ outputFile.getAbsolutePath()
											+ " to "
											+ newFile.getAbsolutePath());
								}
							} else {
								newFile.setLastModified(System
										.currentTimeMillis());
							}
						}
					}
				} else {
					File newFile = new File(getRemotePath(file));
					newFile.delete();
					if ((file.length() > 0)) {
						if (!file.renameTo(newFile)) {
							if (logger != null) {
								logger.log(Level.INFO, "Error moving file "
										+ file.getAbsolutePath() + " to "
										+ newFile.getAbsolutePath());
							}
						} else {
							newFile.setLastModified(System.currentTimeMillis());
						}
					} else {
						if (!newFile.createNewFile()) {
							if (logger != null) {
								logger.log(Level.INFO,
										"Error moving (0 byte) file "
												+ file.getAbsolutePath()
												+ " to "
												+ newFile.getAbsolutePath());
							}
						} else {
							file.delete();
						}
					}
				}
			}

			// Outside compressed mode the local file is deleted in active mode after a good
			// upload. In compressed mode nothing is deleted here unless deleteLocal and active are
			// both set; then the archive and every unpacked entry file are deleted and entry
			// folders go to dirs for later removal.
			if ((active && !connection.isAborted() && !connection.isFailed()) || (compressed && deleteLocal)) {
				if (!compressed) {
					if (!file.delete() && logger != null) {
						logger.log(Level.INFO, "Error deleting file "
								+ file.getAbsolutePath());
					}
				}
				if (compressed && deleteLocal && active) {
					file.delete();
					for (int tindex = 0; tindex < tempFiles.size(); tindex++) {
						File outputFile = (File) tempFiles.get(tindex);
						if (!outputFile.isDirectory()) {
							if (!outputFile.delete() && logger != null) {
								logger.log(Level.INFO, "Error deleting file "
										+ outputFile.getAbsolutePath());
							}
						} else {
							dirs.add(outputFile);
						}
					}
				}
			}
		} // else if (file.isFile() && !file.isDirectory())
		else {
			// Neither a folder nor a regular file, such as a missing path; it is only printed and
			// nothing is sent.
			System.out.println("Not sure what to do with: "
					+ file.getAbsolutePath());
		}

		notifyProgress();
	} // transferFile()

	/**
	 * Uploads only the differences between the local file and its copy on
	 * the server.
	 * 
	 * @param localFile
	 *            The local file to be delta transferred
	 * @param path
	 *            The remote path of the file to be delta transferred
	 * @param blockChecksums
	 *            Passed on to delta creation and to the file rebuild
	 * @param retries
	 *            Passed on to delta creation and to the file rebuild
	 * @param chunkSize
	 *            Passed on to delta creation
	 * @param transferId
	 *            Used to name the temporary delta files
	 * @throws Exception
	 */
	private void transferDelta(File localFile, String path,
			boolean blockChecksums, int retries, int chunkSize,
			String transferId) throws Exception {

		long start = System.currentTimeMillis();
		String sigFileName = "";
		String remoteSigPath = "";

		// Signature and delta files go beside the source unless its folder is not writable; then
		// they go to java.io.tmpdir under the source's bare name.
		boolean useUserTmp = !FileUtils.isWritableDir(localFile
				.getParentFile());
		String userTmp = System.getProperty("java.io.tmpdir") + File.separator;

		// Local temporaries collected in the first list and remote signature paths in the second
		// are removed in the finally block on every exit.
		LinkedList fileRefCountList = new LinkedList();
		LinkedList remoteSignatureList = new LinkedList();

		try {
			if (connection.isAborted() || connection.isFailed()) {
				return;
			}
			File filesig;
			if (useUserTmp == false) {
				filesig = new File(localFile.getAbsolutePath() + ".fcsigs");
			} else {
				logger
						.log(
								Level.INFO,
								"Delta transfer detected from write-protected drive.  Using user temp drive ("
										+ userTmp
										+ ") to store temporary files required for transfers");
				filesig = new File(userTmp + localFile.getName() + ".fcsigs");
			}

			boolean needSignatures;
			int signatureChunks;
			String remoteDeltasName;
			String deltasFilename;
			// A signature file already present locally is reused: its block size is read from it
			// and no signatures are requested or downloaded, so remoteSignatureList stays empty.
			if (filesig.exists()) {
				needSignatures = false;
				signatureChunks = Rsync.readBlockSize(filesig);
				if (logger != null) {
					logger.log(Level.INFO, "Signatures exist locally for"
							+ localFile.getName() + "...");
				}

				remoteDeltasName = deltaFileName(path, transferId);
				if (useUserTmp == false) {
					deltasFilename = deltaFileName(localFile.getAbsolutePath(),
							transferId);
				} else {
					deltasFilename = new File(userTmp
							+ new File(deltaFileName(
									localFile.getAbsolutePath(), transferId))
									.getName()).getAbsolutePath();
				}
			} else {
				needSignatures = true;

				if (logger != null) {
					logger.log(Level.INFO, "Generating signatures for "
							+ localFile.getName() + "...");
				}

				statusMessage = "Generating signatures for "
						+ localFile.getName() + "...";
				stage = 13;
				fileQueue.set(getCurrentIndex(), 13);
				notifyProgress();

				// The server builds signatures and replies with a block count, optionally followed
				// by a quoted remote path. A single token selects the older naming, with fixed
				// .fcsigs and .fcdeltas names beside the file on both sides.
				String signatureResponse = connection.getFileSignature(path,
						transferId).trim();

				StringTokenizer stok1 = new StringTokenizer(signatureResponse);

				boolean sigV2 = true;
				if (stok1.countTokens() == 1) {
					sigV2 = false;
				}
				signatureChunks = Integer.parseInt(stok1.nextToken());

				if (!sigV2) {
					if (logger != null) {
						logger.log(Level.INFO, "delta transfer using < v2.4.2 "
								+ "protocol for file:" + localFile.getName()
								+ "...");
					}

					remoteSigPath = path + ".fcsigs";
					remoteDeltasName = path + ".fcdeltas";
					sigFileName = localFile.getName() + ".fcsigs";
					if (useUserTmp == false) {
						deltasFilename = localFile.getAbsolutePath()
								+ ".fcdeltas";
					} else {
						deltasFilename = userTmp + localFile.getName()
								+ ".fcdeltas";
					}
				} else {
					if (logger != null) {
						logger.log(Level.INFO, "delta transfer using > v2.4.2 "
								+ "protocol for file:" + localFile.getName()
								+ "...");
					}

					// The first quote-delimited token is the text up to the opening quote and is
					// discarded; the second is the quoted path. Example: a reply of 2048
					// "/tmp/a.sig" gives 2048 and /tmp/a.sig, which serves as both remote path and
					// local file name.
					stok1.nextToken("\"");
					remoteSigPath = stok1.nextToken("\"");
					sigFileName = remoteSigPath;
					remoteDeltasName = deltaFileName(path, transferId);
					if (useUserTmp == false) {
						deltasFilename = deltaFileName(
								localFile.getAbsolutePath(), transferId);
					} else {
						deltasFilename = new File(
								userTmp
										+ new File(deltaFileName(localFile
												.getAbsolutePath(), transferId))
												.getName()).getAbsolutePath();
					}
				}
				remoteSignatureList.add(remoteSigPath);
			}

			// Settings for the signature download: chunkBytes is the chunk size, chunkCount the
			// retry count and errorCount the timeout value passed to calcChunks.
			int transferChunkSize = chunkBytes;
			int transferRetryCount = chunkCount;
			int transferTimeout = errorCount;
			int transmissionMode = getTransferMode();

			if (needSignatures) {
				long sigFileSize = Long.parseLong(connection
						.getFileSize(remoteSigPath));
				currentFileSize = sigFileSize;
				// For a one-file transfer totalBytes is replaced by the signature size during this
				// download.
				if (fileList.size() == 1)
					totalBytes = currentFileSize;

				int transferChunkCount = calcChunks(sigFileSize,
						transferTimeout, getTransferMode());

				if (httpMode) {
					transferChunkSize = adjustBufferSize(sigFileSize,
							transferChunkSize);
				}

				// The chunk size is raised to at least the chunk count, and the retry count is
				// capped at the number of chunks the data needs, rounded up and never below 1.
				// Example: 100,000 bytes in 65,536-byte chunks with chunkCount 4 gives 1 with a
				// remainder, so 2.
				if (transferChunkSize < transferChunkCount) {
					transferChunkSize = transferChunkCount;

				}

				if (sigFileSize / transferChunkSize < transferRetryCount) {
					transferRetryCount = (int) (sigFileSize / transferChunkSize);

					if (sigFileSize % transferChunkSize != 0) {
						transferRetryCount++;
					}
					if (transferRetryCount == 0) {
						transferRetryCount = 1;
					}
				}
				if (logger != null) {
					logger.log(Level.INFO, "Downloading signatures for "
							+ localFile.getName() + "...");
				}

				if (useUserTmp == false) {
					// The downloaded signatures land beside the source, or in the temporary
					// folder, under sigFileName.
					filesig = new File(localFile.getParent(), sigFileName);
				} else {
					filesig = new File(userTmp + sigFileName);
				}
				stage = 4;

				fileQueue.set(getCurrentIndex(), 4);
				notifyProgress();
				connection.downloadSignatures(filesig.getAbsolutePath(),
						remoteSigPath, targetRate, 0, sigFileSize,
						transferRetryCount, transferChunkSize,
						transferChunkCount, transmissionMode);
				fileRefCountList.add(filesig);
				// Returns only when the connection aborted or failed; a stop request alone does
				// not end the method here.
				if ((connection.isAborted() || connection.isFailed()
						|| stopRequested)
						&& (connection.isAborted() || connection.isFailed())) {
					return;
				}

				stage = 11;
			}
			notifyProgress();

			// The delta file is registered for cleanup before it is written, so any later exit
			// removes it.
			File fileToTransfer = new File(deltasFilename);
			fileRefCountList.add(fileToTransfer);
			if (logger != null) {
				logger.log(Level.INFO, "Calculating deltas for "
						+ localFile.getName() + "...");
			}

			statusMessage = "Calculating deltas for " + localFile.getName()
					+ "...";
			stage = 14;
			fileQueue.set(getCurrentIndex(), 14);
			notifyProgress();

			if (connection.isAborted() && connection.isFailed()
					&& stopRequested) {
				return;
			}

			final File signatureFile = filesig;

			// Runs delta creation on its own thread and keeps any Throwable, so the calling thread
			// can rethrow it after the join.
			class DeltaRunnable implements Runnable {
				Throwable error = null;

				public void run() {
					try {
						Rsync.createDeltasInBackground(localFile,
								signatureFile, fileToTransfer,
								signatureChunks, blockChecksums, retries,
								chunkSize, ((FileTransfer) FileTransfer.this));
					} catch (Throwable e) {
						error = e;
					}
				}

				public Throwable getError() {
					return error;
				}
			}

			DeltaRunnable deltaRunnable = new DeltaRunnable();
			deltaThread = new Thread(deltaRunnable, "Delta Creator");

			deltaThread.start();

			// In timed mode the upload starts as soon as the delta file has bytes, and transmit
			// then keeps waiting on deltaThread while the file grows; otherwise the whole delta
			// file is built first.
			if (isTimedMode()) {
				while (fileToTransfer.length() == 0 && !failed && deltaThread.isAlive()) {
					deltaThread.join(1000);
				}
			} else {
				deltaThread.join();
			}
			// The worker's error is rethrown with its message and the original as the cause.
			if (deltaRunnable.getError() != null) {
				throw new Exception(deltaRunnable.getError().getMessage(), deltaRunnable.getError());
			}
			if (isAborted() || stopRequested) {
				return;
			}
			// From here clientFileSize is the size of the delta file, not of the source.
			long clientFileSize = fileToTransfer.length();

			transferChunkSize = chunkBytes;
			transferRetryCount = chunkCount;
			transferTimeout = errorCount;
			getTransferMode();

			// The same chunk and retry sizing as for the signatures, now for the delta file;
			// example: 10,000 bytes in 65,536-byte chunks give 0 with a remainder, so one retry.
			int transferChunkCount = calcChunks(clientFileSize,
					transferTimeout, getTransferMode());

			if (httpMode) {
				transferChunkSize = adjustBufferSize(clientFileSize,
						transferChunkSize);
			}

			if (transferChunkSize < transferChunkCount) {
				transferChunkSize = transferChunkCount;
			}

			if ((clientFileSize / transferChunkSize) < transferRetryCount) {
				transferRetryCount = (int) (clientFileSize / transferChunkSize);

				if (clientFileSize % transferChunkSize != 0) {
					transferRetryCount++;
				}
				if (transferRetryCount == 0) {
					transferRetryCount = 1;
				}
			}

			prepareTransfer();

			if (logger != null) {
				logger.log(Level.INFO, "Uploading deltas for "
						+ localFile.getName() + "...");
			}

			currentFileSize = clientFileSize;
			// A one-file transfer again swaps totalBytes, now to the delta size.
			if (fileList.size() == 1) {
				totalBytes = currentFileSize;
			}

			statusMessage = "Uploading deltas for " + localFile.getName()
					+ "...";
			stage = 4;

			fileQueue.set(getCurrentIndex(), 4);
			notifyProgress();

			// The delta file is sent under its own name, without a temporary one, and the earlier
			// setting is restored afterwards. Passing true as isDeltaTransfer keeps transmit from
			// adding to completedBytes; the deltas' length (the whole local length when the total
			// counts several files) is added once after the rebuild.
			boolean compressedTmp = isResumeEnabled();
			setResumeEnabled(false);
			boolean success = transmit(fileToTransfer, remoteDeltasName,
					fileToTransfer.length(), 0, true);

			// A false result sets stage 2 on abort, otherwise 3; the checks below decide whether
			// the method stops.
			if (!success) {
				if (connection.isAborted()) {
					stage = 2;
				} else {
					stage = 3;
				}
			}

			setResumeEnabled(compressedTmp);

			// Each later check can overwrite the earlier one, so a stop wins over a failure and a
			// failure over an abort.
			if (connection.isAborted() || connection.isFailed()
					|| stopRequested) {
				if (connection.isAborted()) {
					stage = 2;
					statusMessage = "Transfer cancelled...";
				}
				if (connection.isFailed()) {
					stage = 3;
					statusMessage = "Transfer error...";
				}
				if (stopRequested) {
					stage = 2;
					statusMessage = "Transfer stopped...";
				}
				return;
			}

			stage = 11;
			notifyProgress();

			// File was sent
			// Now we must tell the server to take the delta file
			// and use it to rebuild the file.
			if (logger != null) {
				logger.log(Level.INFO, "Rebuilding file");
			}

			statusMessage = "Rebuilding file " + localFile.getName() + "...";
			stage = 15;
			fileQueue.set(getCurrentIndex(), 15);
			notifyProgress();

			String serverFile;
			try {
				// The server rebuilds the file from its signatures and the uploaded deltas. The
				// path it returns is used for the timestamp, permissions, verification and
				// sourceFiles below. A socket error is rethrown unless the transfer was cancelled
				// or stopped.
				serverFile = connection.rebuildFile(path, remoteDeltasName,
						signatureChunks, blockChecksums, retries,
						getThreadCount() == 3);
			} catch (SocketException ex) {
				if (!connection.isAborted() && !stopRequested && !isCancelled()) {
					throw ex;
				}
				if (connection.isAborted()) {
					stage = 2;
					statusMessage = "Transfer cancelled...";
				}
				if (stopRequested) {
					stage = 2;
					statusMessage = "Transfer stopped...";
				}
				return;
			}
			completedBytes += fileList.size() == 1 ? clientFileSize : localFile.length();
			statusMessage = "Done transferring...";
			stage = 11;

			elapsedTime = System.currentTimeMillis() - start;
			elapsedMillis = System.currentTimeMillis() - elapsedBase;

			// The file rate counts the whole local file over the time since start, though only
			// deltas were sent; example: 2,048,000 bytes in 8 s give 2,048,000 * 8 / 1024 / 8 =
			// 2,000 Kbps.
			fileRate = (int) ((localFile.length() * 8L / 1024.0) / ((System
					.currentTimeMillis() - start) / 1000.0));
			effectiveRate = (int) ((getBytesTransferred() * 8L / 1024.0) / (elapsedMillis / 1000.0));

			notifyProgress();

			if (!connection.isAborted() && !connection.isFailed()
					&& !stopRequested) {
				StringBuffer sBuffer = new StringBuffer("Done transferring "
						+ localFile.getName() + ". Effective rate: ");

				sBuffer
						.append(getEffectiveRate())
						.append(
								" Kbps ("
										+ new DecimalFormat("#.#")
												.format(getKilobytesPerSecond())
										+ " KB/s)")
						.append(
								" "
										+ TextUtils
												.formatDuration(System
														.currentTimeMillis()
														- start));
				if (logger != null) {
					logger.log(Level.INFO, sBuffer);
				}
			}

			// The server's returned path goes into sourceFiles, paired by position with the local
			// path in destFiles.
			destFiles.addElement(localFile.getAbsolutePath());
			sourceFiles.addElement(serverFile);

			if (keepModifiedTimes && !connection.isAborted() && !connection.isFailed()) {
				statusMessage = "Updating Modification Date/Time";
				stage = 8;
				notifyProgress();
				Date lastModDate = new Date();
				lastModDate.setTime(localFile.lastModified());
				try {
					if (!connection.isAborted()) {
						connection.setModifiedTime(serverFile, lastModDate);
					}
					if (logger != null) {
						logger.log(Level.INFO, "Date/Time for "
								+ localFile.getName() + " set successfully");
					}
				} catch (CodedException ex) {
					if (logger != null) {
						logger.log(Level.INFO, "Error setting date/time on file "
								+ localFile.getName() + ":  " + ex.getMessage());
					}
				}
			}

			if (!SystemInfo.isWindows() && !SystemInfo.isWindowsNT() && keepPermissions) {

				if (!connection.isAborted() && !connection.isFailed()) {
					statusMessage = "Setting File Permissions";
					stage = 9;
					notifyProgress();
					int permissions = FileUtils.permissionsOctal(localFile);
					String owner = FileUtils.ownerOf(localFile);
					if (logger != null) {
						logger.log(Level.INFO, "Permissions for file "
								+ localFile.getName() + " are " + permissions);
					}
					if (permissions != -1) {
						String chmodCmd = "chmod "
								+ String.valueOf(permissions).trim() + " \""
								+ serverFile + "\"";
						String chownCmd = "chown " + owner + " \"" + serverFile
								+ "\"";

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chmodCmd);
							} catch (CodedException e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting permissions on file "
													+ localFile.getName() + ":  "
													+ e.getMessage());
								}
							}
						}

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chownCmd);
							} catch (Exception e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting ownership on file "
													+ localFile.getName() + ":  "
													+ e.getMessage());
								}
							}
						}
					}

				}
			}

			// The local file is compared by MD5 with the rebuilt server file; a mismatch sets
			// failed and reports message 32.
			if (isVerifyEnabled() && !connection.isAborted()
					&& !connection.isFailed() && !isAborted()
					&& !stopRequested && connection.isFileCatalystServer()) {
				statusMessage = "Verifying... ";
				if (logger != null) {
					logger.log(Level.INFO, statusMessage);
				}
				stage = 5;
				fileQueue.set(getCurrentIndex(), 5);
				notifyProgress();

				if (!verifyFileMd5(localFile, serverFile)) {
					failed = true;
					reportMessage(new unlimited.fc.client.api.Message(32,
							"Integrity check failed, files don't match"));
					if (logger != null) {
						logger.log(Level.WARNING, getMd5Error());
					}
				} else {
					if (logger != null) {
						logger.log(Level.INFO, "Files are identical.");
					}
				}
			} // if
			// The source is cached only when the rebuild and any verification left failed clear.
			if (!connection.isAborted() && !connection.isFailed() && !failed
					&& transferCache != null) {
				long size = localFile.length();
				long timestamp = localFile.lastModified();

				transferCache.store(2, localFile, timestamp, size);

			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on every exit, including the early returns. The downloaded signature file and
			// the local delta file in fileRefCountList are always handed to deleteFiles.
			deleteFiles(fileRefCountList);
			deleteRemote(remoteSignatureList);
		}
	} // transferDelta()

	/**
	 * Adds each fileList entry to totalBytes and totalFiles; run calls it after packaging, so when
	 * fileList was replaced the totals describe the archive volumes.
	 */
	private void countInitialFiles() {

		ListIterator liter = fileList.listIterator();
		while (liter.hasNext()) {
			countFileBytes((File) liter.next());
		}
	}

	/**
	 * Directories are expanded only when walkFolders is set. Otherwise a directory counts as one
	 * entry sized by File.length().
	 */
	private void countFileBytes(File file) {
		// Example: with walkFolders, a folder holding three 10-byte files adds 30 bytes and 3
		// files; the folder itself adds nothing.
		if (file.isDirectory() && walkFolders) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				countFileBytes(files[i]);
			}
		} else {
			totalBytes += file.length();
			totalFiles++;
		}
	}

	public boolean isMoveFiles() {
		return moveFiles;
	}

	/**
	 * The first argument goes to moveFiles while active is always cleared. destDir loses one
	 * trailing separator and is created at once, with any missing parents.
	 */
	public void setDestination(boolean active, String destDir) {
		this.active = false;
		this.moveFiles = active;

		if (destDir.endsWith(File.separator)) {
			destDir = destDir.substring(0, destDir.length() - 1);
		}
		this.destDir = destDir;
		new File(destDir).mkdirs();

	}

	/**
	 * Maps a local path into destDir by replacing the remotePath prefix: remotePath /data, destDir
	 * /moved and file /data/a/b.txt give /moved/a/b.txt. The file must lie under remotePath, since
	 * the prefix is cut by length only.
	 */
	private String getRemotePath(File file) {
		String path = file.getAbsolutePath().substring(remotePath.length());
		return destDir + path;
	}

	/**
	 * Runs only in move mode with purgeDays above 0, deleting plain files directly in destDir
	 * whose lastModified is before now minus the limit. The Long keeps the product in long
	 * arithmetic; 30 days is 2,592,000,000 ms, past the int range.
	 */
	private void purgeOldFiles() {
		if (!moveFiles || purgeDays == 0) {
			return;
		}

		long timeOffset = (new Long(purgeDays) * 24 * 60 * 60 * 1000);

		Date oldestDate = new Date(System.currentTimeMillis() - timeOffset);

		File targetDir = new File(destDir);
		File[] files = FileUtils.listFileArrayWithOption((File) targetDir,
				false);
		Date fileDate;
		for (int i = 0; i < files.length; i++) {
			if (!(files[i].isDirectory())) {
				fileDate = new Date(files[i].lastModified());

				if (oldestDate.after(fileDate)) {
					files[i].delete();
				}
			}
		}

		// Called on destDir with false after the age check.
		FileUtils.deleteContents(targetDir, false);

	}

	/**
	 * Appends a report to benchmark_Linux.txt, benchmark_Win.txt or benchmark_Mac.txt in the
	 * working folder, with the time since startTime as hh:mm:ss followed by the raw milliseconds;
	 * example: 3,725,400 ms print 01:02:05:3725400. Any platform neither Linux nor Windows is
	 * labelled Mac, and write errors are ignored.
	 */
	public void writeBenchmark() {
		long elapsedTime1 = System.currentTimeMillis() - startTime;

		int elapsed = (int) elapsedTime1 / (int) 1000;
		int minutes = (int) elapsed / 60;
		int seconds = elapsed % 60;
		int hours = minutes / 60;
		minutes = minutes % 60;

		String strhours = hours + "";
		while (strhours.length() < 2) {
			strhours = "0" + strhours;
		}

		String strminutes = minutes + "";
		while (strminutes.length() < 2) {
			strminutes = "0" + strminutes;
		}

		String strseconds = seconds + "";
		while (strseconds.length() < 2) {
			strseconds = "0" + strseconds;
		}

		String incrMode = incremental ? "on" : "off";
		StringBuffer sBuffer = new StringBuffer(
				("Incremental mode " + incrMode + " \r\n"));

		sBuffer.append("Bandwidth " + targetRate + " Kbps ");

		String osName = SystemInfo.isLinux() ? "Linux"
				: !SystemInfo.isMac() && SystemInfo.isWindows() ? "Windows"
						: "Mac";

		sBuffer.append("Platform " + osName + " \r\n");
		sBuffer.append("Total elapsed time for downloading ");

		String totalElapsedTime = strhours + ":" + strminutes + ":"
				+ strseconds + ":" + elapsedTime1;
		String osSuffix = SystemInfo.isLinux() ? "_Linux"
				: !SystemInfo.isMac() && SystemInfo.isWindows() ? "_Win"
						: "_Mac";

		try {

			BufferedWriter bw = new BufferedWriter(new FileWriter(
					"benchmark" + osSuffix + ".txt", true));
			bw.write(sBuffer.toString());
			bw.write(totalElapsedTime + "\r\n");
			bw.write("\r\n");

			bw.close();

		} catch (IOException e) {

		}
	}

	private long getRemoteFileSize(String fileName) {
		String size = null;
		try {
			size = connection.querySize(fileName, false);
		} catch (Exception e) {
			// any failure is treated as a missing file
			size = "-1";
		}
		// A reply that is not a number makes Long.parseLong throw to the caller; only a failing
		// query becomes -1.
		return Long.parseLong(size);
	}

	///////////////////////////////////////////////
	//////////// Property Accessors ///////////////

	public boolean isCreateDmg() {
		return createDmg;
	}

	public String getDmgName() {
		return dmgName;
	}

	public boolean isDeleteLocal() {
		return deleteLocal;
	}

	public String getZipName() {
		return zipName;
	}

	/**
	 * null until the first call to transmit.
	 */
	public File getUploadFile() {
		return uploadFile;
	}

	public int getPurgeDays() {
		return purgeDays;
	}

	public void setCreateDmg(boolean newCreateDmg) {
		// only allow this if this is OS X
		if (SystemInfo.isMac()) {
			createDmg = newCreateDmg;
			compressed = false;
		} else {
			boolean setchecker = false;
		}
	}

	public void setDmgName(String newDmgName) {
		dmgName = newDmgName;
	}

	public void setDeleteLocal(boolean newDeleteLocal) {
		deleteLocal = newDeleteLocal;
	}

	public void setZipName(String newZipName) {
		zipName = newZipName;
	}

	public void setPurgeDays(int newPurgeDays) {
		purgeDays = newPurgeDays;
	}

	/** With false, no old files are purged from the MOVE folder */
	void setPurgeMode(boolean purge) {
		// Passing true leaves purgeDays as it is.
		if (!purge) {
			purgeDays = 0;
		}
	}

	/** True while zip volumes may still be coming: a zip thread was started */
	boolean resetTransferState() {
		return zipThread != null;
	}

	///////////////////////////////////////////////
	//////////// Abstract Methods /////////////////

	@Override
	boolean matchFile(File file, String path, long clientFileSize,
			long serverFileSize) throws Exception {

		// Full uploads go through transmit with isDeltaTransfer false, so transmit itself adds the
		// sent bytes to completedBytes.
		return transmit(file, path, clientFileSize, serverFileSize, false);
	}

	/**
	 * Uploads file to path and returns true when it ends without failure, cancel or stop. It picks
	 * a temporary name when resume naming is on and decides whether to append to a partial server
	 * copy. It then creates an empty file directly or runs the segmented upload in a retry loop,
	 * updates counters and rates, verifies, and renames the temporary copy. Finally it applies
	 * timestamp and permissions and records the pair in sourceFiles and destFiles, or unpacks an
	 * uploaded archive on the server.
	 */
	boolean transmit(File file, String path, long clientFileSize,
			long serverFileSize, boolean isDeltaTransfer) throws Exception {
		statusMessage = "Uploading...";
		if (logger != null) {
			logger.log(Level.INFO, "Uploading " + file.getName() + " ("
					+ getFilesCompleted() + " of "
					+ getTotalFiles() + ")");
		}

		this.uploadFile = file;

		this.fileIndex++;
		stage = 7;

		String originalPath = path;
		// failed is cleared for each upload, so an earlier file's failure does not end this one.
		failed = false;

		//////////////////////////////////////////////////
		// CHECK FOR TMP FILE //
		//////////////////////////////////////////////////
		if (isResumeEnabled() && (file.length() > 0)) {
			// Mode 0 puts .fctmp., the unique id and a dot in front of the name part, mode 1
			// appends a dot, the id and .tmp; with id 7 and a/b.txt they give a/.fctmp.7.b.txt and
			// a/b.txt.7.tmp. serverFileSize is then read for that name, so only a partial
			// temporary copy can be resumed.
			if (tempNameMode == 0) {
				// prepend temp string
				if (path.indexOf("/") == -1) {
					path = ".fctmp." + getUniqueId() + "." + path;
				} else {
					int slashIdx = path.lastIndexOf("/");
					String dir = path.substring(0, slashIdx + 1);
					String name = path.substring(slashIdx + 1);

					path = dir + ".fctmp." + getUniqueId() + "." + name;
				}
			} // tempNameMode
			else if (tempNameMode == 1) {
				// append temp string
				path = path + "." + getUniqueId() + ".tmp";
			}

			serverFileSize = getRemoteFileSize(path);
		}

		boolean appending = false;

		// A partial server copy shorter than the local file may be appended to. With hash-first
		// and a passing server check the tail window is compared with verifyRange; otherwise, if a
		// callback exists, its indexOf result for the file name decides, and statuses 0 and 1
		// allow appending. lastStatus is queried again only while it is -1, 0 or 2.
		if ((serverFileSize > 0) && (serverFileSize < clientFileSize)
				&& (isHashFirst()) && connection.isFileCatalystServer()) {
			if (logger != null) {
				logger.log(Level.INFO, "Checking if file can be resumed...");
			}
			// Uses the same window for the first resume check, built from the configured values.
			// Example: chunkCount 4 and chunkBytes 65,536 give 262,144, so a 1,000,000-byte server
			// copy is checked from offset 737,856 for 262,144 bytes.
			long checkSize = chunkCount * chunkBytes;

			// do checksum on previous chunk
			if (serverFileSize < checkSize) {
				checkSize = serverFileSize;
			}

			appending = verifyRange(file, path, Math.max(0, (serverFileSize
					- checkSize)), checkSize);

			if (logger != null) {
				if (appending) {
					logger.log(Level.INFO, "File can be resumed, starting at "
							+ "offset " + serverFileSize);
				} else {
					logger.log(Level.INFO, "File cannot be resumed.");
				}
			}
		} // if
		else if ((serverFileSize > 0) && (serverFileSize < clientFileSize)
				&& !connection.isFileCatalystServer() && callback != null) {
			if (lastStatus == -1 || lastStatus == 0 || lastStatus == 2) {
				lastStatus = callback.indexOf(file.getName());
			}

			if (lastStatus == 0 || lastStatus == 1) {
				appending = true;
			}

		} // else if

		// totalOffset grows by the bytes already on the server, so progress counts them as done.
		long offset = appending ? serverFileSize : 0;

		currentFileOffset = offset;
		totalOffset += offset;
		long bytesToSend = file.length() - offset;

		if (connection.isAborted()) {
			stage = 2;
			statusMessage = "Transfer Cancelled";
			notifyProgress();
			return false;
		}

		long startMillis = System.currentTimeMillis();

		// an empty file is created directly on the server
		if (file.length() == 0 && !connection.isAborted()
				&& !connection.isFailed() && connection.isFileCatalystServer()) {
			// An empty file skips the data channel: makeFile creates it under path, which is never
			// a temporary name because temp naming needs a non-empty file. Timestamp, permissions,
			// cache and move or delete then follow as after a full upload.
			try {
				connection.makeFile(path);
			} catch (CodedException ce) {
				if (logger != null) {
					logger
							.log(Level.INFO,
									"Error creating 0 byte file on server: "
											+ file.getName() + ". "
											+ ce.getMessage());
				}
			}
			stage = 11;
			notifyProgress();

			if (keepModifiedTimes && !connection.isAborted() && !connection.isFailed()) {
				statusMessage = "Updating Modification Date/Time";
				stage = 8;
				notifyProgress();
				Date lastModDate = new Date();
				lastModDate.setTime(file.lastModified());
				try {
					if (!connection.isAborted()) {
						connection.setModifiedTime(path, lastModDate);
					}
					if (logger != null) {
						logger.log(Level.INFO, "Date/Time for " + file.getName()
								+ " set successfully");
					}
				} catch (CodedException ex) {
					if (logger != null) {
						logger.log(Level.INFO,
								"Error setting date/time on file "
										+ file.getName() + ":  "
										+ ex.getMessage());
					}
				}
			}

			if (!SystemInfo.isWindows() && !SystemInfo.isWindowsNT()
					&& keepPermissions) {

				if (!connection.isAborted() && !connection.isFailed()) {
					statusMessage = "Setting File Permissions";
					stage = 9;
					notifyProgress();
					int permissions = FileUtils.permissionsOctal(file);
					String owner = FileUtils.ownerOf(file);
					if (logger != null) {
						logger.log(Level.INFO, "Permissions for file "
								+ file.getName() + " are " + permissions);
					}
					if (permissions != -1) {
						String chmodCmd = "chmod "
								+ String.valueOf(permissions).trim() + " \""
								+ path + "\"";
						String chownCmd = "chown " + owner + " \"" + path
								+ "\"";

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chmodCmd);
							} catch (CodedException e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting permissions on file "
													+ file.getName() + ":  "
													+ e.getMessage());
								}
							}
						}

						if (!connection.isAborted()) {
							try {
								connection.sendSiteCommand(chownCmd);
							} catch (Exception e) {
								if (logger != null) {
									logger.log(Level.INFO,
											"Error setting ownership on file "
													+ file.getName() + ":  "
													+ e.getMessage());
								}
							}
						}
					}
				}
			}

			if (!connection.isAborted() && !connection.isFailed() && !failed
					&& transferCache != null) {
				long size = file.length();
				long timestamp = file.lastModified();

				transferCache.store(2, file, timestamp, size);

			}

			if (moveFiles && !connection.isAborted()
					&& !connection.isFailed()) {
				// The target folder comes from getRemotePath, but the name is taken from the local
				// file.
				String newPath = getRemotePath(file);

				File newFile = new File(newPath);
				String newFileParentPath = newFile.getParent();
				if (logger != null) {
					logger.log(Level.INFO, "New path " + newFileParentPath);
				}

				newFile.delete();

				newFile = new File(newFileParentPath, file.getName());

				if (!file.renameTo(newFile)) {
					if (logger != null) {
						logger.log(Level.INFO, "Error moving file "
								+ file.getAbsolutePath() + " to "
								+ newFile.getAbsolutePath());
					}
				} else {
					newFile.setLastModified(System.currentTimeMillis());
				}
			} else if (active && !connection.isAborted()
					&& !connection.isFailed()) {
				if (!file.delete()) {
					if (logger != null) {
						logger.log(Level.INFO, "Error deleting file "
								+ file.getAbsolutePath());
					}
				}
			}
		} else {
			// Sizing for the first attempt; example: 10,000,000 bytes with chunkBytes 1,048,576,
			// chunkCount 16 and calcChunks returning no more: 10,000,000 / 1,048,576 is 9 with a
			// remainder, so the retry count drops to 10.
			int transferChunkSize = chunkBytes;
			int transferRetryCount = chunkCount;
			// adjust parameters based on file size
			int transferTimeout = errorCount;
			int transferChunkCount = calcChunks(bytesToSend, transferTimeout,
					getTransferMode());

			if (httpMode) {
				transferChunkSize = adjustBufferSize(bytesToSend,
						transferChunkSize);
			}

			if (transferChunkSize < transferChunkCount) {
				transferChunkSize = transferChunkCount;
			}

			if ((bytesToSend / transferChunkSize) < transferRetryCount) {
				transferRetryCount = (int) (bytesToSend / transferChunkSize);

				if (bytesToSend % transferChunkSize != 0) {
					transferRetryCount++;
				}
				if (transferRetryCount == 0) {
					transferRetryCount = 1;
				}
			}

			// The shared ReferenceCounter is raised for the whole upload and lowered in the
			// finally block whatever the outcome.
			ReferenceCounter rc = ReferenceCounter.getInstance();
			try {
				rc.increment();

				if (!connection.isAborted() && !connection.isFailed()) {
					boolean doTransfer = true;
					int attempt = 0;

					// set when the local file grew and the upload restarts
					boolean refreshing = false;

					// set after a reconnect to force a resume check
					boolean checkResume = false;

					// attempt counts tries against maxRetries, and a refresh after local growth
					// does not use one up. Each pass clears doTransfer; only a retryable error, a
					// reconnect or growth sets it again.
					while (doTransfer && (attempt < maxRetries || refreshing)) {
						long attemptStart = System.currentTimeMillis();
						if (!refreshing) {
							attempt++;
						}

						doTransfer = false;

						try {
							// From the second attempt, or after growth, the offset is recomputed
							// from the server's current size. The tail check runs when a reconnect
							// asked for it, hash-first is set or the mode is timed; without a
							// passing server check appending is assumed.
							if (attempt > 1 || refreshing) {
								// get current server size for resume (prep
								// for retry)
								long serverSize = getRemoteFileSize(path);

								if (serverSize > 0 && (serverSize < clientFileSize)
										&& (checkResume || isHashFirst() || isTimedMode())) {
									checkResume = false;
									if (logger != null) {
										logger.log(Level.INFO, "Checking if file "
												+ "can be resumed...");
									}

									// This window uses the counts from the previous attempt: 10
									// chunks of 1,048,576 bytes give 10,485,760 bytes, cut to
									// serverSize when that is smaller.
									long checkSize = transferRetryCount
											* transferChunkSize;
									if (serverSize < checkSize) {
										checkSize = serverSize;
									}

									// do checksum on the last active chunks
									long checkOffset = Math.max(0, serverSize
											- checkSize);

									if (connection.isFileCatalystServer()) {
										appending = verifyRange(file, path,
												checkOffset, checkSize);
									} else {
										appending = true;
									} // else

									// A cancel during the range check ends the upload with false,
									// leaving failed as it was.
									if (isCancelled()) {
										logger
												.log(
														Level.INFO,
														"Cancelled during MD5");
										return false;
									}
									if (logger != null) {
										if (appending) {
											logger.log(Level.INFO,
													"File can be resumed, "
															+ "starting at offset "
															+ serverSize);
										} else {
											logger.log(Level.INFO,
													"File cannot be resumed.");
										}
									}

								} // if

								offset = appending ? serverSize : 0;

								// On a retry, bytes the server gained since the previous attempt
								// are credited to bytesBase. Example: 600,000 bytes remained and
								// the server now holds 750,000 of 1,000,000, so 250,000 remain and
								// 350,000 are credited. If the copy cannot be resumed, the offset
								// is 0 and the difference is negative, which takes the credit
								// back. completedBytes is left alone for delta uploads because
								// transferDelta adds what they count once after the rebuild.
								long previousRemaining = bytesToSend;
								if (!refreshing) {
									bytesToSend = file.length() - offset;
									if (attempt > 1) {
										this.bytesBase += (previousRemaining - bytesToSend);
										if (!isDeltaTransfer) {
											completedBytes += (previousRemaining - bytesToSend);
										}
									} else {
										this.bytesBase = 0;
										if (!isDeltaTransfer) {
											completedBytes = 0;
										}
									}
								} else {
									// the local file has grown during the
									// upload
									refreshing = false;
									// After growth the new local length is what is sent from the
									// offset, and the counters restart from the offset instead of
									// being credited with a difference.
									clientFileSize = file.length();
									bytesToSend = clientFileSize - offset;
									this.bytesBase = offset;
									this.currentFileOffset = offset;
									if (!isDeltaTransfer) {
										completedBytes = offset;
									}
								}

								// Sizing is recomputed for the new bytesToSend, since a resumed
								// attempt may have far less left to send.
								transferChunkSize = chunkBytes;
								transferRetryCount = chunkCount;
								transferTimeout = errorCount;
								transferChunkCount = calcChunks(bytesToSend,
										transferTimeout, getTransferMode());

								if (httpMode) {
									transferChunkSize = adjustBufferSize(
											bytesToSend, transferChunkSize);
								}

								if (transferChunkSize < transferChunkCount) {
									transferChunkSize = transferChunkCount;
								}

								if ((bytesToSend / transferChunkSize) < transferRetryCount) {
									transferRetryCount = (int) (bytesToSend / transferChunkSize);

									if (bytesToSend % transferChunkSize != 0) {
										transferRetryCount++;
									}
									if (transferRetryCount == 0) {
										transferRetryCount = 1;
									}
								}

								if (logger != null) {
									logger.log(Level.INFO, "Retrying "
											+ file.getName());
								}

								startMillis = System.currentTimeMillis();
							} // if

							stage = 4;

							fileQueue.set(getCurrentIndex(), 4);
							// clientFileSize is the full local length, offset where sending
							// starts, and appending whether the server copy is extended; failures
							// arrive as the exceptions caught below.
							connection.transferFileSegmented(file
									.getAbsolutePath(), path,
									clientFileSize, offset,
									targetRate, transferRetryCount,
									transferChunkSize, transferChunkCount,
									appending, false, getTransferMode());

							// In transfer mode 3 the connection is cast to FtpClient2 and
							// reconnected if needed after each upload; a connection of another
							// type raises ClassCastException, caught below with a hint.
							if (getTransferMode() == 3) {
								statusMessage = "Moving files to server... ";
								stage = 17;
								fileQueue.set(getCurrentIndex(), 17);
								notifyProgress();

								((FtpClient2) connection).reconnectIfNeeded();

								statusMessage = "Transferring... ";
								stage = 4;
								fileQueue.set(getCurrentIndex(), 4);
								notifyProgress();
							}

							// While the zip thread is still writing this volume, wait in 1-second
							// steps until the file grows, the thread ends or the next volume
							// appears; growth then triggers the refresh below.
							if (compressed && (zipThread != null)
									&& zipThread.isAlive()
									&& file.length() == clientFileSize) {
								while ((file.length() == clientFileSize)
										&& (zipThread.isAlive())
										&& !new File(ZipUtil
												.nextVersionName(file
														.getAbsolutePath()))
												.exists()) {
									try {
										zipThread.join(1000);
									} catch (InterruptedException e) {
									}
								} // while
							} // if

							// The same wait for a delta file still being written in timed mode.
							if (isTimedMode() && (deltaThread != null)
									&& deltaThread.isAlive()
									&& file.length() == clientFileSize) {
								while ((file.length() == clientFileSize)
										&& (deltaThread.isAlive())) {
									try {
										deltaThread.join(1000);
									} catch (InterruptedException e) {
									}
								} // while
							} // if

							// This local variable hides the field of the same name; a larger file
							// restarts the loop with refreshing set, resuming from the server's
							// new size.
							long currentFileSize = file.length();
							if (isTimedMode() && !stopRequested && !connection.isAborted()
									&& (currentFileSize > clientFileSize)) {
								logger.log(Level.INFO, "Local file has increased in size.");
								handleFileGrowth();
								clientFileSize = currentFileSize;
								this.currentFileSize = currentFileSize;
								refreshing = true;
								doTransfer = true;
							}
						} // try
						catch (TransferException te) {
							if (logger != null) {
								logger.log(Level.SEVERE,
										"Error transferring " + file.getName()
												+ ":  " + te.getMessage());
							}
							// A TransferException is never retried.
							failed = true;
							return false;
						} // catch (TransferException te) {
						catch (CodedException ce) {
							// Reply codes in the 400s count as temporary, so 421 / 100 = 4 is
							// retried while attempts remain.
							if ((ce.getErrorCode() / 100) == 4) {
								// retry if temporarily unavailable
								if (logger != null) {
									logger.log(Level.SEVERE,
											"Temporary error transferring "
													+ file.getName()
													+ ":  "
													+ ce.getMessage());
								}
								if (attempt < maxRetries) {
									doTransfer = true;
								} else {
									if (logger != null) {
										logger
												.log(
														Level.SEVERE,
														"Reached max retries without successful transfer.  "
																+ "Setting error state.");
									}
									failed = true;
									return false;
								}
							} // if
							else if (ce.getMessage().startsWith("551 ")) {
								if (logger != null) {
									logger.log(Level.SEVERE,
											"Error transferring " + file.getName()
													+ ":  " + ce.getMessage());
								}
								// 551 replies and a "no data received" error are retried without a
								// limit check here; the loop condition stops them at maxRetries,
								// and the doTransfer check after the loop then fails the upload.
								doTransfer = true;
							} // else if
							else if (ce
									.getMessage()
									.startsWith(
											"Transfer error, no data received")) {
								if (logger != null) {
									logger.log(Level.SEVERE,
											"Error transferring " + file.getName()
													+ ":  " + ce.getMessage());
								}
								doTransfer = true;
							} // else if (ce.getMessage().startsWith(
							else if ((ce.getMessage().toLowerCase().indexOf(
									"connection reset") != -1)
									|| (ce.getMessage().toLowerCase().indexOf(
											"connection was forcibly closed") != -1)
									|| (ce
											.getMessage()
											.indexOf(
													"java.nio.channels.ClosedChannelException") != -1)
									|| (ce.getMessage().toLowerCase().indexOf(
											"read timed out") != -1)
									|| (ce.getMessage().toLowerCase().indexOf(
											"socket is closed") != -1)
									|| (ce
											.getMessage()
											.toLowerCase()
											.indexOf(
													"software caused connection abort") != -1)
									|| (ce.getMessage().toLowerCase().indexOf(
											"no route to host") != -1)
									|| (ce.getMessage().toLowerCase().indexOf(
											"broken pipe") != -1)
									|| (ce
											.getMessage()
											.toLowerCase()
											.indexOf(
													"connection has been shutdown") != -1)
									|| (ce
											.getMessage()
											.toLowerCase()
											.indexOf(
													"didn't receive an ack in a reasonable amount of time.") != -1)
									|| (getTransferMode() == 3)) {
								// Messages that look like a lost connection, and any coded error
								// in transfer mode 3, lead to reconnecting: wait retryDelay,
								// reconnect, and on failure count another attempt and try again
								// until maxRetries, a stop or an abort.
								reconnecting = true;
								resumeMessage = "Control connection lost: "
										+ ce.getMessage();
								if (logger != null) {
									logger.log(Level.SEVERE,
											"Control connection lost: "
													+ ce.getMessage());
								}

								boolean reconnected = false;
								boolean cancel = true;

								while (cancel && attempt < maxRetries
										&& !isStopped() && !isAborted()) {
									if (logger != null) {
										logger.log(Level.SEVERE,
												"Attempting to reconnect... "
														+ "(attempt "
														+ attempt + " of "
														+ maxRetries + ")");
										resumeMessage = "Attempting to reconnect... "
												+ "(attempt "
												+ attempt
												+ " of "
												+ maxRetries + ")";
									}
									try {
										Thread.sleep(retryDelay);
									} catch (InterruptedException e) {
									}

									cancel = false;
									try {
										connection.reconnect();
										reconnected = true;
									} catch (Exception e1) {
										cancel = true;
										attempt++;
										if (logger != null) {
											logger.log(Level.SEVERE,
													"Failed to reconnect: "
															+ e1.getMessage());
											resumeMessage = "Failed to reconnect: "
													+ e1.getMessage();
										}
									}
								}

								// After a reconnect the next pass checks whether it can resume. If
								// the failed pass ran longer than 600,000 ms, attempt goes back to
								// 1; otherwise in quiet mode refreshState is called.
								if (reconnected) {
									doTransfer = true;
									checkResume = true;
									if (System.currentTimeMillis() - attemptStart > 600000) {
										// set retry count to one if the previous
										// transfer was sustained for more than 10
										// minutes
										if (logger != null && attempt > 1) {
											logger
													.log(
															Level.SEVERE,
															"Previous transfer was sustained for "
																	+ "more than 10 minutes, resetting retries to 1");
										}
										attempt = 1;
									} // if
									else if (isQuiet()) {
										refreshState();
									}
									if (logger != null) {
										logger.log(Level.SEVERE, "Reconnected");
										reconnecting = false;
										resumeMessage = "Reconnected";
									}
								} else {
									ce.printStackTrace();
									if (logger != null) {
										logger.log(Level.SEVERE,
												"Error transferring " + file.getName()
														+ ":  " + ce.getMessage());
									}
									reportMessage(new unlimited.fc.client.api.Message(
											1,
											"Error transferring " + file.getName()
													+ ":  " + ce.getMessage()));
									failed = true;
									return false;
								}
							} else {
								ce.printStackTrace();
								if (logger != null) {
									logger.log(Level.SEVERE,
											"Error transferring " + file.getName()
													+ ":  " + ce.getMessage());
								}
								reportMessage(new unlimited.fc.client.api.Message(
										1,
										"Error transferring " + file.getName()
												+ ":  " + ce.getMessage()));
								failed = true;
								return false;
							}
						} // catch (CodedException ce)
						catch (ClassCastException e) {
							// Transfer mode 3 needs an FtpClient2 connection, so the message adds
							// a hint about choosing HTTP before connect.
							String errorMsg = "Error transferring "
									+ file.getName() + ":  " + e.getMessage();

							if (getTransferMode() == 3) {
								errorMsg += " - If using API you must specify HTTP as "
										+ "the transfer mode PRIOR to calling connect()";
							}

							if (logger != null) {
								logger.log(Level.SEVERE, errorMsg);
							}
							reportMessage(new unlimited.fc.client.api.Message(1,
									errorMsg));

							failed = true;
							return false;
						}

						catch (Throwable th) {
							// Any other error ends the upload without a retry and reports message
							// 1.
							th.printStackTrace();
							if (logger != null) {
								logger.log(Level.SEVERE,
										"Error transferring " + file.getName()
												+ ":  " + th.getMessage());
							}
							reportMessage(new unlimited.fc.client.api.Message(1,
									"Error transferring " + file.getName()
											+ ":  " + th.getMessage()));
							failed = true;
							return false;
						}
					} // while (doTransfer && attempt < maxRetries)

					// The last attempt ended in an error that asked for another.
					if (doTransfer) {
						if (logger != null) {
							logger.log(Level.SEVERE, "Reached max retries without successful transfer.  "
									+ "Setting error state.");
						}
						failed = true;
						return false;
					}

					// An aborted or failed upload credits only the bytes the connection reports as
					// sent; a completed one credits all of bytesToSend and sets stage 11.
					elapsedTime = System.currentTimeMillis() - startMillis;
					elapsedMillis = System.currentTimeMillis() - elapsedBase;

					if (connection.isAborted()) {
						bytesBase += connection.getTransferredBytes();
						if (!isDeltaTransfer) {
							completedBytes += connection.getTransferredBytes();
						}
					} // if
					else if (!connection.isFailed() && !stopRequested) {
						stage = 11;
						bytesBase += bytesToSend;
						if (!isDeltaTransfer) {
							completedBytes += bytesToSend;
						}
						// Example: 4,194,304 bytes in 4 s give 4,194,304 * 8 / 1024 / 4 = 8,192
						// Kbps.
						fileRate = (int) ((bytesToSend * 8L / 1024.0) / ((System
								.currentTimeMillis() - startMillis) / 1000.0));
					} // else if
					else {
						bytesBase += connection.getTransferredBytes();
						if (!isDeltaTransfer) {
							completedBytes += connection.getTransferredBytes();
						}
					} // else

					// effectiveRate covers every byte sent since elapsedBase, not only this file.
					effectiveRate = (int) ((getBytesTransferred() * 8L / 1024.0) / (elapsedMillis / 1000.0));

					notifyProgress();

					if (!connection.isAborted() && !connection.isFailed()
							&& !stopRequested) {
						int rate = getEffectiveRate();
						// When the effective rate reads 0, the measured per-file rate from
						// fileRate is shown instead.
						rate = (0 != rate) ? rate : fileRate;
						StringBuffer sBuffer = new StringBuffer(
								"Done transferring " + file.getName() + ". ");
						sBuffer
								.append(rate)
								.append(
										" Kbps ("
												+ new DecimalFormat("#.#")
														.format(rate / 8.0)
												+ " KB/s)")
								.append(
										" "
												+ TextUtils
														.formatDuration(System
																.currentTimeMillis()
																- startMillis));
						if (logger != null) {
							logger.log(Level.INFO, sBuffer);
						}
					} else if (!connection.isAborted() && !stopRequested) {
						if (connection.isFailed()) {
							StringBuffer sBuffer = new StringBuffer(
									"Transfer error: " + connection.getErrorText()
											+ " - " + file.getName() + ". ");
							sBuffer
									.append(getEffectiveRate())
									.append(
											" Kbps ("
													+ new DecimalFormat("#.#")
															.format(getKilobytesPerSecond())
													+ " KB/s)")
									.append(
											" "
													+ TextUtils
															.formatDuration(System
																	.currentTimeMillis()
																	- startMillis));
							if (logger != null) {
								logger.log(Level.INFO, sBuffer);
							}
						}
					} // else if (!connection.isAborted() &&
					else {
						StringBuffer sBuffer = new StringBuffer(
								"Transfer cancelled: " + file.getName() + ". ");
						sBuffer
								.append(getEffectiveRate())
								.append(
										" Kbps ("
												+ new DecimalFormat("#.#")
														.format(getKilobytesPerSecond())
												+ " KB/s)")
								.append(
										" "
												+ TextUtils
														.formatDuration(System
																.currentTimeMillis()
																- startMillis));
						if (logger != null) {
							logger.log(Level.INFO, sBuffer);
						}
					} // else
				} // not complete or failed
			} finally {
				rc.decrement();
			}

			// Any failure, abort or stop ends here, before verification, renaming or metadata, so
			// a temporary copy keeps its temporary name.
			if (failed || isAborted() || stopRequested) {
				return false;
			}

			// Inline verification runs only with transferStage 0. When the MD5 check itself set
			// failed, the result is logged as unknown; otherwise a mismatch sets failed and
			// reports message 32.
			if (isVerifyEnabled() && (transferStage == 0)
					&& !isAborted() && !connection.isFailed() && !isAborted()
					&& !stopRequested && connection.isFileCatalystServer()) {
				statusMessage = "Verifying... ";
				if (logger != null) {
					logger.log(Level.INFO, statusMessage);
				}
				stage = 5;
				fileQueue.set(getCurrentIndex(), 5);
				notifyProgress();

				if (!verifyFileMd5(file, path)) {
					if (failed) {
						logger.log(Level.INFO, "Error during MD5: "
								+ getMd5Error());
						logger.log(Level.INFO,
								"Files may be identical, but cannot verify"
										+ " at this time");
					} else {
						failed = true;
						reportMessage(new unlimited.fc.client.api.Message(32,
								"Integrity check failed, files don't match"));
						if (logger != null) {
							logger.log(Level.WARNING, getMd5Error());
						}
					} // else
				} // if (!verifyFileMd5(file, path)) {
				else {
					if (logger != null) {
						logger.log(Level.INFO, "Files are identical.");
					}
				} // else
			} // (transferStage == 0)

			// at this point we are done with the md5 check. the temp file can be renamed.
			//////////////////////////////////////////////////
			// RENAME FILE //
			//////////////////////////////////////////////////
			if (!connection.isAborted() && !stopRequested) {
				try {
					// With temp naming, a file at the real name is deleted first, errors ignored,
					// and the temporary copy renamed over it; later steps use the real path. A
					// rename error fails the upload with message 33.
					if (isResumeEnabled() && !failed) {
						try {
							connection.deleteFile(originalPath);
						} catch (CodedException ce) {
						}
						connection.renameFile(path, originalPath);

						path = originalPath;
					}
				} catch (CodedException e) {
					if (logger != null) {
						logger
								.log(
										Level.INFO,
										"Error renaming temp file back to original name: "
												+ e.toString());
					}
					failed = true;
					reportMessage(new unlimited.fc.client.api.Message(33,
							"Error renaming temp file back to original name: "
									+ e.toString()));
				}
			}

			// Skipped for archives; the unpacked entries get their timestamps after the server
			// unzips them.
			if (!compressed && keepModifiedTimes && !connection.isFailed() && !isAborted()
					&& !stopRequested && !failed) {
				statusMessage = "Updating Modification Date/Time";
				stage = 8;
				notifyProgress();
				Date lastModDate = new Date();
				lastModDate.setTime(file.lastModified());
				try {
					if (!connection.isAborted()) {
						connection.setModifiedTime(path, lastModDate);
					}
					if (logger != null) {
						logger.log(Level.INFO, "Date/Time for " + file.getName()
								+ " set successfully");
					}
				} catch (CodedException e) {
					if (logger != null) {
						logger.log(Level.WARNING,
								"Error setting date/time on file "
										+ file.getName() + ":  "
										+ e.getMessage());
					}
				}
			}

			if (!SystemInfo.isWindows() && !SystemInfo.isWindowsNT()
					&& keepPermissions && !isAborted() && !connection.isFailed()
					&& !stopRequested && !failed) {

				statusMessage = "Setting File Permissions";
				stage = 9;
				notifyProgress();
				int permissions = FileUtils.permissionsOctal(file);
				String owner = FileUtils.ownerOf(file);
				if (logger != null) {
					logger.log(Level.INFO, "Permissions for file "
							+ file.getName() + " are " + permissions);
				}
				if (permissions != -1) {
					String chmodCmd = "chmod " + String.valueOf(permissions).trim()
							+ " \"" + path + "\"";
					String chownCmd = "chown " + owner + " \"" + path + "\"";
					if (!isAborted()) {
						try {
							connection.sendSiteCommand(chmodCmd);
						} catch (CodedException e) {
							if (logger != null) {
								logger.log(Level.INFO,
										"Error setting permissions on file "
												+ file.getName() + ":  "
												+ e.getMessage());
							}
						}
					}

					if (!isAborted()) {
						try {
							connection.sendSiteCommand(chownCmd);
						} catch (Exception e) {
							if (logger != null) {
								logger.log(Level.INFO,
										"Error setting ownership on file "
												+ file.getName() + ":  "
												+ e.getMessage());
							}
						}
					}

				}
			}
		}

		// With transferStage 2 a relative path is made absolute with the server's current folder
		// before queuing, because the verifier reads it after later uploads may have moved that
		// folder.
		if (isVerifyEnabled() && (transferStage == 2)
				&& !compressed && !isAborted() && !connection.isFailed()
				&& !isAborted() && !stopRequested
				&& connection.isFileCatalystServer()) {

			if (path.indexOf("/") == -1) {
				path = connection.getCurrentDirectory() + "/" + path;
			}

			queueVerification(file, path);
		}

		// The recorded server path joins the current folder and path, adding a slash only when the
		// folder lacks one: folder /in and path a.txt give /in/a.txt.
		if (!compressed && walkFolders && !isAborted() && !stopRequested) {
			String serverPath = connection.getCurrentDirectory();
			if (serverPath.endsWith("/")) {
				sourceFiles.addElement(serverPath + path);
			} else {
				sourceFiles.addElement(serverPath + "/" + path);
			}
			destFiles.addElement(file.getAbsolutePath());
		} else if (compressed && deleteLocal) {
			// The archive is unpacked on the server and the remote copy deleted. The entry names
			// become sourceFiles, and tempFiles resolves them locally so each entry's timestamp
			// and permissions can be applied.
			if (!isCancelled() && !isFileCatalystVerified() && !failed) {
				// Skipped when cancelled, already verified or failed; the local archive is still
				// deleted at the end of this branch.
				statusMessage = "Uncompressing archive on server...";
				if (logger != null) {
					logger.log(Level.INFO, statusMessage);
				}
				stage = 6;
				notifyProgress();
				connection.unzip(path);

				try {
					connection.deleteFile(path);
				} catch (CodedException e) {
					if (logger != null) {
						logger.log(Level.INFO,
								"Error deleting temporary zip file " + path
										+ ":  " + e.getMessage());
					}
				}

				// get names of zipped files
				Vector tempFileNames = ZipUtil.listZipEntries(file);
				// The archive's entry names become sourceFiles; the same names resolved under
				// remotePath give tempFiles.
				sourceFiles.addAll(tempFileNames);

				tempFiles = toFileList((List) tempFileNames);

				long tempfileBytes = 0;
				for (int i = 0; i < tempFiles.size() && !connection.isAborted()
						&& !connection.isFailed(); i++) {
					File f = (File) tempFiles.get(i);
					String outPath = tempFileNames.get(i).toString();

					tempfileBytes += f.length();

					if (keepModifiedTimes) {
						statusMessage = "Updating Modification Date/Time";
						stage = 8;
						notifyProgress();
						Date lastModDate = new Date();
						lastModDate.setTime(f.lastModified());
						try {
							if (!connection.isAborted()) {
								connection.setModifiedTime(outPath,
										lastModDate);
							}
							if (logger != null) {
								logger.log(Level.INFO, "Date/Time for "
										+ f.getName()
										+ " set successfully");
							}
						} catch (CodedException e) {
							if (logger != null) {
								logger.log(Level.INFO,
										"Error setting date/time on file "
												+ f.getName() + ":  "
												+ e.getMessage());
							}
						}
					}

					if (!SystemInfo.isWindows()
							&& !SystemInfo.isWindowsNT() && keepPermissions) {

						statusMessage = "Setting File Permissions";
						stage = 9;
						notifyProgress();
						int permissions = FileUtils.permissionsOctal(f);
						String owner = FileUtils.ownerOf(f);
						if (logger != null) {
							logger.log(Level.INFO, "Permissions for file "
									+ f.getName() + " are "
									+ permissions);
						}
						if (permissions != -1) {
							String chmodCmd = "chmod "
									+ String.valueOf(permissions).trim()
									+ " \"" + outPath + "\"";
							String chownCmd = "chown " + owner + " \""
									+ outPath + "\"";
							if (!connection.isAborted()) {
								try {
									connection.sendSiteCommand(chmodCmd);
								} catch (CodedException e) {
									if (logger != null) {
										logger
												.log(
														Level.INFO,
														"Error setting permissions on file "
																+ f
																		.getName()
																+ ":  "
																+ e
																		.getMessage());
									}
								}
							}

							if (!connection.isAborted()) {
								try {
									connection.sendSiteCommand(chownCmd);
								} catch (Exception e) {
									if (logger != null) {
										logger
												.log(
														Level.INFO,
														"Error setting ownership on file "
																+ f
																		.getName()
																+ ":  "
																+ e
																		.getMessage());
									}
								}
							}
						}
					}
				}

				// The rate counts the unpacked entry bytes over the time since startMillis.
				int transferRate = (int) ((tempfileBytes * 8L / 1024.0) / (((double) System
						.currentTimeMillis() - startMillis) / 1000.0));
				double byteRate = transferRate / 8.0;

				// Example: 30,000,000 bytes of entries from a 10,000,000-byte archive print 3:1.
				double ratio = ((double) tempfileBytes / file
						.length());

				StringBuffer sBuffer = new StringBuffer("Compression ratio: "
						+ new DecimalFormat("#.#").format(ratio)
						+ ":1 - Effective rate: " + transferRate + " Kbps ("
						+ new DecimalFormat("#.#").format(byteRate) + " KB/s)");

				if (logger != null) {
					logger.log(Level.INFO, sBuffer);
				}
				destFiles.addAll(tempFiles);

				// fileQueue is rebuilt with one completed code 1 per destFiles element, so it now
				// follows the unpacked entries rather than the archive volumes.
				fileQueue.clear();

				for (int i = 0; i < destFiles.size(); i++) {
					fileQueue.add(1);
				}
			}
			file.delete();
		} else {
			String serverPath = connection.getCurrentDirectory();
			if (serverPath.endsWith("/")) {
				sourceFiles.addElement(serverPath + path);
			} else {
				sourceFiles.addElement(serverPath + "/" + path);
			}
			destFiles.addElement(file.getAbsolutePath());
		}
		return true;
	} // transmit()

	/**
	 * True only when the checksum cache holds the file's canonical path and the stored Long equals
	 * lastModified; an empty cache, a missing key or an IOException from getCanonicalPath gives
	 * false.
	 */
	private boolean isUnchangedInCache(File file) {
		boolean cached = true;

		try {
			if (logger != null) {
				logger
						.debug("Checking if transfer cache is empty && if file: "
								+ file.getCanonicalPath()
								+ " exixst in the cache");
			}
			if (checksumCache.isEmpty()
					|| !checksumCache.containsKey(file.getCanonicalPath())) {
				return false;
			}
			if (logger != null) {
				logger.debug("File: " + file.getCanonicalPath()
						+ " exixsts in the cache");
			}
			long timestamp = 0;

			timestamp = ((Long) checksumCache.get(file.getCanonicalPath()))
					.longValue();

			if (logger != null) {
				logger.debug("Comparing file timestamp: " + file.getCanonicalPath()
						+ " to the cache timestamp: " + timestamp);
			}

			if (file.lastModified() != timestamp) {
				cached = false;
			}

		} catch (IOException ie) {
			cached = false;
		}

		return cached;
	}

	/**
	 * Resolves each entry name against remotePath: remotePath /data and entry a/b.txt give
	 * /data/a/b.txt. These local files supply sizes, timestamps and permissions for the unpacked
	 * server entries.
	 */
	private List toFileList(List<String> pathList) {
		List result = new ArrayList();
		for (int i = 0; i < pathList.size(); i++) {
			result.add(new File(remotePath, (String) pathList.get(i)));
		}
		return result;
	}

}
