/*
 * Renders dialog data back into a content XML document from text templates named in the dialog
 * configuration. createXml fills the dyn-dialog-elem's contentTemplate with a context that the
 * extension builds from the dialog root. It renders the element's item template once per ordered
 * child of the dialog root and puts the joined results in place of the dialogElements placeholder.
 * The string is then parsed into a DOM. When the WebModuleData under "webModuleData" in the
 * caller's context uses an instance context, condition and context markup is added at the top of
 * the document and around each module action item.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Generates the qualified AXF content from dialog data
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DialogDataToContent extends AbstractDialogBuilder {
    private static final Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    /**
     * Builds the placeholder map for each template rendering, first for the whole dialog and then
     * for each item.
     */
    private final DialogDataToContentExtension dialogToContentExt;
    /**
     * Resolves template names from the configuration into template text.
     */
    private final Templates templates;

    /**
     * Creates an object to generate the qualified AXF content from dialog data
     *
     * @param dialogConfigXml    the dialog configuration
     * @param dialogToContentExt The extension for the creating of the template context for a specific action
     * @param templates          the templates used to generate the content
     */
    public DialogDataToContent(Document dialogConfigXml,
                               DialogDataToContentExtension dialogToContentExt,
                               Templates templates) {
        super(dialogConfigXml);
        this.dialogToContentExt = dialogToContentExt;
        this.templates = templates;
    }

    /**
     * Converts the row data to axf
     */
    protected Document updateContent(Session session, Attribute dialogRootAttr,
                                     Document oldContent, Map context, String dialogName,
                                     String commentTemplateName, String contentTemplateName) {
        Document result;

        // Only context, dialogRootAttr, dialogName and contentTemplateName shape the result;
        // session, oldContent and commentTemplateName are not passed on. Returns null when parsing
        // or context handling throws.
        result = createXml(context, dialogRootAttr, dialogName,
                contentTemplateName);
        return result;
    }

    private Document createXml(Map context, Attribute dialogRootAttr,
                               String dialogName, String contentTemplateName) {
        // The outer context is built from the whole dialog root under contentTemplateName; fst is
        // true on this and every later call.
        Map templateContext = dialogToContentExt.createTemplateContext(
                contentTemplateName, dialogRootAttr, context, true);
        // The template name comes from the contentTemplate attribute of the matching
        // dyn-dialog-elem; string() gives an empty string when it is absent.
        String xpath = "string(/dialog-config/dyn-dialog-elem[@name=\""
                + dialogName + "\"]/@contentTemplate)";
        String templateName = XPathHelper.evalString(getDialogConfigXml()
                .getDocumentElement(), xpath);
        String template = templates.getTemplate(templateName);
        String content = WebComponentHelper.getInstance().replacePlaceholders(
                template, templateContext);
        // The template attribute of the same element names the per-item template, which is
        // rendered once for every child.
        xpath = "string(/dialog-config/dyn-dialog-elem[@name=\""
                + dialogName + "\"]/@template)";
        templateName = XPathHelper.evalString(getDialogConfigXml()
                .getDocumentElement(), xpath);
        template = templates.getTemplate(templateName);

        StringBuilder dialogElements = new StringBuilder();
        // Children are rendered in the order getOrderedChildren returns them, e.g. item-0 before
        // item-1.
        Attribute[] actionAttr = WebComponentHelper.getInstance()
                .getOrderedChildren(dialogRootAttr);
        for (Attribute itemAttr : actionAttr) {
            // Each item gets its own context, which replaces the outer one in templateContext.
            templateContext = dialogToContentExt.createTemplateContext(templateName, itemAttr, context, true);
            String dialogElementStr = WebComponentHelper.getInstance().replacePlaceholders(template, templateContext);
            // Only the "webModuleAction" template gets the per-action context markup.
            if ("webModuleAction".equals(templateName)) {
                dialogElementStr = handleContextDmOfActions(context, templateContext, dialogElementStr);
            }
            dialogElements.append(dialogElementStr);
            dialogElements.append("\n");
        }
        // All rendered items, each followed by a newline, replace the dialogElements placeholder
        // in the outer content.
        content = BasicStringTool.replace(content, "[#rdeComponent:dialogElements#]", dialogElements.toString());

        Document result = null;

        try {
            StringReader reader = new StringReader(content);

            DocumentBuilderFactory docBuilderFactory = DOMHelper.getBuilderFactory().newInstance(false, false);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // Parses the filled template text; malformed markup throws here and is caught below,
            // leaving result null.
            result = docBuilder.parse(new InputSource(reader));

            // Runs inside the try, so a failure here also ends in a logged message and a null
            // result.
            handleContextDM(result, context);
        } catch (Exception e) {
            web_componentsLogger.info("Cannot create the XML tree from dialog data "
                    + "dialogName={}", new Object[]{dialogName});
            web_componentsLogger.info(
                    "Exception while getting an XML parser", e, new Object[0]);
        }
        return result;
    }

    /**
     * Adds nothing unless the module uses an instance context. The added condition element
     * contains one constraint and one transfer context, and is placed before the document
     * element's first child.
     */
    private void handleContextDM(Document result, Map<String, Object> context) {
        Element controllerElem = result.getDocumentElement();
        WebModuleData moduleData = (WebModuleData) context.get("webModuleData");

        if (moduleData.getUseInstanceContext()) {
            Element attributeModeConditionElem = DOMHelper.createElementNS(result,
                    "rde-dm:attribute");
            // Mode "condition" together with the constraint below restricts the enclosed context
            // element to matching requests.
            attributeModeConditionElem.setAttribute(
                    "mode",
                    "condition");
            // create constraint element
            String constraint = "request:rdweco.instance EQ request:"
                    + moduleData.getCurrentInstanceParameterName()
                    + " OR request:rdweco.action.instance EQ \"\"";
            // With an instance parameter named "inst", the constraint reads
            // request:rdweco.instance EQ request:inst OR request:rdweco.action.instance EQ "".
            Element constraintElement = DOMHelper.createElementNS(result, "rde-dm:constraint");
            constraintElement.appendChild(result.createTextNode(constraint));
            attributeModeConditionElem.appendChild(constraintElement);
            // create context element
            Element contextDmModeTransferElem = DOMHelper.createElementNS(result,
                    "rde-dm:context");
            // Mode "transfer" lists the parameters that are transferred for the instance.
            contextDmModeTransferElem.setAttribute(
                    "mode",
                    "transfer");
            for (InstanceContextParameter param : moduleData.getContextParametersToTransfer()) {
                Element attributeElem = result.createElement("attribute");
                // The source is written as the lowercased enum text.
                attributeElem.setAttribute("source", StringUtils
                        .toLowerCase(param.getSource().toString()));
                // A NAME parameter is written as a name attribute and an INCLUDE parameter as an
                // include attribute, both with the parameter name.
                switch (param.getType()) {
                    case NAME:
                        attributeElem.setAttribute("name",
                                param.getName());
                        break;
                    case INCLUDE:
                        attributeElem.setAttribute("include",
                                param.getName());
                        break;
                }
                contextDmModeTransferElem.appendChild(attributeElem);
            }
            attributeModeConditionElem.appendChild(contextDmModeTransferElem);
            // Inserting before the first child puts the condition ahead of all template content;
            // on an empty element, insertBefore with a null reference appends.
            controllerElem.insertBefore(attributeModeConditionElem, controllerElem.getFirstChild());
        }

        String s = DOMHelper.prettyPrint(controllerElem);
        s.length();
    }

    /**
     * Returns the item markup unchanged unless instance context is used. Otherwise, the action
     * found under the actionName placeholder key decides whether commit markup goes before the
     * item's condition element or after the whole item.
     */
    private String handleContextDmOfActions(Map<String, Object> context, Map<String, Object> templateContext,
                                            String dialogElementStr) {
        String result = dialogElementStr;
        WebModuleData moduleData = (WebModuleData) context.get("webModuleData");
        if (moduleData.getUseInstanceContext()) {
            String actionName = (String) templateContext
                    .get("[#rdeComponent:actionName#]");
            // Actions are looked up by the action name the item's template context carries.
            WebModuleData.ModuleAction action = (WebModuleData.ModuleAction) moduleData.getActions().get(actionName);
            switch (action.getCommitBehaviour()) {
                case PRE_ACTION:
                    String actionContextDmStr = createActionContextDmStr(moduleData, action);
                    //add directly before rde-dm:attribute
                    int index = dialogElementStr.indexOf("<rde-dm:attribute");
                    // PRE_ACTION splits the markup at the first "<rde-dm:attribute":
                    // "<a><rde-dm:attribute…" becomes "<a>" + commit markup +
                    // "<rde-dm:attribute…".
                    result = dialogElementStr.substring(0, index) + actionContextDmStr + dialogElementStr.substring(index);
                    break;
                case POST_ACTION:
                    //only when no action stylesheet is configured
                    String template = (String) templateContext
                            .get("[#rdeComponent:actionStylesheet#]");
                    // POST_ACTION appends the commit markup after the item only when no action
                    // stylesheet is set; otherwise the markup stays unchanged.
                    if (BasicStringTool.isEmptyString(template)) {
                        actionContextDmStr = createActionContextDmStr(moduleData, action);
                        //append after the dialog element
                        result = dialogElementStr + actionContextDmStr;
                    }
                    break;
                // Any other commit behaviour leaves the item markup unchanged.
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Returns an empty string when the action has no parameters to commit, so callers insert
     * nothing.
     */
    private String createActionContextDmStr(WebModuleData moduleData, WebModuleData.ModuleAction action) {
        StringBuilder result = new StringBuilder();
        List<InstanceContextParameter> params = action.getContextParametersToCommit();
        if (!params.isEmpty()) {
            // Same condition and constraint as handleContextDM, written as text, with mode
            // "commit" instead of "transfer".
            result.append("<rde-dm:attribute mode=\"condition\">");
            result.append("<rde-dm:constraint>");
            result.append("request:rdweco.instance EQ request:")
                    .append(moduleData.getCurrentInstanceParameterName())
                    .append(" OR request:rdweco.action.instance EQ \"\"");
            result.append("</rde-dm:constraint>");
            result.append("<rde-dm:context mode=\"commit\">");
            for (InstanceContextParameter param : action.getContextParametersToCommit()) {
                result.append("<attribute ");
                switch (param.getType()) {
                    case NAME:
                        result.append("name=\"");
                        break;
                    case INCLUDE:
                        result.append("include=\"");
                        break;
                }
                // A NAME parameter "title" gives <attribute name="title" source="…"/>, with the
                // source as lowercased enum text.
                result.append(param.getName()).append("\" ");
                result.append("source=\"")
                        .append(StringUtils
                                .toLowerCase(param.getSource().toString())).append("\"");
                result.append("/>");
            }
            result.append("</rde-dm:context>");
            result.append("</rde-dm:attribute>");
        }
        return result.toString();
    }
}
