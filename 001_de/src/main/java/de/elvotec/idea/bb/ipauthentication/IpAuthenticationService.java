package de.elvotec.idea.bb.ipauthentication;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * This service keeps information for ip authentication.
 */
@RevisionInfo(revision = "$Revision: 1.11 $", name = "$Name: 11.0.0.329_201201102318 $")
public class IpAuthenticationService extends DefaultService implements de.elvotec.idea.bb.ipauthentication.api.IpAuthenticationService {

  /** A list of ip authentications */
  private final Map/* <String, IpAuthentication> */ipAuthentications = (Map)MemoryManager
      .register(getClass().getName(), new HashMap());

  /** used for getting the host address */
  private ServerInfo serverInfo;

  /**
   * Getting configuration data.<br>
   * 
   * @param context
   *            context with property info
   */
  @Override
  @SuppressWarnings("unchecked")
  public void config(ServiceConfigContext context) {
    super.config(context);
    serverInfo = (ServerInfo)context.getService(SingletonEnum.SERVERINFO);
    internConfig(context);
  }

  /**
   * Getting configuration data.<br>
   * 
   * @param context
   *            context with property info
   */
  @Override
  @SuppressWarnings("unchecked")
  public void reconfig(ServiceConfiguration context) {
    super.reconfig(context);
    internConfig(context);
  }

  /**
   * Internal config routine for config and reconfig
   * @param context
   * 		the context
   */
  private void internConfig(ServiceConfiguration context) {
    // Lookups lock on the same map, so readers never see it half rebuilt during a reconfiguration.
    synchronized (ipAuthentications) {
      // A reconfiguration replaces every key, so keys dropped from the configuration lose their
      // restriction.
      ipAuthentications.clear();
      Iterator/* <String> */iter;
      // get known keys
      Collection/* <String> */keys = new HashSet();
      for (iter = context.propertyNames(); iter.hasNext();) {
        String propertyName = (String)iter.next();
        if (propertyName.startsWith(IpAuthenticationConstants.IPMASK_PREFIX)) {
          // A key is defined by its property ending in "1", such as "ipmask.iolet.iauth1" giving
          // key "iolet.iauth"; names ending in "11" or "21" are not taken as the first entry.
          if (
          // ends with "1" ...
          propertyName.endsWith("1") &&
          // ... but second last character is not a digit
          !Character.isDigit(propertyName.charAt(propertyName.length() - 2))) {
            String key = propertyName.substring(
                IpAuthenticationConstants.IPMASK_PREFIX.length(), propertyName
                    .length() - 1);
            // This set is filled but not read again in this method.
            keys.add(key);
            IpAuthentication ipAuthentication = new IpAuthentication(serverInfo
                .getHostAddress());
            ipAuthentications.put(key, ipAuthentication);
          }
        }
      }

      // feed authentications for given prefixes
      for (iter = context.propertyNames(); iter.hasNext();) {
        String propertyName = (String)iter.next();
        if (propertyName.startsWith(IpAuthenticationConstants.IPMASK_PREFIX)) {
          String s = propertyName
              .substring(IpAuthenticationConstants.IPMASK_PREFIX.length());
          // Matching is by prefix, so "iolet.iauth2" is added to key "iolet.iauth".
          IpAuthentication authentication = findAuthentication(s);
          if (authentication != null) {
            // A missing value becomes an empty string, which does not have four parts and is
            // ignored by addMask.
            authentication.addMask(context.getProperty(propertyName, ""));
          }
        }
      }
    }
  }

  /**
   * Finds an authentication on given string
   * 
   * @param s the string that contains a authentication key
   * @return the found IpAuthentication object or null.
   */
  private IpAuthentication findAuthentication(String s) {
    IpAuthentication result = null;
    String bestKey = null;
    for (Iterator i = ipAuthentications.entrySet().iterator(); i.hasNext();) {
      Map.Entry entry = (Map.Entry)i.next();
      String key = (String)entry.getKey();
      // The longest matching key wins, so when one key is a prefix of another the longer key is
      // chosen.
      if (s.startsWith(key) && (bestKey == null || key.length() > bestKey.length())) {
        bestKey = key;
        result = (IpAuthentication)entry.getValue();
      }
    }
    return result;
  }

  /**
   * Gets an IP authentication data for given namespace.
   * 
   * @param key does nothing but map a configuration (must be unique).
   * @return the authentication object
   */
  private IpAuthentication getIPAuthentication(String key) {
    IpAuthentication result = null;
    synchronized (ipAuthentications) {
      result = (IpAuthentication)ipAuthentications.get(key);
    }
    return result;
  }

  /**
   * Authenticates given ip for given key.<br>
   * Returns true if no authentication data for key available.
   * 
   * @param key pattern that sets is of authentication keys (must be unique)
   * @param ipAddress the ip to be authenticated
   * @return true if no authentication data for key available or the ip is authenticated
   */
  public boolean authenticate(String key, String ipAddress) {
    // A key with no configuration is not restricted, so the result is true.
    boolean result = true;
    final IpAuthentication auth = getIPAuthentication(key);
    if (auth != null) {
      result = auth.authenticate(ipAddress);
    }
    return result;
  }

  /**
   * Destroys data
   */
  @Override
  @SuppressWarnings("unchecked")
  public void destroy() {
    ipAuthentications.clear();
    super.destroy();
  }
}
