package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.dbaccess.idea.bb.attrdecl.AttributeDeclaration;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

/**
 * Named attribute trees and the standard attribute declaration. A named tree is stored as an
 * {@link Attributes} set with the description "ATTRTREE:" + bind name holding the tree under
 * its bind name.
 */
public class AttributeTreeManager extends BaseManager {
	/**
	 * Tree holders are told apart from other Attributes sets only by this description prefix.
	 */
	private static final String TREE_PREFIX = "ATTRTREE:";

	private Attributes findTreeHolder(DBIdent dbIdent, TransactionHandler tha, final String bindName) {
		return ManagerHelper.selectFirst(dbIdent, tha, Attributes.class, new ManagerHelper.Condition<Attributes>() {
			public boolean matches(Attributes object) {
				// String concatenation turns a null bind name into "ATTRTREE:null". Holders
				// without a description never match.
				return (TREE_PREFIX + bindName).equals(object.getDescription());
			}
		});
	}

	/**
	 * @return a copy of the named attribute tree, null if there is no tree of that name
	 */
	public Attribute getAttributesFromAttributeTree(DBIdent dbIdent, TransactionHandler parentHandler, String bindName) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Attributes holder = findTreeHolder(dbIdent, tha, bindName);
			Attribute tree = holder == null ? null : holder.attributesGet(bindName);
			return tree == null ? null : DBReplicationVisitor.defaultReplicate(tree);
		}
	}

	/**
	 * Stores the attribute tree under the bind name (replacing a stored one).
	 */
	public void writeAttributeTree(DBIdent dbIdent, TransactionHandler parentHandler, String bindName, Attribute tree) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			Attributes holder = findTreeHolder(dbIdent, tha, bindName);
			if (holder == null) {
				holder = BAO.Attributes().newAttributes();
				// A new holder gets its description before it is persisted, so later lookups find
				// it.
				holder.setDescription(TREE_PREFIX + bindName);
			} else {
				// The old tree is taken out of the holder and deleted before the new one is put
				// in, so only one tree stays under the name.
				Attribute old = holder.attributesRemove(bindName);
				if (old != null) {
					database.delete(tha, old, 0);
				}
			}
			holder.attributesPut(bindName, tree);
			database.makePersistent(tha, holder, 0);
			// Reached only when every step above succeeded; an exception skips it.
			tha.commitOnCleanup();
		}
	}

	/**
	 * Removes the named attribute tree.
	 *
	 * @throws DatabaseException if there is no tree of that name
	 */
	public void deleteAttributeTree(DBIdent dbIdent, TransactionHandler parentHandler, String bindName) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Attributes holder = findTreeHolder(dbIdent, tha, bindName);
			if (holder == null) {
				// A missing holder is an error. A holder without the tree is still deleted.
				throw new DatabaseException("attribute tree '" + bindName + "' not found in " + dbIdent);
			}
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			Attribute tree = holder.attributesGet(bindName);
			if (tree != null) {
				// The tree is deleted on its own before its holder.
				database.delete(tha, tree, 0);
			}
			database.delete(tha, holder, 0);
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return the standard attribute declaration of the database, null if none is stored
	 */
	public AttributeDeclaration getStandardAttributeDeclaration(DBIdent dbIdent, TransactionHandler parentHandler) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			return ManagerHelper.selectFirst(dbIdent, tha, AttributeDeclaration.class, null);
		}
	}

	/**
	 * Stores the standard attribute declaration, replacing the stored one.
	 */
	public void setStandardAttributeDeclaration(DBIdent dbIdent, TransactionHandler parentHandler, AttributeDeclaration declaration) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent, parentHandler)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			for (AttributeDeclaration old : ManagerHelper.select(dbIdent, tha, AttributeDeclaration.class, null)) {
				// A stored object equal to the new declaration is kept; every other one is
				// deleted, leaving only the new declaration.
				if (!old.dbEquals(declaration)) {
					database.delete(tha, old, 0);
				}
			}
			database.makePersistent(tha, declaration, 0);
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return all stored objects of a class
	 */
	public <T> QueryResult<T> iterator(DBIdent dbIdent, TransactionHandler tha, int daoClassId) {
		// Visit group 0.
		return getAll(dbIdent, tha, daoClassId, 0);
	}
}
