package com.weldero.deliveryserver.http.service.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * The response of an HTTP call, independent of the HTTP client used.
 */
public interface ICommonHttpMethod {

    /**
     * @return the response headers by name
     */
    Map<String, String> getResponseHeaders();

    /**
     * @return the character set of the response, or null
     */
    String getResponseCharSet();

    /**
     * @return the content type of the response, or null
     */
    String getContentType();

    /**
     * Each Supported flag tells whether the getter that follows it can be used.
     */
    boolean isGetResponseBodyAsStreamSupported();

    InputStream getResponseBodyAsStream() throws IOException;

    /**
     * getResponseBodyAsCharArray returns raw bytes, so decoding needs getResponseCharSet.
     */
    boolean isGetResponseBodyAsCharArraySupported();

    /**
     * @return the body as bytes
     */
    byte[] getResponseBodyAsCharArray() throws IOException;

    String getResponseBodyAsString() throws IOException;
}
