package de.elvotec.dbaccess.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.dbsupport.oajdo.helper.OajdoDatabase;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Stores and reads objects through the object store on MariaDB (127.0.0.1:3306, root, no
 * password; database deliveryserver_test).
 */
class ObjectStoreTest {
	private static DBIdent dbIdent;
	private static Database database;

	@BeforeAll
	static void openStore() {
		System.setProperty(DatabaseFactoryUtils.KEY_URL, "jdbc:mariadb://127.0.0.1:3306/deliveryserver_test?createDatabaseIfNotExist=true");
		System.setProperty(DatabaseFactoryUtils.KEY_USER, "root");
		System.setProperty(DatabaseFactoryUtils.KEY_PASSWORD, "");
		DatabaseFactoryUtils.ensureSchema();
		dbIdent = DBIdent.fromAlias("junit" + System.currentTimeMillis());
		database = new OajdoDatabase(dbIdent, null, DatabaseFactoryUtils.getDataSource());
		dbIdent.setDatabase(database);
	}

	@AfterAll
	static void dropStore() {
		DatabaseFactoryUtils.dropDatabase(dbIdent);
	}

	private static StoreTestNode findByName(TransactionHandler tha, String name) {
		Query query = new QueryImpl(9001);
		query.setFilter(FilterImpl.eq(0, FilterImpl.param(String.class)));
		return database.getFirst(tha, query, name, 0);
	}

	@Test
	void storesAndReadsBackATree() {
		StoreTestNode root = new StoreTestNode("root", "a", "b");
		StoreTestNode child = root.appendChild(new StoreTestNode("child"));
		child.appendChild(new StoreTestNode("grandchild"));
		root.appendChild(new StoreTestNode("second"));

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			database.makePersistent(tha, root, 0);
			tha.commitOnCleanup();
		}
		assertNotNull(root.getDatabaseId());

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			StoreTestNode read = findByName(tha, "root");
			assertNotNull(read);
			assertArrayEquals(new String[] {"a", "b"}, read.getValues());
			assertEquals(2, read.getChildren().size());
			StoreTestNode readChild = read.getChildren().get(0);
			assertEquals("child", readChild.getName());
			assertSame(read, readChild.getParent());
			assertEquals("grandchild", readChild.getChildren().get(0).getName());
			assertSame(readChild, findByName(tha, "child"));

			readChild.setName("renamed");
			tha.commitOnCleanup();
		}

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			assertNull(findByName(tha, "child"));
			StoreTestNode renamed = findByName(tha, "renamed");
			assertNotNull(renamed);
			assertEquals("root", renamed.getParent().getName());
			try (QueryResult<StoreTestNode> all = database.getAll(tha, 9001, 0)) {
				assertEquals(4, all.size());
			}
		}
	}

	@Test
	void rollsBackWithoutCommit() {
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			database.makePersistent(tha, new StoreTestNode("temporary"), 0);
			// no commitOnCleanup: the work is rolled back
		}
		assertThrows(IllegalStateException.class, () -> {
			try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
				tha.beginIfFirst();
				database.makePersistent(tha, new StoreTestNode("failing"), 0);
				failingWork();
				tha.commitOnCleanup();
			}
		});
		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			assertNull(findByName(tha, "temporary"));
			assertNull(findByName(tha, "failing"));
		}
	}

	private static void failingWork() {
		throw new IllegalStateException("error during the work");
	}

	@Test
	void replicatesAndDeletes() {
		StoreTestNode node = new StoreTestNode("original");
		node.appendChild(new StoreTestNode("part"));
		database.makePersistent(null, node, 0);

		StoreTestNode copy = DBReplicationVisitor.defaultReplicate(findByName(null, "original"));
		assertNull(copy.getDatabaseId());
		assertEquals("part", copy.getChildren().get(0).getName());
		assertSame(copy, copy.getChildren().get(0).getParent());

		try (TransactionHandler tha = CommonTransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			StoreTestNode stored = findByName(tha, "original");
			database.delete(tha, stored.getChildren().get(0), 0);
			database.delete(tha, stored, 0);
			tha.commitOnCleanup();
		}
		assertNull(findByName(null, "original"));
		assertTrue(findByName(null, "part") == null);
	}
}
