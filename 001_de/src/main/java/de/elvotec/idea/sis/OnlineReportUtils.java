/*
 * Static helpers for the online report weblets. getAuthenticationStatusDescription maps a numeric
 * authentication status to text, looked up in a resource bundle when one is given and fixed
 * English otherwise. setAnchorDetails appends a table cell with a link that opens a popup for one
 * lock or visit entry. setLockServer switches the lock server: it broadcasts a switch event, reads
 * the global configuration through a pooled iolet session, rewrites the lock host parameter and
 * persists the configuration, returning the session in a finally block.
 */
package de.elvotec.idea.sis;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.security.dialogtoken.DialogToken;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.event.DefaultEvent;
import de.elvotec.common.util.event.EventService;
import de.elvotec.config.api.LsConfiguration;
import de.elvotec.config.model.ConfigurationParameter;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

/**
 * Online Report Utility class.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OnlineReportUtils
{
  /**
   * The logger uses the lock management category and is written to by setLockServer when the lock
   * host changes.
   */
  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOCK_MANAGEMENT);

  /**
   * Returns a localized string for the given authentication status id.
   * @param rsrc ResourceBundle
   * @param aAuthStatus authentication status id
   * @return String
   */
  public static String getAuthenticationStatusDescription(CisResourceBundle rsrc, int aAuthStatus)
  {
    // Both switches below have a default branch, so this initial value is always overwritten.
    String result = "Unknown Status";

    // With a bundle, statuses 0 to 5 and the default branch read bundle keys, while status 6 stays
    // fixed English text; for example, status 3 returns the bundle value of
    // authStatusAccessGranted.
    if (rsrc != null)
    {
      switch (aAuthStatus)
      {
        case 0:
          result = rsrc.get("authStatusInvalidLogin");
          break;
        case 1:
          result = rsrc.get("authStatusNewSession");
          break;
        case 2:
          result = rsrc.get("authStatusAccessDenied");
          break;
        case 3:
          result = rsrc.get("authStatusAccessGranted");
          break;
        case 4:
          result = rsrc.get("authStatusPasswordExpired");
          break;
        case 5:
          result = rsrc.get("authStatusLocked");
          break;
        case 6:
          result = "Invalid LDAP";
          break;
        default:
          result = rsrc.get("authStatusUnknownStatus");
          break;
      }
    }
    else
    {
      // Without a bundle, the same ids map to fixed English text; any id outside 0 to 6, such as
      // -1 or 7, gives "Unknown Status".
      switch (aAuthStatus)
      {
        case 0:
          result = "Invalid Login";
          break;
        case 1:
          result = "New Session";
          break;
        case 2:
          result = "Access Denied";
          break;
        case 3:
          result = "Access Granted";
          break;
        case 4:
          result = "Password Expired";
          break;
        case 5:
          result = "Locked";
          break;
        case 6:
          result = "Invalid LDAP";
          break;
        default:
          result = "Unknown Status";
          break;
      }
    }
    return( result);
  }

  /**
   * Adds a link for showing a dialog for editing a lock or visit state.
   * @param session WebletSession
   * @param table WebFormTable
   * @param index index of the lock
   * @param key key (user id) of the lock
   * @param cacheName cache name (locks or visits)
   * @param rsrc ResourceBundle
   * @param css CSS class
   */
  public static void setAnchorDetails(final WebletSession session, final WebFormTable table, final int index, final String key, final String cacheName, final CisResourceBundle rsrc, final String css)
  {
    // Add details
    final WebFormAnchor anchor = new WebFormAnchor(null, rsrc.get("actDetails"),
        new String[][] {{"", ""}}, rsrc.get("hflShowDetails"));
    // The click handler calls executePopupWindow with three quoted arguments: an infosys show URL
    // carrying the lock index, cache name, current key and the dialog token placeholder, then
    // width 800 and height 400. For index 3 the URL carries index=3. The bundle is dereferenced
    // without a check, so rsrc must not be null here.
    anchor.setEventHandler("onClick", "executePopupWindow",
        new String[] { "'" + WebletSessionUtils.buildUrl(session, "infosys", "show",
                new String[][] {{OnlineReportConstants.PARAM_INDEX, String.valueOf(index)},
                    {"cis.cache.name", cacheName}, {"cis.cache.current.key", key},
                    DialogToken.REQUESTPARAMETERPLACEHODLER
        }) + "'", "'800'", "'400'"});
    // The anchor is fully configured before it is wrapped in a new cell with the given CSS class.
    table.createAndAppendCell(anchor, css);
  }
  
  /**
   * Sets a new enabled lock server.
   * 
   * @param aKey the key of the lock server
   * @throws Exception thrown if calling the iolet fails 
   */
  public static void setLockServer(String aKey) throws Exception
  {
    // The borrowed iolet session must go back to this helper, which the finally block below
    // guarantees.
    final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);
    final IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
    
    try
    {
      // The switch event is broadcast before the configuration is read, so listeners are notified
      // even if a later iolet call throws.
      EventService.brodcast(new DefaultEvent("CentralServer", "switch", aKey));

      // The ILSCONFIG iolet returns the global configuration as the response value, which is cast
      // to LsConfiguration.
      IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.ILSCONFIG, "GetGlobalConfiguration", null);
      IoletResponse ioletResponse = session.handleRequest(ioletRequest);
      LsConfiguration lsConfiguration = (LsConfiguration) ioletResponse.getValue();

      // The lock host parameter is replaced by the single given key and marked active. The
      // previous active value is logged first.
      ConfigurationParameter configurationParameter = lsConfiguration.getParameter("reddot.cluster.host.lock");
      logger.info("OnlineReportUtils.setLockServer: previous='{}' next='{}'", configurationParameter.getCurrentActiveValue(), aKey);
      configurationParameter.setValues(new String[]{aKey});
      configurationParameter.setActive(true);

      // The changed configuration object is sent back as the request payload, and the persist
      // response is ignored.
      ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.ILSCONFIG, "PersistGlobalConfiguration", lsConfiguration);
      session.handleRequest(ioletRequest);
    }
    finally
    {
      // The session is returned on both success and failure, while any exception still propagates
      // to the caller.
      sessionPoolHelper.returnIoletSession(session);
    }
  }
}
