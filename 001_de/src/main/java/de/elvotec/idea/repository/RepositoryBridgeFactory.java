/*
 * Supplies IRepositoryBridge instances, either by reflectively instantiating the class named by a
 * RepositoryConstants.Bridge value or by wrapping an arbitrary extension-point object in a dynamic
 * proxy.
 */
package de.elvotec.idea.repository;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;

import java.lang.reflect.Proxy;

/**
 * Repository bridge factory.
 */
@RevisionInfo(revision="$Revision: 64664 $", name="$Name: 16.0.0.687_201612052302 $")
public class RepositoryBridgeFactory  extends DefaultService
{
  private static final Logger contentrepositoriesLogger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);

  public IRepositoryBridge getRepositoryBridge(RepositoryConstants.Bridge eBridge) throws RepositoryException
  {
    String repositoryBridgeClass = eBridge.getClassname();
    IRepositoryBridge repositoryBridge = null;
    try
    {
      // Only LIVELINK_9_2 creates an instance, through the class's no-argument constructor; any
      // other value is logged and returned as null without an exception.
      switch(eBridge)
      {
        case LIVELINK_9_2:
          Class<IRepositoryBridge> c = ReflectionHelper.<IRepositoryBridge>forName("RepositoryBridgeFactory.getRepositoryBridge", repositoryBridgeClass);
          repositoryBridge = c.newInstance();
          break;
        default:
          break;
      }

      contentrepositoriesLogger.debug("RepositoryBridgeFactory.getRepositoryBridge: got instance of RepositoryBridge:{}", repositoryBridge);
    }
    catch (Exception cnfex)
    {
      contentrepositoriesLogger.fatal("RepositoryBridgeFactory.getRepositoryBridge: cannot create an instance of {}", cnfex, repositoryBridgeClass);
      // Any failure to load or instantiate the class is logged as fatal and rethrown as a
      // RepositoryException naming the bridge's package token.
      throw new RepositoryException("Implementation of bridge \"" + eBridge.getPackageToken() + "\" not available:" + cnfex.toString());
    }

    return repositoryBridge;
  }

  public IRepositoryBridge getGenericRepositoryBridge(Object repositoryConnectorExtensionPoint)
  {
    // Every IRepositoryBridge method called on the returned proxy is dispatched to a
    // GenericRepositoryWrapper built around the given object.
    IRepositoryBridge result = (IRepositoryBridge)Proxy.newProxyInstance(
        IRepositoryBridge.class.getClassLoader(),
        new Class[] { IRepositoryBridge.class },
        new GenericRepositoryWrapper(repositoryConnectorExtensionPoint));

    return result;
  }

}
