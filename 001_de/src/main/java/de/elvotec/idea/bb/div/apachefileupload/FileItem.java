package de.elvotec.idea.bb.div.apachefileupload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * One item of a multipart/form-data upload: either a plain form field or an uploaded file.
 * Instances are made by a {@link FileItemFactory}.
 */
public interface FileItem extends Serializable {

	/**
	 * @return a stream to read the content of the item
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * @return the content type given by the client, or null
	 */
	String getContentType();

	/**
	 * @return the file name given by the client (without change), or null for a form field
	 */
	String getName();

	/**
	 * @return true if the content is held in memory, false if it is in a temporary file
	 */
	boolean isInMemory();

	/**
	 * @return the size of the item in bytes
	 */
	long getSize();

	/**
	 * @return the content of the item as byte array
	 */
	byte[] get();

	/**
	 * @param encoding the character encoding to use
	 * @return the content of the item as string, decoded with the given encoding
	 */
	String getString(String encoding) throws UnsupportedEncodingException;

	/**
	 * @return the content of the item as string, decoded with the default encoding
	 */
	String getString();

	/**
	 * Writes the item to a file.
	 *
	 * @param file the file to write to
	 */
	void write(File file) throws Exception;

	/**
	 * Deletes the storage of the item, including a temporary file.
	 */
	void delete();

	/**
	 * @return the name of the form field
	 */
	String getFieldName();

	/**
	 * @param name the name of the form field
	 */
	void setFieldName(String name);

	/**
	 * @return true if this is a plain form field, false for an uploaded file
	 */
	boolean isFormField();

	/**
	 * @param state true for a plain form field, false for an uploaded file
	 */
	void setFormField(boolean state);

	/**
	 * @return a stream to write the content of the item
	 */
	OutputStream getOutputStream() throws IOException;
}
