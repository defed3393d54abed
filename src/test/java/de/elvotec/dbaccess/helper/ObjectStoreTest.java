/*
 * Stores model objects through the BAO helpers and reads them back with filter queries on a real
 * database, under a new alias per run. openStore sets the connection system properties, ensures
 * the schema, installs the DAO interceptor service and binds an OajdoDatabase to the new DBIdent;
 * dropStore drops it. store commits one object in a transaction of its own, and reads open their
 * own transactions, so checks see committed data. The tests cover an attribute tree with child
 * removal, group membership, content with locale data, licence records and rollback after a failed
 * insert.
 */
package de.elvotec.dbaccess.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.AttributeImpl;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.idea.license.License;
import de.elvotec.dbaccess.idea.license.LicenseImpl;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.dbaccess.utils.UserManagerUtils;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.StandardContentImpl;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stores and reads model objects through their BAOs and the object store on MariaDB
 * (127.0.0.1:3306, root, no password; database deliveryserver, one partition per test run).
 */
class ObjectStoreTest {
	private static DBIdent dbIdent;
	private static Database database;

	@BeforeAll
	static void openStore() {
		// createDatabaseIfNotExist in the JDBC URL lets the first run create the database.
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		// Installed once for all tests, before any DAO is stored.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
		// The alias ends in the current time in milliseconds, so each run gets its own partition,
		// and dropStore drops only that one.
		dbIdent = DBIdent.fromAlias("junit" + System.currentTimeMillis());
		database = new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource());
		// The DBIdent and the database refer to each other; transaction handlers below are created
		// from the DBIdent alone.
		dbIdent.setDatabase(database);
	}

	@AfterAll
	static void dropStore() {
		DatabaseFactoryUtils.dropDatabase(dbIdent);
	}

	/**
	 * Translates the member name to its id for the DAO class, filters for equality with value, and
	 * returns the first match. The rollback test relies on null when nothing matches. The result
	 * is cast to the caller's type unchecked.
	 */
	private static <T> T findBy(TransactionHandler tha, int daoClassId, String member, String value) {
		Query query = new QueryImpl(daoClassId);
		query.setFilter(FilterImpl.eq(DAOHelper.memberNameToId(daoClassId, member), value));
		return database.getFirst(tha, query, null, 0);
	}

	private static void store(DAO dao) {
		// The handler closes at the end of the block. commitOnCleanup marks the work to be
		// committed then, so an exception before it leaves nothing committed, as the rollback test
		// shows.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			database.makePersistent(tha, dao, 0);
			tha.commitOnCleanup();
		}
	}

	@Test
	void storesAndReadsBackAnAttributeTree() {
		Attribute root = BAO.Attribute().newAttribute("profile");
		BAO.Attribute().setAttrValue(root, "color", "red");
		// color gets a second value, so it holds red then blue, in that order.
		BAO.Attribute().addValue(BAO.Attribute().getChildByName(root, "color"), "blue");
		// The dotted name puts shade under color, as the parent check below confirms.
		BAO.Attribute().setAttrValue(root, "color.shade", "dark");
		store(root);

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Attribute read = findBy(tha, AttributeImpl.DAO_CLASS_ID, "name", "profile");
			assertNotNull(read);
			assertArrayEquals(new String[] {"red", "blue"}, BAO.Attribute().getAttrValues(read, "color"));
			assertEquals("dark", BAO.Attribute().getAttrValue(read, "color.shade"));
			Attribute shade = BAO.Attribute().getAttributeByName(read, "color.shade");
			assertEquals("color", shade.getParent().getName());

			// The removal is done in the same transaction as the read and committed at close; a
			// fresh transaction then checks it.
			BAO.Attribute().removeChild(BAO.Attribute().getChildByName(read, "color"), shade);
			tha.commitOnCleanup();
		}
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Attribute read = findBy(tha, AttributeImpl.DAO_CLASS_ID, "name", "profile");
			assertNull(BAO.Attribute().getAttributeByNameNoEx(read, "color.shade"));
			assertEquals("red", BAO.Attribute().getAttrValue(read, "color"));
		}
	}

	@Test
	void storesAUserWithItsGroups() {
		UserGroup editors = BAO.UserGroup().newUserGroup("editors", "");
		store(editors);
		User user = BAO.User().newUser("jdoe");
		BAO.User().addToGroup(user, editors);
		store(user);
		// The group relation is written by the user manager after the user is stored; the
		// selection below reads that relation.
		ManagerService.getUserManager().updateUserGroupRelations(dbIdent, null, user);

		List<String> logins = new ArrayList<String>();
		for (User member : UserManagerUtils.selectUsersInGroup(dbIdent, null, editors)) {
			logins.add(member.getLogin());
			assertTrue(BAO.User().isInGroup(member, editors));
		}
		assertEquals(List.of("jdoe"), logins);

		// After the relation is removed the group has no members.
		ManagerService.getUserManager().removeUserGroupRelation(dbIdent, null, user, editors);
		assertTrue(UserManagerUtils.selectUsersInGroup(dbIdent, null, editors).isEmpty());
	}

	@Test
	void storesAContentWithItsData() {
		StandardContent content = BAO.StandardContent().newStandardContent((short) 1, "welcome.html", "", "author");
		TextContentData data = BAO.TextContentData().newTextContentData("<p>Hallo</p>");
		// Only German data is added, so the English lookup below gives null.
		data.setLocaleString("de");
		BAO.StandardContent().add(content, data);
		store(content);

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			StandardContent read = findBy(tha, StandardContentImpl.DAO_CLASS_ID, "name", "welcome.html");
			assertNotNull(read);
			ContentData readData = BAO.StandardContent().get(read, Locale.GERMAN);
			assertEquals("<p>Hallo</p>", BAO.TextContentData().getText((TextContentData) readData));
			assertNull(BAO.StandardContent().get(read, Locale.ENGLISH));
		}
	}

	@Test
	void storesAndSelectsALicenceRecord() {
		LicenseImpl record = new LicenseImpl();
		record.setLicenseString("encoded-licence");
		store(record);

		List<String> stored = new ArrayList<String>();
		for (License read : ManagerService.getLicenseManager().selectLicenseRecords(dbIdent, null)) {
			stored.add(read.getLicenseString());
		}
		assertEquals(List.of("encoded-licence"), stored);
	}

	@Test
	void rollsBackWhenTheWorkFails() {
		// The first user named taken is committed on its own, so the second insert below hits an
		// existing login.
		store(BAO.User().newUser("taken"));
		assertThrows(NonUniqueException.class, () -> {
			try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
				tha.beginIfFirst();
				// Made persistent in the same transaction as the insert that throws. The check
				// below shows the attribute was not committed.
				database.makePersistent(tha, BAO.Attribute().newAttribute("failing", "x"), 0);
				ManagerService.getUserManager().insertUser(dbIdent, tha, BAO.User().newUser("taken"));
				tha.commitOnCleanup();
			}
		});
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			assertNull(findBy(tha, AttributeImpl.DAO_CLASS_ID, "name", "failing"));
		}
	}
}
