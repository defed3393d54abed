package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN of a stored attribute tree, identified by its bind name.
 */
public class AttributeURN extends URN implements LockURN
{
	private static final long serialVersionUID = 1L;

	/** URN type of attributes. */
	public static final String TYPE = "attribute";

	public AttributeURN(String bindName)
	{
		super("reddot", TYPE, bindName);
	}

	/**
	 * The URN serves as its own lock key, so locks on an attribute are keyed by its bind name.
	 */
	@Override
	public LockURN getLockURN()
	{
		return this;
	}
}
