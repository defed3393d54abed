package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.BAOBase;

/**
 * Business logic of {@link TagAssignment}.
 */
public class TagAssignmentBao extends BAOBase
{
	public TagAssignment newTagAssignment()
	{
		// Unlike TagBao.newTag, no property is preset here.
		return new TagAssignmentImpl();
	}
}
