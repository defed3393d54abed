package de.elvotec.idea.bb.div.filesystem;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.IDirectoryVisitor;
import de.elvotec.liveserver.utils.FileHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Collection;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 64202 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileIO {
	
	private FileIO() {
	}

	/**
	 * Writes the lines to a ".txt" file in the daily log directory.
	 * 
	 * @param fileName
	 * @param datInfo
	 */
	public static void writeDatInfo(String fileName, Collection<String> datInfo) {
		File file = new File(FileNames.getDailyLogDir(), fileName + ".txt");
		PrintWriter datWriter = null;
		try {
			// Creates or truncates the file and writes UTF-8 text.
			datWriter = new PrintWriter(file, "UTF-8");
			for (String value : datInfo) {
				datWriter.println(value);
			}
			datWriter.flush();
			datWriter.close();
		} catch (IOException rde) {
			rde.printStackTrace(Console.ignore);
		} finally {
			// Closes quietly again so the writer is released even when writing throws.
			IOUtils.closeQuietly(datWriter);
		}
	}
	
	/**
	 * Writes the lines to a file in the daily log directory.
	 * 
	 * @param fileName
	 * @param datInfo
	 */
	public static void writeInfo(String fileName, Collection<String> datInfo) {
		File file = new File(FileNames.getDailyLogDir(), fileName);
		PrintWriter datWriter = null;
		try {
			datWriter = new PrintWriter(file, "UTF-8");
			for (String value : datInfo) {
				datWriter.println(value);
			}
			datWriter.flush();
		} catch (IOException rde) {
			rde.printStackTrace(Console.ignore);
		} finally {
			IOUtils.closeQuietly(datWriter);
		}
	}
	
	/**
	 * @param filePath
	 * @param textData
	 * @param append 
	 * @return null on success, otherwise the error message
	 */
	public static String writeFile(String filePath, Collection<String> textData, boolean append) {
		try {
			BufferedWriter datWriter = null;
			OutputStream outputStream = null;
			try {
				outputStream = DSIOMonitorUtils.newOutputStream(new File(filePath), append);
				datWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				for (String value : textData) {
					datWriter.write(value);
					// Values that already contain a line break get no extra newline, so callers
					// supply their own terminators for such lines.
					if(value.indexOf('\n') > -1 || value.indexOf('\r') > -1) {
						continue;
					} else {
						datWriter.newLine();
					}
				}
				datWriter.flush();
			} finally {
				// The writer is closed before the stream it wraps, so buffered data is flushed
				// first.
				IOUtils.closeQuietly(datWriter);
				IOUtils.closeQuietly(outputStream);
			}
		} catch (IOException rde) {
			rde.printStackTrace(Console.ignore);
			return rde.getMessage();
		}
		return null;
	}

	/**
	 * @param filePath
	 * @param textData
	 * @return null on success, otherwise the error message
	 */
	public static String writeFile(String filePath, Collection<String> textData) {
		return writeFile(filePath, textData, false);
	}

	/**
	 * Traverses the directory structure recursively. Files are passed to
	 * {@link IDirectoryVisitor#processFile(File)}; directories are entered via
	 * {@link IDirectoryVisitor#enterDirectory(File)} and, if accepted, their
	 * entries are visited before {@link IDirectoryVisitor#leaveDirectory(File)} is called.
	 * 
	 * @param rootDir
	 * @param visitor
	 */
	public static void walk(File rootDir, IDirectoryVisitor visitor) {
		if (!rootDir.isDirectory()) {
			visitor.processFile(rootDir);
			return;
		}
		// A false return skips the directory's contents and leaveDirectory entirely.
		boolean entered = visitor.enterDirectory(rootDir);
		if (!entered)
			return;
		// Recurses depth-first; every entered directory gets exactly one leaveDirectory after all
		// its entries.
		File[] entries = FileHandler.decorate(rootDir).listFiles();
		for (int i = 0; entries != null && i < entries.length; i++) {
			if (entries[i].isDirectory()) {
				walk(entries[i], visitor);
			} else {
				visitor.processFile(entries[i]);
			}
		}
		visitor.leaveDirectory(rootDir);
	}
}
