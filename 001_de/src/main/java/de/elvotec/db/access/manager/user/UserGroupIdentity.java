package de.elvotec.db.access.manager.user;

import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Identifies a user group by path, with the data a group list shows.
 */
public class UserGroupIdentity extends ObjectIdentityImpl<UserGroup> {
	private static final long serialVersionUID = 1L;

	private String name;
	/**
	 * A TreeMap keeps the attribute paths in sorted order.
	 */
	private final Map<String, String[]> attributes = new TreeMap<String, String[]>();

	public UserGroupIdentity(DBIdent dbIdent, String path) {
		super(dbIdent, path);
	}

	/**
	 * @return the identity of a stored group with its name and attribute values
	 */
	public static UserGroupIdentity newInstance(DBIdent dbIdent, UserGroup group) {
		UserGroupIdentity result = new UserGroupIdentity(dbIdent, group.getPath());
		result.setDatabaseId(group.getDatabaseId());
		result.name = group.getName();
		if (group.getAttributes() != null) {
			for (Iterator<Attribute> iter = BAO.Attributes().getChildEnumeration(group.getAttributes(), true); iter.hasNext();) {
				Attribute attr = iter.next();
				String[] values = BAO.Attribute().getValues(attr);
				// Attributes without values are left out of the map.
				if (values != null && values.length > 0) {
					result.attributes.put(BAO.Attribute().getPath(attr), values);
				}
			}
		}
		return result;
	}

	public String getPath() {
		return (String) getKey();
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the number of parent groups (0 for a top group)
	 */
	public int getDepth() {
		// Counts the '.' characters of the path: "a.b.c" gives 2. A null path gives 0.
		String path = getPath();
		int depth = 0;
		for (int i = 0; path != null && i < path.length(); i++) {
			if (path.charAt(i) == '.') {
				depth++;
			}
		}
		return depth;
	}

	/**
	 * @return attribute path to values
	 */
	public Map<String, String[]> getAttributes() {
		// The map itself is returned, so changes made by callers change this identity.
		return attributes;
	}
}
