package de.elvotec.idea.nds;

import de.elvotec.dbaccess.idea.bb.attr.Attributes;

import java.util.List;

/**
 * A user as read from (or written to) a directory service: its values by scope and name, its
 * groups and roles. Implemented by {@link NdsUserImpl}.
 */
public interface NdsUser {

	/**
	 * @return the value of the CIS name in the scope, mapped to the directory attribute the
	 *         context declares, or null
	 */
	String getValue(NdsProcessingContext ndsContext, String scope, String name);

	/**
	 * Adds the name/value pair of the scope, its name mapped for the directory.
	 *
	 * @return true if the pair was added
	 */
	boolean addPair(NdsProcessingContext ndsContext, String scope, String name, String value);

	/**
	 * Puts the values of the user in the scope into the attributes.
	 *
	 * @return true if an attribute was set
	 */
	boolean setUserAttributes(NdsProcessingContext context, Attributes attrs, String scope);

	/**
	 * Group entries are paths in the directory.
	 */
	List<String> getGroupPaths(NdsProcessingContext ndsContext);

	/**
	 * Role entries are names, not paths as for groups.
	 */
	List<String> getRoleNames(NdsProcessingContext ndsContext);
}
