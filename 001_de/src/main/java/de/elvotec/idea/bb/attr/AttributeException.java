package de.elvotec.idea.bb.attr;

import de.elvotec.idea.bb.base.IdeaException;

/**
 * An attribute is missing or cannot be read or written (e.g. encrypted or decrypted).
 */
public class AttributeException extends IdeaException {

	private static final long serialVersionUID = 1L;

	/**
	 * Code, message and the detail are passed unchanged to IdeaException.
	 */
	public AttributeException(String aCode, String aMessage) {
		super(aCode, aMessage);
	}

	public AttributeException(String aCode, String aMessage, Throwable aDetail) {
		super(aCode, aMessage, aDetail);
	}
}
