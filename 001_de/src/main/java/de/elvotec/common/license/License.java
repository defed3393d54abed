package de.elvotec.common.license;

import de.elvotec.common.util.DSInetAddress;

import java.io.Serializable;

/**
 * A licence of one module, as stored (an encoded licence string). The licence string's format
 * and its check are not part of this code base: {@link #decode()} verifies nothing, so a licence
 * is never valid here and no module is enabled by it.
 */
public class License implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String licenseString;
	/**
	 * module and name stay "" since nothing here sets them.
	 */
	private String module = "";
	private String name = "";
	private long lastValidMillis;
	private boolean verified;

	/**
	 * @param licenseString the encoded licence
	 */
	public License(String licenseString) {
		// A null string is stored as "", so the stored string is never null.
		this.licenseString = licenseString == null ? "" : licenseString;
	}

	/**
	 * Reads the licence string. No verification of the encoded licence is available, so the
	 * licence stays unverified.
	 */
	public void decode() {
		verified = false;
	}

	/**
	 * @return true only for a verified licence of this server that has not expired; since no
	 *         licence can be verified here, always false
	 */
	public boolean isValid(DSInetAddress serverAddress) {
		// lastValidMillis is never set and stays 0, a time long past, and verified stays false;
		// either alone makes this false.
		return verified && serverAddress != null && System.currentTimeMillis() <= lastValidMillis;
	}

	public String getModule() {
		return module;
	}

	public String getName() {
		return name;
	}

	public long getLastValidMillis() {
		return lastValidMillis;
	}

	/**
	 * @return the licence string as stored (still encoded)
	 */
	public String getObfuscatedLicenseString() {
		return licenseString;
	}
}
