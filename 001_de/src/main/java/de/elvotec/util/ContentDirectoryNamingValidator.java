package de.elvotec.util;

import java.util.BitSet;

/**
 * Checks names of the content directory against the forbidden characters (set from the
 * settings).
 */
public final class ContentDirectoryNamingValidator {

	private static volatile BitSet forbiddenCharacters = new BitSet();

	private ContentDirectoryNamingValidator() {
	}

	public static void setForbiddenCharacters(BitSet forbidden) {
		// Copied, so later changes to the caller's set have no effect; null forbids nothing.
		forbiddenCharacters = forbidden == null ? new BitSet() : (BitSet) forbidden.clone();
	}

	/**
	 * @return true if the name is not empty and holds no forbidden character and no control
	 *         character
	 */
	public static boolean isValidName(String name) {
		if (name == null || name.trim().isEmpty()) {
			return false;
		}
		// Read once, so one check never mixes an old and a new set.
		BitSet forbidden = forbiddenCharacters;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < ' ' || forbidden.get(c)) {
				return false;
			}
		}
		return true;
	}
}
