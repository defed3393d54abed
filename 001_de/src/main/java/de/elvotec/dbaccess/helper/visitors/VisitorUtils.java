package de.elvotec.dbaccess.helper.visitors;

/**
 * Holds the {@link VisitorExtension} plugged in at start.
 */
public final class VisitorUtils {
	/**
	 * Volatile, so an extension set at start is seen by every thread; null until setExtension is
	 * called.
	 */
	private static volatile VisitorExtension extension;

	private VisitorUtils() {
	}

	public static void setExtension(VisitorExtension newExtension) {
		extension = newExtension;
	}

	public static VisitorExtension getExtension() {
		return extension;
	}
}
