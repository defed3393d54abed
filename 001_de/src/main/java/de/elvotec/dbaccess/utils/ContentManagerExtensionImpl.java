/*
 * When the project is set to archive, handlerVersions deletes the archived versions of a content
 * item in draft-only status. It derives the archive database ident from the transaction's ident
 * and builds a URN from the project id, the content's full path and DRAFTONLY. It then passes that
 * URN to the archive's version controller. When archiving is off, it does nothing.
 */
package de.elvotec.dbaccess.utils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.version.VersionController;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentManagerExtension;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(revision = "$Revision: 67450 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentManagerExtensionImpl implements ContentManagerExtension {

    public void handlerVersions (TransactionHandler tha, ContentIdentity oid) {
        if (ProjectPropertyUtils.getDoArchive(tha.getDBIdent())){
            DBIdent dbIdent = DBIdent.getArchive(tha.getDBIdent());
            VersionController vc = ControllerFactory.getVersionController(dbIdent);
            StandardContentURN urn = new StandardContentURN(tha.getDBIdent().getProjectId(), oid.getFullPath(), ContentStatus.DRAFTONLY);
            // The first argument is passed as null, and the URN alone selects what gets deleted.
            vc.deleteVersions(null, urn);
        }
    }

}
