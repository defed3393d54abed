/*
 * Discovers extension point factories in the JAR files of the library directory, keeps them by
 * extension point and ID, and hands them out subject to server licence modules. config must run
 * before start and before the lookups, because it stores the licence service that every licence
 * check uses and the context given to internal extension points. start reads each JAR manifest,
 * then loads and instantiates the class named under each extension point's attribute. It
 * initializes that instance with the shared service discovery and registers it under its ID.
 * destroy tears down every registered factory.
 */
package com.weldero.deliveryserver.integration.common.impl;

import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointId;
import com.weldero.deliveryserver.integration.common.api.ServiceDiscovery;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Implementation of the ExtensionPointFactoryService
 *
 */
@RevisionInfo(revision = "$Revision: 65610 $", name = "$Name: 16.0.0.687_201612052302 $")

public class ExtensionPointFactoryServiceImpl extends DefaultService implements ExtensionPointFactoryService {

    private final static Logger logger = LoggerFactory.getLogger(LoggerConstants.EXTENSIONPOINTS);

    private final ServiceDiscovery serviceDiscovery;

    /**
     * Keyed by extension point, then by factory ID; a factory processed later with the same ID
     * under the same point replaces the earlier one.
     */
    private final Map<ExtensionPointId, Map<String, ExtensionPointFactory<?, ?>>> extensionPointFactories = new ConcurrentHashMap<ExtensionPointId, Map<String, ExtensionPointFactory<?, ?>>>();
    /**
     * Set in config; checkLicence dereferences it, so licence-checked lookups need config to have
     * run.
     */
    private ServerLicenses serverLicenses;
    private ServiceConfigContext serviceConfigContext;

    public ExtensionPointFactoryServiceImpl() {
        this.serviceDiscovery = new ServiceDiscoveryImpl();
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        serverLicenses = context.getService(ServerLicenses.class);
        this.serviceConfigContext = context;
    }

    @Override
    public void start() {
        File[] jarFiles = getJarFiles();

        if (jarFiles != null) {

            for (File file : jarFiles) {

                JarFile jarFile = null;

                try {
                    jarFile = new JarFile(file);
                    Manifest manifest = jarFile.getManifest();
                    if (manifest != null) {

                        // A JAR can contribute one factory for each ExtensionPoints value whose
                        // manifest attribute it carries.
                        for (ExtensionPointId extensionPoint : ExtensionPoints.values()) {
                            String className = manifest.getMainAttributes().getValue(extensionPoint.getManifestName());
                            if (className != null) {
                                try {

                                    // check if class not found exception is thrown if class is loaded
                                    Class<ExtensionPointFactory<?, ?>> extensionPointClass = ReflectionHelper.forName("ExtensionPointFactoryService.start", className);

                                    // Needs a public no-argument constructor; without one, the
                                    // InstantiationException or IllegalAccessException branch logs
                                    // a warning and the remaining attributes are still processed.
                                    ExtensionPointFactory<?, ?> extensionPointFactory = extensionPointClass.newInstance();

                                    // Internal extension points receive the context saved by
                                    // config before init runs.
                                    if (extensionPointFactory instanceof InternalExtensionPoint) {
                                        ((InternalExtensionPoint) extensionPointFactory).config(serviceConfigContext);
                                    }

                                    // if all classes are available initialize service discovery and store instance
                                    extensionPointFactory.init(serviceDiscovery);

                                    // The inner map is created on the first factory for a point,
                                    // so points without factories have no entry and the lookups
                                    // treat them as empty.
                                    Map<String, ExtensionPointFactory<?, ?>> factories = extensionPointFactories.get(extensionPoint);
                                    if (factories == null) {
                                        factories = new ConcurrentHashMap<String, ExtensionPointFactory<?, ?>>();
                                        extensionPointFactories.put(extensionPoint, factories);
                                    }
                                    // ConcurrentHashMap rejects a null ID with
                                    // NullPointerException, which falls to the Throwable branch
                                    // and is logged as critical.
                                    factories.put(extensionPointFactory.getID(), extensionPointFactory);

                                } catch (InstantiationException | IllegalAccessException ex) {
                                    logger.warn("object cannot be instantiated. className= {}", ex, className);
                                } catch (NoClassDefFoundError | ClassNotFoundException ex) {
                                    // The stack trace is attached only when info logging is on;
                                    // either way the message is logged at warn level.
                                    if (logger.isInfoEnabled()) {
                                        logger.warn("class not found className= {}", ex, className);
                                    } else {
                                        logger.warn("class not found className= {}", className);
                                    }
                                } catch (Throwable t) {
                                    // Catching Throwable keeps one failing factory, for example
                                    // one whose init throws, from stopping the scan of the other
                                    // attributes and JARs.
                                    logger.critical("can not start ExtensionPointFactory ={}", t, className);
                                }

                            }
                        }
                    }
                } catch (IOException e) {
                    logger.warn("cannot access JAR file, fileName={}", e, file.getName());
                } finally {
                    // The JAR is closed whether or not loading succeeded; a close failure is only
                    // printed to the ignore console.
                    if (jarFile != null) {
                        try {
                            jarFile.close();
                        } catch (IOException e) {
                            e.printStackTrace(Console.ignore);
                        }
                    }
                }
            }
        }
    }

    private File[] getJarFiles() {
        File[] result = null;

        try {
            result = FileHandler.decorate(FileNames.getLibDir()).listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // String.endsWith is case-sensitive, so a file named "x.JAR" is skipped.
                    boolean filterResult = pathname.getName().endsWith(".jar");
                    return filterResult;
                }
            });
        } catch (Exception e) {
            // A listing failure is logged and leaves the result null, which start treats as having
            // no JARs.
            logger.warn("Cannot get a list of JAR files", e);
        }
        return result;
    }

    @Override
    public void destroy() {
        // destroy the providers in case something is needed to cleanup
        for (Map<String, ExtensionPointFactory<?, ?>> factories : extensionPointFactories.values()) {
            for (ExtensionPointFactory<?, ?> extensionPointFactory : factories.values()) {
                // Each destroy is guarded separately so that one failing factory does not stop the
                // rest; failures are logged only at debug level.
                try {
                    extensionPointFactory.destroy();
                } catch (Exception e) {
                    logger.debug("Exception while destroying a ExtensionPointFactory, className={}", e, extensionPointFactory.getClass().getName());
                }
            }
        }
        super.destroy();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends ExtensionPointFactory<?, ?>> T getExtensionPointFactoryByID(ExtensionPointId extensionPoint, String id) {
        T result = null;
        if (id != null) {
            Map<String, ExtensionPointFactory<?, ?>> factories = extensionPointFactories.get(extensionPoint);

            if (factories != null) {
                // "OT7HTTP" and "OT7", matched ignoring case, are mapped to "OTCSSE", but only
                // when the point has factories; the lookup of the mapped ID itself is
                // case-sensitive.
                if ("OT7HTTP".equalsIgnoreCase(id) || ("OT7".equalsIgnoreCase(id))) {
                    id = "OTCSSE";
                }
                result = (T) ReflectionHelper.cast(factories.get(id));
                // A factory lacking its licence modules is logged as an error and treated as not
                // found, so "ot7" with an unlicensed "OTCSSE" factory yields null.
                if (result != null && !checkLicence(result)) {
                    logger.error("{} required license modules not available: {} ", id, Arrays.toString(result.getRequiredLicenseModules()));
                    result = null;
                }
            }
        }

        // A null result covers a null id, an unknown point or ID, and a failed licence check.
        if (result == null) {
            logger.info("ExtensionPointFactory not found, extensionPoint={}/ID={}", extensionPoint, id);
        }

        return (T) ReflectionHelper.cast(result);
    }

    /**
     * Returns the first match in the map's iteration order across all points; unlike the overload
     * above, it applies no alias mapping and no licence check.
     */
    public ExtensionPointFactory<?, ?> getExtensionPointFactoryByID(String id) {
        ExtensionPointFactory<?, ?> result = null;
        for (final Iterator<ExtensionPointId> factoryIter = extensionPointFactories.keySet().iterator(); factoryIter.hasNext();) {
            Map<String, ExtensionPointFactory<?, ?>> factories = extensionPointFactories.get(factoryIter.next());
            if (factories == null) {
                continue;
            }
            result = factories.get(id);
            if (result != null) {
                break;
            }
        }

        if (result == null) {
            logger.info("ExtensionPointFactory not found, ID={}", id);
        }

        return result;
    }

    @Override
    public Iterable<ExtensionPointFactory<?, ?>> getExtensionPointFactories(ExtensionPointId extensionPoint) {
        // When the point has no factories, the immutable empty list is returned; otherwise a new
        // list is built holding only the licensed factories.
        List<ExtensionPointFactory<?, ?>> result = Collections.emptyList();
        Map<String, ExtensionPointFactory<?, ?>> factories = extensionPointFactories.get(extensionPoint);
        if (factories != null) {
            result = new ArrayList<ExtensionPointFactory<?, ?>>();
            for (ExtensionPointFactory<?, ?> factory : factories.values()) {
                if (checkLicence(factory)) {
                    result.add(factory);
                }
            }
        }
        return result;
    }

    private boolean checkLicence(ExtensionPointFactory<?, ?> factory) {
        boolean result = true;
        // A null array means no modules are required and the factory passes; otherwise the licence
        // service set in config decides.
        String[] requiredLicenseModules = factory.getRequiredLicenseModules();
        if (requiredLicenseModules != null) {
            result = serverLicenses.hasLicenseModule(requiredLicenseModules);
        }
        return result;
    }
}
