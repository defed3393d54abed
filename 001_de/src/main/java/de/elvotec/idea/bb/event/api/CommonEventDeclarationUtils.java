package de.elvotec.idea.bb.event.api;

/**
 * Access to the event handling through the extension the database access layer sets at
 * startup.
 */
public final class CommonEventDeclarationUtils {

	/**
	 * Volatile so the extension set at startup is seen by all threads; callers get null before
	 * that.
	 */
	private static volatile EventDeclarationExtension extension;

	private CommonEventDeclarationUtils() {
	}

	public static void setExtension(EventDeclarationExtension anExtension) {
		extension = anExtension;
	}

	/**
	 * @return the extension, null before it is set
	 */
	public static EventDeclarationExtension getExtension() {
		return extension;
	}
}
