package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Set;

/**
 * The management interface of the declaration store service.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DeclarationStoreServiceMXBean {

    /**
     * Retrieves the project IDs of the repositories this service manages.
     *
     * @return the project IDs of the repositories this service manages
     */
    Set<String> getProjects();

}
