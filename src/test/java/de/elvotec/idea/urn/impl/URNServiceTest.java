/*
 * Runs against a program started once for the class and gets the URN service from the
 * URNServiceFactory found by discovery. A user and a group with unique names get URNs before they
 * are stored. They are then stored and deleted in RDEUSER transactions, and existsObject is
 * checked at each stage. A second test checks which URN strings getURN accepts and which it
 * refuses with InvalidURNException.
 */
package de.elvotec.idea.urn.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.urn.api.URNServiceFactory;
import de.elvotec.liveserver.urn.api.InvalidURNException;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * URNs of users and user groups through the URN service of the started program (services
 * URN_SERVICE_FACTORY and URN_STRATEGY_FACTORY, strategies from URNStrategyFactory.properties):
 * stored objects are found by the URN of their login or path.
 */
class URNServiceTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("urn-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	/**
	 * Each store runs in its own RDEUSER transaction: beginIfFirst starts it, and commitOnCleanup
	 * is the last step before try-with-resources closes the handler.
	 */
	private static void store(DAO dao) {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			DBIdent.RDEUSER.getDatabase().makePersistent(tha, dao, 0);
			tha.commitOnCleanup();
		}
	}

	/**
	 * Looks up the stored database object for the DAO with getDBObject and deletes it, using the
	 * same transaction pattern as store.
	 */
	private static void delete(DAO dao) {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			DBIdent.RDEUSER.getDatabase().delete(tha, DBIdent.RDEUSER.getDatabase().getDBObject(tha, dao), 0);
			tha.commitOnCleanup();
		}
	}

	@Test
	void storedUsersAndGroupsAreFoundByTheirUrns() {
		URNService urns = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();
		// The nanoTime suffix gives each run a new login and group name, so an object left by an
		// earlier run cannot make the first existsObject checks true.
		String login = "urnuser" + System.nanoTime();
		User user = BAO.User().newUser(login);
		UserGroup group = BAO.UserGroup().newUserGroup("urngroup" + System.nanoTime(), "");

		// URNs can be created for objects that are not stored yet. The string form parses back to
		// an equal URN, but existsObject stays false until store.
		URN userUrn = urns.createURN(user);
		URN groupUrn = urns.createURN(group);
		assertEquals(userUrn, urns.getURN(userUrn.toString()));
		assertFalse(urns.existsObject(userUrn));
		assertFalse(urns.existsObject(groupUrn));

		store(user);
		store(group);
		try {
			assertTrue(urns.existsObject(userUrn));
			assertEquals(login, ((User) urns.getObject(urns.getURN(userUrn.toString()))).getLogin());
			assertTrue(urns.existsObject(groupUrn));
		} finally {
			delete(user);
			delete(group);
		}
		assertFalse(urns.existsObject(userUrn));
	}

	@Test
	void unknownTypeAndMalformedUrnsAreRefused() {
		URNService urns = Startup.getDiscoverSingleton().get(URNServiceFactory.class).getService();

		// "pamobject" is accepted as a type. An unknown type, a wrong "urx" scheme and a string
		// missing its last segment all throw.
		assertEquals("pamobject", urns.getURN("urn:reddot:pamobject:00").getType());
		assertThrows(InvalidURNException.class, () -> urns.getURN("urn:reddot:nosuchtype:00"));
		assertThrows(InvalidURNException.class, () -> urns.getURN("urx:reddot:user:00"));
		assertThrows(InvalidURNException.class, () -> urns.getURN("urn:reddot:user"));
	}
}
