/*
 * Checks the two ways the cipher manager encrypts. A package key is generated and then encrypted
 * with a passphrase; data encrypted with the key and that passphrase can only be decrypted with a
 * key rebuilt from its stored parts and the same passphrase values. String values are encrypted
 * with a system key, which must be loaded from a key store that has first been set up in a
 * throwaway database partition. The partition stands in for RDEMASTER only inside a try, and the
 * finally block restores the master database and drops the partition.
 */
package de.elvotec.liveserver.security.crypto.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.DatabaseService;
import de.elvotec.dbaccess.utils.DatabaseServiceExtensionImpl;
import de.elvotec.dbaccess.utils.InterceptorServiceImpl;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.CipherManager;
import de.elvotec.liveserver.security.crypto.api.CipherManagerFactory;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.security.crypto.api.Passphrase;
import de.elvotec.liveserver.security.crypto.ext.CipherManagerUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Encrypts and decrypts through the cipher manager the way the program does: transport package
 * entries with a passphrase protected package key, attribute values with the system key.
 */
class CipherManagerImplTest {
	/**
	 * A field initialiser, so it is set up again for each test instance.
	 */
	private final CipherManager manager = CipherManagerFactory.getCipherManager();
	/**
	 * The tests decrypt with new Passphrase objects built from the same three values. Decryption
	 * therefore depends on those values and not on this object.
	 */
	private final Passphrase passphrase = new Passphrase("secret", "salt", 1000);

	private KeySpec newPackageKey() throws CipherException {
		// Each call gives a new AES key, protected by the passphrase field.
		return manager.generateEncryptedKey(CipherManagerUtils.getAlgorithmSpec(CipherManagerUtils.ALGORITHM_AES), passphrase);
	}

	/** the package key as the import reads it back from the stored parts */
	private static KeySpec readBack(KeySpec key) {
		// The key is rebuilt from its raw bytes, its ASN parameters and its context properties.
		// Decrypting with the rebuilt key shows that these three parts are enough to restore it.
		return CipherManagerUtils.convertKey(key.getKey(), key.getAsnParameters(), key.getContext().getProperties());
	}

	@Test
	void decryptsAPackageEntryWithTheStoredKeyAndThePassphrase() throws Exception {
		KeySpec key = newPackageKey();
		byte[] entry = "<usergroup>editors</usergroup>".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipEntry = new ByteArrayOutputStream();
		// The stream form of encrypt writes its output into the buffer, the way a package entry
		// would be written.
		manager.encrypt(new ByteArrayInputStream(entry), zipEntry, key, passphrase);

		assertArrayEquals(entry, manager.decrypt(zipEntry.toByteArray(), readBack(key), new Passphrase("secret", "salt", 1000)));
	}

	@Test
	void wrongPassphraseOrDamagedDataFails() throws Exception {
		KeySpec key = newPackageKey();
		byte[] encrypted = manager.encrypt("value".getBytes(StandardCharsets.UTF_8), key, passphrase);

		// Each failing case changes exactly one input: the passphrase text, the salt, a truncated
		// last byte, or text that is not hex.
		assertThrows(CipherException.class, () -> manager.decrypt(encrypted, readBack(key), new Passphrase("wrong", "salt", 1000)));
		assertThrows(CipherException.class, () -> manager.decrypt(encrypted, readBack(key), new Passphrase("secret", "pepper", 1000)));
		// The last two cases use the original key and passphrase, so the failure can only come
		// from the damaged data.
		assertThrows(CipherException.class, () -> manager.decrypt(Arrays.copyOf(encrypted, encrypted.length - 1), key, passphrase));
		assertThrows(CipherException.class, () -> manager.decrypt("not hex", key, passphrase));
	}

	@Test
	void encryptsAttributeValuesWithTheSystemKeyOfTheKeyStore() throws Exception {
		// These three properties tell DatabaseFactoryUtils how to reach a local database server,
		// and they must be set before ensureSchema and getDataSource are called.
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		// The interceptor service and the service extension are installed before the partition's
		// database is created.
		DAOBase.setInterceptorService(new InterceptorServiceImpl());
		DatabaseService.setExtension(new DatabaseServiceExtensionImpl());
		// The alias includes the current time, so each run gets a partition of its own, which
		// finally drops again.
		DBIdent partition = DBIdent.fromAlias("junit" + System.currentTimeMillis());
		partition.setDatabase(new OajdoDatabase(partition, null, DatabaseFactoryUtils.getDataSource()));
		// The master database is kept so that finally can put it back after RDEMASTER has been
		// pointed at the partition.
		Database masterDatabase = DBIdent.RDEMASTER.getDatabase();
		DBIdent.RDEMASTER.setDatabase(partition.getDatabase());
		try {
			// The key store is set up in the partition first; the next line then loads the system
			// key from it.
			CipherManagerUtils.initKeyStore();
			((CipherManagerImpl) manager).loadSystemKey();

			String encrypted = manager.encrypt("p@ssw0rd");
			// Two encryptions of the same value give different texts. Both still decrypt to the
			// original value.
			assertNotEquals(encrypted, manager.encrypt("p@ssw0rd"));
			assertEquals("p@ssw0rd", manager.decrypt(encrypted));
			// Dropping the first two characters of a valid encrypted text makes decryption fail.
			assertThrows(CipherException.class, () -> manager.decrypt(encrypted.substring(2)));
		} finally {
			// RDEMASTER is restored before the partition is dropped, so it does not point at a
			// dropped database after the test.
			DBIdent.RDEMASTER.setDatabase(masterDatabase);
			DatabaseFactoryUtils.dropDatabase(partition);
		}
	}
}
