/*
 * Exercises the IUSEREXCONN iolet and the XML export and import helpers in one started program.
 * start stores, in one RDEUSER transaction, the group ioletexport with its child kid and the user
 * iolet.export in it, inserts iolet.export2 through UserIolet and stores an export connector in
 * RDEMASTER; stop removes these, the round trip users and the groups alpha and beta, then stops
 * the program. Export requests carry the export directory and an ImExMetaData as parameters, and
 * the counted metadata comes back in the response. Each test gets a new empty directory, so its
 * file counts start at zero.
 */
package de.elvotec.idea.bb.user.imex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.UserIolet;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.bb.user.usergroups.UserGroupIolet;
import de.elvotec.idea.message.Message;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The user export iolet IUSEREXCONN, called with the requests of the standard user export, the
 * planned tasks and the scheduled user import; without its licence module the program refuses
 * the iolet.
 */
class ExportConnectorIoletTest {
	private static final String LOGIN = "iolet.export";
	private static final String LOGIN2 = "iolet.export2";
	/**
	 * Alias of the connector stored in start, looked up by tests and deleted by alias in stop.
	 */
	private static final String ALIAS = "junit-export-connector";
	/** logins of the round trip and the group of each */
	private static final String[][] MEMBERS = { { "iolet.import1", "alpha.kid" }, { "iolet.import2", "beta" } };

	private static RunningProgram program;
	private static IoletSession session;

	/**
	 * An instance field, so JUnit supplies a new empty directory for each test method.
	 */
	@TempDir
	File exportDir;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("exportconnectoriolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// beginIfFirst opens the transaction and commitOnCleanup makes the close commit group and
		// user together.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			UserGroup group = BAO.UserGroup().newUserGroup("ioletexport", "");
			BAO.UserGroup().addChildGroup(group, BAO.UserGroup().newUserGroup("kid", ""));
			ManagerService.getUserGroupManager().insertUserGroup(DBIdent.RDEUSER, tha, group, false, true, true);
			User user = BAO.User().newUser(LOGIN);
			BAO.User().setLastName(user, "Doe");
			// The user is added to the group in memory; the group is inserted before the user
			// within the same transaction.
			BAO.User().addToGroup(user, group);
			ManagerService.getUserManager().insertUser(DBIdent.RDEUSER, tha, user);
			tha.commitOnCleanup();
		}
		// LOGIN2 is inserted through the iolet, as the program inserts users, whereas LOGIN goes
		// straight to the user manager.
		new UserIolet().doInsertUser(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "InsertUser", BAO.User().newUser(LOGIN2)));
		ExportConnector connector = BAO.ExportConnector().newExportConnector();
		connector.setAlias(ALIAS);
		connector.setEncoding("UTF-8");
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// The connector lives in RDEMASTER, so it needs a transaction of its own.
			ManagerService.getUserExportConnectorManager().insertExportConnector(DBIdent.RDEMASTER, tha, connector);
			tha.commitOnCleanup();
		}
	}

	@AfterAll
	static void stop() {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, tha, LOGIN);
			ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, tha, LOGIN2);
			for (String[] member : MEMBERS) {
				ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, tha, member[0]);
			}
			for (String path : new String[] { "ioletexport", "alpha", "beta" }) {
				// A path may be absent, for example when the round trip test did not run, so a
				// null group is skipped.
				UserGroup group = ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, path);
				if (group != null) {
					ManagerService.getUserGroupManager().deleteUserGroup(DBIdent.RDEUSER, tha, group, true);
				}
			}
			tha.commitOnCleanup();
		}
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEMASTER)) {
			tha.beginIfFirst();
			// Looked up again by alias, since start keeps no reference to the stored connector.
			ExportConnector connector = ManagerService.getUserExportConnectorManager().getConnectorByAlias(DBIdent.RDEMASTER, tha, ALIAS);
			ManagerService.getUserExportConnectorManager().deleteConnector(DBIdent.RDEMASTER, tha, connector);
			tha.commitOnCleanup();
		}
		program.stop();
	}

	/** calls the iolet's method "do" + method as the server broker does */
	private static IoletResponse respond(IoletRequest request) throws Exception {
		// Keeps the whole response so export tests can read its parameters; a new iolet serves
		// each call.
		Method method = ExportConnectorIolet.class.getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class);
		return (IoletResponse) method.invoke(new ExportConnectorIolet(), session, request);
	}

	private static Object call(String method, Serializable value) throws Exception {
		return respond(new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, method, value)).getValue();
	}

	/** as the standard export process sends a user or a group */
	private IoletResponse export(String method, Serializable value, ImExMetaData metaData) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, method, value);
		// The directory is the temporary one of the test; the metadata gathers the counts of every
		// export sent with it.
		request.setParameter("user.imex.export.directory", exportDir.getAbsolutePath());
		request.setParameter("user.imex.meta.data", metaData);
		return respond(request);
	}

	@Test
	void connectorsAreFoundByAlias() throws Exception {
		// An unknown alias answers a Message, and SelectExportConnectors answers a map keyed by
		// alias.
		assertEquals(ALIAS, ((ExportConnector) call("SelectExportConnector", ALIAS)).getAlias());
		assertInstanceOf(Message.class, call("SelectExportConnector", "no-such-connector"));
		assertTrue(((Map<?, ?>) call("SelectExportConnectors", null)).containsKey(ALIAS));
	}

	@Test
	void userAndGroupTreeAreWrittenAndCounted() throws Exception {
		ImExMetaData metaData = new ImExMetaData();
		// ExportUser takes the login as its value and answers TRUE when the user is written.
		IoletResponse response = export("ExportUser", LOGIN, metaData);
		assertEquals(Boolean.TRUE, response.getValue());
		// The report parameter is an empty LinkedList when the export has nothing to report.
		assertTrue(((LinkedList<?>) response.getParameter("user.imex.export.report")).isEmpty());
		// The counted metadata is read back from the response parameter.
		metaData = response.getParameter("user.imex.meta.data");
		assertEquals(1, metaData.getTotalExportedUsers());
		File[] files = exportDir.listFiles();
		assertEquals(1, files.length);
		String xml = Files.readString(files[0].toPath());
		// The file holds the login attribute, the last name and the path of the user's group.
		assertTrue(xml.contains("login=\"" + LOGIN + "\"") && xml.contains("Doe") && xml.contains("ioletexport"), xml);

		// The unknown login answers FALSE; the count is asserted on the local object, which the
		// direct call shares with the iolet since nothing is serialized in between.
		assertEquals(Boolean.FALSE, export("ExportUser", "iolet.nobody", metaData).getValue());
		assertEquals(1, metaData.getTotalUnexportableUsers());

		UserGroup group = null;
		// the top level groups as the export process selects them
		IoletRequest select = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "SelectTopLevelUserGroups", null);
		for (Object top : (List<?>) new UserGroupIolet().doSelectTopLevelUserGroups(session, select).getValue()) {
			if ("ioletexport".equals(((UserGroup) top).getPath())) {
				group = (UserGroup) top;
			}
		}
		response = export("ExportUserGroup", group, metaData);
		assertEquals(Boolean.TRUE, response.getValue());
		// Exporting ioletexport counts it and its child kid, so two groups.
		assertEquals(2, ((ImExMetaData) response.getParameter("user.imex.meta.data")).getTotalExportedUserGroups());
		// The group file is named by the group's GUID string plus .xml, and it names the child by
		// its absolute path ioletexport.kid.
		xml = Files.readString(new File(exportDir, group.getGuidString() + ".xml").toPath());
		assertTrue(xml.contains("absolutePath=\"ioletexport.kid\""), xml);
	}

	/** users created by the program get a GUID of their own, so each is exported to a file of its own */
	@Test
	void eachUserIsWrittenToAFileOfItsOwn() throws Exception {
		ImExMetaData metaData = new ImExMetaData();
		// Both exports share one metadata object and the fresh directory, so exactly two names
		// must be found, neither of them null.xml.
		export("ExportUser", LOGIN, metaData);
		export("ExportUser", LOGIN2, metaData);
		String[] names = exportDir.list();
		assertEquals(2, names.length, List.of(names).toString());
		assertFalse(List.of(names).contains("null.xml"));
	}

	/** users of a sub group and a top level group exported, deleted and imported back (the groups first) */
	@Test
	void exportedUsersAreImportedBackIntoTheirGroups() throws Exception {
		UserGroupIolet groups = new UserGroupIolet();
		UserIolet users = new UserIolet();
		// Stores alpha with its child kid and the top-level group beta for the round trip.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			UserGroup alpha = BAO.UserGroup().newUserGroup("alpha", "");
			BAO.UserGroup().addChildGroup(alpha, BAO.UserGroup().newUserGroup("kid", ""));
			ManagerService.getUserGroupManager().insertUserGroup(DBIdent.RDEUSER, tha, alpha, false, true, true);
			ManagerService.getUserGroupManager().insertUserGroup(DBIdent.RDEUSER, tha, BAO.UserGroup().newUserGroup("beta", ""), false, true, true);
			tha.commitOnCleanup();
		}
		ImExMetaData metaData = new ImExMetaData();
		for (String[] member : MEMBERS) {
			User user = BAO.User().newUser(member[0]);
			// The group is looked up by path through the group iolet, so the user joins the stored
			// group.
			BAO.User().addToGroup(user, (UserGroup) groups.doSelectUserGroupByPath(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "SelectUserGroupByPath", member[1])).getValue());
			assertEquals(Boolean.TRUE, users.doInsertUser(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "InsertUser", user)).getValue());
			// Each user is inserted, exported and deleted before any group is exported, so the
			// files listed next are user files only.
			assertEquals(Boolean.TRUE, export("ExportUser", member[0], metaData).getValue());
			assertEquals(Boolean.TRUE, users.doDeleteUser(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "DeleteUser", member[0])).getValue());
		}
		List<File> userFiles = List.of(exportDir.listFiles());
		// Snapshot of the group paths before the groups are deleted, compared with the state after
		// the import.
		List<?> paths = (List<?>) groups.doSelectUserGroupPaths(session, null).getValue();
		IoletRequest select = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "SelectTopLevelUserGroups", null);
		for (Object top : (List<?>) groups.doSelectTopLevelUserGroups(session, select).getValue()) {
			if (List.of("alpha", "beta").contains(((UserGroup) top).getPath())) {
				assertEquals(Boolean.TRUE, export("ExportUserGroup", (UserGroup) top, metaData).getValue());
				// Each group is deleted right after its export, so the import has to create it
				// again.
				ManagerService.getUserGroupManager().deleteUserGroup(DBIdent.RDEUSER, null, (UserGroup) top, true);
			}
		}

		// as the standard user import reads the files back: the groups first, then the users
		UserGroupImExHelper groupHelper = new UserGroupImExHelper(new ImExMetaData());
		UserImExHelper userHelper = new UserImExHelper(new ImExMetaData());
		for (File file : exportDir.listFiles()) {
			// A file missing from the snapshot of user files is a group file, and the groups are
			// imported before the users who refer to them.
			if (!userFiles.contains(file)) {
				UserGroup group = BAO.UserGroup().newUserGroup();
				// fromXml answers a list of problems, which must be empty.
				assertEquals(List.of(), groupHelper.fromXml(file, group));
				IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "ImportTopLevelUserGroup", group);
				request.setParameter("user.imex.meta.data", metaData);
				request.setParameter("user.imex.redundantDbStructureNames", new HashSet<String>());
				assertTrue(((ImportResult) groups.doImportTopLevelUserGroup(session, request).getValue()).isOk());
			}
		}
		for (File file : userFiles) {
			User user = BAO.User().newUser();
			assertEquals(List.of(), userHelper.fromXml(file, user));
			// The user gets a new GUID before the import instead of the one read from the file.
			BAO.Attributes().setNewGuid(user.getAttributes());
			IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ImportUser", user);
			request.setParameter("user.imex.meta.data", metaData);
			assertTrue(((ImportResult) users.doImportUser(session, request).getValue()).isOk());
		}

		// no group is added, each user is a member of its group again
		assertEquals(paths, groups.doSelectUserGroupPaths(session, null).getValue());
		for (String[] member : MEMBERS) {
			UserQuery query = new UserQuery();
			// Each group must list exactly its one round trip member again.
			query.setGroupPath(member[1]);
			List<String> logins = new ArrayList<>();
			((Page<?>) users.doSelectUsers2(session, new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUsers2", query)).getValue())
					.forEach(identity -> logins.add(((UserIdentity) identity).getLogin()));
			assertEquals(List.of(member[0]), logins);
		}
	}

	/** the attribute import rules of users and of groups are written each to their own section */
	@Test
	void metaDataWritesTheImportRulesOfUsersAndOfGroups() throws Exception {
		ImExMetaData metaData = new ImExMetaData();
		AttributeImportRule userRule = BAO.AttributeImportRule().newAttributeImportRule();
		userRule.setAttributeName("user.color");
		metaData.addUserAttributeImportRule(userRule);
		AttributeImportRule groupRule = BAO.AttributeImportRule().newAttributeImportRule();
		groupRule.setAttributeName("group.color");
		metaData.addUserGroupAttributeImportRule(groupRule);
		MetaDataImExHelper helper = new MetaDataImExHelper(metaData);
		helper.setExportDirectory(exportDir.getAbsolutePath());
		// The helper writes ImExMetaData.xml into the export directory, with the group rules in a
		// section of their own.
		helper.toXml(metaData);

		String xml = Files.readString(new File(exportDir, "ImExMetaData.xml").toPath());
		// Splitting on the tag with \b counts whole AttributeImportRule elements but not
		// AttributeImportRules; for example text with one such tag splits into two parts, giving a
		// count of 1. The user rule must lie before the group section and the group rule within
		// it.
		int groupSection = xml.indexOf("<rde-idea:UserGroupAttributeImportRules");
		assertEquals(1, xml.substring(0, groupSection).split("<rde-idea:AttributeImportRule\\b").length - 1, xml);
		assertEquals(1, xml.substring(groupSection).split("<rde-idea:AttributeImportRule\\b").length - 1, xml);
	}

	@Test
	void exportDirectoriesAreListedNewestFirst() throws Exception {
		// The directories are made in the program's share directory under the export base path,
		// not in the temporary directory.
		File root = new File(FileNames.getShareDir(), ImExConstants.XML_EXPORT_BASE_PATH);
		File older = new File(root, "standard-user-export-old");
		File newer = new File(root, "standard-user-export-new");
		// Both mkdirs calls answer true only if the directories did not exist before.
		assertTrue(older.mkdirs() && newer.mkdirs());
		// The older one is dated one minute back; the newer keeps the current time.
		older.setLastModified(System.currentTimeMillis() - 60000);
		String[][] rows = (String[][]) call("ListExportDirectories", null);
		// The first column of each row is the directory name, and the newer directory must come
		// first.
		assertArrayEquals(new String[] { newer.getName(), older.getName() }, new String[] { rows[0][0], rows[1][0] });
	}

	@Test
	void theProgramRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "SelectExportConnectors", null);
		// Sent through the session instead of by reflection, and the program answers with a
		// RemoteExecutionException.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}
}
