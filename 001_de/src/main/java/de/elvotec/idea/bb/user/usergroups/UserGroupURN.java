package de.elvotec.idea.bb.user.usergroups;

import de.elvotec.api.common.user.CoaUserGroup;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.urn.api.LockURN;
import de.elvotec.liveserver.urn.api.URN;

/**
 * URN identifying a user group by its path.
 * 
 * @revision $Revision: 1.7 $
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class UserGroupURN extends URN implements LockURN {


	/**
	 * Fixed so serialized group URNs stay readable as long as the class shape is compatible.
	 */
	private static final long serialVersionUID = 4687381342629499972L;

	/** Static constant urn type */
	public static final String TYPE = "usergroup";

	public UserGroupURN(String id) {
		// The group path is the id.
		super("reddot", TYPE, id);
	}

	public UserGroupURN(UserGroup group) {
		this(group.getPath());
	}

	public UserGroupURN(CoaUserGroup coaGroup) {
		// Relies on the CoaUserGroup object also being a UserGroup; any other type throws
		// ClassCastException.
		this((UserGroup) coaGroup);
	}

	public UserGroupURN(URN urn) {
		super(urn.getNid(), urn.getType(), urn.getId());
	}

	/**
	 * Constructs UserGroupURN from urn in string form
	 * 
	 * @param userUrnAsString urn in string form
	 * 
	 * @return created urn
	 */
	public static UserGroupURN fromString(String userUrnAsString) {
		String[] parts = userUrnAsString.split(":");
		assertUrnStringParts(parts);
		// The fourth part holds the hex-encoded group path.
		return new UserGroupURN(BasicStringTool.decodeFromHexHex(parts[3]));
	}

	public LockURN getLockURN() {
		return this;
	}
}
