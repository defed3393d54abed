package de.elvotec.liveserver.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;

/**
 * File helpers: directory listings that are never null, and file checksums.
 */
public final class FileHandler {

	/**
	 * Size, time of the last change and checksum of a file.
	 */
	public static final class FileInfo {
		private final long lastModified;
		private final long size;
		private final long hash;

		/**
		 * Package-private: FileInfo values come from calcFileInfo only.
		 */
		FileInfo(long lastModified, long size, long hash) {
			this.lastModified = lastModified;
			this.size = size;
			this.hash = hash;
		}

		public long getLastModified() {
			return lastModified;
		}

		public long getSize() {
			return size;
		}

		public long getHash() {
			return hash;
		}
	}

	/**
	 * A file whose listings are empty arrays instead of null (for a missing or unreadable
	 * directory).
	 */
	private static final class SafeFile extends File {
		/**
		 * File listings are null for a missing, unreadable or non-directory path; each override
		 * turns that into an empty array, so callers can loop without a null check.
		 */
		private static final long serialVersionUID = 1L;

		SafeFile(String path) {
			super(path);
		}

		@Override
		public String[] list() {
			String[] result = super.list();
			return result == null ? new String[0] : result;
		}

		@Override
		public String[] list(FilenameFilter filter) {
			String[] result = super.list(filter);
			return result == null ? new String[0] : result;
		}

		@Override
		public File[] listFiles() {
			File[] result = super.listFiles();
			return result == null ? new File[0] : result;
		}

		@Override
		public File[] listFiles(FileFilter filter) {
			File[] result = super.listFiles(filter);
			return result == null ? new File[0] : result;
		}

		@Override
		public File[] listFiles(FilenameFilter filter) {
			File[] result = super.listFiles(filter);
			return result == null ? new File[0] : result;
		}
	}

	private FileHandler() {
	}

	/**
	 * @return the file, with listings that are never null
	 */
	public static File decorate(File file) {
		// A SafeFile is returned as it is, so decorating twice makes no second wrapper. The path
		// is kept as given, relative or absolute.
		return file instanceof SafeFile ? file : new SafeFile(file.getPath());
	}

	/**
	 * @return the file of the path, with listings that are never null
	 */
	public static File decorate(String path) {
		return new SafeFile(path);
	}

	/**
	 * @return the CRC-32 of the file's content, or -1 if it cannot be read
	 */
	public static long buildHashcode(File file) {
		// CRC-32 values lie in 0 to 4294967295, so the -1 of a failed read never equals a real
		// checksum.
		CRC32 crc = new CRC32();
		try (InputStream in = Files.newInputStream(file.toPath())) {
			byte[] buffer = new byte[8192];
			int count;
			// read returns -1 at the end of the stream. With a non-empty buffer it never returns
			// 0, so the loop ends only at the end.
			while ((count = in.read(buffer)) > 0) {
				crc.update(buffer, 0, count);
			}
			return crc.getValue();
		} catch (IOException ex) {
			return -1L;
		}
	}

	/**
	 * @return the CRC-32 of the content of the file of the path, or -1 if it cannot be read
	 */
	public static long buildHashcode(String path) {
		return buildHashcode(new File(path));
	}

	public static FileInfo calcFileInfo(File file) {
		// The three values are read one after another, so a file that changes in between can give
		// a size and hash that don't match.
		return new FileInfo(file.lastModified(), file.length(), buildHashcode(file));
	}
}
