/*
 * Declares an e-mail attachment's properties as getter and setter pairs: name, an int type, ref,
 * MIME type, project, text content, locale, content id, encoding and raw bytes. It also extends
 * DAO and XmlViewable.
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Attachment of a queued e-mail.
 */
public interface EmailAttachment extends DAO, XmlViewable
{
	String getName();

	void setName(String value);

	int getType();

	void setType(int value);

	String getRef();

	void setRef(String value);

	String getMimeType();

	void setMimeType(String value);

	String getProject();

	void setProject(String value);

	String getContent();

	void setContent(String value);

	String getLocale();

	void setLocale(String value);

	String getContentId();

	void setContentId(String value);

	String getEncoding();

	void setEncoding(String value);

	byte[] getData();

	void setData(byte[] value);
}
