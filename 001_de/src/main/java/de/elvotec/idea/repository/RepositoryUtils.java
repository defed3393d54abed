/*
 * Static helpers that read connector settings from an attribute tree, work out repository
 * credentials for a session, and build cache keys for repository session data. Values are read
 * through getConnectorValue, which turns a missing or empty entry into the caller's default and
 * can decrypt password fields; the typed readers and the credential lookup are built on it.
 * invalidateChangedConnectorData combines the key and credential helpers: it sends the
 * connector-wide key to the cluster and removes the current user's key from the session.
 * bindObject puts content into the current thread's request-scoped cache.
 */
package de.elvotec.idea.repository;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.cache.ons.ObjectNamingServiceEntry;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.Requestor;

import java.util.Iterator;

/**
 * Contains static help functions for repository connectors.
 * 
 */
@RevisionInfo(revision = "$Revision: 65797 $",
  name = "$Name: 16.0.0.687_201612052302 $")
public class RepositoryUtils implements RepositoryConstants {
  /**
   * Used to report a DYNAMIC credential lookup that has no session.
   */
  private static Logger contentrepositoriesLogger = LoggerFactory
    .getLogger(LoggerConstants.CONTENTREPOSITORIES);

  public static String getConnectorValue(Attribute connectorData, String fieldname) {
    // Passes a null default and no decryption, so a missing or empty value comes back as null.
    return getConnectorValue(connectorData, fieldname, null);
  }

  public static String getConnectorValue(Attribute connectorData, String fieldname, String defaultValue) {
    return getConnectorValue(connectorData, fieldname, defaultValue, false);
  }

  /**
   * Reads the value without decryption and hands it to BasicStringTool.toInt with defaultValue as
   * the fallback.
   */
  public static int getConnectorValueAsInt(final Attribute connectorData, final String fieldname,
    final int defaultValue) {

    @SuppressWarnings("unused")
    final String value = getConnectorValue(connectorData, fieldname, null);

    final int result =
      BasicStringTool.toInt(getConnectorValue(connectorData, fieldname, null, false), defaultValue);
    return result;

  }


  /**
   * Same as the int reader, but converts through BasicStringTool.toLong.
   */
  public static long getConnectorValueAsLong(final Attribute connectorData, final String fieldname,
    final long defaultValue) {

    final String value = getConnectorValue(connectorData, fieldname, null, false);

    final long result = BasicStringTool.toLong(value, defaultValue);
    return result;

  }

  /**
   * The field is looked up directly under connectorData. With doDecryption set, the attribute is
   * wrapped in Password and its decrypted text is used. An empty string counts as missing:
   * getConnectorValue(c, "login", "guest") returns "guest" whether the field is absent or set to
   * "".
   */
  public static String getConnectorValue(Attribute connectorData, String fieldname,
    String defaultValue, boolean doDecryption) {
    String result = null;

    Attribute userAttribute = BAO.Attribute().getAttributeByNameNoEx(connectorData, fieldname);

    if (userAttribute != null) {
      if (!doDecryption) {
        result = BAO.Attribute().get(userAttribute);
      }
      else {
        Password passwordObject = new Password(userAttribute);
        result = passwordObject.getDecryptedPassword();
      }
    }

    if (result == null || result.length() == 0) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * Tries to find a template-attribute in the connector with the given 'alias'.
   */
  public static Attribute getConnectorTemplateAttribute(Attribute connectorData, String templateAlias) {
    // The seRLSTemplates children are searched first, and the second list only when nothing
    // matched there. An alias present in both lists therefore resolves to the template entry, and
    // within a list the first item whose seTmpl_alias matches wins.
    Attribute resultAttr = null;

    /* First iteration - search RLS-Templates */
    Attribute templateAliases = BAO.Attribute().getChildByNameNoEx(connectorData, "seRLSTemplates");
    Iterator itemIter = BAO.Attribute().getChildIterator(templateAliases);
    Attribute itemAttr;
    Attribute itemAliasAttr;
    String itemAlias;

    while (itemIter.hasNext()) {
      itemAttr = (Attribute) itemIter.next();
      itemAliasAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "seTmpl_alias");

      // Items without an seTmpl_alias attribute cannot match and are passed over.
      if (itemAliasAttr == null) {
        continue;
      }
      else {
        itemAlias = BAO.Attribute().get(itemAliasAttr);
        // The comparison is exact and case-sensitive.
        if (templateAlias.equals(itemAlias)) {
          resultAttr = itemAttr;
          break;
        }
      }
    }

    /* Second iteration - search Livelink-XML-Queries */
    if (resultAttr == null) {
      Attribute queryAliases = BAO.Attribute().getChildByNameNoEx(connectorData, "seLivelinkQueries");
      itemIter = BAO.Attribute().getChildIterator(queryAliases);

      while (itemIter.hasNext()) {
        itemAttr = (Attribute) itemIter.next();
        itemAliasAttr = BAO.Attribute().getAttributeByNameNoEx(itemAttr, "seTmpl_alias");

        if (itemAliasAttr == null) {
          continue;
        }
        else {
          itemAlias = BAO.Attribute().get(itemAliasAttr);
          if (templateAlias.equals(itemAlias)) {
            resultAttr = itemAttr;
            break;
          }
        }
      }

    }

    return resultAttr;
  }

  /**
   * The registry key is the fixed prefix followed directly by the alias.
   */
  public static Attribute getConfigurationAttribute(String alias) throws Exception {

    RegistryService registryService =
      Startup.getDiscoverSingleton().get(RegistryService.class);
    Attribute crcCon =
      registryService.getAttribute("reddot.idea.repository." + alias);

    return crcCon;
  }

  public static RepositoryCredentials getCurrentRepositoryUserCredentials(
    CoaSession coaSession, Attribute connectorData) {
    SessionHelper sessionHelper =
      DSHelperProvider.get(SessionHelper.class);

    // A null CoaSession yields a null session, which only the DYNAMIC branch has to deal with.
    Session session = coaSession != null ? sessionHelper.getRealSession(coaSession) : null;

    // STATIC is passed as the fallback for a missing or unrecognised authentication value.
    BasicPFS.AuthenticationType authenticationType =
      EnumHelper.valueOf(
        BasicPFS.AuthenticationType.class,
        getConnectorValue(connectorData, "authentication"),
        BasicPFS.AuthenticationType.STATIC);

    // These empty defaults mean a DYNAMIC lookup without a session returns credentials with an
    // empty name and password.
    String userName = "";
    String userPassword = "";

    switch (authenticationType) {
      case STATIC :
        userName = getConnectorValue(connectorData, "login");
        // The password is decrypted and defaults to "", so in STATIC mode only the login can come
        // back null.
        userPassword = getConnectorValue(connectorData, "password", "", true);
      break;

      case DYNAMIC :
        if (session == null) {
          String debugMsg =
            "Cannnot get dynamic repository credentials from empty session (repository="
              + connectorData.getName() + ")";

          // A fresh exception is logged only to carry a stack trace; the method then continues
          // with empty credentials.
          contentrepositoriesLogger.error("{}", new NullPointerException(), debugMsg);
          break;
        }

        String userNameKey = getConnectorValue(connectorData, "userattr-login");
        String userPasswordKey = getConnectorValue(connectorData, "userattr-passw");
        User sessionUser = session.getSessionUserData().getUser();

        // When neither user attribute key is configured, the session user's login is used and the
        // password stays empty. Otherwise both values come from the named user attributes, and the
        // stored password is decrypted.
        if (StringTool.isEmptyString(userNameKey) && StringTool.isEmptyString(userPasswordKey)) {
          userName = sessionUser.getLogin();
        }
        else {
          Attribute userNameAttr = BAO.User().getAttribute(sessionUser, userNameKey);
          userName = (userNameAttr != null) ? BAO.Attribute().get(userNameAttr) : "";

          Attribute userPasswordAttr = BAO.User().getAttribute(sessionUser, userPasswordKey);
          Password passwordObject = new Password(userPasswordAttr);
          userPassword = passwordObject.getDecryptedPassword();

          // Null results are turned into empty strings, so this branch never returns null parts.
          if (userName == null)
            userName = "";
          if (userPassword == null)
            userPassword = "";
        }
      break;
    }

    RepositoryCredentials result = new RepositoryCredentials(userName, userPassword);

    return result;
  }

  /**
   * Connector "docs" with user "u1" gives "rde:externalRep:docs:u1"; a null user gives the
   * connector-wide key "rde:externalRep:docs".
   */
  public static String computeCacheKeySessionManagement(String connectorName, String repositoryUserName) {
    StringBuilder cacheKeySessionManagement =
      new StringBuilder("rde:externalRep:").append(connectorName);

    if (repositoryUserName != null) {
      cacheKeySessionManagement.append(':').append(repositoryUserName);
    }

    String cacheKey = cacheKeySessionManagement.toString();
    return cacheKey;
  }

  public static String computeCacheKeySessionManagement(Attribute connectorData,
    String repositoryUserName) {

    return computeCacheKeySessionManagement(connectorData.getName(), repositoryUserName);
  }

  public static void invalidateChangedConnectorData(Attribute connectorData, Session session) {
    // The connector-wide key, built with no user, is what the other cluster nodes are notified
    // with.
    String cacheKey = computeCacheKeySessionManagement(connectorData, null);
    ClusterCommunicationUtils.sendStandardNotification(cacheKey);

    // Credentials are resolved again so that the removed session attribute is the key built from
    // the current user's repository name.
    RepositoryCredentials credentials =
      getCurrentRepositoryUserCredentials(session, connectorData);

    String repositoryUserName = credentials.getName();
    session.removeAttribute(computeCacheKeySessionManagement(connectorData, repositoryUserName));
  }

  /**
   * Only CONTENT references are cached; a null lookup name or any other reference type does
   * nothing.
   */
  public static void bindObject(Requestor requestor, String cacheLookupName,
    RepositoryContentItem.ReferenceType referenceType, Object object, long size) {
    if (cacheLookupName != null) {
      switch (referenceType) {
        case CONTENT :
          ObjectNamingServiceEntry entry =
            new ObjectNamingServiceEntry(object, -1L);
          entry.setKey(cacheLookupName);
          // The entry is marked as impossible to recreate and lives only for the request scope.
          entry.setCreationPenalty(CacheConstants.CreationPenalty.IMPOSSIBLE);
          // A size of -1 leaves the entry's size unset.
          if (size != -1L) {
            entry.setSize(size);
          }
          entry.setTtlScope(CacheConstants.CacheScope.REQUEST);
          entry.setCache(ObjectNamingService.getInstance());

          ThreadInfo threadInfo = ThreadCenter.getThreadInfo();

          // Removing the old entry before the put replaces anything already cached under the same
          // key in this thread.
          threadInfo.getCache().remove(cacheLookupName);
          threadInfo.getCache().put(entry);
          break;
        default :
          break;
      }
    }
  }

}
