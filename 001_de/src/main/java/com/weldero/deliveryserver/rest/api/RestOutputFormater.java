package com.weldero.deliveryserver.rest.api;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.ParameterHandler;

import org.w3c.dom.Element;

/**
 * Writes the XML result of a request in the output format of the REST interface.
 */
public interface RestOutputFormater {

    /**
     * @param session the session of the request
     * @param result the result
     * @param requestParameters the parameters of the request
     * @return the formatted text
     * @throws RestControllerException if the result can not be formatted
     */
    String format(Session session, Element result, ParameterHandler requestParameters) throws RestControllerException;
}
