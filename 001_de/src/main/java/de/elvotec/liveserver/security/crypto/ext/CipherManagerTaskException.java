/*
 * Checked exception for cipher manager task failures, taking a message and optionally a cause.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class CipherManagerTaskException extends Exception {

	private static final long serialVersionUID = 1L;

	public CipherManagerTaskException(String message) {
		super(message);
	}

	public CipherManagerTaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
