package de.elvotec.db.access.manager.project.content.group;

import de.elvotec.dbaccess.xmaps.content.group.ContentGroupExtension;

/**
 * The content group manager handed out by the manager factory; holds the extension plugged in at
 * start.
 */
public class ContentGroupManagerImpl extends ContentGroupManager {
	/**
	 * Static and volatile, so the extension set at start is seen by all threads; it is null until
	 * set.
	 */
	private static volatile ContentGroupExtension extension;

	public static void setExtension(ContentGroupExtension newExtension) {
		extension = newExtension;
	}

	public static ContentGroupExtension getExtension() {
		return extension;
	}
}
