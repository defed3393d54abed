package de.elvotec.idea.bb.div;

/**
 * The version and build of the program.
 */
public final class BuildProperties {

	private static final String VERSION = "16.0.0";
	/**
	 * The build number begins with VERSION, so keep the two in step.
	 */
	private static final String BUILD_NUMBER = "16.0.0.687";
	private static final String BUILD_DATE = "2016-12-05";

	private BuildProperties() {
	}

	/**
	 * @return the version, e.g. "16.0.0"
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * @return the build number, e.g. "16.0.0.687"
	 */
	public static String getBuildNumber() {
		return BUILD_NUMBER;
	}

	/**
	 * @return the date of the build (yyyy-MM-dd)
	 */
	public static String getBuildDate() {
		return BUILD_DATE;
	}

	/**
	 * @return build number and date for display
	 */
	public static String getBuildString() {
		// The result is the build number, a space, and then the date in parentheses.
		return BUILD_NUMBER + " (" + BUILD_DATE + ")";
	}
}
