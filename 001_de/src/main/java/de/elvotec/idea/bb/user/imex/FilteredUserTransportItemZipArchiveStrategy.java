/*
 * Exports the users that a stored user query selects into a transport package, and hands imports
 * back to the filtered user item. exportItem writes this item's metadata under the entry prefix
 * taken from the context. It then pages through the matching users twenty at a time and reads each
 * user in its own transaction. Each user that passes the filter is exported as a newly built user
 * item under its own subfolder. The shared TransportItemContext carries the output handler, the
 * prefix and the current user, and the process info's stop flag is checked before each user and
 * each page.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemFactory;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;

@RevisionInfo(revision = "$Revision: 68096 $",
		name = "$Name: 16.0.0.687_201612052302 $")
public class FilteredUserTransportItemZipArchiveStrategy implements
		TransportItemStrategy {

	/**
	 * Every exception caught in this class is written here at warn level and is not rethrown.
	 */
	private static final Logger transport_packagesLogger = LoggerFactory
			.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

	public void exportItem(Session session, TransportItem transportItem,
			TransportItemContext context) {

		FilteredUserTransportItem userTP = (FilteredUserTransportItem) transportItem;

		// For a prefix of "pkg/", the metadata goes under "pkg/", and a user with login alice goes
		// under "pkg/subitems/user/item-alice/".
		String pkgEntryPrefix = (String) context
				.get("rde.trpackage.entryPrefix");

		FilteredUserTransportItemDialogHelper dialogHelper = (FilteredUserTransportItemDialogHelper) userTP
				.getDialogHelper();
		UserQuery userQuery = dialogHelper
				.getUserQuery(userTP.getMetadata());

		try {

			OutputHandler outputHandler = context.getOutHandler();
			String key = context.getProcessInfoKey();
			ProcessInfo processInfo = session.forceProcessKey(key);

			UserTransportPackageImExHelper.writeItemMetadata(transportItem,
					outputHandler, pkgEntryPrefix);

			pkgEntryPrefix += "subitems/";

			UserManager um = ManagerFactory
					.getUserManager();
			Page<UserIdentity> page;
			// A filter type of 1 lists users with the user filter, and any other value lists them
			// by group relation with the relation filter.
			if (1 == userQuery.getFilterType()) {
				Filter userFilter = userQuery.getUserDbFilter();
				page = um.list(DBIdent.RDEUSER, null, userFilter,
						20, null);
			} else {
				Filter userFilter = userQuery.getPamRelationDbFilter();
				page = um.listByGroup(DBIdent.RDEUSER, null, userFilter,
						20, null);
			}

			de.elvotec.dbaccess.manager.UserManager rdeUM = ManagerService
					.getUserManager();

			boolean more = true;
			while (more) {
				// more is decided before the page is processed, so the last page is still exported
				// when moreDown is false.
				more = page.moreDown() && !processInfo.getShallStop();
				for (UserIdentity uid : page) {
					if (processInfo.getShallStop()) {
						break;
					}
					try {
						// Each user gets its own transaction handler, which try-with-resources
						// closes, so a failing read or export only skips that user.
						try (TransactionHandler tha = TransactionHandlerUtils
								.newTransactionHandler(DBIdent.RDEUSER)) {
							tha.beginIfFirst();
							User user = um.read(tha, (ObjectIdentityImpl) uid,
									null);
							rdeUM.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha,
									user);
							if (rdeUM.userFitsFilter(user, userQuery, true)) {
								// The user and its entry prefix are put into the context before
								// userItem.exportItem is handed that context.
								context.put("rde.trpackage.context.user", user);
								UserTransportItem userItem = (UserTransportItem) TransportItemFactory
										.getInstance().getTransportItem("user");
								userItem.setUserLogin(user.getLogin());
								userTP.initUserItem(userItem);
								String entryPrefix = pkgEntryPrefix + "user"
										+ "/item-" + user.getLogin() + "/";
								context.put(
										"rde.trpackage.entryPrefix", entryPrefix);
								userItem.exportItem(
										session,
										context,
										SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY);
							}
						}
					} catch (Exception e) {
						transport_packagesLogger.warn(
								"Exception throw trying to export Users", e);
					} finally {
						// The prefix key is removed after every user; the next user's prefix is
						// rebuilt from the local pkgEntryPrefix, not read back from the context.
						context.remove("rde.trpackage.entryPrefix");
					}
				}
				if (more && !processInfo.getShallStop()) {
					um.pageDown(null, page, null);
				}
			}

		} catch (Exception e) {
			transport_packagesLogger.warn(
					"Exception throw trying to export Users", e);
			// Failures outside the per-user loop, such as in listing or writing metadata, are
			// logged and also added to the item's report.
			userTP.addToReport(session, userTP + " - EXCEPTION", context, true);
		}
	}

	public TransportItemImportResult importItem(Session session,
			TransportItem transportItem, TransportItemContext context) {
		transport_packagesLogger.debug("import FilteredUserTransportItem ");
		InputHandler inputHandler = context.getInputHandler();
		TransportItemImportResult result = importUsers(session, (FilteredUserTransportItem) transportItem,
				inputHandler, context);

		return result;
	}

	private TransportItemImportResult importUsers(Session session, FilteredUserTransportItem userTP,
			InputHandler inputHandler, TransportItemContext context) {

		// The input handler is passed on only when isInputHandlerNotSet returns true; otherwise
		// importObject receives null.
		if (userTP.isInputHandlerNotSet()) {
			return userTP.importObject(session, inputHandler, context);
		}
		return userTP.importObject(session, null, context);
	}
}
