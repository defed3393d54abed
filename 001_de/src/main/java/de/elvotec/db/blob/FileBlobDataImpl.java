package de.elvotec.db.blob;

import java.io.File;

/**
 * Blob data read from a file; when stored, the content of the file is stored.
 */
public class FileBlobDataImpl extends de.elvotec.dbsupport.jdo.helper.FileBlobData {
	private static final long serialVersionUID = 1L;

	public FileBlobDataImpl(File file) {
		// The file is passed to the base class unchanged.
		super(file);
	}
}
