/*
 * Declares a change set's id, comment, creator and creation date; ChangeSetBao sets the date to
 * the current time in milliseconds.
 */
package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * A set of content versions saved together.
 */
public interface ChangeSet extends DAO, XmlViewable
{
	int getId();

	void setId(int value);

	String getComment();

	void setComment(String value);

	String getCreator();

	void setCreator(String value);

	long getCreationDate();

	void setCreationDate(long value);
}
