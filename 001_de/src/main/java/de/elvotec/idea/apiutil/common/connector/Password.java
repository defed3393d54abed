/*
 * Holds a password as a stored string together with the system key it is encrypted with, where
 * NO_SYSTEM_KEY marks the string as plain text. Decryption goes through the CipherManager from
 * CipherManagerFactory only when a key is set. getDecryptedPassword wraps that call and turns a
 * CipherException into a logged null. Fields are final, and equality uses both of them.
 */
package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class Password implements CommonPassword {
	private static final Logger securityLogger = LoggerFactory.getLogger(LoggerConstants.SECURITY);

	public static final int NO_SYSTEM_KEY = -1;

	private final String encrypted;
	private final int systemKey;

	public Password(final Attribute attr) {
		// A null attribute yields an empty plain-text password, the same as the no-argument
		// constructor.
		encrypted = attr == null ? "" : BAO.Attribute().getPureAttributeValue(attr);
		systemKey = attr == null ? NO_SYSTEM_KEY : attr.getEncryption();
	}

	public Password() {
		this("", NO_SYSTEM_KEY);
	}

	public Password(final String encrypted, final int systemKey) {
		this.encrypted = encrypted;
		this.systemKey = systemKey;
	}

	public int getSystemKey() {
		return systemKey;
	}

	public String getEncrypted() {
		return encrypted;
	}

	/**
	 * Writes the password into the given attribute as a password value.
	 */
	public void toAttribute(final Attribute child) {
		child.setPasswordFlag(true);
		child.setEncryption(systemKey);
		child.valuesClear();
		// The value is built from the decrypted text together with the key, after the password
		// flag and encryption are set and the old values are cleared; if decryption fails, it is
		// built from null.
		child.valuesAdd(BAO.AttributeValue().newAttributeValue(getDecryptedPassword(), systemKey));
	}

	public String getDecryptedPassword() {
		String result = null;

		try {
			result = getDecryptedPasswordEx();
		} catch (CipherException e) {
			securityLogger.error("!!!!! Systemkey must be unlocked can not use encrypted passwords if the systemkey is locked");
			e.printStackTrace(Console.ignore);
		}
		return result;
	}

	public String getDecryptedPasswordEx() throws CipherException {
		String result;
		// With NO_SYSTEM_KEY the stored string is returned as is, without touching the cipher
		// manager.
		if (systemKey == NO_SYSTEM_KEY) {
			result = encrypted;
		} else {
			final CipherManager manager = CipherManagerFactory.getCipherManager();
			result = manager.decrypt(encrypted);
		}

		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (encrypted == null ? 0 : encrypted.hashCode());
		// Example: a null string with NO_SYSTEM_KEY gives 31*1+0 = 31, then 31*31-1 = 960.
		result = prime * result + systemKey;
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison, so a subclass instance never equals a Password.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Password other = (Password) obj;
		if (encrypted == null) {
			if (other.encrypted != null) {
				return false;
			}
		} else if (!encrypted.equals(other.encrypted)) {
			return false;
		}
		if (systemKey != other.systemKey) {
			return false;
		}
		return true;
	}

}
