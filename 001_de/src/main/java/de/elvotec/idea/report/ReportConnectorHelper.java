package de.elvotec.idea.report;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.model.UserTrackingStoreEntry;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.util.DSIOMonitorUtils;
import com.weldero.deliveryserver.util.DSIOServletMonitorHelper;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.common.util.URIHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionUserData;
import de.elvotec.idea.bb.client.BrowserProperties;
import de.elvotec.idea.bb.client.ClientInfoService;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.RequestUtils;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.SessionWebletRequestInlineFunctionDatas;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.handlers.SessionRequestResponseHandlers;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.DataFormatException;

import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is a singleton-class, which offers the public static method
 * getInstance as the only access point.
 *
 * ReportConnectorHelper helps for tracking user specific data
 * and sends them to the report servlet.
 *
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ReportConnectorHelper {

  private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

  // preloaded GIF, read from the jar
  private static byte[] BLIND_GIF;

  @SuppressWarnings("javadoc")
  public static final Set<String> INTERNAL_TRACK_MODES;

  static {
    Set<String> tempSet = new HashSet<String>();
    // The constant array is copied into an unmodifiable set, so callers cannot change the internal
    // modes.
    tempSet.addAll(Arrays.asList(ReportConnectorConstants.INTERNAL_TRACK_MODES));
    INTERNAL_TRACK_MODES = Collections.unmodifiableSet(tempSet);
  }

  private final RequestDataXmlObservable sendRequestDataListener = new RequestDataXmlObservable();


  @SuppressWarnings("javadoc")
  public static void config(ServiceConfigContext context) {

    servletMonitorHelper = DSHelperProvider.get(DSIOServletMonitorHelper.class);
    dataStore = context.getService(DBDataStore.class);
    reportingService = context.getService(ReportingService.class);
    clientInfoService = context.getService(ClientInfoService.class);

    // config must run before the instance methods, because they use the static services assigned
    // here.
    internConfig(context);
  }

  public static void internConfig(ServiceConfiguration context) {
    // With the empty default, pixel names in generated URLs carry no extension.
    defaultReportingPixelExtension = context.getProperty("reddot.reporting.pixel.default.extension", "");
  }

  @SuppressWarnings("javadoc")
  public static void reconfig(ServiceConfiguration context) {

    internConfig(context);
  }

  private ReportConnectorHelper() {

    // The static pixel bytes are loaded only when the singleton is first created. deliverBlindGif
    // therefore relies on getInstance having been called before it runs.
    BLIND_GIF = loadPixelData();
  }

  /**
   * Returns the singleton instance.
   * @return the singleton instance.
   */
  public static ReportConnectorHelper getInstance() {

    return SingletonHolder.instance;
  }

  private static byte[] loadPixelData() {

    byte[] result = null;

    try (InputStream resource =
        ReportConnectorHelper.class.getClassLoader().getResourceAsStream(
            "META-INF/resources/idearesc/iblobs/image.pixel.gif");) {
      result = IOUtils.toByteArray(resource);
    } catch (Exception e) {
      trackLogger.info("failed: preloading of image.pixel for reporting purposes.");
      trackLogger.info("execption while loading 'image.pixel'", e);
    }

    // Never returns null. If loading fails, the pixel is an empty array, so deliverBlindGif then
    // sends a response with content length 0.
    return result == null ? new byte[0] : result;
  }

  /**
   * Creates and returns a string with special javascript code to track the browser data.
   *
   * @param dataAttr the attribute which defines the data that should be tracked
   * @return the javascript code; only the array declaration if an exception occurs.
   */
  public String createBrowserDataJs(Attribute dataAttr) {

    // The array declaration is always emitted, so the generated script still defines it when
    // reading the fragments fails.
    StringBuilder result = new StringBuilder("var rdeReporting_browserData_ = new Array();\n");
    DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, false);

    try {
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      File file = new File(FileNames.getConfDir(), "browser_data_js_fragments.xml");
      InputSource input = new InputSource(
          new BufferedReader(new InputStreamReader(DSIOMonitorUtils.newInputStream(file), "UTF-8")));
      Document document = docBuilder.parse(input);
      Element root = document.getDocumentElement();
      getRequiredJsElements(result, root, BAO.Attribute().getChildByNameNoEx(dataAttr, "browser_data"));

    } catch (ParserConfigurationException | SAXException | IOException e) {
      trackLogger.info("failed: creation of the JavaScript to track browser data ");
      trackLogger.info("", e);
    }

    return result.toString();
  }

  /**
   * Appends the required  JavaScript parts from root into result.
   * @param result the Javascript-code to append data into
   * @param root document tree with all elements (javascript parts)
   * @param dataAttr used to decide which JS-elements are required.
   */
  private void getRequiredJsElements(StringBuilder result, Element root, Attribute dataAttr) {

    for (String elementName : ReportConnectorConstants.BROWSER_DATA_SECTIONS) {
      Attribute currentAttr = BAO.Attribute().getChildByNameNoEx(dataAttr, elementName);
      // A section is included only if its attribute exists and its value is positive according to
      // BasicStringTool.isPositive.
      if (currentAttr == null
          || !BasicStringTool.isPositive(BAO.Attribute().getValue(currentAttr))) {
        continue;
      }

      // Fragments are looked up by their prefixed tag name, "rde-rd:" plus the section name.
      Element elem = DOMHelper.getTagByName(root, "rde-rd:" + elementName);
      if (elem != null) {
        CDATASection cdata = DOMHelper.getFirstCDATAChild(elem);
        result.append(cdata.getData());
      }
    }
  }

  /**
   * Retrieves the initial data of a request from
   * different sources and fills a dataCollector with them.
   *
   * @param session the {@link WebletSession} for which the initial data should be added
   * @param req a {@link WebletRequest}
   * @param dataCollector {@link ReportDataCollector}
   */
  public void getInitialData(WebletSession session, DSWebletRequest req, ReportDataCollector dataCollector) {

    getInitialData(session, req, dataCollector, false);
  }

  /**
   * Retrieves the initial data of a request from
   * different sources and fills a dataCollector with them.
   *
   * @param session the {@link WebletSession} for which the initial data should be added
   * @param req a {@link WebletRequest}
   * @param dataCollector {@link ReportDataCollector}
   * @param simple - only needed data are getting from the request
   */
  public void getInitialData(WebletSession session, DSWebletRequest req, ReportDataCollector dataCollector, boolean simple) {

    trackLogger.info("uri={},simple={}", req.getRequestURI(), (Boolean) simple);

    dataCollector.putValue("request-url", req.getRequestURI());
    dataCollector.putValue("session-id", session.getId());
    dataCollector.putValue("request-timestamp", Long.toString(System.currentTimeMillis()));

    //setting the request-no-value
    int requestNo = req.getId().getRequestId();
    // The request number is stored unpadded here, unlike inside request-id.
    String requestNoString = Long.toString(requestNo);
    dataCollector.putValue("request-no", requestNoString);

    //setting the request-id-value
    String requestId = buildReportDataId(session.getId(), requestNo);
    dataCollector.putValue("request-id", requestId);

    // Simple mode stops after the request identity values.
    if (simple) {
      return;
    }

    String country = (String) session.getValue("geolocation.countryname");
    if (!StringUtils.isEmptyString(country)) {
      dataCollector.putValue("user-country", country);
    }

    String contentId = req.getParameter("rdeXmlID");
    // rdeXslID is used when rdeXmlID is missing. content-id may still be stored as null.
    if (contentId == null) {
      contentId = req.getParameter("rdeXslID");
    }
    dataCollector.putValue("content-id", contentId);

    // The lowercase header name is tried when the first lookup returns null.
    String referer = req.getHeader("Referer");
    if (referer == null) {
      referer = req.getHeader("referer");
    }
    if (referer != null) {
      dataCollector.putValue("referer", referer);
    }

    String prjId = req.getParameter("rdeProjectID");
    dataCollector.putValue("project", prjId);

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);

    if (connectors.isReportOptionEnabled(prjId, "login")) {
      dataCollector.putValue("login", session.getLogin());
    }

    if (connectors.isReportOptionEnabled(prjId, "host-ip")) {

      UserTrackingStoreEntry userTrackingStoreEntry = dataStore.get(UserTrackingStoreEntry.class);
      String hostAdress = userTrackingStoreEntry.anonymizeIpaddress(req.getHostAddress());
      if (hostAdress != null) {
        dataCollector.putValue("host-ip", hostAdress);
      }
    }

    User user = session.getSessionUserData().getUser();
    Locale userLocale = BAO.User().getLocale(user);
    dataCollector.setUserLocale(userLocale);
    if (connectors.isReportOptionEnabled(prjId, "user-language")) {
      dataCollector.putValue("user-language", userLocale.getLanguage());
    }

    // only for the first request in a session the user-group is sent
    SessionUserData cacheUserData = session.getSessionUserData();
    // The flag is set before the option is checked. User groups are therefore considered only on
    // the first request of a session, even if the option is enabled later.
    if (!cacheUserData.isReportingSendedUserGroups()) {
      cacheUserData.setReportingSendedUserGroups(true);
      if (connectors.isReportOptionEnabled(prjId, "user-groups")) {
        SessionRequestResponseHandlers sessionRequestResponseHandlers = new SessionRequestResponseHandlers(session, req, null);
        String[] groups = sessionRequestResponseHandlers.get(NameBean.USER_BEAN).getParameterValues("rde-groups");
        if (groups != null) {
          ArrayList<String> groupList = new ArrayList<String>(Arrays.asList(groups));
          if (BAO.User().isAnonymous(user)) {
            // remove(Object) drops only the first occurrence of "RegularUsers".
            groupList.remove("RegularUsers");
          }
          dataCollector.getUserGroups().addAll(groupList);
        }
      }
    }

    reportAttributes(session, req, prjId, connectors, dataCollector);
  }

  private void reportAttributes(WebletSession session, DSWebletRequest req, String prjId,
      ReportConnectors connectors, ReportDataCollector dataCollector) {

    ParameterHandler paramHandler = ParameterHandlerHelper.getHandler(session, NameBean.USER_BEAN);
    reportAttributes(paramHandler, prjId, connectors, dataCollector, AttributeConstants.SOURCE_USER);
    paramHandler = ParameterHandlerHelper.getHandler(session, req, null, NameBean.REQUEST_BEAN);
    reportAttributes(paramHandler, prjId, connectors, dataCollector, AttributeConstants.SOURCE_REQUEST);

    // If the request locale attribute is configured, the effective locale gets reported.
    Map<String, String> attributes = connectors.getAttributes(prjId, AttributeConstants.SOURCE_REQUEST);
    // This must run while paramHandler still holds the request handler, because it is reassigned
    // to the session handler just below.
    if (attributes.containsKey("rdeRequestLocale")) {
      Locale requestLocale = RequestUtils.getEffectiveLocale(paramHandler, session);
      dataCollector.putAttribute(AttributeConstants.SOURCE_REQUEST, "rdeRequestLocale",
          LocaleUtils.toString(requestLocale));
    }

    paramHandler = ParameterHandlerHelper.getHandler(session, NameBean.SESSION_BEAN);
    reportAttributes(paramHandler, prjId, connectors, dataCollector, AttributeConstants.SOURCE_SESSION);
    // The content handler is keyed as project:rdeXmlID:NONE:locale:name, built from the session
    // locale.
    paramHandler = ParameterHandlerHelper.getHandler(session, new NameBean(AttributeConstants.Source.CONTENT,
        prjId + ":" + req.getParameter("rdeXmlID") + ":" + LocalePolicy.NONE + ":" + LocaleUtils.toString(session.getLocale())
            + ":name"));
    reportAttributes(paramHandler, prjId, connectors, dataCollector, AttributeConstants.SOURCE_CONTENT);
  }



  private void reportAttributes(ParameterHandler paramHandler, String prjId,
      ReportConnectors connectors, ReportDataCollector dataCollector, String source) {

    Map<String, String> attributes = connectors.getAttributes(prjId, source);
    if (!attributes.isEmpty()) {
      Iterator<String> iter;
      // A "*" key reports every parameter the handler holds. Otherwise only the configured
      // attribute names are looked up. Parameters without values are skipped either way.
      if (attributes.containsKey("*")) {
        iter = paramHandler.iterator();
      } else {
        iter = attributes.keySet().iterator();
      }
      while (iter.hasNext()) {
        String attr = iter.next();
        String[] values = paramHandler.getParameterValues(attr);
        if (values != null) {
          String valuesList = ParameterHandlerHelper.getParameterValuesAsString(values);
          dataCollector.putAttribute(source, attr, valuesList);
        }
      }
    }
  }


  /**
   * Sends the fingerprint data of a connector to the report servlet.
   * @param dataCollector {@link ReportDataCollector}
   */
  public void sendFingerprintDataToServlet(ReportDataCollector dataCollector) {

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);

    Set<String> reportConnectors = dataCollector.getReportConnectors();
    for (String currentConnector : reportConnectors) {

      ConnectorData connector = connectors.getConnector(currentConnector);
      String servletUrl = connector.getServletUrl();
      String xmlStr = dataCollector.createFingerprintXml(connector);

      // notifyObservers clears the changed flag after notifying, so the flag must be set again for
      // every connector in the loop.
      sendRequestDataListener.setChanged();
      sendRequestDataListener.notifyObservers(xmlStr);

      sendXmlToServlet(servletUrl, null, 10, "rdeFingerprint", xmlStr);
    }
  }

  /**
   * Sends browser Data to the reportServlet.
   *
   * @param sessionId the session id
   * @param request the actual request object
   * @param dataCollector {@link ReportDataCollector}
   * @param browserData informations about the user-agent string
   */
  public void sendBrowserDataToServlet(String sessionId, WebletRequest request, ReportDataCollector dataCollector,
      BrowserProperties browserData) {

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);

    Set<String> reportConnectors = dataCollector.getReportConnectors();
    //Accept-Language
    String languageHeaderField = request.getHttpServletRequest().getHeader("Accept-Language");
    String browserAcceptLanguage = null;
    if (!StringUtils.isEmptyString(languageHeaderField)) {
      // Splits on ',' and ';' and keeps the first token, so "de-DE,de;q=0.9" gives "de-DE". A
      // header consisting only of separators yields an empty array, which is why the length is
      // checked.
      String[] tokens = languageHeaderField.split("[\\,\\;]");
      if (tokens.length > 0) {
        browserAcceptLanguage = tokens[0];
      }
    }
    for (String currentConnector : reportConnectors) {

      ConnectorData connector = connectors.getConnector(currentConnector);
      // A connector gets a request only if user agent data or Accept-Language data was added for
      // it.
      boolean writeData = false; // only make a request to the servlet if one of the parameters are true
      ParameterHandler params = new MapParameterHandler();

      if (connector.isUserAgentDataEnabled() && browserData != null) {
        params.setParameter("rdeReporting-browser", browserData.getBrowser());
        params.setParameter("rdeReporting-version", browserData.getBrowserVersion());
        params.setParameter("rdeReporting-os", browserData.getOs());
        params.setParameter("rdeReporting-osVersion", browserData.getOsVersion());
        params.setParameter("rdeReporting-device", browserData.getDevice());
        params.setParameter("rdeSite", connector.getSite());
        for (String key : browserData.getProperties()) {
          String value = browserData.getProperties().getParameter(key);
          params.setParameter("rdeReporting-" + key, value);
        }
        writeData = true;
      }

      if (connector.isBrowserAccecptLanguage() && browserAcceptLanguage != null) {
        // rdeSite is set by both branches with the same value, so it is present whenever writeData
        // is true.
        params.setParameter("rdeSite", connector.getSite());
        params.setParameter("rdeReporting-Accept-Language", browserAcceptLanguage);
        writeData = true;
      }

      if (writeData) {
        sendBrowserDataToServlet(connector, params.getParameters(), sessionId);
      }
    }
  }

  /**
   * Sends request meta data to the report servlet.
   *
   * @param firstCall indicates whether it is the first page call
   * @param dataCollector {@link ReportDataCollector}

   */
  public void sendRequestDataToServlet(boolean firstCall, ReportDataCollector dataCollector) {

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);

    Set<String> reportConnectors = dataCollector.getReportConnectors();

    String contentId = dataCollector.getValue("content-id");
    String projectId = dataCollector.getValue("project");
    String group = dataCollector.getContentGroup(projectId, contentId);


    for (String currentConnector : reportConnectors) {

      ConnectorData connector = connectors.getConnector(currentConnector);

      // Connectors that do not accept the content's group and id are skipped, so they get no
      // request data.
      if (!connector.accept(group, contentId)) {
        continue;
      }

      String servletUrl = connector.getServletUrl();
      String xmlStr = dataCollector.createXml(firstCall, connector);

      sendRequestDataListener.setChanged();
      sendRequestDataListener.notifyObservers(xmlStr);

      sendXmlToServlet(servletUrl, null, 2, "rdeRequestdata", xmlStr);
    }
  }

  /**
   * This sends acknowledges to the report servlet.
   *
   * @param connector with all information about a service
   * @param params a map with all data to send
   * @param sessionId the current session id
   * @param acknowledgePixel - the image-name for reporting acknowledges
   */
  public void sendAcknowledgeToServlet(ConnectorData connector, Map<String, String> params, String sessionId,
      String acknowledgePixel) {

    String servletUrl = connector.getServletUrl();
    if (servletUrl == null || servletUrl.length() == 0) {
      trackLogger.info("no url is given: cannnot send report acknowledge ");
      return;
    }

    // The copy keeps the caller's map unchanged. The three keys put below override caller entries
    // of the same name.
    Map<Object, Object> queryParams = new HashMap<Object, Object>(params);
    queryParams.put("rdeSID", sessionId);
    queryParams.put("rdeAckPixel", acknowledgePixel);
    // Action code 1 is sent directly. The queued actions in this class use 2 for request data, 3
    // for browser data and 10 for fingerprints.
    queryParams.put("rdeAction", Integer.toString(1));

    String queryString = URL.map2QueryString(queryParams);
    StringBuilder completeUrl = new StringBuilder(servletUrl);
    completeUrl.append('?').append(queryString);

    try {
      java.net.URL url = new java.net.URL(completeUrl.toString());
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.connect();
      // getResponseCode waits for the response. A code other than 200 is only logged and never
      // reported to the caller.
      int responseCode = conn.getResponseCode();
      if (responseCode != 200 && trackLogger.isInfoEnabled()) {
        trackLogger.debug("Unexpected response code from ReportDataServlet code={}, url={}", responseCode, servletUrl);
      }
      trackLogger.trace("report data have been sent to ReportDataServlet ServletURL={}, response-code={}, requested-URL="
          + ", url={}", url, responseCode, servletUrl);
      conn.disconnect();
    } catch (MalformedURLException e) {
      trackLogger.info("malformed: URL of ReportDataServlet URL={}", e, completeUrl.toString());
    } catch (IOException e) {
      trackLogger.info("failed: sending acknowledge to ReportDataServlet url={}", servletUrl);
      trackLogger.info("url={}", e, servletUrl);
    }
  }

  /**
   * This sends xml-data to the report servlet.
   *
   * @param servletUrl the URL of the report servlet
   * @param query could be null
   * @param action the action code handed to the servlet
   * @param contentParamName could be null
   * @param content should be not null
   */
  private void sendXmlToServlet(String servletUrl, String query, int action, String contentParamName, String content) {

    // The send is handed to reportingService. No result or failure is returned to the caller.
    ReportingRequestAction reportingRequestExecutor =
        new ReportingRequestAction(servletUrl, query, action, contentParamName, content);

    reportingService.add(reportingRequestExecutor);
  }

  /**
   * Creates the Javascript code sending the browser data of the connector with the given browser pixel name.
   *
   * The url expression using inline functions is replaced with static server part and the request parameter rdeServletServer.
   *
   * @return the script block, or null if the connector is missing or not configured for browser data
   */
  private String createJsForReplacement(Session session, WebletRequest request, String browserPixelName) {
    String result = null;

    ReportConnectors reportConnectors = dataStore.get(ReportConnectors.class);

    ConnectorData connector = reportConnectors.getConnectorForBrowserPixelName(browserPixelName);
    if (connector != null) {

      String servletUrl = connector.getServletUrl();
      // Returns null when browser data is disabled or the connector has no servlet URL. The caller
      // then keeps an empty replacement.
      if (!connector.isBrowserDataEnabled() || (servletUrl == null || servletUrl.length() == 0)) {
        return null;
      }

      String javaScript = connector.getBrowserDataJs();

      if (javaScript == null || javaScript.length() == 0) {
        return null;
      }

      StringBuilder replaceTextBuffer = new StringBuilder("<script type=\"text/javascript\">\n");

      //add the connector's browser data javaScript
      replaceTextBuffer.append(javaScript);

      //insert send browser data code
      insertSendBrowserDataCode(session, request, browserPixelName, replaceTextBuffer, connector.getSite(), connector.getServerUrl());

      replaceTextBuffer.append("\n</script>\n");
      result = replaceTextBuffer.toString();
    }

    return result;
  }


  private String evalServerUrlExpression(String urlExpr, Session session, WebletRequest request) {
    // The rdeServletServer request parameter is the fallback. A non-empty result of the inline
    // expression replaces it.
    String result = request.getParameter("rdeServletServer");

    if (urlExpr != null && urlExpr.length() != 0) {
      InlineFunctionParser parser =
          InlineFunctionUtils.createInlineFunctionParser(new SessionWebletRequestInlineFunctionDatas(session, request));
      String newServer = parser.replaceInlineExpression(urlExpr);
      if (newServer != null && newServer.length() != 0) {
        result = newServer;
      }
    }

    return result;
  }

  private void insertSendBrowserDataCode(Session session, WebletRequest request, String browserPixelName, StringBuilder result,
      String site, String serverUrlExpr) {

    result.append("\n\n");
    result.append("var rdeReporting_query_ = \"\";\n");
    // The generated loop pops fragments from the end of the array, so they are sent in reverse
    // order of how they were pushed. Fragments within one request are joined with '&'.
    result.append("while (rdeReporting_browserData_.length > 0) {\n");
    result.append("  rdeReporting_query_ = rdeReporting_query_ + rdeReporting_browserData_.pop();\n");

    //after 2000 chars or if it is the last element in the stack then create and send the new request
    result.append("  if (rdeReporting_query_.length > 2000 || rdeReporting_browserData_.length == 0) {\n");

    String serverUrl = evalServerUrlExpression(serverUrlExpr, session, request);
    StringBuilder url = new StringBuilder(serverUrl);
    url.append(request.getParameter("rdeAbsolutePrefix")).append("/irepdata/").append(session.getId()).append("/")
        .append("browserdata").append("/");
    // add pixel name
    StringBuilder browserPixelParamValue = new StringBuilder(browserPixelName);
    browserPixelParamValue.append("_");
    // The current time in the pixel name gives each rendered script a different URL, for example
    // "pixel_1700000000000" plus the default extension.
    long timeStampId = System.currentTimeMillis();
    String timeStampIdStr = Long.toString(timeStampId);
    browserPixelParamValue.append(timeStampIdStr);
    browserPixelParamValue.append(defaultReportingPixelExtension);
    url.append(URIHelper.encode(browserPixelParamValue.toString()));
    url.append("?");
    url.append("rdeSite");
    url.append("=");
    url.append(URIHelper.encode(site));
    url.append("&");
    String urlStr = url.toString();
    // Only the fixed part of the URL is built on the server. The browser appends the collected
    // query at run time.
    result.append("    var rdeReporting_url_ = \"").append(escapeJsString(urlStr)).append("\" + rdeReporting_query_;\n");

    // Loading an image with the data url sends the data to the server.
    result.append("    var rdeReporting_tempImage_ = new Image();\n");
    result.append("    rdeReporting_tempImage_.src = rdeReporting_url_;\n");
    result.append("    rdeReporting_query_ = \"\";\n");
    result.append("  }\n");
    result.append("  else {\n");
    result.append("    rdeReporting_query_ = rdeReporting_query_ + \"&\";\n");
    result.append("  }\n");
    result.append("}\n");
  }

  // escapes a value for use inside a double-quoted JavaScript string literal
  private static String escapeJsString(String text) {
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c == 0x2028 || c == 0x2029) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * This method is called when the replacement mode is set to "browser".
   * It returns the String which is used to replace the pattern in the html code.
   * @param session the session object
   * @param request the request object
   * @param patternValue the value of the REPDATA-replacement pattern. This string contains
   * the information of the track mode file-name and the track mode type
   * @return the string, which replaces the pattern
   * @throws DataFormatException if no pixel name can be extracted from the pattern value
   */
  public String handleReplacementModeBrowser(Session session, WebletRequest request, String patternValue) throws DataFormatException {

    String result = "";
    String browserPixelName = getPixelName(patternValue);

    if (browserPixelName == null) {
      throw new DataFormatException();
    }

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);
    ConnectorData connector = connectors.getConnectorForBrowserPixelName(browserPixelName);

    // Without a matching connector that has browser data enabled, the pattern is replaced with an
    // empty string.
    if (connector != null && connector.isBrowserDataEnabled()) {
      String textForReplacement = createJsForReplacement(session, request, browserPixelName);
      if (textForReplacement != null) {
        result = textForReplacement;
      }
    }

    return result;
  }

  /**
   * Returns the name of the image-file when using a pattern-value
   * like REPDATA:pixelName.extension, i.e. the part between the first ':' and the last '.'
   *
   * @param patternValue the pattern value
   * @return pixelName, or null if it cannot be extracted
   */
  private String getPixelName(String patternValue) {

    String result = null;

    // Takes the text between the first ':' and the last '.', so "REPDATA:pixel.gif" gives "pixel"
    // and "a:b.c.gif" gives "b.c". Without ':' the name starts at index 0. Without '.', or with
    // the '.' before the ':', substring throws and null is returned.
    int start = patternValue.indexOf(':');
    int end = patternValue.lastIndexOf('.');
    try {
      result = patternValue.substring(start + 1, end);
    } catch (IndexOutOfBoundsException e) {
      trackLogger.trace("", e);
    }
    return result;
  }

  /**
   * Used to get the default-Start-date, 2006-01-01.
   *
   * @return {@link Calendar}
   */
  public Calendar getTimeTableStartDate() {

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date startDate = null;

    try {
      // Parsed in the default time zone, so the start date is local midnight.
      startDate = dateFormat.parse("2006-01-01");
    } catch (ParseException e) {
      e.printStackTrace(Console.ignore);
    }
    GregorianCalendar result = new GregorianCalendar();
    result.setTime(startDate);

    return result;
  }

  /**
   * This method used to deliver a blind gif.
   * @param resp
   */
  public void deliverBlindGif(HttpServletResponse resp) {
    resp.setContentType("image/gif");
    resp.setContentLength(BLIND_GIF.length);

    long currentDate = System.currentTimeMillis();
    resp.setDateHeader("Date", currentDate);
    resp.setDateHeader("Expires", currentDate);
    resp.setHeader("Pragma", "no-cache");
    OutputStream out = null;
    try {
      out = servletMonitorHelper.getOutputStream(resp);
      out.write(BLIND_GIF);
      out.flush();
    } catch (IOException e) {
      trackLogger.trace("exception while delivering reporting blind gif.gif=", e);
    } finally {
      // closeQuietly also covers the case where obtaining the stream failed and out is still null.
      IOUtils.closeQuietly(out);
    }
  }

  /**
   * This sends browser data to the report servlet.
   * @param connector
   * @param params
   * @param sid
   * @return always false
   */
  public boolean sendBrowserDataToServlet(ConnectorData connector, Map<String, String[]> params, String sid) {
    // Always returns false, including when the data has been queued.
    boolean result = false;

    String servletUrl = connector.getServletUrl();
    if (servletUrl == null || servletUrl.length() == 0) {
      return result;
    }

    // create xml-content for browser data tracking
    String xmlStr = createBrowserDataXml(params);

    StringBuilder query = new StringBuilder("rdeBrowserPixel");
    query.append("=");
    try {
      query.append(URLEncoder.encode(connector.getBrowserPixelName(), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      trackLogger.critical("ReportConnectorHelper.sendBrowserDataToServlet", e);
    }
    query.append("&");
    query.append("rdeSID");
    query.append("=");
    query.append(sid);
    query.append("&");
    query.append("rdeSite");
    query.append("=");

    String[] paramSite = params.get("rdeSite");
    // The site is the first rdeSite value, or an empty string when there is none. It is appended
    // without URL encoding.
    String site = BasicStringTool.isStringArrayEmpty(paramSite) ? "" : paramSite[0];
    query.append(site);

    sendXmlToServlet(connector.getServletUrl(), query.toString(), 3, "rdeBrowserData", xmlStr);

    return result;
  }

  /**
   * This converts the params to an xml-string.
   * Furthermore, there are new params because of the user-agent string. This user-agent string
   * is identified by the parameter-name rdeReporting-userAgent.
   * @param params
   * @return the xml-string
   */
  private String createBrowserDataXml(Map<String, String[]> params) {

    StringBuilder result = new StringBuilder("<browser-data>");
    result.append("\n");

    // The caller's map is modified: the raw user agent is removed, and the values derived from it
    // are added in its place.
    String[] userAgent = params.remove("rdeReporting-userAgent");
    if (!StringUtils.isStringArrayEmpty(userAgent)) {
      BrowserProperties browserData = clientInfoService.getBrowserData(userAgent[0]);
      // Derived values overwrite any entries of the same name that the caller already supplied.
      params.put("rdeReporting-browser", new String[] {browserData.getBrowser()});
      params.put("rdeReporting-version", new String[] {browserData.getBrowserVersion()});
      params.put("rdeReporting-os", new String[] {browserData.getOs()});
      params.put("rdeReporting-osVersion", new String[] {browserData.getOsVersion()});
      params.put("rdeReporting-device", new String[] {browserData.getDevice()});
      for (String key : browserData.getProperties()) {
        String[] value = browserData.getProperties().getParameterValues(key);
        params.put("rdeReporting-" + key, value);
      }
    }

    for (Map.Entry<String, String[]> entry : params.entrySet()) {
      String key = entry.getKey();
      if (key.startsWith("rdeReporting-")) {
        String[] value = entry.getValue();
        // Only the first value of each parameter is written, and entries whose first value is
        // empty are left out.
        if (value != null && value[0].length() != 0) { // send only if data != null and length != 0
          // The element name is the key without its prefix, so "rdeReporting-os" becomes <os>.
          // Keys are not escaped.
          String tagName = key.substring("rdeReporting-".length());
          result.append("<").append(tagName).append(">").append(escapeXml(value[0])).append("</").append(tagName).append(">\n");
        }
      }
    }

    result.append("</browser-data>");
    return result.toString();
  }

  // escapes markup characters of a text node value
  private static String escapeXml(String text) {
    // '&' must be replaced first. Otherwise the ampersands of the entities added afterwards would
    // be escaped again.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Creates a set of tracking modes which are stored in the given string.
   * Multiple tracking mode values has to be concatenated by a semicolon.
   * @param trackMode
   * @return
   */
  public Set<String> createTrackModeValuesSet(String trackMode) {
    Set<String> result = new HashSet<String>();

    if (trackMode != null) {
      // Consecutive ';' characters produce no token, but a blank token trims to "": "a; ;b" gives
      // {"a", "", "b"}. Duplicates collapse into one entry.
      StringTokenizer st = new StringTokenizer(trackMode, ";");
      while (st.hasMoreTokens()) {
        result.add(st.nextToken().trim());
      }
    }

    return result;
  }

  /**
   * Concatenates the track modes of the given set.
   * @param trackModes
   * @return
   */
  public String trackModesToString(Set<String> trackModes) {
    StringBuilder trackModesString = new StringBuilder();

    // The iteration order of a HashSet is unspecified, so the joined string may list the modes in
    // any order.
    Iterator<String> iter = trackModes.iterator();
    while (iter.hasNext()) {
      trackModesString.append(iter.next());
      if (iter.hasNext()) {
        trackModesString.append("; ");
      }
    }

    return trackModesString.toString();
  }

  /**
   * Creates a set from a list of tracking modes and deletes all internal tracking mode
   * from the set. The resulted tracking modes are returned as string.
   * @param trackModes
   * @return
   */
  public String getSemanticTrackModeString(String trackModes) {

    Set<String> trackModeSet = createTrackModeValuesSet(trackModes);
    trackModeSet.removeAll(INTERNAL_TRACK_MODES);
    String result = trackModesToString(trackModeSet);

    return result;
  }

  @SuppressWarnings("javadoc")
  public void addRequestDataListener(Observer o) {
    sendRequestDataListener.addObserver(o);
  }

  @SuppressWarnings("javadoc")
  public void deleteRequestDataListener(Observer o) {
    sendRequestDataListener.deleteObserver(o);
  }

  @SuppressWarnings("javadoc")
  public void deleteRequestDataListeners() {
    sendRequestDataListener.deleteObservers();
  }

  /**
   * Gives back the acknowledge pixel URL for the use from the
   * reporting ReportServlet.
   *
   * @param session the session object
   * @param request the request object
   * @param patternValue  the value of the pattern.
   * @return the acknowledge pixel URL, or an empty string if no connector uses the pixel name
   * @throws DataFormatException if no pixel name can be extracted from the pattern value
   */
  public String handleReplaceModeAcknowledge(Session session, WebletRequest request, String patternValue) throws DataFormatException {

    String result = "";

    String acknowledgePixel = getPixelName(patternValue);
    if (acknowledgePixel == null) {
      trackLogger.debug("failed: no given acknowledge pixel name ");
      throw new DataFormatException();
    }

    ReportConnectors connectors = dataStore.get(ReportConnectors.class);
    ConnectorData connectorData = connectors.getConnectorForAcknowledgePixelName(acknowledgePixel);
    if (connectorData != null) {

      StringBuilder sb = new StringBuilder();
      String serverUrl = evalServerUrlExpression(connectorData.getServerUrl(), session, request);

      // Builds server + rdeAbsolutePrefix +
      // "/irepdata/<sid>/acknowledge/<pixel><ext>?rdeRequestNo=<n>&rdeSite=<site>".
      sb.append(serverUrl).append(request.getParameter("rdeAbsolutePrefix")).append("/").append("irepdata")
          .append("/").append(session.getId()).append("/").append("acknowledge").append("/")
          .append(acknowledgePixel).append(defaultReportingPixelExtension).append('?').append(
              "rdeRequestNo").append("=");
      // The request number comes from the ReportDataCollector stored on the current thread, so one
      // must already be registered there.
      ReportDataCollector dataCollector =
          (ReportDataCollector) ThreadCenter.getThreadInfo().getParameter(ReportDataCollector.class);
      sb.append(dataCollector.getRequestNoAsString()).append("&");

      //add site-parameter
      sb.append("rdeSite").append("=").append(URIHelper.encode(connectorData.getSite()));

      result = sb.toString();

    } else {

      trackLogger.info(
          "an image name for reporting acknowledge is used that is not found in active reporting connectors image name={}",
          acknowledgePixel);
    }

    return result;
  }

  /**
   * Creates and returns a reporting data collector.
   *
   * @param projectId the project id
   * @param activeConnectors the active connectors
   * @return a {@link ReportDataCollector}
   */
  public ReportDataCollector createReportDataCollector(String projectId, Set<String> activeConnectors) {

    ReportDataCollector result = new ReportDataCollector(projectId, activeConnectors);

    ReportConnectors reportConnectors = dataStore.get(ReportConnectors.class);
    if (reportConnectors.isReportOptionEnabled(projectId, "content-category")) {
      result.setReportContentCategory(true);
    }

    return result;
  }

  /**
   * Creates a requestId for the use with the ReportServlet.
   *
   * @param sid sessionId
   * @param requestNo number of request within a session
   * @return requestId like 06cc55b14a4b467479062d4102865d78:050
   */
  private String buildReportDataId(String sid, int requestNo) {
    StringBuilder sb = new StringBuilder(sid).append(':');
    // Pads the request number to at least three digits: 5 gives "sid:005", 50 gives "sid:050", and
    // 1234 stays "sid:1234".
    if (requestNo < 10) {
      sb.append("00");
    } else if (requestNo < 100) {
      sb.append("0");
    }
    sb.append(requestNo);

    return sb.toString();
  }

  /**
   * Puts the given calendars as parameters into the given iolet-request.
   * The parameter names are the same as sent from the UI.
   * @param calendarStart the start date for the report
   * @param calendarEnd the end date for the report
   * @param ioletRequest the request object
   */
  public void putStartAndEndDateIntoIoletRequest(Calendar calendarStart, Calendar calendarEnd,
      IoletRequest ioletRequest) {

    String startYear = Integer.toString(calendarStart.get(Calendar.YEAR));
    // Calendar.MONTH is zero-based, so January is sent as "0". The day and hour are sent as they
    // are.
    String startMonth = Integer.toString(calendarStart.get(Calendar.MONTH));
    String startDay = Integer.toString(calendarStart.get(Calendar.DAY_OF_MONTH));
    String startHour = Integer.toString(calendarStart.get(Calendar.HOUR_OF_DAY));
    String endYear = Integer.toString(calendarEnd.get(Calendar.YEAR));
    String endMonth = Integer.toString(calendarEnd.get(Calendar.MONTH));
    String endDay = Integer.toString(calendarEnd.get(Calendar.DAY_OF_MONTH));
    String endHour = Integer.toString(calendarEnd.get(Calendar.HOUR_OF_DAY));

    ioletRequest.setParameter("start_year", startYear);
    ioletRequest.setParameter("start_month", startMonth);
    ioletRequest.setParameter("start_day", startDay);
    ioletRequest.setParameter("start_hour", startHour);
    ioletRequest.setParameter("end_year", endYear);
    ioletRequest.setParameter("end_month", endMonth);
    ioletRequest.setParameter("end_day", endDay);
    ioletRequest.setParameter("end_hour", endHour);
  }

  @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class RequestDataXmlObservable extends Observable {

    // Overridden so the enclosing class can mark the observable as changed.
    @Override
    protected synchronized void setChanged() {
      // Observable.setChanged is protected. Redeclaring it here lets the enclosing class call it,
      // and notifyObservers does nothing unless the changed flag is set.
      super.setChanged();
    }
  }

  @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
  private static class SingletonHolder {
    /**
     * Holder idiom: the JVM creates the instance when getInstance first touches this class, and
     * class initialisation runs once even under concurrent calls. That same moment fills BLIND_GIF
     * through the constructor.
     */
    static ReportConnectorHelper instance = new ReportConnectorHelper();
  }

  private static DSIOServletMonitorHelper servletMonitorHelper;

  private static DBDataStore dataStore;

  private static ReportingService reportingService;

  private static ClientInfoService clientInfoService;

  private static String defaultReportingPixelExtension = "";
}
