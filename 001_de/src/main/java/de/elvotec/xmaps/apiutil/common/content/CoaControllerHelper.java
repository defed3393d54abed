package de.elvotec.xmaps.apiutil.common.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.util.Requestor;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;

/**
 * Helper to get access to internal deliveryserver api objects.
 * <p>
 * This class should be used by custom helper or connector classes which provide extensions to the dserver.
 * </p>
 * <p>
 * Example for a connector implementation:
 * 
 * <pre>
 * ...
 * CoaSession session = controller.getSession();
 * 
 * // get realSession from api-session
 * Session realSession = CoaControllerHelper.getSession(session);
 * 
 * // Connect to programming interface.
 * DOMatrix dom = new DOMatrix(realSession);
 * ...
 * DBAccessConnection conn = realSession.getConnection();
 * ...
 * </pre>
 * 
 * </p>
 */
@RevisionInfo(revision = "$Revision: 65566 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaControllerHelper
{
   /**
    * no instances outside this package
    */
   CoaControllerHelper()
   {
      // no instances outside this package
   }

   /**
    * Searches the Requestor for a given CoaSession.
    * 
    * @param session
    * @return the Session.
    */
   public static Requestor getRequestor(CoaSession session)
   {
      // A Session is returned directly as the Requestor, so this is the same lookup as getSession.
      return getSession(session);
   }

   /**
    * Searches the Requestor for a given SessionId. Often the session id aka drsession is given as a request parameter from the client.
    * 
    * @param sessionId
    *           the session id
    * @return the Session.
    */
   public static Requestor getRequestor(String sessionId)
   {
      // The pool is fetched from the discover singleton registry on every call and is used without
      // a null check.
      WebletSessionPool webletSessionPool = Startup.getDiscoverSingleton().get(WebletSessionPool.class);
      Session session = webletSessionPool.getWebletSession(sessionId);
      // The pooled session is passed through getSession, so the caller receives the real session
      // rather than the pool entry.
      return getSession(session);
   }

   /**
    * Searches the "real" dserver session for a given {@link CoaSession}.
    * 
    * @param session
    *           the session.
    * @return the "real" session.
    */
   public static Session getSession(CoaSession session)
   {
      // The helper is resolved on each call, so whatever SessionHelper the provider currently
      // supplies is the one that is used.
      SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
      return sessionHelper.getRealSession(session);
   }

   /**
    * Maps an api content status to the fetch status used by the content manager.
    * 
    * @param contentStatus
    *           the api content status
    * @return the fetch status or null for an unknown status
    */
   public static ContentStatus getFetchStatus(int contentStatus)
   {
      // Stays null for any code not listed below, including 0, and callers must handle that.
      ContentStatus fetchStatus = null;
      switch (contentStatus)
      {
      // Negative and positive codes of the same size map to the same status, e.g. -2 and 2 both
      // give DRAFTONLY.
      case -2:
      case 2:
         fetchStatus = ContentStatus.DRAFTONLY;
         break;
      case -1:
      case 1:
         fetchStatus = ContentStatus.FINALONLY;
         break;
      // Only the positive codes 3 and 4 select the priority variants.
      case 3:
         fetchStatus = ContentStatus.FINALPRIORITY;
         break;
      case 4:
         fetchStatus = ContentStatus.DRAFTPRIORITY;
         break;
      }
      return fetchStatus;
   }

   /**
    * Wraps a CoaContent Object to access the real Content Object.
    * For Internal usage only.
    * @param coaContent the api content
    * @return the real dbaccess content
    */
   public static StandardContent getRealContent(CoaContent coaContent)
   {
      // Only contents created as InternalCoaContent can be unwrapped; any other CoaContent throws
      // ClassCastException here.
      return ((InternalCoaContent) coaContent).getRealContent();
   }
}
