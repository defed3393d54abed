package de.elvotec.xmaps.content.webcomponent.plugin;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.URIHelper;
import de.elvotec.idea.bb.div.BuildProperties;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebForm;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormMultilineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormWindow;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This is a helper class for handling the element placeholder values.
 */
@RevisionInfo(revision = "$Revision: 68750 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CMSElementHelper implements Serializable {

    /**
     * Logger.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The language, that is used in the cms.
     */
    private String cmsLanguage;

    /**
     * The value of the placeholder, that is edited / created in the cms
     */
    private String placeholder;

    /**
     * The url of the callback, where the cms will return to
     */
    private String cmsReturnURL;

    /**
     * The pageguid is a concat of several guids that are passed
     * by the cms.
     * They are used to identify the current page in the cms
     */
    private String pageGuid;

    /**
     * Creates a new helper.
     * @param request the request given by the cms
     */
    public CMSElementHelper(DSWebletRequest request) {
        // All request values are copied into fields here. The request itself is not kept, so later
        // changes to it are not seen.
        init(request);
    }

    /**
     * Init the helper with the values of the request, given by the cms
     * 
     * @param request the request given by the cms
     */
    private void init(DSWebletRequest request) {
        cmsLanguage = request.getParameter("language");
        cmsReturnURL = request.getParameter("callbackurl");

        // Missing parts become empty strings, but both separators are always present. Example:
        // only pageguid "A" gives "A--".
        pageGuid = StringUtils.defaultIfEmpty(request.getParameter("pageguid"), "") + "-" + //
                StringUtils.defaultIfEmpty(request.getParameter("projectguid"), "") + "-" + //
                StringUtils.defaultIfEmpty(request.getParameter("languagevariantid"), "");

        String plh = request.getParameter("placeholder");
        // An absent, empty or "init" parameter leaves the placeholder null, which parsePlaceholder
        // treats as "no placeholder".
        if (plh != null && plh.length() > 0 && !"init".equals(plh)) {
            try {
                // Every Java platform must support UTF-8, so this catch is not expected to run. If
                // it does, the placeholder stays null and the error is only logged.
                placeholder = URIHelper.decode(plh, "UTF-8");
            } catch (UnsupportedEncodingException uexc) {
                logLogger.info("", uexc);
            }
        }
    }

    /**
     * Parses the placeholder string and returns a xml document representation of the placeholder.
     * 
     * @return placeholder document
     * @throws InvalidElementXMLException 
     */
    public Document parsePlaceholder() throws InvalidElementXMLException {
        // Returns null, not an exception, when no placeholder was sent.
        Document doc = null;
        if (getPlaceHolder() != null) {
            DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, true);
            // Namespace awareness keeps the namespace of the placeholder root element written by
            // createXML.
            factory.setNamespaceAware(true);
            // The placeholder comes from the request, so no DTDs or entities are resolved
            try {
                // This feature name is parser-specific. When the parser rejects it, entity
                // expansion is switched off instead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                factory.setExpandEntityReferences(false);
            }

            try {
                DocumentBuilder builder = factory.newDocumentBuilder();
                // The decoded string is re-encoded as UTF-8 for the parser. Configuration, parse
                // and I/O failures all surface as the same InvalidElementXMLException with the
                // cause attached.
                doc = builder.parse(DSIOMonitorUtils.newInputStream(getPlaceHolder().getBytes("UTF-8")));
            } catch (ParserConfigurationException e) {
                throw new InvalidElementXMLException("No valid element xml given.", e);
            } catch (SAXException e) {
                throw new InvalidElementXMLException("No valid element xml given.", e);
            } catch (IOException e) {
                throw new InvalidElementXMLException("No valid element xml given.", e);
            }
        }
        return doc;
    }

    /**
     * Get the xml placeholder string, given by the cms.
     * @return the placeholder string
     */
    public String getPlaceHolder() {
        return placeholder;
    }

    /**
     * The current language in the cms, when the request was send
     * @return the language
     */
    public String getCmsLanguage() {
        return cmsLanguage;
    }

    /**
     * The url to call, when the element editing is finished.
     * @return the url
     */
    public String getCmsReturnURL() {
        return cmsReturnURL;
    }

    /**
     * The guid of the current page in the cms.
     * Consists of a combination of
     * pageguid-projectguid-languagevariantid
     * @return the page guid
     */
    public String getPageGuid() {
        return pageGuid;
    }

    /**
     * Creates a xml document that can be passed to the cms as place holder.
     * 
     * @param session the current session, where you can find the user data!
     * @param doc The document to add the items into
     * @param encoding the encoding, that is used for the xml document
     * @param readyForPublication Boolean
     * @param contextName Tells the name/id of the object in the cms that belongs to the element  
     * @param publishNode the node that is added to the publish part
     * @param pluginConfigNode the node that is added to the plugin configuration
     * @return string document
     */
    public static String createXML(WebletSession session, Document doc, String encoding, boolean readyForPublication,
            String contextName, Node publishNode, Node pluginConfigNode) {
        List<Node> publish = new ArrayList<Node>();
        // Wraps the single nodes into one-element lists so both overloads build the same
        // structure.
        publish.add(publishNode);

        List<Node> pluginConfigs = new ArrayList<Node>();
        pluginConfigs.add(pluginConfigNode);

        return createXML(session, doc, encoding, readyForPublication, contextName, publish, pluginConfigs);
    }

    /**
     * Create a new placeholder xml document and returns the result as string.
     * 
     * @param session the current session, where you can find the user data!
     * @param doc The document to add the items into
     * @param encoding the encoding, that is used for the xml document
     * @param readyForPublication a boolean value, that tells if the element 
     *          is ready or not ready for being published.
     * @param contextName the source object name/identifier   
     * @param publish the nodes that are added to the publish part (may be null)
     * @param pluginConfigs the nodes that are added to the plugin configuration (may be null)
     * @return placeholder xml as string
     */
    public static String createXML(WebletSession session, Document doc, String encoding, boolean readyForPublication,
            String contextName, List<Node> publish, List<Node> pluginConfigs) {

        String xmlVersion = "1.0";
        String xml = "";
        // Only the root is created in the namespace; children are created without one. The
        // explicit xmlns attribute makes the default namespace appear in the serialized text.
        Element root = doc.createElementNS("http://www.elvotec.de", "placeholder");
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns", "http://www.elvotec.de");
        root.setAttribute("version", xmlVersion);
        DOMHelper.addRdeNamespaces(root);

        // A DOM document can hold only one document element, so the passed document must not have
        // a root yet.
        doc.appendChild(root);

        Element response = doc.createElement("response");
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "publication-enabled",
                Boolean.toString(readyForPublication)));
        // The session must carry user data with a user, because the login is read without null
        // checks.
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "rdeSessionID", session.getId()));
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "rdeLogin", session
                .getSessionUserData().getUser().getLogin()));
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "rdeVersion", "Version "
                + BuildProperties.getVersion()));
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "xmlVersion", xmlVersion));
        response.appendChild(WebComponentPluginHelper.createParameterElement(doc, "xmlCreatorVersion",
                "$Revision: 68914 $"));
        root.appendChild(response);

        Element preview = doc.createElement("preview");
        // CDATA keeps the preview markup from being parsed as child elements of the placeholder.
        CDATASection cdata = doc.createCDATASection(createPreviewContent(contextName, encoding));
        preview.appendChild(cdata);
        root.appendChild(preview);

        Element generate = doc.createElement("publish");
        // A null or empty list still leaves an empty publish element in the output.
        if (publish != null && !publish.isEmpty()) {
            // The publish list can contain more than one plugin.
            Iterator<Node> iter = publish.iterator();
            while (iter.hasNext()) {
                // appendChild moves each node into the tree, so the nodes must belong to the same
                // document.
                generate.appendChild(iter.next());
            }
        }

        root.appendChild(generate);

        Element config = doc.createElement("config");

        root.appendChild(config);

        // plugin-config is always nested inside config, even when no plugin configurations are
        // given.
        Element pluginConfig = doc.createElement("plugin-config");
        config.appendChild(pluginConfig);

        if (pluginConfigs != null && !pluginConfigs.isEmpty()) {
            Iterator<Node> iter = pluginConfigs.iterator();
            while (iter.hasNext()) {
                pluginConfig.appendChild(iter.next());
            }
        }

        // The encoding passed in is used both for the preview content and for serializing the
        // whole document.
        xml = DOMHelper.prettyPrint(doc, encoding);
        return xml;
    }

    /**
     * Creates the preview part of the xml placeholder.
     * 
     * @param elementName the source object name/identifier
     * @param encoding the encoding, that is used for the xml document
     * @return the preview part
     */
    private static String createPreviewContent(String elementName, String encoding) {
        StringBuilder buf = new StringBuilder();
        buf.append("<div class=\"liveserver-element\" element-name=\"").append(elementName).append("\">")//
                .append("</div>");

        return WebComponentPluginHelper.encode(buf.toString(), encoding);
    }

    /**
     * Creates a script that is used to return to the cms.
     * @param encoding The encoding of the page
     * @param returnURL The url of the cms
     * @param placeholder The xml document of the placeholder
     * @return The result script
     */
    public static String getScript(String encoding, String returnURL, String placeholder) {
        // The page submits the form automatically on load, posting the placeholder back to the CMS
        // and replacing the top window.
        StringBuilder script = new StringBuilder();
        script.append("<HTML>");
        script.append("<HEAD>");
        // Expires -1 keeps the browser from serving this page from cache.
        script.append("<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
        script.append("<META HTTP-EQUIV=\"content-type\" CONTENT=\"text/html; charset=").append(encoding).append("\">");
        script.append("</HEAD>");
        script.append("<BODY onload=\"document.cmsForm.submit();\">");
        // The URL and the placeholder are HTML-escaped because they are written into attribute
        // values.
        script.append("<form name=\"cmsForm\" id=\"cmsForm\" action=\"").append(StringEscapeUtils.escapeHtml(returnURL))
                .append("\" method=\"post\" target=\"_top\">");
        // Without a placeholder the form posts no placeholder field at all.
        if (placeholder != null) {
            script.append("<INPUT type=hidden name=\"placeholder\" value=\"")
                    .append(StringEscapeUtils.escapeHtml(placeholder)).append("\">");
        }
        script.append("</FORM>");
        script.append("</BODY>");
        script.append("</HTML>");

        return script.toString();
    }

    /**
     * Creates an external message in the web-form of given type and content.
     * <p>May be useful if a process-outcome or error message should be displayed to the user.</p>
     * 
     * @param session the current session, where you can find the user data
     * @param form the current form, in which the message should be included
     * @param msg the message to show
     * @param type 0 = info, 1 = warning, 2 = error, 3 = question
     * @param closeWindow true if the window should be closed
     * @param parameters array containing the parameters.
     */
    public static void createExterneMessage_1(WebletSession session, WebForm form, String msg, int type,
            boolean closeWindow, String[][] parameters) {
        CisResourceBundle rsrc = session.getResourceBundle();
        String typeInfo = null;
        String iconName = null;
        // Types 1 to 3 select warning, error and question. Every other value, including 0, is
        // shown as information.
        switch (type) {
            case 1:
                typeInfo = rsrc.get("strMsgWarning");
                iconName = "image.icon.warning";
                break;
            case 2:
                typeInfo = rsrc.get("strMsgError");
                iconName = "image.icon.error";
                break;
            case 3:
                typeInfo = rsrc.get("strMsgQuestion");
                iconName = "image.icon.question";
                break;
            default:
                typeInfo = rsrc.get("strMsgInformation");
                iconName = "image.icon.info";
        }

        WebFormWindow window = form.createWindow(typeInfo);
        window.setSizeAndPercent(false);
        // The message window is always shown in the CMS frameset type.
        form.setFramesetType(WebFormConstants.FrameSetType.CMS);

        WebFormTable mainTable = window.createTableInPanel();
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setBGColor("#DBDBDB");

        WebFormTable desctopTable = new WebFormTable(session);
        desctopTable.setID("desctopTable");
        desctopTable.setCellPadding(0);
        desctopTable.setCellSpacing(0);

        WebFormTable table = new WebFormTable(session);
        desctopTable.createAndAppendCell(table).setVAlign(0);

        WebFormTableCell cell = mainTable.createAndAppendCell(desctopTable);
        cell.setVAlign(0);
        // Icon Image:
        table.createAndAppendCell(new WebFormImage(session, iconName, null, true), null);

        table.createAndAppendCell(msg, null);
        // jetzt + neue Zeile im Tabelle
        table.appendRow();

        // ------------ Buttons --------------

        if (closeWindow) {
            // With closeWindow a single finish button closes the top window on the client, and the
            // given parameters are not used.
            WebFormAction action = new WebFormAction(session, "close", "btClose", rsrc.get("butFinish"),
                    new String[][] { { "finish", "true" } }, rsrc.get("butClose"));
            action.setEventHandler("onClick", "top.window.close();");
            form.addToRightActions(action);
        } else {
            // A question gets Yes and No with the same parameters, an error gets Cancel, and all
            // other types get Back.
            if (type == 3) {
                // ist Frage -> zeige Ja und Nein
                form.addToRightActions(new WebFormAction(session, "ok", "btConfirmmsg", rsrc.get("btnYes"), parameters,
                        rsrc.get("btnYes")));
                form.addToRightActions(new WebFormAction(session, "no", "btNegatemsg", rsrc.get("btnNo"), parameters,
                        rsrc.get("btnNo")));
            } else if (type == 2) {
                form.addToRightActions(new WebFormAction(session, "cancel", "btCancelmsg", rsrc.get("btnCancel"),
                        parameters, rsrc.get("btnCancel")));
            } else {
                form.addToRightActions(new WebFormAction(session, "back", "btCancelmsg", rsrc.get("btnBack"),
                        parameters, rsrc.get("btnBack")));
            }
        }

    }

    /**
     * Creates an external message in the web-form of given type and content.
     * 
     * @param session the current session, where you can find the user data!
     * @param form the current form, in which the message should be included
     * @param msg the message to show
     * @param type 0 = info, 1 = warning, 2 = error, 3 = question
     * @param closeWindow true if the window should be closed
     * @param parameters Array containing the parameters of the actions.
     */
    public static void createExterneMessage(WebletSession session, WebForm form, String msg, int type,
            boolean closeWindow, String[][] parameters) {
        CisResourceBundle rsrc = session.getResourceBundle();
        String typeInfo = null;
        String iconName = null;

        // Same type mapping as createExterneMessage_1, but here the buttons are placed inside the
        // message box instead of the form's right actions.
        switch (type) {
            case 1:
                typeInfo = rsrc.get("strMsgWarning");
                iconName = "image.icon.warning";
                break;
            case 2:
                typeInfo = rsrc.get("strMsgError");
                iconName = "image.icon.error";
                break;
            case 3:
                typeInfo = rsrc.get("strMsgQuestion");
                iconName = "image.icon.question";
                break;
            default:
                typeInfo = rsrc.get("strMsgInformation");
                iconName = "image.icon.info";
        }

        WebFormWindow window = form.createWindow(typeInfo);
        window.setSizeAndPercent(false);
        form.setFramesetType(WebFormConstants.FrameSetType.CMS);

        WebFormTable boxTable = window.createTableInPanel();
        boxTable.appendRow();
        boxTable.setCellPadding(0);
        boxTable.setCellSpacing(1);

        WebFormTable messageTable = new WebFormTable(session);
        boxTable.createAndAppendCell(messageTable);
        boxTable.appendRow();
        messageTable.setCellPadding(0);
        messageTable.setCellSpacing(5);
        messageTable.setBorder(0);
        messageTable.setWidthInPercent(100);
        messageTable.setBGColor("#FFFFFF");

        WebFormTable innerTable = new WebFormTable(session);
        WebFormTableCell cell1 = messageTable.createAndAppendCell(innerTable);
        cell1.setVAlign(0);
        
        innerTable.setCellPadding(0);
        innerTable.setCellSpacing(5);
        innerTable.setBorder(0);
        innerTable.setWidthInPercent(100);
        innerTable.setCssClass("boxBorder2");
        innerTable.setBGColor("#F1F1F1");

        // The icon is also given the localized type text.
        cell1 = innerTable.createAndAppendCell(new WebFormImage(session, iconName, typeInfo, true));
        cell1.setColSpan(1);
        cell1.setHAlign(0);
        cell1.setVAlign(1);
        innerTable.createAndAppendCell(new WebFormSpace(session));
        innerTable.createAndAppendCell(new WebFormMultilineText(msg, "SPAN") );

        WebFormTable buttonTable = new WebFormTable(session);
        boxTable.createAndAppendCell(buttonTable);
        boxTable.appendRow();
        buttonTable.setCellPadding(0);
        buttonTable.setCellSpacing(5);
        buttonTable.setBorder(0);
        buttonTable.setWidthInPercent(100);
        buttonTable.setBGColor("#FFFFFF");
        buttonTable.setHeight(40);
        buttonTable.setHAlign(1);

        // A spacer cell comes first, so the buttons follow it in the same row.
        cell1 = buttonTable.createAndAppendCell(" ");
        cell1.setCssClass("buttonSpacerFirst");

        if (closeWindow) {
            WebFormAction action = new WebFormAction(session, "close", "btClose", rsrc.get("butFinish"),
                    new String[][] { { "finish", "true" } }, rsrc.get("butClose"));
            action.setEventHandler("onClick", "top.window.close();");
            cell1 = buttonTable.createAndAppendCell(action);
            cell1.setCssClass("ioWebFormRightActions");
            
        } else {
            if (type == 3) {
                // ist Frage -> zeige Ja und Nein
                cell1 = buttonTable.createAndAppendCell(new WebFormAction(session, "ok", "btConfirmmsg", rsrc.get("btnYes"), parameters,
                        rsrc.get("btnYes")));
                cell1.setCssClass("ioWebFormRightActions");
                
                cell1 = buttonTable.createAndAppendCell(new WebFormAction(session, "no", "btNegatemsg", rsrc.get("btnNo"), parameters,
                        rsrc.get("btnNo")));
                cell1.setCssClass("ioWebFormRightActions");
                
            } else if (type == 2) {
                cell1 = buttonTable.createAndAppendCell(new WebFormAction(session, "cancel", "btCancelmsg", rsrc.get("btnCancel"),
                        parameters, rsrc.get("btnCancel")));
                cell1.setCssClass("ioWebFormRightActions");
                
            } else {
                cell1 = buttonTable.createAndAppendCell(new WebFormAction(session, "back", "btCancelmsg", rsrc.get("btnBack"),
                        parameters, rsrc.get("btnBack")));
                cell1.setCssClass("ioWebFormRightActions");
                
            }
        }

    }
}
