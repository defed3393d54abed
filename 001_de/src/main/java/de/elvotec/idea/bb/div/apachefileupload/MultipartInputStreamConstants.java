package de.elvotec.idea.bb.div.apachefileupload;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Holds only int constants for parse modes; being abstract with a private constructor, it can be
 * neither instantiated nor subclassed.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class MultipartInputStreamConstants {
	/**
	 * Private constructor so that this class is never instantiated.
	 */
	private MultipartInputStreamConstants() {
		// do nothing
	}

	/**
	 * Parse mode: parse the whole input.
	 */
	public static final int PARSE_FULL = 0;

	/**
	 * Parse mode: parse up to the next attachment.
	 */
	public static final int PARSE_TO_NEXT_ATTACHMENT = 1;

	/**
	 * Parse mode: parse the next attachment.
	 */
	public static final int PARSE_NEXT_ATTACHMENT = 2;

	/**
	 * Parse mode: parse the next form field.
	 */
	public static final int PARSE_NEXT_FIELD = 3;
}
