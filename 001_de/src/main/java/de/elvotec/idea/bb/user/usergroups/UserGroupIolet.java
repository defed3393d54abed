package de.elvotec.idea.bb.user.usergroups;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.UserGroupAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.imex.ImExMetaData;
import de.elvotec.idea.bb.user.imex.ImportResult;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The iolet of the user groups (alias IUSRGRP): inserts, selects, updates, removes and imports
 * user groups for the API's user controller, the group tree of the user dialogs, the CSV user
 * import, the standard user import and export and the social media sites. A group is named by
 * its path (the names from the top group down, separated by '.').
 */
public class UserGroupIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);

	/** The base module, as the other internal iolets of the user repository. */
	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * Stores the new group (request value) at the top or, with "txParentGroupGuid", below the
	 * stored group of that guid.
	 *
	 * @return a success message, else a message why the group is not stored (unknown parent, a
	 *         group of the path exists)
	 */
	public IoletResponse doInsertUserGroup(IoletSession session, IoletRequest request) throws Exception {
		UserGroup group = request.getValue();
		String parentGuid = request.getParameter("txParentGroupGuid");
		UserGroupManager groupManager = ManagerService.getUserGroupManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// Without a parent guid the group becomes a top group whose path is just its name.
			if (parentGuid != null) {
				UserGroup parent = groupManager.selectUserGroupByGuid(DBIdent.RDEUSER, tha, parentGuid);
				if (parent == null) {
					// Returning here skips commitOnCleanup, so nothing of this call is committed.
					return new IoletResponseImpl(new Message(2, 0, "", "unknown parent group " + parentGuid));
				}
				// the group is linked to the parent of this path when it is stored
				group.setPath(parent.getPath() + '.' + group.getName());
			} else {
				group.setPath(group.getName());
			}
			// The three flags differ per caller: insert passes true, true, false; update false,
			// false, false; import false, true, true.
			groupManager.insertUserGroup(DBIdent.RDEUSER, tha, group, true, true, false);
			// The commit is requested here and carried out as the handler closes at the end of the
			// try block.
			tha.commitOnCleanup();
		} catch (Exception ex) {
			// Every failure, a clash with an existing path among them, ends as a message; nothing
			// is rethrown.
			userLogger.info("UserGroupIolet.doInsertUserGroup: group={} not stored", ex, group.getPath());
			return new IoletResponseImpl(new Message(2, 0, "", ex.toString()));
		}
		// Reached only after the handler has closed without exception, so other nodes are told
		// only about stored groups.
		ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());
		Message message = new Message(0, 0, "", "UserGroup " + group.getPath() + " inserted");
		message.setSuccess(true);
		return new IoletResponseImpl(message);
	}

	/**
	 * @return the list of the stored top level groups (with their sub groups); the request value
	 *         is not read
	 */
	public IoletResponse doSelectTopLevelUserGroups(IoletSession session, IoletRequest request) throws Exception {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// The condition is applied to each group select returns; top groups are those without
			// parent.
			List<UserGroup> groups = ManagerHelper.select(DBIdent.RDEUSER, tha, UserGroup.class, new ManagerHelper.Condition<UserGroup>() {
				public boolean matches(UserGroup group) {
					return group.getParent() == null;
				}
			});
			// Copied into an ArrayList, which is Serializable whatever list type select returns.
			return new IoletResponseImpl(new ArrayList<UserGroup>(groups));
		}
	}

	/**
	 * @return the sorted list of the paths of all stored groups
	 */
	public IoletResponse doSelectUserGroupPaths(IoletSession session, IoletRequest request) throws Exception {
		ArrayList<String> paths = new ArrayList<String>();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			for (UserGroup group : ManagerHelper.select(DBIdent.RDEUSER, tha, UserGroup.class, null)) {
				paths.add(group.getPath());
			}
		}
		// Plain string order puts a parent before its sub groups, e.g. "a" < "a.b" < "ab".
		Collections.sort(paths);
		return new IoletResponseImpl(paths);
	}

	/**
	 * @return the stored group of the path (request value), else a message
	 */
	public IoletResponse doSelectUserGroupByPath(IoletSession session, IoletRequest request) throws Exception {
		String path = request.getValue();
		// Uses its own short transaction, see selectUserGroupByPath.
		UserGroup group = selectUserGroupByPath(path);
		if (group == null) {
			return new IoletResponseImpl(new Message(2, 0, "", "unknown user group " + path));
		}
		return new IoletResponseImpl(group);
	}

	/**
	 * Stores the changed fields and attributes of the group (request value) under its path.
	 *
	 * @return null if it is stored, else a message
	 */
	public IoletResponse doUpdateUserGroup(IoletSession session, IoletRequest request) throws Exception {
		UserGroup group = request.getValue();
		UserGroupManager groupManager = ManagerService.getUserGroupManager();
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// An update must not create a group: an unknown path is refused before insertUserGroup
			// runs.
			if (groupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, group.getPath()) == null) {
				return new IoletResponseImpl(new Message(2, 0, "", "unknown user group " + group.getPath()));
			}
			// Flags false, false, false, against true, true, false in doInsertUserGroup.
			groupManager.insertUserGroup(DBIdent.RDEUSER, tha, group, false, false, false);
			tha.commitOnCleanup();
		} catch (Exception ex) {
			userLogger.info("UserGroupIolet.doUpdateUserGroup: group={} not stored", ex, group.getPath());
			return new IoletResponseImpl(new Message(2, 0, "", ex.toString()));
		}
		ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());
		// On success the response holds null, not a message.
		return new IoletResponseImpl((Serializable) null);
	}

	/**
	 * Removes the group of the guid (request value) with its memberships; its sub groups move to
	 * the top (see {@link UserGroupUtils#deleteUserGroup}).
	 *
	 * @return the message UGI0002I if it is removed, else the message why not
	 */
	public IoletResponse doRemoveUserGroup(IoletSession session, IoletRequest request) throws Exception {
		String guid = request.getValue();
		// Looked up in its own transaction, so an unknown guid never reaches deleteUserGroup.
		if (selectUserGroupByGuid(guid) == null) {
			return new IoletResponseImpl(new Message(2, 0, "", "unknown user group " + guid));
		}
		Message message = UserGroupUtils.deleteUserGroup(session, null, guid);
		// deleteUserGroup gives null on success; only then is the UGI0002I text taken from the
		// session's resource bundle.
		if (message == null) {
			message = new Message(0, 0, "UGI0002I", session.getResourceBundle().get("UGI0002I"));
			message.setSuccess(true);
		}
		return new IoletResponseImpl(message);
	}

	/**
	 * Imports the top level group (request value) of a user import with its sub groups (a group
	 * read from an export file without path gets the paths of its names): a new path is
	 * inserted, a known one is updated unless the import settings ("user.imex.meta.data") keep
	 * existing groups. A group whose parent group is not stored yet is answered with
	 * {@link ImportResult#RESULT_RETRY}. The set of redundant db structures
	 * "user.imex.redundantDbStructureNames" is handed back as a response parameter.
	 *
	 * @return the {@link ImportResult}
	 */
	public IoletResponse doImportTopLevelUserGroup(IoletSession session, IoletRequest request) throws Exception {
		UserGroup group = request.getValue();
		// May be absent; without meta data an existing group is always updated.
		ImExMetaData metaData = request.getParameter("user.imex.meta.data");
		Serializable redundantDbStructureNames = request.getParameter("user.imex.redundantDbStructureNames");
		// Only a missing or empty path triggers this; a group that already has a path keeps it.
		if (group != null && (group.getPath() == null || group.getPath().length() == 0)) {
			// read from an export file: the paths of the tree follow from the names
			BAO.UserGroup().setParent(group, null);
		}
		// A null group and an empty path both end as RESULT_ERROR, never as an exception.
		String path = group == null ? null : group.getPath();
		ImportResult result;
		if (path == null || path.length() == 0) {
			result = new ImportResult(ImportResult.RESULT_ERROR, "no group path");
		} else {
			UserGroupManager groupManager = ManagerService.getUserGroupManager();
			try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
				tha.beginIfFirst();
				// The parent path is everything before the last dot, e.g. "a.b.c" gives "a.b"; no
				// dot, or a dot at index 0, skips the parent check.
				int dot = path.lastIndexOf('.');
				boolean exists = groupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, path) != null;
				// A missing parent gives RESULT_RETRY, not an error, so the caller imports the
				// group again at the end, when the parent may be stored.
				if (dot > 0 && groupManager.selectUserGroupByPath(DBIdent.RDEUSER, tha, path.substring(0, dot)) == null) {
					result = new ImportResult(ImportResult.RESULT_RETRY, "parent group not stored yet");
				} else if (exists && metaData != null && metaData.isToNotImportExistingUserGroups()) {
					// Keeping an existing group counts as OK, so it also sends the cluster
					// notification below.
					result = new ImportResult(ImportResult.RESULT_OK, "existing group not imported");
				} else {
					// Insert and update use the same call; exists only chooses the message.
					groupManager.insertUserGroup(DBIdent.RDEUSER, tha, group, false, true, true);
					tha.commitOnCleanup();
					result = new ImportResult(ImportResult.RESULT_OK, exists ? "updated" : "inserted");
				}
			} catch (Exception ex) {
				userLogger.info("UserGroupIolet.doImportTopLevelUserGroup: group={} not stored", ex, path);
				// A failed lookup and a failed store both become RESULT_ERROR with the exception
				// text.
				result = new ImportResult(ImportResult.RESULT_ERROR, ex.toString());
			}
			// Errors and retries send no notification.
			if (result.getResult() == ImportResult.RESULT_OK) {
				ClusterCommunicationUtils.sendStandardActionNotification(new UserGroupAction());
			}
		}
		IoletResponse response = new IoletResponseImpl(result);
		// Handed back unchanged on every outcome, null included when the request carried none.
		response.setParameter("user.imex.redundantDbStructureNames", redundantDbStructureNames);
		return response;
	}

	/**
	 * Opens its own transaction for this one lookup and closes it before returning.
	 */
	private static UserGroup selectUserGroupByPath(String path) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			return ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, path);
		}
	}

	/**
	 * Opens its own transaction for this one lookup and closes it before returning.
	 */
	private static UserGroup selectUserGroupByGuid(String guid) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			return ManagerService.getUserGroupManager().selectUserGroupByGuid(DBIdent.RDEUSER, tha, guid);
		}
	}
}
