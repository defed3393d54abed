/*
 * Wraps a remote SOAP validation service for CMS content. It offers two operations: checking one
 * content item, and listing the available rule sets. newInstance reads the connection settings,
 * and init(CoaContent, Locale) binds the content that check and checkCondition read. check and
 * getRuleSets each set the operation and envelopePart fields before calling the inherited execute.
 * preParse and fillWSRequest depend on those fields, so each call overwrites the state the
 * previous one left. check maps the report elements in the reply into leveled messages.
 */
package de.elvotec.xmaps.apiutil.validation.content;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentData;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.validation.CoaValidationConstants;
import de.elvotec.api.validation.CoaValidationResult;
import de.elvotec.api.validation.CoaValidationServiceResult;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.WebServiceRequestImpl;
import de.elvotec.idea.bb.client.WebletSessionPool;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.util.SessionHelper;
import de.elvotec.xmaps.apiutil.validation.CoaValidationResultImpl;
import de.elvotec.xmaps.apiutil.validation.WebServiceCallService;
import de.elvotec.xmaps.dynament.XmlWebServiceDynaMent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RevisionInfo(name="$Name: 11.0.0.329_201201102318 $", revision="$Revision: 1.9 $")
public class WCMValidationService extends WebServiceCallService implements ContentValidator {

  private static final String ENVELOPE_PART_HTML = "<check xsi:type=\"xsd:anyType\" xmlns=\"http://imergo.com/ns/2006/imergoWS\">" +
          "     <content>[#param:content#].toCDATA()</content>" +
          "     <url>[#param:url#http://www.cms-vendor.example#]</url>" +
          "     <contentType>[#param:contentType#text/html#]</contentType>" +
          "     <encoding>[#param:encoding#UTF-8#]</encoding>" +
          "     <ruleSet>[#param:ruleSet#wcag1.0_AAA#]</ruleSet>" +
          "  </check>";
  private static final String ENVELOPE_PART_XML = "<check xsi:type=\"xsd:anyType\" xmlns=\"http://imergo.com/ns/2006/imergoWS\">" +
          "     <content>[#param:content#]</content>" +
          "     <url>[#param:url#http://www.cms-vendor.example#]</url>" +
          "     <contentType>[#param:contentType#text/html#]</contentType>" +
          "     <encoding>[#param:encoding#UTF-8#]</encoding>" +
          "     <ruleSet>[#param:ruleSet#wcag1.0_AAA#]</ruleSet>" +
          "  </check>";
  /**
   * Body for the rule set query; the language is fixed to en, matching the parameter set in
   * fillWSRequest.
   */
  private static final String ENVELOPE_PART_RULESETS = "<imergo:getRuleSets xmlns:imergo=\"http://imergo.com/ns/2006/imergoWS\">\n" +
          "  <imergo:language>en</imergo:language>\n" +
          "</imergo:getRuleSets>";

  /**
   * Defaults come from configure; the ruleSet, encoding and url values are sent as request
   * parameters on every check.
   */
  private String ruleSet;
  private String contentText;
  private String contentType;
  private String encoding;
  private String url;
  /**
   * Replacement SOAP body that preParse splices in; it is set by check or getRuleSets just before
   * execute.
   */
  private String envelopePart;
  private CoaContent content;
  private Locale locale;
  /**
   * Selects which parameter set fillWSRequest writes.
   */
  private Operation operation;

  private enum Operation {
    CHECK,
    GETRULESET

  }

  /**
   * Configuration runs before the base init, so the WSDL URL and timeout are already set when the
   * base class is initialised.
   */
  public static WCMValidationService newInstance(final CoaSession session, final ParameterHandler parameterHandler) {
    WCMValidationService result = new WCMValidationService();
    result.configure(parameterHandler);
    result.init(session, "Web Compliance Manager");
    return result;
  }

  /**
   * Replaces everything between the body tags with envelopePart, so
   * "<soapenv:Body>x</soapenv:Body>" becomes "<soapenv:Body>" + envelopePart + "</soapenv:Body>".
   * Without an opening tag the envelope is returned unchanged. When an opening tag is present, a
   * closing tag must follow it, since otherwise endPos is -1 and substring throws.
   */
  public String preParse(final String envelope) {
    String result = envelope;

    int index = envelope.indexOf("<soapenv:Body>");
    if (index > -1) {
      index += "<soapenv:Body>".length();
      int endPos = envelope.indexOf("</soapenv:Body>", index);
      result = envelope.substring(0, index) + envelopePart + envelope.substring(endPos);
    }
    return result;
  }

  /**
   * CHECK sends the five fields captured by check and configure; any other operation sends only
   * the language.
   */
  public void fillWSRequest(final WebServiceRequestImpl wsrequest) {

    if (operation == Operation.CHECK) {
      wsrequest.setParameter("content", new XmlWebServiceDynaMent.DynamentStringParam(contentText));
      wsrequest.setParameter("contentType", new XmlWebServiceDynaMent.DynamentStringParam(contentType));
      wsrequest.setParameter("encoding", new XmlWebServiceDynaMent.DynamentStringParam(encoding));
      wsrequest.setParameter("ruleSet", new XmlWebServiceDynaMent.DynamentStringParam(ruleSet));
      wsrequest.setParameter("url", new XmlWebServiceDynaMent.DynamentStringParam(url));

    }
    else { // GETRULESET
      wsrequest.setParameter("language", new XmlWebServiceDynaMent.DynamentStringParam("en"));
    }
  }

  /**
   * On a failed call the list holds one message string instead of rule set ids, so callers cannot
   * tell the two apart by type. A reply with no matching nodes gives an empty list.
   */
  public List<String> getRuleSets(final CoaSession session) {

    List<String> result = new ArrayList<String>();
    this.operation = Operation.GETRULESET;
    setOperationName("getRuleSets");
    this.envelopePart = ENVELOPE_PART_RULESETS;
    // The pooled session is handed back in the finally block, even when execute throws.
    IoletSession ioletSession = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
    try {
      Element wsResult = execute(ioletSession);

      if (wsResult == null) {
        result.add("WebService call failed.");
      }
      else {
        LSXPath xpath = LSXPathFactory.newXPath();
        NodeList nodeList = xpath.evaluateNodeSet("/soapenv:Envelope/soapenv:Body/rulesets/ruleset/@id", wsResult);

        if (nodeList != null) {
          for (int i = 0; i < nodeList.getLength(); i++) {
            Attr attr = (Attr)nodeList.item(i);
            result.add(attr.getValue());
          }
        }
      }
    }
    finally {
      SessionHelper.returnIoletSession(ioletSession);
    }

    return result;
  }

  /**
   * Outcome rules: when no content data exists for the locale, the result is NOT_CHECKED with no
   * messages. A failed call also gives NOT_CHECKED, plus one FATAL message. Any reply at all gives
   * ACCEPTED, whatever errors the reports list.
   */
  public CoaValidationResult check(final CoaSession session) {
    this.operation = Operation.CHECK;
    setOperationName("check");
    CoaValidationConstants.ValidationResultType result = CoaValidationConstants.ValidationResultType.NOT_CHECKED;
    List<CoaValidationServiceResult> list = new ArrayList<CoaValidationServiceResult>();

    CoaContentData data = content.getCoaContentData(locale, "none", false);

    if (data != null) {
      contentText = data.getText();
      contentType = "text/html";

      // Content types 0 and 1 use the XML template and text/xml; every other type keeps the HTML
      // template and text/html.
      switch (content.getContentType()) {
        case 0:
        case 1:
          envelopePart = ENVELOPE_PART_XML;
          contentType = "text/xml";
          break;
        default:
          envelopePart = ENVELOPE_PART_HTML;
          break;
      }
      IoletSession ioletSession = SessionHelper.getIoletSession(WebletSessionPool.WebletSessionPoolType.IDEA);
      try {
        Element wsResult = execute(ioletSession);

        if (wsResult == null) {
          list.add(new CoaValidationServiceResult("Web Compliance Manager", CoaValidationServiceResult.Level.FATAL, "", 0, 0, "WebService call failed.", null));
        }
        else {
          // The reports are read from the document element under the SOAP body, in the fixed order
          // validation, CSS and rule check; each one appends to the same list.
          String reportsPath = "soapenv:Body.document";

          Element reports = DOMHelper.getChildElementByPath(wsResult, reportsPath);
          if (reports != null) {
            Element validationReport = DOMHelper.getChildElementByName(reports, "validationReport");
            handleReport(validationReport, list);
            Element cssCheckReport = DOMHelper.getChildElementByName(reports, "cssCheckReport");
            handleReport(cssCheckReport, list);
            Element ruleCheckReport = DOMHelper.getChildElementByName(reports, "ruleCheckReport");
            handleReport(ruleCheckReport, list);
          }
          result = CoaValidationConstants.ValidationResultType.ACCEPTED;
        }
      }
      finally {
        SessionHelper.returnIoletSession(ioletSession);
      }
    }
    return new CoaValidationResultImpl(result, list);
  }

  /**
   * Appends messages in the order fatal errors, errors, warnings, infos, so the list is grouped by
   * level within each report.
   */
  private void handleReport(final Element report, final List<CoaValidationServiceResult> message) {
    List<Element> fatalErros = DOMHelper.getChildElementsByName(report, "fatalError");
    handleItems(fatalErros, CoaValidationServiceResult.Level.FATAL, message);
    List<Element> errors = DOMHelper.getChildElementsByName(report, "error");
    handleItems(errors, CoaValidationServiceResult.Level.ERROR, message);
    List<Element> warnings = DOMHelper.getChildElementsByName(report, "warning");
    handleItems(warnings, CoaValidationServiceResult.Level.WARNING, message);
    List<Element> infos = DOMHelper.getChildElementsByName(report, "info");
    handleItems(infos, CoaValidationServiceResult.Level.INFO, message);
  }

  private void handleItems(final List<Element> items, final CoaValidationServiceResult.Level level, final List<CoaValidationServiceResult> messages){
    for (Element element : items) {
      String id = element.getAttribute("checkPoints");
      int column = BasicStringTool.toInt(element.getAttribute("columnNumber"), 0);
      int line = BasicStringTool.toInt(element.getAttribute("lineNumber"), 0);
      Element messageElement = DOMHelper.getChildElementByName(element, "messageStr");
      String text = "";
      if (messageElement != null) {
        text = DOMHelper.getTextValuesFromElement(messageElement, false);
      }
      CoaValidationServiceResult contentMessage = new CoaValidationServiceResult("Web Compliance Manager", level, id, column, line, text, element);
      messages.add(contentMessage);
    }
  }

  /**
   * Hard-coded defaults are set first and then overridden by non-empty parameters. wcm_wc_url sets
   * both the WSDL URL and the request url. wcm_url is read afterwards and replaces only the
   * request url, so the two can differ. A null handler keeps every default.
   */
  private void configure(final ParameterHandler configuration) {
    this.url = "http://localhost:8080/imergo-1.2-ws/services/ImergoService?wsdl";
    setWsdlUrl(url);
    setOperationName("check");
    ruleSet = "blacklist";
    encoding = "utf-8";

    int timeout = 30;

    if (configuration != null) {
      String value = configuration.getParameter("wcm_wc_url");
      if (!BasicStringTool.isEmptyString(value)) {
        setWsdlUrl(value);
        this.url = value;
      }
      value = configuration.getParameter("wcm_rule");
      if (!BasicStringTool.isEmptyString(value)) {
        this.ruleSet = value;
      }
      value = configuration.getParameter("wcm_url");
      if (!BasicStringTool.isEmptyString(value)) {
        this.url = value;
      }
      value = configuration.getParameter("wcm_wc_timout");
      if (!BasicStringTool.isEmptyString(value)) {
        // A non-numeric timeout value falls back to 30.
        timeout = BasicStringTool.toInt(value, 30);
      }
    }
    setTimeout(timeout);
  }

  /**
   * Only content type 2 is excluded from validation; init must have bound the content first.
   */
  public boolean checkCondition() {
    boolean result = true;
    if (content.getContentType() == 2) {
      result = false;
    }
    return result;
  }

  public void init(final CoaContent coaContent, final Locale locale) {
    this.content = coaContent;
    this.locale = locale;
  }

  public CoaContent getCoaContent() {
    return content;
  }
}
