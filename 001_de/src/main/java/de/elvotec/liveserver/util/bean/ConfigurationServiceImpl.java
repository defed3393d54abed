/*
 * Loads, stores and deletes configuration beans by id through BeanSerializerService. Each method
 * takes a session from the maintenance session pool for the IDEA pool type and returns it in a
 * finally block, so the session goes back even when the operation throws. Errors inside the
 * serializer service are caught and logged there, so callers here mostly see no failure.
 */
package de.elvotec.liveserver.util.bean;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.integration.common.api.Configuration;
import com.weldero.deliveryserver.integration.common.api.ConfigurationService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;

@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConfigurationServiceImpl<T extends Configuration> implements ConfigurationService<T> {

    private Logger logger = LoggerFactory.getLogger(LoggerConstants.EXTENSIONPOINTS);

    /**
     * Looked up once for each instance and shared by all three methods to borrow and return
     * sessions.
     */
    private final MaintenanceSessionPoolHelper sessionPoolHelper = 
            DSHelperProvider.get(MaintenanceSessionPoolHelper.class);

    /**
     * Returns null only if creating the bean fails. If no data is stored, or reading it fails
     * inside the service, the newly created bean comes back with its default values.
     */
    public T loadConfiguration(Class<T> configurationClass, String configurationId) {
        logger.info("loadConfiguration configId:'{}'", configurationId);
        BeanSerializerService service = Startup.getDiscoverSingleton().get(
                BeanSerializerService.class);
        T result = null;
        IoletSession session = this.sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        try
        {
            // newInstance needs an accessible constructor with no arguments. If it throws, the
            // error is logged and null is returned.
            result = configurationClass.newInstance();
            service.deserialize(session, result, configurationId);

        } catch (Exception ex) {
            logger.error("loadConfiguration configId:'{}'", ex, configurationId);
        } finally {
            this.sessionPoolHelper.returnIoletSession(session);
        }
        return result;
    }

    public void storeConfiguration(T configuration, String configurationId) {
        logger.info("storeConfiguration configId:'{}'", configurationId);

        IoletSession session = this.sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        try {
            // The lookup is inside the try, so the session is returned even if the lookup fails.
            BeanSerializerService service = Startup.getDiscoverSingleton().get(BeanSerializerService.class);
            service.serialize(session, configuration, configurationId);

        } finally {
            this.sessionPoolHelper.returnIoletSession(session);
        }

    }

    public void deleteConfiguration(String configurationId) {
        logger.info("deleteConfiguration configId:'{}'", configurationId);
        IoletSession session = this.sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
        try {
            BeanSerializerService service = Startup.getDiscoverSingleton().get(BeanSerializerService.class);
            service.delete(session, configurationId);
        } finally {
            this.sessionPoolHelper.returnIoletSession(session);
        }
    }
}
