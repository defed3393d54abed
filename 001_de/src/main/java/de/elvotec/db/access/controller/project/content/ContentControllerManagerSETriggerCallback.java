package de.elvotec.db.access.controller.project.content;

/**
 * Holds the extension that updates the search engine after content changes.
 */
public final class ContentControllerManagerSETriggerCallback {
	/**
	 * Null until set; the controller then skips search engine updates.
	 */
	private static volatile ContentControllerManagerExtension extension;

	private ContentControllerManagerSETriggerCallback() {
	}

	public static void setExtension(ContentControllerManagerExtension newExtension) {
		extension = newExtension;
	}

	public static ContentControllerManagerExtension getExtension() {
		return extension;
	}
}
