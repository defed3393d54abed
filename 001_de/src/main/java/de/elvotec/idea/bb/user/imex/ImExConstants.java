package de.elvotec.idea.bb.user.imex;

/**
 * Folders of the user import and export, relative to the share directory
 * ({@link de.elvotec.idea.bb.div.filesystem.FileNames#getShareDir()}).
 */
public final class ImExConstants {

	/**
	 * Private so the class cannot be instantiated; it only holds folder names relative to the
	 * share directory.
	 */
	private ImExConstants() {
		// constants only
	}

	/**
	 * Base folder of the standard (XML) user export; every export writes a folder named by
	 * {@link ImExUtilities#getExportDirectoryName(String, String)} below it, which the standard
	 * import reads again.
	 */
	public static final String XML_EXPORT_BASE_PATH = "userexport";

	/**
	 * Folder from which the CSV user import reads its files.
	 */
	public static final String CSV_EXPORT_BASE_PATH = "usercsvimport";
}
