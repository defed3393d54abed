package de.elvotec.xmaps.searchengine.indexingconnector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to write indexing informations (indexing reports).
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IndexingReportWriter {

	/** Log type for which the messages should be written */
	private static Logger fulltextsearchLogger = LoggerFactory.getLogger(LoggerConstants.FULLTEXTSEARCH);

	private static final String FILE_SUFFIX = ".log";

	private String filePrefix;

	private String logDirPath;

	private PrintWriter writer;

	private long maxFileSize;

	private String[] fileHeader;

	private File currentFile;

	/**
	 * Constructor for writing informations into a report log
	 * 
	 * @param filePrefix
	 *            filename without suffix, blanks are replaced by underscores
	 * @param logDirPath
	 *            absolute pathname of the log directory
	 * @param maxFileSize
	 *            max. filesize in byte
	 * @param fileHeader
	 *            header information of the log file
	 */
	public IndexingReportWriter(String filePrefix, String logDirPath, long maxFileSize, String[] fileHeader) {
		// Only blanks are replaced; other characters in the prefix go into the file name
		// unchanged, and a null prefix throws here.
		this.filePrefix = filePrefix.replace(' ', '_');
		this.logDirPath = logDirPath;
		this.maxFileSize = maxFileSize;
		this.fileHeader = fileHeader;
	}

	/**
	 * Open a log file
	 * <ul>
	 * <li>If the max. size of the file is exceeded or the file was last modified on an earlier day, it is renamed and a
	 * new file will be created.</li>
	 * <li>If the files does not exist yet, it will be created</li>
	 * </ul>
	 */
	public void open() {
		boolean mkDirsResult;
		StringBuilder filePath;
		try {
			File logDir = new File(logDirPath);
			if (!logDir.exists()) {
				mkDirsResult = logDir.mkdirs();
				if (!mkDirsResult) {
					fulltextsearchLogger.debug("cannot create log directory path={}", logDirPath);
					throw new Exception();
				}
			}
			filePath = createFilePathWithoutSuffix();
			filePath.append(FILE_SUFFIX);
			currentFile = new File(filePath.toString());

			if (!currentFile.exists()) {
				// PrintWriter on a File truncates, so this branch is only taken when nothing
				// exists to lose.
				writer = new PrintWriter(currentFile, "UTF-8");
				writeFileHeader(writer, fileHeader);
			} else if ((currentFile.length() > maxFileSize) || isFileFromYesterday()) {
				// file too large or created yesterday
				renameFile();
				// The rename moved the old file away, so a fresh File for the same path now points
				// to a file that does not exist yet and gets a new header.
				currentFile = new File(filePath.toString());
				writer = new PrintWriter(currentFile, "UTF-8");
				writeFileHeader(writer, fileHeader);
			} else {
				// This appends to an existing file under the size and day limits, which already
				// carries its header.
				writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true), "UTF-8"));
			}
			// Touching the file makes the next open treat it as from today, even if it has not
			// been written yet.
			currentFile.setLastModified(System.currentTimeMillis());
		} catch (Exception e) {
			// Any failure, including the directory check, ends up here and leaves writer null;
			// later writeEntry or close calls then throw NullPointerException.
			fulltextsearchLogger.info("failed: opening report file, filename={}", e, filePrefix);
		}
	}

	private boolean isFileFromYesterday() {
		final boolean result;
		final GregorianCalendar currentDate = new GregorianCalendar();
		final GregorianCalendar fileDate = new GregorianCalendar();
		boolean res = false;
		fileDate.setTime(new java.util.Date(currentFile.lastModified()));
		// Compares calendar days, not 24 hours: a file from 23:59 counts as yesterday at 00:00. A
		// file modified in a later year or day, for example through a clock change, is not treated
		// as old.
		if (currentDate.get(Calendar.YEAR) > fileDate.get(Calendar.YEAR)) {
			res = true;
		} else {
			if (currentDate.get(Calendar.DAY_OF_YEAR) > fileDate.get(Calendar.DAY_OF_YEAR)) {
				res = true;
			}
		}
		result = res;
		return result;
	}

	private void renameFile() {
		final StringBuilder newFilePath;
		newFilePath = createFilePathWithoutSuffix();
		newFilePath.append('_');
		// The archive name carries the old file's last modification time to the second, so two
		// rotations within one second map to the same name.
		final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		newFilePath.append(formatter.format(new java.util.Date(currentFile.lastModified())));
		newFilePath.append(FILE_SUFFIX);
		// The result of renameTo is ignored; if the rename fails, the caller still reopens the
		// same path and truncates it.
		currentFile.renameTo(new File(newFilePath.toString()));
	}

	/**
	 * Write new log entry
	 * 
	 * @param text
	 *            text to write
	 */
	public void writeEntry(final String text) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe.
		final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd; HH:mm:ss.SSS;  ");
		writer.print(formatter.format(new java.util.Date()));
		writer.print(text);
		writer.println(";");
		// Flushing after every entry keeps the report readable while indexing runs, at the cost of
		// one write per entry.
		writer.flush();
		if (writer.checkError()) {
			fulltextsearchLogger.debug("error during writing log enty filename={}", filePrefix);
		}
	}

	/**
	 * Close the file Log messages can no longer be written
	 */
	public void close() {
		writer.flush();
		writer.close();
	}

	/**
	 * Creates an absolute pathname without a log suffix. The result is a combination of the log directory path and the log
	 * file prefix.
	 * 
	 * @return absolute pathname
	 */
	private StringBuilder createFilePathWithoutSuffix() {
		StringBuilder result = new StringBuilder(logDirPath);
		result.append(File.separatorChar);
		result.append(filePrefix);
		return result;
	}

	/**
	 * Write file header data to log file
	 * 
	 * @param writer
	 *            file writer
	 * @param fileHeader
	 *            header lines
	 */
	private void writeFileHeader(PrintWriter writer, String[] fileHeader) {
		// A null header array throws here; an empty one writes nothing.
		for (int i = 0; i < fileHeader.length; i++) {
			writer.println(fileHeader[i]);
		}
	}

}
