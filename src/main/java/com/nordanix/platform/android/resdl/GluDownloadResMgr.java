/*
 * Fetches and prepares the game's resource files: one primary resource file, plus an optional set
 * of special files whose names, sizes and checksums come from fixed arrays. The special files are
 * either downloaded over HTTP, with resume and ranged requests, or unpacked from a single packed
 * GPK file. A small status file keeps whether the primary download was interrupted, whether the
 * special files passed verification, and for which version, so later launches can skip the
 * checksum pass. Background threads run the downloads, the GPK unpack and the checksum pass, and
 * report through the shared download view and through fields that callers poll. A license check
 * can supply a different URL for the special-file download; its callbacks only set static fields
 * that the URL choice reads later.
 */
package com.nordanix.platform.android.resdl;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.nordanix.android.zombsniper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.Vector;

public final class GluDownloadResMgr {
	/**
	 * Stored as the first byte of the status file. It is cleared after a successful primary
	 * download and set when a failed primary download still left a partial file behind.
	 */
	public boolean m_mainResFileInterrupted;
	/**
	 * Stored as the second byte of the status file. It is only changed through
	 * setSecondaryFilesPassed, which also records the version that passed.
	 */
	public boolean m_secondaryFilesPassedOnce;

	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	/**
	 * The constructor publishes itself as the static instance before anything else, then loads the
	 * status file or creates a fresh one. Every field set here also has a declared initial value,
	 * so both lead to the same starting state.
	 */
	public GluDownloadResMgr() {
		m_mainResFileInterrupted = false;
		m_secondaryFilesPassedOnce = false;

		m_prevVerifiedVersion = new byte[4];
		m_reserved = new byte[251];

		m_downloadThread = null;
		m_specialCurrentFilename = null;

		m_splitSpecialDownloads = new Vector<SplitDownloadSpec>();
		m_specialFilesChecksummed = false;
		m_specialFilesBeingChecksummed = false;
		m_specialFilePartCompletedSoFar = 0;
		m_specialFilePartTotal = 0;
		m_specialChecksumThread = null;
		m_gpkUnpackThread = null;
		m_completionPercent = 0;
		m_doNotUseGoogleDownloadURLIfExists = false;

		instance = this;

		if (getDataFile().exists()) {
			try {
				// an old-format status file holds a single byte only
				File file = getDataFile();
				// A legacy status file holds only the interrupted flag. In that case the second
				// read returns -1, which leaves the passed flag false, and the version bytes are
				// not read at all.
				boolean isLegacy = file.exists() && file.length() == 1;
				// The version and reserved buffers are zeroed without saving, because the reads
				// below overwrite them. A short file leaves the unread part zeroed.
				initialize(false);
				FileInputStream in = new FileInputStream(getDataFile());
				m_mainResFileInterrupted = in.read() == 1;
				m_secondaryFilesPassedOnce = in.read() == 1;
				if (!isLegacy) {
					in.read(m_prevVerifiedVersion);
					in.read(m_reserved);
				}
				in.close();
				Debug.log("Read resource download data file.");
				if (isLegacy) {
					Debug.log("Updating old template dlstatus.dat");
					// The status file is rewritten at once in the full layout of 2 flag bytes, 4
					// version bytes and 251 reserved bytes (257 in all), so the next launch takes
					// the normal path.
					saveFile();
				}
			} catch (Exception e) {
				Debug.log("Error reading resource download data file. Will initialize.", e);
				// Any read failure discards the stored state and saves the zeroed default, so a
				// corrupt status file never blocks a launch.
				initialize(true);
			}
		} else {
			initialize(true);
		}
	}

	/**
	 * Checks that the special files on disk form a prefix of the list, with no present file after
	 * one that is missing or has the wrong size. With files A, B and C where A is correct, B is
	 * missing and C exists, the result is false. It also returns false when there are no special
	 * files or no resource file has been found.
	 */
	public static boolean areSpecialFilesSequential() {
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null) {
			File file = GluUtil.findResourceFile();
			if (file != null) {
				String path = GluUtil.getFileDirectoryWithEnder(file
						.getAbsolutePath());

				boolean prevCorrect = true;
				for (int iFile = 0; iFile < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++iFile) {
					File f = new File(path
							+ GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile]);
					if (f.exists()) {
						if (!prevCorrect) {
							return false;
						} else if (f.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile]) {
							prevCorrect = false;
						}
					} else {
						prevCorrect = false;
					}
				}
				return true;
			}
		}
		return false;
	}

	public static boolean areThereSpecialFiles() {
		return GameLet.SPECIAL_RES_FILENAME_ARRAY != null;
	}

	/**
	 * Static, so the value is shared by every instance. It becomes true once any license callback,
	 * the extras listener or the timeout has run.
	 */
	private static boolean m_googleDLStateKnown = false;

	public static boolean canDownloadFromGoogleStatusKnown() {
		return m_googleDLStateKnown;
	}

	/**
	 * Truncates the file or creates it, then writes a single zero byte. Failures are only logged.
	 */
	public static void createDummyPrimaryResource(String filename) {
		try {
			FileOutputStream out = new FileOutputStream(new File(filename),
					false);
			out.write(0);
			out.close();
		} catch (Exception e) {
			Debug.log("Cannot create a 1 byte file. That's not good. Filename=" + filename, e);
		}
	}

	public static void deleteSpecialFiles() {
		deleteSpecialFiles(false);
	}

	/**
	 * The flag lets the GPK path delete the files without raising the old-resources-rejected
	 * event. The files are looked up in the directory of the primary resource file, so nothing is
	 * deleted while no resource file exists.
	 */
	private static void deleteSpecialFiles(boolean skipOldResourcesRejected) {
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null) {
			if (!skipOldResourcesRejected) {
				ResDL.onOldResourcesRejected();
			}
			File file = GluUtil.findResourceFile();
			if (file != null) {
				try {
					// thrown only so that the log shows the caller's stack trace
					throw new Exception();
				} catch (Exception e) {
					Debug.log("Deleting special resource files.", e);
					String path = GluUtil.getFileDirectoryWithEnder(file
							.getAbsolutePath());
					for (int iFile = 0; iFile < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++iFile) {
						File f = new File(path
								+ GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile]);
						if (f.exists()) {
							f.delete();
						}
					}
				}
			}
		}
	}

	public static boolean doesGPKFileExist() {
		return findGPKFile() != null;
	}

	/**
	 * Runs one blocking download and returns null on success, or a user-facing message on failure
	 * or cancel. whichFile picks the URL, the target file and how progress is counted. A primary
	 * download resumes from the view's byte count. A special download resumes at the first short
	 * special file. A part download fetches the exact range offset to offset+length into a fresh
	 * file. A successful primary download clears the interrupted flag and saves the status file.
	 */
	private String downloadFile(byte whichFile, String secondaryFile,
			int offset, int length) {
		String errorString = null;
		boolean isPrimaryFile = (whichFile == DOWNLOAD_PRIMARY_FILE);
		ResFileDownloadView downloadView = ResFileDownloadView.instance;
		if (downloadView == null) {
			errorString = "app done";
		} else {
			File fSave;
			String url;
			int stats[] = null;
			int specialFileSizes[] = null;
			// The special files are fetched as one continuous stream, so the resume point is
			// worked out from which files are already complete on disk.
			if (whichFile == DOWNLOAD_SPECIAL_FILE) {
				stats = new int[3];
				getSpecialStartPosition(stats);
				specialFileSizes = GameLet.SPECIAL_RES_FILESIZE_ARRAY;
				// FIND WHICH SPECIAL FILE IS CURRENT
				downloadView.m_bytesDownloaded = stats[SPECIAL_STAT_BYTE_START];
				int nowProgress = downloadView.m_bytesDownloaded;
				int tempPos = 0;
				String fileNow = null;
				// The file holding the resume byte is found by summing sizes. With sizes 100, 200,
				// 300 and 150 bytes done, the running totals are 100 (not above 150) and then 300,
				// so the second file is chosen.
				for (int iFile = 0; iFile < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++iFile) {
					tempPos += GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile];
					if (tempPos > nowProgress) {
						fileNow = GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile];
						break;
					}
				}
				// When every byte is already present, no total exceeds the progress, and the last
				// file is used.
				if (fileNow == null) {
					fileNow = GameLet.SPECIAL_RES_FILENAME_ARRAY[GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1];
				}
				m_specialCurrentFilename = GluUtil.getRelativeFilename(fileNow);
				fSave = getSecondaryFile(fileNow);
				url = getDownloadURL();
			} else if (whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
				url = getDownloadURL();
				m_specialCurrentFilename = GluUtil.getRelativeFilename(secondaryFile);
				fSave = new File(secondaryFile);
				ResFileDownloadView.instance.m_bytesDownloaded = 0;
			} else {
				url = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);
				fSave = new File(downloadView.m_downloadFilename);
			}
			File fTempWrite = new File(downloadView.m_tempFilename);
			Debug.log("Downloading "
							+ (whichFile == DOWNLOAD_PRIMARY_FILE ? "main"
									: whichFile == DOWNLOAD_SPECIAL_FILE ? "special"
											: whichFile == DOWNLOAD_SPECIAL_FILE_PART ? "special_part"
													: whichFile == DOWNLOAD_DLC ? "DLC"
															: "unknown")
									+ " file from URL: " + url);
			HttpURLConnection connection = null;
			int responseCode = -1;
			InputStream is = null;
			FileOutputStream out = null;
			boolean didPrevSaveHappen = false;
			// For the primary file, a nonzero byte count means the existing file is appended to.
			// The two branches below replace this rule for the special modes.
			if (downloadView.m_bytesDownloaded != 0) {
				didPrevSaveHappen = true;
			}
			int bytesDownloadedAlready = downloadView.m_bytesDownloaded;
			// for the special file download, what we care about is if the
			// secondary file exists
			if (whichFile == DOWNLOAD_SPECIAL_FILE) {
				didPrevSaveHappen = fSave.exists() && fSave.length() > 0;
			}
			// a file part is always written from scratch
			else if (whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
				didPrevSaveHappen = false;
			}
			try {
				Debug.log(fSave.getAbsolutePath());
				// Space is measured on the external card mount when the target path contains it,
				// and on the data partition otherwise.
				StatFs targetFs = new StatFs(fSave.getAbsolutePath().indexOf("/sdcard/") == -1
						? Environment.getDataDirectory().getAbsolutePath() : "/sdcard/");
				Debug.printStatFs("root FS", new StatFs(Environment.getDataDirectory().getAbsolutePath()));
				Debug.printStatFs("sdcard FS", new StatFs("/sdcard/"));
				Debug.printStatFs("target FS", targetFs);
				byte[] buffer = new byte[4092];
				long spaceAvailable;
				// A block count of zero marks the size as unknown, which switches to the probe
				// below.
				if (targetFs.getBlockCount() == 0) {
					spaceAvailable = -1L;
				} else {
					spaceAvailable = (long) targetFs.getBlockSize() * targetFs.getAvailableBlocks();
				}
				// Only the bytes still missing are needed. For example, a 1000-byte primary file
				// with 400 bytes already done needs 600.
				long bytesNeeded = GameLet.RES_FILE_SIZE_TO_USE - bytesDownloadedAlready;
				if (whichFile == DOWNLOAD_SPECIAL_FILE) {
					bytesNeeded = getSpecialFileSize() - bytesDownloadedAlready;
				} else if (whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
					bytesNeeded = length;
				}
				if (spaceAvailable != -1L) {
					Debug.log("Space available: " + spaceAvailable);
					if (bytesNeeded > spaceAvailable) {
						Debug.log("Insufficient storage. bailing...");
						errorString = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE_DETAILED),
								GluUtil.getBytesStringNice(bytesNeeded),
								GluUtil.getBytesStringNice(spaceAvailable));
						throw new Exception();
					}
				} else {
					// probe for enough space by filling a temp file of the needed size
					Debug.log("Could not determine space available. Doing it the old fashioned way.");
					// The probe writes 4092-byte chunks until the needed size is covered, so it
					// rounds up: 10000 bytes needed gives 3 chunks, or 12276 bytes. The temp file
					// is deleted afterwards whether or not the probe succeeded.
					out = new FileOutputStream(fTempWrite, false);
					fTempWrite.delete();
					fTempWrite.createNewFile();
					boolean outOfStorage = false;
					int written = 0;
					// A cancel stops the probe early without an error, and the download then goes
					// ahead.
					while (written < bytesNeeded && !downloadView.m_downloadCancelled) {
						try {
							out.write(buffer, 0, 4092);
							written += 4092;
						} catch (IOException e) {
							Debug.log("Could not create temp file. Insufficient storage. bailing...");
							errorString = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE),
									GluUtil.getBytesStringNice(bytesNeeded));
							outOfStorage = true;
							break;
						}
					}
					try {
						out.close();
						out = null;
					} catch (Exception e) {
					}
					try {
						if (fTempWrite.exists()) {
							fTempWrite.delete();
						}
					} catch (Exception e) {
					}
					if (outOfStorage) {
						throw new Exception();
					}
				}
				// need to create url connection
				try {
					// A part download always sends its own range. The other modes ask for
					// everything from the resume point onward.
					if (offset >= 0 && length > 0) {
						connection = GluUtil.createURLConnection(url, offset, length);
					} else {
						connection = GluUtil.createURLConnection(url, bytesDownloadedAlready);
					}
					responseCode = connection.getResponseCode();
					Debug.log("Response message: " + connection.getResponseMessage());
					Debug.log("Response method: " + connection.getRequestMethod());
					int len = GluUtil.getContentLength(connection);
					if (len == 0) {
						// do not do a file size check
						Debug.log("Will not do file size check.");
					} else {
						// do a file size check
						Debug.log("Will do file size check, content-length=" + len);
					}
					boolean sizeOk = true;
					if (len != 0 && whichFile == DOWNLOAD_SPECIAL_FILE) {
						// With a 206 reply the body is only the remainder, so the bytes already
						// held are added. With 1000 bytes in total and 400 held, a 206 must carry
						// 600, while a 200 must carry all 1000. A missing Content-Length, read as
						// 0, skips this check.
						sizeOk = (responseCode == HttpURLConnection.HTTP_PARTIAL ? bytesDownloadedAlready : 0)
								+ len == getSpecialFileSize();
					} else if (len != 0 && whichFile == DOWNLOAD_PRIMARY_FILE) {
						sizeOk = (responseCode == HttpURLConnection.HTTP_PARTIAL ? bytesDownloadedAlready : 0)
								+ len == GameLet.RES_FILE_SIZE_TO_USE;
					} else if (whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
						sizeOk = true;
					}
					if (!sizeOk) {
						errorString = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE),
								GluUtil.getString(R.string.app_name),
								GameLet.instance.m_fullVersion);
						throw new Exception();
					}
					if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
						Debug.log("Resume successful.");
						// great
					} else if (responseCode == HttpURLConnection.HTTP_OK) {
						// resume not supported: the whole file comes again and is written from its start
						if (bytesDownloadedAlready != 0) {
							Debug.log("Resume not supported.");
							// The server sent the whole file, so the target is rewritten from its
							// start rather than appended to.
							didPrevSaveHappen = false;
							if (isPrimaryFile) {
								ResFileDownloadView.instance.m_bytesDownloaded = 0;
							} else if (whichFile == DOWNLOAD_SPECIAL_FILE) {
								// Zeroed stats restart the multi-file write at file 0 with no
								// bytes yet, and the target switches to the first special file.
								stats = new int[3];
								fSave = getSecondaryFile(GameLet.SPECIAL_RES_FILENAME_ARRAY[0]);
							}
						}
						// great
					} else if (responseCode == 416) {
						// A 416 leaves the loop through a ProtocolException, so it is reported as
						// a failed connection like the other connect errors.
						Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");
						throw new ProtocolException("Everything's fine.");
					} else {
						// bad response code...
						throw new IOException("Response code: " + responseCode);
					}
					is = connection.getInputStream();
				}
				catch (IOException e) {
					// Any IOException raised while connecting is turned into a ProtocolException.
					// Only I/O errors while streaming therefore reach the connection-dropped
					// handler.
					Debug.log(e.getMessage(), e);
					// any problem while connecting counts as a failed connection
					throw new ProtocolException(e.getMessage());
				}
				// Append mode is used only when resuming. Otherwise the target is truncated.
				out = new FileOutputStream(fSave, didPrevSaveHappen);
				Debug.log("Download: Starting to grab from buffer. bufferSize=" + buffer.length
						+ " File=" + fSave.getAbsolutePath());
				// start grabbing from buffer
				while (true) {
					int count = is.read(buffer);
					if (count == -1 || ResFileDownloadView.instance.m_downloadCancelled) {
						Debug.log("Download: Finished grabbing from server.   count=" + count);
						break;
					}
					try {
						// Each buffer may cross file boundaries, so it is split by what the
						// current file still lacks. With sizes 100 and 200, file 0 at 90 bytes and
						// 30 bytes read: 10 bytes finish file 0, then the other 20 start file 1.
						if (whichFile == DOWNLOAD_SPECIAL_FILE) {
							int bufferOffset = 0;
							// do special update count algorithm
							while (count > 0) {
								int bytesNeededForFile = specialFileSizes[stats[SPECIAL_STAT_NTH_FILE_START]]
										- stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START];
								if (bytesNeededForFile == count) {
									// excellent!
									out.write(buffer, bufferOffset, count);
									++stats[SPECIAL_STAT_NTH_FILE_START];
									stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
									stats[SPECIAL_STAT_BYTE_START] += count;
									count = 0;
								} else if (bytesNeededForFile > count) {
									// have to write all
									out.write(buffer, bufferOffset, count);
									stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] += count;
									stats[SPECIAL_STAT_BYTE_START] += count;
									count = 0;
								} else {
									// have to write part
									out.write(buffer, bufferOffset, bytesNeededForFile);
									++stats[SPECIAL_STAT_NTH_FILE_START];
									stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
									stats[SPECIAL_STAT_BYTE_START] += bytesNeededForFile;
									bufferOffset += bytesNeededForFile;
									count -= bytesNeededForFile;
								}
								// current file is complete, move on to the next one
								if (stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] == 0
										&& stats[SPECIAL_STAT_NTH_FILE_START] < GameLet.SPECIAL_RES_FILESIZE_ARRAY.length) {
									// After a file is finished, output moves to a truncated next
									// file. Once the last file is full the stream is not switched,
									// and more data would index past the size table; the
									// ArrayIndexOutOfBoundsException handler turns that into a
									// RuntimeException.
									out.close();
									String fileNow = GameLet.SPECIAL_RES_FILENAME_ARRAY[stats[SPECIAL_STAT_NTH_FILE_START]];
									m_specialCurrentFilename = GluUtil.getRelativeFilename(fileNow);
									fSave = getSecondaryFile(fileNow);
									out = new FileOutputStream(fSave, false);
								}
							}// end inner while
							// The view's counter follows the total across all special files, so
							// the progress display stays continuous while the target files change.
							downloadView.m_bytesDownloaded = stats[SPECIAL_STAT_BYTE_START];
						} else {
							// plain write; progress is only counted for the primary file or a file part
							out.write(buffer, 0, count);
							// DLC downloads are written to disk but not counted in the progress.
							if (isPrimaryFile
									|| whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
								downloadView.m_bytesDownloaded += count;
							}
						}
					}
					catch (IOException e) {
						// A write failure is reported as lack of storage. For the primary file,
						// the saved length becomes the progress, so the next attempt resumes from
						// what is actually on disk.
						Debug.log("Download failed.", e);
						errorString = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE),
								GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
						try {
							out.close();
							out = null;
							// The length comes from the file rather than the counter because it is
							// what will be appended to next time.
							if (fSave.exists() && isPrimaryFile) {
								ResFileDownloadView.instance.m_bytesDownloaded = (int) fSave.length();
							}
						}
						catch (Exception e2) {
						}
						throw new Exception();
					}
				}// end while(true)
				out.close();
				out = null;
				// Reaching end of stream, or a cancel, ends the loop without an error. Only the
				// cancel flag decides which message is returned.
				if (downloadView.m_downloadCancelled) {
					errorString = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
				} else {
					errorString = null;
				}
			}
			catch (ProtocolException e) {
				// responseCode stays -1 when the failure happened before any reply was received.
				Debug.log("Connection failed, error: " + responseCode + "  " + e, e);
				errorString = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
			}
			catch (IOException e) {
				Debug.log("Filename: " + fSave.getAbsolutePath(), e);
				errorString = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// For the special modes this becomes a RuntimeException that escapes the method.
				// For the others it is only logged and the error stays null, so the checks below
				// decide the result.
				Debug.log("Logic error: " + e, e);
				if (whichFile == DOWNLOAD_SPECIAL_FILE || whichFile == DOWNLOAD_SPECIAL_FILE_PART) {
					throw new RuntimeException("Your special *.gpk resource pack is the wrong URL. (filesize larger than expected) Fix it in the properties file.");
				}
			}
			catch (Exception e) {
				// A message set before a bare throw, such as the storage or size message, is kept.
				// Only an unexplained exception gets the generic text.
				if (errorString == null) {
					Debug.log("Unknown download error.", e);
					errorString = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON)
									+ " (" + e.toString() + ")";
				}
			}
			finally {
				if (out != null) {
					try {
						out.close();
					}
					catch (Exception e2) {
					}
				}
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception e2) {
					}
				}
				if (connection != null) {
					try {
						connection.disconnect();
					}
					catch (Exception e2) {
					}
				}
			}

			// Empty leftovers are removed so that a zero-length file is never taken as a started
			// download.
			boolean didFileSaveHappen = fSave.exists();
			// if local version saved on sd card exists but is ZERO
			// bytes in length, delete it
			if (didFileSaveHappen) {
				if (fSave.length() == 0) {
					fSave.delete();
					didFileSaveHappen = false;
				}
			}
			// No counted progress means nothing usable arrived, so the target is deleted for the
			// three counted modes even if it has content.
			if ((0 == downloadView.m_bytesDownloaded) && ((whichFile == DOWNLOAD_PRIMARY_FILE) || (whichFile == DOWNLOAD_SPECIAL_FILE) || (whichFile == DOWNLOAD_SPECIAL_FILE_PART))) {
				didFileSaveHappen = false;
				if (fSave.exists()) {
					fSave.delete();
				}
			}

			// if we're still unsuccessful and unreported, report the unknown
			if (!fSave.exists() && errorString == null)
			{
				// With no error and no file, the download cannot be called a success, so the
				// could-not-save message is returned.
				Debug.log("unknown download error... file doesn't exist");
				errorString = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
			}

			if (errorString == null) {
				if (whichFile == DOWNLOAD_PRIMARY_FILE) {
					m_mainResFileInterrupted = false;
					saveFile();
				} else if (whichFile == DOWNLOAD_DLC) {
					throw new RuntimeException("implement me!!!");
				}
			} else if (whichFile == DOWNLOAD_PRIMARY_FILE) {
				// The interrupted flag stays set once it has been raised, and is set when this
				// attempt left a partial file.
				m_mainResFileInterrupted = m_mainResFileInterrupted || didFileSaveHappen;
				saveFile();
			}
		}
		return errorString;
	}

	/**
	 * Looks in three places in order: the resource directory on the card, the external obb
	 * directory for this package, and a private app directory. The first match wins.
	 */
	private static File findGPKFile() {
		File gpkFile = findGPKFileInDir(new File(
				GluUtil.getResourceSDDirFilename()), false);

		if (gpkFile == null) {
			gpkFile = findGPKFileInDir(new File(GluUtil
					.filePathNoEnder(Environment.getExternalStorageDirectory()
							.getAbsolutePath()) + String.format("/Android/obb/%s/", ResDL.getContext().getPackageName())), true);
			if (gpkFile == null) {
				gpkFile = findGPKFileInDir(ResDL.getContext().getDir("fixme", Context.MODE_PRIVATE), false);
			}
		}
		return gpkFile;
	}

	private static File findGPKFileInDir(File dir, boolean anyGoesForObb) {
		Debug.log("Searching for GPK in: " + dir.getAbsolutePath());
		if (dir.isDirectory()) {
			File[] otherGPKFiles = dir.listFiles();
			if (otherGPKFiles != null) {
				for (File f: otherGPKFiles) {
					String filename = f.getAbsolutePath();
					if (filename.endsWith(".gpk") || filename.endsWith(".obb") || anyGoesForObb) {
						// Size is the only identity check made on the file.
						if (f.length() == getSpecialFileSize()) {
							GPK_FILENAME = filename;
							// create the no media file
							String dirname = GluUtil.filePathWithEnder(GluUtil
									.getResourceSDDirFilename());
							new File(dirname).mkdirs();
							GluUtil.createNoMedia(dirname);
							ResDL.onSuccessfulLaunch(ResDL.RES_OBB_PLAN_A, (int) f.length());
							try {
								// Failures while cleaning up are ignored, because the GPK has
								// already been found and is returned anyway.
								deleteSpecialFiles(true);
								// Delete res file...
								ResFileDownloadView.deleteResFile();
								// Create a dummy primary resource file... just 1 byte
								createDummyPrimaryResource(dirname	+ GameLet.RESOURCE_FILENAME);
							}
							catch (Exception notCritical) {
							}
							return f;
						}
						// Plan B detected...
						if (filename.endsWith("tmpgpk.gpk")) {
							// A partial temp GPK is kept so that its download can resume.
							Debug.log("Incomplete plan B GPK detected.");
						} else {
							Debug.log("WARNING: Bad .gpk file detected. (could be from an SD card moved from phone to tablet, etc.)");
							Debug.log("Deleting: " + f.getAbsolutePath());
							f.delete();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The status file sits in the local save directory and is read by the constructor and written
	 * by saveFile.
	 */
	private static File getDataFile() {
		return new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
	}

	/**
	 * The URL from the properties is used after a license timeout, or when the license server gave
	 * no URL. Otherwise the URL from the license response is used.
	 */
	private String getDownloadURL() {
		if (m_doNotUseGoogleDownloadURLIfExists) {
			return GameLet.instance.m_nativeProperties
					.get(GameLet.KEY_SPECIAL_FILE_URL);
		} else if (m_googleDownloadURL != null) {
			return m_googleDownloadURL;
		} else {
			return GameLet.instance.m_nativeProperties
					.get(GameLet.KEY_SPECIAL_FILE_URL);
		}
	}

	/**
	 * The name resolves against the directory of the primary resource file. The result is null
	 * while no resource file is found or its path has no '/'.
	 */
	private static File getSecondaryFile(String specialRelativeFilename) {
		File fReturned = null;
		// get abs filename of the resource file
		File fRes = GluUtil.findResourceFile();
		if (fRes != null) {
			String filename = fRes.getAbsolutePath();
			// chop the filename at last '/'
			if (filename.lastIndexOf("/") != -1) {
				filename = filename.substring(0, filename.lastIndexOf("/") + 1);
				fReturned = new File(filename + specialRelativeFilename);
			}
		}

		return fReturned;
	}

	/**
	 * This is the expected size of a complete GPK as well. It is 0 when there are no special
	 * files.
	 */
	public static int getSpecialFileSize() {
		return !areThereSpecialFiles() ? 0
				: GluUtil.sumIntArray(GameLet.SPECIAL_RES_FILESIZE_ARRAY);
	}

	/**
	 * Fills stats with the total bytes present, the index of the first incomplete file, and that
	 * file's partial length. With sizes 100, 200, 300, a 100-byte first file and a 50-byte second
	 * file, the result is 150, 1, 50. A missing file stops the scan with no partial length, so a
	 * missing second file gives 100, 1, 0.
	 */
	public static void getSpecialStartPosition(int stats[]) {
		int bytesStart = 0;
		int nthFileStart = 0;
		int firstFileBytesStart = 0;
		File file = GluUtil.findResourceFile();
		if (file != null) {
			String path = GluUtil.getFileDirectoryWithEnder(file
					.getAbsolutePath());
			for (int iFile = 0; iFile < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++iFile) {
				File f = new File(path
						+ GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile]);
				if (!f.exists()) {
					break;
				}
				int bytesToBeCountedForThisFile = (int) f.length();
				// if this file's size is not right, reduce the number of files we accept
				if (bytesToBeCountedForThisFile != GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile])
				{
					// A wrong-sized file is still the resume target, so the index is decremented
					// here to cancel the increment below. Its length is counted and the scan
					// stops.
					firstFileBytesStart = bytesToBeCountedForThisFile;
					--nthFileStart;
				}
				++nthFileStart;
				bytesStart += bytesToBeCountedForThisFile;
				if (firstFileBytesStart != 0) {
					break;
				}
			}
		}
		stats[SPECIAL_STAT_BYTE_START] = bytesStart;
		stats[SPECIAL_STAT_NTH_FILE_START] = nthFileStart;
		stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = firstFileBytesStart;
		Debug.log("stats[SPECIAL_STAT_BYTE_START] = " + bytesStart);
		Debug.log("stats[SPECIAL_STAT_NTH_FILE_START] = " + nthFileStart);
		Debug.log("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + firstFileBytesStart);
	}

	/**
	 * Checks whether a partial temp GPK is present next to the resource file; an empty file counts
	 * as absent.
	 */
	public static boolean hasGoogleDownloadBeenInterrupted() {
		File f = getSecondaryFile(GPK_TEMP_FILENAME);
		return f != null && f.length() > 0;
	}

	/**
	 * Resets the version record, so the next checksum pass runs in full. The status file is
	 * written only when asked to.
	 */
	private void initialize(boolean doSaveChange) {
		GluUtil.zero(m_prevVerifiedVersion);
		GluUtil.zero(m_reserved);
		if (doSaveChange) {
			saveFile();
		}
	}

	public static boolean isReversedGPKDownload() {
		return DEVMODE_REVERSE_GPK_DOWNLOAD;
	}

	/**
	 * Returns true only when a GPK was found, its size is positive and the unpack finished. The
	 * GPK is deleted only after a successful unpack.
	 */
	private boolean splitGPKFile() {
		boolean success = false;
		Debug.log("splitGPKFile()");
		File file = findGPKFile();
		if (file == null) {
			Debug.log("Split failed: No GPK file.");
		} else {
			int specialFileSize = getSpecialFileSize();
			if (specialFileSize <= 0) {
				Debug.log("Split failed: Special file size <= 0.");
			} else {
				// create filenames
				String[] tweakedOutfiles = new String[GameLet.SPECIAL_RES_FILENAME_ARRAY.length];
				String specialFileDir = file.getAbsolutePath();
				// The output directory is the GPK's own directory, except that for an obb-stored
				// GPK it is the resource directory on the card, which is created if needed.
				specialFileDir = specialFileDir.substring(0, specialFileDir.lastIndexOf('/')	+ 1);
				if (specialFileDir.contains("/Android/obb/")) {
					specialFileDir = GluUtil.filePathWithEnder(GluUtil.getResourceSDDirFilename());
					new File(specialFileDir).mkdirs();
				}

				for (int iFile = 0; iFile < tweakedOutfiles.length; ++iFile) {
					tweakedOutfiles[iFile] = specialFileDir	+ GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile];
					Debug.log("tweakedOutfiles[i] " + tweakedOutfiles[iFile]);
				}
				GluUtil.stringArrayToNativeBAA(tweakedOutfiles);

				if (unpackGPK(file, tweakedOutfiles, GameLet.SPECIAL_RES_FILESIZE_ARRAY, specialFileSize)) {
					// Create the dummy primary resource file.
					createDummyPrimaryResource(specialFileDir
							+ GameLet.RESOURCE_FILENAME);
					// Create no media
					GluUtil.createNoMedia(specialFileDir);
					// Delete the GPK file.
					file.delete();
					success = true;
				}
			}
		}
		return success;
	}

	/**
	 * Reads the GPK in 128 KiB chunks from its end, reverses each chunk, and writes the bytes in
	 * order across the special files. After each chunk the GPK is cut off at the point already
	 * read, so the extra disk space needed stays near one chunk. On any exception it returns false
	 * and leaves the partly truncated GPK and the partial outputs in place.
	 */
	private boolean unpackGPK(File gpk, String[] specialFiles, int[] fileSizes,	int nBytes) {
		Debug.log("Unpacking GPK...");
		byte[] bufWriteToDisk = new byte[UNPACK_BUFFER_SIZE];
		byte[] bufReadFromDisk = new byte[UNPACK_BUFFER_SIZE];

		String filenameSave = specialFiles[0];
		int fileSaveRemaining = fileSizes[0];

		try {
			// the GPK is stored back to front, so it is read from its end
			RandomAccessFile raf = new RandomAccessFile(gpk, "rw");
			// Positioning the channel also moves the file pointer that readFully uses, because
			// both share one file.
			FileChannel fcin = raf.getChannel();

			// pointer to the first output file
			File specialFile = new File(filenameSave);
			FileOutputStream out = new FileOutputStream(specialFile, false);

			// readEndOffset counts bytes from the end of the GPK; the chunk being read ends that
			// far from the end. fileWriteLastOffset is how many bytes the current output file
			// already holds.
			int readSize = UNPACK_BUFFER_SIZE;
			int writeNth = 0;
			int readEndOffset = UNPACK_BUFFER_SIZE;
			int fileWriteLastOffset = 0;
			while (true) {
				// the last chunk is shorter than the buffer
				if (readEndOffset > nBytes) {
					// For 300000 bytes the third pass would reach 393216 from the end, so only
					// 131072 - 93216 = 37856 bytes are left to read, starting at position 0.
					readSize = UNPACK_BUFFER_SIZE - (readEndOffset - nBytes);
					Debug.log("toReadCount " + readSize);
					// When the size is an exact multiple of the chunk, the previous pass already
					// read everything, and a zero-size read ends the loop.
					if (readSize <= 0) {
						Debug.log("Finished packing GPK exactly divisible by "
										+ UNPACK_BUFFER_SIZE + " bytes...crazy!");
						break;
					}
					readEndOffset = nBytes;
				}
				// The next chunk starts nBytes - readEndOffset bytes in. For 300000 bytes the
				// first read starts at 168928.
				fcin.position(nBytes - readEndOffset);
				raf.readFully(bufReadFromDisk, 0, readSize);
				// flip this byte array from back to front
				if (readSize == UNPACK_BUFFER_SIZE) {
					for (int iter = 0; iter < UNPACK_BUFFER_SIZE; ++iter) {
						bufWriteToDisk[UNPACK_BUFFER_SIZE - iter - 1] = bufReadFromDisk[iter];
					}
				} else {
					Debug.log("About finished with the unpacking...");
					for (int iter = 0; iter < readSize; ++iter) {
						bufWriteToDisk[readSize - 1 - iter] = bufReadFromDisk[iter];
					}
				}
				// write this byte array to each necessary file
				int writeCount = 0;
				// writeCount is the smaller of the bytes left in the chunk and the room left in
				// the current file. A result of 0 means the current file is full, and the next
				// file is opened before writing continues.
				int iterToWrite = readSize;
				while (true) {
					// just a triple check that we're not writing more than we should need to
					writeCount = iterToWrite > fileSaveRemaining	- fileWriteLastOffset ? fileSaveRemaining - fileWriteLastOffset
							: iterToWrite;
					// check if this non-zero
					if (writeCount != 0) {
						// write (and increment)
						out.write(bufWriteToDisk, readSize - iterToWrite,
								writeCount);
						iterToWrite -= writeCount;
						fileWriteLastOffset += writeCount;
					} else {
						Debug.log("***Finished writing file ("
								+ fileSaveRemaining + ", " + writeNth + "): "
								+ filenameSave);
						// file done passing, so go to next file
						++writeNth;

						try {
							out.close();
						} catch (Exception e) {
						}
						// After the last file, no new stream is opened. A correctly sized GPK runs
						// out of data at that same point.
						if (writeNth < specialFiles.length) {
							fileSaveRemaining = fileSizes[writeNth];
							filenameSave = specialFiles[writeNth];
							specialFile = new File(filenameSave);
							out = new FileOutputStream(specialFile, false);
						}
						fileWriteLastOffset = 0;
					}
					if (iterToWrite <= 0) {
						break;
					}
				}
				// empty the rest of the file
				fcin.truncate(nBytes - readEndOffset);
				// update the global
				m_completionPercent = (readEndOffset >> UNPACK_PRINT_SHIFT)
						* 100 / (nBytes >> UNPACK_PRINT_SHIFT);
				// The cut removes the part already unpacked. Both values are shifted right by 7
				// before multiplying so the product fits in an int. For 300000 bytes the first
				// pass gives 1024 * 100 / 2343 = 43 and the second gives 87.
				if (m_completionPercent > 100) {
					m_completionPercent = 100;
				}
				readEndOffset += UNPACK_BUFFER_SIZE;
				// A short chunk can only be the last one, so the loop ends after it.
				if (readSize != UNPACK_BUFFER_SIZE) {
					break;
				}
			}
			// Close failures are ignored, because every byte has already been written.
			try {
				raf.close();
			} catch (Exception e) {
			}
			try {
				out.close();
			} catch (Exception e) {
			}
			Debug.log("Done unpacking GPK.");
			return true;
		} catch (Exception e1) {
			Debug.log("Failed to unpack GPK.", e1);
			return false;
		}
	}

	private ServerManagedPolicy.LicensingResponseDataListener m_lrdListener = 
			new ServerManagedPolicy.LicensingResponseDataListener()
	{
		@Override
		public final void onExtraDataKnown(Map<String, String> extra)
		{
			Debug.log("GluGame/GoogleLicense", "Got extras...");
			Debug.printMapProperties(extra);
			if (extra != null)
			{
				m_googleDownloadURL = extra.get("URL");
				if (m_googleDownloadURL == null)
				{
					m_googleDownloadURL = extra.get("FILE_URL1");
				}
				if (m_googleDownloadURL == null)
				{
					// The values are copied to an array, so the instanceof check guards against
					// values that are not strings.
					for (Object o : extra.values().toArray())
					{
						if (o != null && o instanceof String && ((String) o).startsWith("http://"))
						{
							m_googleDownloadURL = (String) o;
							Debug.log("Found google download URL (unconventionally): " + o);
							break;
						}
					}
				}
				if (m_googleDownloadURL != null)
				{
					Debug.log("GluGame/GoogleLicense", "Google License -- Found URL: " + m_googleDownloadURL);
				}
				else
				{
					Debug.log("GluGame/GoogleLicense", "URL in Google License JSON not found or invalid.");
				}
			}
			else
			{
				Debug.log("GluGame/GoogleLicense", "Extras is null...");
			}
			m_googleDLStateKnown = true;
		}
	};
	/**
	 * Kept in a field so the checker is not garbage collected while the check is pending.
	 */
	private LicenseChecker m_checker;
	/**
	 * Each outcome only marks the download state as known. Allow and deny do not change the URL,
	 * which only the extras listener sets.
	 */
	private LicenseCheckerCallback m_licenseCheckerCallback = new LicenseCheckerCallback()
	{
		@Override
		public final void allow()
		{
			Debug.log("GluGame/GoogleLicense", "license allow");
			m_googleDLStateKnown = true;
		}
		@Override
		public final void applicationError(ApplicationErrorCode errorCode)
		{
			Debug.log("GluGame/GoogleLicense", "license applicationError(" + errorCode + ")");
			m_googleDLStateKnown = true;
		}
		@Override
		public final void dontAllow()
		{
			Debug.log("GluGame/GoogleLicense", "license dontAllow");
			m_googleDLStateKnown = true;
		}
	};
	/**
	 * Static, so at most one license check starts per process, whatever the number of instances.
	 */
	private static boolean m_checkedDownloadStatusAlready = false;
	/**
	 * Static and shared. It holds the URL from the license response, and getDownloadURL prefers it
	 * unless a timeout set the override flag.
	 */
	private static String m_googleDownloadURL = null;
	/**
	 * The extras listener has to be registered before the checker runs, so that the response data
	 * reaches it. Nothing here waits for the result, so callers poll the known flag.
	 */
	public final void checkDownloadFromGoogle()
	{
		Debug.log("GluGame/GoogleLicense", "checking download status");
		if (m_checkedDownloadStatusAlready)
		{
			Debug.log("GluGame/GoogleLicense", "checked already");
		}
		else
		{
			m_checkedDownloadStatusAlready = true;
			ServerManagedPolicy.setResponseDataListener(m_lrdListener);
			m_checker = new LicenseChecker(
		        ResDL.getContext(),
		        new ServerManagedPolicy(ResDL.getContext(),
		        		new AESObfuscator(SALT, ResDL.getContext().getPackageName(), GameLet.m_deviceID)),
		        "YOUR_BASE64_LICENSE_PUBLIC_KEY");
			m_checker.checkAccess(m_licenseCheckerCallback);
		}
	}

	/**
	 * Runs the primary download on a new thread, then reports into the shared view. Success moves
	 * the view to state 6 when the special files still need fetching, or to state 2 when special
	 * files exist and passed. With no special files the state is left as it is.
	 */
	public final void downloadResFile() {
		m_downloadThread = new Thread() {
			@Override
			public final void run()
			{
				// whether the special files still need to be fetched
				boolean isCheckDone = false;
				// Decided before the primary download, because the integrity check deletes
				// oversized special files and its result chooses the state afterwards.
				if (areThereSpecialFiles()) {
					isCheckDone = !verifySpecialFileIntegrity();
				}
				// download action
				ResFileDownloadView downloadView = ResFileDownloadView.instance;
				if (downloadView != null) {
					String downloadError = null;
					try {
						// Any exception, including the RuntimeException from a DLC request,
						// becomes the generic failure text, so the view is always marked done.
						downloadError = downloadFile(DOWNLOAD_PRIMARY_FILE, null, -1, -1);
					}
					catch (Exception fuckit) {
						downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					downloadView.m_downloadError = downloadError;
					downloadView.m_downloadFailed = downloadView.m_downloadError != null;
					downloadView.m_downloadDone = true;
					// Notifications are sent only while the app is paused. A success notice is
					// skipped while the special files still have to be downloaded.
					if (GluUtil.isAppPaused()) {
						if (!isCheckDone || downloadView.m_downloadFailed) {
							if (downloadView.m_downloadFailed) {
								Debug.log("===============================================================\n"
												+ "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n"
												+ "===============================================================");
								GluUtil.sendNotification(
												GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
												GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));
							} else {
								Debug.log("***************************************************************\n"
												+ "********************** DOWNLOAD IS DONE ***********************\n"
												+ "***************************************************************");
								GluUtil.sendNotification(
										GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
										GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));
							}
						}
					}

					// The thread is released before the state changes, so the next download can
					// start from the new state.
					m_downloadThread = null;
					if (!downloadView.m_downloadFailed) {
						if (isCheckDone) {
							downloadView.newState(6);
						} else if (areThereSpecialFiles()) {
							downloadView.newState(2);
						}
					}
				}
			}
		};
		m_downloadThread.start();
	}

	/**
	 * Runs the special download on a new thread. After a checksum pass with failures, it fetches
	 * each failed file as a ranged part; otherwise it streams the whole special set. On success it
	 * clears all checksum state and reports the launch source as plan B or plan C, depending on
	 * which URL was used.
	 */
	public final void downloadSpecialResFile() {
		m_downloadThread = new Thread()
		{
			@Override
			public final void run()
			{
				String downloadError = null;
				ResFileDownloadView downloadView = ResFileDownloadView.instance;
				if (downloadView != null) {
					try {
						if (m_specialFilesChecksummed && m_splitSpecialDownloads.size() > 0)
						{
							// The loop walks backwards so that removing finished entries does not
							// shift the ones still to be visited.
							for (int i = m_splitSpecialDownloads.size() - 1; i >= 0; --i)
							{
								SplitDownloadSpec spec = m_splitSpecialDownloads.elementAt(i);
								Debug.log("Downloading a file in part, offset=" + spec.downloadOffset + "   length=" + spec.downloadLength);
								downloadError = downloadFile(DOWNLOAD_SPECIAL_FILE_PART, spec.fullFilename, spec.downloadOffset, spec.downloadLength);
								if (downloadError != null)
								{
									break;
								}
								else
								{
									// The part's length is added to the completed total and the
									// live counter is reset, so the reported progress does not
									// count the part twice.
									m_specialFilePartCompletedSoFar += spec.downloadLength;
									ResFileDownloadView.instance.m_bytesDownloaded = 0;
									// A part counts as done only after it checksums again. A
									// failed part stays in the list, so a retry fetches it again.
									if (!spec.redoChecksum())
									{
										downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
										break;
									}
									else
									{
										m_splitSpecialDownloads.removeElementAt(i);
									}
								}
							}
						}
						else
						{
							// With no checksum list, the whole special set is streamed with resume
							// from the files on disk.
							downloadError = downloadFile(DOWNLOAD_SPECIAL_FILE, null, -1, -1);
						}
					}
					catch (Exception fuckit) {
						downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					downloadView.m_downloadError = downloadError;
					downloadView.m_downloadFailed = downloadView.m_downloadError != null;

					// On failure the remaining parts, and the completed total, are kept so that a
					// retry only fetches what is still missing.
					if (!downloadView.m_downloadFailed)
					{
						// only purge this stuff if the download didn't fail
						m_splitSpecialDownloads.removeAllElements();
						m_specialFilesChecksummed = false;
						m_specialFilesBeingChecksummed = false;
						m_specialFilePartTotal = 0;
						m_specialFilePartCompletedSoFar = 0;
					}
					downloadView.m_downloadDone = true;
					if (GluUtil.isAppPaused()) {
						if (downloadView.m_downloadFailed) {
							Debug.log("===============================================================\n"
											+ "= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n"
											+ "===============================================================");
							GluUtil.sendNotification(
											GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT),
											GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));
						} else {
							Debug.log("***************************************************************\n"
											+ "********************** DOWNLOAD IS DONE ***********************\n"
											+ "***************************************************************");
							GluUtil.sendNotification(
											GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT),
											GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));
						}
					}
					if (!downloadView.m_downloadFailed)
					{
						ResDL.onSuccessfulLaunch(isGoogleDownload() ? ResDL.RES_OBB_PLAN_B : ResDL.RES_OBB_PLAN_C);
					}
					m_downloadThread = null;
				}
			}
		};
		m_downloadThread.start();
	}

	public final int getCompletionPercent() {
		return m_completionPercent;
	}

	/**
	 * The sum of finished parts and the bytes of the part in progress. The total is compared
	 * against getSpecialFilePartTotal.
	 */
	public final int getSpecialFilePartDownloaded() {
		return m_specialFilePartCompletedSoFar + ResFileDownloadView.instance.m_bytesDownloaded;
	}

	public final int getSpecialFilePartTotal() {
		return m_specialFilePartTotal;
	}

	public final void initialize() {
		initialize(true);
	}

	/**
	 * Reports finished when no unpack thread exists. That includes before launchGPKUnpackThread
	 * has been called, and when unpacking is turned off.
	 */
	public final boolean isGPKUnpackFinished() {
		return m_gpkUnpackThread == null || GameLet.DO_NOT_UNPACK_GPK;
	}

	/**
	 * True only when the license state is known, a URL was supplied, and no timeout has forced the
	 * properties URL.
	 */
	public final boolean isGoogleDownload() {
		return m_googleDLStateKnown && m_googleDownloadURL != null
				&& !m_doNotUseGoogleDownloadURLIfExists;
	}

	/**
	 * The thread clears its own reference when it ends, which isGPKUnpackFinished reads.
	 */
	public final void launchGPKUnpackThread() {
		if (!GameLet.DO_NOT_UNPACK_GPK) {
			m_gpkUnpackThread = new Thread() {
				@Override
				public final void run() {
					if (splitGPKFile()) {
						Debug.log("Successfully split GPK file.");
					} else {
						Debug.log("Split GPK file failed.");
					}
					m_gpkUnpackThread = null;
				}
			};
			m_gpkUnpackThread.start();
		}
	}

	/**
	 * After a timeout, the URL from the properties is always used, even if a license URL arrives
	 * later.
	 */
	public final void onLicenseCheckTimeout()
	{
		Debug.log("GluGame/GoogleLicense", "license check timed out");
		m_doNotUseGoogleDownloadURLIfExists = true;
		m_googleDLStateKnown = true;
	}

	/**
	 * Returns true when no checksum pass is needed or possible. Returns false after it starts the
	 * background pass, which callers then follow through specialFilesChecksumInProgress and
	 * wereSpecialFilesChecksummed.
	 */
	public final boolean performSpecialChecksumAsync() {
		// Each version part is stored as a single byte, so values wrap: 300 is stored as 44 and
		// matches a stored 44.
		if (m_prevVerifiedVersion[0] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMajor)
				&& m_prevVerifiedVersion[1] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMinor)
				&& m_prevVerifiedVersion[2] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMicro)
				&& m_prevVerifiedVersion[3] == (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionNano)) {
			Debug.log("Verified version is current, so no checksumming special resources.");
		} else if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
			Debug.log("No special resources to checksum.");
		} else if (m_specialFilesChecksummed) {
			Debug.log("Special files already checksummed, but not fully downloaded. Not checksumming again.");
		} else if (GluUtil.findResourceFile() != null) {
			// The list has to be empty before it is refilled, otherwise files would be counted
			// twice.
			if (m_splitSpecialDownloads.size() > 0) {
				Debug.devDie("Reset m_splitSpecialDownloads before refilling it.");
				m_splitSpecialDownloads.removeAllElements();
			}
			// Set before the thread starts, so a poll straight after this call already sees the
			// pass in progress.
			m_specialFilesBeingChecksummed = true;
			m_specialChecksumThread = new Thread() {
				@Override
				public final void run()
				{
					File file = GluUtil.findResourceFile();
					if (file != null) {
						String path = GluUtil.getFileDirectoryWithEnder(file.getAbsolutePath());
						int bytesSoFar = 0;
						// Each file becomes a ranged part at its offset within the combined
						// special stream. Sizes 100, 200, 300 give offsets 0, 100 and 300.
						for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++i) {
							String fFull = path + GameLet.SPECIAL_RES_FILENAME_ARRAY[i];
							SplitDownloadSpec spec = new SplitDownloadSpec(fFull, GameLet.SPECIAL_RES_CHECKSUM_ARRAY[i], bytesSoFar, GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]);
							m_splitSpecialDownloads.addElement(spec);
							bytesSoFar += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
						}
						// Passing files are dropped from the list. Failing ones are deleted and
						// their lengths added to the part total, leaving the list as the exact set
						// of ranges to download.
						for (int j = m_splitSpecialDownloads.size() - 1; j >= 0; j--) {
							if (m_splitSpecialDownloads.elementAt(j).checksumPassed())
							{
								m_splitSpecialDownloads.removeElementAt(j);
							}
							else
							{
								File f = new File(m_splitSpecialDownloads.elementAt(j).fullFilename);
								if (f.exists()) {
									f.delete();
								}
								m_specialFilePartTotal += m_splitSpecialDownloads.elementAt(j).downloadLength;
							}
						}
					}
					else
					{
						Debug.devDie("Res file can't be null at this point. Fix it.");
					}
					// These are set even on the error path, so pollers never wait forever.
					m_specialFilesChecksummed = true;
					m_specialFilesBeingChecksummed = false;
					m_specialChecksumThread = null;
				}
			};
			m_specialChecksumThread.start();
			return false;
		}
		return true;
	}

	/**
	 * Writes the full 257-byte layout: interrupted flag, passed flag, 4 version bytes, 251
	 * reserved bytes. Failures are only logged.
	 */
	public final void saveFile() {
		try (FileOutputStream out = new FileOutputStream(getDataFile(), false)) {
			out.write(m_mainResFileInterrupted ? 1 : 0);
			out.write(!m_secondaryFilesPassedOnce ? 0 : 1);
			out.write(m_prevVerifiedVersion);
			out.write(m_reserved);
			out.close();
			Debug.log("Wrote resource download data file.");
		} catch (Exception e) {
			Debug.log("Error writing resource download data file.", e);
		}
	}

	/**
	 * Recording the current version lets performSpecialChecksumAsync skip the pass while the
	 * version is unchanged. Clearing the flag leaves the old version bytes in place.
	 */
	public final void setSecondaryFilesPassed(boolean passed) {
		this.m_secondaryFilesPassedOnce = passed;
		if (passed) {
			m_prevVerifiedVersion[0] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMajor);
			m_prevVerifiedVersion[1] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMinor);
			m_prevVerifiedVersion[2] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionMicro);
			m_prevVerifiedVersion[3] = (byte) GluUtil.safeStringToInt(GameLet.instance.m_versionNano);
		}
		saveFile();
	}

	/**
	 * The answer only has meaning after a checksum pass. Before one, the list is empty and this
	 * returns true.
	 */
	public final boolean specialChecksumPassed() {
		return m_splitSpecialDownloads.size() == 0;
	}

	public final boolean specialFilesChecksumInProgress() {
		return m_specialFilesBeingChecksummed;
	}

	/**
	 * Uses the checksum result once a pass has run. Otherwise it checks only that each file exists
	 * and has the listed size, stopping at the first missing file and deleting files that are too
	 * large, so a later resume rewrites them.
	 */
	public final boolean verifySpecialFileIntegrity() {
		boolean isFileGood = false;
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null) {
			isFileGood = true;
		} else if (m_specialFilesChecksummed) {
			isFileGood = specialChecksumPassed();
		} else {
			File file = GluUtil.findResourceFile();
			if (file == null) {
				Debug.log("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
			} else {
				String sPath = GluUtil.getFileDirectoryWithEnder(file.getAbsolutePath());
				// iterate through the files
				boolean passed = true;
				for (int iFile = 0; iFile < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; ++iFile) {
					File f = new File(sPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile]);
					// A file that is too short is kept, so the download can resume into it.
					if (!f.exists() || f.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile]) {
						passed = false;
						Debug.log("File " + GameLet.SPECIAL_RES_FILENAME_ARRAY[iFile] + " failed. f.exists()="	+ f.exists());
						if (!f.exists()) {
							break;
						}
						Debug.log("length="	+ f.length() + "  expected=" + GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile]);
						if (f.length() > GameLet.SPECIAL_RES_FILESIZE_ARRAY[iFile]) {
							f.delete();
						}
					}
				}
				isFileGood = passed;
			}
		}
		return isFileGood;
	}

	public final boolean wereSpecialFilesChecksummed() {
		return m_specialFilesChecksummed;
	}

	/**
	 * Major, minor, micro and nano version, one byte each, for the version whose special files
	 * last passed. Bytes 2 to 5 of the status file.
	 */
	public byte[] m_prevVerifiedVersion;
	/**
	 * Written to and read from the status file only, which keeps its layout at a fixed length.
	 */
	public byte[] m_reserved;
	/**
	 * Set by the constructor, so it always refers to the most recently built manager.
	 */
	public static GluDownloadResMgr instance = null;
	public Thread m_downloadThread = null;

	/**
	 * These select the mode of downloadFile, and they are not persisted.
	 */
	private static final byte DOWNLOAD_PRIMARY_FILE = 0;
	private static final byte DOWNLOAD_SPECIAL_FILE = 1;
	private static final byte DOWNLOAD_SPECIAL_FILE_PART = 2;
	private static final byte DOWNLOAD_DLC = 3;

	/**
	 * Indexes into the three-element stats array filled by getSpecialStartPosition and advanced
	 * while streaming special files.
	 */
	private static final int SPECIAL_STAT_BYTE_START = 0;
	private static final int SPECIAL_STAT_NTH_FILE_START = 1;
	private static final int SPECIAL_STAT_SINGLE_FILE_BYTE_START = 2;

	/**
	 * Both GPK unpack buffers are 131072 bytes.
	 */
	private static final int UNPACK_BUFFER_SIZE = 1 << 17;
	/**
	 * Shift applied to both offsets before the percent is computed, so the result fits in an int
	 * for any int-sized GPK.
	 */
	private static final int UNPACK_PRINT_SHIFT = 7;
	private static final boolean DEVMODE_REVERSE_GPK_DOWNLOAD = false;

	/**
	 * A partial GPK download with this name is kept by the GPK search and counted by the
	 * interrupted check.
	 */
	private static final String GPK_TEMP_FILENAME = "tmpgpk.gpk";

	public String m_specialCurrentFilename = null;
	/**
	 * Holds the special files that failed their checksum, in file order. Filled by the checksum
	 * thread and emptied as parts download.
	 */
	private Vector<SplitDownloadSpec> m_splitSpecialDownloads = new Vector<SplitDownloadSpec>();
	private boolean m_specialFilesChecksummed = false;
	private boolean m_specialFilesBeingChecksummed = false;
	/**
	 * Bytes of fully downloaded parts in the current part run, excluding the part in progress.
	 */
	private int m_specialFilePartCompletedSoFar = 0;
	private int m_specialFilePartTotal = 0;

	/**
	 * Path of the last GPK accepted by the search, and null until one is found.
	 */
	public static String GPK_FILENAME = null;

	private Thread m_specialChecksumThread = null;
	private Thread m_gpkUnpackThread = null;

	private int m_completionPercent = 0;

	private boolean m_doNotUseGoogleDownloadURLIfExists = false;

	/**
	 * One special file as a byte range of the combined special stream, with its expected checksum.
	 * The checksum result is cached until redoChecksum runs again.
	 */
	public static final class SplitDownloadSpec {
		public String fullFilename = null;
		public long checksum = 0;
		public int downloadOffset = 0;
		public int downloadLength = 0;

		private boolean m_checksumDetermined = false;
		private boolean m_checksumResult = false;

		public SplitDownloadSpec(String fullFilename,  long checksum,
				int downloadOffset, int downloadLength) {
			this.fullFilename = fullFilename;
			this.checksum = checksum;
			this.downloadOffset = downloadOffset;
			this.downloadLength = downloadLength;
		}

		/**
		 * The file is only read the first time. Later calls return the cached result even if the
		 * file has changed since.
		 */
		public final boolean checksumPassed() {
			return m_checksumDetermined ? m_checksumResult : redoChecksum();
		}

		public final boolean redoChecksum() {
			File f = new File(fullFilename);
			if (f.exists()) {
				// Passes only when the checksum routine returns null and the length is exact, so a
				// file with the right bytes plus extra ones fails.
				m_checksumResult = GluUtil.performChecksum(f, checksum, downloadLength) == null
						&& f.length() == downloadLength;
			} else {
				m_checksumResult = false;
			}
			m_checksumDetermined = true;
			return m_checksumResult;
		}
	}
}
