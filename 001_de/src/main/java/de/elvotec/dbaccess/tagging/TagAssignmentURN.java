package de.elvotec.dbaccess.tagging;

import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN of a tag assignment (tag, uniqueness value and target), used to lock the assignment while it
 * is inserted or deleted.
 */
public class TagAssignmentURN extends URN implements LockURN
{
	private static final long serialVersionUID = 1L;

	/** URN type of tag assignments. */
	public static final String TYPE = "tagassignment";

	/**
	 * The id is used exactly as given. Its format is up to the caller.
	 */
	public TagAssignmentURN(String id)
	{
		super("reddot", TYPE, id);
	}

	@Override
	public LockURN getLockURN()
	{
		// The URN is its own lock key.
		return this;
	}
}
