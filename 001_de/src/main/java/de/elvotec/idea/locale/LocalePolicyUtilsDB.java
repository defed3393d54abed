package de.elvotec.idea.locale;

import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

/**
 * Locale policies kept in the database (project properties).
 */
public final class LocalePolicyUtilsDB {

	/** Project property of the search engine's locale policy: system, any, default or none. */
	public static final String PROPERTY_SEARCHENGINE = "localePolicySearchEngine";

	private LocalePolicyUtilsDB() {
	}

	/**
	 * @return the locale policy with which the project's contents are indexed: the project
	 *         property "localePolicySearchEngine"; "system" or no value gives DEFAULT
	 */
	public static LocalePolicy getSearchEngineLocalePolicy(String projectId, StandardContent content) {
		// A null project id skips the lookup and so gives DEFAULT.
		String value = projectId == null ? null : ProjectPropertyUtils.getAttributeValue(projectId, PROPERTY_SEARCHENGINE);
		// A missing value and "system" both end at DEFAULT, as no constant has the name SYSTEM.
		return EnumHelper.valueOf(LocalePolicy.class, value, LocalePolicy.DEFAULT);
	}
}
