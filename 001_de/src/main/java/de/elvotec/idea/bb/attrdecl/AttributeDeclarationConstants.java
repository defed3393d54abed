package de.elvotec.idea.bb.attrdecl;

/**
 * Constants of the attribute declarations.
 */
public interface AttributeDeclarationConstants {

	/** How an attribute declaration is represented: plainly or by the access it maps to. */
	enum RepresentationType {
		/** the declaration itself */
		PLAIN,
		/** the mapping to the user fields (CIS) */
		ACCESS_CIS,
		/** the mapping to a directory service (LDAP) */
		ACCESS_LDAP,
		/** the mapping to the search engine */
		ACCESS_SE
	}

	/** the property names of the mappings to directory services */
	String[] LDAPPROPERTYNAMES = {CommonAttributeRulesConstants.RuleType.NDS_ATTRIBUTE.getKey(),
			CommonAttributeRulesConstants.RuleType.NDS_FIELD.getKey()};
}
