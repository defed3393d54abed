/*
 * Wraps a servlet request so that form fields sent in the body of a URL-encoded POST are available
 * through the normal parameter methods even when the container has not parsed them. The
 * constructor reads the body once and parses it into a map. The getters consult the container
 * first and then fall back to that map or merge it in.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.URIHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

@RevisionInfo(revision = "$Revision: 1.10 $", name = "$Name: 11.0.0.329_201201102318 $")
public class PostParameterHttpServletRequestWrapper extends HttpServletRequestWrapper {

  private ParameterHandler parameters;
  private String postData;

  /**
   * Constructs a request object wrapping the given request.
   *
   * @param request The request to wrap
   * @throws IllegalArgumentException if the request is null
   */
  public PostParameterHttpServletRequestWrapper(HttpServletRequest request) {
    super(request);

    // Matching is exact apart from case, so a content type with extra attributes such as a charset
    // suffix does not match and the body is left unread.
    if ("post".equalsIgnoreCase(request.getMethod()) &&
        "application/x-www-form-urlencoded".equalsIgnoreCase(request.getContentType())) {
      try {
        String encoding = request.getCharacterEncoding();

        // ISO-8859-1 is the servlet default when the request declares no encoding.
        if (encoding == null) {
          encoding = "ISO-8859-1";
        }

        BufferedReader reader = new BufferedReader(
            new InputStreamReader(request.getInputStream(), encoding));

        // Only the first line of the body is read. A null result means an empty body and leaves
        // parameters null.
        postData = reader.readLine();

        if (postData != null) {
        parameters = new MapParameterHandler(URIHelper.queryStringToMap(postData));
        }
      } catch (IOException ex) {
        ex.printStackTrace(Console.out);
      } catch (IllegalStateException ex) {
        ex.printStackTrace(Console.out);
      }
    }
  }

  public ParameterHandler getParameters() {
    return parameters;
  }

  /**
   * Container values take precedence; the body is consulted only when the container has nothing
   * for the name.
   */
  public String getParameter(String name) {
    String result = super.getParameter(name);

    if (parameters != null && result == null) {
      result = parameters.getParameter(name);
    }

    return result;
  }

  public String[] getParameterValues(String name) {
    String[] result = super.getParameterValues(name);

    if (parameters != null && result == null) {
      result = parameters.getParameterValues(name);
    }

    return result;
  }

  /**
   * If the container returns no map, the body map or an empty map is returned. When both sources
   * exist they are merged into a new unmodifiable map in which body values replace container
   * values for the same name, the opposite precedence to getParameter.
   */
  public Map<String, String[]> getParameterMap() {
    Map<String, String[]> result = (Map<String, String[]>) ReflectionHelper.cast(super.getParameterMap());

    if (result == null) {
      if (parameters != null) {
        result = parameters.getParameters();
      } else {
        result = Collections.emptyMap();
      }
    } else if (parameters != null) {
      result = new HashMap<String, String[]>(result);
      result.putAll(parameters.getParameters());
      result = Collections.unmodifiableMap(result);
    }

    return result;
  }

  public Enumeration<String> getParameterNames() {
    Enumeration<String> result = Collections.enumeration(getParameterMap().keySet());

    return result;
  }

  /**
   * Lists only the names the container itself parsed, without body parameters.
   */
  public Enumeration<String> getGetParameterNames() {
    Map<String, String[]> getMap = (Map<String, String[]>) ReflectionHelper.cast(super.getParameterMap());
    Enumeration<String> result = Collections.enumeration(getMap.keySet());

    return result;
  }

  public String getPostData() {
    return postData;
  }
}
