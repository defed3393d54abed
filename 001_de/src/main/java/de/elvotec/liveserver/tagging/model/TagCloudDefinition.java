/*
 * Holds the settings of one tag cloud definition and moves them between a parameter handler and an
 * attribute tree under fixed "tagging_*" keys. fromParameterHandler reads every field, and
 * toAttribute writes the same keys back. Predefined tags are stored under a "tagging_tags" node as
 * numbered "item-N" children with a "tag_name" value. fromAttribute is a wrapper that reads an
 * attribute through a USER-source handler. The other members are plain accessors.
 */
package de.elvotec.liveserver.tagging.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants.Source;
import de.elvotec.idea.bb.attr.AttributeParameterHandler;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;

import java.util.HashSet;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TagCloudDefinition
{
	private String definitionId;

	private String tagCloudDescription;

	private boolean active;

	private int maxUnits;

	private String scopeExpression;

	/**
	 * A value of 0 means no time pattern, as hasTimePattern shows; fromParameterHandler stores 0
	 * when it is given no value.
	 */
	private long timePattern;

	private String redundantUserAttributePath;

	private String redundantContentAttributePath;

	private String redundantContentAttributeLocale;

	private boolean userDefinedTags;


	private boolean collectReportingData;


	/**
	 * Stays null until fromParameterHandler or setPredefinedTags runs.
	 */
	private Set<String> predefinedTags;

	public String getDefinitionId()
	{
		return definitionId;
	}

	public void setDefinitionId(String definitionId)
	{
		this.definitionId = definitionId;
	}

	public boolean hasTimePattern()
	{
		return timePattern != 0;
	}

	public long getTimePattern()
	{
		return timePattern;
	}

	/**
	 * The Long argument is unboxed on assignment, so passing null throws a NullPointerException.
	 */
	public void setTimePattern(Long timePattern)
	{
		this.timePattern = timePattern;
	}

	public String getRedundantUserAttributePath()
	{
		return redundantUserAttributePath;
	}

	public void setRedundantUserAttributePath(String redundantUserAttributePath)
	{
		this.redundantUserAttributePath = redundantUserAttributePath;
	}

	public String getRedundantContentAttributePath()
	{
		return redundantContentAttributePath;
	}

	public void setRedundantContentAttributePath(String redundantContentAttributePath)
	{
		this.redundantContentAttributePath = redundantContentAttributePath;
	}

	public String getRedundantContentAttributeLocale()
	{
		return redundantContentAttributeLocale;
	}

	/**
	 * Overwrites every field, so values left from earlier calls or setters are lost.
	 */
	public void fromParameterHandler(ParameterHandler handler)
	{
		this.definitionId = handler.getParameter("tagging_name");
		this.tagCloudDescription = handler.getParameter("tagging_desc");
		this.active = BasicStringTool.isPositive(handler.getParameter("tagging_active"));
		// The second argument is the default passed to the parser: 1 for maxUnits, and 0L for the
		// time pattern below.
		this.maxUnits = BasicStringTool.toInt(handler.getParameter("tagging_maxunits"), 1);
		this.scopeExpression = handler.getParameter("tagging_scopeexp");
		this.timePattern = BasicStringTool.toLong(handler.getParameter("tagging_time"), 0L);
		this.redundantUserAttributePath = handler.getParameter("tagging_user_attr");
		this.redundantContentAttributePath = handler.getParameter("tagging_content_attr");
		this.redundantContentAttributeLocale = handler.getParameter("tagging_content_attr_locale");
		this.userDefinedTags = BasicStringTool.isPositive(handler.getParameter("tagging_user_tags"));
		this.collectReportingData = BasicStringTool.isPositive(handler.getParameter("tagging_reporting"));

		// A fresh set replaces the old one on each call. Tag names that appear twice are stored
		// once.
		predefinedTags = new HashSet<String>();
		for (String child : handler.getChildren("tagging_tags"))
		{
			// Builds the key from the child name plus ".tag_name", the same layout that
			// toAttribute writes.
			String tagName = handler.getParameter(child + "." + "tag_name");
			predefinedTags.add(tagName);
		}
	}

	/**
	 * @deprecated
	 * @param attr the attribute used as source
	 */
	@Deprecated
	public void fromAttribute(Attribute attr)
	{
		fromParameterHandler(new AttributeParameterHandler(attr, Source.USER));
	}

	/**
	 * Creates or updates a tagcloud definition :definitions:<name> subtree.
	 * @param attr the target attribute
	 * @return the given attribute, or a newly created one if it was null.
	 */
	public Attribute toAttribute(Attribute attr)
	{
		// result and attr both refer to the new attribute, which is named after definitionId, so
		// later writes go into it.
		Attribute result = attr;
		if (attr == null)
		{
			result = BAO.Attribute().newAttribute(definitionId);
			attr = result;
		}

		BAO.Attribute().setAttrValue(attr, "tagging_name", definitionId);
		BAO.Attribute().setAttrValue(attr, "tagging_desc", tagCloudDescription);
		// Booleans and numbers are written as their Java string forms, such as "true" and "5".
		BAO.Attribute().setAttrValue(attr, "tagging_active", Boolean.toString(active));
		BAO.Attribute().setAttrValue(attr, "tagging_maxunits", Integer.toString(maxUnits));
		BAO.Attribute().setAttrValue(attr, "tagging_scopeexp", scopeExpression);
		BAO.Attribute().setAttrValue(attr, "tagging_time", Long.toString(timePattern));

		BAO.Attribute().setAttrValue(attr, "tagging_user_attr", redundantUserAttributePath);
		BAO.Attribute().setAttrValue(attr, "tagging_content_attr", redundantContentAttributePath);
		BAO.Attribute().setAttrValue(attr, "tagging_content_attr_locale", redundantContentAttributeLocale);

		BAO.Attribute().setAttrValue(attr, "tagging_user_tags", Boolean.toString(userDefinedTags));
		BAO.Attribute().setAttrValue(attr, "tagging_reporting", Boolean.toString(collectReportingData));

		// Clearing the existing children of the tags node stops tags removed since the last save
		// from staying in the tree.
		Attribute tagsAttr = BAO.Attribute().setAttrValue(attr, "tagging_tags", "");
		tagsAttr.childsClear();

		// Numbering starts at 0 and follows the HashSet iteration order, so "item-0" is not tied
		// to any particular tag between saves.
		int item = 0;
		for (String tag : predefinedTags)
		{
			Attribute tagAttr = BAO.Attribute().setAttrValue(tagsAttr, "item-" + item, "");
			BAO.Attribute().setAttrValue(tagAttr, "tag_name", tag);
			item++;
		}
		return result;
	}

	public String getTagCloudDescription()
	{
		return tagCloudDescription;
	}

	public void setTagCloudDescription(String tagCloudDescription)
	{
		this.tagCloudDescription = tagCloudDescription;
	}

	public boolean getActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean getUserDefinedTags()
	{
		return userDefinedTags;
	}

	public void setUserDefinedTags(boolean userDefinedTags)
	{
		this.userDefinedTags = userDefinedTags;
	}

	/**
	 * Returns the stored set itself, so changes made by the caller change this definition.
	 */
	public Set<String> getPredefinedTags()
	{
		return predefinedTags;
	}

	public void setPredefinedTags(Set<String> predefinedTags)
	{
		this.predefinedTags = predefinedTags;
	}

	public void setTimePattern(long timePattern)
	{
		this.timePattern = timePattern;
	}

	public void setRedundantContentAttributeLocale(String redundantContentAttributeLocale)
	{
		this.redundantContentAttributeLocale = redundantContentAttributeLocale;
	}

	public int getMaxUnits()
	{
		return maxUnits;
	}

	public void setMaxUnits(int maxUnits)
	{
		this.maxUnits = maxUnits;
	}

	public String getScopeExpression()
	{
		return scopeExpression;
	}

	public void setScopeExpression(String scopeExpression)
	{
		this.scopeExpression = scopeExpression;
	}

	public boolean isCollectReportingData()
	{
		return collectReportingData;
	}

	public void setCollectReportingData(boolean collectReportingData)
	{
		this.collectReportingData = collectReportingData;
	}
}
