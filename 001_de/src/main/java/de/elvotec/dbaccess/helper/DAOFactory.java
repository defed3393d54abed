package de.elvotec.dbaccess.helper;

/**
 * Creates new persistent objects by class id.
 */
public final class DAOFactory {

	private DAOFactory() {
	}

	/**
	 * @return a new, local object of the class with the given id
	 */
	public static DAO newDAO(int daoClassId) {
		// Throws a DatabaseException for an unregistered id.
		return DAOHelper.newDAO(daoClassId);
	}
}
