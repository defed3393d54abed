/*
 * Describes a queued e-mail as a persistent, XML-viewable object: sender, subject, body with its
 * type, connector alias, creation time, failure count, reply-to recipient, and two ordered
 * collections, recipients and attachments. Both collections are exposed only through List-style
 * accessors, never as the list itself.
 */
package de.elvotec.dbaccess.idea.bb.email;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Queued e-mail.
 */
public interface Email extends DAO, XmlViewable
{
	String getFrom();

	void setFrom(String value);

	String getSubject();

	void setSubject(String value);

	String getBody();

	void setBody(String value);

	String getBodyType();

	void setBodyType(String value);

	String getConnectorAlias();

	void setConnectorAlias(String value);

	long getCreationTime();

	void setCreationTime(long value);

	int getNumFailed();

	void setNumFailed(int value);

	Recipient getReplyTo();

	void setReplyTo(Recipient value);

	/**
	 * Recipients and attachments share one accessor pattern: index-based get, set, remove and add,
	 * plus append, size, clear, iterator and remove by element; the two remove overloads differ
	 * only in parameter type.
	 */
	boolean recipientsContains(Recipient value);

	Recipient recipientsGet(int index);

	Recipient recipientsSet(int index, Recipient value);

	Recipient recipientsRemove(int index);

	void recipientsAdd(int index, Recipient value);

	int recipientsSize();

	boolean recipientsIsEmpty();

	void recipientsAdd(Recipient value);

	void recipientsClear();

	Iterator<Recipient> recipientsIterator();

	boolean recipientsRemove(Recipient value);

	boolean attachmentsContains(EmailAttachment value);

	EmailAttachment attachmentsGet(int index);

	EmailAttachment attachmentsSet(int index, EmailAttachment value);

	EmailAttachment attachmentsRemove(int index);

	void attachmentsAdd(int index, EmailAttachment value);

	int attachmentsSize();

	boolean attachmentsIsEmpty();

	void attachmentsAdd(EmailAttachment value);

	void attachmentsClear();

	Iterator<EmailAttachment> attachmentsIterator();

	boolean attachmentsRemove(EmailAttachment value);
}
