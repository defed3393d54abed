/*
 * Wraps a file that unbind deletes, with deletion at JVM exit when the delete fails; equality
 * follows the file, so an equal resource bound twice to one key is kept once.
 */
package de.elvotec.util.bind;

import java.io.File;

/**
 * A temporary file that is deleted when its key is unbound.
 */
public class FileResource implements ResourceBindable {

	private final File file;

	public FileResource(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public void unbind() {
		if (file != null && file.exists() && !file.delete()) {
			file.deleteOnExit();
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FileResource && java.util.Objects.equals(((FileResource) obj).file, file);
	}

	@Override
	public int hashCode() {
		return file == null ? 0 : file.hashCode();
	}
}
