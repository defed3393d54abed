/*
 * Builds a registry of report actions from a properties resource and hands them out by name. init
 * reads each entry as an action name mapped to a class name, creates one instance per class by
 * reflection and stores it in a map. getAction then returns that same shared instance on every
 * lookup of the name. The static instance is published only at the end of init, so getInstance
 * returns null until init has been called.
 */
package de.elvotec.idea.report;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@RevisionInfo(revision = "$Revision: 64783 $", name = "$Name: 16.0.0.687_201612052302 $")
public class OnlineReportActionFactory extends DefaultService {

    private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

    private static final String REPORT_ACTION_FACTORY_PROPERTIES =
            "reportactionfactory.properties";

    /**
     * Maps each action name to the single action instance created in init; the map is filled only
     * there and read by getAction.
     */
    private final Map<String /*action-name*/, OnlineReportAction> actionname2Class =
            MemoryManager.register(getClass().getName(), new HashMap<>());

    /**
     * Null until init finishes; if init runs more than once, the instance that ran it last is the
     * one returned.
     */
    private static OnlineReportActionFactory INSTANCE;

    public static OnlineReportActionFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public void init(ServiceInitContext initContext) {
        super.init(initContext);

        trackLogger.trace("Initialize OnlineReportActionFactory ");

        // load mapping file
        try (InputStream in =
                getClass().getResourceAsStream(REPORT_ACTION_FACTORY_PROPERTIES)) {
            // The resource name is relative, so it is looked up in this class's package; the
            // stream is closed when the try block ends.
            Properties mappingProperties = new Properties();
            mappingProperties.load(in);

            // Each key is an action name and its value a fully qualified class name; a class that
            // cannot be loaded or instantiated is logged and skipped, so the remaining actions
            // still register.
            for (String actionName : mappingProperties.stringPropertyNames()) {
                final String className = mappingProperties.getProperty(actionName);
                try {
                    Class<OnlineReportAction> clazz = ReflectionHelper.forName(
                            "OnlineReportActionFactory.init", className);
                    OnlineReportAction action = clazz.newInstance();
                    actionname2Class.put(actionName, action);
                } catch (ClassNotFoundException | InstantiationException
                        | IllegalAccessException e) {
                    trackLogger.info(
                            "Cannot instantiate online report action class, action={}, class={}", e,
                            actionName, className);
                }

            }
        } catch (IOException e) {
            trackLogger.info(
                    "Unexpected exception while loading online report action mappings", e);
        }

        // Also reached after an IOException, so the factory becomes available with whatever
        // actions were loaded, possibly none.
        INSTANCE = this;
    }

    /**
     * Get the report-action for given name or null if not found
     * 
     * @param actionName report action-name
     * @return matching report-action implementation
     */
    public OnlineReportAction getAction(final String actionName) {
        final OnlineReportAction result = actionname2Class.get(actionName);
        if (result == null) {
            trackLogger.trace(
                    "Cannot return an online report action instance actionName={}", actionName);
        }
        return result;
    }
}
