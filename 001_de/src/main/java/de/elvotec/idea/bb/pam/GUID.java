package de.elvotec.idea.bb.pam;

import java.io.Serializable;
import java.util.UUID;

/**
 * A globally unique identifier, optionally with a readable prefix ("prefix-uuid").
 */
public final class GUID implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;

	/**
	 * Creates a new identifier.
	 */
	public GUID() {
		this(null);
	}

	/**
	 * Creates a new identifier that starts with the prefix.
	 */
	public GUID(String prefix) {
		String uuid = UUID.randomUUID().toString();
		// Prefix "job" gives "job-" followed by a random UUID. A null or empty prefix gives the
		// bare UUID.
		value = prefix == null || prefix.length() == 0 ? uuid : prefix + "-" + uuid;
	}

	/**
	 * @return a new identifier that starts with the prefix
	 */
	public static GUID generate(String prefix) {
		return new GUID(prefix);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares the whole text, prefix included.
		return obj instanceof GUID && value.equals(((GUID) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
