/*
 * Properties of a persisted object that tags are assigned to: project, owner, guid, variant, type,
 * int owner type and a deleted flag, each as a get/set pair.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Object that tags are assigned to.
 */
public interface TagTarget extends DAO, XmlViewable
{
	/**
	 * TagTargetBao sets project, owner, guid and variant back to null when they hold the "#null"
	 * marker.
	 */
	String getProject();

	void setProject(String value);

	String getOwner();

	void setOwner(String value);

	String getGuid();

	void setGuid(String value);

	String getVariant();

	void setVariant(String value);

	String getType();

	void setType(String value);

	int getOwnerType();

	void setOwnerType(int value);

	boolean getTargetDeleted();

	void setTargetDeleted(boolean value);
}
