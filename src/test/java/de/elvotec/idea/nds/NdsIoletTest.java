/*
 * Exercises the directory service iolet against an in-memory LDAP server that holds two
 * inetOrgPerson entries, with a connector and an import task written into the program registry.
 * start builds the directory first, because the connector must store the port the server picked,
 * and only then starts the program and a session and writes the registry entries through modify.
 * Most tests call NdsIolet's do-methods directly, while runImport drives NdsImportProcess and
 * returns its report. Task settings written by one run stay in the registry and apply to later
 * runs. stop deletes the test users and removes both registry keys, then stops the program and the
 * directory.
 */
package de.elvotec.idea.nds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.weldero.deliveryserver.RunningProgram;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.idea.bb.user.UserIolet;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The directory service iolet INDS, called with the requests its callers build (user dynament, API
 * user controller, planned directory user import), on a directory connector that points at an
 * in-memory LDAP server of the test holding the users ldap.anna and ldap.bert.
 */
class NdsIoletTest {
	/**
	 * Alias of the connector: it is the suffix of the connector's registry key, and the tests also
	 * expect it as a stored user's authentication system and link connector.
	 */
	private static final String ALIAS = "junitldap";
	/**
	 * Registry key of the planned import task, whose name ends in the connector alias; runImport
	 * writes its settings and stop removes it.
	 */
	private static final String TASK = "reddot.idea.user.nds-import.junitldap";

	private static InMemoryDirectoryServer directory;
	private static RunningProgram program;
	private static IoletSession session;

	@BeforeAll
	static void start() throws Exception {
		// Root suffix of the in-memory server; every entry added below and the connector's base-dn
		// lie under it.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
		config.addAdditionalBindCredentials("cn=admin,dc=example,dc=org", "secret");
		// Port 0 lets the system pick a free port, and getListenPort reads the real one later; for
		// example, an assigned 40123 is stored as "40123" in the connector.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		directory = new InMemoryDirectoryServer(config);
		directory.add("dn: dc=example,dc=org", "objectClass: domain", "dc: example");
		directory.add("dn: ou=people,dc=example,dc=org", "objectClass: organizationalUnit", "ou: people");
		for (String login : new String[] { "anna", "bert" }) {
			// Each entry gets ldap.<name> as uid, which the connector reads as its login field,
			// and a description that the connector maps through map-attr-name; the retrieve test
			// shows this yields the email <name>@example.org.
			directory.add("dn: uid=ldap." + login + ",ou=people,dc=example,dc=org", "objectClass: inetOrgPerson", "uid: ldap." + login,
					"cn: " + login, "sn: " + login, "description: =#=CIS-FIELD:email=#=" + login + "@example.org");
		}
		// The listener must be running before the connector is used, and getListenPort is read
		// only after this call.
		directory.startListening();

		// The registry and the iolet session used below need the started program.
		program = RunningProgram.start("ndsiolet-test");
		session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		// the connector as the directory service dialog stores it (paged by one user; the repository
		// keeps the changes of its users)
		modify(block -> {
			ParameterHandler connector = block.getParameterHandler("reddot.idea.nds." + ALIAS);
			connector.setParameter("host-name", "127.0.0.1");
			connector.setParameter("port", Integer.toString(directory.getListenPort()));
			connector.setParameter("mastersecurity", "simple");
			connector.setParameter("bind-dn", "cn=admin,dc=example,dc=org");
			connector.setParameter("bind-pw", "secret");
			connector.setParameter("base-dn", "dc=example,dc=org");
			connector.setParameter("search-user-base", "ou=people");
			connector.setParameter("search-user-filter", "objectClass=inetOrgPerson");
			connector.setParameter("login-field", "uid");
			connector.setParameter("login-field-dn", "uid");
			connector.setParameter("ldap-user-retrieve", "true");
			connector.setParameter("map-attr-name", "description");
			connector.setParameter("pageSize", "1");
			connector.setParameter("ldap-user-do-cisstore", "true");
			// The task names the connector alias, which ties the planned import to the connector
			// written above.
			block.getParameterHandler(TASK).setParameter("nds-import-nds-conn", ALIAS);
		});
	}

	@AfterAll
	static void stop() throws Exception {
		// The list includes logins that only the import test creates, so cleanup covers every user
		// that any test may have stored, whichever tests ran.
		for (String login : new String[] { "ldap.anna", "ldap.bert", "ldap.gone", "local.carl" }) {
			user("DeleteUser", login);
		}
		modify(block -> {
			block.getParameterHandler().removeAttribute("reddot.idea.nds." + ALIAS);
			block.getParameterHandler().removeAttribute(TASK);
		});
		program.stop();
		directory.shutDown(true);
	}

	/**
	 * Works like a Consumer but may throw checked exceptions, so the lambdas can call registry
	 * methods that declare them.
	 */
	private interface Change {
		void apply(RegistryModificationBlock block) throws Exception;
	}

	/**
	 * Opens a modification block, applies the change and marks the block for commit before
	 * try-with-resources closes it; if the change throws, commitOnCleanup is never reached.
	 */
	private static void modify(Change change) throws Exception {
		RegistryService registry = (RegistryService) Startup.getDiscoverSingleton().get(SingletonEnum.REGISTRYSERVICE);
		try (RegistryModificationBlock block = registry.beginModification()) {
			change.apply(block);
			block.commitOnCleanup();
		}
	}

	/**
	 * Calls UserIolet's do<method> by reflection with the shared session, so "SelectUser" reaches
	 * doSelectUser, and returns the response value. Every call sets perm to "no". An exception
	 * thrown by the iolet arrives wrapped in InvocationTargetException.
	 */
	private static Object user(String method, Serializable value) throws Exception {
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, method, value);
		request.setParameter("perm", "no");
		return ((IoletResponse) UserIolet.class.getMethod("do" + method, IoletSession.class, IoletRequest.class).invoke(new UserIolet(), session, request)).getValue();
	}

	/** the request of the user dynament and the user controller */
	private static IoletRequest dsRequest(String method, Serializable value) {
		// Only the nds-alias parameter picks the connector; the request value is the login or user
		// that the method works on.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.INDS, method, value);
		request.setParameter("nds-alias", ALIAS);
		return request;
	}

	/**
	 * Runs the planned import of the task with the settings as NdsImportProcess runs it: on the
	 * scheduler's session, whose iolet requests the licence refuses, or on a session that hands
	 * them to the iolets' do-methods, as the tests call them.
	 *
	 * @return the report of the run
	 */
	private static String runImport(boolean direct, String... settings) throws Exception {
		// Settings come as key-value pairs: ("nds-import-replace-users", "true") sets that one
		// parameter, and an odd count makes settings[i + 1] run out of bounds. Parameters not
		// named keep whatever earlier runs stored.
		modify(block -> {
			for (int i = 0; i < settings.length; i += 2) {
				block.getParameterHandler(TASK).setParameter(settings[i], settings[i + 1]);
			}
		});
		// The direct session's executeIoletRequest turns the alias into its class, creates the
		// iolet with its no-argument constructor and calls do<method> with this same session.
		// Nested iolet requests are therefore also served in-process, not on the path where the
		// licence refuses them.
		IoletSessionImpl processSession = direct ? new IoletSessionImpl() {
			@Override
			public IoletResponse executeIoletRequest(IoletRequest request) throws Exception {
				Object iolet = Class.forName(((IoletRequestImpl) request).getIoletAlias().getClassName()).getDeclaredConstructor().newInstance();
				return (IoletResponse) iolet.getClass().getMethod("do" + request.getMethod(), IoletSession.class, IoletRequest.class).invoke(iolet, this, request);
			}
		} : (IoletSessionImpl) IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit-nds", null);
		if (direct) {
			// The anonymous session is built with the plain constructor, so it has to be
			// initialised here; the other branch's session comes ready from newInstance.
			processSession.init(WebletSessionPoolType.IDEA, "junit-nds");
		}
		NdsImportProcess process = new NdsImportProcess();
		process.setIoletSession(processSession);
		// The forced process key supplies the ProcessInfo whose report lines are joined and
		// returned after the run.
		ProcessInfo processInfo = processSession.forceProcessKey("junit");
		process.setProcessInfo(processInfo);
		// The process reads the task settings from the registry, after the modify above has
		// committed them.
		process.setConfig(RegistryUtils.getAttribute(TASK));
		process.run();
		return String.join("", processInfo.getReport());
	}

	@Test
	void directoryUserIsRetrievedWithItsMappedFields() throws Exception {
		// A user holding only a login serves as the lookup key; the returned user carries fields
		// from the directory, here the email mapped from the description.
		User user = (User) new NdsIolet().doRetrieveDsUser(session, dsRequest("RetrieveDsUser", BAO.User().newUser("ldap.anna"))).getValue();
		assertEquals("ldap.anna", user.getLogin());
		assertEquals("anna@example.org", user.getEmail());

		// A login that is not in the directory gives a null value, not an exception.
		assertNull(new NdsIolet().doRetrieveDsUser(session, dsRequest("RetrieveDsUser", BAO.User().newUser("ldap.nobody"))).getValue());
	}

	@Test
	void existenceOfADirectoryUserIsAnswered() throws Exception {
		assertEquals(Boolean.TRUE, new NdsIolet().doExistsDsUser(session, dsRequest("ExistsDsUser", "ldap.bert")).getValue());
		assertEquals(Boolean.FALSE, new NdsIolet().doExistsDsUser(session, dsRequest("ExistsDsUser", "ldap.nobody")).getValue());
	}

	@Test
	void directoryLoginsAreAddedToTheRepositoryLoginsUpToTheLimit() throws Exception {
		// as the user controller merges the logins of the repository and the directory, page by page
		Map<String, String> repository = new LinkedHashMap<>(Map.of("local.carl", "local.carl"));
		// The request value is the connector alias, and collection carries the logins already
		// known, to which the iolet adds directory logins.
		IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.INDS, "SelectAllUserLogins", ALIAS);
		request.setParameter("collection", new LinkedHashMap<>(repository));
		// With one directory login allowed, the result is local.carl plus one of the two directory
		// logins, so 2 entries.
		request.setParameter("maxndsuser", 1);
		Map<?, ?> limited = (Map<?, ?>) new NdsIolet().doSelectAllUserLogins(session, request).getValue();
		assertEquals(2, limited.size(), limited.toString());
		assertTrue(limited.containsKey("local.carl"));

		// A fresh copy is passed, so the second call also starts from local.carl alone.
		request.setParameter("collection", new LinkedHashMap<>(repository));
		// A limit of 0 returns all three logins: local.carl, ldap.anna and ldap.bert.
		request.setParameter("maxndsuser", 0);
		Map<?, ?> all = (Map<?, ?>) new NdsIolet().doSelectAllUserLogins(session, request).getValue();
		assertEquals(Map.of("local.carl", "local.carl", "ldap.anna", "ldap.anna", "ldap.bert", "ldap.bert"), all);
	}

	@Test
	void plannedImportStoresTheDirectoryUsersAsTheTaskSays() throws Exception {
		// a stored user linked to the connector that the directory no longer holds, and one not linked
		User gone = BAO.User().newUser("ldap.gone");
		// Links ldap.gone to the connector before it is stored, so the import treats it as a
		// directory user that the directory no longer holds; local.carl stays unlinked.
		NdsUtils.updateUserLdapStatus(session, gone, ALIAS);
		user("InsertUser", gone);
		user("InsertUser", BAO.User().newUser("local.carl"));

		// The first run activates users, sets their authentication system and deletes linked users
		// missing from the directory; the report counts the two entries found and imported.
		String report = runImport(true, "nds-import-activate-users", "true", "nds-import-AuthenticationSystem", "true", "nds-import-delete-users", "true");
		assertTrue(report.contains("Users found = 2, imported = 2"), report);
		for (String login : new String[] { "ldap.anna", "ldap.bert" }) {
			User stored = (User) user("SelectUser", login);
			assertEquals(login.substring(5) + "@example.org", stored.getEmail());
			assertEquals(1, stored.getStatus());
			assertEquals(ALIAS, stored.getAuthenticationSystem());
			assertEquals(ALIAS, BAO.User().getDirectoryServiceLinkConnector(stored));
		}
		// ldap.gone was deleted because it was linked but absent from the directory, while the
		// unlinked local.carl survived.
		assertEquals(Boolean.FALSE, user("ExistUser", "ldap.gone"));
		assertEquals(Boolean.TRUE, user("ExistUser", "local.carl"));

		// a known user is replaced only when the task says so
		User anna = (User) user("SelectUser", "ldap.anna");
		anna.setEmail("changed@example.org");
		user("UpdateUser", anna);
		// With replace-users false the locally changed email survives; the settings of the first
		// run stay stored, and only this key changes.
		runImport(true, "nds-import-replace-users", "false");
		assertEquals("changed@example.org", ((User) user("SelectUser", "ldap.anna")).getEmail());
		// With replace-users true the directory's email overwrites the change again.
		runImport(true, "nds-import-replace-users", "true");
		assertEquals("anna@example.org", ((User) user("SelectUser", "ldap.anna")).getEmail());
	}

	@Test
	void theProgramRefusesTheImportWithoutTheIoletsLicenceModule() throws Exception {
		// No settings are written, so the task runs with what is stored; the program's session
		// refuses the iolet request, and the process reports the exception instead of counts.
		String report = runImport(false);
		assertTrue(report.contains("ERROR: Exception thrown when NdsIolet.doImportUsers() called"), report);
		assertFalse(report.contains("Users found"), report);
	}
}
