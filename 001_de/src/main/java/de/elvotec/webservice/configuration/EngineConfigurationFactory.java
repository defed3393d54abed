package de.elvotec.webservice.configuration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.webservice.AxisServlet;

import java.io.File;
import java.io.InputStream;

import javax.servlet.ServletContext;

import org.apache.axis.AxisProperties;
import org.apache.axis.ConfigurationException;
import org.apache.axis.configuration.EngineConfigurationFactoryDefault;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.ClassUtils;
import org.apache.axis.utils.Messages;

@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.7 $")
public class EngineConfigurationFactory extends EngineConfigurationFactoryDefault {

    private String clientConfigFile;
    private String serverConfigFile;

    private ServletContext servletContext;

    /**
     * Creates a factory for the given AxisServlet.
     *
     * @return the factory instance, or null if param is no AxisServlet
     */
    public static org.apache.axis.EngineConfigurationFactory newFactory(Object param) {
        // Returning null lets Axis try other factories for contexts that are not an AxisServlet.
        if (!(param instanceof AxisServlet))
            return null;
        return new EngineConfigurationFactory(((AxisServlet) param).getServletContext());
    }

    protected EngineConfigurationFactory(ServletContext servletContext) {
        this.servletContext = servletContext;
        clientConfigFile = AxisProperties.getProperty("axis.ClientConfigFile", "client-config.wsdd");
        serverConfigFile = AxisProperties.getProperty("axis.ServerConfigFile", "server-config.wsdd");
    }

    /**
     * Create an engine configuration for the client.
     *
     * @return the EngineConfiguration.
     */
    public org.apache.axis.EngineConfiguration getClientEngineConfig() {
        // The client is given its own file name, which the helper below loads.
        return getServerEngineConfig(servletContext, clientConfigFile);
    }

    @Override
    public org.apache.axis.EngineConfiguration getServerEngineConfig() {
        return getServerEngineConfig(servletContext, serverConfigFile);
    }

    /*
     * Loads the configuration from WEB-INF, either as resource or as file,
     * falling back to the default configuration on the classpath.
     */
    private static org.apache.axis.EngineConfiguration getServerEngineConfig(ServletContext ctx, String configFileName) {
        // The name is given by the caller, or server-config.wsdd if it is unset.
        String configFile = configFileName;

        if (configFile == null) {
            configFile = "server-config.wsdd";
        }
        String appWebInfPath = "/WEB-INF";
        FileProvider config = null;
        String realWebInfPath = ctx.getRealPath(appWebInfPath);

        // A file under WEB-INF takes precedence. The servlet context resource is read only when
        // there is no real path or the file is missing there.
        if (realWebInfPath == null || !(new File(realWebInfPath,
                configFile).exists())) {
            java.io.InputStream is = null;
            String name = appWebInfPath + "/" + configFile;

            is = ctx.getResourceAsStream(name);

            if (is != null) {
                config = EngineConfiguration.newInstance(is);
            }

            if (config == null) {
                log.error("EngineConfigurationFactory.getServerEngineConfig:" + Messages.getMessage("servletEngineWebInfError03", name));
            }
        }

        // if no configuration was loaded yet, try the file in WEB-INF,
        // then the default server-config.wsdd from the classpath

        if (config == null) {
            if (realWebInfPath != null) {
                try {
                    // Throws when WEB-INF is not a readable directory. That is logged, and the
                    // classpath default is used next.
                    config = new EngineConfiguration(realWebInfPath, configFile);
                } catch (ConfigurationException ce) {
                    log.error("EngineConfigurationFactory.getServerEngineConfig:" + Messages.getMessage("servletEngineWebInfError00"), ce);
                }
            }

            if (config == null) {
                log.warn("EngineConfigurationFactory.getServerEngineConfig:" + Messages.getMessage("servletEngineWebInfWarn00"));
                try {
                    InputStream is = ClassUtils.getResourceAsStream(AxisServer.class, "server-config.wsdd");
                    // The stream may be null when the default is missing. The error then shows
                    // only when configureEngine finds no stream.
                    config = EngineConfiguration.newInstance(is);
                } catch (Exception e) {
                    log.error("EngineConfigurationFactory.getServerEngineConfig:" + Messages.getMessage("servletEngineWebInfError02"), e);
                }
            }
        }
        return config;
    }

}
