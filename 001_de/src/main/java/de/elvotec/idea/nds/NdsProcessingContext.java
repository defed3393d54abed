package de.elvotec.idea.nds;

import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclarationEntry;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.util.ParameterHandler;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The context of reading or writing users of a directory service: the directory (LDAP alias and
 * connector), the user read and the declared mappings between directory attributes and CIS names.
 * Implemented by {@link NdsProcessingContextImpl}.
 */
public interface NdsProcessingContext {

	/**
	 * May be unset; forceLdapAlias fills in the default directory.
	 */
	String getLdapAlias();

	/**
	 * Sets the LDAP alias of the context to the default directory when it has none.
	 *
	 * @return the alias
	 */
	String forceLdapAlias();

	NdsConnector getNdsConnector();

	NdsUser getNdsUser();

	ParameterHandler getContextParameterHandler();

	/**
	 * @return the directory attribute the CIS name of the scope maps to by default, or null
	 */
	String getLdapAttrStandardMapping(String scope, String name);

	/**
	 * A CIS name may map to several declared entries.
	 */
	List<AttributeDeclarationEntry> getDeclaredMappingNameForLdap(String scope, String cisName);

	/**
	 * The declared entries of all names of the scope at once.
	 */
	Map<String, List<AttributeDeclarationEntry>> getDeclaredMappingNamesForLdap(String scope);

	/**
	 * One array for each declared mapping of the CIS name and value.
	 */
	List<String[]> getDeclaredMappingNameForCis(String scope, String cisName, String cisValue);

	/**
	 * @return true when the values of all scopes are encoded for the directory
	 */
	boolean isToEncodeAllScopes();

	/**
	 * @return the names of the attributes kept encrypted in the directory
	 */
	Collection<String> getEncryptedAttributes();

	/**
	 * The flag decides whether group attributes are consolidated into the user as well.
	 */
	void consolidateGroupInformation(User resultUser, List<String> ldapGroupPaths, boolean doConsolidateGroupAttributes);

	/**
	 * Takes the same group-attribute flag as consolidateGroupInformation.
	 */
	void consolidateRoleInformation(User resultUser, List<String> ldapRolePaths, boolean doConsolidateGroupAttributes);
}
