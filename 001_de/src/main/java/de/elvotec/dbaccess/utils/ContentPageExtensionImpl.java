/*
 * Resolves a content identity to its StandardContent through the shared object cache. The
 * requestor is cast to Session, so any other Requestor type fails with a ClassCastException. The
 * session is wrapped as a CoaSession by the SessionHelper from DSHelperProvider. The content is
 * fetched by project id and full path. The cached wrapper is then cast to InternalCoaContent and
 * unwrapped to the underlying content.
 */
package de.elvotec.dbaccess.utils;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.cache.CoaObjectCacheController;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.project.content.ContentPageExtension;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.cache.CoaObjectCacheControllerImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentPageExtensionImpl implements ContentPageExtension {

    public StandardContent next(Requestor requestor, ContentIdentity contentOid) throws CoaCacheException {
        CoaObjectCacheController controller =  CoaObjectCacheControllerImpl.getInstance();

        Session session = (Session) requestor;
        SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
        CoaSession coaSession = sessionHelper.getWrappedSession(session);
        // A draft-only identity passes -2 as the last argument, and every other status passes -1,
        // so the two cases request different entries from the cache.
        CoaContent coaContent = controller.fetchContent(coaSession, contentOid.getDbIdent().getProjectId(), contentOid.getFullPath(), contentOid.getContentStatus() == ContentStatus.DRAFTONLY ? -2 : -1);

        // The fetched object must be an InternalCoaContent, or the cast fails.
        StandardContent result = ((InternalCoaContent) coaContent).getRealContent();

        return result;
    }

}
