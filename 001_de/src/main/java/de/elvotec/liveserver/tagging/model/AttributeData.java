/*
 * Holds one attribute definition: a full path, a value type and a multivalue flag. The constructor
 * splits the full path once into a source and a path, and every getter then only returns stored
 * values. Nothing can change after construction.
 */
package de.elvotec.liveserver.tagging.model;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants.Source;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributeData
{
	public enum Type
	{
		STRING,
		INTEGER
	}

	private String fullPath;
	private Source source;
	private String path;
	private Type type;
	private boolean multivalue;

	public AttributeData(String path, Type type, boolean multiValue)
	{
		this.fullPath = path;
		this.type = type;
		this.multivalue = multiValue;
		initSourceAndPath();
	}

	/**
	 * Splits the full path at the first ':' into the source prefix and the path.
	 * Without a prefix the source defaults to USER; an empty path becomes null.
	 */
	private void initSourceAndPath()
	{
		source = Source.USER;
		// Only the first ':' counts, so "a:b:c" gives the source text "a" and the path "b:c". With
		// no ':' the whole string is the path.
		int index = fullPath.indexOf(':');
		if (index != -1)
		{
			String sourceStr = fullPath.substring(0, index);
			source = EnumHelper.valueOf(Source.class, sourceStr, Source.USER);
			// If ':' is the last character, path is never assigned and stays null.
			if (index != fullPath.length() - 1)
			{
				path = fullPath.substring(index + 1);
			}
		}
		else
		{
			path = fullPath;
		}

		if (StringUtils.isEmptyString(path))
		{
			path = null;
		}
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public Type getType()
	{
		return type;
	}

	public boolean isMultivalue()
	{
		return multivalue;
	}

	public Source getSource()
	{
		return source;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public String toString()
	{
		return fullPath + ", " + type + ", multivalue=" + multivalue;
	}
}
