package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;

/**
 * Access to passwords through the extension the database access layer sets at startup.
 */
public final class CommonPasswordUtils {

	private static volatile PasswordExtension extension;

	private CommonPasswordUtils() {
	}

	public static void setExtension(PasswordExtension anExtension) {
		extension = anExtension;
	}

	/**
	 * @return the password stored in the attribute
	 * @throws IllegalStateException if no extension is set
	 */
	public static CommonPassword newInstance(Attribute attribute) {
		// Read once into a local, so that a concurrent setExtension(null) cannot empty the field
		// between the check and the call.
		PasswordExtension current = extension;
		if (current == null) {
			throw new IllegalStateException("no PasswordExtension set");
		}
		return current.newInstance(attribute);
	}
}
