/*
 * Stores a user with a last name, an attribute and a group membership, exports the user into a
 * transport package zip, deletes user and group, imports the zip again and checks what the import
 * restored. The package definition is an Attribute tree built by packageWithUser. Export and
 * import each use a new TransportPackageController with the same session. The zip name joins item
 * type and group behaviour, so each test writes its own file. storeUser and deleteUserAndGroup run
 * around every test in the user database, and deleteUserAndGroup also runs between export and
 * import.
 */
package de.elvotec.idea.bb.user.imex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.xmaps.transport.ImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageController;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Exports a user (item type "user" of transportitemfactory.properties) of the started program into
 * a transport package, deletes it and imports the package again, through the
 * {@link TransportPackageController} as the transport package dialogs do.
 */
class UserTransportItemTest {
	/**
	 * The filtered test selects with the pattern junit-transport-*, which must keep matching this
	 * login.
	 */
	private static final String LOGIN = "junit-transport-user";
	/**
	 * Path of the single top level group the user is added to.
	 */
	private static final String GROUP = "junittransportgroup";

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("usertransport-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@BeforeEach
	void storeUser() {
		// Leftovers of an aborted earlier run are removed first, so the inserts do not meet an
		// existing login or group path.
		deleteUserAndGroup();
		UserGroup group = BAO.UserGroup().newUserGroup(GROUP, "");
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// The group is inserted in the same transaction as the user and before it.
			ManagerService.getUserGroupManager().insertUserGroup(DBIdent.RDEUSER, tha, group, true, true, false);
			User user = BAO.User().newUser(LOGIN);
			BAO.User().setLastName(user, "Doe");
			// This attribute and the last name are what the import test compares after the round
			// trip.
			BAO.User().setAttrValue(user, "profile.color", "red");
			BAO.User().addToGroup(user, group);
			ManagerService.getUserManager().insertUser(DBIdent.RDEUSER, tha, user);
			tha.commitOnCleanup();
		}
	}

	@AfterEach
	void deleteUserAndGroup() {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			// Both deletions are guarded by a lookup, so the method also works when nothing was
			// stored or the import left the user or group out.
			if (ManagerService.getUserManager().selectUserByLogin(DBIdent.RDEUSER, tha, LOGIN) != null) {
				ManagerService.getUserManager().deleteUser(DBIdent.RDEUSER, tha, LOGIN);
			}
			UserGroup group = ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, GROUP);
			if (group != null) {
				ManagerService.getUserGroupManager().deleteUserGroup(DBIdent.RDEUSER, tha, group, true);
			}
			tha.commitOnCleanup();
		}
	}

	/**
	 * Reads the user in a transaction of its own and returns null when no user has the login.
	 */
	private static User selectUser() {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			return ManagerService.getUserManager().selectUserByLogin(DBIdent.RDEUSER, tha, LOGIN);
		}
	}

	/** the package definition as the dialog stores it: one item of the type, selecting by "name=value" */
	private static Attribute packageWithUser(String itemType, String selection, String groupBehaviour) {
		// Builds pkg, then transportItemCategories, then the item type, then item-0; the selection
		// attribute and the two behaviour options are children of item-0.
		Attribute root = BAO.Attribute().newAttribute("pkg");
		Attribute categories = BAO.Attribute().newAttribute("transportItemCategories");
		BAO.Attribute().appendChild(root, categories);
		Attribute type = BAO.Attribute().newAttribute(itemType);
		BAO.Attribute().appendChild(categories, type);
		Attribute item = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().appendChild(type, item);
		// The selection is split at its first '=': for "userLogin=junit-transport-user" the
		// attribute is named userLogin and holds the login. A selection without '=' gives indexOf
		// -1, and substring then throws.
		BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute(selection.substring(0, selection.indexOf('=')), selection.substring(selection.indexOf('=') + 1)));
		BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute("UserGroupImportBehaviour", groupBehaviour));
		BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute("ndsImportBehaviour", "optNoNdsReference"));
		return root;
	}

	/** exports the user, deletes it (and its group) and imports the package again */
	private ImportResultImpl exportDeleteAndImport(String groupBehaviour) throws Exception {
		// The plain user item, which selects by the exact login.
		return exportDeleteAndImport(UserTransportItem.TYPE_NAME, "userLogin=" + LOGIN, groupBehaviour);
	}

	private ImportResultImpl exportDeleteAndImport(String itemType, String selection, String groupBehaviour) throws Exception {
		// Each call gets a new session, and the session user's login is set to admin before the
		// export.
		IoletSession session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		BAO.User().setLogin(session.getSessionUserData().getUser(), "admin");
		TransportPackageController export = new TransportPackageController();
		// The zip is named item type plus behaviour plus .zip, for example
		// "filtereduseroptCreateUserGroupsOnImport.zip", so tests with different options never
		// share a file.
		export.createTransportPackageZip(session, packageWithUser(itemType, selection, groupBehaviour), itemType + groupBehaviour + ".zip", "export", false, null);
		// The file is checked in the export directory before anything is deleted, so a failed
		// export stops the test here and not at the import.
		assertTrue(new File(TransportPackageImExHelper.getExportDir(), itemType + groupBehaviour + ".zip").isFile());

		// User and group are deleted so that the import has to create them again; assertNull
		// proves the deletion.
		deleteUserAndGroup();
		assertNull(selectUser());
		TransportPackageController imp = new TransportPackageController();
		// Prepare with the zip name, import the items, then finish. The result is taken before
		// finish and returned after it.
		imp.prepareZipArchiveImport(session, itemType + groupBehaviour + ".zip", false, "import", false, null, null);
		ImportResultImpl result = imp.importTransportItems(session, null, null, null, null);
		imp.finishZipArchiveImport(session);
		return result;
	}

	@Test
	void exportsAUserAndImportsItWithItsGroup() throws Exception {
		ImportResultImpl result = exportDeleteAndImport("optCreateUserGroupsOnImport");

		// One imported item: the single user the package selects.
		assertEquals(1, result.getNoOfImportedItems());
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			User imported = ManagerService.getUserManager().selectUserByLogin(DBIdent.RDEUSER, tha, LOGIN);
			assertNotNull(imported);
			assertEquals("Doe", imported.getLastName());
			assertEquals("red", BAO.User().getAttrValue(imported, "profile.color"));
			UserGroup group = ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, GROUP);
			assertNotNull(group);
			// The group was created again by the import, and the user is back in it.
			assertTrue(BAO.User().isInGroup(imported, group));
		}
	}

	@Test
	void userWhoseGroupIsMissingIsLeftOutWhenTheOptionSaysSo() throws Exception {
		// The group was deleted before the import, and with this option the user is not imported,
		// so no user has the login afterwards.
		exportDeleteAndImport("optDoNotImportUserOnLooseEnd");

		assertNull(selectUser());
	}

	@Test
	void filteredUserItemTransportsTheUsersOfItsQuery() throws Exception {
		// This item selects by login pattern instead of an exact login, and the pattern matches
		// LOGIN, so the same user comes back.
		exportDeleteAndImport("filtereduser", "userLoginFilter=junit-transport-*", "optCreateUserGroupsOnImport");

		assertEquals("Doe", selectUser().getLastName());
	}
}
