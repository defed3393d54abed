package de.elvotec.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.elvotec.common.util.DSInetAddress;

import org.junit.jupiter.api.Test;

/**
 * The licence check stays closed: no licence string makes a valid licence.
 */
class LicenseTest {

	@Test
	void noLicenceIsEverValid() {
		License license = LicenseUtils.newInstance("MODULE-XMAPS-0000-FFFF");
		// The licence is decoded before it is checked, and neither a host nor null makes it valid.
		license.decode();
		assertFalse(license.isValid(DSInetAddress.LOCALHOST));
		assertFalse(license.isValid(null));
		// The licence string comes back unchanged.
		assertEquals("MODULE-XMAPS-0000-FFFF", license.getObfuscatedLicenseString());
	}
}
