package de.elvotec.dbaccess.fattr;

import de.elvotec.dbaccess.tagging.TagAssignment;

/**
 * Index row holding the statistics of a tag assignment.
 */
public interface TagAssignmentStatistics extends FAttrTarget
{
	/**
	 * The tag assignment whose statistics this row holds; may be null.
	 */
	TagAssignment getTagAssignment();

	void setTagAssignment(TagAssignment value);
}
