package com.weldero.deliveryserver.http.service.api;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.http.service.impl.HttpServiceImpl;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

/**
 * Hands out the configured HTTP services by name (HTTPSERVICESTORE) and holds how JSON responses
 * are converted to XML. A service is configured below the registry node
 * "reddot.idea.httpservice.&lt;name&gt;" (see {@link HttpServiceImpl}); a name with no configuration
 * is answered with null, which the callers treat as "service not configured".
 */
public class HttpServiceStore extends DefaultService {

    /**
     * The store logs to the general log, while each service logs to the HTTP service log.
     */
    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Default JSON to XML conversion. */
    private static final String DEFAULTJSON2XMLSTRATEGY = "plain";

    /**
     * Both fields are volatile because reconfig may rewrite them while get runs on other threads.
     * They are written one after the other, so a reader can briefly see a new strategy with the
     * old class.
     */
    private volatile String json2xmlConverterStrategy = DEFAULTJSON2XMLSTRATEGY;

    private volatile String json2xmlConverterCustomClass;

    /** the registry node of the HTTP services, one child per service */
    private static final String PATH = "reddot.idea.httpservice";

    private RegistryService registryService;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        // The registry is taken only here and not in reconfig, so newInstance needs config to have
        // run first.
        registryService = context.getService(RegistryService.class);
        internConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        // On every reconfig, a missing property resets the strategy to "plain" and the class to
        // null.
        json2xmlConverterStrategy = context.getProperty("reddot.httpservice.json2xml.strategy", DEFAULTJSON2XMLSTRATEGY);
        json2xmlConverterCustomClass = context.getProperty("reddot.httpservice.json2xml.class", null);
    }

    /**
     * @return the HTTP service of the name, or null if there is none
     */
    public HttpService get(Session session, InlineFunctionDatas inlineFunctionDatas, String name) {
        // Nothing is cached: each call builds a new HttpServiceImpl, each with its own HttpClient
        // and credentials.
        return newInstance(session, inlineFunctionDatas, name);
    }

    /**
     * @return a new HTTP service of the name, or null if there is none
     */
    public HttpService newInstance(Session session, InlineFunctionDatas inlineFunctionDatas, String name) {
        // A name counts as configured only if its node has an attribute in the registry. A null or
        // empty name is also answered with null.
        if (name == null || name.length() == 0 || registryService.getAttribute(PATH + '.' + name) == null) {
            logger.info("HttpServiceStore.newInstance: no http service available, name={}", name);
            return null;
        }
        return new HttpServiceImpl(name, registryService.getParameterHandler(PATH + '.' + name));
    }

    /**
     * @return "plain", "algebraic" or "functional"
     */
    public String getJson2xmlConverterStrategy() {
        return json2xmlConverterStrategy;
    }

    /**
     * @return the class of a custom JSON converter, or null
     */
    public String getJson2xmlConverterCustomClass() {
        return json2xmlConverterCustomClass;
    }
}
