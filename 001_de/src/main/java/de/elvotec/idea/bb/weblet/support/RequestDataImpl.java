/*
 * Wraps one servlet request, or only a parameter map for internal requests, and builds that
 * request's merged parameter map. scan gathers three sources: decoded request parameters,
 * synthetic rde-rd: entries from request metadata and headers, and path parameters from
 * UrlPathTokens. It merges them in that order, so for a repeated name a path parameter overrides a
 * synthetic one, which overrides a request parameter. Decoding is chosen per HTTP method. The
 * guess method rebuilds UTF-8 from single-byte characters and, if it meets a character it cannot
 * place, starts a second pass with no decoding at all. clone copies the parameter state into a
 * fresh instance, sharing the request, the weblet and the path tokens.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.DSInetAddress;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.client.WebletInterface;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.HttpServletUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(
    revision = "$Revision: 68750 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class RequestDataImpl implements RequestData {

  private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.REQUEST_DETAILS);
  private final HttpServletRequest request;
  /**
   * null or "none" leaves values as received, and "guess" rebuilds 2- and 3-byte UTF-8 sequences.
   * Any other value is used as a charset name to decode the values' ISO-8859-1 bytes.
   */
  private String parameterDecodeMethod;
  /**
   * When non-null, only the parameters named here have their values trimmed. When null and
   * trimValues is true, every parameter is trimmed.
   */
  private Set<String> noTrimValues;
  /**
   * Stays null until guess decoding finds a UTF-8 sequence (TRUE) or the no-decoding second pass
   * runs (FALSE).
   */
  private Boolean httpRequestParamsUtf8Encoded;
  /**
   * Set by decodeRequestParam when guess decoding meets a non-ASCII character that does not start
   * a valid 2- or 3-byte sequence. handleRequestParameter reads it to decide on the second pass.
   */
  private boolean performedTransformationContradictory;
  private boolean trimValues;
  /**
   * The merged result that callers read. The clone gets its own map, so edits to one instance do
   * not show in the other.
   */
  private MapParameterHandler parameters;
  private MapParameterHandler requestParameterHandler;
  private MapParameterHandler pathParameterHandler;
  private MapParameterHandler additionalParameter;
  private final ThreadId threadId;
  private UrlPathTokens urlPathTokens;
  private WebletInterface weblet;
  private String webletName;
  private String queryRemainder;
  private Map<String, List<CookieWrapper>> cookieMap;
  private String buttonName;
  private final DSInetAddress dsInetAddress;

  public RequestDataImpl(ThreadId threadId, HttpServletRequest request) {
    this.request = request;
    // The remote address is resolved here, once. The parameter-only constructor leaves it null.
    this.dsInetAddress = DSInetAddress.newInstance(HttpServletUtils.getRemoteAddressFromRequest(request).toString());
    this.parameters = new MapParameterHandler(new ConcurrentHashMap());
    this.threadId = threadId;
  }

  /**
   * Creates the data of an internal request that no HTTP request belongs to: it holds parameters
   * only, no remote address, path or cookies, and is not scanned.
   */
  public RequestDataImpl(ThreadId threadId) {
    this.request = null;
    this.dsInetAddress = null;
    this.parameters = new MapParameterHandler(new ConcurrentHashMap());
    this.threadId = threadId;
  }

  public DSInetAddress getDsInetAddress() {
    return this.dsInetAddress;
  }

  public ThreadId getThreadId() {
    return this.threadId;
  }

  @Override
  public HttpServletRequest getRequest() {
    return this.request;
  }

  @Override
  public String getWebletName() {
    return this.webletName;
  }

  @Override
  public void pushWebletName(String webletName) {
    this.webletName = webletName;
  }

  /**
   * The cast is unchecked. If the stored weblet is not the type the caller asks for, a
   * ClassCastException is raised at the call site.
   */
  @Override
  public <T extends WebletInterface> T getWeblet() {
    return (T) this.weblet;
  }

  @Override
  public UrlPathTokens getUrlPathTokens() {
    return this.urlPathTokens;
  }

  public Boolean getHttpRequestParamsUtf8Encoded() {
    return this.httpRequestParamsUtf8Encoded;
  }

  public MapParameterHandler getParameters() {
    return this.parameters;
  }

  public Map<String, List<CookieWrapper>> getCookieMap() {
    return this.cookieMap;
  }

  public void setCookieMap(Map<String, List<CookieWrapper>> cookieMap) {
    this.cookieMap = cookieMap;
  }

  @SuppressWarnings("unchecked")
  public void scan(ServerInfo serverInfo) {

    // The map is cleared first, so a repeated scan does not keep names that are no longer present.
    parameters.getParameters().clear();

    // This must run before handleRequestParameter, because it sets trimValues and noTrimValues,
    // which handleParameterValues reads.
    handleNoTrimParameters();

    // For methods other than GET and POST the previous decode method stays; on a fresh instance
    // that is null, which means no decoding.
    if ("get".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodGet;
    }
    if ("post".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodPost;
    }

    handleRequestParameter();
    setAdditionalParameters();
    // This must come after handleRequestParameter, because UrlPathTokens receives the request
    // parameter handler built there.
    handlePathInfo(serverInfo);

    // Later putAll calls overwrite earlier ones. For example, a name x present both as a request
    // parameter and as a path parameter ends up with the path value.
    this.parameters.getParameters().putAll(this.requestParameterHandler.getParameters());
    this.parameters.getParameters().putAll(this.additionalParameter.getParameters());
    this.parameters.getParameters().putAll(this.pathParameterHandler.getParameters());
  }

  @Override
  public RequestDataImpl clone() throws CloneNotSupportedException {

    // A fresh instance is built instead of calling super.clone, and the constructor recomputes the
    // remote address. Path and synthetic handlers, trim settings and the contradiction flag keep
    // their defaults until the clone is scanned.
    RequestDataImpl result = request == null ? new RequestDataImpl(threadId) : new RequestDataImpl(threadId, request);

    result.buttonName = this.buttonName;
    // The cookie map is copied only one level deep, so both instances share the cookie lists.
    result.cookieMap = this.cookieMap == null ? null : new HashMap(this.cookieMap);
    result.httpRequestParamsUtf8Encoded = this.httpRequestParamsUtf8Encoded;
    result.parameterDecodeMethod = this.parameterDecodeMethod;
    result.parameters = new MapParameterHandler(new ConcurrentHashMap(this.parameters.getParameters()));
    result.requestParameterHandler = this.requestParameterHandler == null ? null
        : new MapParameterHandler(this.requestParameterHandler.getParameters());
    result.queryRemainder = this.queryRemainder;
    // The path tokens and the weblet are shared by reference, not copied.
    result.urlPathTokens = this.urlPathTokens;
    result.weblet = this.weblet;
    result.webletName = this.webletName;

    return result;
  }

  public String getButtonName() {
    return buttonName;
  }

  @Override
  public void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  @Override
  public void setQueryRemainder(String queryRemainder) {
    this.queryRemainder = queryRemainder;
  }

  @Override
  public String getQueryRemainder() {
    return queryRemainder;
  }

  @Override
  public void setWeblet(WebletInterface weblet) {
    this.weblet = weblet;
  }

  @SuppressWarnings("unchecked")
  private void handleParameterValues(ParameterHandler result) {

    // Names come from the request's parameter map, and getParameterValues supplies every value for
    // each name, in request order.
    for (Iterator it = request.getParameterMap().keySet().iterator(); it.hasNext(); ) {
      String name = (String) it.next();
      String[] value = request.getParameterValues(name);

      if (trimValues) {
        value = trimValues(name, value);
      }

      if (parameterDecodeMethod == null || "none".equals(parameterDecodeMethod)) {
        result.setParameter(name, value);
      } else {
        String[] decodeValue =
            decodeRequestParams(value, parameterDecodeMethod);
        // The name is decoded with the same method as its values.
        result.setParameter(decodeRequestParam(name, parameterDecodeMethod), decodeValue);
        // Once a contradiction is found, the remaining parameters are skipped.
        // handleRequestParameter throws away this pass and repeats it without decoding.
        if (performedTransformationContradictory) {
          break;
        }
      }
    }
  }

  private void handlePathInfo(ServerInfo serverInfo) {

    // UrlPathTokens takes the URI with the server prefix removed. It supplies the weblet name and
    // query remainder, and fills pathParameterHandler.
    String uri = serverInfo.removePrefix(request.getRequestURI());

    this.pathParameterHandler = new MapParameterHandler();
    this.urlPathTokens = new UrlPathTokens(serverInfo, uri, pathParameterHandler, requestParameterHandler);
    this.webletName = this.urlPathTokens.getWebletName();
    this.queryRemainder = this.urlPathTokens.getQueryRemainder();
  }

  private void handleRequestParameter() {

    // A fresh handler for each scan, so values from an earlier scan do not mix in.
    this.requestParameterHandler = new MapParameterHandler();

    // first pass: decode with the method configured for the request method
    if ("get".equalsIgnoreCase(request.getMethod())) {
      this.parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodGet;
    }

    if ("post".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodPost;
    }

    handleParameterValues(requestParameterHandler);

    // if a contradictory or illegal character was found,
    // do a second pass with no transformation at all
    if (performedTransformationContradictory) {
      requestParameterHandler = new MapParameterHandler();
      parameterDecodeMethod = "none";
      httpRequestParamsUtf8Encoded = Boolean.FALSE;
      handleParameterValues(requestParameterHandler);
    }

  }

  private void setAdditionalParameters() {

    this.additionalParameter = new MapParameterHandler();

    // dynament-result always starts as "0".
    this.additionalParameter.setParameter("rde-rd:dynament-result", Integer.toString(0));
    this.additionalParameter.setParameter("rde-rd:path-info", request.getPathInfo());
    this.additionalParameter.setParameter("rde-rd:query-string", request.getQueryString());
    this.additionalParameter.setParameter("rde-rd:content-type", request.getContentType());
    // This ties the parameters to the thread id given at construction.
    this.additionalParameter.setParameter("rdeRequestRelId", this.threadId.toString());
    this.additionalParameter.setParameter("rde-rd:httpHeader-remoteaddr", request.getRemoteAddr());
    this.additionalParameter.setParameter("rde-rd:httpHeader-remotehost", request.getRemoteHost());
    this.additionalParameter.setParameter("rde-rd:httpHeader-remoteuser", request.getRemoteUser());
    this.additionalParameter.setParameter("rde-rd:httpHeader-method", request.getMethod());
    // Each header name becomes rde-rd:httpHeader-<name>; for example, User-Agent becomes
    // rde-rd:httpHeader-User-Agent. getHeader supplies only the first value of a repeated header.
    Enumeration<String> names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = request.getHeader(name);
      if (value != null) {
        this.additionalParameter.addParameter("rde-rd:httpHeader-" + name, value);
      }
    }
  }

  private String[] trimValues(String name, String[] values) {
    // Example: with rdenotrim set to a;b, only parameters a and b are trimmed. When noTrimValues
    // is null, every parameter is trimmed.
    if ((this.noTrimValues == null) || (this.noTrimValues.contains(name))) {
      // A new array is filled, so the array returned by the request is not modified. Null elements
      // stay null.
      String[] value = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        String val = values[i];
        if (val != null) {
          value[i] = val.trim();
        } else {
          value[i] = null;
        }
      }
      return value;
    }

    return values;

  }

  /**
   * With rdenotrim absent, no values are trimmed. When BasicStringTool.isNegative accepts its
   * value, trimming is switched on without building a name set, which on a fresh instance means
   * every parameter is trimmed. Otherwise the value is read as a list of names.
   */
  private void handleNoTrimParameters() {
    this.trimValues = false;
    String trimParameters = request.getParameter("rdenotrim");
    if (trimParameters != null) {
      this.trimValues = true;
      if (!BasicStringTool.isNegative(trimParameters)) {
        this.noTrimValues = new HashSet();
        // The value is trimmed and split on semicolons. StringTokenizer skips empty pieces, so
        // "a;;b" yields a and b.
        StringTokenizer tokenizer = new java.util.StringTokenizer(trimParameters.trim(), ";");
        while (tokenizer.hasMoreTokens()) {
          this.noTrimValues.add(tokenizer.nextToken());
        }
      }
    }
  }

  private String[] decodeRequestParams(String[] encodedParams, String paramDecodeMethod) {
    String[] decodedParams = new String[encodedParams.length];

    for (int i = 0; i < encodedParams.length; i++) {
      decodedParams[i] = decodeRequestParam(encodedParams[i], paramDecodeMethod);
    }

    return decodedParams;
  }

  private String decodeRequestParam(String encodedParam,
      String paramDecodeMethod) {
    String decodedParam = encodedParam;

    // Each character above 0177 is treated as one byte value. A lead byte is joined with the
    // continuation bytes that follow it and the whole sequence is decoded as UTF-8. Sequences
    // longer than 3 bytes are not recognized and count as contradictions.
    if ("guess".equals(paramDecodeMethod)) {

      StringBuilder decodedParamBuff = new StringBuilder();

      int paramLength = encodedParam.length();

      boolean illegalUTF8SeqFound = false;

      for (int idx = 0; (idx < paramLength) && (!illegalUTF8SeqFound); idx++) {
        int code0 = encodedParam.charAt(idx);

        // 0177 is octal for 127, so plain ASCII characters are copied unchanged.
        if (code0 <= 0177) {
          decodedParamBuff.append(encodedParam.charAt(idx));
        } else {
          illegalUTF8SeqFound = true;
          if (idx + 1 < paramLength) {
            int code1 = encodedParam.charAt(idx + 1);
            // A continuation byte has the bit pattern 10xxxxxx.
            if ((code1 & 0xC0) == 0x80) {
              // A lead byte of the form 110xxxxx starts a 2-byte sequence. For example, characters
              // 0xC3 0xA4 become the bytes C3 A4, which decode to ä.
              if ((code0 & 0xE0) == 0xC0) // 2-byte UTF8
              {
                illegalUTF8SeqFound = false;

                httpRequestParamsUtf8Encoded = Boolean.TRUE;

                byte[] byteSequence = new byte[2];

                byteSequence[0] = (byte) (code0 & 0xFF);
                byteSequence[1] = (byte) (code1 & 0xFF);

                try {
                  decodedParamBuff.append(new String(byteSequence, "UTF-8"));
                }
                catch (UnsupportedEncodingException ueex) {
                  logger.critical("", ueex, new Object[0]);
                  decodedParamBuff.append('?');
                }

                // The continuation byte has just been consumed, so the loop skips it.
                idx++;

              } else if (idx + 2 < paramLength) {
                int code2 = encodedParam.charAt(idx + 2);
                // A lead byte of the form 1110xxxx needs two continuation bytes. For example, E2
                // 82 AC decodes to €.
                if (((code0 & 0xF0) == 0xE0) && ((code2 & 0xC0) == 0x80)) // 3-byte UTF8
                {
                  illegalUTF8SeqFound = false;

                  httpRequestParamsUtf8Encoded = Boolean.TRUE;

                  byte[] byteSequence = new byte[3];

                  byteSequence[0] = (byte) (code0 & 0xFF);
                  byteSequence[1] = (byte) (code1 & 0xFF);
                  byteSequence[2] = (byte) (code2 & 0xFF);

                  try {
                    decodedParamBuff.append(new String(byteSequence, "UTF-8"));
                  }
                  catch (UnsupportedEncodingException ueex) {

                    logger.critical("", ueex, new Object[0]);
                    decodedParamBuff.append('?');
                  }

                  idx += 2;
                }
              }

            }

          }

          // The loop condition stops at this character, so the result is cut short.
          // handleRequestParameter discards it anyway and repeats the pass without decoding.
          if (illegalUTF8SeqFound) {
            performedTransformationContradictory = true;
          }

        }
      }
      decodedParam = decodedParamBuff.toString();

    } else if ((paramDecodeMethod == null) || ("none".equals(paramDecodeMethod))) {
    } else {

      try {
        // The characters are turned back into their ISO-8859-1 bytes and decoded with the
        // configured charset. If that charset is unknown, the error is logged and the value is
        // returned unchanged.
        byte[] byteArray = encodedParam.getBytes("ISO-8859-1");

        decodedParam = new String(byteArray, paramDecodeMethod);
      }
      catch (UnsupportedEncodingException e) {
        logger.critical("", e, new Object[0]);
      }
    }

    return decodedParam;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Collection<String> getGetParameterNames() {

    Collection<String> result;

    // Only names in the query string are returned, not names from a POST body. With no query
    // string the result is an empty list.
    String queryString = request.getQueryString();

    if (queryString == null) {
      result = Collections.<String>emptyList();
    } else {
      Map<String, String[]> map = URIHelper.queryStringToMap(queryString);
      result = map.keySet();
    }

    return result;
  }

  @Override
  public MapParameterHandler getRequestParameterHandler() {
    // Null until scan has run.
    return requestParameterHandler;
  }
}
