package de.elvotec.db.access.manager;

import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContext;

/**
 * Holds the extension that creates constraint evaluation contexts for contents.
 */
public final class ConstraintsFilter {
	/**
	 * Volatile, so an extension set by one thread is seen by all callers.
	 */
	private static volatile ConstraintsFilterExtension extension;

	private ConstraintsFilter() {
	}

	public static void setExtension(ConstraintsFilterExtension newExtension) {
		extension = newExtension;
	}

	public static ConstraintsFilterExtension getExtension() {
		return extension;
	}

	/**
	 * @return the evaluation context of the content for the requestor, null without extension
	 */
	public static ConstraintsEvaluationContext createContext(Requestor requestor, StandardContent content) {
		// Read once, so the null check and the call use the same extension even if it is replaced
		// concurrently.
		ConstraintsFilterExtension current = extension;
		return current == null ? null : current.createContext(requestor, content);
	}
}
