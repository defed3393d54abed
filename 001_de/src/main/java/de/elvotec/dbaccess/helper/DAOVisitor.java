package de.elvotec.dbaccess.helper;

/**
 * A visitor that handles any {@link DAO}; used by {@link DAOBase#acceptVisitor(Visitor)}.
 */
public interface DAOVisitor extends Visitor {

	/**
	 * Called by DAOBase.acceptVisitor with the visited object itself.
	 */
	Object visitDAO(DAO dao);
}
