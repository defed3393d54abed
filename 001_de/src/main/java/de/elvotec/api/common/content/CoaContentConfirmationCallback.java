package de.elvotec.api.common.content;

import java.io.Serializable;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Asks for the contents whose constraints are to be checked, one after the other, and gets the
 * result of each check (see CoaContentController.checkCoaContentConstraints).
 */
public interface CoaContentConfirmationCallback {

	/**
	 * @return the next content to check, null when there is none
	 */
	ContentId nextId();

	/**
	 * @param id the content checked
	 * @param result the result of the check, 0 if the content is granted
	 * @param attributes the values of the attributes the id asked for, by attribute name
	 */
	void setResult(ContentId id, int result, Map<String, String[]> attributes);

	/**
	 * A content to check: project, path, locale and locale policy, and the attributes whose values
	 * are wanted with the result.
	 */
	class ContentId implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String project;
		private final String contentPath;
		private final Locale locale;
		private final String localePolicy;
		private final Collection<String> attributes;

		/**
		 * No argument is checked; attributes may be null, as getAttributes says.
		 */
		public ContentId(String project, String contentPath, Locale locale, String localePolicy, Collection<String> attributes) {
			this.project = project;
			this.contentPath = contentPath;
			this.locale = locale;
			this.localePolicy = localePolicy;
			// The collection is kept as passed, so later changes to it show through; serializing
			// works only if it is serializable.
			this.attributes = attributes;
		}

		public String getProject() {
			return project;
		}

		public String getContentPath() {
			return contentPath;
		}

		public Locale getLocale() {
			return locale;
		}

		public String getLocalePolicy() {
			return localePolicy;
		}

		/**
		 * @return the names of the attributes whose values are wanted, may be null
		 */
		public Collection<String> getAttributes() {
			return attributes;
		}
	}
}
