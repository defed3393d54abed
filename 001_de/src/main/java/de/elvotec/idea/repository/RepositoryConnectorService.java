/*
 * Starts the configured repository connectors when the service starts. config must run before
 * start, because startRepositoryConnector uses the ExtensionPointFactoryService obtained there.
 * startRepositoryConnectors reads each child node of the "reddot.idea.repository" parameter tree.
 * For each child that names a service id, it builds that service's configuration bean from the
 * child's parameters and passes the bean, with the child name, to the factory's startService
 * method. Failures are logged per connector, so one broken entry does not stop the rest.
 */
package de.elvotec.idea.repository;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.integration.common.api.Configuration;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactory;
import com.weldero.deliveryserver.integration.common.api.ExtensionPointFactoryService;
import com.weldero.deliveryserver.integration.common.impl.ExtensionPoints;
import com.weldero.deliveryserver.util.bean.BeanSerializer;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.apiutil.common.connector.Password;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.liveserver.util.bean.PasswordSerializer;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.ui.GenericServiceConfigurationUtils;

import java.lang.reflect.Method;

/**
 * Starts all configured repository connectors when the service is started.
 */
@RevisionInfo(revision = "$Revision: 65605 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RepositoryConnectorService extends DefaultService
{
  private ExtensionPointFactoryService epfs;
  private Logger logger = LoggerFactory.getLogger(LoggerConstants.CONTENTREPOSITORIES);

  @Override
  public void config(ServiceConfigContext context)
  {
    super.config(context);
    epfs = context.getService(ExtensionPointFactoryService.class);
  }

  public void startRepositoryConnectors()
  {
    logger.info("startRepositoryConnectors");

    ParameterHandler handler = RegistryUtils.getParameterHandler("reddot.idea.repository");
    // Each child name becomes the configuration alias, and children without a "gen_quelle"
    // parameter are skipped. The sub-handler restricts reading to that child's subtree.
    for (String child : handler.getChildren(""))
    {
      String serviceId = handler.getParameter(child + "." + "gen_quelle");
      if (serviceId == null)
      {
        continue;
      }

      startRepositoryConnector(serviceId, child, SubTreeParameterHandler.newInstance(handler, child));
    }
  }

  private void startRepositoryConnector(String serviceId, String configurationAlias, ParameterHandler paramHandler)
  {
    logger.info("startRepositoryConnector serviceId '{}' alias '{}'", serviceId, configurationAlias);
    ExtensionPointFactory<Object, Configuration> factory = epfs.getExtensionPointFactoryByID(ExtensionPoints.REPOSITORY, serviceId);
    // If no factory is registered for this id under the REPOSITORY extension point, the connector
    // is skipped without a log entry.
    if (factory != null)
    {
      try
      {
        logger.debug("startRepositoryConnector configuration.newInstance");
        // The configuration class needs an accessible no-argument constructor; otherwise the
        // exception ends in the catch below.
        final Configuration configuration = factory.getUiConfigurationClass().newInstance();

        BeanSerializer beanSerializer = new BeanSerializer();
        beanSerializer.addSerializer(Password.class, new PasswordSerializer());
        // With root path "", bean properties are read directly from the child subtree. Fields of
        // type Password go through the registered PasswordSerializer.
        beanSerializer.setRootPath("");
        logger.debug("startRepositoryConnector deserialize configuration");
        GenericServiceConfigurationUtils.handleTabulatorAttributes(paramHandler, configuration.getClass());
        beanSerializer.deserialize(paramHandler, configuration);
        logger.debug("startRepositoryConnector startService");
        // getMethod finds only a public startService whose parameter types are exactly String and
        // the runtime configuration class. A method declared with a supertype is not found, and
        // the NoSuchMethodException is caught below.
        Method m = factory.getClass().getMethod("startService", new Class<?>[] { String.class, configuration.getClass() });
        ReflectionHelper.invoke("RepositoryConnectorService.startRepositoryConnector", m, factory, new Object[] { configurationAlias, configuration });
      }
      catch (Exception e)
      {
        // The error is logged and not rethrown, so the loop in startRepositoryConnectors goes on
        // with the next child.
        logger.error("cant start repository connector -serviceId '{}' alias '{}'", e, serviceId, configurationAlias);
      }
    }
  }

  @Override
  public void start()
  {
    super.start();
    startRepositoryConnectors();
  }
}
