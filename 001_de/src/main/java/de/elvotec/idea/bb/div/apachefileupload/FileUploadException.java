package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

/**
 * <p>Signals a failure while processing a file upload.</p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileUploadException extends Exception {

	/**
	 * Fixed so serialised instances stay compatible while the class shape is unchanged.
	 */
	private static final long serialVersionUID = 6401814161503022623L;

	/**
	 * Constructs a FileUploadException with no detail message.
	 */
	public FileUploadException() {
		// No cause-carrying constructor exists, so callers can only pass a message.
		super();
	} // end public FileUploadException()

	/**
	 * Constructs a FileUploadException with a specific detail message.
	 *
	 * @param msg The detail message, saved for later retrieval by
	 *            the {@link Throwable#getMessage()} method.
	 */
	public FileUploadException(String msg) {
		super(msg);
	} // end public FileUploadException(String)

} // end public class FileUploadException
