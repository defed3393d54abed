/*
 * Maps transport item types to TransportItemStrategy class names read from the
 * "transportitemfactory.properties" resource. getStrategy then makes a new strategy instance by
 * reflection on each call. init fills the map and publishes the static instance; destroy clears
 * it. Before init, getInstance returns null and the map is empty.
 */
package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

/**
 * Factory to create/return instances of {@link TransportItemStrategy}
 * 
 */
@RevisionInfo(revision = "$Revision: 64198 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ZipArchiveStrategyFactory extends DefaultService implements
    TransportItemStrategyFactory {

  private static final Logger transport_packagesLogger = LoggerFactory
      .getLogger(LoggerConstants.TRANSPORT_PACKAGES);
  private static final String ZIP_ARCHIVE_STRATEGY = ".zipArchiveStrategy";
  /**
   * Filled only in init. The map is registered with MemoryManager under this class's name.
   */
  private final Map<String, String> strategyImplClassNames = MemoryManager.register(this
      .getClass().getName(), new HashMap<String, String>());
  private static ZipArchiveStrategyFactory INSTANCE;

  public static ZipArchiveStrategyFactory getInstance() {
    return INSTANCE;
  }

  @Override
  public TransportItemStrategy getStrategy(String itemType) {
    TransportItemStrategy result = null;
    // For an unknown item type, className is null and Class.forName throws. The catch below logs
    // it and null is returned, so callers must handle null.
    final String className = strategyImplClassNames.get(itemType);
    try {
      final Class<?> clazz = Class.forName(className);
      // Needs an accessible no-argument constructor; every call returns a new object.
      result = (TransportItemStrategy) clazz.newInstance();
    } catch (Exception e) {
      transport_packagesLogger
          .info(
              "Cannot create a ZipArchiveStrategy instance, itemType={}, class={}",
              e, itemType, className);
    }
    return result;
  }

  @Override
  public void destroy() {
    super.destroy();
    INSTANCE = null;
  }

  @Override
  public void init(ServiceInitContext initcontext) {
    super.init(initcontext);
    transport_packagesLogger.trace(
        "Initialize ZipArchiveStrategyFactory ", new Object[] {});
    // Looked up relative to this class's package. If the resource is absent, in is null, load
    // throws, and the map stays empty.
    final InputStream in = this.getClass().getResourceAsStream(
        "transportitemfactory.properties");
    final Properties mappingProperties = new Properties();
    try {
      mappingProperties.load(in);
      for (@SuppressWarnings("rawtypes")
      Enumeration enumeration = mappingProperties.propertyNames(); enumeration
          .hasMoreElements();) {
        final String key = (String) enumeration.nextElement();
        if (key.endsWith(ZIP_ARCHIVE_STRATEGY)) {
          final String className = mappingProperties.getProperty(key);
          // The item type is the text before the first dot: "page.zipArchiveStrategy" maps item
          // type "page", and "a.b.zipArchiveStrategy" maps "a".
          int index = key.indexOf('.');
          final String itemType = key.substring(0, index);
          this.strategyImplClassNames.put(itemType, className);
        }
      }
    } catch (Exception e) {
      transport_packagesLogger
          .info(
              "Cannot load the mapping properties used by the ZipArchiveStrategyFactory",
              e);
    } finally {
      IOUtils.closeQuietly(in);
    }

    // Set even when loading failed, so getInstance can return a factory with an empty mapping.
    INSTANCE = this;
  }

}
