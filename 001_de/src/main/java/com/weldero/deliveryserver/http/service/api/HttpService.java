package com.weldero.deliveryserver.http.service.api;

import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;

import java.io.IOException;
import java.util.Collection;

import javax.activation.DataHandler;

import org.apache.commons.httpclient.HttpClient;
import org.w3c.dom.Element;

/**
 * A configured HTTP service: runs the named operations of a remote server and returns their
 * responses as XML.
 */
public interface HttpService {

    /**
     * Runs the operation.
     *
     * @param session the session the call is made for
     * @param operation the name of the operation, e.g. "object.create"
     * @param inlineFunctionDatas the parameters of the call
     * @return the response as XML element
     * @throws IOException if the server can not be reached
     */
    Element execute(Session session, String operation, InlineFunctionDatas inlineFunctionDatas) throws IOException;

    /**
     * Runs the operation and sends the attachments with the request.
     *
     * @param session the session the call is made for
     * @param operation the name of the operation
     * @param inlineFunctionDatas the parameters of the call
     * @param attachments the files to send
     * @return the response as XML element
     * @throws IOException if the server can not be reached
     */
    Element execute(Session session, String operation, InlineFunctionDatas inlineFunctionDatas, Collection<DataHandler> attachments) throws IOException;

    /**
     * @return the HTTP client of the service
     */
    HttpClient getHttpClient();

    /**
     * @return a ticket of the content server for the user of the session
     */
    String getOTCSTicket(Session session, InlineFunctionDatas inlineFunctionDatas);

    /**
     * @return a ticket of the directory services for the user of the session
     */
    String getOTDSTicket(Session session);
}
