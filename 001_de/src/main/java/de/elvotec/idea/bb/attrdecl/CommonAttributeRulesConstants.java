package de.elvotec.idea.bb.attrdecl;

/**
 * Constants shared by the attribute declaration rules.
 */
public interface CommonAttributeRulesConstants {

	/**
	 * The kinds of mapping rules an attribute declaration holds; the key is the property name of
	 * the rule entries.
	 */
	enum RuleType {
		/** mapping of a user attribute to an attribute of a directory service */
		NDS_ATTRIBUTE("nds-attribute-mapping"),
		/** mapping of a user field to an attribute of a directory service */
		NDS_FIELD("nds-field-mapping"),
		/** the fields of the search engine */
		SEARCHENGINE("searchengine-mapping");

		/**
		 * LDAPPROPERTYNAMES is built from the keys of NDS_ATTRIBUTE and NDS_FIELD, so changing one
		 * of those keys changes it too.
		 */
		private final String key;

		RuleType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}
}
