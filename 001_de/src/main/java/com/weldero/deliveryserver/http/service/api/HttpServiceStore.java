package com.weldero.deliveryserver.http.service.api;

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
 * are converted to XML. This build contains no implementation of an HTTP service, so every name
 * is reported as not found (null), which the callers treat as "service not configured".
 */
public class HttpServiceStore extends DefaultService {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Default JSON to XML conversion. */
    private static final String DEFAULTJSON2XMLSTRATEGY = "plain";

    private volatile String json2xmlConverterStrategy = DEFAULTJSON2XMLSTRATEGY;

    private volatile String json2xmlConverterCustomClass;

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        internConfig(context);
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    private void internConfig(ServiceConfiguration context) {
        json2xmlConverterStrategy = context.getProperty("reddot.httpservice.json2xml.strategy", DEFAULTJSON2XMLSTRATEGY);
        json2xmlConverterCustomClass = context.getProperty("reddot.httpservice.json2xml.class", null);
    }

    /**
     * @return the HTTP service of the name, or null if there is none
     */
    public HttpService get(Session session, InlineFunctionDatas inlineFunctionDatas, String name) {
        logger.info("HttpServiceStore.get: no http service available, name={}", name);
        return null;
    }

    /**
     * @return a new HTTP service of the name, or null if there is none
     */
    public HttpService newInstance(Session session, InlineFunctionDatas inlineFunctionDatas, String name) {
        logger.info("HttpServiceStore.newInstance: no http service available, name={}", name);
        return null;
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
