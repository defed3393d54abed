/*
 * Axis configuration provider that reads a WSDD deployment from a file, a directory and file, or a
 * stream, and applies it to the engine. After deployment it scans the raw DOM for extra settings
 * and stores them as ServiceDesc properties. These cover service parameters, operation properties
 * prefixed with the operation name, and showAs parameter attributes prefixed with "showAs_" and
 * the operation name. Services whose collected deployService property is "false" are undeployed
 * afterwards. The stream is kept in a field mirrored into the superclass and cleared after
 * parsing, so a later configureEngine reopens the config file. getTransport adds query-string
 * handler options to the transport.
 */
package de.elvotec.webservice.configuration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axis.AxisEngine;
import org.apache.axis.ConfigurationException;
import org.apache.axis.Handler;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.description.ServiceDesc;
import org.apache.axis.utils.ClassUtils;
import org.apache.axis.utils.Messages;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Axis engine configuration that also reads additional service and
 * operation properties from the WSDD file.
 */
@RevisionInfo(name = "$Name: 11.0.0.329_201201102318 $", revision = "$Revision: 1.11 $")
public class EngineConfiguration extends FileProvider {

    /**
     * Receives the exceptions from configureEngine together with the engine and the config file.
     */
    private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.WEBSERVICES);

    /**
     * Mirrors the superclass stream; setInputStream below keeps both in step.
     */
    private InputStream inputStream;

    private String filename;
    private File configFile;
    /**
     * When true, a config file that cannot be opened is looked up on the classpath next to the
     * engine's class.
     */
    private boolean searchClasspath = true;


    public void setSearchClasspath(boolean doSearch) {
        searchClasspath = doSearch;
    }

    /**
     * The file is taken as given and is not checked for existence; check only logs a read-only
     * file.
     */
    public EngineConfiguration(String filename) {
        super(filename);
        this.filename = filename;
        this.configFile = new File(filename);
        check();
    }


    public EngineConfiguration(String configPath, String filename)
            throws ConfigurationException {
        super(configPath, filename);
        this.filename = filename;
        File cpath = new File(configPath);
        // The directory must exist and be readable, otherwise construction fails with a
        // ConfigurationException.
        if (!cpath.isDirectory() || !cpath.canRead())
            throw new ConfigurationException(Messages.getMessage("invalidConfigFilePath", configPath));
        configFile = new File(configPath, filename);

        check();
    }

    private void check() {
        // Read-only means readable but not writable; this only logs and never fails.
        boolean readOnly = configFile.canRead() & !configFile.canWrite();
        if (readOnly)
            log.info("EngineConfiguration.check:" + Messages.getMessage("readOnlyConfigFile"));
    }

    /**
     * Stream-backed instances have no filename or configFile; the stream is set through the
     * override so the field is filled too.
     */
    public static EngineConfiguration newInstance(InputStream inStream) {
        EngineConfiguration engineConfig = new EngineConfiguration(inStream);
        engineConfig.setInputStream(inStream);
        return engineConfig;
    }

    /**
     * Private, so stream-backed instances are created only through newInstance, which also fills
     * the field.
     */
    private EngineConfiguration(InputStream inStream) {
        super(inStream);
    }

    /**
     * Configure engine
     */
    public void configureEngine(AxisEngine engine)
            throws ConfigurationException {
        try {
            // Need something to read from in getRoot()
            if (null == getInputStream()) {
                try {
                    setInputStream(new FileInputStream(this.configFile));
                } catch (Exception ex) {
                    logger.ignore("EngineConfiguration.configureEngine: engine={}, configFile={}", ex,
                            new Object[]{engine, configFile});

                    // If we can't get a stream AND we're told to look on the
                    // classpath, get it from the classloader
                    if (searchClasspath) {
                        // The classpath lookup uses the bare filename relative to the engine's
                        // class.
                        setInputStream(ClassUtils.getResourceAsStream(engine.getClass(), this.filename));
                    }
                }
            }

            // Still no stream after both attempts means no configuration is available.
            if (null == getInputStream()) {
                throw new ConfigurationException(Messages.getMessage("noConfigFile"));
            }

            Document baseDoc = XMLUtils.newDocument(getInputStream());
            WSDDDocument doc = new WSDDDocument(baseDoc);
            // set the doc of FielProvider; otherwise we get NPE in getTransport(). 
            super.setDeployment(doc.getDeployment());
            super.getDeployment().configureEngine(engine);
            // Global options are refreshed only after the deployment has been applied, so they
            // reflect the new deployment.
            engine.refreshGlobalOptions();

            // Clearing the stream makes the next configureEngine reopen configFile instead of
            // reading a consumed stream.
            setInputStream(null);

            /*
             * Add additional properties to the services. (i.e.
             * Do some parsing)
             */
            Iterator servicesIter = doc.getDeployment().getDeployedServices();
            while (servicesIter.hasNext()) {
                ServiceDesc service = (ServiceDesc) servicesIter.next();

                //
                // add service specific properties
                //
                Element serviceElement = getService(baseDoc, service.getName());
                // A deployed service with no matching service element gets no extra properties but
                // can still be undeployed below.
                if (serviceElement != null) {

                    //
                    // parse parameter
                    //
                    NodeList params = serviceElement.getElementsByTagName("parameter");
                    for (int i = 0; i < params.getLength(); i++) {
                        Element parameter = (Element) params.item(i);
                        // getElementsByTagName also returns nested elements, so the parent check
                        // keeps operation parameters from becoming service-level properties.
                        if (parameter.getParentNode() == serviceElement) {
                            String name = parameter.getAttribute("name");
                            String value = parameter.getAttribute("value");

                            // A later parameter with the same name overwrites an earlier one.
                            service.setProperty(name, value);
                        }
                    }

                    //
                    // parse operation parameter
                    //

                    // first parse operation element
                    NodeList operations = serviceElement.getElementsByTagName("operation");
                    for (int i = 0; i < operations.getLength(); i++) {
                        Element operation = (Element) operations.item(i);
                        if (operation.getParentNode() == serviceElement) {
                            // For example, operation "login" with property "timeout" is stored
                            // under "login_timeout".
                            String operationNamePrefix = operation.getAttribute("name") + "_";

                            // parse property element
                            NodeList properties = operation.getElementsByTagName("property");
                            for (int j = 0; j < properties.getLength(); j++) {
                                Element property = (Element) properties.item(j);
                                // Only properties that are direct children of this operation are
                                // taken.
                                if (property.getParentNode() == operation) {
                                    String name = property.getAttribute("name");
                                    String value = property.getAttribute("value");
                                    service.setProperty(operationNamePrefix + name, value);
                                }
                            }
                            // parse parameter element
                            NodeList parameters = operation.getElementsByTagName("parameter");
                            for (int j = 0; j < parameters.getLength(); j++) {
                                Element parameter = (Element) parameters.item(j);
                                if (parameter.getParentNode() == operation) {
                                    String showAs = parameter.getAttribute("showAs");
                                    // A missing showAs attribute comes back from DOM as an empty
                                    // string, so the length check is what skips it. For example,
                                    // showAs=" pwd " on parameter "password" of operation "login"
                                    // stores "pwd" under "showAs_login_password".
                                    if (showAs != null) {
                                        showAs = showAs.trim();
                                        if (showAs.length() > 0) {
                                            String parameterName = parameter.getAttribute("name");
                                            service.setProperty("showAs_" + operationNamePrefix + parameterName, showAs);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                //
                // Maybe remove services after collecting properties
                //
                String deployService = (String) service.getProperty("deployService");
                // Only the exact string "false" undeploys; it can come from a service parameter
                // collected above.
                if (deployService != null && deployService.equals("false")) {
                    doc.getDeployment().undeployService(new QName(service.getName()));
                }
            }
        } catch (Exception e) {
            logger.ignore("EngineConfiguration.configureEngine: engine={}, configFile={}", e,
                    new Object[]{engine, configFile});
            // Any failure during loading or parsing is logged and rethrown as a
            // ConfigurationException.
            throw new ConfigurationException(e);
        }
    }

    /**
     * Retrieve the transport handler, creating one if none is configured,
     * and set the query string handlers on it.
     */
    @Override
    public Handler getTransport(QName qname) throws ConfigurationException {
        Object transport = super.getTransport(qname);

        // With no configured transport a fresh chain is created, so the query-string options below
        // are always applied.
        if (null == transport) {
            transport = new SimpleTargetedChain();
        }

        ((Handler) transport).setOption("qs.list", "org.apache.axis.transport.http.QSListHandler");
        ((Handler) transport).setOption("qs.method", "org.apache.axis.transport.http.QSMethodHandler");
        ((Handler) transport).setOption("qs.wsdl", "de.elvotec.webservice.DSWSDLHandler");
        ((Handler) transport).setOption("useDefaultQueryStrings", "false");

        return (Handler) transport;
    }

    /**
     * Searches the whole document at any depth and returns the first service element whose name
     * matches, or null when none does.
     */
    private Element getService(Document baseDoc, String serviceName) {
        Element serviceFound = null;
        NodeList services = baseDoc.getElementsByTagName("service");
        // The loop stops at the first match.
        for (int i = 0; i < services.getLength() && serviceFound == null; i++) {
            Element service = (Element) services.item(i);
            if (service.getAttribute("name").equals(serviceName)) {
                serviceFound = service;
            }
        }
        return serviceFound;
    }

    public File getConfigFile() {
        return configFile;
    }

    public void setConfigFile(File configFile) {
        // Takes effect on the next configureEngine that finds no pending stream.
        this.configFile = configFile;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        // Used only for the classpath fallback; configFile is not rebuilt from it.
        this.filename = filename;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        // The superclass stream is set as well so that both providers' views stay consistent.
        super.setInputStream(inputStream);
        this.inputStream = inputStream;
    }

}
