package app.browser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import runtime.CommandRouter;
import runtime.TaskTimer;

// Download/connection task for downloading files

public final class DownloadTask implements Runnable, CommandListener {
	private String cookie;
	private InputStream inputStream;
	private OutputStream outputStream;
	public boolean rangeSupported;
	private FileStore fileStore;
	private int responseCode;
	private HttpConnection connection;
	private String errorText;
	public static String contentRange;
	private String currentUrl;
	private String name;
	private String referer;
	private String lastSavePath;
	private long resumeOffset;
	private long bytesLimit;
	private boolean resumeFromFile;
	private boolean rangeSent;
	private int fileNumber;
	private int fileCount;
	public boolean fetchFile;
	public static boolean batchMode;
	private boolean aborted;
	private String redirectUrl;
	public ProgressPanel progressView;
	public int stage;
	private Vector headerLog;
	public String outputPath;
	public static boolean sendCookie;
	public static boolean confirmed;
	public boolean stopRequested;
	public long timeoutClock;
	private TaskTimer timer;
	private boolean historyMode;
	private Command infoCommand;
	public static boolean addToQueue;
	public static Vector batchList;
	public static Vector history;
	public static boolean vibrateOnDone;
	public static boolean vibrateOnError;
	public static boolean partialAllowed;
	public static boolean sendUserAgent;
	public static boolean sendReferer;
	public static boolean saveToFile;
	public static boolean renameExisting;
	public static int bufferKb;

	// Creates a DownloadTask instance
	public DownloadTask() {
		DownloadTask.ensureInitialized();
		name = "";
		redirectUrl = "";
		currentUrl = "";
		outputPath = "";
		fetchFile = true;
		
		Globals.$initclass();
		Globals.downloading = false;
		currentUrl = "";
		
		infoCommand = new Command(Globals.getText(257), Command.SCREEN, 3);
		
		Globals.$initclass();
		if (Globals.platform == 1 || Globals.platform == 5) {
			DownloadTask.ensureBaseDir("a/");
		} else if (Globals.platform == 2) {
			DownloadTask.ensureBaseDir("0:/");
		} else if (Globals.platform == 3) {
			if (Globals.driveStyle == 1) {
				DownloadTask.ensureBaseDir("c/");
			} else if (Globals.driveStyle == 2) {
				DownloadTask.ensureBaseDir("0:/");
			} else {
				DownloadTask.ensureBaseDir("c:/");
			}
		} else if (Globals.platform == 4) {
			DownloadTask.ensureBaseDir("RMS:/");
		}
		Globals.loadDownloadLists();
	}

	// Ensures base directory is set in Globals
	private static void ensureBaseDir(String newDir) {
		Globals.$initclass();
		String defaultDir;
		if (Globals.defaultDir.length() == 0) {
			defaultDir = newDir;
		} else {
			defaultDir = Globals.defaultDir;
		}
		Globals.defaultDir = defaultDir;
	}

	// Puts the chosen folder (prefix) before the file name of outputPath and shows the download form again
	public final void setSaveFolder(String prefix) {
		if (prefix != null) {
			String finalName = saveToFile ? Globals.fixPath(currentUrl) : outputPath;
			finalName = stripQuery(StringUtils.baseName(finalName));
			outputPath = prefix + finalName;
		}
		Globals.$initclass();
		Globals.ui.showScreen(17458);
	}

	public final void startDownloadTo(String path) {
		fileStore = Globals.prepareFile(fileStore);
		if (fileStore != null) {
			this.outputPath = path;
			this.lastSavePath = path;
			Globals.startThread(this).setPriority(Thread.MAX_PRIORITY);
		}
	}

	public final void requestStop() {
		stopRequested = true;
		Globals.$initclass(); Globals.ui.network(false, progressView.owner);
	}

	// Main task thread
	public final void run() {
		try {
			if (progressView != null && progressView.owner != null && Globals.isOpenPage(progressView.owner, false)) {
				Globals.$initclass();
				progressView.owner = Globals.ui.downloadPage;
			} else {
				progressView = null;
				Globals.$initclass();
				progressView = new ProgressPanel(Globals.ui.downloadPage);
				progressView.ftpJob = false;
			}
			Globals.$initclass();
			Globals.ui.network(false, progressView.owner);
			stopRequested = false;
			aborted = false;
			rangeSupported = false;
			Globals.collectGarbage();
			if (fetchFile) {
				Globals.$initclass();
				Globals.downloading = true;
				
				if (Globals.interactive) progressView.owner.setBusy(false); else progressView.owner.mode = 2;
				if (batchMode && batchList != null && (fileCount = batchList.size()) != 0) {
					fileNumber = 1;
					for (int i = 0; i < batchList.size() && stopRequested == false; ++i) {
						String[] entry = (String[]) batchList.elementAt(i);
						name = entry[0];
						currentUrl = entry[1];
						referer = entry[2];
						outputPath = (saveToFile || renameExisting == false) ? entry[3] : lastSavePath;
						if (downloadFile() == true && i < batchList.size()) {batchList.removeElementAt(i); --i;}
						++fileNumber;
						if (vibrateOnError && errorText.length() > 0) {Globals.$initclass(); Globals.ui.display.vibrate(500);}
					} 
				} else {
					fileNumber = 1;
					fileCount = 1;
					downloadFile();
				}
			} else {
				progressView.owner.mode = 1;
				progressView.owner.showPage(Globals.internalUrl(17462), false, false, null, "");
				Globals.$initclass(); Globals.ui.network(true, this.progressView.owner);
				
				errorText = "";
				String baseUrl = referer;
				String contentDisposition = null;
				StringBuffer info = new StringBuffer(0);
				int requestCount = 0;
				
				try {
					String cookieValue = cookie;
					
					while (true) {
						baseUrl = resolveRelative(baseUrl, requestCount);
						if (stopRequested) break;
						startTicker();
						currentUrl = DownloadTask.normalizeUrl(currentUrl);
						String[] urlParts;
						if ((urlParts = Globals.splitUrl(Globals.afterScheme(currentUrl), 5)) != null) {
							currentUrl = "http://" + urlParts[1];
						}
						Globals.$initclass();
						connection = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, Globals.useTimeouts);
						if (connection == null) throw new Exception();
						if (stopRequested) break;
						applyRequestHeaders(connection, cookieValue, baseUrl, null, urlParts);
						++requestCount;
						if (stopRequested) break;
						cookieValue = readResponseHeaders(connection, true);
						stopTicker();
						if (stopRequested) break;
						if (responseCode != HttpConnection.HTTP_TEMP_REDIRECT && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM
						) contentDisposition = connection.getHeaderField("Content-Disposition"); else {
							redirectUrl = connection.getHeaderField("Location");
							if (redirectUrl != null) {
								if (DownloadTask.isAbsoluteUrl(redirectUrl) == false) {
									redirectUrl = Globals.decode(redirectUrl, false, true);
								}
							}
							if (redirectUrl != null) {
								int length = redirectUrl.length();
								Globals.$initclass();
								Globals.receivedBytes += length;
								Globals.$initclass();
								Globals.totalBytes += length;
							}
							if (this.headerLog != null) {
								this.headerLog.addElement("\ufffd");
							}
							if (redirectUrl != null && requestCount <= 5) {
								Globals.closeQuietly(connection);
								connection = null;
								continue;
							}
						}
						String shownName = extractFileName(contentDisposition, true);
						if (stopRequested) break;

						long contentLength = connection.getLength();
						if (contentLength == -1) {
							inputStream = connection.openInputStream();
							contentLength = inputStream.available();
						}
						info.append(Globals.getText(280)).append('\0').append(currentUrl).append('\0');
						if (shownName.length() > 0) {
							info.append(Globals.getText(375)).append('\0').append(shownName).append('\0');
						}
						info.append(Globals.getText(281)).append('\0').append(Globals.formatDate(connection.getDate(), true)).append('\0')
							.append(Globals.getText(282)).append('\0').append(Globals.formatDate(connection.getLastModified(), true)).append('\0')
							.append(Globals.getText(283)).append('\0').append(connection.getResponseMessage()).append('\0')
							.append(Globals.getText(284)).append('\0').append(connection.getResponseCode()).append('\0')
							.append(Globals.getText(285)).append('\0').append(contentLength).append('\0')
							.append(Globals.getText(286)).append('\0').append(rangeSupported ? Globals.getText(11) : Globals.getText(12)).append('\0')
							.append('\u0001').append('\0')
							;
						info.append(joinHeaderLog());
						if (saveToFile) {
							Globals.$initclass();
							outputPath = Globals.defaultDir + (shownName.length() != 0 ? shownName : stripQuery(StringUtils.baseName(Globals.fixPath(currentUrl))));
						}
						break;
					}
				} catch (Throwable e) {
					throw new Exception(joinHeaderLog() + (char)0 + (char)0 + e.toString());
				} finally {
					progressView.owner.mode = 0;
					headerLog = null;
					releaseResources();
					Globals.$initclass();
					Globals.ui.network(false, progressView.owner);
					if (stopRequested == false) progressView.owner.showPage(Globals.internalUrl(17462), false, false, null, info.toString());
				}
			} // end fetchFile == false
		} catch (SecurityException e) {
			Globals.$initclass();
			Globals.ui.showError(Globals.getText(267));
			return;
		} catch (Throwable exception) {
			if (stopRequested == false && !(exception instanceof EOFException) && "".equals(errorText)) {
				errorText = exception.toString();
			}
			return;
		} finally {
			Globals.$initclass();
			Globals.downloading = false;
			Globals.$initclass();
			Globals.ui.network(true, progressView.owner);
			// Errors
			if (errorText != null && errorText.length() > 0 
			&& (batchMode && errorText.indexOf("ConnectionNotFoundException") != -1 || batchMode == false 
			)) {
				if (fetchFile == true) {
					progressView.showTransferPage(1);
				} else progressView.owner.showPage(Globals.internalUrl(17462), false, false, null, errorText);
				Globals.$initclass(); Globals.ui.showError(errorText);
			} else  if (fetchFile == true) {
				Globals.$initclass();
				// Download done
				if (stopRequested == false && Globals.userCancelled == false) {
					Globals.ui.showAlert(null, Globals.getText(274), null, 0);
					if (Globals.interactive == false || confirmed == true) progressView.showTransferPage(1);
				// Download cancelled by user
				} else if (stopRequested == false && Globals.userCancelled == true
					&& (Globals.interactive == false || confirmed == true)
				) {
					finishSession(false);
				} else if (stopRequested == true) {
					progressView.showTransferPage(1);
				}
			}
			Globals.saveDownloadLists();
			if (vibrateOnDone || vibrateOnError && errorText != null && errorText.length() > 0) {Globals.$initclass(); Globals.ui.display.vibrate(500);}
			if (fetchFile == true) {
				contentRange = "";
				Globals.$initclass();
				if (stopRequested == false && Globals.userCancelled == true) outputPath = "";
			}
			fetchFile = true;
			batchMode = false;
		}
	}

	// Downloads file.
	// Returns: true if file downloaded or false otherwise
	private boolean downloadFile() {
		responseCode = -1;
		errorText = "";
		progressView.startedAt = 0L;
		stage = 0;
		resumeOffset = 0;
		bytesLimit = -1;
		
		Globals.$initclass();
		if (Globals.interactive == false || confirmed == true) progressView.setDisplay(true, "", Globals.getText(21), "", "", 0, 0, true, null);
		stage = 1;
		
		try {
			Globals.$initclass();
			resumeFromFile = Globals.resumeEnabled && !Globals.isEmpty(outputPath)
				&& fileStore.openTarget((Globals.platform != 4 ? "file:///" : "") + outputPath) && fileStore.targetExists();
			progressView.start();
			connection = openConnection();
			if (connection == null) {progressView.stop(); if (stopRequested == false) throw new Exception(Globals.getText(269) + ' ' + this.errorText); else return false;}
			progressView.stop();
			stage = 2;

			Globals.$initclass();
			if (StringUtils.baseName(outputPath).length() > 0 
			&& fileStore.openTarget((Globals.platform != 4 ? "file:///" : "") + outputPath)
			) {
				stage = 3;

				boolean exists = fileStore.targetExists();
				if (stopRequested) return false;

				stage = 4;
				Globals.$initclass();
				if (Globals.resumeEnabled == false && bytesLimit == -1 && exists && renameExisting) {
					// Picks a free name of the form path[n]name
					String fileName = StringUtils.baseName(outputPath);
					String folder = outputPath.substring(0, outputPath.length() - fileName.length());
					int step = 1;
					StringBuffer tmp = new StringBuffer(0);
					do {
						try {fileStore.closeTarget();} catch (Exception e) {}
						tmp.setLength(0);
						outputPath = tmp.append(folder).append('[').append(step).append(']').append(fileName).toString();
						tmp.setLength(0);
						if (fileStore.openTarget(tmp.append(Globals.platform != 4 ? "file:///" : "").append(outputPath).toString()) == false) {
							throw new Exception(Globals.getText(270));
						}
						++step;
					} while (stopRequested == false && (exists = fileStore.targetExists()));
				} else if (Globals.resumeEnabled == false && bytesLimit == -1 && exists) {
					if (Globals.ui.confirm(Globals.getText(260), false) != 1) {
						abortDownload(true);
						return false;
					}
					try {
						fileStore.deleteTarget();
						exists = false;
					} catch (Exception e) {
						throw new Exception(Globals.getText(271) + e.toString());
					}
				}

				stage = 5;
				if (exists == false) {
					try {
						fileStore.createTarget();
					} catch (Exception e) {
						throw new Exception(Globals.getText(272) + e.toString());
					}
				}
				
				String[] fileRecord = new String[4];
				
				fileRecord[0] = Globals.nonNull(name);
				fileRecord[1] = Globals.nonNull(currentUrl);
				fileRecord[2] = Globals.nonNull(referer);
				fileRecord[3] = Globals.nonNull(outputPath);
				
				int searchPos;
				if (DownloadTask.history == null) DownloadTask.history = new Vector(1);
				if ((searchPos = DownloadTask.indexOfEntry(DownloadTask.history, fileRecord)) != -1) DownloadTask.history.removeElementAt(searchPos);
				DownloadTask.history.addElement(fileRecord);
				if (DownloadTask.history.size() > 30) DownloadTask.history.removeElementAt(0);
				
				Globals.$initclass();
				Globals.historyChanged = true;
				stage = 6;
				long freeSpace;
				if (Globals.platform == 4) {
					Globals.collectGarbage();
					freeSpace = Globals.min(Runtime.getRuntime().freeMemory() - 15000L, fileStore.getTargetFreeSpace() - 1024L);
				} else {
					freeSpace = fileStore.getTargetFreeSpace() - 1024L;
				}
				stage = 7;
				long existingLength = fileStore.getTargetSize();

				startTicker();
				Globals.$initclass();
				if (rangeSent == false && Globals.resumeEnabled && (Globals.platform == 2 || Globals.platform == 3)) {
					stage = 8;
					resumeOffset = existingLength;
					connection.setRequestProperty("Range", "bytes=" + resumeOffset + '-');
					responseCode = connection.getResponseCode();
				}
				String rangeHeader;
				if ((rangeHeader = connection.getHeaderField("Accept-Ranges")) == null) rangeHeader = connection.getHeaderField("Content-Range");
				if (rangeHeader != null && !"NONE".equals(rangeHeader.toUpperCase())) rangeSupported = true;
				else {
					rangeSupported = false;
					if (Globals.resumeEnabled == true && rangeSupported == false) throw new IOException(Globals.getText(273));
				}
				stopTicker();
				stage = 9;
				outputStream = fileStore.openTargetOutput(resumeOffset);
				if (bytesLimit != -1 && resumeOffset > existingLength && partialAllowed
				&& (Globals.platform == 2 || Globals.platform == 3)
				) {
					for (int i = 0; i < resumeOffset - existingLength; ++i) outputStream.write(0);
					outputStream.flush();
					outputStream.close();
					outputStream = fileStore.openTargetOutput(resumeOffset);
				}
				stage = 10;
				startTicker();
				long resourceLength = connection.getLength();
				stage = 11;
				inputStream = connection.openInputStream();
				stopTicker();
				stage = 12;
				Globals.$initclass();
				boolean partialLoad = Globals.platform != 4 && rangeSupported;
				String warning;
				StringBuffer tmp = new StringBuffer(0);
				if (freeSpace < resourceLength) {
					if (Globals.platform != 4 && partialLoad == false && Globals.verbose == false) {
						warning = tmp.append(Globals.getText(261)).append('\n')
							.append(Globals.getText(262)).append(freeSpace).append('\n')
							.append(Globals.getText(263)).append(resourceLength)
							.toString();
					} else if (Globals.platform != 4 && Globals.verbose == false) {
						warning = tmp.append(Globals.getText(265)).append('\n')
							.append(Globals.getText(262)).append(freeSpace).append('\n')
							.append(Globals.getText(263)).append(resourceLength).append('\n')
							.append(Globals.getText(266))
							.toString();
					} else {
						warning = tmp.append(Globals.getText(264)).append('\n')
							.append(Globals.getText(262)).append(freeSpace).append('\n')
							.append(Globals.getText(263)).append(resourceLength)
							.toString();
					}
				} else {
					warning = null;
				}
				if (warning != null) {
					Globals.$initclass();
					if (Globals.ui.confirm(warning, false) != 1) {
						abortDownload(true);
						return false;
					}
				}
				Globals.$initclass();
				if (Globals.resumeEnabled && bytesLimit == -1) {
					resourceLength += resumeOffset;
				}
				if (bytesLimit != -1) {
					resourceLength = bytesLimit - resumeOffset;
					resumeOffset = 0;
				}
				// An error's page is not the file: the download fails.
				if (responseCode >= 400) {
					throw new Exception("HTTP " + responseCode + ": " + connection.getResponseMessage());
				} else if (!(responseCode == HttpConnection.HTTP_OK || responseCode == HttpConnection.HTTP_PARTIAL)) {
					Globals.$initclass();
					Globals.ui.showError("HTTP " + responseCode + ": " + connection.getResponseMessage());
				}
				// Nothing left to load
				if (resumeOffset != 0 && (resourceLength < 0 || resumeOffset >= resourceLength)) return false;
				long startMillis = System.currentTimeMillis();
				progressView.startedAt = startMillis;
				long received = resumeOffset;
				Globals.$initclass();
				if (Globals.interactive == false || confirmed == true) progressView.updateProgress(true, 0, resourceLength, received, 0, true
						, progressView.joinText(fileNumber, "/", fileCount, null, -1, null)
						);
				stage = 13;
				byte[] buffer;
				try {
					Globals.$initclass();
					if (Globals.platform == 4 && resourceLength == -1) {
						resourceLength = freeSpace - 15000;
					}
					buffer = new byte[(int)((Globals.platform == 4) ? resourceLength : bufferKb << 10)];
				} catch (Exception e) {
					throw new Exception(e.toString());
				} catch (OutOfMemoryError e) {
					System.gc();
					Globals.$initclass();
					if (Globals.platform != 4) buffer = new byte[1024]; else throw new Exception(e.toString());
				}
				stage = 14;
				progressView.start();
				Globals.$initclass();
				if (Globals.platform == 4) {
					// Whole file is collected in memory and written at once
					do {
						startTicker();
						int readCount;
						if (stopRequested || (readCount = inputStream.read(buffer, (int)received, (int)(resourceLength - received))) == -1 || received >= resourceLength) break;
						received += readCount;
						Globals.$initclass();
						Globals.receivedBytes += readCount + 40; Globals.$initclass(); Globals.totalBytes += readCount + 40;
						Thread.sleep(40L);
						Globals.$initclass();
						if (Globals.interactive == false || confirmed == true) progressView.updateProgress(false, startMillis, resourceLength, received, resumeOffset, false
							, progressView.joinText(fileNumber, "/", fileCount, null, -1, null)
							);
					} while (stopRequested == false);
					stopTicker();
					fileStore.writeRange(buffer, 0, (int)received);
				} else {
					do {
						startTicker();
						int readCount;
						if (stopRequested || (readCount = inputStream.read(buffer)) == -1) break;
						received += readCount;
						Globals.$initclass();
						Globals.receivedBytes += readCount + 40; Globals.$initclass(); Globals.totalBytes += readCount + 40;
						Thread.sleep(40L);
						outputStream.write(buffer, 0, readCount);
						Globals.$initclass();
						if (Globals.driveStyle == 12) {
							outputStream.flush();
						}
						Globals.$initclass();
						if (Globals.interactive == false || confirmed == true) progressView.updateProgress(false, startMillis, resourceLength, received, resumeOffset, false
							, progressView.joinText(fileNumber, "/", fileCount, null, -1, null)
							);
					} while (stopRequested == false);
					stopTicker();
					outputStream.flush();
				}
				stage = 15;
				Globals.$initclass();
				Globals.sentBytes += 160; Globals.$initclass(); Globals.receivedBytes += 400; Globals.$initclass(); Globals.totalBytes += 560;
			} else {
				throw new Exception(Globals.getText(270));
			}
		} catch (Throwable e) {
			if (aborted == false) errorText = new StringBuffer(32).append(e).append(" errcode=").append(stage).toString();
		} finally {
			stopTicker();
			progressView.stop();
			releaseResources();
			AppController.$initclass();
			AppController.finished = true;
		}
		return stage == 15 && stopRequested == false;
	}

	// Cleans task's resources
	private void releaseResources() {
		try {
			stopTicker();
			ActionTask task = new ActionTask(26);
			task.closables.addElement(inputStream);
			task.closables.addElement(outputStream);
			task.closables.addElement(connection);
			Globals.submit(task);
			inputStream = null;
			outputStream = null;
			connection = null;
			try {
				fileStore.closeTarget();
			} catch (NullPointerException e) {} catch (Exception e) {
				throw new Exception(new StringBuffer(Globals.getText(276)).append(e.toString()).append(Globals.getText(277)).toString());
			}
			Globals.collectGarbage();
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	// Normalizes a URL string for use in connection
	private static String normalizeUrl(String url) {
		int len;
		if (url != null && (len = url.length()) > 0 && Globals.endsWith(url, '/') == false) {
			int offset;
			if ((offset = url.indexOf("://")) == -1) {
				offset = 0;
			}
			if (len > offset + 3 && url.indexOf('/', offset + 3) == -1) {
				return Globals.withTrailingSlash(url);
			}
		}
		return url;
	}

	// Opens an HTTP connection
	// Returns: initialized connection or null if error occurs
	private HttpConnection openConnection() {
		HttpConnection result = null;
		int requestCount = 0;
		String baseUrl = referer;
		String contentDisposition = null;
		try {
			String cookieValue = cookie;
			do {
				baseUrl = resolveRelative(baseUrl, requestCount);
				startTicker();
				currentUrl = normalizeUrl(currentUrl);
				String[] urlParts;
				if ((urlParts = Globals.splitUrl(Globals.afterScheme(currentUrl), 5)) != null) {
					currentUrl = "http://" + urlParts[1];
				}
				Globals.$initclass();
				result = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, Globals.useTimeouts);
				if (result == null) break;
				Globals.$initclass();
				if (Globals.closing) break;
				String requestedRange = "";
				int firstDash;
				if (resumeFromFile) {
					resumeOffset = fileStore.getTargetSize();
					requestedRange = "bytes=" + resumeOffset + '-';
				}
				if (contentRange != null && contentRange.length() > 2 && (firstDash = contentRange.indexOf('-')) != -1) {
					resumeOffset = Globals.parseLong(contentRange.substring(0, firstDash), -1);
					bytesLimit = Globals.parseLong(contentRange.substring(firstDash + 1), -1);
					if (bytesLimit < 0 || resumeOffset < 0 || bytesLimit <= resumeOffset) {
						throw new ArrayIndexOutOfBoundsException("check Range");
					}
					requestedRange = "bytes=" + resumeOffset + '-' + (bytesLimit != -1 ? String.valueOf(bytesLimit) : "");
				}
				applyRequestHeaders(result, cookieValue, baseUrl, requestedRange, urlParts);
				++requestCount;
				if (stopRequested) {
					Globals.closeQuietly(result);
					result = null;
					break;
				}
				cookieValue = readResponseHeaders(result, false);
				if (stopRequested) {
					Globals.closeQuietly(result);
					result = null;
					break;
				}
				if (responseCode == HttpConnection.HTTP_TEMP_REDIRECT || responseCode == HttpConnection.HTTP_MOVED_TEMP || responseCode == HttpConnection.HTTP_MOVED_PERM) {
					redirectUrl = result.getHeaderField("Location");
					if (redirectUrl != null) {
						if (!DownloadTask.isAbsoluteUrl(redirectUrl)) {
							redirectUrl = Globals.decode(redirectUrl, false, true);
						}
					}
					if (redirectUrl != null) {
						int length = redirectUrl.length();
						Globals.$initclass();
						Globals.receivedBytes += length;
						Globals.$initclass();
						Globals.totalBytes += length;
					}
					Globals.closeQuietly(result);
					result = null;
				} else {
					contentDisposition = result.getHeaderField("Content-Disposition");
					if (rangeSent) break;
					Globals.$initclass();
					if (Globals.resumeEnabled == false) break;
					if (Globals.platform != 2 && Globals.platform != 3) break;
					// Reopens the connection so that a Range header can still be set
					Globals.closeQuietly(result);
					Globals.$initclass();
					result = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, Globals.useTimeouts);
					int requestSize = currentUrl.length() + 220;
					Globals.$initclass();
					Globals.sentBytes += requestSize;
					Globals.$initclass();
					Globals.totalBytes += requestSize;
					Globals.$initclass();
					if (Globals.driveStyle != 0) {
						Globals.$initclass();
						result.setRequestProperty("User-Agent", Globals.userAgent);
						Globals.$initclass();
						requestSize = 14 + Globals.userAgent.length();
						Globals.$initclass();
						Globals.sentBytes += requestSize;
						Globals.$initclass();
						Globals.totalBytes += requestSize;
					}
					break;
				}
			} while (redirectUrl != null && requestCount < 5);
		} catch (Exception e) {
			Globals.closeQuietly(result);
			result = null;
			errorText = e.toString();
		}
		stopTicker();
		if (result != null) {
			String fileName;
			if ((fileName = extractFileName(contentDisposition, true)).length() != 0 && saveToFile) {
				Globals.$initclass();
				outputPath = Globals.defaultDir + fileName;
			} else if (saveToFile) {
				Globals.$initclass();
				outputPath = Globals.defaultDir + stripQuery(StringUtils.baseName(currentUrl));
			}

			outputPath = Globals.fixPath(outputPath);
			if (StringUtils.baseName(outputPath) == null || StringUtils.baseName(outputPath).length() == 0) {
				Globals.$initclass();
				outputPath = Globals.defaultDir + result.getHost() + '_' 
					+ Globals.cleanFileName(Globals.formatDate(System.currentTimeMillis(), true)).replace(' ', '_') + ".ext";
			}
		}
		return result;
	}

	// Extracts file name from Content-Disposition string
	// Returns: extracted file name or empty string ("") if no file name was extracted
	private static String extractFileName(String source, boolean decode) {
		String result = "";
		if (source != null) {
			int offset;
			if ((offset = source.indexOf("filename=")) != -1) {
				result = source.substring(offset + 9);
			}
			if (Globals.startsWithChar(result, '"')) {
				result = result.substring(1);
			}
			if ((offset = result.indexOf('"')) != -1) {
				result = result.substring(0, offset);
			}
		}
		if (result != null && result.length() > 1 && result.charAt(0) == '/') {
			result = result.substring(1);
		}
		String cleaned = Globals.cleanFileName(result);
		if (result != null && cleaned.length() < result.length() >> 1) {
			cleaned = StringUtils.shortName(result);
		}
		return cleaned;
	}

	// Applies request headers to HTTP connection
	private void applyRequestHeaders(HttpConnection connection, String cookie, String baseUrl, String range, String[] urlParts) throws IOException {
		if (range == null) {
			Globals.$initclass();
			if (Globals.headOnly) {
				connection.setRequestMethod("HEAD");
			}
		}
		int requestSize = currentUrl.length() + 220;
		if (cookie != null && cookie.length() > 0) {
			requestSize += cookie.length() + 10;
			connection.setRequestProperty("Cookie", cookie);
		}
		if (sendReferer && baseUrl != null && baseUrl.length() > 0) {
			requestSize += baseUrl.length() + 11;
			connection.setRequestProperty("Referer", baseUrl);
		}
		if (sendUserAgent) {
			Globals.$initclass();
			if (Globals.userAgent == null || Globals.userAgent.length() == 0) {
				Globals.userAgent = "Opera/8.01 (J2ME/MIDP; Opera Mini/2.0.4509/1630; ru; U; ssr)";
				Globals.uaDefaulted = true;
			}
			connection.setRequestProperty("User-Agent", Globals.userAgent);
			requestSize += Globals.userAgent.length() + 14;
		}
		if (range != null && range.length() > 0) {
			connection.setRequestProperty("Range", range);
			requestSize += range.length();
			rangeSent = true;
		} else {
			rangeSent = false;
		}
		String credentials;
		if (urlParts != null && (credentials = Globals.nonNull(urlParts[3]) + ':' + Globals.nonNull(urlParts[4])).length() > 1) {
			String encoded = new String(StringUtils.base64Encode(credentials.getBytes(), 0, credentials.length()));
			connection.setRequestProperty("Authorization", "Basic " + encoded);
			requestSize += 19 + encoded.length();
		}
		Globals.$initclass();
		Globals.sentBytes += requestSize;
		Globals.$initclass();
		Globals.totalBytes += requestSize;
	}

	// Resolves the pending redirect against the current URL
	private String resolveRelative(String baseUrl, int redirectDepth) {
		if (baseUrl == null || baseUrl.length() == 0) {
			baseUrl = currentUrl;
		}
		if (redirectDepth > 0) {
			baseUrl = currentUrl;
			if (!DownloadTask.isAbsoluteUrl(redirectUrl)) {
				if (Globals.startsWithChar(redirectUrl, '/')) {
					redirectUrl = DownloadTask.getBaseUrl(currentUrl) + redirectUrl.substring(1);
				} else {
					redirectUrl = Globals.parentUrl(baseUrl)
							+ redirectUrl;
				}
			}
			currentUrl = redirectUrl;
		}
		return baseUrl;
	}

	private static boolean isAbsoluteUrl(String url) {
		if (url != null && (url.startsWith("http://") || url.startsWith(Globals.decode("http://", true, true)))) {
			return true;
		}
		return false;
	}

	// Gets the base URL
	public static String getBaseUrl(String url) {
		DownloadTask.ensureInitialized();
		int slash = url.indexOf('/', isAbsoluteUrl(url) ? 7 : 0);
		return Globals.withTrailingSlash(url.substring(0, slash != -1 ?
						slash + 1 : url.length()));
	}

	// Loads headers of reply to headers log
	// params: collectHeaders - true if headers log must be filled
	// Returns: result of connection.getHeaderField("Set-Cookie")
	private String readResponseHeaders(HttpConnection connection, boolean collectHeaders) throws IOException {
		int index = 0;
		int headerBytes = responseCode = 0;
		if (collectHeaders) {
			try {
				String key;
				String value;
				if (headerLog == null) headerLog = new Vector(0);
				StringBuffer line = new StringBuffer(0);
				headerLog.addElement(new StringBuffer().append("GET ").append(currentUrl).toString());
				while ((key = connection.getHeaderFieldKey(index)) != null 
					&& (value = connection.getHeaderField(index)) != null
				) {
					headerLog.addElement(line.append(key).append(':').append(value).toString());
					line.setLength(0);
					headerBytes += key.length() + value.length();
					++index;
				}
				Globals.$initclass();
				Globals.receivedBytes += headerBytes;
				Globals.$initclass();
				Globals.totalBytes += headerBytes;
			} catch (Exception e) {}
		}
		String setCookie = null;
		responseCode = connection.getResponseCode();
		try {
			setCookie = connection.getHeaderField("Set-Cookie");
		} catch (Exception e2) {}
		String rangeHeader = null;
		try {
			rangeHeader = connection.getHeaderField("Accept-Ranges");
			if (rangeHeader == null) {
				rangeHeader = connection.getHeaderField("Content-Range");
			}
			if (collectHeaders) {
				if (rangeHeader == null || rangeHeader.startsWith("bytes=")) {
					contentRange = rangeHeader;
				} else {
					contentRange = connection.getHeaderField("Content-Range");
				}
				contentRange = contentRange.substring(6, contentRange.indexOf('/'));
			}
		} catch (Exception e2) {}
		rangeSupported = !(rangeHeader == null || rangeHeader.toUpperCase().equals("NONE"));
		return setCookie;
	}

	// Concats header log entries to one string
	// Returns: string with header log entries.
	// Each entry is ended with char(0). If no entries exists - returns empty string ("").
	private String joinHeaderLog() {
		StringBuffer result = new StringBuffer(0);
		int logSize;
		if (headerLog != null && (logSize = headerLog.size()) > 0) {
			for (int i = 0; i < logSize; ++i) result.append((String)headerLog.elementAt(i)).append((char)0);
		}
		return result.toString();
	}

	// Shows list of history or batch of files
	// param: selectedIndex - selected item (set Display to list then select the item)
	public final void showDownloadList(boolean historyMode, int selectedIndex) {
		if (historyMode == false && batchList == null) batchList = new Vector(0);
		if (historyMode && history == null) history = new Vector(0);
		List list = new List(historyMode ? Globals.getText(289)
				: Globals.getText(481) + batchList.size(), List.IMPLICIT);
		Globals.$initclass();
		list.setSelectCommand(Globals.ui.selectCommand);
		Globals.$initclass();
		list.addCommand(Globals.backCommand);
		list.addCommand(infoCommand);
		Globals.$initclass();
		list.addCommand(Globals.ui.homeCommand);
		if (historyMode == false) {
			AppController.$initclass();
			list.addCommand(AppController.saveCommand);
			AppController.$initclass();
			list.addCommand(AppController.downloadQueueCommand);
		}
		Globals.$initclass();
		list.addCommand(Globals.clearCommand);
		list.setCommandListener(this);
		Vector source = historyMode ? history : batchList;
		int size = source.size();
		for (int i = 0; i < size; i++) list.append(((String[])(source.elementAt(i)))[0], null);
		if (selectedIndex != -1 && selectedIndex < list.size()) list.setSelectedIndex(selectedIndex, true);
		this.historyMode = historyMode;
		Globals.showScreen((Displayable)list);
	}

	// Handles events
	public final void commandAction(Command command, Displayable source) {
		if (CommandRouter.intercept(this, command, source)) return;
		Globals.$initclass();
		if (command == Globals.ui.selectCommand) {
			if (!(source instanceof List)) return;
			int i;
			if ((i = ((List)source).getSelectedIndex()) != -1) {
				Vector entries = historyMode ? history : batchList;
				name = ((String[])(entries.elementAt(i)))[0];
				currentUrl = ((String[])(entries.elementAt(i)))[1];
				referer = ((String[])(entries.elementAt(i)))[2];
				outputPath = ((String[])(entries.elementAt(i)))[3];
				Globals.$initclass();
				Globals.ui.showScreen(17458);
			}
		} else if (command == infoCommand) {
			if (!(source instanceof List)) return;
			int i;
			if ((i = ((List)source).getSelectedIndex()) != -1) {
				Vector entries = historyMode ? history : batchList;
				Globals.$initclass();
				Globals.ui.showDialog(Globals.getText(280), ((String[])(entries.elementAt(i)))[0] + Globals.getText(290)
					+ ((String[])(entries.elementAt(i)))[3] , source);
			}
		} else {
			AppController.$initclass();
			if (command == AppController.saveCommand) {
				if (!(source instanceof List) || batchList.isEmpty()) return;
				Globals.action(23);
			} else {
				AppController.$initclass();
				if (command == AppController.downloadQueueCommand) {
					if (!(source instanceof List)) return;
					Globals.action(24);

				} else {
					Globals.$initclass();
					if (command == Globals.backCommand || command == Globals.clearCommand) {
						if (!(source instanceof List)) return;
						List sourceList = (List)source;
						if (sourceList.size() == 0) return;
						int i;
						if ((i = sourceList.getSelectedIndex()) == -1) return;
						Vector entries = historyMode ? history : batchList;
						try {
							Globals.$initclass();
							if (command == Globals.clearCommand) entries.removeAllElements();
							else entries.removeElementAt(i);
							Globals.$initclass();
							Globals.historyChanged = true;
						} catch (ArrayIndexOutOfBoundsException e) {}
						if (entries.isEmpty() == false) {
							showDownloadList(historyMode, i - 1);
							return;
						}
						Globals.$initclass();
						Globals.ui.showScreen(17458);
					} else {
						Globals.$initclass();
						if (command == Globals.ui.homeCommand) {
							Globals.$initclass();
							Globals.showScreen((Displayable)Globals.ui);
						}
					}
				}
			}
		}
	}

	// Stops task
	public final void abortDownload(boolean showForm) {
		Globals.$initclass();
		Globals.ui.downloadPage.mode = 0;
		stopRequested = true;
		aborted = true;
		try {
			releaseResources();
		} catch (Exception e) {}
		progressView.stop();
		Globals.$initclass(); Globals.ui.network(false, progressView.owner);
		if (showForm) {
			Globals.$initclass();
			Globals.interactive = false;
			finishSession(true);
		}
	}

	public final void markStopped() {
		stopRequested = true;
		Globals.$initclass();
		Globals.interactive = false;
	}

	// Resets the progress frame: clears its busy state, or shows the download form (17458) if showForm is set
	public final void finishSession(boolean showForm) {
		confirmed = false;
		Globals.$initclass();
		Globals.ui.downloadPage.mode = 0;
		if (showForm == false) {
			progressView.owner.setBusy(false);
			return;
		}
		Globals.$initclass();
		Globals.ui.showScreen(17458);
	}

	// Sets name
	public final void setName(String newName) {
		name = newName;
	}

	// Gets name
	public final String getName() {
		return name;
	}
	
	// Gets the referer for the download form: the download page's path, or else the referer
	public final String getReferer() {
		Globals.$initclass();
		if (Globals.ui.downloadPage.writer != null) {
			Globals.$initclass();
			String fileUrl = Globals.decode(Globals.ui.downloadPage.writer.getPath(), false, false);
			if (Globals.isEmpty(fileUrl)) return referer;
			return fileUrl;
		}
		return null;
	}

	// Truncates all trailing parameters from path
	private static String stripQuery(String path) {
		int offset;
		if ((offset = path.indexOf('?')) != -1) {
			return path.substring(0, offset);
		}
		return path;
	}

	// Initializes/starts internal timer
	private boolean startTicker() {
		stopTicker();
		ActionTask task;
		timeoutClock = (task = new ActionTask(20)).startTime = System.currentTimeMillis();
		if (timer == null) {
			timer = new TaskTimer(18, 1);
		}
		timer.scheduleAtFixedRate(task, 0L, 1000L);
		return true;
	}

	// Stops internal timer
	public final void stopTicker() {
		timeoutClock = -1;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	// Generates a save path for a given download URL
	public static String makeSavePath(String url) {
		DownloadTask.ensureInitialized();
		Globals.$initclass();
		String name = Globals.saveTarget.path;
		Globals.$initclass();
		Globals.saveTarget.path = "";
		StringBuffer tmp = new StringBuffer();
		Globals.$initclass();
		String defaultPath = tmp.append(Globals.defaultDir).append(stripQuery(StringUtils.baseName(url))).toString();
		return (name == null || name.length() == 0) ? defaultPath : name;
	}

	// Adds a download to batch list
	// param toQueue: true if the download goes to the batch list
	public final void addDownload(String srcUrl, String cookieValue, String refUrl, String path, boolean toQueue) {
		if (progressView == null || progressView.owner == null || Globals.isOpenPage(progressView.owner, false) == false) {
			progressView = null;
			Globals.$initclass();
			progressView = new ProgressPanel(Globals.ui.downloadPage);
			progressView.ftpJob = false;
		}
		progressView.owner.mode = 0;
		Globals.$initclass(); Globals.ui.network(false, progressView.owner);
		if ((srcUrl = Globals.nonNull(srcUrl)).length() < 1 
		|| "http://".equals(srcUrl)
		) return;
		String[] entry = new String[4];
		currentUrl = srcUrl;
		entry[1] = srcUrl;
		name = srcUrl;
		entry[0] = srcUrl;
		entry[2] = referer = Globals.nonNull(refUrl);
		entry[3] = outputPath = Globals.fixPath(Globals.nonNull(path));
		cookie = Globals.nonNull(cookieValue);
		if (toQueue) {
			if (batchList == null) batchList = new Vector(1);
			if (indexOfEntry(batchList, entry) == -1) {
				batchList.addElement(entry);
				Globals.$initclass();
				Globals.ui.showAlert("info", Globals.getText(0) + " [" + batchList.size() + "]", Globals.getText(482), 400);
			}
			
			Globals.$initclass();
			Globals.historyChanged = true;
			outputPath = "";
			contentRange = "";
		}
	}

	// Searches a vector of String[] for an equal entry
	private static int indexOfEntry(Vector list, String[] entry) {
		if (list != null && !list.isEmpty()) {
			String[] item;
			int ctr = list.size();
			while (--ctr >= 0) {
				if ((item = (String[])list.elementAt(ctr)) != null 
					&& item[0].equals(entry[0])
					&& item[1].equals(entry[1])
					&& item[2].equals(entry[2])
					&& item[3].equals(entry[3])
				) {
					return ctr;
				}
			}
		}
		return -1;
	}

	public final String getCookie() {
		return cookie;
	}
	
	public static void initStatics() {
		DownloadTask.bufferKb = 5;
		DownloadTask.saveToFile = true;
		DownloadTask.renameExisting = true;
	}
	
	public static int initState;
	public static Thread initThread;
	
	public static void ensureInitialized() {
		try {
			if (initState == 2) {
				return;
			}
			if (initThread == Thread.currentThread()) {
				return;
			}
			Class localClass = Class.forName("app.browser.DownloadTask");
			synchronized (localClass) {
				while (initState == 1) {
					try {
						localClass.wait();
					} catch (InterruptedException localInterruptedException) {
					}
				}
			}
			if (initState == 2) {
				return;
			}
			if (initState == 3) {
				throw new Exception();
			}
			initState = 1;
			initThread = Thread.currentThread();
			try {
				initStatics();
			} catch (Exception localException) {
				initState = 3;
				localException.printStackTrace();
			}
			if (initState == 3) {
				synchronized (localClass) {
					initThread = null;
					localClass.notifyAll();
				}
				throw new RuntimeException();
			}
			synchronized (localClass) {
				initState = 2;
				localClass.notifyAll();
			}
			CommandRouter.classInitialized(50, 18, 1);
			initThread = null;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	public static void resetStatics() {
		bufferKb = 0;
		saveToFile = false;
		renameExisting = false;
		sendUserAgent = false;
		sendReferer = false;
		sendCookie = false;
		confirmed = false;
		history = null;
		addToQueue = false;
		batchMode = false;
		contentRange = null;
		partialAllowed = false;
		vibrateOnDone = false;
		vibrateOnError = false;
		batchList = null;
		initState = 0;
		initThread = null;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
