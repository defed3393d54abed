/*
 * Creates an importer by reflection from its class name and binds it to a database alias; the
 * private constructor leaves only the static method for use.
 */
package de.elvotec.idea.bb.db;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Factory creating importer instances by class name.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BaseImporterFactory<T> {

    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);  // NOSON

    private BaseImporterFactory() {

    }

    /**
     * Any failure, including a class that does not implement BaseImporter, is logged at info and
     * rethrown as DatabaseException IDB0006E with the exception text, while the cause itself is
     * not passed on.
     */
    public static BaseImporter getImporter(String className, String dbAlias) {
        BaseImporter importer = null;

        try {
            importer = (BaseImporter) Class.forName(className).newInstance();
            importer.setDbAlias(dbAlias);
        } catch (Exception e) {
            logLogger.info("", e);
            throw new DatabaseException("IDB0006E", e.toString());
        }
        return importer;
    }
}
