package de.elvotec.dbaccess.helper.visitors;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.dbaccess.helper.TransactionHandler;

/**
 * Takes objects out of the transaction that read them, so that later changes of them are not
 * written by that transaction.
 */
public class DBDetachVisitor {

	private DBDetachVisitor() {
	}

	/**
	 * Detaches the object (and the objects it references) from the handler's transaction.
	 *
	 * @return the object
	 */
	public static <T extends DAO> T defaultDetach(T dao, TransactionHandler tha) {
		if (dao != null && tha != null && tha.hasStartedTransaction()) {
			tha.getTransaction().detach(dao);
		}
		return dao;
	}
}
