/*
 * Forwards replication attributes to LsRepositoryHelper, which updates the repository
 * configuration. The method is a single delegation with no logic of its own.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.lsrepository.LsRepositoryExtension;
import de.elvotec.idea.lsrepository.LsRepositoryHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LsRepositoryExtensionImpl implements LsRepositoryExtension {
    public void updateRepositoryConfiguration(Attributes replAttr){
        LsRepositoryHelper.updateRepositoryConfiguration(replAttr);
    }
}
