package com.weldero.deliveryserver.configuration.api;

import de.elvotec.dbaccess.helper.exceptions.DatabaseException;

/**
 * A registry modification could not be committed.
 */
public class RegistryCommitException extends Exception {

    private static final long serialVersionUID = 1L;

    public RegistryCommitException(Throwable cause) {
        super(cause);
    }

    /**
     * @return the database exception that caused this, or null
     */
    public DatabaseException getDatabaseException() {
        DatabaseException result = null;
        // Only the direct cause is checked; a DatabaseException wrapped one level deeper gives
        // null.
        if (getCause() instanceof DatabaseException) {
            result = (DatabaseException) getCause();
        }
        return result;
    }

    /**
     * Throws the database exception that caused this, if any.
     *
     * @throws DatabaseException the cause
     */
    public void throwDatabaseException() throws DatabaseException {
        DatabaseException databaseException = getDatabaseException();
        // If the cause is anything else, the method returns normally.
        if (databaseException != null) {
            throw databaseException;
        }
    }
}
