package de.elvotec.idea.license;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Knows the licence modules of the product itself. A licence check for an object of a
 * customer may only be passed by OAPI or by a module that is none of these.
 */
public final class LicenseModulUtils {

	/**
	 * Unmodifiable and fixed, so a new module of the product has to be added to this list.
	 */
	private static final Set<String> KNOWN_MODULES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"OAPI", "HTRE", "OTSE", "OTSN", "RMEC", "RMVT", "RPAS", "RPWS", "SAPL", "SEIT")));

	private LicenseModulUtils() {
	}

	/**
	 * @return whether the key names a licence module of the product
	 */
	public static boolean isKnownModule(String moduleKey) {
		// The match is case-sensitive: "rpas" is not a known module, and neither is null.
		return moduleKey != null && KNOWN_MODULES.contains(moduleKey);
	}
}
