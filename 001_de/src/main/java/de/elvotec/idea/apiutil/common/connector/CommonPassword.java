package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.liveserver.security.crypto.api.CipherException;

/**
 * A password stored encrypted (e.g. of a connector).
 */
public interface CommonPassword {

	/**
	 * @return the key the password is encrypted with
	 */
	int getSystemKey();

	/**
	 * getDecryptedPasswordEx reports a failed decryption as a CipherException, where
	 * getDecryptedPassword returns null.
	 */
	String getEncrypted();

	/**
	 * Writes the encrypted password into the attribute.
	 */
	void toAttribute(Attribute child);

	/**
	 * @return the password in clear text, null if it cannot be decrypted
	 */
	String getDecryptedPassword();

	/**
	 * @return the password in clear text
	 */
	String getDecryptedPasswordEx() throws CipherException;
}
