package de.elvotec.db.access.controller.project.content;

/**
 * Holds the extension that sends the notifications (tasks) after content changes.
 */
public final class ContentControllerManagerTaskCallback {
	/**
	 * Null until set; the volatile field makes a set value visible to all threads.
	 */
	private static volatile ContentControllerManagerExtension extension;

	private ContentControllerManagerTaskCallback() {
	}

	public static void setExtension(ContentControllerManagerExtension newExtension) {
		extension = newExtension;
	}

	public static ContentControllerManagerExtension getExtension() {
		return extension;
	}
}
