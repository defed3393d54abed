/*
 * Implements URNStrategy for content groups: it builds ContentGroupURN objects from a ContentGroup
 * or a URN string. It checks existence through the ContentGroupController of the URN's project and
 * does not resolve URNs back to objects.
 */
package de.elvotec.xmaps.content.group;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.liveserver.urn.api.URNStrategy;

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentGroupURNStrategy implements URNStrategy {

    public ContentGroupURNStrategy() {
    }

    @Override
    public ContentGroupURN createURN(Object obj) {
        return new ContentGroupURN((ContentGroup) obj);
    }

    @Override
    public boolean existsObject(URN urn) {
        boolean result = false;
        // Only URNs of type "contentgroup" are looked up; any other type yields false without
        // touching the database. The existence check passes null as its first argument and uses
        // the group path.
        if ("contentgroup".equals(urn.getType())) {
            ContentGroupURN contentGroupURN = (ContentGroupURN) urn;
            ContentGroupController groupController = ControllerFactory.getContentGroupController(
                    DBIdent.getProject(contentGroupURN.getProject()));
            result = groupController.contentGroupExists(null, contentGroupURN.getGroupPath());
        }
        return result;
    }

    @Override
    public Object getObject(URN urn) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ContentGroupURN createURN(String urn) {
        return new ContentGroupURN(urn);
    }
}
