/*
 * Creates content groups and offers operations on them. New groups get a fresh guid and the
 * current time as their last update time. Hierarchy building, path setting and identity are handed
 * to the ContentGroupExtension given through setExtension, and the remaining methods read or write
 * a single property of the group. The extension-backed calls, getImportChildsBindname included,
 * need setExtension to have run first, since the field is used without a null check.
 */
package de.elvotec.dbaccess.xmaps.content.group;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.calendar.Period;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link ContentGroup}: the group hierarchy and the settings a group passes on to
 * its contents (the pass flags say which of them are passed on).
 */
public class ContentGroupBao extends BAOBase
{
	private ContentGroupExtension extension;

	public void setExtension(ContentGroupExtension extension)
	{
		this.extension = extension;
	}

	public ContentGroupExtension getExtension()
	{
		return extension;
	}

	/**
	 * Name, path and parent stay unset, so the new group belongs to no tree and its bind name, the
	 * path, is null.
	 */
	public ContentGroup newContentGroup()
	{
		ContentGroup result = new ContentGroupImpl();
		BAO.PamObject().setNewGuid(result);
		result.setLastUpdateTime(System.currentTimeMillis());
		return result;
	}

	/**
	 * Name and description are stored as given, null included; the path is left to setPath.
	 */
	public ContentGroup newContentGroup(String name, String description)
	{
		ContentGroup result = newContentGroup();
		result.setName(name);
		result.setDescription(description);
		return result;
	}

	/**
	 * @return the group at the end of the path with all groups above it (not stored)
	 */
	public ContentGroup newContentGroupHierarchy(String fullPath)
	{
		return extension.newContentGroupHierarchy(fullPath);
	}

	/**
	 * Goes through the extension instead of dao.setPath, so the extension decides how the path is
	 * stored.
	 */
	public void setPath(ContentGroup dao, String path)
	{
		extension.setPath(dao, path);
	}

	public String getIdentity(ContentGroup dao)
	{
		return extension.getIdentity(dao);
	}

	/**
	 * @return the bind name of the list of child references kept while the group is imported
	 */
	public String getImportChildsBindname(ContentGroup dao)
	{
		// For a group whose identity is "a/b" the result is "import-childs:a/b"; a null identity
		// gives "import-childs:null".
		return "import-childs:" + getIdentity(dao);
	}

	/**
	 * Copies the children into a new list first, so the iterator is a snapshot: the children of
	 * dao may change while it is walked, and remove on the returned iterator only alters the copy.
	 */
	public Iterator<ContentGroup> childGroupIterator(ContentGroup dao)
	{
		List<ContentGroup> result = new ArrayList<ContentGroup>();
		Iterator<ContentGroup> iter = dao.childGroupsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result.iterator();
	}

	public void setEventDeclarations(ContentGroup dao, Attribute declarations)
	{
		dao.setEventDeclarations(declarations);
	}

	public void setNotApplyInheritedEvents(ContentGroup dao, boolean value)
	{
		dao.setNotApplyInheritedEvents(value);
	}

	public void setDynamentSecurityName(ContentGroup dao, String value)
	{
		dao.setDynamentSecurityName(value);
	}

	public boolean isDontUseSecurityRule(ContentGroup dao)
	{
		return dao.getDontUseSecurityRule();
	}

	public void setDontUseSecurityRule(ContentGroup dao, boolean value)
	{
		dao.setDontUseSecurityRule(value);
	}

	/**
	 * Reads the group's definitionID property under the content definition name used by this
	 * class.
	 */
	public String getContentDefinitionID(ContentGroup dao)
	{
		return dao.getDefinitionID();
	}

	public void setContentDefinitionID(ContentGroup dao, String value)
	{
		dao.setDefinitionID(value);
	}

	/**
	 * The pass getters keep the get prefix, while the group's own boolean settings use is, as with
	 * isFullText and getPassFullText.
	 */
	public boolean getPassContentDefinition(ContentGroup dao)
	{
		return dao.getPassContentDefinition();
	}

	public void setPassContentDefinition(ContentGroup dao, boolean value)
	{
		dao.setPassContentDefinition(value);
	}

	public void setLeasingTime(ContentGroup dao, long value)
	{
		dao.setLeasingTime(value);
	}

	public boolean getPassLeasingTime(ContentGroup dao)
	{
		return dao.getPassLeasingTime();
	}

	public void setPassLeasingTime(ContentGroup dao, boolean value)
	{
		dao.setPassLeasingTime(value);
	}

	public Period getValidityPeriod(ContentGroup dao)
	{
		return dao.getValidityPeriod();
	}

	public void setValidityPeriod(ContentGroup dao, Period value)
	{
		dao.setValidityPeriod(value);
	}

	public boolean getPassValidityPeriod(ContentGroup dao)
	{
		return dao.getPassValidityPeriod();
	}

	public void setPassValidityPeriod(ContentGroup dao, boolean value)
	{
		dao.setPassValidityPeriod(value);
	}

	public boolean isFullText(ContentGroup dao)
	{
		return dao.getFullText();
	}

	public void setFullText(ContentGroup dao, boolean value)
	{
		dao.setFullText(value);
	}

	public boolean getPassFullText(ContentGroup dao)
	{
		return dao.getPassFullText();
	}

	public void setPassFullText(ContentGroup dao, boolean value)
	{
		dao.setPassFullText(value);
	}

	public boolean isPrepareConstraint4Search(ContentGroup dao)
	{
		return dao.getPrepareConstraint4Search();
	}

	public void setPrepareConstraint4Search(ContentGroup dao, boolean value)
	{
		dao.setPrepareConstraint4Search(value);
	}

	public boolean getPassPrepareConstraint4Search(ContentGroup dao)
	{
		return dao.getPassPrepareConstraint4Search();
	}

	public void setPassPrepareConstraint4Search(ContentGroup dao, boolean value)
	{
		dao.setPassPrepareConstraint4Search(value);
	}
}
