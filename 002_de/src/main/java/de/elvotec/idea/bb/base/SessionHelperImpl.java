/*
 * Finds the admin or preview weblet session that belongs to an incoming session, builds the
 * default xchg URL for a project, and converts between API-level CoaSession objects and internal
 * sessions. config must run first, because it fills the pool and server-info fields that the
 * lookups and the URL builder read. The admin and preview lookups both fall back to the incoming
 * session when it is itself a WebletSession. allowDraftContent builds on the admin lookup.
 */
package de.elvotec.idea.bb.base;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.session.AbstractCoaSession;
import de.elvotec.idea.apiutil.common.session.CoaIoletSession;
import de.elvotec.idea.apiutil.common.session.CoaWebletSession;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(
    revision = "$Revision: 68595 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class SessionHelperImpl implements SessionHelper
{
  /**
   * Fetched from the service context in config and null until then.
   */
  private WebletSessionPool webletSessionPool;
  /**
   * Supplies the absolute prefix that starts each URL built by getDefaultXchgUrl.
   */
  private ServerInfo        serverInfo;

  /**
   * Config the imp with the matching objects.
   *
   * @param context The service context
   */
  public void config(ServiceConfigContext context)
  {
    webletSessionPool = context.getService(WebletSessionPool.class);
    serverInfo        = context.getService(ServerInfo.class);
  }

  /**
   * Retrieves the admin user session.
   * @param session quest session
   * @return <code>null</code>if user has no session.
   * As fallback the incoming user session is used.
   */
  @Override
  public WebletSession getAdminSession(Session session) {
    WebletSession result = null;

    // Only a session carrying an admin sid reaches the pool. The IDEA pool is tried before the
    // XMAPS pool, with the same sid and flag passed to both.
    if ( SessionUtils.getAdminSid(session) != null ) {

      result = webletSessionPool.getWebletSession(
          WebletSessionPoolType.IDEA, SessionUtils.getAdminSid(session), false);

      if (result == null) {
        result = webletSessionPool.getWebletSession(
            WebletSessionPoolType.XMAPS, SessionUtils.getAdminSid(session), false);
      }
    }

    // With no pooled match, a WebletSession caller gets itself back, so null is returned only for
    // a session that is not a WebletSession and has no pooled match.
    if (result == null && session instanceof WebletSession) {
      result = (WebletSession) session;
    }

    return ( result );
  }

  public boolean allowDraftContent(Session session) {
    // Draft content needs a preview session plus a resolvable admin session. Because
    // getAdminSession falls back to the session itself, any preview session that is a
    // WebletSession qualifies even without an admin sid.
    boolean deliverDraft = SessionUtils.isPreviewSession(session);
    boolean allowDraft = false;
    if ( deliverDraft ) {
      Session adminSession = getAdminSession(session);
      if ( adminSession != null ) {
        allowDraft = true;
      }
    }
    return deliverDraft && allowDraft;
  }

  /**
   * Example: prefix P, session id S, project p1, stylesheet x1 and content c1 give
   * P/xchg/S/p1/x1/c1 for a unique project, and P/xchg/S/p1/x1/SEP/c1 when the project is not
   * unique and SEP is the configured separator.
   */
  public String getDefaultXchgUrl(WebletSession session) throws Exception
  {
    String prjID = (String) session.getValue("xmaps.project.id");
    // An absent or empty project id on the session falls back to the default project.
    if ( prjID == null || prjID.length() == 0 ) {
      prjID = ProjectPropertyUtils.getDefaultProject();
    }

    Project project = ProjectPropertyUtils.getProject(prjID);

    String xslID = project.getDefaultStylesheet();
    String xmlID = project.getDefaultContent();

    StringBuilder buffer = new StringBuilder();

    buffer.append(serverInfo.getRdeAbsolutePrefix());
    buffer.append("/xchg");

    if ( session.getId() != null ) {
      buffer.append('/');
      buffer.append(session.getId());
    }

    buffer.append('/');
    buffer.append(prjID);

    // An empty stylesheet id drops that segment, so the project id is followed directly by the
    // separator part and then the content id.
    if ( ! BasicStringTool.isEmptyString(xslID)) {
      buffer.append('/');
      buffer.append(xslID);
    }

    if (ProjectPropertyUtils.getProjectUniquess(prjID)) {
      buffer.append('/');
    }
    else {
      buffer.append("/").append(ProjectPropertyUtils.getXslXmlSeparator()).append("/");
    }

    buffer.append(xmlID);

    return ( buffer.toString() );
  }

  @Override
  public WebletSession getPreviewSession(Session session) {
    WebletSession result = null;

    // Unlike the admin lookup, only the XMAPS pool is searched for the preview sid.
    if ( SessionUtils.getPreviewSid(session) != null ) {

      result = webletSessionPool.getWebletSession(
          WebletSessionPoolType.XMAPS, SessionUtils.getPreviewSid(session), false);
    }

    if (result == null && session instanceof WebletSession) {
      result = (WebletSession) session;
    }

    return ( result );
  }

  @Override
  public AbstractCoaSession getWrappedSession( CoaSession coaSession ) {
    Object o;
    // Iolet sessions are checked first and get a fresh wrapper on each call, as do weblet
    // sessions. Anything else is cast directly, so a CoaSession of another kind raises
    // ClassCastException.
    if (coaSession instanceof IoletSession) {
      o = new CoaIoletSession( (IoletSession) coaSession);
    }
    else if (coaSession instanceof WebletSession) {
      o = new CoaWebletSession( (WebletSession) coaSession);
    }
    else {
      o = (AbstractCoaSession) coaSession;
    }
    return ( (AbstractCoaSession) o );
  }

  @Override
  public <T extends Session> T getRealSession( CoaSession coaSession ) {
    Session result;
    if (coaSession instanceof Session) {
      result = (Session) coaSession;
    }
    else {
      result = ( (AbstractCoaSession) coaSession).getRealSession();
    }
    return ( (T) result );
  }
}
