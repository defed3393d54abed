package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.license.License;

import java.util.List;

/**
 * Reads the stored licenses. It only hands out what is stored; checking them is the business of
 * the license check.
 */
public class LicenseManager extends BaseManager {
	private volatile String hostAddress;

	public List<License> selectLicenses(DBIdent dbIdent, TransactionHandler tha) {
		return ManagerHelper.select(dbIdent, tha, License.class, null);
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
