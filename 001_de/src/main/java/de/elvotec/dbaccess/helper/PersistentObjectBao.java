package de.elvotec.dbaccess.helper;

/**
 * Logic common to all persistent objects.
 */
public class PersistentObjectBao extends BAOBase {

	public PersistentObjectBao() {
	}

	/**
	 * @return a short readable id of the object: class, bind name or database id and database
	 */
	public String getReadableBestId(DAO dao) {
		if (dao == null) {
			return "null";
		}
		StringBuilder result = new StringBuilder();
		// Falls back to the simple Java class name when the class id has no short name.
		String className = DAOHelper.idToShortDaoClassNameOrNull(dao.getDAOClassId());
		result.append(className != null ? className : dao.getClass().getSimpleName());
		String bindName = dao.getBindName();
		if (bindName != null) {
			result.append(" '").append(bindName).append('\'');
		}
		Object id = dao.getDatabaseId();
		// A null database id prints as new, e.g. Item 'top' [new] when no database ident is set.
		result.append(" [").append(id == null ? "new" : id.toString());
		if (dao.getDbIdent() != null) {
			result.append('@').append(dao.getDbIdent());
		}
		result.append(']');
		return result.toString();
	}
}
