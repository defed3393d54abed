/*
 * isMysql reports true only when the persistence manager is a VersantPersistenceManager whose
 * storage driver is an MsSqlDriver. Any other persistence manager yields false without inspecting
 * its driver.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.pam.PamRelationExtension;
import de.elvotec.versant.openaccess.core.jdbc.sql.MsSqlDriver;
import de.elvotec.versant.openaccess.core.jdbc.sql.SqlDriver;
import de.elvotec.versant.openaccess.core.jdo.VersantPersistenceManager;

import javax.jdo.PersistenceManager;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class PamRelationExtensionImpl implements PamRelationExtension {
    
    @Override
    public boolean isMysql(PersistenceManager pm) {
        boolean result = false;
        if (pm instanceof VersantPersistenceManager) {
            // The driver is cast to SqlDriver. A driver of another type would throw
            // ClassCastException before the instanceof test runs.
            SqlDriver driver = (SqlDriver) ((VersantPersistenceManager) pm).getStorageManager().getDriver();
            result = driver instanceof MsSqlDriver;
        }
        return result;
    }
}
