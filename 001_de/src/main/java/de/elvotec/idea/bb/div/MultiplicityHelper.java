package de.elvotec.idea.bb.div;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.api.DSClusterCommunicationService;
import com.weldero.deliveryserver.clustercommunication.api.Notification;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.SessionAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionFixUserData;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletRequestUtils;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSelect;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.webservice.WSIoletCall;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper class to manage multiple login of same user.
 * Multiplicity types: -1 default, 0 several, 1 single-new, 2 single-old.
 */
@RevisionInfo(revision = "$Revision: 68595 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MultiplicityHelper {

  /**
   * Holds the fallback from configuration; internConfig never leaves it at -1.
   */
  private static int sysPropMultiplicityType;

  private static WebletSessionPool webletSessionPool = null;

  private static ClusterCommunicationService clusterCommunicationService = null;

  /**
   * Creates a new MultiplicityHelper instance.
   */
  private MultiplicityHelper() {
    // do not instance this class
  }

  /**
   * Configures this helper.
   * 
   * @param context ServiceConfigContext
   */
  public static void config(ServiceConfigContext context) {
    internConfig(context);
    webletSessionPool =
        context.getService(WebletSessionPool.class);
    clusterCommunicationService =
        (ClusterCommunicationService) context.getService(DSClusterCommunicationService.class);
  }

  /**
   * Retrieves properties used by this class.
   * 
   * @param context ServiceConfiguration
   */
  public static void internConfig(ServiceConfiguration context) {
    // The type is reset first so a reconfig fully replaces the previous value.
    sysPropMultiplicityType = -1;
    String value = context.getProperty("reddot.idea.user.session.multiplicity", "");
    sysPropMultiplicityType = getMultiplicityTypeFromString(value);
    if (sysPropMultiplicityType == -1) {
      // Missing or unknown property values default to 0, allowing several sessions.
      sysPropMultiplicityType = 0;
    }
  }

  /**
   * Reconfigures this helper.
   * 
   * @param context ServiceConfiguration
   */
  public static void reconfig(ServiceConfiguration context) {
    internConfig(context);
  }

  /**
   * Returns the multiplicity type from the given string (used for admin interfaces and parameter settings).
   * 
   * @param value String representation
   * @return Symbolic multiplicity type, -1 if the string is unknown
   */
  public static int getMultiplicityTypeFromString(String value) {
    int result = -1;
    if (value != null) {
      if ("single-new".equals(value)) {
        result = 1;
      } else if ("single-old".equals(value)) {
        result = 2;
      } else if ("serveral".equals(value)) {
        result = 0;
      }
    }
    return result;
  }

  /**
   * Returns a printable string representation for the given multiplicity type.
   * 
   * @param multipliciyType Multiplicity type
   * @return String representation
   */
  public static String getStringFromMultiplicityType(int multipliciyType) {
    String result = "unknown";
    switch (multipliciyType) {
    case -1:
      result = "default";
      break;
    case 0:
      result = "serveral";
      break;
    case 1:
      result = "single-new";
      break;
    case 2:
      result = "single-old";
      break;
    }

    return result;
  }

  /**
   * Returns multiplicity type for the given user.
   * 
   * @param user User instance
   * @param projectId Project identifier
   * @return Symbolic multiplicity type
   */
  public static int getMultiplicityType(User user, String projectId) {
    // Lookup order: user, then user groups, then project parameter, then system property, then 0.
    int result = -1;

    if (user != null) {
      result = user.getSessionMultiplicity();
  
      // The group lookup runs only when the user has no setting of its own.
      if ((result == -1) && !user.groupsIsEmpty()) {
        Iterator<UserGroup> iter = BAO.User().groupIterator(user);
        // Groups are searched for the highest value; the loop stops early at 2, the maximum.
        while ((result < 2) && iter.hasNext()) {
          UserGroup group = iter.next();
          int groupType = group.getSessionMultiplicity();
          // Groups without a setting inherit from the nearest ancestor that has one, or stay at
          // -1.
          while ((groupType == -1) && (group.getParent() != null)) {
            group = group.getParent();
            groupType = group.getSessionMultiplicity();
          }
          // Example: groups giving 0 and 1 yield 1; a group giving 2 ends the search.
          if (result < groupType) {
            result = groupType;
          }
        }
      }
    }
    if (result == -1) {
      // check if project settings exists
      Project project = ProjectPropertyUtils.getProject(projectId);
      if (project != null) {
        // A missing or unknown project parameter gives -1, so the next fallback is used.
        result = getMultiplicityTypeFromString(project.getParameterHandler().getParameter("multiplicity"));
      }
    }
    if (result == -1) {
      result = sysPropMultiplicityType;
    }
    if (result == -1) {
      // Reached only if internConfig has not run yet and the field is still at its default.
      result = 0;
    }
    return result;
  }

  /**
   * Creates a new web form select instance with multiplicity options.
   * 
   * @param session Session
   * @param rsrc Resource bundle
   * @param type Default multiplicity type
   * @param reqParam Request parameters
   * @return WebFormSelect instance
   */
  public static WebFormSelect getMultiplicitySelectBox(WebletSession session, CisResourceBundle rsrc, int type, Map<String, String[]> reqParam) {
    // Option values must match the numeric types read by getMultiplicityTypeFromString.
    WebFormSelect result = new WebFormSelect(session, "txMultiplicity", String.valueOf(type), reqParam);
    result.addOption(-1, rsrc.get("optMultiplicityTypeDefault"));
    result.addOption(0, rsrc.get("optMultiplicityTypeServeral"));
    result.addOption(1, rsrc.get("optMultiplicityTypeSessionNew"));
    result.addOption(2, rsrc.get("optMultiplicityTypeSessionOld"));

    return result;
  }

  /**
   * Sets service session user data in the given IoletSession or adds multiplicity parameter to the response.
   * 
   * @param session IoletSession
   * @param request IoletRequest
   * @param response IoletResponse
   * @param user User instance
   * @param projectId Project identifier
   * @param checkOnly Flag if only check should be done (true) or not (false)
   * @throws Exception if anything goes wrong
   */
  public static void handleAuthenticate(IoletSession session, IoletRequest request, IoletResponse response, User user, String projectId, boolean checkOnly)
      throws Exception {
    Serializable serviceSession = request.getParameter("rdeServiceSession");
    // Service sessions skip multiplicity handling and only store user data when checkOnly is
    // false.
    if (SessionUtils.isServiceSession(session) || BasicStringTool.isPositive(serviceSession)) {
      // handle authenticate only
      if (!checkOnly) {
        session.setSessionUserData(new SessionFixUserData(user, session.getSessionUserData()));
        SessionUtils.setServiceSession(session, true);
      }
    } else {
      // The type is resolved even when checkOnly is true, so the response still reports single
      // modes.
      int multiplicity = getMultiplicityType(user, projectId);
      if (!checkOnly) {
        session.setSessionUserData(new SessionFixUserData(user, session.getSessionUserData()));
      }
      // Only types 1 and 2 set txMultiplicity; its absence tells callers there is nothing to
      // enforce.
      switch (multiplicity) {
      case 1:
      case 2:
        Integer result = multiplicity;
        response.setParameter("txMultiplicity", result);
        break;
      
      }
    }

  }

  /**
   * Handles authentication in the cluster. Invalidates the other sessions of the same user if the user has multiplicity single-*.
   * 
   * @param cacheType Type of cache (session)
   * @param currentSessionId Current session identifier
   * @param multiplicityType Multiplicity type to check
   * @param authUser Authenticated user
   * @return The given multiplicity type
   * @throws Exception if anything goes wrong
   */
  private static int handleAuthenticate(WebletSessionPoolType cacheType, String currentSessionId, int multiplicityType, User authUser) throws Exception {
    int result = multiplicityType;
    if ((multiplicityType == 1) || (multiplicityType == 2)) {
      // remove the sessions in the cluster and wait until all servers have done it
      ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
      // Cluster members invalidate sessions of this login; with handleLocal false, this server is
      // left to the pool code below.
      actionNotification.add(new SessionAction(SessionAction.SessionActionType.INVALIDATE, authUser.getLogin()));
      actionNotification.setHandleLocal(false);
      // The send is synchronous, so the other servers have acted before the local pool is
      // examined.
      actionNotification.setAsynchron(false);
      actionNotification.setNotificationType(Notification.NotificationType.SESSIONMULITPLICITY);
      clusterCommunicationService.sendNotification(actionNotification);
      // synchronize pool because we have to ensure that only one session can be handled at the same time
      synchronized (webletSessionPool.getMonitor(cacheType)) {
        // Looks for another session of the same login, excluding the current one.
        String existSessionId = webletSessionPool.getSessionIdFromLogin(cacheType, authUser.getLogin(), true, currentSessionId);
        if (existSessionId != null) {
          WebletSession existWebletSession = webletSessionPool.getWebletSession(cacheType, existSessionId);
          if (existWebletSession != null) {
            switch (multiplicityType) {
            case 1:
              // invalidate existing session 
              existWebletSession.invalidate();
              break;
            case 2:
              // continue the existing session within the current one
              // get current session  
              WebletSession currentSession = webletSessionPool.getWebletSession(cacheType, currentSessionId);
              // replace sessionid
              ThreadInfo threadInfo = ThreadCenter.getThreadInfo();
              // The thread's current request is redirected to the existing session id so later
              // processing uses it.
              DSWebletRequest webletRequest = (DSWebletRequest) threadInfo.getWebletRequest();
              if (webletRequest != null) {
                WebletRequestUtils.updateSessionId(webletRequest, existSessionId);
                webletRequest.setParameter("rdeSessionID", existSessionId);
                // The path form carries a leading slash and is only rewritten if the request
                // already has it.
                if (webletRequest.getParameter("rdeUrlPathSessionID") != null) {
                  webletRequest.setParameter("rdeUrlPathSessionID", "/" + existSessionId);
                }

              }
              // copy values form old to new session
              Map<String, Serializable> oldValues = new HashMap<String, Serializable>(existWebletSession.getValues());
              SessionUserData data = existWebletSession.getSessionUserData();
              currentSession.destroyAppServerSession();
              currentSession.buildAppServerSession();
              currentSession.setId(existSessionId);
              currentSession.getIoletSession().putAllValues(oldValues);
              currentSession.setSessionUserData(data);
              // The session is replaced under the old id first, and only then is the entry under
              // the current id removed.
              webletSessionPool.replaceWebletSession(currentSession);
              webletSessionPool.removeWebletSession(cacheType, currentSessionId);

              break;

            }

          }
        }
      }
    }
    return result;
  }

  /**
   * Executes the authentication and handles multiplicity (see handleAuthenticate()).
   * 
   * @param call WebService call representing the authentication
   * @throws Exception if anything goes wrong
   */
  public static void handleAuthenticate(WSIoletCall call) throws Exception {
    // The first execute returns txMultiplicity; it is absent for service sessions and for types 0
    // and -1.
    call.execute(true);
    Integer multiplicityType = (Integer) call.getResponseParameter("txMultiplicity");
    if (multiplicityType != null) {
      User authUser = (User) call.getResponseParameter("user");
      int result = handleAuthenticate(WebletSessionPoolType.XMAPS, call.getSessionID(),  multiplicityType,  authUser);
      // For single-new, the existing session was invalidated, so the call is authenticated again.
      if (result == 1) {
      // authenticate again
        call.execute();  
      }
    }
  }

  /**
   * Executes the authentication and handles multiplicity (see handleAuthenticate()).
   * 
   * @param session WebletSession to execute the request
   * @param request IoletRequest
   * @return IoletResponse
   * @throws Exception if anything goes wrong
   */
  public static IoletResponse handleAuthenticate(WebletSession session, IoletRequest request) throws Exception {
    // -2 means the type is taken from the response.
    return handleAuthenticate(session,  -2,  request);
  }

  /**
   * Executes the authentication and handles multiplicity (see handleAuthenticate()).
   * 
   * @param session WebletSession to execute the request
   * @param sessionMultiplicityType Multiplicity type, -2 to take it from the response
   * @param request IoletRequest
   * @return IoletResponse
   * @throws Exception if anything goes wrong
   */
  public static IoletResponse handleAuthenticate(WebletSession session, int sessionMultiplicityType, IoletRequest request) throws Exception {
    IoletResponse result = session.handleRequest(request);
    Integer multiplicityInt = (Integer) result.getParameter("txMultiplicity");
    // An explicit caller type other than -2 overrides the type in the response.
    if ((multiplicityInt!= null) && (sessionMultiplicityType        == -2)) {
      sessionMultiplicityType = multiplicityInt;
    }
    // When the type stays -2, no multiplicity handling is done.
    if (sessionMultiplicityType != -2) {
      User authUser = (User) result.getValue();
      handleAuthenticate(session.getCacheType(), session.getId(), sessionMultiplicityType, authUser);
    }
    return result;
  }

  /**
   * Checks if a user is already logged in. 
   * 
   * @param cacheType Type of cache (session)
   * @param projectId Project identifier
   * @param login User login
   * @return Error code
   * @throws Exception if anything goes wrong
   */
  public static int doSessionCheck(WebletSessionPoolType cacheType, String projectId, String login) throws Exception {
    // 6220 means no existing session. 6221, 6222 and 6223 mean a session exists, with type
    // several/default, single-old or single-new.
    int result = 6220;
    Session existingSession = webletSessionPool.getSessionFromLogin(cacheType, login, true, null);
    if (existingSession != null) {
      int multiplicityType = getMultiplicityType(existingSession.getSessionUserData().getUser(), projectId);
      switch (multiplicityType) {
      case 2:
        result = 6222;
        break;
      case 1:
        result = 6223;
        break;
      default:
        result = 6221;
        break;
      }
    }
    return result;
  }

}
