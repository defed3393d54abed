package de.elvotec.xmaps.dynament;

import com.weldero.deliveryserver.configuration.api.DBDataStore;
import com.weldero.deliveryserver.configuration.api.RegistryUtils;
import com.weldero.deliveryserver.util.rdeid.api.RdeIdParameterHandler;
import com.weldero.deliveryserver.util.rdeid.api.RdeIdService;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.DSWebletRequestFactory;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.report.ConnectorData;
import de.elvotec.idea.report.ReportConnectors;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.DecryptParameterHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.inlinefunction.NotationValue;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerUtils;
import de.elvotec.liveserver.parameterhandler.data.ContextData;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.logging.model.Level;
import de.elvotec.logging.model.LoggerConfiguration;
import de.elvotec.mlsupport.dom.support.XmlProcessingContext;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.content.LocalePolicyContentParameterHandler;
import de.elvotec.xmaps.dynament.support.DynaMentsResourceBundleAdapter;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper for xml dynaments
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public class XmlDynamentHelper {

    private static final Logger exceptionLogger = LoggerFactory.getLogger(LoggerConstants.EXCEPTION);
    private static final Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    // Constants for storing the information from the RDEID-XPATH var
    private static final int XPATH_ID = 0;
    private static final int XPATH_RDE = 1;
    private static final int XPATH = 2;
    private static final String XPATH_RDENODE_POSITION = "position=";

    private static final String CONTENTTYPE_ATTRIBUTE_NAME = "rde-rd:rdeContentType";
    private static RdeIdService rdeIdService;
    private static DBDataStore dataStore;

    private XmlDynamentHelper() {
    }

    public static void config(final ServiceConfigContext context) {
        rdeIdService = context.getService(RdeIdService.class);
        dataStore = context.getService(DBDataStore.class);
    }

    public static void reconfig(final ServiceConfiguration context) {
        // nothing to do
    }

    /**
     * Process an attribute of a dynament.
     *
     * @param dynament
     * @param context
     * @param doProtocol     if true protocol the result.
     * @param name           Name of the attribute
     * @param defaultValue   default value to be used in addition to default values of the attributes database. Can be <code>null</code>
     */
    public static void processAttribute(XmlDynaMent dynament, XmlProcessingContext context, boolean doProtocol,
                                        String name, String defaultValue) {

        // Get attribute
        Attr attr = context.getDynamentElement().getAttributeNode(name);
        String attributeValue = null;
        if (attr != null) {
            try {
                attributeValue = attr.getValue();
            } catch (Exception ex) {
                logLogger.info("", ex);
            }
        }

        // Process attribute
        String result = replaceAttributeVariable(dynament, context, doProtocol, attributeValue);

        // The order of precedence is: processed attribute value, then the caller default, then the
        // database default. An empty string at any step counts as missing.
        if (result == null || result.length() == 0)
            result = defaultValue;
        if (result == null || result.length() == 0)
            result = dynament.getAttributeDefaultValue(name);
        if (result == null)
            result = "";

        // An empty result removes the attribute instead of writing it with an empty value.
        if (result.length() == 0)
            context.getDynamentElement().removeAttribute(name);
        else if (attr == null)
            DOMHelper.setAttributeNS(context.getDynamentElement(), name, result);
        else
            attr.setValue(result);

        if (context.getDynamentProcessingInformation().getDebugElement() != null)
            context.getDynamentProcessingInformation().addDebugProcessAttribute(name, attributeValue, defaultValue,
                    result);
    }

    /*
     * Process all attributes that are declared as properties of this dynament.
     */
    public static void processAllAttributes(XmlDynaMent dynament, XmlDynaMentProcessingContext context,
                                            boolean doProtocol) {
        String[][] dmAttrs = dynament.getDynamentAttributes();
        if (dmAttrs != null) {
            for (String[] attrs : dmAttrs) {
                String attrName = attrs[0];
                processAttribute(dynament, context, doProtocol, attrName, null);
            }
        }
    }

    /**
     * Replaces all scripts in this node's attributes with their results.
     *
     * @param node    The node whose attributes will be processed
     * @param context The current workspace
     */
    public static void processAttributes(Node node, XmlDynaMent dynament, XmlDynaMentProcessingContext context) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null || attributes.getLength() <= 0)
            return;
        // The value is read and written back for every attribute, so attributes without scripts
        // are rewritten with their own value.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attributeNode = attributes.item(i);
            String value = attributeNode.getNodeValue();
            value = replaceAttributeVariable(dynament, context, true, value);
            attributeNode.setNodeValue(value);
        }
    } // processAttributes()

    /**
     * Process all child nodes with a given tagname.
     */
    public static void processChildNodeValues(XmlDynaMent dynament, XmlDynaMentProcessingContext dmpContext,
                                              String tagname, boolean doAddChild) {
        NodeList subElements = dmpContext.getDynamentElement().getElementsByTagName(tagname);
        if (subElements != null) {
            for (int index = 0; index < subElements.getLength(); index++) {
                Node node = subElements.item(index);
                if (doAddChild && node.getNodeType() == Node.ELEMENT_NODE
                        && dmpContext.getDebugProcessInformation() != null)
                    dmpContext.getDynamentProcessingInformation().addChild(dmpContext, (Element) node, true);

                StringBuilder stringBuilder = new StringBuilder();
                // Adjacent text nodes are merged and processed as one string. This allows an
                // inline expression split across several text nodes to still be recognised. The
                // next sibling is saved first because the current child may be removed.
                for (Node child = node.getFirstChild(), nextChild; child != null; child = nextChild) {
                    nextChild = child.getNextSibling();
                    if (DOMHelper.isTextNode(child)) {
                        stringBuilder.append(child.getNodeValue());
                        node.removeChild(child);
                    } else {
                        String value = replaceAttributeVariable(dynament, dmpContext, true, stringBuilder.toString());
                        stringBuilder.setLength(0);
                        Node childNode = dynament.getDocument(dmpContext).createTextNode(value);
                        node.insertBefore(childNode, child);
                    }
                }
                // Trailing text after the last element child is appended at the end of the node.
                if (stringBuilder.length() > 0) {
                    String value = replaceAttributeVariable(dynament, dmpContext, true, stringBuilder.toString());
                    Node childNode = dynament.getDocument(dmpContext).createTextNode(value);
                    node.insertBefore(childNode, null);
                }
            }
        }
    } // processChildNodeValues()

    /**
     * Processes all child nodes of this node.
     *
     * @param dynament
     * @param dynamentElement node The node whose child nodes will be processed
     * @param dmpContext      The current workspace
     */
    public static void processChildAttributeAndNodeValues(XmlDynaMent dynament, Element dynamentElement,
                                                          XmlDynaMentProcessingContext dmpContext) {
        processAttributes(dynamentElement, dynament, dmpContext);
        // select text nodes
        NodeList list = dynamentElement.getChildNodes();

        // Text children are replaced in place, and element children are recursed into. The
        // recursive call runs processAttributes again on the child, so its attributes are
        // processed twice.
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (DOMHelper.isTextNode(child)) {
                String value = child.getNodeValue();
                value = replaceAttributeVariable(dynament, dmpContext, true, value);
                child.setNodeValue(value);
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                if (dmpContext.getDebugProcessInformation() != null)
                    dmpContext.getDynamentProcessingInformation().addChild(dmpContext, (Element) child, true);
                processAttributes(child, dynament, dmpContext);
                processChildAttributeAndNodeValues(dynament, (Element) child, dmpContext);
            }
        }
    } // processChildAttributeAndNodeValues()

    /**
     * Processes the cachingtime attribute and sets it in the protocol.
     *
     * @param context
     * @param comment
     * @param defaultValue used if the attribute is no number; -1 means no default.
     */
    public static void handleAttributeCachingtime(XmlDynaMent dynament, XmlDynaMentProcessingContext context,
                                                  String comment, int defaultValue) {
        processAttribute(dynament, context, true, "cachingtime", null);
        int cachingtime = -1;
        try {
            // A missing or non-numeric attribute leaves -1 unless a default is given, and -1 means
            // no leasing time is set. Minutes are converted to milliseconds: 5 becomes 300000.
            cachingtime = Integer.parseInt(context.getDynamentElement().getAttribute(
                    "cachingtime"));
        } catch (NumberFormatException e) {
            logLogger.trace("XmlDynamentHelper.handleAttributeCachingtime", e);
            if (defaultValue != -1)
                cachingtime = defaultValue;
        }
        if (cachingtime >= 0)
            context.forceDocumentRequestProtocol().putMinLeasingtime(cachingtime * 60000, comment);
    }

    /**
     * Replaces the value of the attribute in all inline-functions which can be found.
     *
     * @param context
     * @param doProtocol wether processing should be written to protocol
     * @param value      attribute name or value
     * @return attribute value or, if a inline-function was found, value of the given inline-function
     */
    public static String replaceAttributeVariable(XmlDynaMent dynament, XmlProcessingContext context,
                                                  boolean doProtocol, String value) {
        InlineFunctionParser parser = context.forceInlineFunctionParser(dynament);
        context.getInlineFunctionDatas().setDoProtocol(doProtocol);
        String result = parser.replaceInlineExpression(value);
        return result;
    }

    /**
     * @param dynament
     * @param context
     * @return true if the processed attribute appserver (default "yes") is positive
     */
    public static boolean isAppServerProcessingAllowed(XmlDynaMent dynament, XmlDynaMentProcessingContext context) {
        // Attribute appserver can be given by inline-function
        String value = dynament.getProcessedAttribute(context, "appserver", "yes");
        boolean result = BasicStringTool.isPositive(value);
        return result;
    }

    /**
     * Removes Node treenode from its parent.
     */
    public static void removeNodeFromParent(Node treenode) {
        Node parent = treenode.getParentNode();

        // A detached node only loses its children. The document element is swapped for an empty
        // "notag" because a document must keep one root.
        if (parent == null)
            DOMHelper.removeAllChildren(treenode);
        else if (parent.getNodeType() == Node.DOCUMENT_NODE)
            // The document element cannot be removed, so we replace it by a "notag" node
            parent.replaceChild(((Document) parent).createElement("notag"), treenode);
        else
            parent.removeChild(treenode);
    }

    /**
     * Replace Node <code>node</code> by <code>newChild</code>. If <code>newChild</code> has more than one child, put all
     * its children into a new Xml-Node <code>&lt;notag/&gt;</code>.
     *
     * @param newChild the xml fragment that is made a new child in the parent of <code>treenode</code>
     * @param treenode the node that will be replaced by <code>newChild</code>
     */
    public static void replace(Node treenode, NodeList newChild) {
        // A document root may hold only one element. Several new nodes are therefore wrapped in a
        // "notag" element. The check uses the cleaned list, but the wrapper receives the original
        // list.
        if (treenode.getParentNode() != null && treenode.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            Document document = (Document) treenode.getParentNode();
            NodeList nodeList = DOMHelper.cleanUpNodeList(newChild);
            if (nodeList.getLength() == 1)
                document.replaceChild(nodeList.item(0), treenode);
            else {
                // move ALL children to new tag(s) and make this the new child
                Element newnode = document.createElement("notag");
                DOMHelper.appendChildren(newnode, newChild);
                document.replaceChild(newnode, treenode);
            }
        } else {
            // The new nodes must be inserted before the old node is removed, because the old node
            // is the insertion reference.
            insertBefore(newChild, treenode);
            removeNodeFromParent(treenode);
        }
    }

    /**
     * Replace a node by another node.
     *
     * @param refNode node to be replaced
     * @param newNode new node that will replace refNode
     * @throws DOMException
     * @throws NullPointerException if <code>refNode</code> is <code>null</code>.
     */
    public static void replace(Node refNode, Node newNode) {
        Node parent = refNode.getParentNode();
        if (parent != null)
            parent.replaceChild(newNode, refNode);
    }

    /**
     * Inserts node <code>newNode</code> before node <code>refNode</code>.
     *
     * @param newNode the xml fragment that is made a new child in the parent of <code>refNode</code>
     * @param refNode the node before which <code>newNode</code> is inserted
     */
    public static void insertBefore(Node newNode, Node refNode) {
        Node parent = refNode.getParentNode();
        if (parent != null)
            parent.insertBefore(newNode, refNode);
    }

    /**
     * Inserts all nodes in nodelist <code>newNode</code> before node <code>refNode</code> and keeps the order of the
     * nodelist in the target DOM tree.
     *
     * @param newNode the nodes that are made new children in the parent of <code>refNode</code>
     * @param refNode the node before which the nodes are inserted
     */
    public static void insertBefore(NodeList newNode, Node refNode) {
        Node parent = refNode.getParentNode();
        if (parent != null) {
            // The nodes are copied to a list first. Inserting a node moves it out of a live source
            // NodeList, which would otherwise skip entries.
            List<Node> list = DOMHelper.getList(newNode);
            for (Node node : list) {
                parent.insertBefore(node, refNode);
            }
        }
    }

    /**
     * Copies all namespace attributes from the dynament to the result
     *
     * @param dynamentElement RDEC dynament element, e.g. &lt;rde:foobar xmlns:rde="..." /&gt;
     */
    private static void copyNamesspaces(Element dynamentElement, Element destination) {
        NamedNodeMap map = dynamentElement.getAttributes();
        int len = map.getLength();
        for (int i = 0; i < len; i++) {
            Node attr = map.item(i);
            String name = attr.getNodeName();
            // Only prefixed namespace declarations are copied. A default "xmlns" declaration is
            // not.
            if (name.startsWith("xmlns:"))
                destination.setAttributeNS("http://www.w3.org/2000/xmlns/", name, attr.getNodeValue());
        }
    } // copyNamesspaces()

    /**
     * Copies all attributes this dynament knows from the original to the result.
     *
     * @param dynamentElement rde dynament
     * @param destination     replacement or xml fragment, e.g. '&lt;a href="..." /&gt;'
     */
    public static void copyDynamentAttributes(XmlDynaMent dynament, Element dynamentElement, Element destination) {
        String[][] dmAttrs = dynament.getDynamentAttributes();
        if (dmAttrs != null) {
            int len = dmAttrs.length;
            for (int j = 0; j < len; j++) {
                String[] attr = dmAttrs[j];
                String attrName = attr[0];
                String attrValue = dynamentElement.getAttribute(attrName);
                if (attrValue != null && attrValue.length() > 0)
                    DOMHelper.setAttributeNS(destination, attrName, attrValue);
            }
        }
        copyNamesspaces(dynamentElement, destination);
    }

    /**
     * Copies all attributes from the original to the result.
     *
     * @param dynamentElement original
     * @param destination     replacement of xml fragment, e.g. '&lt;a href="..." /&gt;'
     */
    public static void copyAttributes(Node dynamentElement, Element destination) {
        NamedNodeMap namedNodeMap = dynamentElement.getAttributes();
        for (int i = 0; i < namedNodeMap.getLength(); i++) {
            Node namedNode = namedNodeMap.item(i);
            String attrValue = namedNode.getNodeValue();
            // do not copy attributes with empty values
            if (attrValue != null && attrValue.length() > 0) {
                // Attributes without a namespace are copied with setAttribute. Namespaced ones
                // keep their URI.
                if (namedNode.getNamespaceURI() == null)
                    destination.setAttribute(namedNode.getNodeName(), attrValue);
                else
                    destination.setAttributeNS(namedNode.getNamespaceURI(), namedNode.getNodeName(), attrValue);
            }
        }
    }

    /**
     * Reads the attribute data of a DynaMent.
     *
     * @param dynament
     * @param attrName Name of the attribute data
     * @param item     Index position of the requested attribute data
     * @return The requested attribute data as String. <code>null</code> if the attribute is not know by the dement.
     */
    public static String getAttributeInfo(XmlDynaMent dynament, String attrName, int item) {
        String result = null;

        String[][] dmAttrs = dynament.getDynamentAttributes();
        if (dmAttrs != null) {
            int len = dmAttrs.length;
            // The first matching row wins. An item index past the row length throws
            // ArrayIndexOutOfBoundsException.
            for (int j = 0; result == null && j < len; j++) {
                String[] attr = dmAttrs[j];
                if (attr[0].equals(attrName)) {
                    dynament_processingLogger.trace("DynaMent getAttributeInfo({}, {})value={}", attrName, item, attr[item]);
                    result = attr[item];
                }
            }
        }

        return result;
    }

    public static WriteAttributeDependency noteWriteAttributeDependency(final XmlProcessingContext context,
                                                                        final NameBean nameInfo, final int operation, final String value,
                                                                        final String cookieName, final boolean passwordFlag) {
        WriteAttributeDependency result = null;

        // Dependencies and conditions are recorded only when the context type is 2. For other
        // types the methods return null.
        if (context.getType() == 2) {
            WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
            writeAttributeDependency.setNameBean(nameInfo);
            writeAttributeDependency.setOperation(operation);
            writeAttributeDependency.setValue(value);
            writeAttributeDependency.setCookieName(cookieName);
            writeAttributeDependency.setPasswordFlag(passwordFlag);
            StandardContent content = (StandardContent) context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol().addAttributeDependency(writeAttributeDependency,
                    content == null ? null : BAO.StandardContent().getIdentity(content));
            result = writeAttributeDependency;
        }

        return result;
    }

    /**
     * @param dynament
     * @param context
     * @param mode                        mode of the condition
     * @param nameInfo                    name infos
     * @param operatorIndex               index to the operator
     * @param value                       value to compare
     * @param cookie                      requested cookie
     * @param passwordFlag                encrypt
     * @return a dependency
     */
    public static UserAttributeCondition noteAttributeCacheDependance(final XmlDynaMent dynament,
                                                                      final XmlProcessingContext context, final int mode, final NameBean nameInfo, final int operatorIndex,
                                                                      final Object value, final String cookie, final boolean passwordFlag) {
        UserAttributeCondition result = null;
        if (context.getType() == 2) {
            result = new UserAttributeCondition(nameInfo, operatorIndex, value, cookie, passwordFlag, null);
            result.setMode(mode);

            StandardContent content = (StandardContent) context.getValue("rde-rd:content");
            context.forceDocumentRequestProtocol()
                    .addAttributeCondition(result, content == null ? null : BAO.StandardContent().getIdentity(content));
        }
        return result;
    }

    /**
     * Return the parameter handler for the source of the name bean.
     *
     * @param dynament
     * @param context
     * @param nameBean
     * @param decrypt
     * @return
     */
    public static ParameterHandler getParameterHandler(XmlDynaMent dynament, XmlDynaMentProcessingContext context,
                                                       NameBean nameBean, boolean decrypt) {
        return getParameterHandler(dynament, context, "project",
                "content", "locale", nameBean, decrypt);
    }

    public static ParameterHandler getParameterHandler(XmlDynaMent dynament, XmlDynaMentProcessingContext context,
                                                       String projectParameterName, String contentParameterName, String localeParameterName, NameBean nameBean, boolean decrypt) {
        // A cached handler is only a starting point. The RDE_ID, CONTENT and USER cases always
        // replace it, and only the other sources keep the cached one.
        ParameterHandler parameterHandler = context.getParameterHandlerList().get(nameBean);

        switch (nameBean.getSource()) {
            case RDE_ID:
                // Support rde-id channel
                RdeIdParameterHandler idParameterHandler = rdeIdService.getParameterHandler(nameBean);
                // The rde-id dependency is recorded in the protocol so that the cached result
                // depends on the referenced data.
                if (idParameterHandler.getData() != null)
                    context.forceDocumentRequestProtocol().addAttributeDependency(
                            idParameterHandler.getData().getAttributeDependency(), "rde-id: " + nameBean);
                parameterHandler = idParameterHandler;
                break;
            case CONTENT:
                String currentProjektID = null;
                String currentContentID = null;
                String localeDefault = null;
                String localePolicyString = "";
                Locale locale = null;
                ParameterHandler handler = context.getData().getRequestParameters();
                localeDefault = handler.getParameter("rdeCurrentLocale");
                if (!BasicStringTool.isEmptyString(nameBean.getInfo(0))) {
                    currentProjektID = nameBean.getInfo(0);
                }
                if (!BasicStringTool.isEmptyString(nameBean.getInfo(1))) {
                    currentContentID = nameBean.getInfo(1);
                }
                if (!BasicStringTool.isEmptyString(nameBean.getInfo(2))) {
                    localePolicyString = nameBean.getInfo(2);
                }
                if (!BasicStringTool.isEmptyString(nameBean.getInfo(3))) {
                    locale = LocaleUtils.toLocale(nameBean.getInfo(3));
                }
                // are we inside an inline expression ?
                if (context.forceInlineFunctionParser(dynament).getCaller() != null) {
                    // yes we are in an inline expression, use the defaults whereever
                    // needed.
                    if (currentProjektID == null) {
                        currentProjektID = context.getCurrentProjectId();
                    }
                    if (currentContentID == null) {
                        currentContentID = context.getCurrentContentId();
                    }
                    if (locale == null) {
                        locale = LocaleUtils.toLocale(localeDefault, context.getBaseSession().getLocale());
                    }
                } else {
                    // we are in a "dynament", so there will be attributes to evaluate
                    ProjectContentDivider prjCont = extractProjectAndContent(dynament, context, projectParameterName,
                            contentParameterName, true);
                    if (currentProjektID == null) {
                        currentProjektID = prjCont.getProjectId();
                    }
                    if (currentContentID == null) {
                        currentContentID = prjCont.getContentId();
                    }
                    // An empty content id falls back to the current content. An explicit other
                    // content uses the session locale instead of the current content's locale.
                    if (BasicStringTool.isEmptyString(currentContentID)) {
                        currentContentID = context.getCurrentContentId();
                    } else {
                        // another content was given, so we should not
                        // employ the locale of the current content.
                        localeDefault = LocaleUtils.toString(context.getIoletSession().getLocale());
                    }
                    locale = LocaleUtils.toLocale(dynament.getProcessedAttribute(context, localeParameterName,
                            localeDefault));
                    // In dynament mode the locale-policy attribute overrides any policy taken from
                    // the NameBean info.
                    localePolicyString = dynament.getProcessedAttribute(context, "locale-policy", null);
                }

                // An unknown or empty policy falls back to ANY.
                LocalePolicy localePolicy = EnumHelper.valueOf(LocalePolicy.class,
                        StringUtils.toUpperCase(localePolicyString), LocalePolicy.ANY);
                // The NameBean is rekeyed to project, content, policy and locale plus the
                // hex-encoded attribute name. This way handlers for different contents never share
                // a cache key.
                nameBean.reset(ParameterHandlerUtils.createCacheKey(currentProjektID, currentContentID, localePolicy,
                        locale) + ":" + BasicStringTool.encodeToHexHex(nameBean.getAttributeName()));
                parameterHandler = new LocalePolicyContentParameterHandler(context.getIoletSession(), nameBean, decrypt);
                break;
            case USER:
                // wrap a decryption step around the user based parameter-handler
                parameterHandler = new DecryptParameterHandler(ParameterHandlerHelper.getHandler(context, dynament, nameBean));
                break;
            default:
                // all other sources are handled below
                break;
        }

        // This fallback handles all remaining sources and is the only path that stores the handler
        // in the context's list.
        if (parameterHandler == null) {
            parameterHandler = ParameterHandlerHelper.getHandler(context, dynament, nameBean);
            if (parameterHandler != null) {
                context.getParameterHandlerList().set(parameterHandler, nameBean);
            }
        }

        return parameterHandler;
    }

    /**
     * Divides project and content from "content@project" or from project and content attributes.
     * To be called first in content related dynaments.
     *
     * @param dynament
     * @param context
     * @param checkContentId passed on to the {@link ProjectContentDivider}
     * @return the project and content ids
     */
    public static ProjectContentDivider extractProjectAndContent(XmlDynaMent dynament,
                                                                 XmlDynaMentProcessingContext context, String projectParameterName, String contentParameterName,
                                                                 boolean checkContentId) {
        // An "#RDE-URL:...\/#" wrapper is stripped. For example, "#RDE-URL:c@p/#" gives "c@p".
        String contentId = dynament.getProcessedAttribute(context, contentParameterName, null);

        // Add support for RDE-URL attribute
        if (!BasicStringTool.isEmptyString(contentId) && contentId.startsWith("#RDE-URL:") && contentId.endsWith("/#"))
            contentId = contentId.substring("#RDE-URL:".length(), contentId.length() - 2);

        // if there is no ID at all, we can use the fresh default
        String defaultProject = getDefaultProjectID(context, null);
        String projectId = dynament.getProcessedAttribute(context, projectParameterName, defaultProject);

        ProjectContentDivider result = new ProjectContentDivider(projectId, contentId, checkContentId);

        // Error -320 is reported here for a missing project. Other divider error codes are left to
        // the caller.
        if (result.getErrorCode() == -320)
            reportError(dynament, context, -320, "Error",
                    "Project not found:" + result.getProjectId());

        return result;

    } // extractProjectAndContent ()

    /**
     * Divides project and content from "contentId@project". Uses attribute <code>contentParameterName</code> for searching content-id.
     *
     * @param dynament
     * @param context                   Processing information of the current dyanment
     * @param contentParameterName      attribute name that contains the raw value of the content id
     * @param checkContentId            not used, <code>true</code> is passed on
     * @return the project and content ids
     */
    public static ProjectContentDivider extractProjectAndContent(final XmlDynaMent dynament,
                                                                 final XmlDynaMentProcessingContext context, final String contentParameterName, final boolean checkContentId) {
        return extractProjectAndContent(dynament, context, "project", contentParameterName, true);
    }

    /**
     * Divides project and content from attributes 'content' and 'project'.
     *
     * @param dynament
     * @param context    Processing information of the current dyanment
     * @return the project and content ids
     */
    public static ProjectContentDivider extractProjectAndContent(final XmlDynaMent dynament,
                                                                 final XmlDynaMentProcessingContext context) {
        return extractProjectAndContent(dynament, context, "project",
                "content", true);
    }

    /**
     * Divides project and content from attributes 'content' and 'project'.
     *
     * @param dynament
     * @param context       Processing information of the current dyanment
     * @param checkContentId not used, <code>true</code> is passed on
     * @return the project and content ids
     */
    public static ProjectContentDivider extractProjectAndContent(final XmlDynaMent dynament,
                                                                 final XmlDynaMentProcessingContext context, final boolean checkContentId) {
        return extractProjectAndContent(dynament, context, "project",
                "content", true);
    }

    /**
     * Returns <code>projectId</code> if the project exists, otherwise the current project if it exists,
     * otherwise the default project.
     */
    public static String getDefaultProjectID(final XmlProcessingContext context, final String projectId) {
        String result = projectId;
        // A null or unknown id falls back to the current project, and then to the configured
        // default.
        if (!ProjectPropertyUtils.projectExists(result)) {
            result = context.getCurrentProjectId();
            if (!ProjectPropertyUtils.projectExists(result))
                result = ProjectPropertyUtils.getDefaultProject();
        }
        return result;

    } // getDefaultProjectID ()

    /**
     * Handles the global attribute "project".
     * <p/>
     * On invalid project returns <code>null</code>
     * <p/>
     * If there is no attribute, use current or default project and write new setting to the attribute.
     *
     * @param dynament
     * @param context    Processing information of the current dyanment
     * @return projectId
     */
    public static String handleProjectParameter(final XmlDynaMent dynament, final XmlDynaMentProcessingContext context) {
        processAttribute(dynament, context, true, "project", null);
        String result = handleProjectParameter(dynament, (XmlProcessingContext) context);

        return result;

    } // handleProjectParameter ()

    /**
     * Handles the global attribute "project".
     * <p/>
     * On invalid project returns <code>null</code>
     * <p/>
     * If there is no attribute, use current or default project and write new setting to the attribute.
     *
     * @param dynament
     * @param context
     * @param projectNotFoundErrorCode The error code to use when the project is not found
     * @return projectId
     */
    public static String handleProjectParameter(final XmlDynaMent dynament,
                                                final XmlDynaMentProcessingContext context, final int projectNotFoundErrorCode) {
        processAttribute(dynament, context, true, "project", null);
        String result = handleProjectParameter(dynament, (XmlProcessingContext) context, projectNotFoundErrorCode);

        return result;
    }

    /**
     * Handles the global attribute "project".
     * <p/>
     * On invalid project returns <code>null</code>
     * <p/>
     * If there is no attribute, use current or default project and write new setting to the attribute.
     * <p/>
     * Uses the error code -320 when the project is not found.
     *
     * @param dynament
     * @param context
     * @return projectId
     */
    public static String handleProjectParameter(final XmlDynaMent dynament, final XmlProcessingContext context) {
        return handleProjectParameter(dynament, context, -320);
    }

    /**
     * Handles the global attribute "project".
     * <p/>
     * On invalid project returns <code>null</code>
     * <p/>
     * If there is no attribute, use current or default project and write new setting to the attribute.
     *
     * @param dynament
     * @param context
     * @param projectNotFoundErrorCode The error code to use when the project is not found
     * @return projectId
     */
    public static String handleProjectParameter(final XmlDynaMent dynament, final XmlProcessingContext context,
                                                final int projectNotFoundErrorCode) {
        String result = context.getDynamentElement().getAttribute("project");
        // An absent attribute is filled with the current or default project and written back. An
        // explicit unknown project reports an error and returns null.
        if (result == null || result.length() == 0) {
            result = context.getCurrentProjectId();
            if (!ProjectPropertyUtils.projectExists(result))
                result = ProjectPropertyUtils.getDefaultProject();
            context.getDynamentElement().setAttribute("project", result);
        } else if (!ProjectPropertyUtils.projectExists(result)) {
            result = null;
            reportError(dynament, context, projectNotFoundErrorCode, "Error", null);
        }
        return result;

    } // handleProjectParameter ()

    /**
     * Reports an error by adding an error description to the dynament element.
     *
     * @param dynament
     * @param context
     * @param errorCode Code of error, will be expanded by the least significat decimal place that identifies the dyanment and handled by
     *                  the java resource manager
     * @param errLevel  Error Level 'Warn','Error', 'Fatal'
     * @param text      additional information about the error or <code>null</code>; this text will be added to the default message of the resource
     * @return the appended error element
     */
    public static Element reportError(final XmlDynaMent dynament, final XmlProcessingContext context,
                                      final int errorCode, final String errLevel, String text) {
        // The private code combines the dynament type's error offset with the general code, and
        // both codes are written to the detail element.
        int privateErrorCode = DynaMentsResourceBundleAdapter.getPrivateCode(dynament.getType().getErrorOffset(),
                errorCode);
        int generalErrorCode = DynaMentsResourceBundleAdapter.getGeneralCode(errorCode);
        dynament_processingLogger.info("DynaMent '{}'. Errorcode={}: {}",
                StringTool.getPureClassName(dynament), errorCode, text);
        Document document = dynament.getDocument(context);
        Element node = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:detail");
        node.setAttribute("code", Integer.toString(privateErrorCode));
        node.setAttribute("general-code", Integer.toString(generalErrorCode));
        Element child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:level");
        child.appendChild(document.createTextNode(errLevel));
        node.appendChild(child);
        child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:message");
        CisResourceBundle rsrc = context.getBaseSession().getResourceBundle();
        String errText = DynaMentsResourceBundleAdapter.get(errorCode, rsrc);
        if (errText != null) {
            if (text != null && text.length() != 0)
                text = errText + ": " + text;
            else
                text = errText;
        }
        // Avoid characters causing XML parse errors.
        child.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(text)));
        node.appendChild(child);

        dynament.addError(context, privateErrorCode, node);

        if (errorCode < 0 && dynament_processingLogger.isInfoEnabled()) {
            dynament_processingLogger.info("DynaMent {} error-code={}, msg='{}'{}",
                    StringTool.getPureClassName(dynament), errorCode, text, reportAttributes(dynament, context));

        }

        return node;

    } // reportError ()

    /**
     * Reports an error by adding an error description to the dynament element.
     * The error itself is logged at debug level.
     *
     * @param dynament
     * @param context
     * @param errorCode Code of error, will be expanded by the least significat decimal place that identifies the dyanment and handled by
     *                  the java resource manager
     * @param errLevel  Error Level 'Warn','Error', 'Fatal'
     * @param text      additional information about the error or <code>null</code>; this text will be added to the default message of the resource
     * @return the appended error element
     */
    public static Element reportErrorDebug(final XmlDynaMent dynament, final XmlProcessingContext context,
                                           final int errorCode, final String errLevel, String text) {
        int privateErrorCode = DynaMentsResourceBundleAdapter.getPrivateCode(dynament.getType().getErrorOffset(),
                errorCode);
        int generalErrorCode = DynaMentsResourceBundleAdapter.getGeneralCode(errorCode);
        dynament_processingLogger.debug("DynaMent '{}'. Errorcode={}: {}",
                StringTool.getPureClassName(dynament), errorCode, text);
        Document document = dynament.getDocument(context);
        Element node = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:detail");
        node.setAttribute("code", Integer.toString(privateErrorCode));
        node.setAttribute("general-code", Integer.toString(generalErrorCode));
        Element child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:level");
        child.appendChild(document.createTextNode(errLevel));
        node.appendChild(child);
        child = document.createElementNS("http://www.elvotec.de/2000/rde/rd", "rde-rd:message");
        CisResourceBundle rsrc = context.getBaseSession().getResourceBundle();
        String errText = DynaMentsResourceBundleAdapter.get(errorCode, rsrc);
        if (errText != null) {
            if (text != null && text.length() != 0)
                text = errText + ": " + text;
            else
                text = errText;
        }
        // Avoid characters causing XML parse errors.
        child.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(text)));
        node.appendChild(child);

        dynament.addError(context, privateErrorCode, node);

        if (errorCode < 0 && dynament_processingLogger.isInfoEnabled()) {
            dynament_processingLogger.info("DynaMent {} error-code={}, msg='{}'{}",
                    StringTool.getPureClassName(dynament), errorCode, text, reportAttributes(dynament, context));

        }

        return node;

    } // reportErrorDebug ()

    /**
     * Reports an error by adding an error code to the dynament.
     *
     * @param errorCode Code of error, converted to the private code of the dynament.
     */
    public static void reportError(final XmlDynaMent dynament, final XmlProcessingContext context, final int errorCode) {
        int privateErrorCode = DynaMentsResourceBundleAdapter.getPrivateCode(dynament.getType().getErrorOffset(),
                errorCode);

        dynament.addError(context, privateErrorCode);
        if (errorCode < 0 && dynament_processingLogger.isInfoEnabled()) {
            dynament_processingLogger.info("DynaMent {} error-code={}{}",
                    StringTool.getPureClassName(dynament), errorCode, reportAttributes(dynament, context));
        }
    }

    /**
     * Reports an exception that had occured.
     *
     * @param dynament
     * @param context
     * @param ex       exception that occurred
     * @param info     additional information about the context in which the exception occurred or <code>null</code>
     */
    public static void reportError(final XmlDynaMent dynament, final XmlProcessingContext context, final Exception ex,
                                   String info) {
        String text = StringTool.getPureClassName(ex) + ": " + ex.getMessage();
        reportError(dynament, context, -2, "Error", text);
        if (exceptionLogger.isInfoEnabled()) {
            if (info == null) {
                info = "";
            } else {
                info = ", " + info;
            }
            // The exception is passed before the placeholders. The formatter decides whether it
            // counts as an argument or as the throwable.
            exceptionLogger.info("{}{}", ex, dynament.getClass().getName(), info);
        }
    }

    /**
     * Creates a string representation of the curent values of all attributes that are known by the class.
     *
     * @param dynament
     * @param context
     * @return a string composed of all attribute values in the form <code>"name='value' "</code>
     * @see #getAttributeInfo(XmlDynaMent , String , int)
     */
    public static String reportAttributes(final XmlDynaMent dynament, final XmlProcessingContext context) {
        String result = null;

        // get attribute names
        String[][] dmAttrs = dynament.getDynamentAttributes();
        if (dmAttrs != null) {
            StringBuilder buffer = new StringBuilder();
            int len = dmAttrs.length;
            for (int j = 0; j < len; j++) {
                // retrieve attribute and its value
                String attrName = dmAttrs[j][0];
                String attrValue = context.getDynamentElement().getAttribute(attrName);
                if (attrValue != null && attrValue.length() > 0)
                    buffer.append(attrName).append("='").append(attrValue).append("' ");
            }
            result = buffer.toString();
        } else {
            // class does not know any attributes
            result = "no attributes declared";
        }

        return result;
    }

    /**
     * Merges dynament attributes with standard attributes. Standard attributes are only added if the dynament does
     * not define an attribute of the same name.
     *
     * @param dynamentAttributes defined attributes in dynament
     * @return merged array
     */
    public static String[][] mergeDynamentAttributesWithStandard(final String[][] dynamentAttributes) {
        Set<String> names = new HashSet<String>();
        // The dynament's own rows come first, so a name it declares hides the standard row with
        // the same name. Standard rows are not checked against each other.
        List<String[]> list = new ArrayList<String[]>(Arrays.asList(dynamentAttributes));

        for (String[] dynamentAttribute : dynamentAttributes)
            names.add(dynamentAttribute[0]);
        for (String[] dmStandardPreAttribute : DynaMentConstants.dmStandardPreAttributes) {
            if (!names.contains(dmStandardPreAttribute[0]))
                list.add(dmStandardPreAttribute);
        }

        for (String[] dmStandardPostAttribute : DynaMentConstants.dmStandardPostAttributes) {
            if (!names.contains(dmStandardPostAttribute[0]))
                list.add(dmStandardPostAttribute);
        }


        String[][] result = new String[list.size()][];
        list.toArray(result);

        return result;
    }

    /**
     * Let dynament set some values in the request to avoid script programming.
     *
     * @param dynament
     * @param context             Current processing context
     * @param request             request to ba altered
     * @param prefix              prefix string
     * @param overwrite           if true each value is set directly, otherwise values of the same name are collected
     *                            and set together
     */
    public static void setRequestValues(XmlDynaMent dynament, XmlDynaMentProcessingContext context,
                                        IoletRequest request, String prefix, boolean overwrite) {
        NodeList nodeList = context.getDynamentElement().getChildNodes();
        int len = nodeList.getLength();
        ParameterHandler handler = new MapParameterHandler();
        for (int i = 0; i < len; i++) {
            Node childNode = nodeList.item(i);
            if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                if (context.getDebugProcessInformation() != null)
                    context.getDynamentProcessingInformation().addChild(context, (Element) childNode, true);
                // The rd:parameters child is skipped, and every other element child becomes a
                // parameter named prefix plus its node name. Empty text adds nothing.
                if (!DOMHelper.isNamespaceAndLocaleName(childNode, "http://www.elvotec.de/2000/rde/rd",
                        "parameters")) {
                    String name = childNode.getNodeName();
                    String value = DOMHelper.getTextValuesFromElement(childNode, false);
                    if (value.length() > 0) {
                        value = replaceAttributeVariable(dynament, context, true, value);
                        if (overwrite) {
                            request.setParameter(prefix + name, value);
                        } else {
                            handler.addParameter(prefix + name, value);
                        }
                    }
                }
            }
        }
        // Collected values of the same name are set together. A single value is set as a scalar,
        // several as an array.
        if (!overwrite) {
            for (String name : handler) {
                String[] values = handler.getParameterValues(name);
                if (values.length == 1)
                    request.setParameter(name, values[0]);
                else
                    request.setParameter(name, values);
            }
        }
    }

    public static void resetParameterLocale(final XmlProcessingContext context,
                                            final String oldLocaleParameterString) {
        // If the parameter was originally empty, it must be removed again
        if (oldLocaleParameterString == null || oldLocaleParameterString.length() == 0)
            context.getData().getRequestParameters().removeParameter("rdeLocale");
        else
            context.getData().getRequestParameters().setParameter("rdeLocale", oldLocaleParameterString);
    }

    public static int getDynamentCallDepth(final XmlDynaMent dynament, final XmlDynaMentProcessingContext context) {
        int depth = DynaMentConstants.DEFAULT_DEPTH;
        Integer contextDepth = (Integer) context.getValue("depth");
        String dynamentDepth = dynament.getProcessedAttribute(context, "depth", null);
        if (dynamentDepth != null)
            if (dynamentDepth.length() > 0)
                depth = BasicStringTool.toInt(dynamentDepth, depth);
        // The context depth can only lower the depth, never raise it above the attribute or
        // default.
        if (contextDepth != null) {
            if (contextDepth < depth)
                depth = contextDepth;
        }
        return depth;
    }


    /**
     * An object to store the data associated with the result of a dynament call.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class Result {

        /**
         * Human readable information about the error.
         */
        public String errMsg = "";

        /**
         * An object that can be stored instead of an xml element
         */
        public Object object = null;

        /**
         * Contains the result element
         */
        public Element resultElement = null;
    }

    public static String checkAttributeName(final XmlDynaMent dynament, final XmlDynaMentProcessingContext context) {
        return checkAttributeName(dynament, context, "attribute");
    }

    public static String checkAttributeName(final XmlDynaMent dynament, final XmlDynaMentProcessingContext context,
                                            final String attributeParameterName) {
        String result = null;
        String attribute = context.getDynamentElement().getAttribute(attributeParameterName);
        // getAttribute returns "" for a missing attribute, so a missing attribute is reported as
        // error -301.
        if (attribute.length() == 0) {
            reportError(dynament, context, -301, "Error",
                    "Parameter missing: 'attribute'");
        } else {
            result = attribute;
        }
        return result;
    }

    /**
     * Checks whether the attribute 'source' of the dynament is valid.
     *
     * @param dynament
     * @param context
     * @return the source of the parameter
     */
    public static AttributeConstants.Source checkSource(final XmlDynaMent dynament,
                                                        final XmlDynaMentProcessingContext context) {
        return checkSource(dynament, context, "source");
    }

    /**
     * Checks whether the attribute 'source' of the dynament is valid.
     *
     * @param dynament
     * @param context
     * @return the source of the parameter
     */
    public static AttributeConstants.Source checkSource(final XmlDynaMent dynament,
                                                        final XmlDynaMentProcessingContext context, final String sourceParameterName) {
        String source = context.getDynamentElement().getAttribute(sourceParameterName);
        AttributeConstants.Source result = EnumHelper.valueOf(AttributeConstants.Source.class, source,
                AttributeConstants.Source.UNSPECIFIED);
        if (result == AttributeConstants.Source.UNSPECIFIED)
            reportError(dynament, context, -311, "Error", "Unknown source '"
                    + source + "'.");
        return result;
    }

    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class OperationData {

        public String operation;
        public int index;
    }

    public static OperationData checkOperation(final XmlDynaMent dynament, final XmlDynaMentProcessingContext context,
                                               final String defaultValue) {
        OperationData result = null;
        String op = dynament.getProcessedAttribute(context, "op", defaultValue);
        int operatorIndex = AttributeConstants.OPERATOR_LIST.indexOf(op);
        // An empty operator is accepted with index -1, while any other unknown operator reports
        // -311 and returns null.
        if (op.length() > 0 && operatorIndex < 0) {
            reportError(dynament, context, -311, "Error", "Unexpected operator '"
                    + op + "'.");
        } else {
            result = new OperationData();
            result.operation = op;
            result.index = operatorIndex;
        }
        return result;
    }

    public static void writeDynamentErrorLog(final XmlDynaMent dynament, final XmlProcessingContext context) {
        int errCode = dynament.getErrorCode(context);
        LoggerConfiguration loggerConfiguration = LoggerFactory.getConfiguration().getLoggerConfiguration(LoggerConstants.DYNAMENT_PROCESSING);
        if (loggerConfiguration.isActive()) {
            Level logLevel = Level.DEBUG;
            boolean doLog = dynament_processingLogger.isDebugEnabled();
            // Severe errors log at ERROR, other errors at INFO, and success only when DEBUG is
            // enabled.
            if (DynaMentsResourceBundleAdapter.isError(errCode)) {
                if (DynaMentsResourceBundleAdapter.isSevere(errCode)) {
                    logLevel = Level.ERROR;
                    doLog = loggerConfiguration.isLevelActive(Level.ERROR);
                } else {
                    logLevel = Level.INFO;
                    doLog = loggerConfiguration.isLevelActive(Level.INFO);
                }
            }
            if (doLog) {
                CisResourceBundle rsrc = context.getBaseSession().getResourceBundle();
                String msgText = DynaMentsResourceBundleAdapter.get(errCode, rsrc);
                String dynamentName = StringTool.getPureClassName(dynament);
                dynament_processingLogger.log(logLevel, dynamentName + "-DynaMent processed, code=" + errCode + msgText);
            }
        }
    }

    /* Get chunkinfo from DynaMent parameters. */
    public static int[] getChunkinfo(XmlDynaMent dynament, XmlDynaMentProcessingContext dmpContext, int size) {
        // The processed attributes win. If either one is missing or not a number, both fall back
        // to the declared defaults at column 4 of the attribute table, so chunk and chunksize are
        // never mixed from the two sources.
        int chunkno;
        int chunksize;
        try {
            chunkno = Integer.parseInt(dynament.getProcessedAttribute(dmpContext, "chunk",
                    null));
            chunksize = Integer.parseInt(dynament.getProcessedAttribute(dmpContext,
                    "chunksize", null));
        } catch (NumberFormatException e) {
            logLogger.trace("XmlDynamentHelper.getChunkInfo", e);
            // This throws NumberFormatException, or fails on null, if the dynament declares no
            // numeric default for the attribute.
            chunkno = Integer.parseInt(getAttributeInfo(dynament, "chunk",
                    4));
            chunksize = Integer.parseInt(getAttributeInfo(dynament, "chunksize",
                    4));
        }
        return getChunkinfo(chunkno, chunksize, size);
    }

    /**
     * @param chunkno   Chunk number to start from.
     * @param chunksize Amount of hits to return for one chunk.
     * @param size      Total amount of hits available.
     * @return array containing the following information. [0] === total amount of hits available [1] === chunk-size [2] === current
     *         chunk number [3] === previous chunk number [4] === next chunk number [5] === chunk offset to start at [6] === last
     *         position inside the prepared hitlist
     */
    public static int[] getChunkinfo(int chunkno, int chunksize, int size) {
        int[] chunkinfo = new int[7];
        chunkinfo[0] = size;
        chunkinfo[1] = chunksize; // Amount of hits per chunk
        chunkinfo[2] = chunkno; // Number of current chunk, index starts at 1
        chunkinfo[3] = 0; // previous chunk
        chunkinfo[4] = 0; // next chunk
        chunkinfo[5] = 0; // index of first dataitem, beginnning with 0
        chunkinfo[6] = -1; // index of last dataitem, beginnning with 0

        // Recalculate parameter for data that contains only one chunk
        if (size > 0 && chunkinfo[2] > 0 && ((chunkinfo[2] - 1) * chunkinfo[1]) >= size)
            chunkinfo[2] = 1 + ((size - 1) / chunkinfo[1]);

        // previous chunk
        if (chunkinfo[2] > 1)
            chunkinfo[3] = chunkinfo[2] - 1;

        // first hit in current chunk, but minimum 0 for chunk 1 is
        // returned.
        chunkinfo[5] = chunkinfo[1] * (chunkinfo[2] - 1);
        // calc next chunk needed count of last needed index
        chunkinfo[6] = chunkinfo[5] + chunkinfo[1] - 1;

        // if size is negative, dont check against maximum
        if (size > -1 && chunkinfo[6] >= size) { // maximum
            chunkinfo[6] = size - 1;
        } else {
            // The next chunk is only a candidate here. addChunkInfo still drops it when it lies
            // past the last chunk.
            chunkinfo[4] = chunkinfo[2] + 1; // there are more chunks
        }

        return chunkinfo;
    }

    /**
     * Adds the chunk information as attributes to the given Element.
     *
     * <pre>
     * hits=&quot;&quot; chunksize=&quot;&quot; chunk=&quot;&quot; previouschunk=&quot;&quot; nextchunk=&quot;&quot; lastchunk=&quot;&quot;
     * </pre>
     *
     * @param resultElement key will be added to this tag
     * @param chunkinfo     result of getChunkinfo()
     */
    public static void addChunkInfo(Element resultElement, int[] chunkinfo) {
        resultElement.setAttribute("hits", String.valueOf(chunkinfo[0]));
        resultElement.setAttribute("chunksize", Integer.toString(chunkinfo[1]));
        resultElement.setAttribute("chunk", Integer.toString(chunkinfo[2]));
        int lastChunk = 0;
        if (chunkinfo[0] > 0)
            lastChunk = ((chunkinfo[0] - 1) / chunkinfo[1]) + 1;
        if (chunkinfo[3] > 0) {
            resultElement.setAttribute("previouschunk", String.valueOf(chunkinfo[3]));
        }
        // The next chunk is emitted only if it exists. This covers the case of a negative size,
        // where getChunkinfo always sets a next chunk.
        if (chunkinfo[4] > 0 && chunkinfo[4] <= lastChunk) {
            resultElement.setAttribute("nextchunk", String.valueOf(chunkinfo[4]));
        }
        resultElement.setAttribute("lastchunk", Integer.toString(lastChunk));
    }

    /**
     * get Contenttype from document element.
     *
     * @param document XML Document
     * @return Contenttype if found document element else -1
     */
    public static int getContenttype(Document document) {
        int result = -1;
        String attributeValue = document.getDocumentElement().getAttribute(CONTENTTYPE_ATTRIBUTE_NAME);
        if (attributeValue != null && attributeValue.length() > 0)
            result = BasicStringTool.toInt(attributeValue, -1);
        return result;
    }

    /**
     * set ContentType as attribute to document element.
     *
     * @param document    XML Document
     * @param contentType
     */
    public static void setContenttype(Document document, int contentType) {
        document.getDocumentElement().setAttributeNS("http://www.elvotec.de/2000/rde/rd", CONTENTTYPE_ATTRIBUTE_NAME,
                Integer.toString(contentType));
    }

    public static boolean isWritableSource(AttributeConstants.Source source) {
        return AttributeConstants.WRITABLE_SOURCE_SET.contains(source);
    }

    /**
     * Check for the current ProcessModeId value and return whether its value equals the value of the current element's rde-id attribute.
     * If the ProcessModeId is empty, the result is <code>false</code>.
     *
     * @param context
     * @param element
     * @return
     */
    public static boolean isProcessModeIdEqualsRdeId(final XmlProcessingContext context, final Element element) {
        boolean result = false;
        String id = context.getProcessModeId();
        if (id != null && id.length() > 0) {
            String elementRdeId = element.getAttribute("rde-id");
            // A leading '!' on the element's rde-id is ignored in the comparison.
            if (elementRdeId != null && elementRdeId.startsWith("!"))
                elementRdeId = elementRdeId.substring(1);
            result = id.equals(elementRdeId);
        }
        return result;
    }

    /**
     * Check for ProcessModeId value.
     * Clear ProcessMode if its value is empty or equals the value of the current element's rde-id attribute.
     *
     * @param context
     * @see #isProcessModeIdEqualsRdeId
     */
    public static void handleProcessModeBreak(final XmlProcessingContext context) {
        // Only process mode index 2 is cleared here, when its id is empty or matches this element.
        if (context.getProcessModeIndex() == 2) {
            String id = context.getProcessModeId();
            if (id == null || id.length() == 0
                    || isProcessModeIdEqualsRdeId(context, context.getDynamentElement())) {
                context.setProcessMode(null);
                context.setProcessModeId(null);
            }
        }
    }

    /**
     * Creates an element for use as the result node of a dynament. If the node's name is wrong, it is tried to fix this.
     *
     * @param dynament    dynament whose document is used
     * @param context
     * @param elementName Name of the element to be created
     * @param errorCode   error code reported if the name is invalid
     * @return the created element
     */
    public static Element createElementNS(final XmlDynaMent dynament, final XmlProcessingContext context,
                                          final String elementName, final int errorCode) {
        Element result;
        try {
            result = DOMHelper.createElementNS(dynament.getDocument(context), elementName);
        } catch (DOMException ex) {
            logLogger.trace("XmlDynamentHelper.createElementNS", ex);
            // Cannot create element, probably invalid name
            reportError(dynament, context, errorCode, "Warn", "'" + elementName
                    + "' is an invalid element name.");
            // To prevent further following errors, retry with a
            // corrected element name.
            String checkedElementName = DOMHelper.handleElementName(elementName);
            // The retry uses the corrected name. If that also fails, the DOMException propagates.
            result = DOMHelper.createElementNS(dynament.getDocument(context), checkedElementName);
        }
        return result;
    }

    /**
     * Creates a <code>DSWebletRequest</code> from parameters taken from the <code>ParameterHandler</code> as specified by the value of the
     * attribute <code>requestParamsAttr</code>.
     * Returns <code>null</code> if parameter <code>parameters</code> is <code>null</code> or if <code>requestParamsAttr</code> is "none".
     * For <code>requestParamsAttr</code> == "readonly" a new HashMap with copies of the String arrays of the <code>ParameterHandler</code> hash map is created.
     * For <code>requestParamsAttr</code> == "readwrite" the <code>parameters</code> hash map is set in <code>DSWebletRequest</code>.
     *
     * @param parameters        Parameters of a <code>ParameterHandler</code>.
     * @param requestParamsAttr Value of the attribute request-parameters: "none"/"readonly"/"readwrite".
     * @return
     */
    public static DSWebletRequest createWebletRequest(ParameterHandler parameters, String requestParamsAttr) {
        DSWebletRequest result = null;

        if (parameters != null && !"none".equals(requestParamsAttr)) {
            result = DSWebletRequestFactory.newInstance();

            if ("readonly".equals(requestParamsAttr)) {
                // "readonly" hands the script a copied map with copied arrays, so changes never
                // reach the handler. "readwrite" shares the live map.
                Map<String, String[]> scriptParameters = new HashMap<String, String[]>();
                for (Map.Entry<String, String[]> entry : parameters.getParameters().entrySet()) {
                    scriptParameters.put(entry.getKey(), BasicStringTool.copy(entry.getValue()));
                }
                result.setParameterTable(scriptParameters);
            } else if ("readwrite".equals(requestParamsAttr)) {
                result.setParameterTable(parameters.getParameters());
            } else {
                dynament_processingLogger.trace("Unknown value of attribute 'request-parameters'value={}", requestParamsAttr);
            }
        }
        return result;
    }

    /**
     * Takes care of the request parameter flag <code>request-parameters</code>.
     * <code>request-parameters="none"</code>: nothing to do.
     * <code>request-parameters="readonly"</code>: only the non principal <code>ParameterHandler</code> was cloned. Nothing to do.
     * <code>request-parameters="readwrite"</code>: the <code>webletRequest</code>'s parameter table was set as HashMap from the
     * <code>ParameterHandler</code> and <code>WebletScriptingTool</code> had a chance to modify the hash map. Now bring back the modified
     * HashMap content to the <code>ParameterHandler</code>.
     * A parameter is only set again if its values differ from the current ones.
     *
     * @param requestParameters
     * @param webletRequest
     * @param requestParamsAttr
     */
    public static void handleRequestParametersReadWriteFlag(ParameterHandler requestParameters,
                                                            DSWebletRequest webletRequest, String requestParamsAttr) {

        if ("readwrite".equals(requestParamsAttr) && requestParameters != null
                && webletRequest != null) {
            Map<String, String[]> paramsAfterScriptProcessing = webletRequest.getParameterTable();
            if (paramsAfterScriptProcessing != null) {
                for (Map.Entry<String, String[]> entry : paramsAfterScriptProcessing.entrySet()) {
                    String newParamKey = entry.getKey();
                    String[] newParamValue = entry.getValue();
                    // overwrite orig parameter by new one if value array
                    // wasn't identical at script processing time!
                    if (!Arrays.equals(newParamValue, requestParameters.getParameterValues(newParamKey))) {
                        requestParameters.setParameter(newParamKey, newParamValue);
                    }
                }
            }
        }
    }

    /**
     * Check whether the dynament is allowed to use the connector.
     *
     * @param connector name of the connector
     * @param context
     * @return true, if variant is visible
     */
    public static boolean checkConstraints(final String connector, final XmlDynaMentProcessingContext context,
                                           XmlDynaMent dynament) {
        if (connector == null) {
            return true;
        }
        Attribute connectorattr = RegistryUtils.getAttribute(connector);
        Constraints constraints = null;
        if (connectorattr != null) {
            constraints = connectorattr.getConstraints();
        } else if (dynament.getType().getErrorOffset() == 28000) {
            // report connector processing
            ReportConnectors connectors = dataStore.get(ReportConnectors.class);
            ConnectorData connectorData = connectors.getConnector(connector);
            if (connectorData != null) {
                constraints = connectorData.getConstraints();
            }
        }
        boolean valid = checkConstraints(constraints, getConstraintsEvaluationContext(context, dynament), context);
        if (!valid) {
            reportError(dynament, context, -30);
        }
        return valid;
    }

    /**
     * @return a context with the current user and the current content
     */
    public static ConstraintsEvaluationContextImpl getConstraintsEvaluationContext(
            final XmlDynaMentProcessingContext context, XmlDynaMent dynament) {
        final ConstraintsEvaluationContextImpl evalcontext = new ConstraintsEvaluationContextImpl(
                (User) context.getValue("rde-rd:user"),
                (StandardContent) context.getValue("rde-rd:content"));
        evalcontext.setInlineFunctionParser(context.forceInlineFunctionParser(dynament));
        return evalcontext;
    }

    /**
     * @return true if no constraints are specified or the current user is allowed to view the content
     */
    public static boolean checkConstraints(final Constraints constraints, final ConstraintsEvaluationContextImpl evalcontext, final XmlDynaMentProcessingContext context){
        boolean valid = false;
        // Empty or absent constraints always grant access.
        if (constraints != null && !constraints.constraintsIsEmpty()) {
            boolean previousIgnoreProtocol = context.getInlineFunctionDatas().isIgnoreProtocol();
            try {
                // The protocol is suppressed while constraints are evaluated, and the result is
                // merged explicitly after grantRead. The finally block restores the previous flag
                // even if evaluation throws.
                context.getInlineFunctionDatas().setIgnoreProtocol(true);
                valid = BAO.Constraints().grantRead(constraints, evalcontext);
                context.forceDocumentRequestProtocol().mergeDocumentRequestProtocol(
                        evalcontext.getDocumentRequestProtocol());
            } finally {
                context.getInlineFunctionDatas().setIgnoreProtocol(previousIgnoreProtocol);
            }
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Creates a new node depending on the context mode.
     *
     * @param document
     * @param contextMode 1 creates a CDATA section, 0 and 5 create a text node
     * @return Node containing the text, <code>null</code> for other modes
     */
    public static Node createElement(Document document, final String text, final int contextMode) {

        Node result = null;

        // Mode 1 gives CDATA, modes 0 and 5 give text, and any other mode returns null.
        switch (contextMode) {
            case 1:
                result = document.createCDATASection(text);
                break;
            case 0:
            case 5:
                result = document.createTextNode(text);
                break;
            default:
        }
        return result;
    }

    /**
     * Sets the dynament attribute <code>cachekeyAttribute</code> to the value <code>cacheKey</code>, because a next call of the dynament
     * must pick it up.
     *
     * @param context
     * @param cachekeyAttribute attribute to set
     * @param cacheKey          atribute value that shall be set in attribute, usually the identity
     * @param dm                dynament which defines the attribute
     */
    public static void setCacheKeyAttribute(final XmlDynaMentProcessingContext context, String cachekeyAttribute,
                                            final String[] cacheKey, final XmlDynaMent dm, final String originatorComment) {
        AttributeConstants.Source source = AttributeConstants.Source.REQUEST;
        // A prefix like "session:" selects the source. An unknown prefix keeps REQUEST and leaves
        // the whole string, prefix included, as the attribute name.
        int sepIndex = cachekeyAttribute.indexOf(':');
        if (sepIndex > -1) {
            String sourceValue = cachekeyAttribute.substring(0, sepIndex);
            source = EnumHelper.valueOf(AttributeConstants.Source.class, sourceValue,
                    AttributeConstants.Source.UNSPECIFIED);
            if (source == AttributeConstants.Source.UNSPECIFIED) {
                source = AttributeConstants.Source.REQUEST;
            } else {
                // substring(sepIndex + 1) on a trailing ':' yields an empty name, so the length
                // check never takes its "" branch.
                cachekeyAttribute = sepIndex < cachekeyAttribute.length() ? cachekeyAttribute.substring(sepIndex + 1) : "";
            }
        }
        NameBean nameInfo = new NameBean(source, cachekeyAttribute);
        String cacheKeyStr = null;
        if (!BasicStringTool.isStringArrayEmpty(cacheKey)) {
            cacheKeyStr = cacheKey[0];
        }

        WriteAttributeDependency writeAttributeDependency = new WriteAttributeDependency();
        writeAttributeDependency.setNameBean(nameInfo);
        // Operation 18 is recorded together with the first key, or null when cacheKey is empty.
        writeAttributeDependency.setOperation(18);
        writeAttributeDependency.setValue(cacheKeyStr);
        context.forceDocumentRequestProtocol().addAttributeDependency(writeAttributeDependency, originatorComment);

        ParameterHandler parameterHandler = getParameterHandler(dm, context, nameInfo, true);
        // Index -1 means the whole value array is written. Otherwise only the first key is stored
        // at the given position.
        if (nameInfo.getIndex() == -1) {
            parameterHandler.setParameter(nameInfo.getAttributeName(), cacheKey);
        } else {
            parameterHandler.setParameter(nameInfo.getAttributeName(), cacheKeyStr, nameInfo.getIndex());
        }
    }

    private static final String RDE_XPATH_BEGIN_MARK = "rde-node";

    /**
     * Returns all nodes that can be found for XPath <code>expression</code>.
     * <p/>
     * Without an rde-node marker the expression is evaluated against the current document.
     * With a marker <code>rde-node(rdeid[,nodename])</code> it is evaluated relative to the nodes referenced by the rde-id.
     *
     * @param expression
     * @param context
     * @return all node that exist. In case the expression is invalid or it does not result in any nodes an empty List is returned.
     */
    public static List<Node> evaluateXPath(String expression, XmlProcessingContext context) {
        List<Node> result = new ArrayList<Node>();
        if (BasicStringTool.isEmptyString(expression)) {
            // no processing
        } else {
            // preliminary evaluation without actual processing
            String[] xpathData = getRdeXPathData(expression);

            // get data identified by rde-id
            String id = xpathData[XPATH_ID];
            // case 0: no RDE-ID => use current document
            Element dynamentElement = context.getDynamentElement();
            RdeIdData rdeIdData;

            // Without an rde-id, the owner document of the dynament is the only context node. This
            // makes the expression absolute within the current page.
            if (BasicStringTool.isEmptyString(id)) {
                rdeIdData = new RdeIdData(null);
                rdeIdData.getNodes().add(dynamentElement.getOwnerDocument());
            } else {
                // some RDEID was given
                // case 1,2: rdeid on current page: with (2) or without (1) node name
                rdeIdData = context.getReferenceList(id);
            }
            if (rdeIdData != null) {
                context.forceDocumentRequestProtocol().addAttributeDependency(rdeIdData.getAttributeDependency(),
                        "rdeid: " + id);

                // check if we need to evaluate only parts of the referenced data
                String rdePath = xpathData[XPATH_RDE];
                int position = -1;
                // For "position=n" only the n-th referenced node (1-based) is processed. A
                // non-numeric n throws NumberFormatException here; this is not caught inside the
                // loop.
                if (rdePath != null && rdePath.startsWith(XPATH_RDENODE_POSITION)) {
                    rdePath = rdePath.substring(XPATH_RDENODE_POSITION.length());
                    position = Integer.parseInt(rdePath);
                }
                // make XPATH expression relative and evaluate, but only
                // for those part elements, where
                // a) no node name is given in the "rde-node" tag or
                // b) the names in both are identical
                int size = rdeIdData.getNodes().size();
                for (int refIdx = 0; refIdx < size; refIdx++) {
                    Node refNode = rdeIdData.getNodes().get(refIdx);

                    // A detached node cannot be searched relative to the document. It is imported
                    // and appended to the dynament element for the time of the evaluation.
                    boolean hasParent = refNode.getNodeType() == Node.DOCUMENT_NODE
                            || refNode.getParentNode() != null;
                    if (!hasParent) {
                        // assign the node to the dynament context, so that it can be searched
                        refNode = dynamentElement.getOwnerDocument().importNode(refNode, true);
                        dynamentElement.appendChild(refNode);
                    }
                    // case a) no node name or "*" given or
                    // b) both are equal or
                    // c) position was given (element reference position)
                    boolean processThis = rdePath == null || "*".equals(rdePath)
                            || refNode.getNodeName().equals(rdePath) || refIdx + 1 == position;
                    if (processThis) {
                        String xpath = "";
                        try {
                            // the expression is relative to the node
                            xpath = xpathData[XPATH];
                            NodeList nodeList = LSXPathFactory.newXPath().evaluate(xpath, refNode);
                            if (nodeList != null) {
                                DOMHelper.addAll(result, nodeList);
                            }
                        } catch (Exception ex) {
                            logLogger.info("can not evaluate xpath '{}'", ex, xpath);
                        }
                    }
                    // The temporary child is removed again so the dynament element keeps its
                    // original children. This must stay paired with the appendChild above.
                    if (!hasParent) {
                        // unassign the node again, do not handle it!
                        dynamentElement.removeChild(refNode);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The xpath expression may contain a rde-node marker like "rde-node(rdeid,nodename)". The second parameter may also be
     * "position=n". In this case we extract rde-id, node name and the true xpath expression for further processing.
     *
     * @param expression RDEC expression
     * @return an array r of Strings. r[0] contains the RDE-ID if any, r[1] contains the node name, r[2] contains the XPath expression
     *         without RDEC-Syntax
     */
    private static String[] getRdeXPathData(String expression) {
        // The slots are XPATH_ID, XPATH_RDE and XPATH. Any slot not filled stays null, and callers
        // test for that.
        String[] result = new String[3];

        // The expression is trimmed first so that the rde-node index and the offsets below refer
        // to the same string.
        expression = expression.trim();
        int index = expression.indexOf(RDE_XPATH_BEGIN_MARK);
        if (index < 0) {
            // case: Processing without replacement needed,
            // standalone X-Path
            result[XPATH] = expression;
        } else {

            int idx1 = expression.indexOf('(', index);
            // The search for ')' starts after '(' so that idx2 can only be greater than idx1 when
            // both are found. If no '(' exists, idx1 is -1 and the check below rejects the marker.
            int idx2 = expression.indexOf(')', idx1 + 1);
            // A marker without a proper parenthesised argument leaves every slot null, including
            // the XPath itself. evaluateXPath then evaluates a null expression, catches the
            // exception and logs it.
            if (idx1 < 0 || idx2 <= idx1) {
                // not detectable as rde-node...()
            } else {
                String[] parameters = StringTool.parseParameterList(expression.substring(idx1 + 1, idx2), ",");
                // One or two arguments are accepted. For any other count the id and node name stay
                // null, but the XPath is still rewritten below.
                if (parameters.length < 1 || parameters.length > 2) {
                    // incorrect parameter number, processing of
                    // rde-node not possible
                } else {
                    // rdeid is the first parameter
                    result[XPATH_ID] = parameters[0];
                    if (parameters.length >= 2) {
                        // explicitly given node name
                        result[XPATH_RDE] = parameters[1];
                    } else {
                        // if no node name was given, use any
                        result[XPATH_RDE] = "*";
                    }
                }
                // The marker is replaced by "." so that the rest of the expression becomes
                // relative to each referenced node. For example, "rde-node(x)/a" becomes "./a".
                result[XPATH] = expression.substring(0, index) + "." + expression.substring(idx2 + 1);
            }
        }
        return result;
    }

    /**
     * Register dynament complexity
     *
     * @param dynamentType
     * @param source
     * @param complexity
     */
    public static void noteComplexity(final DynaMentConstants.DynamentType dynamentType,
                                      final String source, final int complexity) {
        ThreadInfo threadInfo = ThreadCenter.getThreadInfo();

        DynamentComplexityData.DynamentComplexityDatas datas = (DynamentComplexityData.DynamentComplexityDatas) threadInfo
                .getParameter(DynamentComplexityData.DynamentComplexityDatas.class);
        if (datas != null) {
            // There is one map per dynament type, and inside it complexity is summed per source.
            // Nothing is recorded when the thread carries no complexity data.
            Map<String, DynamentComplexityData> map = (Map) datas.get(dynamentType);
            if (map == null) {
                map = new HashMap<String, DynamentComplexityData>();
                datas.put(dynamentType, map);
            }

            DynamentComplexityData data = map.get(source);
            if (data == null) {
                data = new DynamentComplexityData(source);
                map.put(source, data);
            }
            data.addComplexity(complexity);
        }
    }

    public static void preProcessHandleXssEncoding(final XmlProcessingContext context) {
        Deque<String> xssEncodings = (Deque<String>) context.getValue("xss-encoding");
        if (xssEncodings == null) {
            xssEncodings = new ArrayDeque<String>();
            context.putValue("xss-encoding", xssEncodings);
        }
        // Each pre-call adds "false" at the tail, while pop and peek act on the head. They
        // therefore see the oldest entry, not this one.
        xssEncodings.add("false");
    }

    public static void postProcessHandleXssEncoding(final XmlProcessingContext context) {
        Deque<String> xssEncodings = (Deque<String>) context.getValue("xss-encoding");
        // This throws if no pre-call created the deque.
        xssEncodings.pop();
    }

    public static String getXssEncodingDefault(final XmlProcessingContext context,
                                               final String systemConfigurationValue) {
        String result = systemConfigurationValue;
        Deque<String> xssEncodings = (Deque<String>) context.getValue("xss-encoding");
        if (xssEncodings != null && !xssEncodings.isEmpty())
            result = xssEncodings.peek();
        return result;
    }

    public static RdbStatement buildRdbStatements(final InlineFunctionDatas inlineFunctionDatas, String sqlStatement,
                                                  final List<RdbDynaMentParam> statementParams) {

        // A first statement is built only to supply the parameter map used to resolve PARAM
        // references.
        RdbStatement rdbStatement = new RdbStatement(sqlStatement, statementParams, null);
        ContextData contextData = new ContextData(inlineFunctionDatas, rdbStatement.fillStatementParamMap(),
                AttributeConstants.Source.PARAM);

        // replace parameter references with place holders i.e. '?'
        NamesParameterBean extractParameterNames = extractParameterNames(contextData, sqlStatement, "?");
        List<String> extractedParameters = null;
        if (extractParameterNames != null) {
            sqlStatement = extractParameterNames.getReplacedStatement();
            extractedParameters = extractParameterNames.getParameters();
        }

        // If the extraction returns null, the original SQL is kept and the parameter list is null.
        return new RdbStatement(sqlStatement, statementParams, extractedParameters);
    }

    /**
     * Searching for NameBeans extracted from a statement, all with source PARAM
     *
     * @param inlineFunctionDatas
     * @param dynamentStatement
     * @param placeholder to use for a found and replaced parameter
     * @return replacedStatement and a list of found parameter in order
     */
    public static NamesParameterBean extractParameterNames(InlineFunctionDatas inlineFunctionDatas,
                                                           String dynamentStatement, String placeholder) {
        NamesParameterBean result = null;

        InlineFunctionDatas datas = new SourceParamNotReplacedInlineFunctionDatas(inlineFunctionDatas);

        // process all every kind of inline-expressions for removing all already resolvable parts
        // as there can still be some inline-expressions we have are limitation that the cannot be resolved here
        InlineFunctionParser inlineFunctionParser = InlineFunctionUtils.createInlineFunctionParser(datas);
        String statement = inlineFunctionParser.replaceInlineExpression(dynamentStatement);
        // Any "[#" left after the first pass is an inline expression that could not be resolved.
        // Only these are analysed for PARAM references.
        int index = statement.indexOf("[#");
        if (index > -1) {

            // now change to a DummyInlineFunctionDatas that supports all sources and always delivers a value that is not null
            inlineFunctionParser.setDatas(new SupportAllSourcesValuesNeverNullInlineFunctionDatas());

            // Analyze inline-expression and when PARAMs found then subtitute them
            StringBuilder replacedStatement = new StringBuilder();
            List<String> parameters = new ArrayList<String>();
            int lastPos = 0;

            List<NotationValue> notationValues = new ArrayList<NotationValue>();
            inlineFunctionParser.setNotationValues(notationValues);
            while (index > -1) {

                boolean ok = false;

                notationValues.clear();

                int endPos = inlineFunctionParser.parseInlineExpression(index, statement);
                if (endPos > -1) {
                    // A match counts only if it is exactly one PARAM reference. Anything else,
                    // such as a nested expression or another source, makes the method return null
                    // and discard all replacements.
                    if (notationValues.size() == 1) {
                        NotationValue last = notationValues.get(0);
                        if (AttributeConstants.Source.PARAM == last.getNameBean().getSource()) {


                            // The text before the reference is copied, then the placeholder. The
                            // original expression text is kept in order, so parameters line up
                            // with the '?' marks. For "a=[#x#] and b=[#y#]" the parameters are two
                            // images and the result is "a=? and b=?".
                            replacedStatement.append(statement.substring(lastPos, index)).append(placeholder);
                            lastPos = endPos;
                            String image = statement.substring(index, endPos);
                            parameters.add(image);

                            index = statement.indexOf("[#", endPos);

                            ok = true;
                        }
                    }
                }

                // abort the whole parameter name extraction unless the expression is a single PARAM reference
                if (!ok)
                    return null;
            }
            // append remainder without parameters
            if (lastPos < statement.length()) {
                replacedStatement.append(statement.substring(lastPos));
            }
            if (!parameters.isEmpty())
                result = new NamesParameterBean(replacedStatement.toString(), parameters);

        } else if (!dynamentStatement.equals(statement)) {
            result = new NamesParameterBean(statement, new ArrayList<String>());
        }

        return result;
    }

    public static class NamesParameterBean implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String replacedStatement;
        private final List<String> parameters;

        public NamesParameterBean(String replacedStatement, List<String> parameters) {
            this.replacedStatement = replacedStatement;
            this.parameters = parameters;
        }

        public String getReplacedStatement() {
            return replacedStatement;
        }

        public List<String> getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            return "NamesParameterBean{" + "replacedStatement=" + replacedStatement + ", parameters=" + parameters + '}';
        }

    }

    public static class SourceParamNotReplacedInlineFunctionDatas implements InlineFunctionDatas {

        private final InlineFunctionDatas functionDatas;

        public SourceParamNotReplacedInlineFunctionDatas(final InlineFunctionDatas functionDatas) {
            this.functionDatas = functionDatas;
        }

        public ParameterHandler getParameterHandler(NameBean nameBean) {
            return functionDatas.getParameterHandler(nameBean);
        }

        public Collection<Object> getAdditionalParameters() {
            return functionDatas.getAdditionalParameters();
        }

        public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
            // INTERN lookups are served as PARAM lookups on a copy, so the caller's NameBean keeps
            // its source.
            if (nameBean.getSource() == AttributeConstants.Source.INTERN) {
                NameBean internNameBean = new NameBean(nameBean);
                internNameBean.setSource(AttributeConstants.Source.PARAM);
                return functionDatas.getAttributeValues(internNameBean, defaultValue);
            } else {
                return functionDatas.getAttributeValues(nameBean, defaultValue);
            }
        }

        public String getAttributeValue(NameBean nameBean, String defaultValue) {
            if (nameBean.getSource() == AttributeConstants.Source.INTERN) {
                NameBean internNameBean = new NameBean(nameBean);
                internNameBean.setSource(AttributeConstants.Source.PARAM);
                return functionDatas.getAttributeValue(internNameBean, defaultValue);
            } else {
                return functionDatas.getAttributeValue(nameBean, defaultValue);
            }
        }

        public boolean replaceSources(final NameBean nameBean) {
            // PARAM references are deliberately left unreplaced so they survive the first pass as
            // "[#...#]" and can become placeholders afterwards.
            boolean result = (nameBean.getSource() != AttributeConstants.Source.PARAM);
            return result;
        }

        public boolean executeInlineFunctions(NameBean nameBean) {
            return functionDatas.executeInlineFunctions(nameBean);
        }
    }

    public static class SupportAllSourcesValuesNeverNullInlineFunctionDatas implements InlineFunctionDatas {

        private static final long serialVersionUID = 1L;

        public ParameterHandler getParameterHandler(NameBean nameBean) {
            // This data holder is only used for parsing, after resolution, and never hands out
            // parameter handlers.
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Collection<Object> getAdditionalParameters() {
            return Collections.emptySet();
        }

        public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
            return new String[]{""};
        }

        public String getAttributeValue(NameBean nameBean, String defaultValue) {
            return "";
        }

        public boolean replaceSources(final NameBean nameBean) {
            return true;
        }

        public boolean executeInlineFunctions(NameBean nameBean) {
            return true;
        }
    }
}
