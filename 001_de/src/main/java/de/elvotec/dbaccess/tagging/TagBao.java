package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.liveserver.tagging.TaggingConstants.TagType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Business logic of {@link Tag}. The type of a tag is stored as the ordinal of its
 * {@link TagType}.
 */
public class TagBao extends BAOBase
{
	public Tag newTag(TagType type)
	{
		Tag result = new TagImpl();
		setType(result, type);
		result.setLastChange(System.currentTimeMillis());
		return result;
	}

	/**
	 * A stored index outside the TagType range yields null.
	 */
	public TagType getType(Tag dao)
	{
		TagType[] types = TagType.values();
		int index = dao.getType();
		return index >= 0 && index < types.length ? types[index] : null;
	}

	public void setType(Tag dao, TagType type)
	{
		// Null is stored as 0, the same as the first constant, so it reads back as the first
		// TagType.
		dao.setType(type == null ? 0 : type.ordinal());
	}

	/**
	 * @return the tags grouped under a rubric tag
	 */
	public Iterable<Tag> rubrics(Tag dao)
	{
		// The rubrics are copied into a new list, so later changes to the tag's rubrics do not
		// show in the result.
		List<Tag> result = new ArrayList<Tag>();
		Iterator<Tag> iter = dao.rubricsIterator();
		while (iter.hasNext())
		{
			result.add(iter.next());
		}
		return result;
	}
}
