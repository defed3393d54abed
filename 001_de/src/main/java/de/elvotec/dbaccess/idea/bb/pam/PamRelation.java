package de.elvotec.dbaccess.idea.bb.pam;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.idea.bb.user.User;

/**
 * Relation between a parent PAM object and a child user.
 */
public interface PamRelation extends DAO
{
	PamObject getParent();

	void setParent(PamObject value);

	User getChild();

	void setChild(User value);
}
