package de.elvotec.common.license;

/**
 * Creates licence objects.
 */
public final class LicenseUtils {

	private LicenseUtils() {
	}

	/**
	 * @return the licence of the (encoded) licence string, not yet decoded
	 */
	public static License newInstance(String licenseString) {
		// decode has not run on the returned licence.
		return new License(licenseString);
	}
}
