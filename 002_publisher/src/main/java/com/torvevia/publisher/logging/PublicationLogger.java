package com.torvevia.publisher.logging;

import com.torvevia.foundation.logging.ILogger;
import com.torvevia.foundation.logging.LoggerManager;
import com.torvevia.publisher.common.SDKHelper;
import com.torvevia.publisher.common.Utilities;
import com.torvevia.publisher.exception.PublishingException;
import com.torvevia.sdk.plugin.desktop.publication.IPublication;
import com.crystaldecisions.sdk.exception.SDKException;
import com.crystaldecisions.sdk.occa.infostore.IExplicitPrincipal;
import com.crystaldecisions.sdk.occa.infostore.IExplicitRight;
import com.crystaldecisions.sdk.occa.infostore.IFile;
import com.crystaldecisions.sdk.occa.infostore.IInfoObject;
import com.crystaldecisions.sdk.occa.infostore.IInfoObjects;
import com.crystaldecisions.sdk.occa.infostore.IInfoStore;
import com.crystaldecisions.sdk.occa.infostore.ISecurityInfo2;
import com.crystaldecisions.sdk.occa.infostore.RightDescriptor;
import com.crystaldecisions.sdk.occa.infostore.internal.InfoStoreFactory;
import com.crystaldecisions.sdk.occa.security.internal.ISecuritySession;
import com.crystaldecisions.sdk.properties.internal.PropertyIDs;
import com.sap.tracelog.log4j.SimpleCategoryFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

public class PublicationLogger extends PublicationLoggerBase implements ILogger {

	// Used to log messages that occur in the actual logging of a destination
	private static ILogger LOG = LoggerManager.getLogger(PublicationLogger.class);

	// Directory to store the publication log files
	private static String PUBLICATION_LOG_DIRECTORY = Utilities.createTemporaryDirectory();

	// Maximum size of each log file before it rolls over
	private static final String MAX_FILE_SIZE = "10MB";

	/**
	 * With rollover at 10MB this allows up to 1000 backup files of about 10MB each, plus the live
	 * file.
	 */
	private static final int MAX_FILE_COUNT = 1000;

	/**
	 * Caps the number of errors written to the error summary file. The main log still receives
	 * every error.
	 */
	private static final int MAX_ERROR_SUMMARY = 100;

	private static final String LINE_SEPERATOR = System.getProperty("line.separator");

	private ISecuritySession m_session;

	private IInfoStore m_infoStore;

	// Writes the error summary to a separate file
	private Logger m_errorLogger;

	/**
	 * Counts errors written to the summary. It is shared by both error methods and logEvent.
	 */
	private int m_errorCount = 0;

	// The object in the CMS to which the logs are uploaded
	private IInfoObject m_logObj;

	/**
	 * -1 until the first count query.
	 */
	private int m_lobObjCount = -1;

	// The publication object
	private IPublication m_publication = null;

	private byte[] m_lineSeperatorBytes = null;

	private int m_lineSeperatorBytesLength;

	// UTF-8 bytes of a dashed separator line surrounded by line separators.
	public static final byte[] SEPARATOR_BYTES;

	static {
		byte[] bytes = null;
		try {
			// The separator's UTF-8 encoding. If UTF-8 were unsupported the constant would fall
			// back to an empty array.
			bytes = (LINE_SEPERATOR + "-------------------------" + LINE_SEPERATOR).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = new byte[0];
		}
		SEPARATOR_BYTES = bytes;
	}

	// Name of the file used to log errors
	private static final String ERROR_LOG_FILENAME = "error.log";

	private static final long TEN_MEGABYTES = (long) 10 * 1024 * 1024;

	public PublicationLogger(int publicationID, ISecuritySession session, IPublication publication) {
		super(publicationID, session);
		m_errorCount = 0;
		m_session = session;
		m_publication = publication;
		try {
			m_infoStore = (IInfoStore) InfoStoreFactory.getFactory().makeOCCA("", session);
		} catch (SDKException sdke) {
            LOG.error("Unable to get infostore to create Publication Admin Log!", sdke);
			throw new RuntimeException("Infostore unavailable!", sdke);
		}
	}

	/**
	 * @see com.torvevia.publisher.logging.PublicationLoggerBase#getLocale()
	 */
	public Locale getLocale() {
		return super.getLocale();
	};

	protected Logger createLogger() {
		File logFile = null;
		try {
			logFile = createLogFile(getPublicationID());
		} catch (IOException ioe) {
            LOG.error("Unable to create Publication Error Log!", ioe);
			throw new RuntimeException("Unable to create log file!", ioe);
		}
		// Create Error Logger
		m_errorLogger = Logger.getLogger("BusinessObjects_PublicationAdminErrorLog_Instance_" + getPublicationID(),
				new SimpleCategoryFactory());
		// Loggers are looked up by name per publication, so old appenders are removed first.
		// Otherwise creating the logger again for the same publication would write every line
		// twice.
		m_errorLogger.removeAllAppenders();
		m_errorLogger.setLevel(Level.ERROR);

		PatternLayout layout = new PatternLayout("%d{ISO8601} %-5p [%t] %37c - %m%n");
		try {
			org.apache.log4j.FileAppender appender = new FileAppender();
			appender.setLayout(layout);
			appender.setAppend(true);
			appender.setEncoding("UTF-8");
			// The error log sits beside the main log in the publication's folder as "error.log",
			// and does not roll over.
			appender.setFile(logFile.getParentFile().getAbsolutePath() + File.separator + ERROR_LOG_FILENAME);
			appender.activateOptions();
			m_errorLogger.addAppender(appender);
		} catch (Exception e) {
            LOG.error("Unable to create Publication Error Log!", e);
			throw new RuntimeException("Unable to attach appender!", e);
		}

		// Create Standard Logger
		Logger logger = Logger.getLogger("BusinessObjects_PublicationAdminLog_Instance_" + getPublicationID(),
				new SimpleCategoryFactory());
		logger.removeAllAppenders();
		logger.setLevel(Level.INFO);

		try {
			org.apache.log4j.RollingFileAppender appender = new RollingFileAppender();
			appender.setLayout(layout);
			appender.setAppend(true);
			appender.setEncoding("UTF-8");
			appender.setMaxFileSize(MAX_FILE_SIZE);
			appender.setMaxBackupIndex(MAX_FILE_COUNT);
			appender.setFile(logFile.getAbsolutePath());
			appender.activateOptions();
			logger.addAppender(appender);
		} catch (Exception e) {
            LOG.error("Unable to create Publication Log!", e);
			throw new RuntimeException("Unable to attach appender!", e);
		}
		return logger;
	}

	public File getErrorLog() throws IOException {
		File errorLog;
		File logDir = new File(getLogFolderPath(getPublicationID()));
		// Returns null rather than throwing when the folder, the file or the info store is
		// missing. The info store is cleared by cleanup.
		if (logDir == null || !logDir.exists() || !logDir.isDirectory() || m_infoStore == null) {
			return null;
		}
		errorLog = new File(logDir.getAbsolutePath() + File.separator + ERROR_LOG_FILENAME);
		if (errorLog == null || !errorLog.exists()) {
			return null;
		}
		return errorLog;
	}

	/**
	 * Helper class to compare log files [publid_id.log.#, #= # of times the
	 * file has rolled over]
	 */
	private static class LogFileComparator implements Comparator {

		/**
		 * Returns the number after the last dot, or -1 when the suffix does not start with a
		 * digit. A suffix that starts with a digit but has other characters makes parseInt throw.
		 */
		private static int extractIndex(String filename) {
			int extensionIdx = filename.lastIndexOf('.');

			if (extensionIdx != -1) {
				String extension = filename.substring(extensionIdx + 1);
				if (extension.length() > 0 && Character.isDigit(extension.charAt(0))) {
					return Integer.parseInt(extension);
				}
			}

			return -1;
		}

		public int compare(Object o1, Object o2) {
			String filename1 = ((File) o1).getName();
			String filename2 = ((File) o2).getName();

			// Sorts by numeric suffix, highest first, so rolled files come before the live one:
			// "12.log.3", "12.log.1", then "12.log". Names with no numeric suffix ("12.log",
			// "error.log", "*.copy") score -1 and end up last.
			return extractIndex(filename2) - extractIndex(filename1);
		}
	}

	/**
	 * Creates a log object that tracks the logs associated with this
	 * publication. If the log object already exists, return it instead.
	 * 
	 * @return
	 */
	public IInfoObject createLogObject(IInfoObject existingLogObject) throws SDKException {
		if (existingLogObject == null) {
			existingLogObject = setupNewLogObject();
		} else {
			// An existing object that holds no files is returned unchanged and m_logObj is not
			// set.
			if (!existingLogObject.getFiles().isEmpty()) {
				// this log object is our log object. check if it is expired.
				// if it's not expired, we can keep using it.
				m_logObj = existingLogObject;
				IFile file = (IFile) existingLogObject.getFiles().get(0);
				long fileSize = file.getSize();
				// A stored file above 10MB is saved and then replaced by a new log object. The
				// replacement is returned, not kept in m_logObj.
				if (fileSize > TEN_MEGABYTES) {
					// save the existing log
					existingLogObject.save();
					// create a new log file.
					existingLogObject = setupNewLogObject();
				}
			}
		}
		return existingLogObject;
	}

	/**
	 * Removes the error logger's appenders and releases the info store.
	 */
	protected void cleanup() {
		super.cleanup();
		// Requires createLogger to have run first, since m_errorLogger is only set there.
		m_errorLogger.removeAllAppenders();
		m_infoStore = null;
	}

	/**
	 * Deletes the temporary files associated with this publication object.
	 */
	public void deleteTempLogFiles() {
		File logDir = new File(getLogFolderPath(getPublicationID()));
		if (logDir == null || !logDir.exists() || !logDir.isDirectory()) {
			return;
		}
		File logFiles[] = logDir.listFiles();
		if (logFiles != null && logFiles.length > 0) {
			int numLogs = logFiles.length;
			for (int i = 0; i < numLogs; i++) {
				logFiles[i].delete();
			}
		}
		// Only removes the folder if every file in it was deleted.
		logDir.delete();
	}

	public void error(Object error) {
		String errorMessage = prepend(error) + localize(error);
        getLogger().error(errorMessage);
		// Errors beyond the cap still reach the main log but not the summary.
		if (m_errorCount < MAX_ERROR_SUMMARY) {
			m_errorCount++;
			m_errorLogger.error(errorMessage);
		}
	}

	public void error(Object error, Throwable t) {
		String errorMessage = prepend(error) + localize(error);
        getLogger().error(errorMessage, t);
		if (m_errorCount < MAX_ERROR_SUMMARY) {
			m_errorCount++;
			m_errorLogger.error(errorMessage);
		}
	}

	/**
	 * Fetch the physical log path.
	 * 
	 * @param publicationID
	 * @return String
	 */
	private String getLogPath(int publicationID) {
		return getLogFolderPath(publicationID) + File.separator + publicationID + ".log";
	}

	/**
	 * Fetch the log path directory.
	 * 
	 * @param publicationID
	 * @return String
	 */
	private String getLogFolderPath(int publicationID) {
		return PUBLICATION_LOG_DIRECTORY + File.separator + publicationID;
	}

	/**
	 * Creates the log file within the directory path.
	 */
	private File createLogFile(int publicationID) throws IOException {
		// create the parent directory, if necessary.
		File parentDir = new File(getLogFolderPath(publicationID));
		// mkdirs and createNewFile return false when the path already exists, which is accepted,
		// so an existing log is reused.
		parentDir.mkdirs();

		// create the log file itself.
		File logFile = new File(getLogPath(publicationID));
		logFile.createNewFile();

		return logFile;
	}

	/**
	 * Logs the event to the specific destination logger
	 * 
	 * @param loggingEvent
	 */
	public void logEvent(LoggingEvent loggingEvent) {
        getLogger().callAppenders(loggingEvent);
		// Only ERROR-level events count toward the summary cap.
		if (loggingEvent.getLevel().equals(Level.ERROR) && m_errorCount < MAX_ERROR_SUMMARY) {
			m_errorCount++;
			m_errorLogger.callAppenders(loggingEvent);
		}
	}

	/**
	 * Upload the administrative log associated with the destination to the CMS.
	 * 
	 * @throws SDKException
	 * @throws UploadLogException
	 */
	public synchronized void uploadLogContents() throws SDKException, PublishingException.UploadLogException {
		File logDir = new File(getLogFolderPath(getPublicationID()));
		// No upload is done after cleanup has cleared the info store.
		if (logDir == null || !logDir.exists() || !logDir.isDirectory() || m_infoStore == null) {
            LOG.error("Could not upload administrative logs to CMS. The log directory is not valid.");
			return;
		}

		// fetch the log files.
		File logs[] = logDir.listFiles();
		if (logs == null || logs.length <= 0) {
			return;
		}

		// Set before any file is added or appended, so that every upload in this pass goes to FRS
		// straight away.
		getLogObject().getFiles().setUploadToFRSPromptly(true);

		int copyCount = 0;
		FileChannel fcin = null;
		File copyFile = null;
		// The order has to match the rolling appender's numbering, because logFileNumber and the
		// stored upload position both count positions in this sorted array.
		Arrays.sort(logs, new LogFileComparator());
		for (int i = 0; i < logs.length; i++) {
			// The error summary and leftover ".copy" files are not uploaded. copyCount keeps them
			// from shifting the index of later log files.
			if (logs[i].getName().equals(ERROR_LOG_FILENAME) || logs[i].getName().endsWith("copy")) {
				copyCount++;
				continue;
			}
			// log file -pubid.logcount where count is smaller for newer logs.
			// thus, we start from smaller count and get larger
			int logFileNumber = i - copyCount;

			// find which log file we uploaded last by using the publication
			// object encoded "xx_yy" string.
			String lastUploadInfo = m_publication.getLastLogUploadPosition();
			int lastUploadedLogFile = 0;
			long lastUploadPosition = 0;
			if (lastUploadInfo.length() > 0) {
				try {
					String[] uploadInfo = lastUploadInfo.split("_");
					lastUploadedLogFile = Integer.valueOf(uploadInfo[0]).intValue();
					if (lastUploadedLogFile > logs.length) {
						lastUploadedLogFile = 0;
					} else if (uploadInfo.length > 1) {
						lastUploadPosition = Integer.valueOf(uploadInfo[1]).intValue();
					}
				} catch (NumberFormatException nfe) {
					info(new LogContext(LogResourceCode.ProcessingCodes.POSSIBLE_LOG_ENTRY_DUPLICATES, null));
				}
			}

			// skip log files that come before the one we last uploaded from.
			if (logFileNumber < lastUploadedLogFile) {
				continue;
			}

			// upload the entire log file.
			File localLogFile = logs[i];
			long localLogFileSize = localLogFile.length();

			// A stored byte offset past the end of the current file means the file is no longer
			// the one that was measured, so it is read again from the start.
			if (lastUploadPosition > localLogFileSize) {
				lastUploadPosition = 0;
			}
			if (localLogFileSize > 0) {
				try {
					long lastIndex;
					// The stored byte offset only applies to the file it was recorded for. Later
					// files are uploaded from byte 0.
					if (logFileNumber == lastUploadedLogFile) {
						lastIndex = lastUploadPosition;
					} else {
						lastIndex = 0;
					}

					// the size of the new chunk that we'll upload -- can
					// bet very large, and will be split up accross log
					// objects
					long delta = localLogFileSize - lastIndex;
					if (delta > 0) {
						fcin = new FileInputStream(localLogFile).getChannel();
						String copyFilePath = localLogFile.getAbsolutePath() + ".copy";
						copyFile = new File(copyFilePath);
						long endOffset = 0;

						if (getLogObject().getFiles().isEmpty()) {
							// download won't work since the file is new.
							endOffset = uploadLogFile(false, 0, localLogFileSize, lastIndex, fcin, copyFile);
						} else {
							// download will work since file already
							// exists.
							IFile logFile = (IFile) getLogObject().getFiles().get(0);
							long logFileSize = logFile.getSize();
							endOffset = uploadLogFile(true, logFileSize, localLogFileSize, lastIndex, fcin, copyFile);
						}
						getLogObject().save();
						// uploadLogFile returns the end offset reached in the local file, not a
						// byte count. That end offset is what gets recorded as the resume point.
						if (endOffset > -1) {
							m_publication.setLastLogUploadPosition(logFileNumber + "_" + endOffset);
						} else {
							m_publication.setLastLogUploadPosition(logFileNumber + "_" + localLogFileSize);
						}
					}
				} catch (Exception e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error("Could not upload administrative logs to CMS: ", e);
                    }
					throw new PublishingException.UploadLogException(e.getMessage());
				} finally {
					try {
						if (fcin != null && fcin.isOpen()) {
							fcin.close();
						}
					} catch (IOException ioe) {
                        LOG.error("caught exception while closing log file", ioe);
					}
					if (copyFile != null) {
						copyFile.delete();
					}
					// The publication is saved even when the upload fails, so any position already
					// set is persisted.
					m_publication.save();
				}

			}
		}
	}

	/**
	 * Retrieves a new log object when the existing log object is full and
	 * rolling over. Also adds a property to the log object that flags it as a
	 * publication log object. Adds a link to it from the publication.
	 * 
	 * @param existingLogObject
	 */
	private IInfoObject getNewLogObject(IInfoObject existingLogObject) throws SDKException {
		// Get the log object
		IInfoObject logObj = createLogObject(existingLogObject);
		// Set the log object ID on the publication object.
		if (logObj != null) {
			IPublication publication = getPublicationObj();
			// The publication is saved each time it is pointed at a log object, so the link
			// survives a failure during the upload.
			publication.setLogFileID(logObj.getID());
			publication.save();
		}
		return logObj;
	}

	/**
	 * Copies the delta of the file since the last download location to
	 * tempLogFile
	 * 
	 * @param copyFile
	 * @param fcin
	 * @param position
	 * @param length
	 * @param attempts
	 * @return
	 * @throws IOException
	 */
	private long copyFile(File copyFile, FileChannel fcin, long position, long length, int attempts) throws IOException {

		// At most three transfers per chunk. Each short transferTo advances position and shrinks
		// length before retrying. For example, length 1000 with 600 transferred retries at +600
		// for 400 bytes, appended to what the copy file already holds.
		if (attempts < 3) {
			long bytesRead = 0;
			FileChannel fcout = null;
			try {
				// Serialised on this logger, the same monitor uploadLogContents holds.
				synchronized (this) {
					fcout = new FileOutputStream(copyFile, attempts > 0).getChannel();
					bytesRead = fcin.transferTo(position, length, fcout);
					if (bytesRead != length) {
						position += bytesRead;
						length -= bytesRead;
						attempts++;
						bytesRead += copyFile(copyFile, fcin, position, length, attempts);
					}
				}
			} catch (IOException ioe) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("Failed to copy delta of log file, therefore could not upload administrative logs to CMS: ", ioe);
                }
				throw ioe;
			} finally {
				if (fcout != null && fcout.isOpen()) {
					fcout.close();
				}
			}
			return bytesRead;
		} else {
			throw new IOException("Failed to copy delta of log file within 3 attempts.");
		}
	}

	/*
	 * From the last upload position, look for the last line break that still
	 * fits within the 10MB limit.
	 */
	private long findLastLineBreak(long logFileSize, FileChannel fcin, long localFileSize, long startPosition)
			throws IOException {
		// maximum number of bytes we can upload to this log object
		long maxToAdd = TEN_MEGABYTES - logFileSize;
		// ...start here and go down by one, trying to find line break.
		for (long j = maxToAdd; j > 0; j--) {
			// The scan walks backwards from the largest chunk that fits. Once the candidate end is
			// past the local file, the whole remainder fits and j is returned as is.
			long currentPosition = (startPosition + j);
			if (currentPosition > localFileSize) {
				return j;
			}
			// define buffer of length LINE_SEPARATOR, starting at the end of
			// the chunk we're testing
			if (m_lineSeperatorBytes == null) {
				getLineSeperatorBytes();
			}

			ByteBuffer buffer = ByteBuffer.allocate(m_lineSeperatorBytesLength);
			fcin.read(buffer, startPosition + j);

			// holds multi-byte line separator bytes, read in order
			byte[] currentByte = buffer.array();
			// Compares as many bytes as the platform line separator has, read at startPosition +
			// j.
			if (Arrays.equals(currentByte, m_lineSeperatorBytes)) {
				// found the line break at this position
				return j + (m_lineSeperatorBytesLength - 1);
			}
		}
		// A non-negative maxToAdd with no line break found means the chunk is cut at the limit,
		// even mid-line.
		if (maxToAdd < 0) {
			// we will upload 0 bytes to this log object since file is
			// alredy too large.
			return 0;
		}
		return maxToAdd;
	}

	/**
	 * Uploads the log file to the InfoObjects. Splits into multiple info
	 * objects if the upload would make the log object larger than 10MB.
	 * 
	 * @param append
	 * @param logFileSize
	 * @param localLogFileSize
	 * @param position
	 * @param fcin
	 * @param copyFile
	 * @return
	 * @throws IOException
	 * @throws SDKException
	 */
	private long uploadLogFile(boolean append, long logFileSize, long localLogFileSize, long position,
			FileChannel fcin, File copyFile) throws IOException, SDKException {
		// The log object's size after a full upload. For example, 9MB stored + 3MB local - 1MB
		// already sent = 11MB, which is over 10MB, so the delta is split.
		long totalLogSize = (logFileSize + localLogFileSize) - position;
		long delta = localLogFileSize - position; // how much we're uploading in
													// this upload

		// doesn't go over the file size limit, so fine.
		if (totalLogSize <= TEN_MEGABYTES) {
			// upload the delta entirely.
			return uploadToFRS(append, position, fcin, copyFile, delta);
		}

		// Only the part up to a line break is added to the current object. The rest goes to new
		// objects.
		long maxToAdd = findLastLineBreak(logFileSize, fcin, localLogFileSize, position);
		if (maxToAdd > 0) {
			// upload the delta up until the next line break in file
			position = uploadToFRS(append, position, fcin, copyFile, maxToAdd);
		}

		// save the current log object

		getLogObject().save();
		// position is now the end offset returned by uploadToFRS, or unchanged if nothing fitted.
		if (position == localLogFileSize) {
			// we have uploaded the entire file. Exit.
			return position;
		}

		// create a new log object.
		setLogObject(getNewLogObject(null));

		// recursively upload 10MB chunks of the delta until it has been
		// exhausted.
		String copyFilePath = copyFile.getAbsolutePath();
		// The copy file is deleted so the next chunk is written to a fresh file.
		copyFile.delete(); // Delete old copy.
		copyFile = new File(copyFilePath);

		// Recursion continues with append=false and size 0 until the whole local file is uploaded.
		// Each step fills at most one 10MB object.
		return uploadLogFile(false, 0, localLogFileSize, position, fcin, copyFile);
	}

	/**
	 * Carries out the actual upload to FRS, given the delta or max allowable
	 * chunk. If append is set, the contents are appended to the first file of
	 * the log object; otherwise they are added as a new file.
	 * 
	 * @param append
	 * @param position
	 * @param fcin
	 * @param copyFile
	 * @param delta
	 * @return
	 * @throws SDKException
	 * @throws IOException
	 */
	private long uploadToFRS(boolean append, long position, FileChannel fcin, File copyFile, long delta)
			throws SDKException, IOException {
		long bytesRead;
		// copyFile copies delta bytes starting at position into the copy file. The result is added
		// to the returned offset.
		bytesRead = copyFile(copyFile, fcin, position, delta, 0);
		if (append) {
			getLogObject().getFiles().append(0, copyFile, false);
		} else {
			// New files are named adminLog_<n>, using the cached log object count without
			// incrementing it.
			getLogObject().getFiles().addFile(copyFile, null, "log", "adminLog_" + getLogObjCount(false), null, false);
		}
		position += bytesRead;
		return position;
	}

	/**
     * Retrieve the associated publication object for the logging
     * 
	 * @return
	 * @throws SDKException
	 */
	private IPublication getPublicationObj() throws SDKException {
		if (m_publication == null) {
			int pubID = getPublicationID();

			// Only the log file ID property is fetched. Any result count other than one leaves
			// m_publication null.
			String queryPub = "select SI_PUBLICATION_LOG_FILE_ID from CI_INFOOBJECTS where SI_ID=" + pubID;
			IInfoObjects pubObjs = m_infoStore.query(queryPub);
			if (pubObjs != null && pubObjs.size() == 1) {
				m_publication = (IPublication) pubObjs.get(0);
			}
		}
		return m_publication;
	}

	/**
     * Retrieves the log file info object associated with the publication. If
     * the publication object does not specify a log object, or the log object
     * does not allow for writing, then returns a new log object
	 * 
	 * @return
	 * @throws SDKException
	 */
	public IInfoObject getLogObject() throws SDKException {
		// Resolved lazily and cached. Later calls reuse m_logObj until setLogObject replaces it.
		if (m_logObj == null) {
			int logFileID = getPublicationObj().getLogFileID();
			IInfoObject existingLogObject = null;
			// A log file ID of 0 means the publication has no log object yet.
			if (logFileID != 0) {
				String queryLogFile = "select SI_FILES from CI_INFOOBJECTS where SI_ID=" + logFileID;
				IInfoObjects logObjs = m_infoStore.query(queryLogFile);
				if (logObjs != null && !logObjs.isEmpty()) {
					existingLogObject = (IInfoObject) logObjs.get(0);
				}

				if (existingLogObject != null) {
					RightDescriptor editRightDescriptor = new RightDescriptor(6, "", false, "this", null);
					boolean canEdit = existingLogObject.getSecurityInfo2().checkRight(editRightDescriptor, true);
					// An existing log object the session cannot edit is ignored, and a new one is
					// created instead.
					if (!canEdit) {
						existingLogObject = null;
					}
				}
			}

			m_logObj = getNewLogObject(existingLogObject);
		}
		return m_logObj;

	}

	/**
     * Sets the current log object, used to maintain state during transfer and
     * set size.
	 * 
	 * @param logObj
	 */
	private void setLogObject(IInfoObject logObj) {
		m_logObj = logObj;
	}

	/**
	 * Setup a new InfoObject to be used a log object.
	 * 
	 * @return
	 * @throws SDKException
	 */
	private IInfoObject setupNewLogObject() throws SDKException {
		// Each new object is saved immediately, then saved again after its rights are set. A
		// failure while setting rights is only logged, and the object is still returned.
		IInfoObject logObj = m_infoStore.newInfoObjectCollection().add("Txt");

		logObj.properties().add(PropertyIDs.SI_INSTANCE, new Boolean(true), 0);
		logObj.properties().add(PropertyIDs.SI_INSTANCE_OBJECT, new Boolean(true), 0);
		logObj.properties().add(PropertyIDs.SI_SCHEDULE_STATUS, new Integer(1), 0);
		logObj.properties().add(PropertyIDs.SI_IS_PUBLICATION_LOG_FILE, new Boolean(true), 0);
		logObj.setKeyword(SDKHelper.HIDE_FROM_INSTANCE_MANAGER_KEYWORD);
		logObj.properties().add(PropertyIDs.SI_CHILD_INSTANCE, Boolean.TRUE, 0);
		// The title number comes from the incremented count, so a new object is numbered one past
		// the existing ones.
		String title = localize(new LogContext(LogResourceCode.CommonCodes.LOG_OBJECT_TITLE, new Object[] { String.valueOf(getLogObjCount(true)),
				String.valueOf(getPublicationID()) + ".log" }), false);
		logObj.setTitle(title);
		logObj.setParentID(getPublicationID());
		logObj.save();

		try {

			ISecurityInfo2 securityInfo = logObj.getSecurityInfo2();
			securityInfo.getExplicitPrincipals().setGlobalInheritFolders(false);

			// set up publication rights.
			RightDescriptor viewRightDescriptor = new RightDescriptor(3, "", false);
			RightDescriptor viewInstanceRightDescriptor = new RightDescriptor(65, "", false);
			RightDescriptor editRightDescriptor = new RightDescriptor(6, "", false);
			RightDescriptor modifyRightsRightDescriptor = new RightDescriptor(8, "", false);
			RightDescriptor deleteRightDescriptor = new RightDescriptor(22, "", false);
			RightDescriptor deleteInstRightDescriptor = new RightDescriptor(38, "", false);

			// rights for owner
			IExplicitPrincipal ownerPrincipal = securityInfo.getExplicitPrincipals().add(m_session.getUserInfo().getUserID());
			IExplicitRight ownerViewRight = ownerPrincipal.getRights().add(viewRightDescriptor);
			ownerViewRight.setGranted(true);
			IExplicitRight ownerViewInstanceRight = ownerPrincipal.getRights().add(viewInstanceRightDescriptor);
			ownerViewInstanceRight.setGranted(true);
			IExplicitRight ownerEditRight = ownerPrincipal.getRights().add(editRightDescriptor);
			ownerEditRight.setGranted(true);
			IExplicitRight ownerModifyRightsRight = ownerPrincipal.getRights().add(modifyRightsRightDescriptor);
			ownerModifyRightsRight.setGranted(true);

			// rights for administrator group
			IExplicitPrincipal administratorsPrincipal = securityInfo.getExplicitPrincipals().add(2);
			IExplicitRight administratorsViewRight = administratorsPrincipal.getRights().add(viewRightDescriptor);
			administratorsViewRight.setGranted(true);
			IExplicitRight administratorsInstanceViewRight = administratorsPrincipal.getRights().add(viewInstanceRightDescriptor);
			administratorsInstanceViewRight.setGranted(true);

			// allow everyone to remove instances -- otherwise, the logs clog
			// up the CMS unecessarily.
			IExplicitPrincipal everyonePrincipal = securityInfo.getExplicitPrincipals().add(1);
			IExplicitRight everyoneDeleteInstRight = everyonePrincipal.getRights().add(deleteInstRightDescriptor);
			everyoneDeleteInstRight.setGranted(true);
			IExplicitRight everyoneDeleteRight = everyonePrincipal.getRights().add(deleteRightDescriptor);
			everyoneDeleteRight.setGranted(true);

			logObj.save();
		} catch (SDKException e) {
            LOG.error("Failed to set up rights on admin log", e);
		}

		return logObj;
	}

	/**
     * Get the number of publication log objects in the CMS. If
     * updateValue=true, then increase this by 1, since we might create a new
     * log object
	 * 
	 * @param updateValue
	 * @return
	 * @throws SDKException
	 */
	private int getLogObjCount(boolean updateValue) throws SDKException {
		// -1 marks the count as not yet queried. The query runs once per logger, and later objects
		// only bump the cached value.
		if (m_lobObjCount == -1) {
			String query = "select SI_ID from ci_infoobjects where si_parentid = " + getPublicationID()
					+ " and SI_IS_PUBLICATION_LOG_FILE=1";
			m_lobObjCount = m_infoStore.query(query).size();
		}
		if (updateValue) {
			m_lobObjCount++;
		}
		return m_lobObjCount;
	}

	/**
	 * Caches the UTF-8 form of the platform separator and its length, for example 1 byte for "\n"
	 * and 2 for "\r\n".
	 */
	private void getLineSeperatorBytes() throws UnsupportedEncodingException {
		m_lineSeperatorBytes = LINE_SEPERATOR.getBytes("UTF-8");
		m_lineSeperatorBytesLength = m_lineSeperatorBytes.length;
	}
}
