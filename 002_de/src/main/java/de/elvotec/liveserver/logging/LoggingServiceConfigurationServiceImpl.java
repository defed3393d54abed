/*
 * Applies logging settings from the service configuration to LoggerFactory's configuration and
 * keeps copies of the per-category defaults. config reads the SAP flags, sets one level per
 * LoggerConstants category, overlays an optional registry topic, moves the root log file into the
 * configured log directory and prepares a monitoring task. reconfig repeats only the flag,
 * directory and file-size steps. When a SAP flag differs from the current setting, LoggerFactory
 * is stopped and started. start and stop add and remove the monitoring task, and the count getters
 * read LoggerInfoBean.
 */
package de.elvotec.liveserver.logging;

import ch.qos.logback.core.util.FileSize;

import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.monitoring.api.MonitoringService;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.SubTreeParameterHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.logging.model.LoggerId;
import de.elvotec.logging.model.LoggerIdFile;
import de.elvotec.logging.model.LoggerInfoBean;
import de.elvotec.logging.model.LoggerServiceConfiguration;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.PublicElement;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
@PublicElement
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LoggingServiceConfigurationServiceImpl extends DefaultService implements LoggingServiceConfigurationServiceImplMBean, LoggingServiceConfigurationService {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.FRAMEWORK);

    /**
     * Both flags are reread on every config and reconfig. A difference from the current
     * LoggerFactory setting triggers a restart.
     */
    private boolean sapLoggingEnabled;
    private boolean sapLocationDetected;

    /**
     * Copies of the level configuration built from the properties, before any registry topic
     * override.
     */
    private List<LoggerConfiguration> defaultConfiguration;
    private MonitoringService monitoringService;
    private LoggingMonitoringTask loggingMonitoringTask;

    public LoggingServiceConfigurationServiceImpl() {

    }


    /**
     * @param context configuration data
     */
    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);

        LoggerServiceConfiguration loggerServiceConfiguration = LoggerFactory.getConfiguration();

        // logging via sap logging service
        sapLoggingEnabled = BasicStringTool.isPositive(context.getProperty("reddot.logging.sap", "false"));

        // logging with tracing the location (class and methode)
        sapLocationDetected = BasicStringTool.isPositive(context.getProperty("reddot.logging.sap.location", "false"));

        // cash default logger parameters
        String prefix = "reddot.logging.category.";
        defaultConfiguration = new ArrayList<>();
        LoggerConfiguration loggerConfiguration = null;
        for (LoggerId loggerId : LoggerConstants.values()) {
            String propertyName = prefix + StringUtils.toLowerCase(loggerId.getName());
            // The property name is the prefix, the lowercased logger name and '.level'. The
            // default text '3' is parsed as an integer and passed to Level.valueOf.
            String propertyLevel = context.getProperty(propertyName + ".level", "3");
            Level lsLevel = Level.WARN;
            try {
                lsLevel = Level.valueOf(Integer.parseInt(propertyLevel));
            } catch (NumberFormatException e) {
                // A non-numeric value keeps the WARN fallback and is only traced.
                log.trace("LoggingServiceConfigurationService.config: propertyLevel={}", e, propertyLevel);
            }
            loggerConfiguration = new LoggerConfiguration();
            loggerConfiguration.setActive(true);
            loggerConfiguration.setLoggerId(loggerId);
            loggerConfiguration.setLevel(lsLevel);

            loggerServiceConfiguration.addLoggerConfiguration(loggerConfiguration);
            // Stores a new LoggerConfiguration built from the entry, not the entry itself, so the
            // stored object is not the one the registry topic overlay later changes.
            defaultConfiguration.add(new LoggerConfiguration(loggerConfiguration));
        }

        // adjust LoggerFactory Parameters, if needed
        boolean restartLoggerFactory = false;
        // Only a real change of either flag marks the factory for restart. The restart waits until
        // the directory, file size and monitoring task are set.
        if (LoggerFactory.getConfiguration().isDetectLocation() != sapLocationDetected) {
            restartLoggerFactory = true;
            LoggerFactory.getConfiguration().setDetectLocation(sapLocationDetected);
        }
        if (loggerServiceConfiguration.isSapActive() != sapLoggingEnabled) {
            restartLoggerFactory = true;
            loggerServiceConfiguration.setSapActive(sapLoggingEnabled);
        }
        // Applies the new levels before the registry topic overlay, which calls this again if the
        // topic is active.
        LoggerFactory.updateLoggerLevels();

        initLogConfiguration();

        // Logging changes
        loggerServiceConfiguration.setFileSize(FileSize.valueOf(context.getProperty("reddot.logging.maxsizeoffile", "1000000")));
        logDirectory(loggerServiceConfiguration);

        monitoringService = context.getService(MonitoringService.class);
        // The task is built for the directory that holds the root log file, so logDirectory must
        // run before this line.
        loggingMonitoringTask = new LoggingMonitoringTask(loggerServiceConfiguration.getRootLogFile().getParentFile());
        loggingMonitoringTask.config(context);

        if (restartLoggerFactory) {
            LoggerFactory.stop();
            LoggerFactory.start();
        }
    }

    /**
     * Points the root log file at rde.log in the configured log directory and moves every
     * per-logger file into the same directory, keeping each file's name. Returns true only when
     * the path changed.
     */
    private boolean logDirectory(LoggerServiceConfiguration loggerServiceConfiguration) {
        boolean result = false;
        File rootFileConfig = new File(FileNames.getLogDir(), "rde.log");
        File rootFileDefault = loggerServiceConfiguration.getRootLogFile();
        try {
            // Canonical paths make different spellings of the same file compare equal, so an
            // unchanged location is left alone.
            if (!rootFileConfig.getCanonicalPath().equals(rootFileDefault.getCanonicalPath())) {
                rootFileConfig.getParentFile().mkdirs();
                loggerServiceConfiguration.setRootLogFile(rootFileConfig);
                for (LoggerIdFile loggerIdFile : loggerServiceConfiguration.loggerIdFiles()) {
                    // For example, a logger file /old/x.log becomes x.log inside the configured
                    // log directory.
                    File logFile = new File(rootFileConfig.getParentFile(), loggerIdFile.getLogFile().getName());
                    loggerIdFile.setLogFile(logFile);
                }
                result = true;
            }
        } catch (IOException ex) {
            // If canonical path resolution fails, the old location stays and the error is logged.
            log.critical("LoggingServiceConfigurationService.config: set log directory", ex);
        }
        return result;
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        // Unlike config, this does not reset category levels, reread the registry topic or rebuild
        // the monitoring task.
        super.reconfig(context);

        sapLoggingEnabled = BasicStringTool.isPositive(context.getProperty("reddot.logging.sap", "false"));
        sapLocationDetected = BasicStringTool.isPositive(context.getProperty("reddot.logging.sap.location", "false"));

        boolean restartLoggerFactory = false;
        if (LoggerFactory.getConfiguration().isDetectLocation() != sapLocationDetected) {
            restartLoggerFactory = true;
            LoggerFactory.getConfiguration().setDetectLocation(sapLocationDetected);
        }
        if (LoggerFactory.getConfiguration().isSapActive() != sapLoggingEnabled) {
            restartLoggerFactory = true;
            LoggerFactory.getConfiguration().setSapActive(sapLoggingEnabled);
        }

        // set the log directory if not yet correctly set
        logDirectory(LoggerFactory.getConfiguration());
        // Logging changes ...
        LoggerFactory.getConfiguration().setFileSize(FileSize.valueOf(context.getProperty("reddot.logging.maxsizeoffile", "1000000")));
        if (restartLoggerFactory) {
            LoggerFactory.stop();
            LoggerFactory.start();
        }
    }


    @Override
    public void start() {
        super.start();
        // monitoringService stays null until config has run.
        if (monitoringService != null) {
            monitoringService.add(loggingMonitoringTask);
        }
    }


    @Override
    public void stop() {
        if (monitoringService != null) {
            monitoringService.remove(loggingMonitoringTask);
        }
        super.stop();
    }

    /**
     * @return the default configuration
     */
    public List<LoggerConfiguration> getDefaultLoggerConfiguration() {
        // Each call builds a new list of new LoggerConfiguration objects made from the stored
        // defaults.
        List<LoggerConfiguration> result = new ArrayList<>();

        Iterator<LoggerConfiguration> iterator = defaultConfiguration.iterator();
        while (iterator.hasNext()) {
            LoggerConfiguration loggerConfiguration = iterator.next();
            result.add(new LoggerConfiguration(loggerConfiguration));
        }
        return result;
    }

    /**
     * read the logging settings for the logging category
     */
    private void initLogConfiguration() {
        // Reads from the registry root. A topic name that is not empty and not DefaultLogTopic is
        // applied on top of the property-based levels.
        ParameterHandler parameterHandler = RegistryUtils.getParameterHandler("");
        String defaultTopicName = parameterHandler.getParameter("reddot.idea.logging.default");
        if (!BasicStringTool.isEmptyString(defaultTopicName) && !"DefaultLogTopic".equals(defaultTopicName)) {
            setDefaultLoggingConfiguration(parameterHandler, defaultTopicName);
        }
    }

    private void setDefaultLoggingConfiguration(ParameterHandler parameterHandler, String defaultTopicName) {
        // Parameters below are read relative to reddot.idea.logging.topics.<topic>, so 'active'
        // means reddot.idea.logging.topics.<topic>.active.
        ParameterHandler registryHandler = new SubTreeParameterHandler(parameterHandler, "reddot.idea.logging.topics." + defaultTopicName);
        if (BasicStringTool.isPositive(registryHandler.getParameter("active"))) {

            LoggerServiceConfiguration loggerServiceConfiguration = LoggerFactory.getConfiguration();
            Iterator<LoggerConfiguration> iterator = loggerServiceConfiguration.iterator();
            while (iterator.hasNext()) {
                LoggerConfiguration loggerConfiguration = iterator.next();
                // Every modifiable logger is first reset to active WARN, so a category the topic
                // does not list ends at WARN whatever the properties set.
                if (!LoggerConstants.UNMODIFIABLE_LOGGER.contains(loggerConfiguration.getLoggerId().getName())) {
                    loggerConfiguration.setLevel(Level.WARN);
                    loggerConfiguration.setActive(true);
                }
            }

            // Each child under category names an entry whose id_level and id_name are read. The
            // logger is looked up by id_name, while the unmodifiable check uses the child key.
            List<String> categories = registryHandler.getChildren("category");
            Iterator<String> categoryIterator = categories.iterator();
            while (categoryIterator.hasNext()) {
                String category = categoryIterator.next();
                if (!LoggerConstants.UNMODIFIABLE_LOGGER.contains(category)) {
                    // An id_level that does not name a Level gives null, and that category is
                    // skipped.
                    Level level = EnumHelper.valueOf(Level.class, registryHandler.getParameter("category." + category + ".id_level"), null);
                    if (level != null) {
                        LoggerConfiguration loggerConfiguration = loggerServiceConfiguration.getLoggerConfiguration(new LoggerId(registryHandler.getParameter("category." + category + ".id_name")));
                        loggerConfiguration.setLevel(level);
                        loggerConfiguration.setActive(true);
                    }
                }
            }

            // Runs only when the topic is active.
            LoggerFactory.updateLoggerLevels();
        }
    }

    /**
     * @return Number of fatal occurrences
     * @see LoggerInfoBean#getFatalCount()
     */
    public long getFatalCount() {
        // A static call on LoggerInfoBean; this service keeps no count of its own.
        return LoggerInfoBean.getFatalCount();
    }

    /**
     * @return Number of critical occurrences
     * @see LoggerInfoBean#getCriticalCount()
     */
    public long getCriticalCount() {
        return LoggerInfoBean.getCriticalCount();
    }

    /**
     * @return Number of error occurrences
     * @see LoggerInfoBean#getErrorCount()
     */
    public long getErrorCount() {
        return LoggerInfoBean.getErrorCount();
    }

    /**
     * @return Number of warn occurrences
     * @see LoggerInfoBean#getWarnCount()
     */
    public long getWarnCount() {
        return LoggerInfoBean.getWarnCount();
    }
}
