/*
 * Maps API-level content operations onto a per-project backend ContentController. Most methods
 * resolve the CoaSession to a Session, fetch a controller through the overridable
 * getContentController, call it, and wrap the result in CoaContent or CoaContentPage wrappers.
 * Backend exceptions are translated into the API exception types. Locking does not use the
 * controller: it goes through a shared lock service keyed by a content URN, and unlockCoaContent
 * checks that the lock belongs to the calling session. A single shared instance is handed out by
 * getInstance.
 */
package de.elvotec.xmaps.apiutil.common.content;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConfirmationCallback;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentInfo;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.content.CoaLock;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentPage;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.db.access.manager.ObjectIdentity;
import de.elvotec.db.access.manager.project.content.ContentIdentity;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContentController;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.content.StandardContentURN;

@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerImpl implements InternalCoaContentController {

  /**
   * Created during class initialization, so the lock service lookup in the field initializer below
   * also runs at that point.
   */
  private static CoaContentControllerImpl instance = new CoaContentControllerImpl();

  /**
   * Looked up once per instance and shared by both lockCoaContent overloads and by
   * unlockCoaContent.
   */
  private final LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);
  private final Logger logger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

  protected CoaContentControllerImpl() {
  }

  public static CoaContentController getInstance() {
    return instance;
  }

  /**
   * Every controller-based method here goes through this hook, so a subclass can swap the backend
   * controller. The private readCoaContentInfo is the exception: it asks ControllerFactory for the
   * info controller directly.
   */
  protected ContentController getContentController(DBIdent project) {
    return ControllerFactory.getContentController(project);
  }

  @Override
  public CoaContent createCoaContent(CoaSession session, String projectName, String fullPath, int contentType) {
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = getContentController(DBIdent.getProject(projectName));
    // The int type is narrowed to short, so values outside the short range wrap; for example,
    // 65537 becomes 1.
    StandardContent realContent = ctrl.createContent(requestor, fullPath, (short) contentType, null);
    return new CoaContentImpl(realContent, session);
  }

  @Override
  public void insertCoaContent(CoaSession session, String projectName, CoaContent content, boolean overwriteExisting, boolean createGroups) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
    try {
      Session requestor = CoaControllerHelper.getSession(session);
      ContentController ctrl = getContentController(DBIdent.getProject(projectName));
      // The cast requires content produced by this package's wrappers; any other CoaContent
      // implementation fails with ClassCastException.
      StandardContent realContent = ((InternalCoaContent) content).getRealContent();
      // The replica, with visit group 0 and only persistent attributes, is what gets inserted; the
      // caller's realContent is not handed to the controller.
      DBReplicationVisitor visitor = new DBReplicationVisitor();
      visitor.setVisitGroupId(0);
      visitor.setOnlyPersistentAttributes(true);
      StandardContent realContentRepl = visitor.replicate(realContent);
      // The identity is derived from the replica before insertion and is copied onto the caller's
      // object only after the insert succeeded without a callback error.
      ObjectIdentity oid = ContentIdentity.newInstance(realContentRepl);
      ExceptionCallback exceptionCallback = new ExceptionCallback();
      ctrl.insertContent(requestor, realContentRepl, overwriteExisting, createGroups, false, true, exceptionCallback);
      // Errors delivered through the callback rather than thrown are rethrown unchecked, so they
      // bypass the typed catch clauses below.
      Throwable th = exceptionCallback.getThrowable();
      if (th != null) {
        throw new RuntimeException(th);
      }
      realContent.setObjectIdentity(oid);
    } catch (NoSuchObjectException ex) {
      throw new ObjectNotFoundException(ex);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NonUniqueException ex) {
      throw new ObjectExistsException(ex);
    }
  }

  @Override
  public CoaContent readCoaContent(CoaSession session, String projectName, String fullPath, int status) throws AccessNotGrantedException {
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = getContentController(DBIdent.getProject(projectName));
    // The int status is translated by getFetchStatus. A missing content makes the controller
    // return null, and this method then returns null rather than throwing.
    StandardContent realContent = ctrl.readContent(requestor, fullPath, CoaControllerHelper.getFetchStatus(status));
    CoaContent content = null;
    if (realContent != null) {
      content = new CoaContentImpl(realContent, session);
    }
    return content;
  }

  /**
   * Used only by getCoaContentInfoFromUrl. It reads final versions through the info controller,
   * and getContentController is not consulted.
   */
  private CoaContentImpl readCoaContentInfo(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException {
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = ControllerFactory.getContentInfoController(DBIdent.getProject(projectName));
    StandardContent realContent = ctrl.readContent(requestor, fullPath, ContentStatus.FINALONLY);
    CoaContentImpl content = null;
    if (realContent != null) {
      content = new CoaContentImpl(realContent, session);
    }
    return content;
  }

  @Override
  public boolean coaContentExists(CoaSession session, String projectName, String fullPath, int status) throws AccessNotGrantedException {
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = getContentController(DBIdent.getProject(projectName));
    return ctrl.contentExists(requestor, fullPath, CoaControllerHelper.getFetchStatus(status));
  }

  @Override
  public void updateCoaContent(CoaSession session, CoaContent content) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
    // Delegates with taskNoAttributes set to false.
    updateCoaContent(session, content, false);
  }

  @Override
  public void updateCoaContent(CoaSession session, CoaContent content, boolean taskNoAttributes) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
    try {
      Session requestor = CoaControllerHelper.getSession(session);
      StandardContent realContent = ((InternalCoaContent) content).getRealContent();
      DBIdent dbi = realContent.getDbIdent();
      // The identity is captured before the update and written back only after the update reported
      // no callback error.
      ObjectIdentity oid = ContentIdentity.newInstance(realContent);
      ContentController ctrl = getContentController(dbi);
      // The action comment is added to the caller's own content object before it is sent to the
      // controller.
      BAO.StandardContent().addActionComment(realContent, "#vcApiUpdate#");
      ExceptionCallback exceptionCallback = new ExceptionCallback();
      if (taskNoAttributes) {
        ctrl.updateContent(requestor, realContent, taskNoAttributes, exceptionCallback);
      } else {
        ctrl.updateContent(requestor, realContent, false, exceptionCallback);
      }
      Throwable th = exceptionCallback.getThrowable();
      if (th != null) {
        throw new RuntimeException(th);
      }
      realContent.setObjectIdentity(oid);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NonUniqueException e) {
      throw new ObjectExistsException(e);
    } catch (NoSuchObjectException e) {
      throw new ObjectNotFoundException(e);
    }
  }

  @Override
  public void deleteCoaContent(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException, LockNotGrantedException {
    // A status of 0 selects the delete call that takes no status.
    deleteCoaContent(session, projectName, fullPath, 0);
  }

  @Override
  public void deleteCoaContent(CoaSession session, String projectName, String fullPath, int contentStatus) throws AccessNotGrantedException, LockNotGrantedException {
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = getContentController(DBIdent.getProject(projectName));
    try {
      // Mapping of the status: 0 deletes without a status, 2 deletes the draft only, and any other
      // value deletes the final version. For example, 1 and 3 both map to FINALONLY.
      if (contentStatus != 0) {
        ContentStatus status = ContentStatus.FINALONLY;
        if (contentStatus == 2) {
          status = ContentStatus.DRAFTONLY;
        }
        ctrl.deleteContent(requestor, fullPath, status);
      } else {
        ctrl.deleteContent(requestor, fullPath);
      }
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NoSuchObjectException e) {
      // This path throws the exception type from the de.elvotec.api package, not the
      // content-package type used by the other methods.
      throw new de.elvotec.api.ObjectNotFoundException(e.getMessage());
    }
  }

  @Override
  public void moveCoaContent(CoaSession session, String projectName, String srcPath, String destPath) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
    try {
      Session requestor = CoaControllerHelper.getSession(session);
      ContentController ctrl = getContentController(DBIdent.getProject(projectName));
      // Backend NoSuchObject, LockNotGranted and NonUnique exceptions become the matching API
      // exceptions; copyCoaContent uses the same mapping.
      ctrl.moveContent(requestor, srcPath, destPath, null);
    } catch (NoSuchObjectException ex) {
      throw new ObjectNotFoundException(ex);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NonUniqueException ex) {
      throw new ObjectExistsException(ex);
    }
  }

  @Override
  public void copyCoaContent(CoaSession session, String projectName, String srcPath, String destPath) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
    try {
      Session requestor = CoaControllerHelper.getSession(session);
      ContentController ctrl = getContentController(DBIdent.getProject(projectName));
      ctrl.copyContent(requestor, srcPath, destPath, null);
    } catch (NoSuchObjectException ex) {
      throw new ObjectNotFoundException(ex);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NonUniqueException ex) {
      throw new ObjectExistsException(ex);
    }
  }

  @Override
  public void releaseCoaContent(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException, LockNotGrantedException, ObjectNotFoundException {
    try {
      Session requestor = CoaControllerHelper.getSession(session);
      ContentController ctrl = getContentController(DBIdent.getProject(projectName));
      // Backend lock and not-found exceptions are translated to the API types; other failures
      // propagate unchanged.
      ctrl.releaseContent(requestor, fullPath);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    } catch (NoSuchObjectException e) {
      throw new ObjectNotFoundException(e);
    }
  }

  @Override
  public CoaLock lockCoaContent(CoaSession session, CoaContent content) throws LockNotGrantedException {
    try {
      // The URN is derived from the content itself. The returned lock records the API session id,
      // the URN, the project id and the path, so that unlockCoaContent can check ownership and
      // release by URN.
      StandardContent realContent = ((InternalCoaContent) content).getRealContent();
      DBIdent dbIdent = realContent.getDbIdent();
      StandardContentURN standardContentURN = new StandardContentURN(realContent);
      // A write lock; a refusal from the lock service is rethrown as the API
      // LockNotGrantedException.
      lockService.lock(standardContentURN, LockType.WRITE);
      return new CoaLockImpl(session.getId(), standardContentURN, dbIdent.getProjectId(), content.getPath());
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);

    }
  }

  @Override
  public void unlockCoaContent(CoaSession coaSession, CoaLock lock) {
    // A null lock is ignored without error.
    if (lock != null) {
      final CoaLockImpl lockImpl = ((CoaLockImpl) lock);
      final Session session = CoaControllerHelper.getSession(coaSession);
      final String sessionId = session.getId();
      // A lock without a session id can be released by any session. A differing session id is
      // rejected before the lock service is touched.
      if (lockImpl.getSessionId() != null && !lockImpl.getSessionId().equals(sessionId)) {
        throw new IllegalArgumentException("lock from other session");
      }
      lockService.unlock(lockImpl.getLockName());
    }
  }

  @Override
  public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter filter, int entriesPerPage) throws AccessNotGrantedException {
    return getFirstCoaContentPage(session, filter, entriesPerPage, false, false);
  }

  @Override
  public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter filter, int entriesPerPage, boolean useCoaObjectCache, boolean checkConstraints) throws AccessNotGrantedException {
    // The filter must be a CoaContentFilterImpl, for example one from createContentFilter,
    // otherwise the cast below fails. The page keeps the session and project so that later paging
    // calls can find the controller again.
    String projectName = filter.getProjectName();
    Session requestor = CoaControllerHelper.getSession(session);
    ContentController ctrl = getContentController(DBIdent.getProject(projectName));
    ContentQueryImpl query = ((CoaContentFilterImpl) filter).getQuery();
    ContentPage realPage = ctrl.listContents(requestor, query, entriesPerPage, useCoaObjectCache, checkConstraints);
    return new CoaContentPageImpl(realPage, session, projectName);
  }

  @Override
  public CoaContentPage getFirstCoaContentPage(CoaContentPage page) {
    // The paging methods move the same backend page in place (top here; bottom, pageUp and
    // pageDown below) and then return a new wrapper around that page. The requestor is resolved
    // from the stored session id. Unlike the first query, these wrappers are built with the
    // project id.
    CoaContentPageImpl pageImpl = (CoaContentPageImpl) page;
    DBIdent project = DBIdent.getProject(pageImpl.getProjectName());
    ContentController ctrl = getContentController(project);
    ctrl.top(CoaControllerHelper.getRequestor(pageImpl.getSessionId()), pageImpl.getRealPage());
    return new CoaContentPageImpl(pageImpl.getRealPage(), pageImpl.getSession(), project.getProjectId());
  }

  @Override
  public CoaContentPage getLastCoaContentPage(CoaContentPage page) {
    CoaContentPageImpl pageImpl = (CoaContentPageImpl) page;
    DBIdent project = DBIdent.getProject(pageImpl.getProjectName());
    ContentController ctrl = getContentController(project);
    ctrl.bottom(CoaControllerHelper.getRequestor(pageImpl.getSessionId()), pageImpl.getRealPage());
    return new CoaContentPageImpl(pageImpl.getRealPage(), pageImpl.getSession(), project.getProjectId());
  }

  @Override
  public CoaContentPage getPreviousCoaContentPage(CoaContentPage page) {
    CoaContentPageImpl pageImpl = (CoaContentPageImpl) page;
    DBIdent project = DBIdent.getProject(pageImpl.getProjectName());
    ContentController ctrl = getContentController(project);
    ctrl.pageUp(CoaControllerHelper.getRequestor(pageImpl.getSessionId()), pageImpl.getRealPage());
    return new CoaContentPageImpl(pageImpl.getRealPage(), pageImpl.getSession(), project.getProjectId());
  }

  @Override
  public CoaContentPage getNextCoaContentPage(CoaContentPage page) {
    CoaContentPageImpl pageImpl = (CoaContentPageImpl) page;
    DBIdent project = DBIdent.getProject(pageImpl.getProjectName());
    ContentController ctrl = getContentController(project);
    ctrl.pageDown(CoaControllerHelper.getRequestor(pageImpl.getSessionId()), pageImpl.getRealPage());
    return new CoaContentPageImpl(pageImpl.getRealPage(), pageImpl.getSession(), project.getProjectId());
  }

  @Override
  public CoaContentFilter createContentFilter(String projectName) {
    return new CoaContentFilterImpl(projectName);
  }

  @Override
  public void checkCoaContentConstraints(CoaSession coaSession, CoaContentConfirmationCallback callback) {
    // The check is delegated to the real session as an XCONTENT request, with the callback wrapped
    // in a delegate. Any exception is logged as critical and swallowed, so the caller gets no
    // failure signal.
    IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ConfirmContentForSession", null);
    request.setParameter("confirmationCallback", new ConfirmationCallbackDelegate(callback));
    try {
      SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
      Session session = sessionHelper.getRealSession(coaSession);
      session.handleRequest(request);
    } catch (Exception ex) {
      logger.critical("CoaContentControllerImpl.checkCoaContentConstraints:", ex);
    }
  }

  @Override
  public int getControllerTypeFlags() {
    // Base flags are 0; subclasses OR their own flags onto this value.
    return 0;
  }

  @Override
  public CoaLock lockCoaContent(CoaSession session, String project, String contentPath) throws LockNotGrantedException {
    try {
      DBIdent dbIdent = DBIdent.getProject(project);
      // Locks by project and path with FINALPRIORITY status, without reading the content. It
      // produces the same WRITE lock and lock record as the overload above.
      StandardContentURN standardContentURN = new StandardContentURN(project, contentPath, ContentStatus.FINALPRIORITY);
      lockService.lock(standardContentURN, LockType.WRITE);
      return new CoaLockImpl(session.getId(), standardContentURN, dbIdent.getProjectId(), contentPath);
    } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
      throw new LockNotGrantedException(e);
    }
  }

  @Override
  public CoaContentInfo getCoaContentInfoFromUrl(CoaSession session, String url) throws AccessNotGrantedException {
    CoaContentInfo result = null;
    // The URL is parsed as if it were an HTTP request. Only the xchg weblet leads to a lookup,
    // with its project and XML id parameters used as project name and path; any other URL yields
    // null.
    DSWebletRequest webletRequest = WebletRequestUtils.scanRequest(ThreadId.DUMMY, new CoaContentInfoHttpServletRequest(url));
    if ("xchg".equals(webletRequest.getWebletName())) {
      String project = webletRequest.getParameter("rdeCurrentProjectId");
      String xmlId = webletRequest.getParameter("rdeCurrentXmlId");
      result = readCoaContentInfo(session, project, xmlId);
    }
    return result;
  }
}
