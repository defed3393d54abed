package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

/**
 * <p>A factory interface for creating {@link FileItem} instances.</p>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface FileItemFactory {
	/**
	 * Create a new {@link FileItem} instance from the supplied parameters and
	 * any other factory specific configuration.
	 *
	 * @param fieldName   The name of the form field.
	 * @param contentType The content type of the form field.
	 * @param isFormField <code>true</code> if this is a plain form field;
	 *                    <code>false</code> otherwise.
	 * @param fileName    The name of the uploaded file, if any, as supplied
	 *                    by the browser or other client.
	 *
	 * @return The newly created file item.
	 */
	FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName);
}
