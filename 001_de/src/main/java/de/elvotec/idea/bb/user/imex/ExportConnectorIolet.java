package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.div.filesystem.FileHelper;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileFilter;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * The iolet of the standard user export (alias IUSEREXCONN): finds the export connectors (stored
 * in the master database, found by alias), writes one user or one top level group with its sub
 * groups as XML file into the export directory of a running export ({@link StandardExportProcess})
 * and lists the export directories below share/{@value ImExConstants#XML_EXPORT_BASE_PATH} for the
 * standard user import.
 */
public class ExportConnectorIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the export connector of the alias (request value), else a message
	 */
	public IoletResponse doSelectExportConnector(IoletSession session, IoletRequest request) throws Exception {
		String alias = request.getValue();
		ExportConnector connector;
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// The connector is read in its own master transaction, which is closed before the
			// response is built.
			connector = ManagerService.getUserExportConnectorManager().getConnectorByAlias(DBIdent.RDEMASTER, tha, alias);
		}
		if (connector == null) {
			// The message has no resource key, so its text carries the alias.
			return new IoletResponseImpl(new Message(2, 0, "", "unknown export connector " + alias));
		}
		return new IoletResponseImpl(connector);
	}

	/**
	 * @return the map alias to export connector of all stored export connectors, ordered by alias
	 */
	public IoletResponse doSelectExportConnectors(IoletSession session, IoletRequest request) throws Exception {
		// The TreeMap orders by alias. A later connector with the same alias replaces an earlier
		// one.
		TreeMap<String, ExportConnector> connectors = new TreeMap<String, ExportConnector>();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// The query result is closed before the transaction handler that it reads from.
			try (QueryResult<ExportConnector> iter = ManagerService.getUserExportConnectorManager().getConnectorIterator(DBIdent.RDEMASTER, tha)) {
				while (iter.hasNext()) {
					ExportConnector connector = iter.next();
					// Connectors without an alias are skipped, since the TreeMap's natural
					// ordering cannot take a null key.
					if (connector.getAlias() != null) {
						connectors.put(connector.getAlias(), connector);
					}
				}
			}
		}
		return new IoletResponseImpl(connectors);
	}

	/**
	 * Writes the user of the login (request value) into the directory
	 * "user.imex.export.directory" with the settings and counters "user.imex.meta.data".
	 *
	 * @return Boolean.TRUE if the user is written without error; the counted meta data
	 *         "user.imex.meta.data" and the errors "user.imex.export.report" (LinkedList) as
	 *         response parameters
	 */
	public IoletResponse doExportUser(IoletSession session, IoletRequest request) throws Exception {
		String login = request.getValue();
		// The meta data must be present. Its counters are updated in place and sent back in the
		// response.
		ImExMetaData metaData = request.getParameter("user.imex.meta.data");
		LinkedList<String> report = new LinkedList<String>();
		User user = selectUser(login);
		if (user == null) {
			report.add("  ERROR: unknown user [" + login + "]");
			// An unknown user is counted as unexportable and gives one report line, so the answer
			// is FALSE.
			metaData.setTotalUnexportableUsers(metaData.getTotalUnexportableUsers() + 1);
		} else {
			UserImExHelper helper = new UserImExHelper(metaData);
			helper.setExportDirectory(request.getParameter("user.imex.export.directory"));
			// The helper answers the error lines of the export; an empty list means the user was
			// written.
			report.addAll(helper.toXml(user));
		}
		return exportResponse(report, metaData);
	}

	/**
	 * Writes the group (request value) with its sub groups into the directory
	 * "user.imex.export.directory" with the settings and counters "user.imex.meta.data".
	 *
	 * @return as {@link #doExportUser}
	 */
	public IoletResponse doExportUserGroup(IoletSession session, IoletRequest request) throws Exception {
		UserGroup group = request.getValue();
		ImExMetaData metaData = request.getParameter("user.imex.meta.data");
		UserGroupImExHelper helper = new UserGroupImExHelper(metaData);
		helper.setExportDirectory(request.getParameter("user.imex.export.directory"));
		// The lines are copied into a LinkedList, the type exportResponse answers as the report
		// parameter.
		return exportResponse(new LinkedList<String>(helper.toXml(group)), metaData);
	}

	/**
	 * @return the export directories below share/{@value ImExConstants#XML_EXPORT_BASE_PATH},
	 *         newest first, as rows of directory name and name (String[][])
	 */
	public IoletResponse doListExportDirectories(IoletSession session, IoletRequest request) throws Exception {
		File exportRoot = new File(FileNames.getShareDir(), ImExConstants.XML_EXPORT_BASE_PATH);
		File[] directories = FileHelper.getFilesInOrder(exportRoot, new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		}, FileHelper.getComparator(3));
		// A null from getFilesInOrder gives an empty table instead of a null value.
		if (directories == null) {
			directories = new File[0];
		}
		String[][] rows = new String[directories.length][2];
		for (int i = 0; i < directories.length; i++) {
			rows[i][0] = directories[i].getName();
			// Both columns carry the directory name.
			rows[i][1] = directories[i].getName();
		}
		return new IoletResponseImpl(rows);
	}

	private static IoletResponse exportResponse(LinkedList<String> report, ImExMetaData metaData) {
		if (!report.isEmpty()) {
			user_imexLogger.debug("ExportConnectorIolet: export report={}", report);
		}
		// The answer is TRUE only when no error line was reported.
		IoletResponse response = new IoletResponseImpl(Boolean.valueOf(report.isEmpty()));
		response.setParameter("user.imex.meta.data", metaData);
		response.setParameter("user.imex.export.report", report);
		return response;
	}

	private static User selectUser(String login) {
		// An empty login returns null without opening a transaction, so it is handled as an
		// unknown user.
		if (login == null || login.length() == 0) {
			return null;
		}
		UserManager userManager = ManagerService.getUserManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			User user = userManager.selectUserByLogin(DBIdent.RDEUSER, tha, login);
			if (user != null) {
				// The groups are resolved in the same transaction, before it closes.
				userManager.resolveUserGroupsOnRead(DBIdent.RDEUSER, tha, user);
			}
			return user;
		}
	}
}
