package de.elvotec.common.util;

import java.io.File;

/**
 * File helpers.
 */
public final class FileAccessUtils {

	private FileAccessUtils() {
	}

	/**
	 * @return the file below the directory, the names being the path parts (a part may hold '/')
	 */
	public static File createFile(File directory, String... names) {
		File result = directory;
		for (String name : names) {
			// With a null directory the first name starts a relative path; no names returns the
			// directory itself.
			result = result == null ? new File(name) : new File(result, name);
		}
		return result;
	}

	/**
	 * @return the file below the directory path
	 */
	public static File createFile(String directory, String... names) {
		return createFile(new File(directory), names);
	}
}
