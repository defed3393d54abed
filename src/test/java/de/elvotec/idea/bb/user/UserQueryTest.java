/*
 * Searches users stored in a real MariaDB database and checks which logins a UserQuery finds.
 * Before all tests, the connection and schema are set up, and a store with its own alias is
 * created. Into it go groups editors and news (news a subgroup of editors) and three users. jdoe
 * is in editors, has last name Doe and color red. jsmith is in news with color blue. admin has
 * neither a group nor attributes. search() sends a group-path query (filter type 2) through
 * listByGroup and any other query through list, then sorts the logins. The last test checks
 * userFitsFilter on objects held only in memory. The store's database is dropped after all tests.
 */
package de.elvotec.idea.bb.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Searches stored users with a {@link UserQuery} the way the user search does: the user filter
 * through {@code UserManager.list}, the group filter through {@code UserManager.listByGroup}.
 */
class UserQueryTest {
	private static DBIdent dbIdent;

	@BeforeAll
	static void storeUsers() {
		// createDatabaseIfNotExist lets the MariaDB driver create the database on first
		// connection.
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		// The interceptor service is set statically on DAOBase before anything is made persistent.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
		// The timestamp makes the alias unique per run; dropStore removes its database afterwards.
		dbIdent = DBIdent.fromAlias("junit" + System.currentTimeMillis());
		dbIdent.setDatabase(new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource()));

		UserGroup editors = BAO.UserGroup().newUserGroup("editors", "");
		UserGroup news = BAO.UserGroup().newUserGroup("news", "");
		// The groups are stored before the users that reference them.
		BAO.UserGroup().addChildGroup(editors, news);
		store(editors);
		store(news);
		User jdoe = BAO.User().newUser("jdoe");
		BAO.User().setLastName(jdoe, "Doe");
		BAO.User().setAttrValue(jdoe, "profile.color", "red");
		BAO.User().addToGroup(jdoe, editors);
		User jsmith = BAO.User().newUser("jsmith");
		BAO.User().setAttrValue(jsmith, "profile.color", "blue");
		BAO.User().addToGroup(jsmith, news);
		// Each user is stored first and its memberships written afterwards; listByGroup finds
		// members through these relations.
		for (User user : List.of(jdoe, jsmith, BAO.User().newUser("admin"))) {
			store(user);
			ManagerService.getUserManager().updateUserGroupRelations(dbIdent, null, user);
		}
	}

	@AfterAll
	static void dropStore() {
		DatabaseFactoryUtils.dropDatabase(dbIdent);
	}

	private static void store(DAO dao) {
		// Each object is persisted in its own transaction, which commits when the handler is
		// closed.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			dbIdent.getDatabase().makePersistent(tha, dao, 0);
			tha.commitOnCleanup();
		}
	}

	/** the logins the user search finds, as the user lists do it (group path: through the memberships) */
	private static List<String> search(UserQuery query) {
		// The page order is not relied on; the logins are sorted so the assertions can compare
		// lists.
		Page<UserIdentity> page = query.getFilterType() == 2
				? ManagerFactory.getUserManager().listByGroup(dbIdent, null, query.getPamRelationDbFilter(), -1, null)
				: ManagerFactory.getUserManager().list(dbIdent, null, query.getUserDbFilter(), -1, null);
		List<String> logins = new ArrayList<String>();
		for (UserIdentity oid : page) {
			logins.add(oid.getLogin());
		}
		java.util.Collections.sort(logins);
		return logins;
	}

	private static UserQuery query(String login) {
		UserQuery query = new UserQuery();
		query.setLogin(login);
		return query;
	}

	@Test
	void findsUsersByLogin() {
		assertEquals(List.of("jdoe"), search(query("jdoe")));
	}

	@Test
	void loginIsComparedCaseSensitivelyAndNamesIgnoreCase() {
		// Logins are compared case-sensitively, so JDOE and J* find nothing, while the last name
		// DOE still finds Doe.
		assertEquals(List.of(), search(query("JDOE")));
		assertEquals(List.of(), search(query("J*")));
		UserQuery byName = new UserQuery();
		byName.setLastName("DOE");
		assertEquals(List.of("jdoe"), search(byName));
	}

	@Test
	void starMatchesAnyCharactersQuestionMarkOneAndALoneStarAll() {
		// j* matches both j-users, j?oe matches jdoe with ? standing for d, j?doe needs six
		// characters and matches none, and a lone * includes admin.
		assertEquals(List.of("jdoe", "jsmith"), search(query("j*")));
		assertEquals(List.of("jdoe"), search(query("j?oe")));
		assertEquals(List.of(), search(query("j?doe")));
		assertEquals(List.of("admin", "jdoe", "jsmith"), search(query("*")));
	}

	@Test
	void findsUsersByAttributeValue() {
		UserQuery query = new UserQuery();
		query.setAttrName("profile.color");
		query.setAttrValue("red");
		assertEquals(List.of("jdoe"), search(query));
		// With no value, any user having the attribute fits; no user has profile.size.
		query.setAttrValue(null);
		assertEquals(List.of("jdoe", "jsmith"), search(query));
		query.setAttrName("profile.size");
		assertEquals(List.of(), search(query));
	}

	@Test
	void findsMembersByGroupPathWithTheUserCriteria() {
		UserQuery query = new UserQuery();
		// editors finds only the direct member jdoe; editors.* finds members of its subgroups
		// (jsmith via news); editors* finds both. Adding the login js* then narrows the result to
		// jsmith.
		query.setGroupPath("editors");
		assertEquals(List.of("jdoe"), search(query));
		query.setGroupPath("editors.*");
		assertEquals(List.of("jsmith"), search(query));
		query.setGroupPath("editors*");
		assertEquals(List.of("jdoe", "jsmith"), search(query));
		query.setLogin("js*");
		assertEquals(List.of("jsmith"), search(query));
	}

	@Test
	void aUserFitsTheGroupPathOrPatternOfItsGroupsSubgroupButNotOfAGroupOfTheSameBeginning() {
		// These objects are never stored. jroe's group editorsboard begins like editors but must
		// match neither the path nor the pattern. jsmith fits editors through its subgroup news,
		// unlike the stored search at 405.
		UserGroup editors = BAO.UserGroup().newUserGroup("editors", "");
		UserGroup news = BAO.UserGroup().newUserGroup("news", "");
		BAO.UserGroup().addChildGroup(editors, news);
		User jsmith = BAO.User().newUser("jsmith");
		BAO.User().addToGroup(jsmith, news);
		User jroe = BAO.User().newUser("jroe");
		BAO.User().addToGroup(jroe, BAO.UserGroup().newUserGroup("editorsboard", ""));
		UserQuery query = new UserQuery();
		query.setGroupPath("editors");
		assertTrue(ManagerService.getUserManager().userFitsFilter(jsmith, query, false));
		assertFalse(ManagerService.getUserManager().userFitsFilter(jroe, query, false));
		query.setGroupPath("editors.*");
		assertTrue(ManagerService.getUserManager().userFitsFilter(jsmith, query, false));
		assertFalse(ManagerService.getUserManager().userFitsFilter(jroe, query, false));
	}
}
