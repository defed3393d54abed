package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.balance.ThreadId;
import de.elvotec.idea.bb.attr.CookieWrapper;
import de.elvotec.idea.bb.client.Weblet;
import de.elvotec.idea.bb.server.ServerInfoImpl;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

@RevisionInfo(revision = "$Revision: 1.14 $", name = "$Name: 11.0.0.329_201201102318 $")
public class RequestData {

  private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.REQUEST_DETAILS);

  private PostParameterHttpServletRequestWrapper request;

  private String parameterDecodeMethod;

  private Set<String> noTrimValues;

  private Boolean httpRequestParamsUtf8Encoded;

  /**
   * Flag variable to remember whether a contradictory transformation of UTF-8
   * encoded request parameters was performed or not.
   * <p>
   * In this case we have to recalculate the parameter handler with parameter
   * decode method "none".
   *
   * @see {@link RequestData#handleRequestParameter()}
   *      {@link RequestData#handleParameterValues(ParameterHandler)}
   */
  private boolean performedTransformationContradictory;

  private boolean trimValues;

  // handlers for parameters
  private MapParameterHandler parameters;

  private MapParameterHandler requestParameterHandler;

  private MapParameterHandler pathParameterHandler;

  private MapParameterHandler additionalParameter;

  private ThreadId threadId;

  private UrlPathTokens urlPathTokens;

  private Weblet weblet;

  private String webletName;

  private String queryRemainder;

  private Map<String, List<CookieWrapper>> cookieMap;

  private String buttonName;

  private List<String> webletOrder = new ArrayList<String>();

  public RequestData(ThreadId threadId, PostParameterHttpServletRequestWrapper request) {
    this.request = request;
    parameters = new MapParameterHandler();
    this.threadId = threadId;
  }

  public String getPostData() {
    return request.getPostData();
  }

  public ThreadId getThreadId() {
    return threadId;
  }

  public HttpServletRequest getRequest() {
    return request;
  }

  public String getWebletName() {
    return webletName;
  }

  /**
   * The current name is saved before it is replaced, so webletOrder keeps the chain of earlier
   * weblets. The first push may store null.
   */
  public void pushWebletName(String webletName) {
    webletOrder.add(this.webletName);
    this.webletName = webletName;
  }

  public Weblet getWeblet() {
    return weblet;
  }

  public UrlPathTokens getUrlPathTokens() {
    return urlPathTokens;
  }

  public Boolean getHttpRequestParamsUtf8Encoded() {
    return httpRequestParamsUtf8Encoded;
  }

  public MapParameterHandler getParameters() {
    return parameters;
  }

  public Map<String, List<CookieWrapper>> getCookieMap() {
    return cookieMap;
  }

  public void setCookieMap(Map<String, List<CookieWrapper>> cookieMap) {
    this.cookieMap = cookieMap;
  }

  public void scan() {
    // The map is cleared first, so repeated scans do not keep entries from an earlier request
    // state.
    parameters.getParameters().clear();
    handleNoTrimParameters();
    // Methods other than GET or POST keep the previous parameterDecodeMethod. When it is null,
    // parameters are not decoded.
    if ("get".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodGet;
    }
    if ("post".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodPost;
    }
    handleRequestParameter();
    setAdditionalParameters();
    handlePathInfo();
    // The order of the putAll calls sets precedence on duplicate names. Path parameters override
    // the additional ones, and those override request parameters.
    parameters.getParameters().putAll(requestParameterHandler.getParameters());
    parameters.getParameters().putAll(additionalParameter.getParameters());
    parameters.getParameters().putAll(pathParameterHandler.getParameters());
  }

  @Override
  protected RequestData clone() throws CloneNotSupportedException {
    // The clone shares the request wrapper, urlPathTokens and weblet. The cookie map, the
    // parameter map and webletOrder get new containers, but the elements in them are shared. Trim
    // settings and the separate parameter handlers are not carried over, so calling scan() on the
    // clone rebuilds them.
    RequestData result = new RequestData(threadId, request);
    result.buttonName = buttonName;
    result.cookieMap = cookieMap == null ? null : new HashMap<String, List<CookieWrapper>>(cookieMap);
    result.httpRequestParamsUtf8Encoded = httpRequestParamsUtf8Encoded;
    result.parameterDecodeMethod = parameterDecodeMethod;
    result.parameters = new MapParameterHandler(new HashMap(parameters.getParameters()));
    result.queryRemainder = queryRemainder;
    result.urlPathTokens = urlPathTokens;
    result.weblet = weblet;
    result.webletName = webletName;
    result.webletOrder = new ArrayList<String>(webletOrder);
    return result;
  }

  public String getButtonName() {
    return buttonName;
  }

  public void setButtonName(String buttonName) {
    this.buttonName = buttonName;
  }

  public void setQueryRemainder(String queryRemainder) {
    this.queryRemainder = queryRemainder;
  }

  public String getQueryRemainder() {
    return queryRemainder;
  }

  public void setWeblet(Weblet weblet) {
    this.weblet = weblet;
  }

  private void handleParameterValues(ParameterHandler result) {
    String name;
    String[] value;
    String[] decodeValue;

    // Only GET parameter names are walked here. The values still come from getParameterValues,
    // which may include values from other sources.
    Enumeration<String> names = request.getGetParameterNames();
    // go through all parameters
    while (names.hasMoreElements()) {
      name = names.nextElement();
      value = request.getParameterValues(name);
      if (trimValues) {
        value = trimValues(name, value);
      }
      if (parameterDecodeMethod == null || "none".equals(parameterDecodeMethod)) {
        result.setParameter(name, value);
        continue;
      }
      decodeValue = decodeRequestParams(value, parameterDecodeMethod);
      // decode the parameter name and add it with the decoded values
      result.setParameter(decodeRequestParam(name, parameterDecodeMethod), decodeValue);
      // Check whether we have to leave the loop early. The flag
      // performedTransformationContradictory is set in
      // decodeRequestParam. Instead of polling the method for every
      // parameter we leave the loop early.
      if (performedTransformationContradictory) {
        // Once one contradictory value is seen, the whole handler is rebuilt with "none" by the
        // caller. Decoding the remaining parameters would be wasted work.
        break;
      }
    }
  }

  private void handlePathInfo() {
    String uri = request.getRequestURI();
    // The IDEA prefix is checked before the RDE prefix, so only one prefix is stripped. A URI
    // matching neither prefix is passed on whole.
    if (uri.startsWith(ServerInfoImpl.getInstance().getIdeaAbsolutePrefix())) {
      uri = uri.substring(ServerInfoImpl.getInstance().getIdeaAbsolutePrefix().length());
    } else if (uri.startsWith(ServerInfoImpl.getInstance().getRdeAbsolutePrefix())) {
      uri = uri.substring(ServerInfoImpl.getInstance().getRdeAbsolutePrefix().length());
    }
    pathParameterHandler = new MapParameterHandler();
    // UrlPathTokens fills pathParameterHandler and gets the request parameters as well. For this
    // reason handleRequestParameter must run before this step.
    urlPathTokens = new UrlPathTokens(uri, pathParameterHandler, requestParameterHandler);
    webletName = urlPathTokens.getWebletName();
    queryRemainder = urlPathTokens.getQueryRemainder();
  }

  private void handleRequestParameter() {
    requestParameterHandler = new de.elvotec.idea.util.MapParameterHandler();
    // in order to handle different character encodings of the parameters a
    // check is needed to be sure forwarded the parameters do already have the
    // required encoding
    if ("get".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodGet;
    }
    if ("post".equalsIgnoreCase(request.getMethod())) {
      parameterDecodeMethod = WebletRequestUtils.paramDecodeMethodPost;
    }
    handleParameterValues(requestParameterHandler);
    // The rerun starts from a fresh handler, so no partly guessed values survive. It also records
    // that the parameters are not UTF-8.
    if (performedTransformationContradictory) {
      // If some contradictory recoding occured we have to redo the
      // parameter recoding with parameterDecodeMethod "none".
      requestParameterHandler = new de.elvotec.idea.util.MapParameterHandler();
      parameterDecodeMethod = "none";
      httpRequestParamsUtf8Encoded = Boolean.FALSE;
      handleParameterValues(requestParameterHandler);
    }
    // Parameters held by the wrapper are copied in after the decoded GET parameters, so they win
    // on a name clash. They are never decoded, only trimmed when trimming is on.
    if (request.getParameters() != null) {
      if (trimValues) {
        for (String name : request.getParameters()) {
          String[] value = request.getParameterValues(name);
          value = trimValues(name, value);
          requestParameterHandler.setParameter(name, value);
        }
      } else {
        requestParameterHandler.getParameters().putAll(request.getParameters().getParameters());
      }
    }
  }

  private void setAdditionalParameters() {
    additionalParameter = new MapParameterHandler();
    // The result is always seeded with "0" for every scan.
    additionalParameter.setParameter("rde-rd:dynament-result", Integer.toString(0));
    additionalParameter.setParameter("rde-rd:path-info", request.getPathInfo());
    additionalParameter.setParameter("rde-rd:query-string", request.getQueryString());
    additionalParameter.setParameter("rde-rd:content-type", request.getContentType());
    additionalParameter.setParameter("rdeRequestRelId", threadId.toString());
    additionalParameter.setParameter("rde-rd:httpHeader-remoteaddr", request.getRemoteAddr());
    additionalParameter.setParameter("rde-rd:httpHeader-remotehost", request.getRemoteHost());
    additionalParameter.setParameter("rde-rd:httpHeader-remoteuser", request.getRemoteUser());
    additionalParameter.setParameter("rde-rd:httpHeader-method", request.getMethod());
    Enumeration names = request.getHeaderNames();
    while (names.hasMoreElements()) {
      String name = (String) names.nextElement();
      String value = request.getHeader(name);
      if (value != null) {
        // Only the first value of each header is read through getHeader. Header names are used in
        // the case the container reports them.
        additionalParameter.addParameter("rde-rd:httpHeader-" + name, value);
      }
    }
  }

  /**
   * Performs trim operation for the given values, if the noTrimValues list is not set
   * or <code>name</code> is part of it. Trimmed values are put into a new array.
   *
   * @param name
   * @param values
   * @return either values array or new trimmed array
   */
  private String[] trimValues(String name, String[] values) {
    // When noTrimValues is null, every value is trimmed. Otherwise only names contained in the set
    // are trimmed, and all other values are returned as they are.
    if (noTrimValues != null && !noTrimValues.contains(name)) {
      return values;
    } else {
      // The trimmed values go into a new array so the request's own array is not changed. Null
      // entries stay null.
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
  }

  /**
   * Reads list of "no trim" request parameters
   */
  private void handleNoTrimParameters() {
    trimValues = false;
    // Trimming is enabled only when the request carries "rdenotrim". A value that
    // BasicStringTool.isNegative accepts leaves noTrimValues as it is, and with noTrimValues null
    // every parameter is trimmed.
    String trimParameters = request.getParameter("rdenotrim");
    if (trimParameters != null) {
      trimValues = true;
      if (!BasicStringTool.isNegative(trimParameters)) {
        this.noTrimValues = new HashSet<String>();
        // The names are separated by ';'. The whole value is trimmed, but the single tokens are
        // not, so spaces around a ';' become part of the names.
        StringTokenizer tokenizer = new StringTokenizer(trimParameters.trim(), ";");
        while (tokenizer.hasMoreTokens()) {
          noTrimValues.add(tokenizer.nextToken());
        }
      }
    }
  }

  /**
   * Decode a number of Strings using the decode method given with paramDecodeMethod.
   *
   * @param encodedParams    encoded request parameter Strings which require the decoding
   * @param paramDecodeMethod the method to be used for decoding of the Strings.
   * @return Array of decoded Strings.
   */
  private String[] decodeRequestParams(String[] encodedParams, String paramDecodeMethod) {
    String[] decodedParams = new String[encodedParams.length];
    for (int i = 0; i < encodedParams.length; i++) {
      decodedParams[i] = decodeRequestParam(encodedParams[i], paramDecodeMethod);
    }
    return decodedParams;
  }

  /**
   * Decode a Strings using the decode method given with paramDecodeMethod.
   *
   * @param encodedParam     encoded request parameter String which requires the decoding
   * @param paramDecodeMethod the method to be used for decoding of the String.
   * @return decoded String.
   */
  private String decodeRequestParam(String encodedParam, String paramDecodeMethod) {
    String decodedParam = encodedParam;
    // "guess" takes each char as one raw byte, as if the input was read as ISO-8859-1. Example:
    // the chars 0xC3 0xA4 form a 2-byte UTF-8 sequence and become "ä". A lone 0xE9 is not a valid
    // sequence and sets performedTransformationContradictory.
    if ("guess".equals(paramDecodeMethod)) {
      // in the case of "guess" the parameter must not contain values in the
      // range 128 to 255 unless they are part of a valid utf-8 encoded
      // character (we allow utf-8 characters of 2 or 3 bytes length for the
      // moment).
      StringBuilder decodedParamBuff = new StringBuilder();
      int paramLength = encodedParam.length();
      boolean illegalUTF8SeqFound = false;
      int code0 = 0, code1, code2;
      // Stops at the first byte that fits no accepted UTF-8 form, so the returned value is cut off
      // there. This is harmless only because the flag makes the caller rebuild every parameter
      // with "none".
      for (int idx = 0; idx < paramLength && !illegalUTF8SeqFound; idx++) {
        code0 = encodedParam.charAt(idx);
        // check for ascii character
        if (code0 <= 0x7F) {
          decodedParamBuff.append(encodedParam.charAt(idx));
        } else { // we have a non ascii character
          illegalUTF8SeqFound = true;
          if (idx + 1 < paramLength) {
            code1 = encodedParam.charAt(idx + 1);
            // The second byte must be a continuation byte of the form 10xxxxxx. Otherwise
            // illegalUTF8SeqFound stays true.
            if ((code1 & 0xC0) == 0x80) {
              // check for utf-8 character with 110 bit sequence in the
              // first byte
              if ((code0 & 0xE0) == 0xC0) {
                illegalUTF8SeqFound = false;
                // Any single valid multi-byte sequence marks the request as UTF-8. The flag is
                // reset to FALSE only by the "none" rerun.
                httpRequestParamsUtf8Encoded = Boolean.TRUE;
                byte[] byteSequence = new byte[2];
                byteSequence[0] = (byte) (code0 & 0xFF);
                byteSequence[1] = (byte) (code1 & 0xFF);
                try {
                  decodedParamBuff.append(new String(byteSequence, "UTF-8"));
                } catch (UnsupportedEncodingException ueex) {
                  logger.critical("", ueex);
                  // exception can not occur really.
                  decodedParamBuff.append('?');
                }
                ++idx;
              } else {
                if (idx + 2 < paramLength) {
                  code2 = encodedParam.charAt(idx + 2);
                  // check for utf-8 character with 1110 bit sequence in
                  // the first byte
                  if ((code0 & 0xF0) == 0xE0 && (code2 & 0xC0) == 0x80) {
                    illegalUTF8SeqFound = false;
                    httpRequestParamsUtf8Encoded = Boolean.TRUE;
                    byte[] byteSequence = new byte[3];
                    byteSequence[0] = (byte) (code0 & 0xFF);
                    byteSequence[1] = (byte) (code1 & 0xFF);
                    byteSequence[2] = (byte) (code2 & 0xFF);
                    try {
                      decodedParamBuff.append(new String(byteSequence, "UTF-8"));
                    } catch (UnsupportedEncodingException ueex) {
                      logger.critical("", ueex);
                      // exception can not occur really.
                      decodedParamBuff.append('?');
                    }
                    idx += 2;
                  }
                }
              }
            }
          }
          if (illegalUTF8SeqFound) {
            performedTransformationContradictory = true;
          }
        }
      }
      decodedParam = decodedParamBuff.toString();
    } else if (paramDecodeMethod != null && !"none".equals(paramDecodeMethod)) {
      try {
        // The value is turned back into its ISO-8859-1 bytes and decoded again with
        // paramDecodeMethod as the charset name. If the charset is unknown, the error is logged
        // and the value is returned unchanged.
        byte[] byteArray = encodedParam.getBytes("ISO-8859-1");
        decodedParam = new String(byteArray, paramDecodeMethod);
      } catch (UnsupportedEncodingException e) {
        logger.critical("", e);
      }
    }
    return decodedParam;
  }

}
