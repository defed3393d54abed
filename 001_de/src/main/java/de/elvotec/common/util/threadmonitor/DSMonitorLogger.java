package de.elvotec.common.util.threadmonitor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the dumps of a monitor strategy to files of a directory, one file per day
 * (NAME-yyyyMMdd.log), appended.
 */
public class DSMonitorLogger {

	private final File directory;
	private final String name;
	private File currentFile;

	public DSMonitorLogger(File directory, String name) {
		this.directory = directory;
		this.name = name;
		// Sets the first file, so currentFile is not null after construction.
		nextDump();
	}

	/**
	 * Chooses the file of the next dump (the file of the current day).
	 */
	public synchronized void nextDump() {
		// The day is fixed here, not at each write. Dumps after midnight go to the previous day's
		// file until nextDump is called again.
		currentFile = new File(directory, name + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log");
	}

	/**
	 * @return a writer appending to the current file (to be closed by the caller)
	 */
	public synchronized PrintWriter newPrintWriter() throws IOException {
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("directory not created: " + directory);
		}
		// Append mode; the file is created if missing.
		return new PrintWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true), StandardCharsets.UTF_8));
	}

	public File getCurrentFile() {
		return currentFile;
	}
}
