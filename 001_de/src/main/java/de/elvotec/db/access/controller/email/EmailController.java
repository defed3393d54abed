/*
 * Works on Email objects in the master database. Each call that reads or writes opens its own
 * transaction handler and closes it through the try block. Reads load the matching emails and sort
 * them oldest first by creation time. They then serve the first email, a count or a page.
 */
package de.elvotec.db.access.controller.email;

import de.elvotec.db.access.controller.Chunk;
import de.elvotec.db.access.controller.PagingInformation;
import de.elvotec.db.access.manager.email.EmailIdentity;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.email.Email;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The queue of emails to send, kept in the master database; the oldest email comes first.
 */
public class EmailController {
	private final DBIdent dbIdent = DBIdent.RDEMASTER;

	private List<Email> select(final String connectorAlias) {
		List<Email> result;
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			// A null alias passes no condition; readFirstEmail relies on this to look at the whole
			// queue.
			result = ManagerHelper.select(dbIdent, tha, Email.class, connectorAlias == null ? null : new ManagerHelper.Condition<Email>() {
				public boolean matches(Email email) {
					return connectorAlias.equals(email.getConnectorAlias());
				}
			});
		}
		// Sorting happens after the handler is closed; Collections.sort is stable, so emails with
		// equal creation time keep the order the select returned.
		Collections.sort(result, new Comparator<Email>() {
			public int compare(Email e1, Email e2) {
				return Long.compare(e1.getCreationTime(), e2.getCreationTime());
			}
		});
		return result;
	}

	public void insertEmail(Email email) {
		store(email);
	}

	public void updateEmail(Email email) {
		store(email);
	}

	private void store(Email email) {
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			// Insert and update both use makePersistent, so the same call stores a new email or an
			// existing one.
			ManagerHelper.getDatabase(dbIdent, tha).makePersistent(tha, email, 0);
			tha.commitOnCleanup();
		}
	}

	/**
	 * @return the oldest queued email, null if the queue is empty
	 */
	public Email readFirstEmail() {
		List<Email> all = select(null);
		return all.isEmpty() ? null : all.get(0);
	}

	public void deleteEmail(EmailIdentity identity) {
		// A missing identity or database id returns without opening a transaction.
		if (identity == null || identity.getDatabaseId() == null) {
			return;
		}
		try (TransactionHandler tha = TransactionHandlerUtils.newTransactionHandler(dbIdent)) {
			tha.beginIfFirst();
			Database database = ManagerHelper.getDatabase(dbIdent, tha);
			// The database id must be a Number; an id that names no Email leaves the database as
			// it is.
			Object found = database.getObjectById(tha, ((Number) identity.getDatabaseId()).longValue());
			if (found instanceof Email) {
				database.delete(tha, (Email) found, 0);
			}
			tha.commitOnCleanup();
		}
	}

	public int count(String connectorAlias) {
		// Loads and sorts every matching email just to count them.
		return select(connectorAlias).size();
	}

	public Chunk<Email> listEmailsByConnector(String connectorAlias, PagingInformation paging) {
		// Chunk.of with null paging returns all emails in one chunk marked both first and last.
		return Chunk.of(select(connectorAlias), paging);
	}
}
