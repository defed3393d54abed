/*
 * Turns a URL string into a GET request object. The constructor parses the path and query once
 * into fields, and the overridden getters answer from those fields. Every other request method
 * falls through the wrapper to a dynamic proxy. That proxy returns false, zero, an empty
 * enumeration or null, so no headers, session or body are ever reachable. Parameter names and
 * their values keep the order in which they first appear in the query.
 */
package de.elvotec.xmaps.apiutil.common.content;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A GET request for a URL of this server, made up from the URL alone, so that the URL can be
 * scanned like a request from a client (to find the weblet and content it addresses). It has the
 * path and query parameters of the URL and no headers, attributes, session or body.
 */
public class CoaContentInfoHttpServletRequest extends HttpServletRequestWrapper {

    private final String requestUri;
    private final String queryString;
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    /**
     * @param url the URL, absolute or beginning with the path
     */
    public CoaContentInfoHttpServletRequest(String url) {
        super(emptyRequest());
        // A null URL becomes "/", and surrounding blanks are trimmed. A URL that is not valid URI
        // syntax, such as one with an inner space, makes URI.create throw
        // IllegalArgumentException.
        URI uri = URI.create(url == null ? "/" : url.trim());
        this.requestUri = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        this.queryString = uri.getRawQuery();
        if (queryString != null) {
            Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
            // Example: "a=1&b&&a=x%20y" gives a → ["1", "x y"] and b → [""]. The empty piece
            // between "&&" is skipped.
            for (String pair : queryString.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    values.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
                }
            }
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                // Lists are turned into arrays once, because the servlet getters hand out
                // String[].
                parameters.put(entry.getKey(), entry.getValue().toArray(new String[0]));
            }
        }
    }

    /** A request that answers every question with nothing (null, 0, false). */
    private static HttpServletRequest emptyRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    // Boolean, int and long results get non-null values, because a proxy handler
                    // that returns null for a primitive return type fails with
                    // NullPointerException.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return Boolean.FALSE;
                    } else if (type == int.class) {
                        return Integer.valueOf(0);
                    } else if (type == long.class) {
                        return Long.valueOf(0L);
                    } else if (type == Enumeration.class) {
                        return Collections.emptyEnumeration();
                    }
                    return null;
                });
    }

    private static String decode(String text) {
        try {
            // Also turns "+" into a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException out of the constructor.
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public String getRequestURI() {
        return requestUri;
    }

    @Override
    public String getQueryString() {
        return queryString;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = parameters.get(name);
        // The clone keeps callers from altering the stored values.
        return values == null ? null : values.clone();
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view over the same map, so it reflects the parsed parameters in first-seen
        // order.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
