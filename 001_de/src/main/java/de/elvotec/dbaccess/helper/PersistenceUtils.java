package de.elvotec.dbaccess.helper;

/**
 * Helpers working on persistent objects in the transaction that manages them.
 */
public final class PersistenceUtils {

	private PersistenceUtils() {
	}

	/**
	 * Deletes the object in the transaction that manages it; a local object is left alone.
	 */
	public static void delete(DAO dao) {
		if (dao == null) {
			return;
		}
		// An object that is not itself a DAOBase is followed through its interceptor to the root
		// DAOBase.
		Object root = DAOBase.getRoot(dao instanceof DAOBase ? dao : dao.getInterceptor());
		if (root instanceof DAOBase) {
			Object session = ((DAOBase) root).getDaoSession();
			// Without an active managing transaction nothing happens and no error is raised.
			if (session instanceof Transaction && ((Transaction) session).isActive()) {
				((Transaction) session).deletePersistent((DAO) root);
			}
		}
	}

	/**
	 * @return true if the object is managed by an open transaction
	 */
	public static boolean isPersistent(DAO dao) {
		Object root = DAOBase.getRoot(dao);
		// TransactionImpl clears the session when the transaction ends or the object is detached.
		return root instanceof DAOBase && ((DAOBase) root).getDaoSession() != null;
	}
}
