/*
 * Declares a persistent relation that holds a numeric type, a parent path and child key as
 * strings, and the parent PamObject and child User as object references.
 */
package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Relation between a parent PAM object and a child user.
 */
public interface PamRelation extends DAO, XmlViewable
{
	long getType();

	void setType(long value);

	String getParentPath();

	void setParentPath(String value);

	String getChildKey();

	void setChildKey(String value);

	PamObject getParent();

	void setParent(PamObject value);

	User getChild();

	void setChild(User value);
}
