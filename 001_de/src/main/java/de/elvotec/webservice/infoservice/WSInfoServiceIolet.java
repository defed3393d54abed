package de.elvotec.webservice.infoservice;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.utils.UserGroupManagerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.webservice.WSConstants;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The iolet behind the SOAP InfoService ({@link InfoServiceSoapBindingImpl}, alias
 * WS_INFOSERVICE): lists the projects, the user groups, the content groups and the Python
 * scripts of a project. Each method answers the return code 0 as value and the list in the
 * parameter "result"; an unknown project is answered with {code, message}.
 */
public class WSInfoServiceIolet extends BaseIolet implements InternalLicensedObject {

	/** the content type of Python scripts */
	private static final String CONTENT_TYPE_PYTHON = "PYTHON";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the names of all projects, sorted
	 */
	public IoletResponse doGetProjectNames(IoletSession session, IoletRequest request) throws Exception {
		// TreeSet sorts by natural, case-sensitive String order, so "B" comes before "a", and it
		// drops duplicate names.
		Set<String> names = new TreeSet<String>(ProjectPropertyUtils.getProjectNames());
		return success(names.toArray(new String[names.size()]));
	}

	/**
	 * @return the user groups usable for permissions whose name matches the parameter
	 *         "groupFilter" (wildcards '*' and '?'), all of them without filter
	 */
	public IoletResponse doGetUserGroups(IoletSession session, IoletRequest request) throws Exception {
		String filter = request.getParameter(WSConstants.IS_USERGROUPFILTER);
		// A missing or blank filter matches every group; a non-blank filter is passed on
		// untrimmed.
		if (filter == null || filter.trim().length() == 0) {
			filter = "*";
		}
		List<UserGroup> groups = new ArrayList<UserGroup>();
		// The handler is closed by try-with-resources even when reading the groups throws.
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			Iterator<de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup> iter = UserGroupManagerUtils.getMatchingUserGroupsBy(
					DBIdent.RDEUSER, tha, session, null, filter, null);
			while (iter.hasNext()) {
				// Only the name is copied into the serializable reply type; nothing else of the
				// database group is sent.
				groups.add(new UserGroup(iter.next().getName()));
			}
		}
		// No match gives an empty array, not null.
		return success(groups.toArray(new UserGroup[groups.size()]));
	}

	/**
	 * @return the paths of the content groups of the project named by the parameter "projectID",
	 *         sorted
	 */
	public IoletResponse doGetContentGroups(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getParameter(WSConstants.IS_PROJECTID);
		// A missing parameter and an unknown project name both get RETURN_INVALID_PARAMETERS,
		// before any database is opened.
		if (project == null || ProjectPropertyUtils.getProject(project) == null) {
			return unknownProject(session);
		}
		// A TreeSet, so the paths come out sorted and each path appears only once.
		Set<String> paths = new TreeSet<String>();
		DBIdent dbIdent = DBIdent.getProject(project);
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The query result is closed before the transaction handler, since the inner try ends
			// first.
			try (QueryResult<de.elvotec.dbaccess.xmaps.content.group.ContentGroup> groups = database.getAll(tha,
					ContentGroupManager.CONTENT_GROUP_CLASS_ID, 0)) {
				for (de.elvotec.dbaccess.xmaps.content.group.ContentGroup group : groups) {
					// the root group has the empty path
					if (group.getPath() != null && group.getPath().length() > 0) {
						paths.add(group.getPath());
					}
				}
			}
		}
		List<ContentGroup> result = new ArrayList<ContentGroup>();
		for (String path : paths) {
			result.add(new ContentGroup(path));
		}
		return success(result.toArray(new ContentGroup[result.size()]));
	}

	/**
	 * @return the names of the Python script contents of the project named by the parameter
	 *         "projectID", sorted
	 */
	public IoletResponse doGetPythonScripts(IoletSession session, IoletRequest request) throws Exception {
		String project = request.getParameter(WSConstants.IS_PROJECTID);
		if (project == null || ProjectPropertyUtils.getProject(project) == null) {
			return unknownProject(session);
		}
		// Resolved once per call; every content of the project is read and compared with this type
		// in memory.
		short pythonType = ContentUtilities.getContentType(CONTENT_TYPE_PYTHON);
		Set<String> names = new TreeSet<String>();
		DBIdent dbIdent = DBIdent.getProject(project);
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			try (QueryResult<StandardContent> contents = database.getAll(tha, ContentManager.CONTENT_CLASS_ID, 0)) {
				// draft and final of a script have the same name and count once
				for (StandardContent content : contents) {
					if (content.getType() == pythonType) {
						names.add(content.getName());
					}
				}
			}
		}
		return success(names.toArray(new String[names.size()]));
	}

	private static IoletResponse success(Serializable result) {
		// The return code is the response value, and the payload goes into the "result" parameter.
		IoletResponse response = new IoletResponseImpl(Integer.valueOf(WSConstants.RETURN_SUCCESS));
		response.setParameter(WSConstants.IS_RESULT, result);
		return response;
	}

	/**
	 * Unlike success(), the value is the two-element array {code, message}, and no result
	 * parameter is set.
	 */
	private static IoletResponse unknownProject(IoletSession session) {
		CisResourceBundle rb = session.getResourceBundle();
		// The message joins two resource texts and the parameter name with no separator added
		// here.
		return new IoletResponseImpl(new Object[] { Integer.valueOf(WSConstants.RETURN_INVALID_PARAMETERS),
				rb.get("WSGE_996E") + rb.get("WSCI_996E") + WSConstants.IS_PROJECTID });
	}
}
