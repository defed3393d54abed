package de.elvotec.idea.bb.attrdecl;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.util.discovery.Service;

/**
 * AttributeDeclarationService gives the access to the AttributeDeclarations.
 */
@RevisionInfo(revision = "$Revision: 65609 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface AttributeDeclarationService extends Service {

    /**
     * Returns a cached AttrDecl for the given Project
     *
     * @param prjId null or PK of a project
     * @param type  specify type
     * @return the declaration in the requested representation
     * - AttributeDeclarationConstants.RepresentationType.ACCESS_LDAP returns a Map&lt;String, List&lt;AttributeDeclarationEntry&gt;&gt;
     * - AttributeDeclarationConstants.RepresentationType.PLAIN returns an AttributeDeclaration
     */
    <T> T get(String prjId, AttributeDeclarationConstants.RepresentationType type);

    /**
     * Drops all cached declarations and reads those of the cached projects again.
     */
    void clearAllCaches();

    /**
     * Reads the declaration of the project from the database into the cache.
     *
     * @param project null or PK of a project
     */
    void read(String project);
}
