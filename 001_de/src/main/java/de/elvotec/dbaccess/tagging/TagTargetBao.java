package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.BAOBase;
import de.elvotec.liveserver.tagging.TaggingConstants.TagTargetType;

/**
 * Business logic of {@link TagTarget}. Empty key fields are stored as the marker "#null".
 */
public class TagTargetBao extends BAOBase
{
	/** Stored in place of an empty key field. */
	public static final String DB_NULL = "#null";

	public TagTarget newTagTarget()
	{
		return new TagTargetImpl();
	}

	public TagTargetType getType(TagTarget dao)
	{
		return TagTargetType.get(dao.getType());
	}

	/**
	 * Maps the "#null" markers of the key fields back to null.
	 */
	public void replaceDBNullWithNullValues(TagTarget dao)
	{
		// Only the four string key fields are mapped; type, owner type and the deleted flag are
		// left as read.
		if (DB_NULL.equals(dao.getProject()))
		{
			dao.setProject(null);
		}
		if (DB_NULL.equals(dao.getOwner()))
		{
			dao.setOwner(null);
		}
		if (DB_NULL.equals(dao.getGuid()))
		{
			dao.setGuid(null);
		}
		if (DB_NULL.equals(dao.getVariant()))
		{
			dao.setVariant(null);
		}
	}

	/**
	 * Fields print as held, so a "#null" marker shows until replaceDBNullWithNullValues has run.
	 */
	public String toString(TagTarget dao)
	{
		return "TagTarget[project=" + dao.getProject() + ", owner=" + dao.getOwner() + ", guid=" + dao.getGuid()
				+ ", variant=" + dao.getVariant() + ", type=" + dao.getType() + ", ownerType=" + dao.getOwnerType() + "]";
	}
}
