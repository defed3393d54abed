package de.elvotec.idea.nds;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.imex.ImExMetaData;
import de.elvotec.idea.bb.user.imex.ImportResult;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * The iolet of the directory services (alias INDS): reads the users of a directory service
 * connector (registry "reddot.idea.nds.&lt;alias&gt;") for the user dynament and the API's user
 * controller, and imports them into the user repository (iolet IUSER) for the planned directory
 * user import ("NI:", {@link NdsImportProcess}).
 */
public class NdsIolet extends BaseIolet implements InternalLicensedObject, NdsImportConstants {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DIRECTORY_SERVICES);

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the user (request value, a user with the login) as read from the directory service
	 *         of connector "nds-alias", or null if the connector does not allow user retrieval or
	 *         does not know the login
	 */
	public IoletResponse doRetrieveDsUser(IoletSession session, IoletRequest request) throws Exception {
		User user = request.getValue();
		return new IoletResponseImpl(NdsUtils.getUserObjectFromLdap(session, new MapParameterHandler(), user, request.getParameter("nds-alias"), null));
	}

	/**
	 * @return Boolean.TRUE if the directory service of connector "nds-alias" knows the login
	 *         (request value), else Boolean.FALSE
	 */
	public IoletResponse doExistsDsUser(IoletSession session, IoletRequest request) throws Exception {
		User user = BAO.User().newUser(request.getValue());
		return new IoletResponseImpl(Boolean.valueOf(NdsUtils.getUserObjectFromLdap(session, new MapParameterHandler(), user, request.getParameter("nds-alias"), null, true) != null));
	}

	/**
	 * Adds the logins of the directory service of the connector (request value) to the map
	 * "collection" (login to login), at most "maxndsuser" of them (all if it is 0 or not given).
	 *
	 * @return the map
	 */
	public IoletResponse doSelectAllUserLogins(IoletSession session, IoletRequest request) throws Exception {
		Map<String, String> logins = request.getParameter("collection");
		if (logins == null) {
			logins = new LinkedHashMap<String, String>();
		}
		// A missing parameter gives 0, and 0 or any negative value means no limit.
		int maxNdsUser = request.getParameter("maxndsuser") == null ? 0 : request.getParameterAsInt("maxndsuser");
		LDAPServicesManager manager = new LDAPServicesManager(session, new MapParameterHandler(), (String) request.getValue());
		try {
			manager.bindAsRoot();
			String loginField = manager.getInterpretedConnectorString("login-field", "");
			NamingEnumeration<SearchResult> users = manager.searchForUsers();
			// The count includes entries without a login, so the limit bounds the entries read and
			// not the logins added. Equal logins collapse into one key of the map.
			for (int count = 0; (maxNdsUser <= 0 || count < maxNdsUser) && users.hasMore(); count++) {
				String login = getLogin(users.next(), loginField);
				if (login != null) {
					logins.put(login, login);
				}
			}
		} finally {
			// Closed in finally, so the connection is released even when binding or the search
			// throws.
			manager.close();
		}
		// The cast fails if the caller's "collection" map is not Serializable.
		return new IoletResponseImpl((Serializable) logins);
	}

	/**
	 * Imports the users of the directory service of the connector (request value, its registry
	 * attribute) into the user repository as the import configuration "txAttrId" (registry
	 * "reddot.idea.user.nds-import.&lt;task&gt;") says: known users are replaced only with
	 * "nds-import-replace-users", "nds-import-activate-users" makes the users active,
	 * "nds-import-AuthenticationSystem" makes the connector their authentication system,
	 * "nds-import-group" imports the groups of known users and "nds-import-delete-users" deletes the
	 * stored users linked to the connector that the directory no longer holds. Each user is
	 * reported to the process info of the session.
	 *
	 * @return the number of users imported without error
	 */
	public IoletResponse doImportUser(IoletSession session, IoletRequest request) throws Exception {
		Attribute connector = request.getValue();
		Attribute config = request.getParameter("txAttrId");
		String ldapAlias = connector.getName();
		ProcessInfo processInfo = session.getFirstProcessInfo();
		ImExMetaData metaData = new ImExMetaData();
		// The flag is negated: without "nds-import-replace-users", users already in the repository
		// are not imported.
		metaData.setToNotImportExistingUsers(!isSet(config, NDS_IMPORT_REPLACE_USERS));
		metaData.setToImportUserGroups(isSet(config, NDS_IMPORT_GROUP));
		ParameterHandler requestParams = new MapParameterHandler();
		Set<String> found = new HashSet<String>();
		int imported = 0;
		LDAPServicesManager manager = new LDAPServicesManager(session, requestParams, connector);
		try {
			manager.bindAsRoot();
			String loginField = manager.getInterpretedConnectorString("login-field", "");
			NamingEnumeration<SearchResult> users = manager.searchForUsers();
			while (users.hasMore()) {
				SearchResult entry = users.next();
				String login = getLogin(entry, loginField);
				if (login == null) {
					report(processInfo, "  Entry [" + entry.getNameInNamespace() + "] has no login field " + loginField + "\n");
					continue;
				}
				// The login is recorded before the import, so a user whose import fails still
				// counts as found and is never deleted below.
				found.add(login);
				NdsProcessingContextImpl ndsContext = NdsUtils.readUserFromServiceToContext(session, manager, entry.getAttributes(), login, entry.getNameInNamespace());
				ndsContext.setInlineFunctionParser(InlineFunctionUtils.createInlineFunctionParser(new BasicInlineFunctionParserDatas(session, requestParams)));
				ndsContext.setProcessInfo(processInfo);
				User user = NdsUtils.fromNdsUser(ndsContext, BAO.User().newUser(login));
				// The status and authentication system are set after fromNdsUser, so they override
				// what was read from the directory.
				NdsUtils.updateUserLdapStatus(session, user, ldapAlias);
				if (isSet(config, NDS_IMPORT_ACTIVATE_USERS)) {
					BAO.User().setStatus(user, 1);
				}
				if (isSet(config, NDS_IMPORT_SET_AUTHENTICATIONSYSTEM)) {
					BAO.User().setAuthenticationSystem(user, ldapAlias);
				}
				IoletRequest importRequest = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ImportUser", user);
				importRequest.setParameter("user.imex.meta.data", metaData);
				ImportResult result = session.handleRequest(importRequest).getValue();
				report(processInfo, "  User [" + login + "]. " + result + "\n");
				if (result.isOk()) {
					imported++;
				}
			}
		} finally {
			manager.close();
		}
		// This runs only after a search that ended without an exception. If the directory returns
		// no users, every stored user linked to this connector is deleted.
		if (isSet(config, NDS_IMPORT_DELETE_REMOVED_USERS)) {
			List<String> stored = session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectAllUserLogins", null)).getValue();
			for (String login : stored) {
				// Found logins are not fetched at all. Users linked to another connector or to
				// none are kept.
				Object user = found.contains(login) ? null : session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", login)).getValue();
				if (user instanceof User && ldapAlias.equals(BAO.User().getDirectoryServiceLinkConnector((User) user))) {
					session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "DeleteUser", login));
					report(processInfo, "  User [" + login + "] deleted, no longer in the directory service\n");
				}
			}
		}
		logger.info("NdsIolet.doImportUser connector={} users found={} imported={}", ldapAlias, found.size(), imported);
		report(processInfo, "Users found = " + found.size() + ", imported = " + imported + "\n");
		if (processInfo != null) {
			// The status is set only when the import ends normally. After an exception it keeps
			// its earlier value.
			processInfo.setStatus("AsynchDone");
		}
		return new IoletResponseImpl(Integer.valueOf(imported));
	}

	/** @return the (first) value of the login field of the entry, or null if it has none */
	private static String getLogin(SearchResult entry, String loginField) throws NamingException {
		javax.naming.directory.Attribute attr = entry.getAttributes().get(loginField);
		// For a multi-valued attribute, only the first value is used.
		return attr == null || attr.get() == null ? null : attr.get().toString();
	}

	/** @return true if the child of the import configuration is set to a positive value */
	private static boolean isSet(Attribute config, String name) {
		Attribute child = BAO.Attribute().getChildByNameNoEx(config, name);
		// A missing child counts as not set; the NoEx lookup gives null instead of throwing.
		return child != null && BasicStringTool.isPositive(BAO.Attribute().get(child));
	}

	private static void report(ProcessInfo processInfo, String line) {
		if (processInfo != null) {
			processInfo.addToReport(line);
		}
	}
}
