/*
 * Runs a Python script for the <rde-dm:script> dynament and turns its return value into one
 * wrapper element. doProcess handles the caching-time attribute; processPython then resolves
 * project and content from the name attribute, optionally builds a request-parameter table for the
 * script, and sends an ExecutePythonScript iolet request through the context. A null return value
 * becomes an ERROR element plus a reported error or warning. Otherwise, in readwrite mode,
 * parameters changed by the script are written back, and the value is wrapped according to
 * include-mode. createWebletRequest and handleRequestParametersReadWriteFlag both receive the same
 * attribute value so they agree on the mode.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletRequestFactory;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.xmlsupport.XmlDocumentStringHandler;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>&lt;rde-dm:script&gt;</code> DynaMent implementation.
 * <pre>
 * &lt;rde-dm:script name="projectName:contentname"&gt;
 * &lt;/rde-dm:script&gt;
 * </pre>
 */
@RevisionInfo(revision = "$Revision: 61763 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlScriptDynaMent
        extends XmlDynaMent {

    /**
     * The logger instance.
     */
    private static Logger logLogger = LoggerFactory
            .getLogger(LoggerConstants.LOG);

    /**
     * The DynaMent name.
     */
    public final static String DM_SCRIPT = "rde-dm:script";

    /**
     * The DynaMent attributes.
     */
    public static final String[][] dmPrivateAttributes = new String[][]{
            {"name", "no", "yes", "", ""}, {"content", "no", "yes", "", ""},
            {"include-mode", "no", "yes", "", "cdata"}, {"item-tag",
            "no", "yes", "", "notag"}};


    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.SCRIPT;
    }

    /**
     * Creates a new instance.
     */
    public XmlScriptDynaMent() {
        super();
        setDynamentAttributes(XmlDynamentHelper
                .mergeDynamentAttributesWithStandard(dmPrivateAttributes));
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext pContext) {
        Element result = null;

        // Caching time is handled before the script runs, under the label Script-DynaMent;
        // complexity is then noted once with an empty mode.
        XmlDynamentHelper.handleAttributeCachingtime(this, pContext,
                "Script-DynaMent", -1);

        XmlDynamentHelper.noteComplexity(getType(), "", 1);

        // python
        result = processPython(pContext);

        return result;
    }

    /**
     * Processes a python call.
     *
     * @param pContext The processing context.
     * @return The generated element.
     */
    private Element processPython(XmlDynaMentProcessingContext pContext) {
        Element result = null;

        // determine scriptname
        ProjectContentDivider prjCntId = XmlDynamentHelper.extractProjectAndContent(this,
                pContext, "name", true);

        // A non-zero error code from resolving the name attribute means no usable project or
        // content, so null is returned before any request is built.
        if (prjCntId.getErrorCode() != 0) {
            return result;
        }
        String name = prjCntId.getContentId();

        // handle inline script
        String content = getProcessedAttribute(pContext, "content", null);

        // script-requestparams selects none, readonly or readwrite; with the default none the
        // script receives a null weblet request.
        String requestParamsAttr = getProcessedAttribute(pContext, "script-requestparams",
                "none");
        DSWebletRequest webletRequest = createWebletRequest(
                pContext.getData().getRequestParameters(), requestParamsAttr);

        // An empty content id is turned into null so the iolet request carries no script name
        // rather than an empty one.
        if (name != null && name.length() == 0) {
            name = null;
        }

        Document document = getDocument(pContext);

        // set the default value of the tag attribute
        setAttributeDefaultValue(pContext, "tag", "notag");

        // execute the python script
        IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.ISCRIPT,
                "ExecutePythonScript", name);
        request.setParameter("prjid", prjCntId.getProjectId());
        request.setParameter("content", content);

        request.setParameter("paramWebletRequest", webletRequest);
        request.setParameter("dynamentprocessingdata", pContext.getData());

        // manage iscript attributes
        XmlDynamentHelper.setRequestValues(this, pContext, request, "python_", true);

        // handle request
        IoletResponse response = pContext.handleRequest(request);

        Serializable responseValue = response.getValue();
        // do we have a result?
        if (responseValue == null) {
            int errCode = -11511;
            Object error = response.getParameter("pythonError");
            String errorStr = "Script '" + name + "': ";
            String errLevel = "Error";
            if (error == null) {
                errorStr += "The script didn't return a result.";
                // we ave a warning here
                errCode = 11401;
                errLevel = "Warn";
            } else if (error instanceof String) {
                errorStr += (String) error;
            } else if (error instanceof Message) {
                errorStr += ((Message) error).getText();
            } else {
                errorStr += error.toString();
            }
            // The message is embedded as an escaped XML comment inside an ERROR element, so it
            // appears in the output without becoming page text, and it is also reported through
            // the helper.
            result = document.createElement("ERROR");
            result.appendChild(document.createComment(BasicStringTool
                    .escapeIllegalXmlChars(errorStr)));
            // report the error
            XmlDynamentHelper.reportError(this, pContext, errCode, errLevel, errorStr);
        } else {
            // The weblet request is taken back from the response, so the copy-back below works on
            // the table the script ended with.
            webletRequest = (DSWebletRequest) response
                    .getParameter("paramWebletRequest");

            // copy the parameters back to the requestparameters after they were
            // handled via the script
            handleRequestParametersReadWriteFlag(pContext.getData()
                    .getRequestParameters(), webletRequest, requestParamsAttr);

            String resultText = responseValue.toString();

            String includeModeDefault = "cdata";
            // A DOM node result defaults to include-mode xml and has no string form yet; any other
            // value is used through toString().
            if (responseValue instanceof Node) {
                includeModeDefault = "xml";
                resultText = null;
            }

            String includeModeText = getProcessedAttribute(pContext,
                    "include-mode", includeModeDefault);
            // include mode for insertion of the result.
            int includeMode = DynaMentConstants.INLCUDE_MODE_LIST
                    .indexOf(includeModeText);
            if (includeMode == -1) {
                includeMode = 2;
            }
            // resultText stays null only when the value is a Node and the mode text is exactly
            // xml; for every other mode a Node is serialized to a string first.
            if (!"xml".equals(includeModeText) && resultText == null) {
                resultText = DOMHelper.toString((Node) responseValue);
            }

            // depending on the include mode
            // generate the child objects.
            switch (includeMode) {
                case 3:
                    // if the value isn't a string
                    if (resultText == null) {
                        // A Node result is imported deeply into the target document; a Document
                        // node is replaced by its root element first, since DOM importNode does
                        // not accept whole documents.
                        result = document.createElement("MODEXML");
                        Node node = (Node) responseValue;
                        if (node.getNodeType() == Node.DOCUMENT_NODE) {
                            node = ((Document) node).getDocumentElement();
                        }
                        Node twin = document.importNode(node, true);
                        result.appendChild(twin);

                        DOMHelper.resolveEntityReferences(result, node);
                        break;
                    }
                    // otherwise process the string value
                    // if XML parsing of the result string
                    // is successful, embed the content.
                    // Otherwise, include the content as text.
                    Document parseDoc = null;
                    // A string result is tried as XML; parse failures are only logged at info
                    // level and fall through to the text handling below.
                    try {
                        parseDoc = XmlDocumentStringHandler.createDocument(resultText);
                    } catch (Exception e) {
                        // simply log the message - don't stop
                        logLogger.info("", e);
                    }
                    if (parseDoc != null) {
                        result = document.createElement("MODEXML");

                        Element child = (Element) document.importNode(parseDoc
                                .getDocumentElement(), true);
                        // no rde elements as scripts results
                        DOMHelper.removeRdeNamespaces(child);
                        result.appendChild(child);
                        break;
                    }
                    // warn the user on the wrong result
                    XmlDynamentHelper.reportError(this, pContext,
                            11111,
                            "Warn", "Result is not a valid xml. use include-mode=mixed");
                    // get the item tag name
                    String itemTag = getProcessedAttribute(pContext,
                            "item-tag", "notag");

                    // After warning 11111 the escaped text goes into MODEXML, directly or, when
                    // item-tag is not notag, inside an element of that name; item-tag="row", for
                    // example, gives MODEXML, then row, then the text.
                    result = document.createElement("MODEXML");
                    if (!itemTag.equals("notag")) {
                        Element resultItem = DOMHelper.createElementNS(document, itemTag);
                        resultItem.appendChild(document.createTextNode(BasicStringTool
                                .escapeIllegalXmlChars(resultText)));
                        result.appendChild(resultItem);
                    } else {
                        result.appendChild(document.createTextNode(BasicStringTool
                                .escapeIllegalXmlChars(resultText)));
                    }
                    break;
                case 1:
                    // Cases 1 and 0 differ only in the wrapper name, MIXED or TEXT; both add the
                    // escaped text as a plain text node.
                    result = document.createElement("MIXED");
                    result.appendChild(document.createTextNode(BasicStringTool
                            .escapeIllegalXmlChars(resultText)));
                    break;
                case 0:
                    result = document.createElement("TEXT");
                    result.appendChild(document.createTextNode(BasicStringTool
                            .escapeIllegalXmlChars(resultText)));
                    break;
                default:
                    // The default, also reached by unknown mode texts, wraps the escaped text in a
                    // CDATA section instead of a text node.
                    result = document.createElement("CDATA");
                    result.appendChild(document.createCDATASection(BasicStringTool
                            .escapeIllegalXmlChars(resultText)));
                    break;
            }
        }

        return result;
    }


    /**
     * Creates an instance of the {@link DSWebletRequest} if requested.
     *
     * @param pParameters       The dynament request parameters.
     * @param pRequestParamsAttr The current attribute value.
     * @return The new created instance.
     */
    private DSWebletRequest createWebletRequest(ParameterHandler pParameters,
                                                String pRequestParamsAttr) {
        DSWebletRequest result = null;
        // No weblet request is built when there are no request parameters or the attribute is
        // none; the script then receives null.
        if (pParameters != null
                && !"none".equals(pRequestParamsAttr)) {
            result = DSWebletRequestFactory.newInstance();
            // readonly gives the script a new map holding copies of the value arrays, so edits
            // made by the script don't reach the live parameters.
            if ("readonly".equals(pRequestParamsAttr)) {
                Map<String, String[]> scriptParameters = new HashMap<String, String[]>();
                Iterator<Map.Entry<String, String[]>> iter = pParameters.getParameters()
                        .entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String[]> entry = iter.next();
                    scriptParameters
                            .put(entry.getKey(), BasicStringTool.copy(entry.getValue()));
                }

                result.setParameterTable(scriptParameters);
            } else if ("readwrite".equals(pRequestParamsAttr)) {
                 // readwrite hands over the live parameter map itself, so the script works
                 // directly on the dynament's own parameters.
                 result.setParameterTable(pParameters.getParameters());
            } else {
                // Any other value still returns a new weblet request, but without a parameter
                // table, and only writes a trace log entry.
                dynament_processingLogger.trace("Unknown value of attribute 'request-parameters'" +
                        "value={}",pRequestParamsAttr);
            }
        }
        return result;
    }

    /**
     * Handles the read/write flag of the <code>request-parameters</code>
     * attribute.
     *
     * @param pRequestParameters  The dynament's request parameter.
     * @param pWebletRequest      The weblet request, from the dynament's perspective
     * @param pRequestParamsAttr The curerent attribute value.
     */
    private void handleRequestParametersReadWriteFlag(
            ParameterHandler pRequestParameters,
            DSWebletRequest pWebletRequest, String pRequestParamsAttr) {
        // Acts only for readwrite with both objects present; under readonly and none the script's
        // parameter changes are discarded.
        if ("readwrite".equals(pRequestParamsAttr)
                && pRequestParameters != null && pWebletRequest != null) {
            Map paramsAfterScriptProcessing = pWebletRequest.getParameterTable();
            if (paramsAfterScriptProcessing != null) {
                Iterator iter = paramsAfterScriptProcessing.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    String newParamKey = (String) entry.getKey();
                    String newParamValue[] = (String[]) entry.getValue();
                    // Each key is written back only when its value array differs, by
                    // Arrays.equals, from the current one; keys that the script's table no longer
                    // holds are left as they are.
                    if (!Arrays.equals(newParamValue, pRequestParameters
                            .getParameterValues(newParamKey))) {
                        pRequestParameters.setParameter(newParamKey, newParamValue);
                    }
                }
            }
        }
        // else, nothing to do.
    }
}
