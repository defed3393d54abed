package de.elvotec.idea.bb.div;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Reads whole files and streams.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Reads the rest of the stream as text; the stream stays open.
	 */
	public static String getSourceCode(InputStream in, String encoding) throws IOException {
		// IOUtils reads to the end but does not close the stream; closing it is up to the caller.
		return IOUtils.toString(in, encoding);
	}

	/**
	 * Reads a file as text.
	 */
	public static String getSourceCode(File file, String encoding) throws IOException {
		// The whole file is read into memory before it is decoded.
		return new String(getSourceCode(file), encoding);
	}

	/**
	 * Reads the bytes of a file.
	 */
	public static byte[] getSourceCode(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Reads a file as text.
	 *
	 * @return the text, null if the file cannot be read
	 */
	public static String getSourceCodeNoEx(File file, String encoding) {
		try {
			return getSourceCode(file, encoding);
		} catch (IOException e) {
			// Any read failure, a missing file included, gives null, and the cause is dropped.
			return null;
		}
	}

	/**
	 * @return whether the path is absolute on this system or starts with a separator
	 */
	public static boolean isAbsolute(String path) {
		// A null path gives false. A leading "/" or "\" counts as absolute on every system.
		return path != null && (new File(path).isAbsolute() || path.startsWith("/") || path.startsWith("\\"));
	}
}
