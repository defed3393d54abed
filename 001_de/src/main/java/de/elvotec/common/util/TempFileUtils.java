package de.elvotec.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files.
 */
public final class TempFileUtils {

	private TempFileUtils() {
	}

	/**
	 * Creates a new empty file in the directory (created if missing; the system's temporary
	 * directory if null). Characters not allowed in file names are replaced in the prefix.
	 */
	public static File createTempFile(String prefix, String suffix, File directory) throws IOException {
		if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("directory not created: " + directory);
		}
		String safePrefix = prefix == null ? "tmp" : prefix.replaceAll("[^A-Za-z0-9._-]", "_");
		// File.createTempFile needs a prefix of at least three characters: "a" is padded to "a__".
		if (safePrefix.length() < 3) {
			safePrefix = safePrefix + "___".substring(safePrefix.length());
		}
		// A null suffix lets createTempFile use ".tmp". An empty suffix stays empty.
		String safeSuffix = suffix == null ? null : (suffix.startsWith(".") || suffix.isEmpty() ? suffix : "." + suffix);
		return File.createTempFile(safePrefix, safeSuffix, directory);
	}
}
