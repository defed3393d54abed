package de.elvotec.dbaccess.manager;

import de.elvotec.common.license.LicenseUtils;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.license.License;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the stored licenses. It only hands out what is stored; checking them is the business of
 * the license check.
 */
public class LicenseManager extends BaseManager {
	/**
	 * volatile, so a value set by one thread is seen by others without locking.
	 */
	private volatile String hostAddress;

	/**
	 * @return the licences of the stored licence records, decoded; whether one is valid is left to
	 *         {@link de.elvotec.common.license.License#isValid}
	 */
	public List<de.elvotec.common.license.License> selectLicenses(DBIdent dbIdent, TransactionHandler tha) {
		List<de.elvotec.common.license.License> result = new ArrayList<de.elvotec.common.license.License>();
		for (License stored : selectLicenseRecords(dbIdent, tha)) {
			de.elvotec.common.license.License license = LicenseUtils.newInstance(stored.getLicenseString());
			// Each record is decoded here, so callers get licenses ready for isValid.
			license.decode();
			result.add(license);
		}
		return result;
	}

	/**
	 * @return the stored licence records, empty when no persistent class for them is registered
	 *         (then none can be stored)
	 */
	public List<License> selectLicenseRecords(DBIdent dbIdent, TransactionHandler tha) {
		// besides the registered classes implementing it, the list always names the interface itself
		if (DAOHelper.getAssignableClassNames(License.class).size() > 1) {
			// A null condition selects all records.
			return ManagerHelper.select(dbIdent, tha, License.class, null);
		}
		return new ArrayList<License>();
	}

	/**
	 * @param hostAddress the address of this server, as the license check sees it
	 */
	public void setHostAddress(String hostAddress) {
		this.hostAddress = hostAddress;
	}

	public String getHostAddress() {
		return hostAddress;
	}
}
