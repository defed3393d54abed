/*
 * Discovers extension point factories when the service starts. For each JAR in the lib directory
 * it reads the manifest, and for every value of ExtensionPoints whose manifest attribute names a
 * class, it instantiates that class. It then checks the class's license modules against
 * ServerLicenses and, if they are allowed, initialises the factory and stores it under its
 * extension point and ID. config must run before start because start reads serverLicenses. The
 * lookup methods read the resulting two-level map, and destroy calls destroy on each stored
 * factory.
 */
package com.weldero.deliveryserver.integration.common.impl;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointId;
import com.weldero.deliveryserver.integration.common.api.ServiceDiscovery;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.SingletonEnum;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Loads ExtensionPointFactory classes named in the manifests of the JAR files
 * in the lib directory, one manifest attribute per extension point.
 */
@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ExtensionPointFactoryService
        extends DefaultService
{
  private static Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.EXTENSIONPOINTS);

  private ServiceDiscovery serviceDiscovery;

  /**
   * The outer key is the extension point and the inner key is the factory ID. Both levels are
   * concurrent maps, and an inner map exists only once a factory for that point has been stored.
   */
  private final Map<ExtensionPointId, Map<String, ExtensionPointFactory>> extensionPointFactories;
  private ServerLicenses serverLicenses;

  public ExtensionPointFactoryService() {
    this.extensionPointFactories = new ConcurrentHashMap();

    // One ServiceDiscovery instance is shared by every factory passed to init.
    this.serviceDiscovery = new ServiceDiscoveryImpl();
  }

  public void config(ServiceConfigContext context)
  {
    super.config(context);
    this.serverLicenses = ((ServerLicenses)context.getService(SingletonEnum.SERVERLICENSES));
  }

  public void start()
  {
    File[] jarFiles = getJarFiles();
    // getJarFiles returns null when the directory cannot be listed, and then start loads nothing.
    if (jarFiles != null) {
      for (File file : jarFiles)
      {
        // Declared outside the try so that the finally block can close the JAR even when reading
        // the manifest fails.
        JarFile jarFile = null;
        try {
          jarFile = new JarFile(file);
          Manifest manifest = jarFile.getManifest();
          if (manifest != null) {
            for (ExtensionPointId extensionPoint : ExtensionPoints.values()) {
              // One JAR may name classes for several extension points, each in its own manifest
              // attribute; points whose attribute is absent are skipped.
              String className = manifest.getMainAttributes().getValue(extensionPoint.getManifestName());
              if (className != null) {
                try {
                  Class extensionPointClass = ReflectionHelper.forName("ExtensionPointFactoryService.start", className);
                  ExtensionPointFactory extensionPointFactory = (ExtensionPointFactory)extensionPointClass.newInstance();
                  String[] requiredLicenseModules = extensionPointFactory.getRequiredLicenseModules();
                  // A null list counts as no requirement and goes to the license check as an empty
                  // array.
                  if (requiredLicenseModules == null) {
                    requiredLicenseModules = new String[0];
                  }
                  if (this.serverLicenses.hasLicenseModule(requiredLicenseModules)) {
                    // init is called only for licensed factories, and before the factory can be
                    // reached through the map.
                    extensionPointFactory.init(this.serviceDiscovery);
                    Map factories = (Map)this.extensionPointFactories.get(extensionPoint);
                    if (factories == null) {
                      factories = new ConcurrentHashMap();
                      this.extensionPointFactories.put(extensionPoint, factories);
                    }
                    // A second factory with the same ID for the same point, for example one from a
                    // later JAR, replaces the earlier entry. The order in which the files are
                    // listed decides which one stays.
                    factories.put(extensionPointFactory.getID(), extensionPointFactory);
                  } else {
                    logger.error("ExtensionPointFactoryService.start: {} required license modules not available: {} ", new Object[] { extensionPointFactory.getID(), Arrays.toString(requiredLicenseModules) });
                  }
                }
                catch (InstantiationException ex)
                {
                  // A failure for one class is logged here or in the catches below, and scanning
                  // continues with the next extension point and JAR.
                  logger.warn("ExtensionPointFactoryService.start: object cannot be instantiated. className= {}", ex, new Object[] { className });
                }
                catch (IllegalAccessException ex)
                {
                  logger.warn("ExtensionPointFactoryService.start: object cannot be instantiated. className= {}", ex, new Object[] { className });
                }
                catch (NoClassDefFoundError ex)
                {
                  // With info logging on, the warning includes the error itself; otherwise only
                  // the class name is logged, still at warn level.
                  if (logger.isInfoEnabled())
                  {
                    logger.warn("ExtensionPointFactoryService.start: class not found className= {}", ex, new Object[] { className });
                  }
                  else {
                    logger.warn("ExtensionPointFactoryService.start: class not found className= {}", new Object[] { className });
                  }
                }
                catch (ClassNotFoundException ex)
                {
                  if (logger.isInfoEnabled())
                  {
                    logger.warn("ExtensionPointFactoryService.start: class not found className= {}", ex, new Object[] { className });
                  }
                  else {
                    logger.warn("ExtensionPointFactoryService.start: class not found className= {}", new Object[] { className });
                  }
                }
                catch (Throwable t)
                {
                  // Any other throwable, including one thrown by the factory's constructor,
                  // getRequiredLicenseModules, init or getID, is logged as critical and does not
                  // stop the scan.
                  logger.critical("ExtensionPointFactoryService.start: can not start ExtensionPointFactory ={}", t, new Object[] { className });
                }
              }
            }
          }
        } catch (IOException e) {
          logger.warn("ExtensionPointFactoryService.start: cannot access JAR file, fileName={}", e, new Object[] { file.getName() });
        }
        finally {
          if (jarFile != null)
            try {
              jarFile.close();
            } catch (IOException e) {
              e.printStackTrace(Console.ignore);
            }
        }
      }
    }
  }

  private File[] getJarFiles()
  {
    File[] result = null;
    try {
      result = FileHandler.decorate(FileNames.getLibDir()).listFiles(new FileFilter() {
        public boolean accept(File pathname) {
          boolean result = pathname.getName().endsWith(".jar");
          return result;
        }
      });
    } catch (Exception e) {
      // Any exception is logged and null is returned, so start treats it the same way as a
      // directory that cannot be listed.
      logger.warn("Cannot get a list of JAR files", e, new Object[0]);
    }
    return result;
  }

  public void destroy()
  {
    for (Map<String, ExtensionPointFactory> factories : this.extensionPointFactories.values()) {
      for (ExtensionPointFactory extensionPointFactory : factories.values())
        try {
          extensionPointFactory.destroy();
        } catch (Exception e) {
          logger.debug("Exception while destroying a ExtensionPointFactory, className={}", e, new Object[] { extensionPointFactory.getClass().getName() });
        }
    }
    super.destroy();
  }

  public <T extends ExtensionPointFactory> T getExtensionPointFactoryByID(ExtensionPointId extensionPoint, String id)
  {
    ExtensionPointFactory result = null;
    Map factories = (Map)this.extensionPointFactories.get(extensionPoint);
    if (factories != null) {
      // The IDs OT7HTTP and OT7, in any letter case, are looked up as OTCSSE. This happens only
      // when the extension point has factories, and the info message then shows the replaced ID.
      if (("OT7HTTP".equalsIgnoreCase(id)) || ("OT7".equalsIgnoreCase(id))) {
        id = "OTCSSE";
      }
      result = (ExtensionPointFactory)factories.get(id);
    }
    if (result == null) {
      logger.info("ExtensionPointFactory not found, extensionPoint={}/ID={}", new Object[] { extensionPoint, id });
    }
    // Returns null when the point has no factories or no entry under the ID.
    return (T)(ExtensionPointFactory)ReflectionHelper.cast(result);
  }

  public ExtensionPointFactory getExtensionPointFactoryByID(String id)
  {
    ExtensionPointFactory result = null;
    // Searches every extension point without the ID aliasing of the other overload and returns the
    // first match. If several points hold the same ID, the ConcurrentHashMap's iteration order
    // decides which one is returned.
    Iterator factoryIter = this.extensionPointFactories.keySet().iterator();
    while (factoryIter.hasNext()) {
      Map factories = (Map)this.extensionPointFactories.get(factoryIter.next());
      if (factories == null)
        continue;
      result = (ExtensionPointFactory)factories.get(id);
      if (result != null) break;
    }

    if (result == null) {
      logger.info("ExtensionPointFactory not found, ID={}", new Object[] { id });
    }
    return result;
  }

  public Iterable<ExtensionPointFactory> getExtensionPointFactories(ExtensionPointId extensionPoint)
  {
    // Returns a live view of the stored factories rather than a copy, or an empty list when the
    // point has none.
    Iterable result = Collections.emptyList();
    Map factories = (Map)this.extensionPointFactories.get(extensionPoint);
    if (factories != null) {
      result = factories.values();
    }
    return result;
  }
}
