package de.elvotec.dbaccess.tagging;

import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN of a tag target, used to lock the target while assignments are changed. The id is the
 * colon-joined key of the target (project, owner, guid, variant, type, owner type).
 */
public class TagTargetURN extends URN implements LockURN
{
	private static final long serialVersionUID = 1L;

	/** URN type of tag targets. */
	public static final String TYPE = "tagtarget";

	/**
	 * Only the id differs between tag target URNs; the other parts are fixed.
	 */
	public TagTargetURN(String id)
	{
		super("reddot", TYPE, id);
	}

	@Override
	public LockURN getLockURN()
	{
		// The target is locked under its own URN, not a broader one.
		return this;
	}
}
