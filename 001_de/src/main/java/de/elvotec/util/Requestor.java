package de.elvotec.util;

import de.elvotec.idea.bb.cache.SmallCache;

/**
 * The one on whose behalf a thread works: a session or a service.
 */
public interface Requestor extends java.io.Serializable {

	/**
	 * The kinds of requestors.
	 */
	enum RequestorType {
		UNSPEZIFIED, IDEA, XMAPS, PREVIEW, WS, SID, SINGLE, SERVICE, TEMP;

		/**
		 * @return true for a session of the administration user interface
		 */
		public boolean isIdea() {
			// Only IDEA; PREVIEW and all other types give false.
			return this == IDEA;
		}
	}

	/**
	 * @return the id (of a session, the session id)
	 */
	String getId();

	RequestorType getRequestorType();

	/**
	 * @return the texts of the user interface in the requestor's language
	 */
	de.elvotec.idea.util.i18n.CisResourceBundle getResourceBundle();

	/**
	 * @return the cache of values kept for this requestor
	 */
	SmallCache getCache();
}
