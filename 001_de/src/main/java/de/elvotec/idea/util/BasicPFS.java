package de.elvotec.idea.util;

/**
 * Basic constants of the program.
 */
public class BasicPFS {

	/** Separator of paths independent of the platform. */
	public static final String NEUTRAL_FILE_SEPARATOR = "/";

	/** An empty string array. */
	public static final String[] EMPTYSTRINGARRAY = new String[0];

	/** Length of the dynament namespace prefix "rde-dm". */
	public static final int DYNAMENT_NAME_LENGTH = "rde-dm".length();

	/**
	 * Licence modules that an evaluation licence enables. None: an evaluation licence grants
	 * no module beyond those of the installed licence.
	 */
	public static final String[] REDDOT_LICENSE_EVAL_MODULES = new String[0];

	/**
	 * How the credentials of a repository connection are got: fixed in the configuration or from
	 * the session of the user.
	 */
	public enum AuthenticationType {
		/**
		 * STATIC takes the credentials from the configuration, DYNAMIC from the session of the
		 * user.
		 */
		STATIC, DYNAMIC
	}

	/**
	 * Holds only constants. It is protected so subclasses can add their own.
	 */
	protected BasicPFS() {
	}
}
