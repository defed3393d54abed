/*
 * Declares the properties of a content group: name, path, alias and description, a parent link
 * with a set of child groups that together form a tree, references to an Attribute of event
 * declarations and a validity Period, and timing, switch and pass settings. Child groups are
 * reached only through contains, size, add, remove, clear and an iterator, never as a whole
 * collection.
 */
package de.elvotec.dbaccess.xmaps.content.group;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import de.elvotec.dbaccess.idea.calendar.Period;
import java.util.Iterator;

/**
 * Content group (directory) of a project with the settings it passes on to its contents.
 */
public interface ContentGroup extends PamObject
{
	String getName();

	void setName(String value);

	/**
	 * ContentGroupImpl returns the path as its bind name.
	 */
	String getPath();

	void setPath(String value);

	String getAlias();

	void setAlias(String value);

	String getDescription();

	void setDescription(String value);

	short getType();

	void setType(short value);

	/**
	 * In ContentGroupImpl, setting a parent also removes this group from the old parent's children
	 * and adds it to the new parent's children.
	 */
	ContentGroup getParent();

	void setParent(ContentGroup value);

	boolean childGroupsContains(ContentGroup value);

	int childGroupsSize();

	boolean childGroupsIsEmpty();

	/**
	 * In ContentGroupImpl, adding a child also takes it out of its previous parent's children and
	 * makes this group its parent.
	 */
	void childGroupsAdd(ContentGroup value);

	void childGroupsClear();

	Iterator<ContentGroup> childGroupsIterator();

	boolean childGroupsRemove(ContentGroup value);

	Attribute getEventDeclarations();

	void setEventDeclarations(Attribute value);

	Period getValidityPeriod();

	void setValidityPeriod(Period value);

	long getLeasingTime();

	void setLeasingTime(long value);

	/**
	 * ContentGroupBao.newContentGroup sets this to System.currentTimeMillis().
	 */
	long getLastUpdateTime();

	void setLastUpdateTime(long value);

	String getLastEditor();

	void setLastEditor(String value);

	boolean getNotApplyInheritedEvents();

	void setNotApplyInheritedEvents(boolean value);

	boolean getFullText();

	void setFullText(boolean value);

	int getSwapType();

	void setSwapType(int value);

	int getArchiveDepth();

	void setArchiveDepth(int value);

	String getDefinitionID();

	void setDefinitionID(String value);

	String getDynamentSecurityName();

	void setDynamentSecurityName(String value);

	boolean getSwtDef();

	void setSwtDef(boolean value);

	boolean getSwtLeas();

	void setSwtLeas(boolean value);

	boolean getSwtApp();

	void setSwtApp(boolean value);

	boolean getSwtArchiveDepth();

	void setSwtArchiveDepth(boolean value);

	boolean getMarker();

	void setMarker(boolean value);

	boolean getPassFullText();

	void setPassFullText(boolean value);

	boolean getPassLeasingTime();

	void setPassLeasingTime(boolean value);

	boolean getPassValidityPeriod();

	void setPassValidityPeriod(boolean value);

	boolean getPassContentDefinition();

	void setPassContentDefinition(boolean value);

	boolean getPassPrepareConstraint4Search();

	void setPassPrepareConstraint4Search(boolean value);

	boolean getPrepareConstraint4Search();

	void setPrepareConstraint4Search(boolean value);

	boolean getDontUseSecurityRule();

	void setDontUseSecurityRule(boolean value);
}
