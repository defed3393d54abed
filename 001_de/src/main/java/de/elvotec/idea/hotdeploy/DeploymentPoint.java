package de.elvotec.idea.hotdeploy;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.hotdeploy.HotDeployConstants.ObjectType;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Bean containing all informations for a named deployment point, containing references to
 * an parent and classpath information.
 *
 */
@RevisionInfo(revision = "$Revision: 1.18 $", name = "$Name: 11.0.0.329_201201102318 $")
public class DeploymentPoint {
  /**
   * One logger shared by all deployment points; loading and instantiation failures are logged here
   * and returned as null, not thrown.
   */
  private static Logger hotdeploymentLogger = LoggerFactory.getLogger(BasicLoggerConstants.HOTDEPLOYMENT);

  private URLClassLoader classLoader;
  private String name;
  private HotDeploymentConfig config;
  private XLetFactory xLetFactory;

  /**
   * Initializes this deployment point.
   * @param session CoaSession
   * @param xLetFactory the factory used to look up the parent deployment point.
   * @param config the configuration of this deployment point.
   *
   * @throws Throwable shall the mircle ever happen!
   */
  public void init(CoaSession session, XLetFactory xLetFactory, HotDeploymentConfig config) throws Throwable {
    // The name must be set before createClasspath, because the inline-function parser is created
    // with it.
    this.config = config;
    this.xLetFactory = xLetFactory;
    this.name = config.getName();
    URL[] classpath = createClasspath(session);
    ClassLoader parentClassLoader = getParentClassLoader(config.getParent());
    this.classLoader = URLClassLoader.newInstance(classpath, parentClassLoader);
  }

  /**
   * Return the parent classloader.
   * @param parent the parent hotdeployment point, else the context classloader of the current thread is returned.
   * @return parents deployment point classloader.
   * @throws Throwable an exception.
   */
  private ClassLoader getParentClassLoader(String parent) throws Throwable {
    ClassLoader result = Thread.currentThread().getContextClassLoader();
    // An empty parent or "#default#" uses the current thread's context class loader. Any other
    // name must already be registered with xLetFactory, since its class loader is used as this
    // loader's parent.
    if (!BasicStringTool.isEmptyString(parent) && !"#default#".equals(parent)) {
      DeploymentPoint dp = xLetFactory.getDeploymentPoint(parent);
      result = dp.getClassLoader();
    }
    return result;
  }

  /**
   * Reset the current configuration.
   * @param session CoaSession
   * @param handler the ParameterHandler.
   * @throws Throwable shall the mircle ever happen!
   */
  public void resetConfiguration(CoaSession session, ParameterHandler handler) throws Throwable {
    resetConfiguration(session, handler, false);
  }

  /**
   * Reset the current configuration.
   * @param session CoaSession
   * @param handler the ParameterHandler.
   * @param force the classes shall be reinitalized.
   * @throws Throwable shall the mircle ever happen!
   */
  public void resetConfiguration(CoaSession session, ParameterHandler handler, boolean force) throws Throwable {
    // The old list is copied before resetConfig, so the comparison below sees the previous
    // entries. Without force, the class loader is rebuilt only when the list changed, counting
    // order.
    List<String> deplomenPoints = new ArrayList<String>(config.getDeploymentPoints());
    config.resetConfig(handler);
    redeploy(session, force || !deplomenPoints.equals(config.getDeploymentPoints()));
  }

  /**
   * Reset the classpath of this deplymentpoint and rebuild.
   * @param session CoaSession.
   * @param force the classloader shall reinitalized.
   * @throws Throwable an exception
   */
  public void redeploy(CoaSession session, boolean force) throws Throwable {
    if (force) {
      // The old loader is dropped first; if building the classpath then fails, classLoader stays
      // null and getClass fails and logs until the next successful redeploy.
      this.cleanup();
      URL[] classpath = createClasspath(session);
      ClassLoader parentClassLoader = getParentClassLoader(config.getParent());
      this.classLoader = URLClassLoader.newInstance(classpath, parentClassLoader);
    }
  }

  /**
   * Create the classpath from the List.
   * @param session CoaSession
   * @return classpath as URL Array.
   * @throws MalformedURLException if a url is broken.
   */
  private URL[] createClasspath(CoaSession session) throws MalformedURLException {
    // Each entry gives exactly one URL, after inline expressions are replaced. An empty list gives
    // an empty classpath, so only the parent loader supplies classes.
    URL result[] = new URL[config.getDeploymentPoints().size()];

    int i = 0;
    InlineFunctionParser parser = TransportPackageHelper.getBaseInstance().createInlineFunctionParser(session, name);

    for (String deploymentPoint : config.getDeploymentPoints()) {
      deploymentPoint = parser.replaceInlineExpression(deploymentPoint);
      result[i++] = new URL(deploymentPoint);
    }

    return result;
  }

  /**
   * Return the class.
   * @param className name of class.
   * @return class as java.lang.class.
   */
  public <T> Class<T> getClass(String className) {
    Class<T> clazz = null;
    try {
      // An unchecked cast: a wrong T shows up only where the caller uses the result, not here.
      clazz = (Class<T>) classLoader.loadClass(className);
    } catch (Throwable logMe) {
      hotdeploymentLogger.error("Thrown loading {}", logMe, new Object[]{className});
    }
    return clazz;
  }

  /**
   * Instatiante an new class.
   * @param clazz class to instantiate
   * @return instantiated class as T
   */
  private <T> T newInstance(Class<T> clazz) {
    T result = null;
    try {
      result = clazz.newInstance();
    } catch (InstantiationException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    } catch (IllegalAccessException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    }
    return result;
  }

  /**
   * Instatiante an new class.
   * @param clazz class to instantiate
   * @return instantiated class as T
   */
  private <T> T newInstance(Class<T> clazz, Class[] signature, Object[] parameters) {

    T result = null;
    try {
      Constructor<T> constructor = clazz.getConstructor(signature);
      result = constructor.newInstance(parameters);
    } catch (IllegalArgumentException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    } catch (InvocationTargetException ex) {
      // The constructor's own exception is logged, not the reflection wrapper.
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex.getTargetException(), new Object[]{clazz});
    } catch (NoSuchMethodException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    } catch (SecurityException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    } catch (InstantiationException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    } catch (IllegalAccessException ex) {
      DeploymentPoint.hotdeploymentLogger.error("newInstance {}", ex, new Object[]{clazz});
    }
    return result;
  }

  /**
   * Checks if a deploymentpoint is containing the server object.
   * @param className the unique name of a java class.
   * @param type the object type.
   * @return true if contins, else not.
   */
  public boolean contains(String className, ObjectType type) {
    boolean result = false;
    // With no break, every case falls through into the empty default; only the four listed types
    // are checked against the config, and any other type returns false.
    switch (type) {
      case CONTENTCHECKER:
      case INLINEFUNCTION:
      case JAVAMETHODACTION:
      case PIPEOPERATION:
        result = config.contains(className, type);
      default:
    }

    return result;
  }

  /**
   * Try to get an instance from the className parameter.
   * @param className the name of the java class
   * @param siganture the constructor signature of the java class to call.
   * @param parameters initialation parameters
   * @return new instance of className or null if no instantiation possible.
   */
  public <T> T getInstance(String className, Class[] siganture, Object[] parameters) {
    T result = null;
    Class<T> clazz = this.getClass(className);
    if (clazz != null) {
      result = newInstance(clazz, siganture, parameters);
    }
    return result;
  }

  /**
   * Try to get an instance from the className parameter or gives null.
   * @param className the name of the java class
   * @param type the type of the call, refer #ObjectTyp.
   * @return new instance of className or null if no instantiation possible.
   */
  public <T> T getInstance(String className, ObjectType type) {
    T result = null;
    // Plain types use className as given; WEBLET and IOLET first map it through the config, and an
    // empty mapping gives null. Any other type also gives null.
    switch (type) {
      case UNSPECIFIED:
      case INLINEFUNCTION:
      case JAVAMETHODACTION:
      case PIPEOPERATION:
        Class<T> clazz = getClass(className);
        if (clazz != null) {
          result = newInstance(clazz);
        }
        break;
      case WEBLET:
      case IOLET:
        className = config.getClassName(type, className);
        if (!BasicStringTool.isEmptyString(className)) {
          clazz = getClass(className);
          if (clazz != null) {
            result = newInstance(clazz);
          }
        }
        break;
      default:
    }
    return result;
  }

  /**
   * Return all instantiances of the type present.
   * @param type ObjectType.
   * @return List generic.
   */
  public <T> List<T> getInstances(ObjectType type) {
    List<T> result = new ArrayList<T>();
    // Classes that fail to load or to instantiate are left out, so the list can be shorter than
    // the configured names.
    for (String className : config.classnames(type)) {
      Class<T> clazz = getClass(className);
      if (clazz != null) {
        T obj = newInstance(clazz);
        if (obj != null) {
          result.add(obj);
        }
      }
    }
    return result;
  }

  /**
   * Cleanup resources used by this deployment point.
   */
  public void cleanup() {
    // Drops only this reference. Child deployment points built on this loader keep it as their
    // parent until they are redeployed themselves.
    classLoader = null;
    System.runFinalization();
    System.gc();
  }

  /**
   * Return the name of the dp,
   * @return return the name of the deployment point.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the parent dp name.
   * @return the parent dp name
   */
  public String getParent() {
    return config.getParent();
  }

  /**
   * Is this deplymentpoint active present.
   * @return true if the configuration is active.
   */
  public boolean isActive() {
    return config.isActive();
  }

  /**
   * Return the current classloader.
   * @return the classloader of this deployment point.
   */
  public ClassLoader getClassLoader() throws Throwable {
    return classLoader;
  }

  /**
   * Return the deployment point configuration.
   * @return HotDeploymentConfig.
   */
  public HotDeploymentConfig getConfig() {
    return config;
  }

}
