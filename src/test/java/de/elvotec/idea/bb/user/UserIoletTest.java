/*
 * Calls the IUSER iolet's do methods by reflection, without the broker, inside one program started
 * for the whole class and with one shared IDEA session. Each test builds the request its caller
 * would send (alias, method name, payload, parameters), invokes the matching method on a new
 * UserIolet and checks the value of the response: a Boolean, a User, a Message with its code, an
 * ImportResult or a Page. The logins the tests create all start with iolet. and are deleted in
 * stop, after every test has run.
 */
package de.elvotec.idea.bb.user;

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
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.RemoteExecutionException;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.imex.ImportResult;
import de.elvotec.idea.message.Message;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The user repository iolet IUSER, called with the requests its callers build (user dynament,
 * API user controller, user import/export, user lists); without its licence module the program
 * refuses the iolet (as IoletWebletAliasTest checks for every alias through the client broker).
 */
class UserIoletTest {
	/**
	 * Started once in start and stopped in stop, after the users are deleted, because the deleting
	 * calls need the running program.
	 */
	private static RunningProgram program;
	/**
	 * Passed as the session to every reflective call; the licence test alone sends a request
	 * through it.
	 */
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("useriolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
	}

	@AfterAll
	static void stop() throws Exception {
		// Iolet.anna is already deleted by its own test, and DeleteUser answers an unknown login
		// with a message rather than an exception, so the loop does not stop on a missing login.
		for (String login : new String[] { "iolet.anna", "iolet.bert", "iolet.carl", "iolet.dora", "iolet.emil", "iolet.emma" }) {
			call("DeleteUser", login);
		}
		program.stop();
	}

	/** calls the iolet's method "do" + method as the server broker does */
	private static Object call(IoletRequest request) throws Exception {
		// The method is looked up as "do" plus the request's method with the parameters
		// (IoletSession, IoletRequest), so "SelectUser" resolves doSelectUser; a name the iolet
		// lacks throws NoSuchMethodException.
		Method method = UserIolet.class.getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class);
		// A new iolet serves each call; an exception thrown inside arrives wrapped in
		// InvocationTargetException, and the response's parameters are dropped.
		return ((IoletResponse) method.invoke(new UserIolet(), session, request)).getValue();
	}

	private static Object call(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, method, value);
		// Each request built by this helper sets perm to no, as the explicitly built requests
		// below also do.
		request.setParameter("perm", "no");
		return call(request);
	}

	/**
	 * Builds an unsaved user whose name is its login; nothing is stored until InsertUser or
	 * ImportUser is called with it.
	 */
	private static User newUser(String login, String email) {
		User user = BAO.User().newUser(login);
		user.setName(login);
		user.setEmail(email);
		return user;
	}

	@Test
	void userIsInsertedFoundUpdatedAndDeletedByLogin() throws Exception {
		assertEquals(Boolean.TRUE, call("InsertUser", newUser("iolet.anna", "anna@example.org")));
		assertEquals(Boolean.TRUE, call("ExistUser", "iolet.anna"));
		User stored = (User) call("SelectUser", "iolet.anna");
		assertEquals("anna@example.org", stored.getEmail());

		// as the user dynament updates a user
		stored.setEmail("anna@example.com");
		IoletRequest update = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", stored);
		// Sent as the user dynament sends an update; the answer is a Message, not a Boolean as for
		// InsertUser.
		update.setParameter("user.roles.update", "yes");
		update.setParameter("perm", "no");
		Message message = (Message) call(update);
		assertTrue(message.isSuccess());
		// USI0004I is the code a successful update answers with.
		assertEquals("USI0004I", message.getCode());
		assertEquals("anna@example.com", ((User) call("SelectUser", "iolet.anna")).getEmail());

		// a second user of the login is refused
		assertInstanceOf(Message.class, call("InsertUser", newUser("iolet.anna", "other@example.org")));

		// DeleteUser answers TRUE for a stored login; afterwards ExistUser answers FALSE for it.
		assertEquals(Boolean.TRUE, call("DeleteUser", "iolet.anna"));
		assertEquals(Boolean.FALSE, call("ExistUser", "iolet.anna"));
	}

	@Test
	void unknownLoginIsAnsweredWithAMessage() throws Exception {
		// An unknown login is not an exception: SelectUser answers the message USI0001E in place
		// of a user, ExistUser FALSE and DeleteUser the message USI0002I, so callers must check
		// the type of the value.
		assertEquals("USI0001E", ((Message) call("SelectUser", "iolet.nobody")).getCode());
		assertEquals(Boolean.FALSE, call("ExistUser", "iolet.nobody"));
		assertEquals("USI0002I", ((Message) call("DeleteUser", "iolet.nobody")).getCode());
	}

	@Test
	void updateOfAnUnknownLoginIsNotReportedAsDone() throws Exception {
		// The user carries a login that is not stored, so the update finds nothing and answers
		// USI0001E as a failed message.
		IoletRequest update = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", newUser("iolet.nobody", "nobody@example.org"));
		update.setParameter("perm", "no");
		Message message = (Message) call(update);
		assertEquals("USI0001E", message.getCode());
		assertFalse(message.isSuccess());
	}

	@Test
	void importInsertsANewUserAndUpdatesAKnownOne() throws Exception {
		// The first import of iolet.dora inserts, the second with the same login updates; the
		// ImportResult message serves as the failure text of each assertion.
		ImportResult first = (ImportResult) call("ImportUser", newUser("iolet.dora", "dora@example.org"));
		assertTrue(first.isOk(), first.getMessage());
		ImportResult second = (ImportResult) call("ImportUser", newUser("iolet.dora", "dora@example.com"));
		assertTrue(second.isOk(), second.getMessage());
		assertEquals("dora@example.com", ((User) call("SelectUser", "iolet.dora")).getEmail());
	}

	@Test
	void usersOfTheQueryGetTheSwitchedOnFieldsAndAttributes() throws Exception {
		call("InsertUser", newUser("iolet.emil", "emil@example.org"));
		call("InsertUser", newUser("iolet.emma", "emma@example.org"));
		// Only a field whose SWT switch is set is applied: the first name is switched on, the
		// email is set but not switched on and must stay as stored, and the RGA entry adds the
		// attribute dept with the value sales.
		UsersUpdateAttributes update = new UsersUpdateAttributes();
		update.setFirstName("First");
		update.setFirstNameSWT(true);
		update.setEmail("not.switched.on@example.org");
		update.addToRGAList(new RGAObject(UsersUpdateConstants.RGAType.ADD_ATTRIBUTE, "dept", "sales", UsersUpdateConstants.ValueType.SET));

		// as the update-by-filter process sends it
		UserQuery query = new UserQuery();
		// The wildcard matches iolet.emil and iolet.emma, the two users inserted above.
		query.setLogin("iolet.em*");
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUsersAttributes", query);
		// The query travels as the request value and the update as the parameter
		// user_update_attributes.
		request.setParameter("user_update_attributes", update);
		request.setParameter("perm", "no");
		assertTrue(((Message) call(request)).isSuccess());

		for (String login : new String[] { "iolet.emil", "iolet.emma" }) {
			User user = (User) call("SelectUser", login);
			assertEquals("First", user.getFirstName());
			assertEquals(login.substring(6) + "@example.org", user.getEmail());
			assertEquals("sales", BAO.User().getAttrValue(user, "dept"));
		}
	}

	@Test
	void theProgramRefusesTheIoletWithoutItsLicenceModule() {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectUser", "iolet.anna");
		// Unlike call, this goes through the session's executeIoletRequest, and the program
		// answers with a RemoteExecutionException.
		assertThrows(RemoteExecutionException.class, () -> session.executeIoletRequest(request));
	}

	@Test
	void loginsAreListedInPagesAfterTheOffset() throws Exception {
		call("InsertUser", newUser("iolet.bert", "bert@example.org"));
		call("InsertUser", newUser("iolet.carl", "carl@example.org"));

		// as the user export reads the logins in chunks
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "SelectAllUserLogins", null);
		// With offset iolet.bert and at most one login the answer is just iolet.carl: the offset
		// login itself is not listed.
		request.setParameter("loginOffset", "iolet.bert");
		request.setParameter("maxQuerySize", 1);
		assertEquals(List.of("iolet.carl"), call(request));

		// as the user list of the user dialogs selects users
		UserQuery query = new UserQuery();
		// The ? stands for one character, so iolet.?ert selects iolet.bert alone.
		query.setLogin("iolet.?ert");
		@SuppressWarnings("unchecked")
		Page<UserIdentity> page = (Page<UserIdentity>) call("SelectUsers2", query);
		List<String> logins = new ArrayList<>();
		page.forEach(identity -> logins.add(identity.getLogin()));
		assertEquals(List.of("iolet.bert"), logins);
		// No page follows the single match.
		assertFalse(page.moreDown());
	}
}
