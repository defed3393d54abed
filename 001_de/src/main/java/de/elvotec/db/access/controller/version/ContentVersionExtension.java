package de.elvotec.db.access.controller.version;

/**
 * Supplies the version strategy of contents.
 */
public interface ContentVersionExtension {

	/**
	 * Asked for each version operation; without an extension ContentVersionStrategy is used.
	 */
	VersionStrategy getVersionStrategy();
}
