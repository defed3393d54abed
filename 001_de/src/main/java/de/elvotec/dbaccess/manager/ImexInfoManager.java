package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DAOHelper;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.staging.ImexInfo;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

/**
 * Stores the infos of import/export runs, found by name (the guid of the run).
 */
public class ImexInfoManager extends BaseManager {

	/**
	 * @return the stored info of the name, null if none
	 */
	public ImexInfo getByName(DBIdent dbIdent, TransactionHandler tha, final String name) {
		return ManagerHelper.selectFirst(dbIdent, tha, ImexInfo.class, new ManagerHelper.Condition<ImexInfo>() {
			public boolean matches(ImexInfo info) {
				// A null name matches no info, so a new one is created for it.
				return name != null && name.equals(info.getName());
			}
		});
	}

	/**
	 * Records a report of a run: the info of the name is created if missing and gets the current
	 * time.
	 *
	 * @return the stored info
	 */
	public ImexInfo setByImexReport(DBIdent dbIdent, TransactionHandler parentHandler, String name, Object report) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			// The lookup and the store run under the same handler.
			ImexInfo info = getByName(dbIdent, tha, name);
			if (info == null) {
				info = (ImexInfo) DAOHelper.newDAO(DAOHelper.getDaoClassId(ImexInfo.class));
				info.setName(name);
			}
			// Set on found infos too, so the time is that of the latest report.
			info.setCreationTime(System.currentTimeMillis());
			info = (ImexInfo) ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, info, 0);
			tha.commitOnCleanup();
			return info;
		}
	}
}
