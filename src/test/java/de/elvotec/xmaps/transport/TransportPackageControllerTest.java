/*
 * Exports the user group "editors" from one fresh database partition and imports it into a second
 * one, each time through a new TransportPackageController. Before each test, openStores starts the
 * three transport services, points the user database at the source partition and inserts the group
 * there; dropStores undoes this in reverse. exportAndImport carries the order the transport needs:
 * export while the source is the user database, switch to the target, then prepare, import and
 * finish. Every group lookup goes through DBIdent.RDEUSER, so it reads whichever partition
 * useAsUserDatabase set last.
 */
package de.elvotec.xmaps.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.CommonTransactionHandlerUtils;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.iolet.support.IoletSessionImpl;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.Passphrase;
import de.elvotec.liveserver.security.crypto.ext.CipherManagerUtils;
import de.elvotec.util.discovery.AbstractServiceConfiguration;
import de.elvotec.util.discovery.DiscoverSingleton;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports a user group into a transport package (zip archive, plain or encrypted) and imports it
 * into an empty user database, through the {@link TransportPackageController} as the transport
 * package dialogs do.
 */
class TransportPackageControllerTest {
	/**
	 * FileNames receives this directory as both of its roots, so the files FileNames places end up
	 * in a directory JUnit creates and deletes around each test.
	 */
	@TempDir
	Path writableArea;

	/**
	 * Aliases are fresh per test; dropStores drops both databases afterwards.
	 */
	private DBIdent source;
	private DBIdent target;
	/**
	 * The user database from before the test, kept because useAsUserDatabase replaces it;
	 * dropStores puts it back.
	 */
	private final Database userDatabase = DBIdent.RDEUSER.getDatabase();
	private final DiscoverSingleton services = Startup.getDiscoverSingleton();

	@BeforeEach
	void openStores() {
		// Read by DatabaseFactoryUtils, so these must be set before ensureSchema;
		// createDatabaseIfNotExist lets the connection succeed even when the schema is not there
		// yet.
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
		FileNames.init(writableArea.toFile(), writableArea.toFile());
		// the transport services: the item types and their zip archive strategies
		List<DiscoverSingleton.ServiceEntry> entries = new ArrayList<>();
		// Each service entry is built from the name, class name and level of its SingletonEnum
		// constant.
		for (SingletonEnum entry : new SingletonEnum[] { SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY, SingletonEnum.TRANSPORTITEMFACTORY,
				SingletonEnum.TRANSPORTITEMSTRATEGYABSTRACTFACTORY }) {
			entries.add(new DiscoverSingleton.ServiceEntry(entry.name(), entry.getClassName(), entry.getLevel()));
		}
		// Answers every configuration key with its default value, so the services start with their
		// defaults.
		AbstractServiceConfiguration configuration = new AbstractServiceConfiguration() {
			@Override
			public String getProperty(String key, String defaultValue) {
				return defaultValue;
			}
		};
		// One started service is expected for each of the three entries.
		assertEquals(3, services.start(entries, new ServiceInitContext("MASTERSERVLET", false),
				new ServiceConfigContext(services, configuration, "MASTERSERVLET", null)).size());
		// Both aliases share one timestamp and differ only by the src or dst suffix.
		long time = System.currentTimeMillis();
		source = DBIdent.fromAlias("junit" + time + "src");
		target = DBIdent.fromAlias("junit" + time + "dst");
		// the user group to transport
		useAsUserDatabase(source);
		// The group to transport is created in the source partition, before any export reads it.
		UserGroup editors = BAO.UserGroup().newUserGroup("editors", "the editors");
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			ManagerService.getUserGroupManager().insertUserGroup(DBIdent.RDEUSER, tha, editors, true, true, false);
			// Marks the insert to be committed when the try block closes the handler.
			tha.commitOnCleanup();
		}
	}

	@AfterEach
	void dropStores() {
		// Restored before the partitions are dropped, so the user database no longer points at a
		// database about to disappear.
		DBIdent.RDEUSER.setDatabase(userDatabase);
		FileNames.init(null, null);
		// Stops the services openStores started, so the next test's start begins from none.
		services.shutdown();
		DatabaseFactoryUtils.dropDatabase(source);
		DatabaseFactoryUtils.dropDatabase(target);
	}

	/** lets the user database (which the transport items use) be the partition of the ident */
	private static void useAsUserDatabase(DBIdent partition) {
		// Wraps the shared data source in a new database for the partition; from here on every
		// manager call made with DBIdent.RDEUSER works on it.
		partition.setDatabase(new OajdoDatabase(partition, null, DatabaseFactoryUtils.getDataSource()));
		DBIdent.RDEUSER.setDatabase(partition.getDatabase());
	}

	private static UserGroup selectGroup(String path) {
		// A transaction is begun for the read but never committed; the group is looked up in the
		// current user database.
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
			tha.beginIfFirst();
			return ManagerService.getUserGroupManager().selectUserGroupByPath(DBIdent.RDEUSER, tha, path);
		}
	}

	/** the package definition as the dialog stores it: one user group item */
	private static Attribute packageWithGroup(String path) {
		// Builds the tree pkg, transportItemCategories, usergroup, item-0, with the group path and
		// its import behaviour as children of the item.
		Attribute root = BAO.Attribute().newAttribute("pkg");
		Attribute categories = BAO.Attribute().newAttribute("transportItemCategories");
		BAO.Attribute().appendChild(root, categories);
		Attribute type = BAO.Attribute().newAttribute("usergroup");
		BAO.Attribute().appendChild(categories, type);
		Attribute item = BAO.Attribute().newAttribute("item-0");
		BAO.Attribute().appendChild(type, item);
		BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute("usergroup", path));
		BAO.Attribute().appendChild(item, BAO.Attribute().newAttribute("group_import_behaviour", "optCreateParentGroup"));
		return root;
	}

	/**
	 * Exports the package with the user group "editors" of the source database and imports it into
	 * the target database.
	 */
	private ImportResultImpl exportAndImport(CipherContext exportKey, CipherContext importKey) throws Exception {
		useAsUserDatabase(source);
		// A new session each call, logged in as admin.
		IoletSession session = IoletSessionImpl.newInstance(WebletSessionPoolType.IDEA, "junit", null);
		BAO.User().setLogin(session.getSessionUserData().getUser(), "admin");

		TransportPackageController export = new TransportPackageController();
		// With a null key the archive is plain; with a cipher context it is encrypted.
		export.createTransportPackageZip(session, packageWithGroup("editors"), "pkg.zip", "export", false, exportKey);
		assertTrue(new File(TransportPackageImExHelper.getExportDir(), "pkg.zip").isFile());

		useAsUserDatabase(target);
		// The target must not hold the group yet; otherwise a successful import could not be told
		// apart from a leftover.
		assertNull(selectGroup("editors"));
		TransportPackageController imp = new TransportPackageController();
		// The import's cipher context goes in here, before the items are imported.
		imp.prepareZipArchiveImport(session, "pkg.zip", false, "import", false, null, importKey);
		ImportResultImpl result = imp.importTransportItems(session, null, null, null, null);
		// Called after importTransportItems.
		imp.finishZipArchiveImport(session);
		return result;
	}

	@Test
	void exportsAUserGroupAndImportsItIntoAnotherDatabase() throws Exception {
		// Both cipher contexts null: a plain package.
		ImportResultImpl result = exportAndImport(null, null);

		assertEquals(1, result.getStatus());
		assertEquals(1, result.getNoOfImportedItems());
		UserGroup imported = selectGroup("editors");
		assertNotNull(imported);
		assertEquals("the editors", imported.getDescription());
	}

	@Test
	void encryptedPackageIsImportedOnlyWithItsPassphrase() throws Exception {
		// Salt and iteration count are the same in the right and the wrong passphrase, so only the
		// secret differs.
		Passphrase passphrase = new Passphrase("secret", "salt", 1000);
		KeySpec key = CipherManagerFactory.getCipherManager().generateEncryptedKey(
				CipherManagerUtils.getAlgorithmSpec(CipherManagerUtils.ALGORITHM_AES), passphrase);

		// A wrong passphrase yields zero imported items rather than an exception, and the target
		// keeps no group.
		assertEquals(0, exportAndImport(new CipherContext(key, passphrase), new CipherContext(null, new Passphrase("wrong", "salt", 1000))).getNoOfImportedItems());
		assertNull(selectGroup("editors"));

		// The second round exports again and imports with the right passphrase; the assertNull
		// inside exportAndImport holds because the first import left nothing.
		assertEquals(1, exportAndImport(new CipherContext(key, passphrase), new CipherContext(null, passphrase)).getNoOfImportedItems());
		assertEquals("the editors", selectGroup("editors").getDescription());
	}
}
