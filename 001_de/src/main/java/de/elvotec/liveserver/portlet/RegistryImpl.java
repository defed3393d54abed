/*
 * Exposes the configuration registry as a Dictionary of maps, keyed by a registry path prefix, for
 * the portlet container. config registers an unencrypted instance under "registry". put writes
 * each map entry as prefix.entryKey inside one registry modification block, and get rebuilds the
 * map from the children of an attribute. Both swallow and log every Throwable, and the remaining
 * Dictionary methods return fixed values.
 */
package de.elvotec.liveserver.portlet;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RegistryImpl extends Dictionary<String, Map<String, String>> {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.PORTLET);

  public static void config(ServiceConfigContext initContext) {
    try {
      PortletContainerStaticResources.put("registry", new RegistryImpl(false));
    } catch(NoClassDefFoundError e) {
      logger.trace("RegistryImpl.init", e);
    }
  }

  /**
   * When true, put marks each written key as a password and get decrypts values that carry the
   * password flag.
   */
  private boolean encrypted;
  public RegistryImpl(boolean encrypted) {
    this.encrypted = encrypted;
  }

  @Override
  public Map<String, String> put(String key, Map<String, String> values) {
    try {
      logger.info("RegistryImpl.put({},data) ...", key);

      RegistryService api = Startup.getDiscoverSingleton().get(RegistryService.class);
      RegistryModificationBlock modificationBlock = api.beginModification();
      try {
        ParameterHandler parameterHandler = modificationBlock.getParameterHandler();
        for(Map.Entry<String, String> entry : values.entrySet()) {
          // For example, key "portal" with entry user=a is written as parameter "portal.user".
          String regKey = key + '.' + entry.getKey();
          if(encrypted) {
            parameterHandler.setPasswordFlag(regKey, true);
          }
          parameterHandler.setParameter(regKey, entry.getValue());
        }
      } finally {
        // Committing in finally means entries already set are committed even if a later one fails.
        api.commitModifcation(modificationBlock);
      }
    } catch(Throwable t) {
      logger.error("RegistryImpl.put({},<data>): Error:", t, key);
    }
    // The argument map is returned as given, whether or not the write succeeded.
    return values;
  }

  @Override
  public Map<String, String> get(Object o) {
    String key = o.toString();
    Map<String, String> map = null;
    try {
      logger.info("RegistryImpl.load({}) ...", key);
      RegistryService api = Startup.getDiscoverSingleton().get(RegistryService.class);
      Attribute attribute = api.getAttribute(key);
      if(attribute == null) {
        logger.info("RegistryImpl.get({}): no entry available.", key);
      } else {
        map = new ConcurrentHashMap<String, String>();
        for(Attribute sub : BAO.Attribute().getChildIterator(attribute)) {
          String dummy = sub.getPath();
          // Only the last path segment becomes the map key, so child path "portal.user" is stored
          // as "user".
          String relativeKey = dummy.substring(dummy.lastIndexOf('.') + 1);
          String value;
          // Decryption needs both the child's password flag and this instance's encrypted mode;
          // otherwise the stored value is returned as is.
          if(sub.getPasswordFlag() && encrypted) {
            value = BAO.Attribute().getValueDecrypted(sub);
          } else {
            value = sub.getValue();
          }
          map.put(relativeKey, value);
        }
      }
    } catch(Throwable t) {
      logger.error("RegistryImpl get({}): Error:", t, key);
    }
    return map;
  }

  @Override
  public int size() {
    return 0;
  }

  @Override
  public boolean isEmpty() {
    return false;
  }

  @Override
  public Enumeration<String> keys() {
    return null;
  }

  @Override
  public Enumeration elements() {
    return null;
  }

  @Override
  public Map<String, String> remove(Object key) {
    return null;
  }

}
