package de.elvotec.db.access.manager.project.content;

/**
 * The content manager handed out by the manager factory; holds the extension plugged in at start.
 */
public class ContentManagerImpl extends ContentManager {
	/**
	 * Static and volatile, so an extension set at start is seen by every instance and every
	 * thread; it is null until set.
	 */
	private static volatile ContentManagerExtension extension;

	public static void setExtension(ContentManagerExtension newExtension) {
		extension = newExtension;
	}

	public static ContentManagerExtension getExtension() {
		return extension;
	}
}
