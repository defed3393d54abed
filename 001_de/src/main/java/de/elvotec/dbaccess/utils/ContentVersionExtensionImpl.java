/*
 * Supplies the version strategy for content versioning. Each call returns a new
 * ContentVersionStrategy, so callers never share one instance.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.version.ContentVersionExtension;
import de.elvotec.db.access.controller.version.ContentVersionStrategy;
import de.elvotec.db.access.controller.version.VersionStrategy;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentVersionExtensionImpl implements ContentVersionExtension {

    @Override
    public VersionStrategy getVersionStrategy() {
        return new ContentVersionStrategy();
    }
}
