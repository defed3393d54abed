package de.elvotec.idea.bb.div;

/**
 * The versions of the formats the program writes.
 */
public final class BuildNumber {

	/** the version written into export files */
	private static final String VERSION_OF_EXPORT = "16.0";

	/** the model version of generated database files (see DaoImportXmlTransformerRegistry) */
	private static final String VERSION_OF_GENERATED_DB_FILES = "4.0";

	private BuildNumber() {
	}

	/**
	 * Every export file written from now on records this value.
	 */
	public static String getVERSION_OF_EXPORT() {
		return VERSION_OF_EXPORT;
	}

	public static String getVERSION_OF_GENERATED_DB_FILES() {
		return VERSION_OF_GENERATED_DB_FILES;
	}
}
