/*
 * Reads and writes UrlMapping objects in the master database, with each public method opening its
 * own transaction handler. Lookups go through ManagerHelper.selectFirst with a match condition,
 * keyed by pathFrom for forward reads and by weblet and pathTo for inverse reads. An insert
 * replaces any stored mapping with the same pathFrom, and an update is the same operation.
 */
package de.elvotec.db.access.controller.urlmapping;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.urlmapping.UrlMapping;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.List;

/**
 * Stores the URL mappings (path from -> weblet and path to) in the master database.
 */
public class UrlMappingController {
	/**
	 * Fixed to the master database; no constructor argument can change it.
	 */
	private final DBIdent dbIdent = DBIdent.RDEMASTER;

	public List<UrlMapping> listAll() {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			// Read methods never call commitOnCleanup; only the write methods commit.
			return ManagerHelper.select(dbIdent, tha, UrlMapping.class, null);
		}
	}

	/**
	 * @return the mapping of the path, null if none
	 */
	public UrlMapping readUrlMapping(final String pathFrom) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			return read(tha, pathFrom);
		}
	}

	private UrlMapping read(TransactionHandler tha, final String pathFrom) {
		return ManagerHelper.selectFirst(dbIdent, tha, UrlMapping.class, new ManagerHelper.Condition<UrlMapping>() {
			public boolean matches(UrlMapping mapping) {
				// A null pathFrom matches nothing; otherwise the strings must be exactly equal.
				return pathFrom != null && pathFrom.equals(mapping.getPathFrom());
			}
		});
	}

	/**
	 * @return the mapping to the weblet and path, null if none
	 */
	public UrlMapping readUrlMappingInverse(final String weblet, final String pathTo) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			return ManagerHelper.selectFirst(dbIdent, tha, UrlMapping.class, new ManagerHelper.Condition<UrlMapping>() {
				public boolean matches(UrlMapping mapping) {
					// Both the weblet and pathTo must match; if several mappings match,
					// selectFirst returns only one of them.
					return ManagerHelper.same(weblet, mapping.getWebletTo()) && ManagerHelper.same(pathTo, mapping.getPathTo());
				}
			});
		}
	}

	public void insertUrlMapping(UrlMapping mapping) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The stored mapping for the same pathFrom is deleted first unless dbEquals reports it
			// equal to the new one. The new mapping is persisted in the same transaction, so at
			// most one stored mapping per pathFrom is kept through this method.
			UrlMapping stored = read(tha, mapping.getPathFrom());
			if (stored != null && !stored.dbEquals(mapping)) {
				database.delete(tha, stored, 0);
			}
			database.makePersistent(tha, mapping, 0);
			tha.commitOnCleanup();
		}
	}

	public void updateUrlMapping(UrlMapping mapping) {
		// An update goes through the same delete-then-persist path as an insert, keyed by
		// pathFrom.
		insertUrlMapping(mapping);
	}

	public void deleteUrlMapping(String pathFrom) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			UrlMapping stored = read(tha, pathFrom);
			// Deleting a pathFrom with no mapping is not an error; the transaction is still
			// committed with no change.
			if (stored != null) {
				ManagerHelper.getDatabase(dbIdent, tha).delete(tha, stored, 0);
			}
			tha.commitOnCleanup();
		}
	}
}
