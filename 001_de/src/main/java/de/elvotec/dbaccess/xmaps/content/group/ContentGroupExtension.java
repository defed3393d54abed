package de.elvotec.dbaccess.xmaps.content.group;

import de.elvotec.dbaccess.helper.DBIdent;

/**
 * Hooks the persistence layer calls back into for content groups. The implementation lives outside the
 * generated model and is registered at start-up through the BAO's setExtension.
 */
public interface ContentGroupExtension
{
	String getTypeStr(ContentGroup dao);

	/**
	 * The identity is part of the bind name used while a group is imported
	 * (ContentGroupBao.getImportChildsBindname).
	 */
	String getIdentity(ContentGroup group);

	/**
	 * Builds the group at the end of the path together with all groups above it.
	 */
	ContentGroup newContentGroupHierarchy(String fullPath);

	void setPath(ContentGroup group, String path);

	boolean getProjectUniquess(DBIdent dbIdent);
}
