package de.elvotec.idea.bb.user;

import de.elvotec.api.common.user.CoaUser;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.user.CoaUserImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN identifying a user by its login.
 * 
 * @revision $Revision: 1.6 $
 */
@RevisionInfo(revision = "$Revision: 1.6 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserURN extends URN implements LockURN {


	/**
	 * Fixed so serialized user URNs stay readable as long as the class shape is compatible.
	 */
	private static final long serialVersionUID = -7849628266027081260L;

	/** Static constant urn type */
	public static final String TYPE = "user";

	public UserURN(User user) {
		// The login is the id, so two users with the same login map to the same URN and share its
		// lock.
		super("reddot", TYPE, user.getLogin());
	}

	public UserURN(CoaUser user) {
		// Only works for CoaUserImpl instances; any other CoaUser fails the cast with
		// ClassCastException.
		this(((CoaUserImpl) user).getRealUser());
	}

	public UserURN(String userLogin) {
		super("reddot", TYPE, userLogin);
	}

	public UserURN(URN urn) {
		// Copies nid, type and id as they are, without checking that the type is "user".
		super(urn.getNid(), urn.getType(), urn.getId());
	}

	/**
	 * Constructs UserURN from urn in string form
	 * 
	 * @param userUrnAsString urn in string form
	 * 
	 * @return created urn
	 */
	public static URN fromString(String userUrnAsString) {
		// Expects the colon-separated form checked by assertUrnStringParts; the fourth part holds
		// the hex-encoded login and is decoded before use.
		String[] parts = userUrnAsString.split(":");
		assertUrnStringParts(parts);
		return new UserURN(BasicStringTool.decodeFromHexHex(parts[3]));
	}

	public LockURN getLockURN() {
		// A user URN is its own lock key.
		return this;
	}
}
