package de.elvotec.dbaccess.helper.imex;

/**
 * Raised when the XML of an exported object can not be transformed to the current model version.
 */
public class DaoImportXmlTransformerException extends RuntimeException {
	/**
	 * Extends RuntimeException, so callers of transform need not catch it, and it passes unwrapped
	 * through a chain.
	 */
	private static final long serialVersionUID = 1L;

	public DaoImportXmlTransformerException(String message) {
		super(message);
	}

	public DaoImportXmlTransformerException(String message, Throwable cause) {
		super(message, cause);
	}

	public DaoImportXmlTransformerException(Throwable cause) {
		super(cause);
	}
}
