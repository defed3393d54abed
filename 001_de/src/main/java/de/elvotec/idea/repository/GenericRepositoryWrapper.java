package de.elvotec.idea.repository;

import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Routes the calls of an {@link IRepositoryBridge} proxy to a repository connector extension
 * point that has methods of the same names and parameters but does not implement the interface
 * (it may come from another class loader). The call runs with the class loader of the extension
 * point as context class loader. An operation the extension point lacks is recorded as error in
 * the {@link RepositoryRequestContext} of the call and gives null (false for a boolean).
 */
public class GenericRepositoryWrapper implements InvocationHandler {

  private static final Logger contentrepositoriesLogger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);

  /** error code of an operation the connector does not support */
  public static final int ERROR_OPERATION_NOT_SUPPORTED = -1;

  private final Object repositoryConnectorExtensionPoint;

  public GenericRepositoryWrapper(Object repositoryConnectorExtensionPoint) {
    if (repositoryConnectorExtensionPoint == null) {
      throw new IllegalArgumentException("repository connector extension point is null");
    }
    this.repositoryConnectorExtensionPoint = repositoryConnectorExtensionPoint;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    // toString, hashCode and equals are answered by the proxy itself and never reach the extension
    // point.
    if (method.getDeclaringClass() == Object.class) {
      return invokeObjectMethod(proxy, method, args);
    }
    Method target = findMethod(method, args);
    if (target == null) {
      contentrepositoriesLogger.debug("GenericRepositoryWrapper: {} does not support {}", repositoryConnectorExtensionPoint.getClass().getName(),
          method.getName());
      RepositoryRequestContext context = findContext(args);
      if (context != null) {
        context.addErrorMessage(method.getName(), "operation not supported by the repository connector "
            + repositoryConnectorExtensionPoint.getClass().getName(), ERROR_OPERATION_NOT_SUPPORTED, null);
      }
      // Null cannot be returned for a boolean method of the proxy, since unboxing it would throw
      // NullPointerException.
      return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
    }
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    // The context class loader is restored in finally even when the call throws.
    thread.setContextClassLoader(repositoryConnectorExtensionPoint.getClass().getClassLoader());
    try {
      return ReflectionHelper.invoke("GenericRepositoryWrapper.invoke", target, repositoryConnectorExtensionPoint, args);
    } catch (InvocationTargetException ex) {
      // Rethrows the connector's own exception. A checked one the interface does not declare
      // reaches the caller as UndeclaredThrowableException.
      throw ex.getCause() != null ? ex.getCause() : ex;
    } finally {
      thread.setContextClassLoader(previous);
    }
  }

  /**
   * toString, hashCode and equals of the proxy.
   */
  private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
    String name = method.getName();
    if ("equals".equals(name)) {
      // Equal only to the same proxy instance.
      return Boolean.valueOf(args != null && args.length == 1 && proxy == args[0]);
    } else if ("hashCode".equals(name)) {
      return Integer.valueOf(System.identityHashCode(proxy));
    }
    return "GenericRepositoryWrapper[" + repositoryConnectorExtensionPoint + "]";
  }

  /**
   * @return the public method of the extension point with the name of the interface method whose
   * parameters take the arguments, null if there is none
   */
  private Method findMethod(Method method, Object[] args) {
    // A proxy passes null args for methods without parameters.
    int count = args == null ? 0 : args.length;
    try {
      // The exact signature is tried first. Otherwise a public method of the same name and arity
      // whose parameters take the arguments is used.
      return repositoryConnectorExtensionPoint.getClass().getMethod(method.getName(), method.getParameterTypes());
    } catch (NoSuchMethodException ex) {
      // look for a method of the same name taking the arguments
    }
    for (Method candidate : repositoryConnectorExtensionPoint.getClass().getMethods()) {
      if (candidate.getName().equals(method.getName()) && candidate.getParameterTypes().length == count
          && acceptsArguments(candidate.getParameterTypes(), args)) {
        return candidate;
      }
    }
    return null;
  }

  private static boolean acceptsArguments(Class<?>[] types, Object[] args) {
    for (int i = 0; i < types.length; i++) {
      // A null argument fits any parameter, and primitive parameters are not checked. The first
      // fit wins, and getMethods has no fixed order.
      if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) {
        return false;
      }
    }
    return true;
  }

  private static RepositoryRequestContext findContext(Object[] args) {
    if (args != null) {
      for (Object arg : args) {
        // The first context among the arguments gets the error.
        if (arg instanceof RepositoryRequestContext) {
          return (RepositoryRequestContext) arg;
        }
      }
    }
    return null;
  }
}
