package de.elvotec.versant.openaccess.core.jdo;

import javax.jdo.PersistenceManager;

/**
 * A JDO persistence manager that exposes its storage manager (and with it the SQL dialect).
 */
public interface VersantPersistenceManager extends PersistenceManager {

	/**
	 * The driver comes back as Object, so a caller must cast it to reach the dialect.
	 */
	StorageManager getStorageManager();

	/**
	 * The storage layer below a persistence manager.
	 */
	interface StorageManager {

		/**
		 * @return the SQL driver (a de.elvotec.versant.openaccess.core.jdbc.sql.SqlDriver)
		 */
		Object getDriver();
	}
}
