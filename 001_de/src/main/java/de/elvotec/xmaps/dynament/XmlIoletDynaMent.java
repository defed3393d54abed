/*
 * Runs a named iolet for an rde-dm:iolet element and turns its response into a DOM element for the
 * live document. doProcess resolves the iolet by alias and builds an IoletRequest from several
 * sources: the element's attributes, the page's request parameters, session and context data, and
 * nested rde-rd:parameter children. It hands the request to the processing context, then converts
 * the response. addRequestParameters and mergeParametersIntoIoletRequest copy page parameters,
 * handleParameters adds element-defined ones without overwriting, and buildMethod derives a method
 * name when none is given. A failed call or an unusable response is reported through
 * XmlDynamentHelper and produces a null result.
 */
package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.iolet.support.NodeSerializer;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.xpath.LSNodeList;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class supports the handling of the iolet-DynaMent. The iolet-DynaMent is used to execute iolets.
 * Iolets return business objects, messages or XML documents.
 * <p>
 * Example iolet-DynaMENT:<br>
 * <pre>
 * &lt;rde-dm:iolet name="AdapterIolet"&gt;
 *   &lt;rde-rd:parameters&gt;
 *     &lt;rde-rd:parameter name="title"&gt;RDE&lt;/rde-rd:parameter&gt;
 *   &lt;/rde-rd:parameters&gt;
 * &lt;/rde-dm:iolet&gt;
 * </pre>
 */
@RevisionInfo(revision = "$Revision: 67691 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlIoletDynaMent extends XmlDynaMent {


  /** The Constant caching time */
  public static final int CACHINGTIME_DEFAULT = 0;
  /** The Constant DM_IOLET */
  public static final String DM_IOLET = "rde-dm:iolet";
  /** The Constant ATTR_ACTION */
  public static final String ATTR_ACTION = "action";
  /** The Constant ATTR_SUBJECT */
  public static final String ATTR_SUBJECT = "subject";
  /** The Constant ATTR_RESPONSE_PREFIX */
  public static final String ATTR_RESPONSE_PREFIX = "response-prefix";
  /** DynaMent attributes specific to element rde-dm:iolet */
  public static final String[][] dmPrivateAttributes = { { "name", "no", "yes", "", "" }, { "method", "no", "yes", "", "" }, { "action", "no", "yes", "", "" }, { "subject", "no", "yes", "", "" }, { "value", "no", "yes", "", "" }, { "response-prefix", "no", "yes", "", "" }, };

  /**
   * Used to log caught exceptions at info level, both for a failed iolet call and for a single
   * response parameter that could not be copied.
   */
  private final static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

  public XmlIoletDynaMent() {
    // Registers this element's attribute table, merged with the standard DynaMent attributes, as
    // the attributes this DynaMent accepts.
    setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(dmPrivateAttributes));
  }

  /**
   * @return DynamentType
   */
  @Override
  public DynaMentConstants.DynamentType getType() {
    return DynaMentConstants.DynamentType.IOLET;

  }


  /**
   * Handles a dynament, building the dynament and return it to add it to the dom-tree of the live-server.
   *
   * @param context
   *          data for the dynament
   * @return the built dynament
   */
  @Override
  public Element doProcess(XmlDynaMentProcessingContext context) {
    Element result = null;

    // An empty name reports error -302 and stops before any iolet lookup, so nothing is executed
    // or cached for a nameless element.
    String name = getProcessedAttribute(context, "name", null);
    if (name.length() == 0) {
      XmlDynamentHelper.reportError(this, context, -302);
      return null;
    }

    XmlDynamentHelper.noteComplexity(getType(), name, 1);
    BaseIolet iolet = IoletCache.getIoletFromAlias(name);
    // When the alias yields no iolet, existIolet decides which error is reported: -10599 if an
    // iolet of that name exists, otherwise -2 with a pointer to the log file.
    if (iolet == null) {
      if (IoletCache.existIolet(name)) {
        XmlDynamentHelper.reportError(this, context, -10599);
      } else {
        XmlDynamentHelper.reportError(this, context, -2, "Error", "can not load/access iolet with alias '" + name + "' - see logfile for details");
      }
      return null;
    }

    // The context's document owns every element built below and is what a parameter with
    // reference="current" passes to the iolet.
    Document document = getDocument(context);

    String action = getProcessedAttribute(context, ATTR_ACTION, null);
    String method = getProcessedAttribute(context, "method", null);
    String subject = getProcessedAttribute(context, ATTR_SUBJECT, null);
    String value = getProcessedAttribute(context, "value", null);
    String projectId = getProcessedAttribute(context, "project", null);

    // The caching time is evaluated with a default of 0 for this element.
    XmlDynamentHelper.handleAttributeCachingtime(this, context, "Iolet-DynaMent", CACHINGTIME_DEFAULT);

    IoletRequestImpl request = new IoletRequestImpl();
    request.setIolet(name);

    // An explicit method attribute wins; otherwise the name is derived from action and subject,
    // e.g. action "SHOW" and subject "user list" give "ShowUserList".
    if (method != null && method.length() > 0) {
      request.setMethod(method);
    } else {
      request.setMethod(buildMethod(action, subject));
    }
    request.setValue(value);
    // PROJECT_ID is set only for a non-empty project attribute, so an absent project leaves the
    // parameter unset rather than empty.
    if (projectId.length() > 0) {
      request.setParameter("PROJECT_ID", projectId);
    }

    // ADD REQUEST PARAMETERS TO REQUEST OBJECT
    ParameterHandler parameters = context.getData().getRequestParameters();
    // Page request parameters are copied before the session id, the rel id, the values and the
    // rde-rd:parameter children. Because handleParameters never overwrites an existing name, a
    // page parameter takes precedence over an element parameter of the same name.
    if (parameters != null) {
      this.addRequestParameters(request, parameters);
    }
    request.setParameter("rdeSessionID", context.getBaseSession().getId());
    request.setParameter("rdeRequestRelId", (Serializable) context.getValue("rdeRequestRelId"));
    request.setContextParameter(context.getData().getContextParameter());

    // SET VALUES
    XmlDynamentHelper.setRequestValues(this, context, request, "", false);

    // SET PARAMETERS
    handleParameters(context, request);

    try {
      // The response is cast to IoletResponseImpl; any exception from the call or the cast lands
      // in the catch below, which reports it and returns null.
      IoletResponseImpl response = (IoletResponseImpl) context.handleRequest(request);
      if (response.getDocumentRequestProtocol() != null) {
        // The attribute dependency is labelled "iolet/method" before its protocol is merged into
        // the document's protocol, so the merged entry shows which call produced it.
        if (response.getAttributeDependency() != null) {
          response.getAttributeDependency().setOriginComment(request.getIolet() + "/" + request.getMethod());
        }
        context.forceDocumentRequestProtocol().mergeDocumentRequestProtocol(response.getDocumentRequestProtocol());
      }

      // A Message response is reported as error -10501 and leaves the result null. In that case
      // the request's context parameters are not taken over and no response parameters are copied.
      if (IoletUtils.isMessage(response)) {
        Message msg = (Message) response.getValue();
        dynament_processingLogger.trace("XmlIoletDynaMent Message = {}", new Object[] { msg.getText() });
        XmlDynamentHelper.reportError(this, context, -10501, "Error", "The iolet returned a message: '" + msg.getText());
      } else {
        // take over the context parameters of the request
        context.getData().setContextParameter(request.getContextParameter());

        // GET PARAMETERS FROM RESPONSE
        String responsePrefix = getProcessedAttribute(context, ATTR_RESPONSE_PREFIX, null);
        // With a non-empty response-prefix, each response parameter is written back as a request
        // parameter under prefix plus key, e.g. prefix "io_" and key "count" give "io_count". A
        // write dependency is also recorded in the document request protocol.
        if (!BasicStringTool.isEmptyString(responsePrefix)) {
          for (Enumeration<String> keys = response.getParameterKeysEnumeration(); keys.hasMoreElements();) {
            String key = keys.nextElement();
            Serializable parameter = response.getParameter(key);

            try {
              // A null parameter makes toString throw; the inner catch logs it, skips that key and
              // continues with the next one.
              String parameterString = parameter.toString();
              NameBean nameBean = new NameBean(AttributeConstants.Source.REQUEST, responsePrefix + key);

              // write DEP
              WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
              writeAttributeDependency.setNameBean(nameBean);
              writeAttributeDependency.setOperation(18);
              writeAttributeDependency.setValue(parameterString);
              context.forceDocumentRequestProtocol().addAttributeDependency(writeAttributeDependency, " (ioletDM-responseParameters)");

              // write request parameter
              context.getData().getRequestParameters().setParameter(responsePrefix + key, parameterString);

            } catch (Exception e) {
              logLogger.info("", e);
            }
          }
        }

        // A Document is unwrapped to its root element. The root is then rebuilt as a new element
        // of the live document with the same name, attributes and children, and entity references
        // are resolved against the source node.
        if (IoletUtils.isNode(response)) {
          Node node = IoletUtils.getNodeValue(response);
          if (node.getNodeType() == Node.DOCUMENT_NODE) {
            node = ((Document) node).getDocumentElement();
          }

          dynament_processingLogger.trace("XmlIoletDynaMent {}", new Object[] { DOMHelper.toString(node) });

          if (node != null) {
            result = DOMHelper.createElementNS(document, node.getNodeName());
            XmlDynamentHelper.copyAttributes(node, result);
            DOMHelper.appendChildren(result, node.getChildNodes());
            DOMHelper.resolveEntityReferences(result, node);
          }
        } else {
          Object obj = response.getValue();
          if (obj instanceof String) {
            // A String marked with RDE_XML_TEXT = TRUE is parsed and run through the DynaMent
            // processor itself, and its root element becomes the result.
            Boolean toBeParsed = (Boolean) response.getParameter("RDE_XML_TEXT");
            String str = (String) obj;
            dynament_processingLogger.trace("XmlIoletDynaMent {}XmlText:{}", new Object[] { str, toBeParsed });

            if (Boolean.TRUE.equals(toBeParsed)) {
              Document doc = XmlDocumentStringHandler.createDocument(str);
              XmlDynamentProcessor.process(context, doc);

              result = doc.getDocumentElement();
            } else {
              // Any other String is wrapped as CDATA, with illegal XML characters escaped, inside
              // a "notag" element, and "notag" is set as the default of the tag attribute.
              this.setAttributeDefaultValue(context, "tag", "notag");
              result = document.createElement("notag");
              result.appendChild(document.createCDATASection(BasicStringTool.escapeIllegalXmlChars(str)));
            }
          } else {
            // Responses that are neither a node nor a String are rejected with -10511, naming
            // their class or "null".
            XmlDynamentHelper.reportError(this, context, -10511, "Error", "The iolet returned no XML node: '" + (obj == null ? "null" : obj.getClass().getName()) + "'.");
          }
        }
      }
    } catch (Exception ex) {
      // Any failure during the call or the response handling is logged, reported on the element
      // and yields no element.
      logLogger.info("", ex);
      XmlDynamentHelper.reportError(this, context, ex, "");
      result = null;
    }

    return result;
  }

  /**
   * Adds the request parameters.
   *
   * @param ioletRequest
   * @param parameters
   * @return the iolet request
   */
  private IoletRequest addRequestParameters(IoletRequest ioletRequest, ParameterHandler parameters) {

    // Each parameter name with a non-empty value array is merged into the request. An exception
    // stops the loop, but the request keeps whatever was merged so far and is still returned.
    try {
      if (parameters != null) {
        for (Iterator<String> iterator = parameters.iterator(); iterator.hasNext();) {
          String name = iterator.next();
          String[] values = parameters.getParameterValues(name);
          if (!BasicStringTool.isStringArrayEmpty(values)) {
            ioletRequest = this.mergeParametersIntoIoletRequest(ioletRequest, name, values);
          }
        }
      }
    } catch (Exception transformEx) {
      dynament_processingLogger.error("transforming Request-Parameters into IoletRequest failed", transformEx);
    }
    return ioletRequest;
  }

  /**
   * Handle parameters.
   *
   * @param context
   *          the context
   * @param request
   *          the iolet request
   */
  private void handleParameters(XmlDynaMentProcessingContext context, IoletRequest request) {
    // search for parameters
    Element parameters = DOMHelper.getChildElementByNamespaceName(context.getDynamentElement(), "http://www.elvotec.de/2000/rde/rd", "parameters");
    // Only rde-rd:parameters and rde-rd:parameter children in the rd namespace are considered;
    // without a parameters child nothing is added.
    if (parameters != null) {
      // search for parameter
      List<Element> children = DOMHelper.getChildElementsByNamespaceName(parameters, "http://www.elvotec.de/2000/rde/rd", "parameter");
      // Problems with a single parameter are reported with INFO severity and codes 10101 to 10104,
      // and processing continues with the next child. The codes cover an empty name, an unknown
      // reference, an unknown type and a name that already exists.
      for (int i = 0; i < children.size(); i++) {
        Element child = children.get(i);

        // get name attribute
        String name = XmlDynamentHelper.replaceAttributeVariable(this, context, true, child.getAttribute("name"));
        // check name attribute value
        if (BasicStringTool.isEmptyString(name)) {
          // name attribute missing
          XmlDynamentHelper.reportError(this, context, 10101, "INFO", "rde-rd:parameter: attribute 'name' missing");
        } else {
          // check if name attribute parameter does not exist
          if (request.getParameter(name) == null) {
            // get type attribute
            String type = XmlDynamentHelper.replaceAttributeVariable(this, context, true, child.getAttribute("type"));
            // check type attribute value
            if (BasicStringTool.isEmptyString(type) || "string".equals(type)) {
              // handle 'string' type
              String value = XmlDynamentHelper.replaceAttributeVariable(this, context, true, DOMHelper.getTextValuesFromElement(child, false));
              // A missing type or "string" takes the element's text with variables replaced as a
              // plain string value.
              request.setParameter(name, value);
            } else if ("xml".equals(type)) {
              // handle 'xml' type
              // get reference attribute
              String reference = XmlDynamentHelper.replaceAttributeVariable(this, context, true, child.getAttribute("reference"));
              // check if reference attribute not set
              if (BasicStringTool.isEmptyString(reference)) {
                // use content as parameter value
                LSNodeList nodeList = LSNodeList.decorate(child.getChildNodes());
                // An xml parameter without a reference passes its own child nodes, wrapped as an
                // LSNodeList.
                request.setParameter(name, nodeList);
              } else {
                // check if reference points to the current document
                if ("current".equals(reference)) {
                  // use current document
                  request.setParameter(name, (Serializable) NodeSerializer.decorateSerializable(this.getDocument(context)));
                } else {
                  // get associated rde id
                  RdeIdData rdeIdData = context.getReferenceList(reference);
                  // check if rdeIdData exists
                  if (rdeIdData == null) {
                    // rel-id unknown
                    XmlDynamentHelper.reportError(this, context, 10102, "INFO", "rde-rd:parameter: unknown rel-id='" + reference + "', attribute name='" + name + "' ");
                  } else {
                    // add rdeIdData to document request protocol
                    context.forceDocumentRequestProtocol().addAttributeDependency(rdeIdData.getAttributeDependency(), "rde-id:" + reference);
                    // create LSNodeSet
                    LSNodeList nodeList = new LSNodeList(rdeIdData.getNodes());
                    // For a known rel-id, its attribute dependency is recorded in the document
                    // request protocol before its nodes are passed, so the page's protocol
                    // reflects the referenced data.
                    request.setParameter(name, nodeList);
                  }
                }
              }
            } else {
              // unknown type attribute value
              XmlDynamentHelper.reportError(this, context, 10103, "INFO", "rde-rd:parameter: unknown type='" + type + "', attribute name='" + name + "' ");
            }
          } else {
            // name attribute exists, never overwrite parameters
            XmlDynamentHelper.reportError(this, context, 10104, "INFO", "rde-rd:parameter: can not overwrite attribute name='" + name + "' ");
          }
        }
      }
    }
  }

  /**
   * Merge request-parameter values into iolet-request.
   *
   * @param request
   *          the iolet-request
   * @param parameterName
   *          the parameter name
   * @param addValues
   *          the add values
   * @return the iolet-request
   */
  private IoletRequest mergeParametersIntoIoletRequest(IoletRequest request, String parameterName, String[] addValues) {

    // A new name stores a single value as a String and several values as a String array.
    Object existingValues = request.getParameter(parameterName);
    if (existingValues == null) {
      if (addValues.length == 1) {
        request.setParameter(parameterName, addValues[0]);
      } else {
        request.setParameter(parameterName, addValues);
      }
    } else {
      String[] mergedValues;
      // An existing value is kept in front of the added ones, e.g. existing "a" plus {"b","c"}
      // gives {"a","b","c"}.
      if (existingValues instanceof String) {
        final int addValuesLen = addValues.length;
        mergedValues = new String[1 + addValuesLen];
        mergedValues[0] = (String) existingValues;
        System.arraycopy(addValues, 0, mergedValues, 1, addValuesLen);
      } else {
        // Any existing value that is not a String is cast to a String array; another type throws
        // ClassCastException, which addRequestParameters catches and logs.
        final int exValuesLen = ((String[]) existingValues).length;
        final int addValuesLen = addValues.length;
        mergedValues = new String[exValuesLen + addValuesLen];
        System.arraycopy(existingValues, 0, mergedValues, 0, exValuesLen);
        System.arraycopy(addValues, 0, mergedValues, exValuesLen, addValuesLen);
      }
      request.setParameter(parameterName, mergedValues);
    }

    return request;
  }

  /**
   * Builds the method from action and subject attributes.
   *
   * @param action
   * @param subject
   * @return the built method name
   */
  private String buildMethod(String action, String subject) {
    // Only actions longer than one character are recased, e.g. "SHOW" becomes "Show"; a
    // one-character action keeps its case.
    if (action != null && action.length() > 1) {
      action = StringUtils.toUpperCase(action.substring(0, 1)) + StringUtils.toLowerCase(action.substring(1));
    }
    // A null action becomes "Exec", but an empty action stays empty, so action "" and subject
    // "list" give just "List".
    if (action == null) {
      action = "Exec";
    }
    StringBuilder result = new StringBuilder(action);
    // An empty subject appends "Default", so no action and no subject give "ExecDefault".
    if (StringUtils.isEmptyString(subject)) {
      result.append("Default");
    } else {
      // The subject is split on spaces and each token is appended with its first character
      // upper-case and the rest lower-case, e.g. "USER data" gives "UserData".
      StringTokenizer st = new StringTokenizer(subject, " ");
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        char firstChar = Character.toUpperCase(token.charAt(0));
        result.append(firstChar);
        for (int i = 1; i < token.length(); i++)
          result.append(Character.toLowerCase(token.charAt(i)));
      }
    }
    return result.toString();
  }

}
