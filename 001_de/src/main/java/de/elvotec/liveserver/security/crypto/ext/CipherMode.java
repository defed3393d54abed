/*
 * Integer codes for a cipher outcome: ERROR -1, NO_CHANGE 0, ENCRYPTED 1, DECRYPTED 2; abstract,
 * so it is not instantiated directly.
 */
package de.elvotec.liveserver.security.crypto.ext;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public abstract class CipherMode {

	public static final int ERROR = -1;
	public static final int NO_CHANGE = 0;
	public static final int ENCRYPTED = 1;
	public static final int DECRYPTED = 2;
	
}
