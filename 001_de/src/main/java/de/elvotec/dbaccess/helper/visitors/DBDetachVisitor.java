package de.elvotec.dbaccess.helper.visitors;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.DAOBase;
import de.elvotec.dbaccess.helper.Transaction;
import de.elvotec.dbaccess.helper.TransactionHandler;

/**
 * Takes objects out of the transaction that read them, so that later changes of them are not
 * written by that transaction. The objects are complete when read (the store reads no part
 * lazily), so detaching only ends the management by the transaction.
 */
public class DBDetachVisitor {
	private int visitGroupId;
	private boolean readTextContentData;
	private boolean breakIfCorrupted;
	private boolean corrupted;

	public DBDetachVisitor() {
	}

	/**
	 * Detaches the object (and the objects it references) from the handler's transaction.
	 *
	 * @return the object
	 */
	public static <T extends DAO> T defaultDetach(T dao, TransactionHandler tha) {
		// Uses a fresh visitor with default settings, so a failed detach is recorded on that
		// visitor and not rethrown.
		new DBDetachVisitor().detach(dao, tha);
		return dao;
	}

	public void setVisitGroupId(int visitGroupId) {
		this.visitGroupId = visitGroupId;
	}

	public int getVisitGroupId() {
		return visitGroupId;
	}

	/**
	 * @param readTextContentData true to read the text data of contents (always read here)
	 */
	public void setReadTextContentData(boolean readTextContentData) {
		this.readTextContentData = readTextContentData;
	}

	public boolean isReadTextContentData() {
		return readTextContentData;
	}

	/**
	 * @param breakIfCorrupted true to stop at the first object that can not be read
	 */
	public void setBreakIfCorrupted(boolean breakIfCorrupted) {
		this.breakIfCorrupted = breakIfCorrupted;
	}

	/**
	 * @return true if an object could not be read completely while detaching
	 */
	public boolean isCorrupted() {
		return corrupted;
	}

	/**
	 * Detaches the object from the handler's transaction (or from the transaction managing it
	 * when no handler is given).
	 */
	public void detach(DAO dao, TransactionHandler tha) {
		if (dao == null) {
			return;
		}
		Transaction transaction = null;
		// The handler's running transaction takes precedence. Otherwise the session of the
		// object's root is used, if that session is a transaction.
		if (tha != null && tha.hasStartedTransaction()) {
			transaction = tha.getTransaction();
		} else {
			// An object that is not a DAOBase is looked up through its interceptor.
			Object root = DAOBase.getRoot(dao instanceof DAOBase ? dao : dao.getInterceptor());
			if (root instanceof DAOBase && ((DAOBase) root).getDaoSession() instanceof Transaction) {
				transaction = (Transaction) ((DAOBase) root).getDaoSession();
			}
		}
		// Nothing happens when no transaction is found or it is no longer active.
		if (transaction != null && transaction.isActive()) {
			try {
				transaction.detach(dao);
			} catch (RuntimeException ex) {
				corrupted = true;
				if (breakIfCorrupted) {
					throw ex;
				}
			}
		}
	}
}
