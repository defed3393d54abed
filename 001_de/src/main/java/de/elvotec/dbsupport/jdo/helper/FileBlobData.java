package de.elvotec.dbsupport.jdo.helper;

import de.elvotec.dbaccess.helper.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Blob data read from a file. When stored, the content of the file is stored.
 */
public class FileBlobData implements BlobData {
	private static final long serialVersionUID = 1L;

	private final File file;

	public FileBlobData(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	public InputStream getStream(Transaction transaction) throws IOException {
		// Each call opens a new file stream that the caller must close.
		return new FileInputStream(file);
	}

	public long getSize() {
		return file.length();
	}

	/**
	 * The file itself is not stored, its content is.
	 */
	protected Object writeReplace() throws ObjectStreamException {
		try {
			// The stream gets a ByteArrayBlobData with the file's bytes instead. The file itself
			// is not needed when reading back, and the result is not a FileBlobData.
			return new ByteArrayBlobData(Files.readAllBytes(file.toPath()));
		} catch (IOException ex) {
			// writeReplace may only throw ObjectStreamException, so a read failure goes out
			// unchecked and stops serialization.
			throw new UncheckedIOException(ex);
		}
	}
}
