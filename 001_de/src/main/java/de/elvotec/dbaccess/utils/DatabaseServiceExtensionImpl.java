/*
 * Delegates getDatabase to DatabaseServiceImpl's static lookup. This exposes the database
 * resolution for a DBIdent through the extension interface.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;

@RevisionInfo(revision = "$Revision: 67858 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DatabaseServiceExtensionImpl implements DatabaseServiceExtension {

    @Override
    public Database getDatabase(DBIdent dbIdent) {
        return DatabaseServiceImpl.getDatabase(dbIdent);
    }
}
