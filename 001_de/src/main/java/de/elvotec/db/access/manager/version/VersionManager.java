/*
 * Holds the URN service set at start and reads the stored versions whose URN text equals the given
 * one, ordered by version number. Matching runs in memory on each candidate, so versions without a
 * URN, and a null argument, match nothing.
 */
package de.elvotec.db.access.manager.version;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.liveserver.urn.api.URNService;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the stored versions of resources.
 */
public final class VersionManager {
	private static volatile URNService urnService;

	private VersionManager() {
	}

	public static void setUrnService(URNService service) {
		urnService = service;
	}

	public static URNService getUrnService() {
		return urnService;
	}

	/**
	 * @return the versions of the resource of the URN, by ascending version number
	 */
	public static List<Version> selectVersions(DBIdent dbIdent, TransactionHandler tha, final String urn) {
		List<Version> result = ManagerHelper.select(dbIdent, tha, Version.class, new ManagerHelper.Condition<Version>() {
			public boolean matches(Version version) {
				return version.getUrn() != null && urn != null && urn.equals(version.getUrn().getUrn());
			}
		});
		Collections.sort(result, new Comparator<Version>() {
			public int compare(Version v1, Version v2) {
				// Integer.compare cannot overflow; equal numbers keep the order select returned,
				// as Collections.sort is stable.
				return Integer.compare(v1.getVersionNumber(), v2.getVersionNumber());
			}
		});
		return result;
	}
}
