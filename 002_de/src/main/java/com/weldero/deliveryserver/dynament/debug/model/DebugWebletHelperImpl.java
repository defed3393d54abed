package com.weldero.deliveryserver.dynament.debug.model;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;
import com.weldero.deliveryserver.security.dialogtoken.DialogToken;
import com.weldero.deliveryserver.util.LinkedEntryList;
import com.weldero.deliveryserver.util.rdeid.api.RdeIdParameterHandler;
import com.weldero.deliveryserver.util.rdeid.model.RdeIdData;

import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.xmaps.content.ContentParameterHandlerFetcher;
import de.elvotec.dbaccess.xmaps.content.ContentParameterHandlerFetcherFactory;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.SessionHelper;
import de.elvotec.idea.bb.base.SessionUtils;
import de.elvotec.idea.bb.client.WebletSessionUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAction;
import de.elvotec.idea.bb.weblet.support.webform.WebFormAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormConstants;
import de.elvotec.idea.bb.weblet.support.webform.WebFormDesktopAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElement;
import de.elvotec.idea.bb.weblet.support.webform.WebFormElementUtils;
import de.elvotec.idea.bb.weblet.support.webform.WebFormFieldSet;
import de.elvotec.idea.bb.weblet.support.webform.WebFormHiddenField;
import de.elvotec.idea.bb.weblet.support.webform.WebFormHtmlFragment;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImage;
import de.elvotec.idea.bb.weblet.support.webform.WebFormImageAnchor;
import de.elvotec.idea.bb.weblet.support.webform.WebFormInput;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSinglelineText;
import de.elvotec.idea.bb.weblet.support.webform.WebFormSpace;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTable;
import de.elvotec.idea.bb.weblet.support.webform.WebFormTableCell;
import de.elvotec.idea.bb.weblet.support.webform.WebFormToolbar;
import de.elvotec.idea.bb.weblet.support.webform.WebFormUtils;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ElementParameterHandler;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.xpath.LSXPath;
import de.elvotec.liveserver.xpath.LSXPathFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.xmaps.content.ContentUtilities;
import de.elvotec.xmaps.reddotmode.PreviewAttributeLRUHandler;
import de.elvotec.xmaps.reddotmode.RedDotConstants;
import de.elvotec.xmaps.rendering.drp.AttributeDependency;
import de.elvotec.xmaps.rendering.drp.AttributeDependencyHelper;
import de.elvotec.xmaps.rendering.drp.ContextDynamentProcessModeDepedency;
import de.elvotec.xmaps.rendering.drp.DocumentRequestProtocol;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;
import de.elvotec.xmaps.rendering.drp.UserAttributeCondition;
import de.elvotec.xmaps.rendering.drp.WriteAttributeDependency;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class has helper methods for debug weblets.
 */

@RevisionInfo(revision = "$Revision: 68595 $", name = "")
public class DebugWebletHelperImpl implements DebugWebletHelper {

    /**
     * This set contains all reserved attribute names which are not shown
     * in the additional information string of a DynaMent or DynaMents element.
     */
    private static final Set<String> RESERVED_ATTRIBUTE_NAMES =
            Collections.unmodifiableSet(
                    new HashSet<String>(
                            Arrays.asList(new String[]{"debug-name", "", "debug-Children-FinalError",
                                    "type"}
                            )
                    )
            );

    /**
     * Characters which has to be escaped.
     */
    private static final BitSet RESERVEDCHARACTERS = new BitSet();

    /**
     * Flag which indicates that the saved contents should be saved to xml file in the live
     * directory for debug purpose; value is setup by a configuration parameter.
     */
    private String previewDebugSave;

    /**
     * The session helper.
     */
    private SessionHelper sessionHelper;    

    /**
     * Init method
     *
     * @param context the service config context
     */
    public void config(ServiceConfigContext context) {

        RESERVEDCHARACTERS.set('.');
        sessionHelper = DSHelperProvider.get(SessionHelper.class);
        internConfig(context);
    }

    /**
     * inner Init Method
     *
     * @param context the service configuration context
     */
    private void internConfig(ServiceConfiguration context) {

        previewDebugSave = context.getProperty("de.elvotec.preview.debug.xml.saving.enabled", "false");
    }

    /**
     * reconfig cms
     *
     * @param context The service configuration context.
     */
    public void reconfig(ServiceConfiguration context) {

        internConfig(context);
    }


    public String getDynamentChildrenName(Element element) {

        String name = null;
        if (element != null && isTypeDynamentChildren(element)) {
            name = element.getNodeName();
            int idx = name.indexOf(':');
            if (idx > -1) {
                name = name.substring(idx + 1);
            }
        }
        return name;
    }

    /**
     * Return true if the give node is a DynaMent childrens.
     *
     * @param element The node to be tested.
     * @return boolean Returns true, if the node is a DynaMent childrens; otherwise false.
     */
    public boolean isTypeDynamentChildren(Element element) {

        boolean result = false;
        if (element != null && "dynamentChildren".equals(element.getAttribute("type"))) {
            result = true;
        }
        return result;
    }

    public String getSourceIcon(RedDotConstants.AttributeMode attrMode) {

        String icon = "image.project_small";
        switch (attrMode) {
            case SESSION:
                icon = "image.session";
                break;
            case USER:
                icon = "image.user_small";
                break;
            case REQUEST:
                icon = "image.request";
                break;
            case USED:
                icon = "image.used";
                break;
            case FAVORITE:
                icon = "image.favorites";
                break;
            case DYNAMENTS:
                icon = "image.dynaments";
                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * Create the navigation table for an attribute source.
     *
     * @param session The weblet session
     * @return WebFormTable The table
     */
    private WebFormTable createNavigationTable(WebletSession session) {

        WebFormTable table = new WebFormTable(session);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        for (int i = 0; i < 39; i++) {
            table.createAndAppendCell("", "ioWebFormNaviItemEmpty");
        }
        table.createAndAppendCell("", "ioWebFormNaviItemEmptyLast");
        table.appendRow();
        return table;
    }

    /**
     * Read new open/close item name. If <code>itemName</code> shows an open/close item,
     * then this method changes this item. Otherwise if <code>req</code> has an open/close
     * item request, then this method changes this item.
     *
     * @param req          The weblet request
     * @param itemPath     Open/close item name request (can be <code>null</code>)
     * @param debugContext The debug context with the set of registered item names
     */
    public void getItemOnOffSet(DSWebletRequest req, String itemPath, AbstractDebugContext debugContext) {

        boolean openAll = false;
        if (req != null) {
            openAll = BasicStringTool.isPositive(req.getParameter("open_all"));
        }
        if (itemPath != null) {
            if (debugContext.getOnOff().contains(itemPath)) {
                if (openAll && itemPath.indexOf('.') == -1) {
                    if (RedDotConstants.AttributeMode.USED == debugContext.getAttrMode() || RedDotConstants.AttributeMode.FAVORITE == debugContext.getAttrMode()) {
                        removeRootPathes(debugContext.getOnOff());
                    } else {
                        removePath(debugContext.getOnOff(), itemPath);
                    }
                } else {
                    debugContext.getOnOff().remove(itemPath);
                }
            } else {
                debugContext.getOnOff().add(itemPath);
                if (openAll && itemPath.indexOf('.') == -1) {
                    if (RedDotConstants.AttributeMode.USED == debugContext.getAttrMode() || RedDotConstants.AttributeMode.FAVORITE == debugContext.getAttrMode()) {
                        req.setParameter("reddot_open_path", "");  // used, favorite rootpathes
                    } else {
                        req.setParameter("reddot_open_path", itemPath);
                    }
                }
            }
        }
    }

    /*
     * Remove all pathes which starts with itemPath.
     *
     * @param set Set with pathes
     * @param itemPath Attribute path
     */
    private void removePath(Set<String> set, String itemPath) {

        Set<String> toRemove = new HashSet<String>();
        for (String path : set) {
            if (path.startsWith(itemPath)) {
                toRemove.add(path);
            }
        }
        if (!toRemove.isEmpty()) {
            set.removeAll(toRemove);
        }
    }

    /*
     * Remove all pathes with dummy root nodes.
     *
     * @param set Set with pathes
     */
    private void removeRootPathes(Set<String> set) {

        set.remove("");
        set.remove(RedDotConstants.AttributeMode.USED.getName());
        set.remove(RedDotConstants.AttributeMode.FAVORITE.getName());
        set.remove(RedDotConstants.AttributeMode.SESSION.getName());
        set.remove(RedDotConstants.AttributeMode.USER.getName());
        set.remove(RedDotConstants.AttributeMode.REQUEST.getName());
        set.remove(RedDotConstants.AttributeMode.SYSTEM.getName());
        set.remove(RedDotConstants.AttributeMode.CONTENT.getName());
        set.remove(RedDotConstants.AttributeMode.GROUP.getName());
        set.remove(RedDotConstants.AttributeMode.REGISTRY.getName());
        set.remove(RedDotConstants.AttributeMode.COOKIE.getName());
        set.remove(RedDotConstants.AttributeMode.RESPONSE.getName());
    }


    /**
     * Collect the attributes used by the document request protocol into the new parameter handler.
     *
     * @param session            The session
     * @param debugContext       The debug context
     * @param attrMode           The attribute source mode
     * @param newParameterHandler The target parameter handler
     * @throws Exception Exception
     */
    public void setUsedParameterHandler(WebletSession session, AbstractDebugContext debugContext, RedDotConstants.AttributeMode attrMode, ParameterHandler newParameterHandler) throws Exception {

        ParameterHandler parameterHandler = debugContext.getParameterHandler(attrMode);
        if (parameterHandler != null) {
            setUsedParameterHandler(debugContext.getDocumentRequestProtocol(), attrMode, session, parameterHandler, newParameterHandler, new LinkedList<String>());
        }
    }

    // set used parameter handler
    private void setUsedParameterHandler(DocumentRequestProtocol drp, RedDotConstants.AttributeMode attrMode, WebletSession session, ParameterHandler parameterHandler, ParameterHandler newParameterHandler,
                                         Deque<String> contexts) {

        if (drp != null) {
            LinkedEntryList<AttributeDependency> attributeDependencies = drp.getAttributeDependencies();
            if (attributeDependencies != null && !attributeDependencies.isEmpty()) {
                for (Iterator iterator = attributeDependencies.iterator(); iterator.hasNext(); ) {
                    LinkedEntryList.LinkedEntry<AttributeDependency> linkedEntry = (LinkedEntryList.LinkedEntry<AttributeDependency>) iterator.next();
                    AttributeDependency attributeDependency = linkedEntry.getEntry();
                    switch (attributeDependency.getDependencyType()) {
                        case EXPRESSION:
                            ExpressionAttributeDependency expressionAttributeDependency = (ExpressionAttributeDependency) attributeDependency;
                            List<String> constraintList = AttributeDependencyHelper.getAllUsedAttributes(expressionAttributeDependency);
                            if (constraintList != null && !constraintList.isEmpty()) {
                                Iterator<String> it = constraintList.iterator();
                                while (it.hasNext()) {
                                    String source = it.next();
                                    int idx = source.indexOf(':');
                                    if (idx > -1) {
                                        String sourceName = source.substring(0, idx);
                                        if (attrMode.getSource().getName().equals(sourceName)) {
                                            String attrName = source.substring(idx + 1);
                                            setToParameterHandler(newParameterHandler, attrName, attrName, attrMode, parameterHandler, contexts);
                                        }
                                    }
                                }
                            }
                            break;
                        case WRITE:
                            WriteAttributeDependency writeAttributeDependency = (WriteAttributeDependency) attributeDependency;
                            if (attrMode.getSource() == writeAttributeDependency.getNameBean().getSource()) {
                                String attrName = writeAttributeDependency.getNameBean().getValue();
                                if (attrName != null) {
                                    String path = contentParameterHandler(session, parameterHandler, attrName, writeAttributeDependency.getNameBean(), attrMode);
                                    setToParameterHandler(newParameterHandler, attrName, path, attrMode, parameterHandler, contexts);
                                }
                            }
                            break;
                        case UAC:
                            UserAttributeCondition uac = (UserAttributeCondition) attributeDependency;
                            if (uac.getNameBean() != null && !UserAttributeCondition.DEFAULT_NAMEBEAN.equals(uac.getNameBean()) && attrMode.getSource() == uac.getNameBean().getSource()) {

                                String attrName = uac.getNameBean().getValue();
                                if (attrName != null) {
                                    String path = contentParameterHandler(session, parameterHandler, attrName, uac.getNameBean(), attrMode);
                                    setToParameterHandler(newParameterHandler, attrName, path, attrMode, parameterHandler, contexts);
                                }
                            }
                            break;
                        case PROCESS:
                            ContextDynamentProcessModeDepedency contextDynamentProcessModeDepedency = (ContextDynamentProcessModeDepedency) attributeDependency;
                            DocumentRequestProtocol documentRequestProtocol = contextDynamentProcessModeDepedency.getDocumentRequestProtocol();
                            contexts.addFirst(contextDynamentProcessModeDepedency.getContext());
                            setUsedParameterHandler(documentRequestProtocol, attrMode, session, parameterHandler, newParameterHandler, contexts);
                            contexts.poll();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Copy the flags and values of an attribute into the parameter handler under its display path.
     */
    public void setToParameterHandler(ParameterHandler parameterHandler, String attrName, String attrPath, RedDotConstants.AttributeMode attrMode, ParameterHandler handler, Collection<String> contexts) {

        String path = attrMode.getName() + '.';
        if (!contexts.isEmpty()) {
            path += "context:" + contexts + '.';
        }
        path += attrPath;
        boolean isPassword = handler.isPasswordFlag(attrName);
        boolean isReadOnly = handler.isReadOnlyFlag(attrName);
        parameterHandler.setReadOnlyFlag(path, isReadOnly);
        parameterHandler.setPasswordFlag(path, isPassword);
        String[] values = handler.getParameterValues(attrName);
        if (BasicStringTool.isStringArrayEmpty(values)) {
            parameterHandler.setParameter(path, "null");
        } else {
            parameterHandler.setParameter(path, values);
        }
    }

    @Override
    public String contentParameterHandler(WebletSession session, ParameterHandler parameterHandler, String attrName, NameBean nameBean, RedDotConstants.AttributeMode attrMode) {

        String result = attrName;
        if (RedDotConstants.AttributeMode.CONTENT == attrMode) {

            String prjID = null;
            String content = null;
            Locale locale = null;
            if (nameBean != null) {
                prjID = nameBean.getInfo(0);
                content = nameBean.getInfo(1);
                locale = LocaleUtils.toLocale(nameBean.getInfo(3));
                result = prjID + '.' + BasicStringTool.encodeToHexHex(content, RESERVEDCHARACTERS) + '.' + LocaleUtils.toString(locale) + '.' + attrName;
            } else {
                StringTokenizer tokenizer = new StringTokenizer(attrName, ".");
                if (tokenizer.hasMoreTokens()) {
                    prjID = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        content = tokenizer.nextToken();
                        content = BasicStringTool.decodeFromHexHex(content);
                        if (tokenizer.hasMoreTokens()) {
                            locale = LocaleUtils.toLocale(tokenizer.nextToken());
                            if (tokenizer.hasMoreTokens()) {
                                StringBuilder buffer = new StringBuilder(tokenizer.nextToken());
                                while (tokenizer.hasMoreTokens()) {
                                    buffer.append('.').append(tokenizer.nextToken());
                                }
                                result = buffer.toString();
                            }
                        }
                    }
                }
            }
            // retrieve the content parameter handler from the service cache
            WrappedParameterHandler wrappedParameterHandler = ReflectionHelper.cast(parameterHandler);
            ContentParameterHandlerFetcher contentParameterHandlerFetcher = ContentParameterHandlerFetcherFactory.buildFetcher(prjID, content, locale);
            ParameterHandlerCacheService parameterHandlerCacheService = Startup.getDiscoverSingleton().get(ParameterHandlerCacheService.class);
            wrappedParameterHandler.setParameterHandler(parameterHandlerCacheService.get(session, contentParameterHandlerFetcher.getKey(), contentParameterHandlerFetcher));
        } // if (RedDotConstants.AttributeMode.CONTENT == attrMode)
        return result;
    }

    /**
     * Fill the preview parameters list to the debug context result map.
     *
     * @param session      The weblet session
     * @param debugContext The debug context
     * @param attrLRU      The attribute LRU handler
     * @param attrMode     The attribute mode
     * @throws Exception Exception
     */
    public void setPreviewAttributeParameterHandler(WebletSession session, AbstractDebugContext debugContext, PreviewAttributeLRUHandler attrLRU, RedDotConstants.AttributeMode attrMode, ParameterHandler newParameterHandler)
            throws Exception {

        ParameterHandler parameterHandler = debugContext.getParameterHandler(attrMode);
        if (parameterHandler != null) {
            List<String> pathList = getPreviewAttributePathList(attrLRU, attrMode);
            if (pathList != null) {
                for (String path : pathList) {
                    String attrName = contentParameterHandler(session, parameterHandler, path, null, attrMode);
                    setToParameterHandler(newParameterHandler, attrName, path, attrMode, parameterHandler, new ArrayList<String>());
                }
            }
        }
    }

    /**
     * Get attribute list from the attribute LRU lists handler.
     *
     * @param attrLRU  The preview LRU handler
     * @param attrMode The attribute mode
     * @return List<String> The list with debug attribute names
     */
    public List<String> getPreviewAttributePathList(PreviewAttributeLRUHandler attrLRU, RedDotConstants.AttributeMode attrMode) {

        List<String> pathList = null;
        if (attrLRU != null) {
            pathList = new ArrayList<String>();
            String prefix = attrMode.getName() + '.';
            int len = prefix.length();
            Iterator<String> iter = attrLRU.getLRUs().listIterator();
            while (iter.hasNext()) {
                String path = iter.next();
                if (path != null && path.startsWith(prefix)) {
                    pathList.add(path.substring(len));
                }
            }
        }
        return pathList;
    }

    /**
     * Create the navigation pathes to parameters.
     *
     * @param session      The weblet session
     * @param debugContext The debug context
     * @param req          The client request
     * @param table        The table
     * @param attrMode     The attribute mode
     * @param rsrc         The resource bundle
     * @throws Exception Exception
     */
    private void createNavigation(WebletSession session, AbstractDebugContext debugContext, DSWebletRequest req, WebFormTable table, RedDotConstants.AttributeMode attrMode, CisResourceBundle rsrc)
            throws Exception {

        int itemAnchor = 0;

        getItemOnOffSet(null, null, debugContext);
        String openPath = req.getParameter("reddot_open_path");
        if (RedDotConstants.AttributeMode.USED == attrMode) {
            ParameterHandler newParameterHandler = new MapParameterHandler();
            // set USED parameters
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.REQUEST, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.USER, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.SESSION, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.SYSTEM, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.CONTENT, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.GROUP, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.REGISTRY, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.COOKIE, newParameterHandler);
            setUsedParameterHandler(session, debugContext, RedDotConstants.AttributeMode.RESPONSE, newParameterHandler);
            // set used attribute list
            createNavigationRow(session, req, table, debugContext, newParameterHandler, null, false, itemAnchor, new ArrayList<String>(), "", null, openPath, rsrc);
        } else if (RedDotConstants.AttributeMode.FAVORITE == attrMode) {
            ParameterHandler newParameterHandler = new MapParameterHandler();
            // set FAVORITE parameters
            PreviewAttributeLRUHandler attrLRU = (PreviewAttributeLRUHandler) session.forceValue("reddot.lru.favorite_attribute");
            // set request, user, session, system, content, group, registry, cookie and response attributes
            if (attrLRU != null) {
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.REQUEST, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.USER, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.SESSION, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.SYSTEM, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.CONTENT, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.GROUP, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.REGISTRY, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.COOKIE, newParameterHandler);
                setPreviewAttributeParameterHandler(session, debugContext, attrLRU, RedDotConstants.AttributeMode.RESPONSE, newParameterHandler);
            }
            // set favorite attribute list
            createNavigationRow(session, req, table, debugContext, newParameterHandler, null, false, itemAnchor, new ArrayList<String>(), "", null, openPath, rsrc);
        } else if (RedDotConstants.AttributeMode.DYNAMENTS == attrMode) {
            ParameterHandler parameterHandler = debugContext.getParameterHandler(attrMode);
            if (parameterHandler != null) {
                createNavigationRow(session, req, table, debugContext, parameterHandler, null, false, itemAnchor, new ArrayList<String>(), "", attrMode, openPath, rsrc);
            }
        } else {
            ParameterHandler parameterHandler = debugContext.getParameterHandler(attrMode);
            if (parameterHandler != null) {
                createNavigationRow(session, req, table, debugContext, parameterHandler, null, false, itemAnchor, new ArrayList<String>(), "", attrMode, openPath, rsrc);
            }
        }
    }

    /**
     * Create a navigation row and, if opened, the rows of its children.
     *
     * @param session      The weblet session
     * @param req          The client request
     * @param table        The table
     * @param debugContext The debug context
     * @param parameterHandler   The parameter handler
     * @param itemName     The name of the item to show
     * @param hasNext      "true", if this is not the last item of a group
     * @param itemAnchor   Anchor
     * @param imageList    The list with the image names
     * @param path         Attribute path
     * @param attributeMode The attribute source mode
     * @param openPath     The path of the opened attribute
     * @param rsrc         The RedDot resource bundle
     * @return int The anchor value.
     */
    private int createNavigationRow(WebletSession session, DSWebletRequest req, WebFormTable table, AbstractDebugContext debugContext, ParameterHandler parameterHandler, String itemName, boolean hasNext,
                                    int itemAnchor, List<String> imageList, String path, RedDotConstants.AttributeMode attributeMode, String openPath, CisResourceBundle rsrc) {

        boolean onOff = false;
        List<String> children = parameterHandler.getChildren(path);
        boolean hasChilds = !children.isEmpty();
        if (itemName != null) {
            String pathID;
            if (attributeMode == null) {  // used or favorite list
                pathID = path;
            } else {
                pathID = attributeMode.getName() + '.' + path;
            }
            if (debugContext.getOnOff() != null) {
                onOff = debugContext.getOnOff().contains(pathID);
            }
            if (openPath != null && pathID.startsWith(openPath)) {
                onOff = true;
                debugContext.getOnOff().add(pathID);
            }
            WebFormElement[] elements = new WebFormElement[2];
            elements[0] = new WebFormDesktopAnchor(String.valueOf(itemAnchor));
            elements[1] = new WebFormDesktopAnchor(pathID);
            table.createAndAppendCell(elements);
            String knotIcon = WebFormUtils.getNodeIcon(hasChilds, hasNext, onOff);
            String anchor = WebFormUtils.getAnchorTag(itemAnchor, 3);

            for (Iterator<String> iter = imageList.iterator(); iter.hasNext();) {
                String image = iter.next();
                WebFormTableCell imgCell = new WebFormTableCell(new WebFormImage(session, image, null, 19, 28, true), "ioWebFormNaviItem");
                imgCell.setNoClosingIndent(true);
                table.appendCell(imgCell);
            }
            if (!hasChilds) {
                WebFormTableCell knotCell = new WebFormTableCell(new WebFormImage(session, knotIcon, null, 19, 28, true), "ioWebFormNaviItem");
                knotCell.setNoClosingIndent(true);
                table.appendCell(knotCell);
            } else {
                WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session, "btOpenclose", knotIcon, rsrc.get(onOff ? "actOpen" : "actClose"), 19, 28, null, null,
                        new String[][]{new String[]{"reddot_attribute_path", pathID}, new String[]{"timestamp", Long.toString(System.currentTimeMillis())}});
                imageAnchor.setTargetControl(WebFormConstants.Frame.EMPTY);
                if (anchor != null) {
                    imageAnchor.setAnchor(anchor);
                }
                WebFormTableCell knotCell = new WebFormTableCell(imageAnchor, "ioWebFormNaviItem");
                knotCell.setNoClosingIndent(true);
                table.appendCell(knotCell);
            }
            itemAnchor++;
            String imageName = getItemImageName(parameterHandler, attributeMode, path, hasChilds, onOff);
            WebFormTableCell itemCell = new WebFormTableCell(new WebFormImage(session, imageName, null, 19, 19, true), "ioWebFormNaviItem");
            itemCell.setNoClosingIndent(true);
            table.appendCell(itemCell);

            String css = "ioWebFormNaviItem";
            if (pathID.equals(debugContext.getSelectedItem())) {
                css = "ioWebFormNaviItemSelect";
            }
            int colSpan = 37;
            elements = getAttributeAnchor(session, parameterHandler, debugContext, pathID, itemName, attributeMode, path, "edit", anchor, css);
            if (elements != null) {
                WebFormTableCell attrCell = new WebFormTableCell(elements, "ioWebFormNaviItem");
                attrCell.setColSpan(colSpan);
                attrCell.setNoClosingIndent(true);
                attrCell.setNoBreak();
                table.appendCell(attrCell);
                table.appendRow();
            }
        } else {  // dummy root node
            onOff = true;
        }
        // recursive
        if (hasChilds && onOff) {
            if (itemName != null) {
                WebFormUtils.updateImageList(imageList, hasNext, onOff);
            }
            String childPath = "";
            if (path.length() > 0) {
                childPath = path + '.';
            }
            for (Iterator<String> iter = children.iterator(); iter.hasNext();) {
                String name = iter.next();
                itemAnchor = createNavigationRow(session, req, table, debugContext, parameterHandler, name, iter.hasNext(), itemAnchor, imageList, childPath + name, attributeMode, openPath, rsrc);
            }
            int size = imageList.size();
            if (size > 0 && path.length() > 0) {
                imageList.remove(size - 1);
            }
        }
        return itemAnchor;
    }

    /**
     * Get the node image name of a debugged DynaMents attribute.
     *
     * @param parameterHandler     The attribute parameter handler
     * @param attributeMode The attribute source mode
     * @param path          The attribute path
     * @param hasChilds     "true", if the item has any children
     * @param onOff         "true", if item is opened
     * @return The atribute node image name
     */
    private String getItemImageName(ParameterHandler parameterHandler, RedDotConstants.AttributeMode attributeMode, String path, boolean hasChilds, boolean onOff) {


        String imageName = "image.action.group";
        if (RedDotConstants.AttributeMode.DYNAMENTS == attributeMode) {
            // get errors
            int childErr = getChildError(parameterHandler, path);
            if (path.indexOf('.') == -1) {  // root
                if (hasChilds) {
                    if (onOff) {
                        if (childErr != 0) {
                            imageName = "image.folder.changed.open";
                        } else {
                            imageName = "image.action.group_open";
                        }
                    } else {
                        if (childErr != 0) {
                            imageName = "image.folder.changed";
                        }
                    }
                }
            } else {
                // child node, here maybe <children of="" xpath="" as="" of:name of nodeset item
                if (isTypeDynamentChildren(((ElementParameterHandler) parameterHandler).getElementFromDebugName(path))) {
                    return "image.dynament.attr";
                }
                // dynament node
                imageName = "image.dynament";  // errcode == 0
                int dynErr = getItemError(parameterHandler, path);
                if (dynErr == 0) {
                    if (childErr != 0) {
                        imageName = "image.dynament.info";
                    }
                } else {
                    if (childErr == 0) {
                        if (dynErr > 0) {
                            imageName = "image.dynament.msg";
                        } else if (dynErr < 0) {
                            imageName = "image.dynament.err";
                        }
                    } else {
                        if (dynErr > 0) {
                            imageName = "image.dynament.msg.info";
                        } else if (dynErr < 0) {
                            imageName = "image.dynament.err.info";
                        }
                    }
                }
            }
        } else {
            if (hasChilds && onOff) {
                imageName = "image.action.group_open";
            }
        }
        return imageName;
    }

    /**
     * Get attribute anchor parts from an attribute item.
     *
     * @param session       The weblet session
     * @param parameterHandler     The attribute parameter handler
     * @param debugContext  The debug context
     * @param pathID        The path id with the attribute mode name as prefix
     * @param itemName      The item name
     * @param attributeMode  The attribute source mode
     * @param path          The attribute path
     * @param action        The action, e.q. <code>edit</code> to show the form editor or <code>source</code> to show the xml source
     * @param anchor        The anchor
     * @param css           The supply CSS class
     * @return WebFormElement[] The anchor parts as array
     */
    private WebFormElement[] getAttributeAnchor(WebletSession session, ParameterHandler parameterHandler, AbstractDebugContext debugContext, String pathID, String itemName,
                                                RedDotConstants.AttributeMode attributeMode, String path, String action, String anchor, String css) {

        String attrName = getItemName(parameterHandler, path, itemName);
        WebFormElement[] elements;
        if (RedDotConstants.AttributeMode.DYNAMENTS == attributeMode && attrName != null && attrName.equals("document")) {
            elements = getDynamentsAnchor(session, debugContext, parameterHandler, path, anchor, css);
        } else {
            elements = new WebFormElement[2];
            String attrValue = getItemValue(parameterHandler, path);
            // get the attribute anchor part
            if (attributeMode == null && (attrValue == null || attrValue.length() == 0)) {
                WebFormSinglelineText lineText = new WebFormSinglelineText(attrName);
                lineText.setCssClass(css);
                elements[0] = lineText;
            } else if (attrName != null && attrName.length() > 0) {
                String url = WebletSessionUtils.buildUrl(session, debugContext.getWebletAlias(), action + "/attribute",
                        new String[][]{new String[]{"reddot_attribute_path", pathID}, new String[]{"timestamp", Long.toString(System.currentTimeMillis())}});
                if (anchor != null) {
                    url += "#" + anchor;
                }
                WebFormAnchor anch = new WebFormAnchor(url, "" + attrName);
                anch.setTargetControl(WebFormConstants.Frame.PREVIEW_RIGHT);
                anch.setCssClass(css);
                elements[0] = anch;
            } else {
                elements[0] = null;
            }
            // get the attribute value part
            if (attrValue != null) {
                elements[1] = WebFormUtils.getTextWithTitle("" + attrValue, null, 90, 0);
            } else {
                elements[1] = null;
            }
        }
        return elements;
    }

    /**
     * Get the attribute name of an debugged attribute item.
     *
     * @param parameterHandler The attribute parameter handler
     * @param path      The attribute path
     * @param itemName  The item name
     * @return The attribute name
     */
    private String getItemName(ParameterHandler parameterHandler, String path, String itemName) {

        String result = null;
        if (path != null && parameterHandler.getType() == ParameterHandlerConstants.ParameterHandlerType.ELEMENT) {
            ElementParameterHandler elementParameterHandler = (ElementParameterHandler) parameterHandler;
            Element element = elementParameterHandler.getElementFromDebugName(path);
            if (element != null) {
                String name = element.getNodeName();
                if (name.equals("document")) {
                    result = name;
                } else if (name.startsWith("")) {
                    result = name.substring(7);
                } else {
                    // get the name of a DyanMents children node, here <children of="" xpath="" as="" of:name of nodeset item
                    result = getDynamentChildrenName(element);
                }
            }
        } else {
            result = BasicStringTool.decodeFromHexHex(itemName);
        }
        return result;
    }

    /**
     * Get the error code from the DebugChildrenFinalError attribute of a parameter item.
     *
     * @param parameterHandler The parameter handler
     * @param path      The attribute path
     * @return Error code
     */
    private int getChildError(ParameterHandler parameterHandler, String path) {

        int error = 0;
        if (path != null) {
            Element element = ((ElementParameterHandler) parameterHandler).getElementFromDebugName(path);
            if (element != null) {
                String errorStr = element.getAttribute("debug-Children-FinalError");
                error = BasicStringTool.toInt(errorStr);
            }
        }
        return error;
    }

    /**
     * Get the error code from "debug-information|report@code" attribute of a parameter item.
     *
     * @param parameterHandler The parameter handler
     * @param path      The attribute path
     * @return Error code
     */
    private int getItemError(ParameterHandler parameterHandler, String path) {

        int error = 0;
        if (path != null) {
            Element element = getDebugInformationElement((ElementParameterHandler) parameterHandler, path, "report");
            if (element != null) {
                String errorStr = element.getAttribute("code");
                error = BasicStringTool.toInt(errorStr);
            }
        }
        return error;
    }

    /**
     * Get the debug information element from a parameter handler item path or
     * <code>null</code>, if the item is not found.
     *
     * @param parameterHandler The parameter handler
     * @param path      The path of the object item
     * @param attrName  The sub element name
     * @return The resource information element or <code>element</code>, if <code>attrName</code> is <code>null</code>
     */
    @Override
    public Element getDebugInformationElement(ElementParameterHandler parameterHandler, String path, String attrName) {

        Element result = null;
        Element element = parameterHandler.getElementFromDebugName(path); // get document element
        if (element != null) {
            Element debugElement = DOMHelper.getChildElementByName(element, "debug-information");
            if (attrName != null) {
                if (debugElement != null) {
                    result = DOMHelper.getChildElementByName(debugElement, attrName);
                }
            } else {
                if (debugElement != null) {
                    result = debugElement;
                } else {
                    result = element;
                }
            }
        }
        return result;
    }

    /**
     * Get DynaMents attribute anchor parts from an attribute item.
     *
     * @param session       The weblet session
     * @param debugContext  The debug context
     * @param parameterHandler     The attribute parameter handler
     * @param path          The attribute path
     * @param anchor        The anchor
     * @param css           The supply CSS class
     * @return WebFormElement[] The anchor parts
     */
    private WebFormElement[] getDynamentsAnchor(WebletSession session, AbstractDebugContext debugContext, ParameterHandler parameterHandler, String path, String anchor, String css) {

        WebFormElement[] elements = new WebFormElement[2];
        ElementParameterHandler elementParameterHandler = (ElementParameterHandler) parameterHandler;
        Element element = elementParameterHandler.getElementFromDebugName(path);
        if (element != null) {
            String cntName = element.getAttribute("content");
            if (BasicStringTool.isEmptyString(cntName)) {
                elements[0] = new WebFormHtmlFragment(debugContext.getInfo());
            } else if ("DynamentCall".equals(cntName) && BasicStringTool.isEmptyString(element.getAttribute("project"))) {
                elements[0] = new WebFormHtmlFragment(cntName);
            } else {
                String prj = element.getAttribute("project");
                String locale = element.getAttribute("locale");
                String datalocale = element.getAttribute("datalocale");
                String type = element.getAttribute("type");

                String url = WebletSessionUtils.buildUrl(session, debugContext.getWebletAlias(), "edit/content",
                        new String[][]{new String[]{"reddot_attribute_path", path}, new String[]{"timestamp", Long.toString(System.currentTimeMillis())}});
                if (anchor != null) {
                    url += "#" + anchor;
                }
                WebFormAnchor anch = new WebFormAnchor(url, "" + cntName + ":");
                anch.setTargetControl(WebFormConstants.Frame.PREVIEW_RIGHT);
                anch.setCssClass(css);
                elements[0] = anch;

                StringBuilder buffer = new StringBuilder();
                buffer.append("").append("").append("").append("");
                buffer.append("project").append("='").append(prj).append("' ").append("locale").append("='").append(locale).append("' ").append("datalocale")
                        .append("='").append(datalocale).append("' ").append("type").append("='").append(ContentUtilities.getContentTypeName(Short.parseShort(type))).append("'");
                elements[1] = WebFormUtils.getTextWithTitle(buffer.toString(), null, 90, 0);
            }
        }
        return elements;
    }

    /**
     * Get the value of parameter handler item.
     *
     * @param parameterHandler The attribute parameter handler
     * @param path      The attribute path
     * @return the first value of the item or <code>null</code>
     */
    private String getItemValue(ParameterHandler parameterHandler, String path) {

        String result = "";
        if (path == null) {
            return null;
        }
        if (parameterHandler.isPasswordFlag(path)) {
            result = "*****";
        } else if (path.length() > 0) {
            if (parameterHandler.getType() == ParameterHandlerConstants.ParameterHandlerType.ELEMENT) {
                ElementParameterHandler elementParameterHandler = (ElementParameterHandler) parameterHandler;
                result = elementParameterHandler.getDescription(path);
                if (result == null) {
                    // get attributes of a DynaMents admin node for information
                    Element element = elementParameterHandler.getElementFromDebugName(path);
                    StringBuilder buffer = new StringBuilder();

                    NamedNodeMap namedNodeMap = element.getAttributes();
                    setFirstAttrMode(namedNodeMap, buffer);
                    for (int i = 0; i < namedNodeMap.getLength(); i++) {
                        Node node = namedNodeMap.item(i);
                        String nodeName = node.getNodeName();
                        if (!"mode".equals(nodeName) && !RESERVED_ATTRIBUTE_NAMES.contains(nodeName)) {
                            buffer.append(nodeName).append("='").append(node.getNodeValue()).append("' ");
                        }
                    }
                    result = buffer.toString();
                    elementParameterHandler.setDescription(path, result);
                }
            } else {
                result = ParameterHandlerHelper.getParameterValuesAsString(parameterHandler, path);
            }
        }
        return result;
    }

    // put the first value mode to buffer immediately
    private void setFirstAttrMode(NamedNodeMap namedNodeMap, StringBuilder buffer) {

        Node node = namedNodeMap.getNamedItem("mode");
        if (node != null) {
            buffer.append(node.getNodeName()).append("='").append(node.getNodeValue()).append("' ");
        }
    }

    // create root node
    public void createRootRow(WebletSession session, WebFormTable table, AbstractDebugContext debugContext, String selectedItem, RedDotConstants.AttributeMode attrMode, CisResourceBundle rsrc) {

        table.createAndAppendCell(new WebFormSpace(session, null, 9, 25, false, "ioWebFormNaviItem"));
        WebFormImageAnchor imageAnchor = new WebFormImageAnchor(session, "btOpenclose", getSourceIcon(attrMode), null, 16, 16, null, null,
                new String[][]{new String[]{"reddot_attribute_path", attrMode.getName()}, new String[]{"open_all", "yes"}, new String[]{"timestamp", Long.toString(System.currentTimeMillis())}});
        imageAnchor.setTargetControl(WebFormConstants.Frame.EMPTY);
        WebFormTableCell imgCell = new WebFormTableCell(imageAnchor, "ioWebFormNaviItem");
        imgCell.setNoClosingIndent(true);
        table.createAndAppendCell(imgCell);

        String css = "ioWebFormNaviItem";
        if (RedDotConstants.AttributeMode.SESSION == attrMode || RedDotConstants.AttributeMode.USER == attrMode) {
            if (attrMode.getName().equals(selectedItem)) {
                css = "ioWebFormNaviItemSelect";
            }
            WebFormElement[] elements = getAttributeAnchor(session, null, debugContext, attrMode.getName(), "" + attrMode.getName(), attrMode, null, "new", null, css);
            WebFormTableCell labelCell = new WebFormTableCell(elements[0], "ioWebFormNaviItem");
            labelCell.setColSpan(38);
            table.appendCell(labelCell);
        } else {

            String attrModeName = attrMode.getName();
            switch (attrMode) {
                case USED:
                    attrModeName = rsrc.get("");
                    break;
                case FAVORITE:
                    attrModeName = rsrc.get("hflFavorite");
                    break;
                case DYNAMENTS:
                    attrModeName = "DynaMents";
                    break;
                default:
                    break;
            }
            WebFormTableCell labelCell = new WebFormTableCell(new WebFormSinglelineText("" + attrModeName, "NOBR"), "ioWebFormNaviItem");
            labelCell.setColSpan(38);
            table.appendCell(labelCell);
        }
        table.appendRow();
    }

    /**
     * Create the table with DRP user attribute conditions information.
     *
     * @param mainTable    The web weblet session
     * @param drp          The document request protocol
     * @param parameterHandler    The parameter handler
     * @param path         The attribute path
     * @param rsrc         The RedDot resource bundle
     */
    private void createUserAttributeConditionsTable(WebFormTable mainTable, DocumentRequestProtocol drp, ElementParameterHandler parameterHandler, String path, CisResourceBundle rsrc) {

        Element element = getDebugInformationElement(parameterHandler, path, "userAttributeConditions");
        if (element != null) {
            List<Element> list = DOMHelper.getChildElementsByName(element, "userAttributeCondition");
            int len = list.size();
            if (len > 0) {
                // is constraint only
                WebFormFieldSet fieldSet = new WebFormFieldSet(rsrc.get("titUsage"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
                mainTable.appendRow();
                mainTable.createAndAppendCell(fieldSet);
                WebFormTable table = new WebFormTable(mainTable.getWebletSession());
                table.setCellPadding(1);
                table.setWidthInPercent(100);
                fieldSet.appendChild(table);
                StringBuilder buffer = new StringBuilder();
                buffer.append("").append("").append("");

                for (Element node : list) {
                    String uacId = node.getAttribute("");
                    AttributeDependency attributeDependency = drp.getAttributeDependencyById(BasicStringTool.toInt(uacId));
                    if (attributeDependency != null) {
                        buffer.append("").append("").append("");
                        attributeDependency.appendReportAsHtml(buffer, rsrc);
                        buffer.append("").append("").append("");
                    }
                } // for (Element
                buffer.append("").append("").append("");
                table.createAndAppendCell(buffer.toString());
            }
        }
    }

    /**
     * Create the table with DynaMents attribute information.
     *
     * @param session            The web weblet session
     * @param request            The weblet request
     * @param debugContext       The debug context
     * @param path               The attribute path
     * @param pathID             The path id with the attribute mode name as prefix
     * @param editable    "true", if ressource flag is editable by the user, otherwise "false"
     * @param readOnly    "true", if ressource flag is read only, otherwise "false"
     * @return The web form table
     * @throws Exception Exception
     */
    public WebFormTable createDynamentsTable(WebletSession session, DSWebletRequest request, AbstractDebugContext debugContext, String path, String pathID, boolean editable, boolean readOnly) throws Exception {

        ElementParameterHandler parameterHandler = (ElementParameterHandler) debugContext.getParameterHandler(RedDotConstants.AttributeMode.DYNAMENTS);
        CisResourceBundle rsrc = getResourceBundle(session);
        // create main table
        WebFormTable mainTable = new WebFormTable(session);
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setWidthInPercent(100);
        mainTable.setBGColor("");
        mainTable.createAndAppendCell(createEditToolbar(session, request, debugContext, editable, readOnly, -1, RedDotConstants.AttributeMode.DYNAMENTS, rsrc));
        mainTable.appendRow();
        String dynName = getDynamentChildrenName(parameterHandler.getElementFromDebugName(path));
        // property fieldset/panel
        WebFormTable table = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titProperty"), "");
        // create the project table
        createContentInfoTable(table, parameterHandler, path, rsrc);
        if (dynName == null) {
            // create the report table
            createReportTable(table, parameterHandler, path, rsrc);
            table.appendRow();
            // create the attributes table
            createAttributesTable(table, parameterHandler, path, rsrc);
            createUserAttributeConditionsTable(table, debugContext.getDocumentRequestProtocol(), parameterHandler, path, rsrc);
        } else  // DynaMents Cildren node
            // create the destination table
        {
            createDynamentsChildrenTable(table, parameterHandler, path, dynName);
        }
        // add web form input fields
        mainTable.getInputFields(session.getIdeaSessionData().getWebForm().getAdditionalFields(), null);
        return mainTable;
    }

    /**
     * Create the table with DynaMents attribute information.
     *
     * @param session     The web weblet session
     * @param request     The weblet request
     * @param debugContext The debug context
     * @param path        The attribute path
     * @param pathID      The path id with the attribute mode name as prefix
     * @param editable    "true", if ressource flag is editable by the user, otherwise "false"
     * @param readOnly    "true", if ressource flag is read only, otherwise "false"
     * @return The web form table
     * @throws Exception Exception
     */
    public WebFormTable createContentsTable(WebletSession session, DSWebletRequest request, AbstractDebugContext debugContext, String path, String pathID, boolean editable, boolean readOnly) throws Exception {

        ElementParameterHandler parameterHandler = (ElementParameterHandler) debugContext.getParameterHandler(RedDotConstants.AttributeMode.DYNAMENTS);
        CisResourceBundle rsrc = getResourceBundle(session);
        // create main table
        WebFormTable mainTable = new WebFormTable(session);
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setWidthInPercent(100);
        mainTable.setBGColor("");
        mainTable.createAndAppendCell(createEditToolbar(session, request, debugContext, editable, readOnly, -1, RedDotConstants.AttributeMode.DYNAMENTS, rsrc));
        mainTable.appendRow();
        // property fieldset/panel
        WebFormTable table = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titProperty"), "");
        // create the project table
        createContentInfoTable(table, parameterHandler, path, rsrc);
        // add web form input fields
        mainTable.getInputFields(session.getIdeaSessionData().getWebForm().getAdditionalFields(), null);
        return mainTable;
    }

    // content info table
    private void createContentInfoTable(WebFormTable mainTable, ElementParameterHandler parameterHandler, String path, CisResourceBundle rsrc) {

        String prj = "";
        String cnt = "";
        String localeStr = "";
        Locale locale = null;
        Element element = getDebugInformationElement(parameterHandler, path, null);
        if (element != null) {
            prj = element.getAttribute("project");
            cnt = element.getAttribute("content");
            localeStr = element.getAttribute("datalocale");
            if (localeStr != null) {
                locale = LocaleUtils.toLocale(localeStr);
            }
            if (!BasicStringTool.isEmptyString(element.getAttribute("project"))) {
                WebFormFieldSet fieldSet = new WebFormFieldSet(rsrc.get("lblContent"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
                WebFormTable table = new WebFormTable(mainTable.getWebletSession());
                table.setCellPadding(1);
                table.setWidthInPercent(100);
                fieldSet.appendChild(table);
                mainTable.createAndAppendCell(fieldSet);
                // project name / content name
                table.createAndAppendCell(100, "" + rsrc.get("lblProject") + ":", "ioWebFormFieldLabel1");
                table.createAndAppendCell(prj).setNoBreak();
                table.appendRow();
                table.createAndAppendCell("" + rsrc.get("lblContent") + ":", "ioWebFormFieldLabel1");
                table.createAndAppendCell(WebFormUtils.getTextWithTitle(cnt, null, 60, 0)).setNoBreak();
                table.appendRow();
                table.createAndAppendCell("" + rsrc.get("hdrLocale") + ":", "ioWebFormFieldLabel1");
                table.createAndAppendCell(LocaleUtils.toString(locale));
                // hidden
                table.createAndAppendCell(new WebFormHiddenField("reddot_project", prj));
                table.createAndAppendCell(new WebFormHiddenField("reddot_content", cnt));
                table.createAndAppendCell(new WebFormHiddenField("reddot_locale", localeStr));
                mainTable.appendRow();
            }
        }
    }

    /**
     * Create the Edit toolbar.
     *
     * @param session     The web weblet session
     * @param request     The weblet request
     * @param debugContext The debug context
     * @param editable    "true", if ressource flag is editable by the user, otherwise "false"
     * @param readOnly    "true", if ressource flag is read only, otherwise "false"
     * @param editMode    The edit mode
     * @param attrMode    The attribute source mode
     * @param rsrc        The RedDot resource bundle
     * @return The Edit toolbar form element
     */
    @Override
    public WebFormElement createEditToolbar(WebletSession session, WebletRequest request, AbstractDebugContext debugContext, boolean editable, boolean readOnly, int editMode, RedDotConstants.AttributeMode attrMode, CisResourceBundle rsrc) {

        WebFormToolbar toolBar = new WebFormToolbar(session);
        toolBar.createSpacer(5);
        toolBar.appendChild(new WebFormAction(session, "new", isDisableButton("new", editMode, attrMode, readOnly) ? null : "btAdd", rsrc.get("btnNew"), (String[][]) null, null));
        toolBar.appendChild(new WebFormAction(session, "copy_16", isDisableButton("copy_16", editMode, attrMode, readOnly) ? null : "btCopy", rsrc.get("actCopy"), (String[][]) null, null));
        toolBar.createSpacer(10);
        String favorite = "bttAddToFavorite";
        String favoriteIcon = "favorites_add";
        String heplID = "";
        if (RedDotConstants.AttributeMode.FAVORITE == attrMode) {
            favorite = "bttDeleteFromFavorite";
            favoriteIcon = "favorites_delete";
        }
        if (RedDotConstants.AttributeMode.DYNAMENTS == attrMode) {
            heplID = "";
        }
        toolBar.appendChild(new WebFormAction(session, favoriteIcon, isDisableButton("favorite", editMode, attrMode, readOnly) ? null : "btNotice", rsrc.get(favorite), (String[][]) null, null));
        toolBar.appendChild(new WebFormAction(session, "add", isDisableButton("add", editMode, attrMode, readOnly) ? null : "btAddvalue", rsrc.get("bttAddValue"), (String[][]) null, null));
        toolBar.createSpacer(10);
        toolBar.appendChild(new WebFormAction(session, "delete", isDisableButton("delete", editMode, attrMode, readOnly) ? null : "btDelete", rsrc.get("btnDelete"), (String[][]) null, null));

        String pathID = request.getParameter("reddot_attribute_path");
        boolean editDisabled = isDisableButton("edit.framecontent", editMode, attrMode, readOnly) || !editable;
        boolean showSourceCodeDisabeld = editDisabled || RedDotConstants.AttributeMode.DYNAMENTS != attrMode;
        if (showSourceCodeDisabeld) {
            toolBar.appendChild(new WebFormAction(session, "save", isDisableButton("save", editMode, attrMode, readOnly) ? null : "btSave", rsrc.get("btnSave"), (String[][]) null, null));
            // preview debug saving
        } else if ("true".equals(previewDebugSave)) {
            toolBar.appendChild(new WebFormAction(session, "save", "btSave", rsrc.get("btnSave"), new String[][]{new String[]{"reddot_attribute_path", pathID}}, null));
        } else {
            toolBar.appendChild(new WebFormAction(session, "save", isDisableButton("save", editMode, attrMode, readOnly) ? null : "btSave", rsrc.get("btnSave"), (String[][]) null, null));
        }
        if (debugContext.isReddotWeblet()) {
            toolBar.createSpacer(10);
            toolBar.appendChild(new WebFormAction(session, "edit.framecontent", editDisabled ? null : "btEdit", rsrc.get("btnEdit"), (String[][]) null, null));
        }
        toolBar.createSpacer(10);
        WebFormAction button = new WebFormAction(session, "source_code", showSourceCodeDisabeld ? null : "btShow", rsrc.get("btnShowProcessedContent"), (String[][]) null, null);
        if (!showSourceCodeDisabeld) {
            button.setEventHandler("onClick", "executePopupWindow",
                    new String[]{"'" + WebletSessionUtils.buildUrl(session, debugContext.getWebletAlias(), "attribute/show",
                            new String[][]{new String[]{"reddot_attribute_path", pathID}, DialogToken.REQUESTPARAMETERPLACEHODLER}) + "'", "'800'", "'600'"});
        }
        toolBar.appendChild(button);
        toolBar.createSpacer(10);
        button = new WebFormAction(session, "help_short", "btHelpPrev", rsrc.get("btnHelp"), (String[][]) null, null);
        button.setEventHandler("onClick", "onlineHelpWindow",
                new String[]{"'" + WebletSessionUtils.buildUrl(session, debugContext.getWebletAlias(),
                        "online/help", new String[][]{new String[]{"", heplID}, DialogToken.REQUESTPARAMETERPLACEHODLER}) + "'"});
        toolBar.appendChild(button);

        toolBar.setCssClassRow("ioWebFormTblLabelLeft");
        return toolBar;
    }

    /**
     * Is the button disabled?
     *
     * @param name       The button name
     * @param editMode   The edit mode
     * @param attrMode    The attribute source mode
     * @param readOnly   "true", if ressource flag is read only, otherwise "false"
     * @return "true", if the button should be disabled, otherwise "false"
     */
    private boolean isDisableButton(String name, int editMode, RedDotConstants.AttributeMode attrMode, boolean readOnly) {

        boolean disable = true;
        if (-2 != editMode) {
            if ("new".equals(name)) {
                disable = readOnly || (editMode != -1 || RedDotConstants.AttributeMode.USED == attrMode);
            } else if ("copy_16".equals(name)) {
                disable = readOnly || (editMode != -1 || RedDotConstants.AttributeMode.USED == attrMode);
            } else if ("favorite".equals(name)) {
                disable = RedDotConstants.AttributeMode.DYNAMENTS == attrMode || editMode != -1;
            } else if ("add".equals(name)) {
                disable = readOnly;
            } else if ("delete".equals(name)) {
                disable = readOnly || editMode != -1;
            } else if ("save".equals(name)) {
                disable = readOnly;
            } else if ("edit.framecontent".equals(name)) {
                disable = RedDotConstants.AttributeMode.DYNAMENTS != attrMode;
            }
        }
        return disable;
    }

    /**
     * Create the table with report information.
     *
     * @param mainTable    The web weblet session
     * @param parameterHandler    The parameter handler
     * @param path         The attribute path
     * @param rsrc         The RedDot resource bundle
     */
    private void createReportTable(WebFormTable mainTable, ElementParameterHandler parameterHandler, String path, CisResourceBundle rsrc) {

        WebFormFieldSet fieldSet = new WebFormFieldSet(rsrc.get("hflReport"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
        WebFormTable table = new WebFormTable(mainTable.getWebletSession());
        table.setCellPadding(1);
        table.setWidthInPercent(100);
        fieldSet.appendChild(table);
        mainTable.createAndAppendCell(fieldSet);
        Element element = getDebugInformationElement(parameterHandler, path, "report");
        if (element != null) {
            // document name/ error code
            table.createAndAppendCell(100, "", "ioWebFormFieldLabel1");
            table.createAndAppendCell(getItemName(parameterHandler, path, null)).setNoBreak();
            table.appendRow();
            table.createAndAppendCell("" + rsrc.get("") + ":", "ioWebFormFieldLabel1");
            table.createAndAppendCell(element.getAttribute("code")).setNoBreak();
            // processing time
            table.appendRow();
            table.createAndAppendCell("" + rsrc.get("hflProcessingTime") + ":", "ioWebFormFieldLabel1");
            table.createAndAppendCell(element.getAttribute("processingTime") + "").setNoBreak();
            // description of error
            Node node = DOMHelper.getChildElementByName(element, "");
            if (node != null) {
                table.createAndAppendCell("" + rsrc.get("") + ":", "ioWebFormFieldLabel1");
                table.createAndAppendCell(WebFormUtils.getTextWithTitle(DOMHelper.getTextValueFromElement(node), null, 60, 0)).setNoBreak();
            }
        }
    }

    /**
     * Create the table with attribute information.
     *
     * @param mainTable    The web weblet session
     * @param parameterHandler    The parameter handler
     * @param path         The attribute path
     * @param rsrc         The RedDot resource bundle
     */
    private void createAttributesTable(WebFormTable mainTable, ElementParameterHandler parameterHandler, String path, CisResourceBundle rsrc) {

        WebFormFieldSet fieldSet = new WebFormFieldSet(rsrc.get("hflAttributes"), "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
        mainTable.createAndAppendCell(fieldSet);
        // out table
        WebFormTable outTable = new WebFormTable(mainTable.getWebletSession());
        outTable.setCellPadding(3);
        outTable.setCellSpacing(3);
        outTable.setWidthInPercent(100);
        outTable.setBGColor("");
        // content table
        WebFormTable table = new WebFormTable(mainTable.getWebletSession());
        table.setCellPadding(1);
        table.setCellSpacing(1);
        table.setWidthInPercent(100);
        table.setBGColor("");
        outTable.createAndAppendCell(table);
        fieldSet.appendChild(outTable);
        // create header
        table.createAndAppendCell(rsrc.get(""), "ioWebFormGroupTableHeaderField");
        table.createAndAppendCell(rsrc.get("hflDynaValue"), "ioWebFormGroupTableHeaderField");
        table.createAndAppendCell(rsrc.get("hflDynaUsedValue"), "ioWebFormGroupTableHeaderField");

        Element element = getDebugInformationElement(parameterHandler, path, "attributes");
        if (element != null) {
            NodeList nodeList = element.getChildNodes();
            if (nodeList != null) {
                Set<String> nameSet = new HashSet<String>();
                boolean colorSwitcher = true;
                int len = nodeList.getLength();
                for (int i = 0; i < len; i++) {
                    Element attrElement = (Element) nodeList.item(i);
                    String attrName = attrElement.getAttribute("name");
                    if (!nameSet.contains(attrName)) {
                        table.appendRow();
                        String[] css = WebFormElementUtils.getTableDataStylesheets(colorSwitcher, false);
                        colorSwitcher = !colorSwitcher;
                        createAttributesRow(table, attrElement, css[0]);
                        nameSet.add(attrName);
                    }
                }
            }
        }
    }

    /**
     * Add attributes row to content table.
     *
     * @param table   The web form table
     * @param element The xml element with attribute information
     * @param css     The attribute name CSS
     */
    private void createAttributesRow(WebFormTable table, Element element, String css) {

        // attribute name, value and used value
        table.createAndAppendCell(element.getAttribute("name"), css);
        table.createAndAppendCell(WebFormUtils.getTextWithTitle(element.getAttribute("attributevalue"), null, 30, 0), css);
        table.createAndAppendCell(WebFormUtils.getTextWithTitle(element.getAttribute("resultvalue"), null, 30, 0), css);
    }

    // create the Dynaments children table
    private void createDynamentsChildrenTable(WebFormTable mainTable, ElementParameterHandler parameterHandler, String path, String dynName) {

        Element element = getDebugInformationElement(parameterHandler, path, "children");
        if (element != null) {
            String text = DOMHelper.writeChildXml(element);
            if (text != null && text.length() > 0) {
                WebFormFieldSet fieldSet = new WebFormFieldSet(dynName, "ioWebFormFieldSetLegend", "ioWebFormFieldSet");
                mainTable.createAndAppendCell(fieldSet);
                WebFormTable table = new WebFormTable(mainTable.getWebletSession());
                table.setCellPadding(1);
                table.setWidthInPercent(100);
                fieldSet.appendChild(table);
                table.createAndAppendCell(text);
            }
        }
    }

    /**
     * Get parent path from an attribute path.
     *
     * @param path The attribute path, e.g. "a.b.c"
     * @return The parent attribute path, e.g. "a.b" or "", if the attribute has no parent
     */
    @Override
    public String getParentPath(String path) {
        String parentPath = "";
        if (path != null) {
            int lastIndex = path.lastIndexOf('.');
            if (lastIndex > 0) {
                parentPath = path.substring(0, lastIndex);
            }
        }
        return parentPath;
    }


    /**
     * Get leaf node attribute name from an attribute path.
     *
     * @param path The attribute path, e.g. "a.b.c"
     * @return The debug name for a new attribute
     */
    public String getAttributeName(String path) {

        String name = "";
        if (path != null) {
            int lastIndex = path.lastIndexOf('.');
            if (lastIndex > -1) {
                name = path.substring(lastIndex + 1);
            } else {
                name = path;
            }
        }
        return name;
    }

    /**
     * Get leaf node attribute path to be displayed.
     *
     * @param path The attribute path, e.g. "a.b.c"
     * @return The debug name for a new attribute
     */
    public String getDisplayPath(String path) {
        String displayPath = path;
        RedDotConstants.AttributeMode attributeMode = getAttributeModeFromPath(path);

        if (RedDotConstants.AttributeMode.CONTENT == attributeMode) {

            int tokenizerCounter = 4;
            StringTokenizer tokenizer = new StringTokenizer(path, ".");
            while (tokenizer.hasMoreTokens()) {
                tokenizer.nextToken();
                if (--tokenizerCounter == 0) {
                    if (tokenizer.hasMoreTokens()) {
                        StringBuilder buffer = new StringBuilder(tokenizer.nextToken());
                        while (tokenizer.hasMoreTokens()) {
                            buffer.append('.').append(tokenizer.nextToken());
                        }
                        displayPath = buffer.toString();
                    }
                }
            } // while (tokenizer
        } // if (AttributeMode.CONTENT
        return displayPath;
    }

    /**
     * Get attribute path from pathID.
     *
     * @param path The path ID
     * @return The attribute path or "" as root
     */
    @Override
    public String getAttributePath(String path) {
        String attrPath = "";
        if (path != null) {
            int idx = path.indexOf('.');
            if (idx > -1) {
                attrPath = path.substring(idx + 1);
            }
        }
        return attrPath;
    }

    // access table for all or parts of the document
    public void usagePanel(WebletSession session, WebFormTable mainTable, String pathID, CisResourceBundle rsrc, DocumentRequestProtocol drp) {

        if (drp != null) {
            LinkedEntryList<AttributeDependency> attributesDepenendcies = drp.getAttributeDependencies();
            if (attributesDepenendcies != null && !attributesDepenendcies.isEmpty()) {

                String constraintPath;
                String cstrPath;
                boolean isFirst = true;
                Iterator<LinkedEntryList.LinkedEntry<AttributeDependency>> iter = attributesDepenendcies.iterator();
                if (iter.hasNext()) {
                    mainTable.appendRow();
                    WebFormTable panelTable = null;
                    RedDotConstants.AttributeMode attributeMode = getAttributeModeFromPath(pathID);
                    String path = getAttributePath(pathID);
                    path = BasicStringTool.decodeFromHexHex(path);
                    StringBuilder buffer = new StringBuilder();
                    buffer.append("").append("").append("");
                    while (iter.hasNext()) {
                        AttributeDependency attributeDependency = iter.next().getEntry();
                        switch (attributeDependency.getDependencyType()) {
                            case EXPRESSION:
                                ExpressionAttributeDependency expressionAttributeDependency = (ExpressionAttributeDependency) attributeDependency;
                                List<String> constraintList = AttributeDependencyHelper.getAllUsedAttributes(expressionAttributeDependency);
                                if (constraintList != null && !constraintList.isEmpty()) {
                                    constraintPath = attributeMode.getName() + ':' + path;
                                    for (Iterator iterator = constraintList.iterator(); iterator.hasNext(); ) {
                                        cstrPath = (String) iterator.next();
                                        if (constraintPath.equals(cstrPath)) {
                                            if (isFirst) {
                                                mainTable.appendRow();
                                                panelTable = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titUsage"), "");
                                                isFirst = false;
                                            }
                                            buffer.append("").append("").append("");
                                            attributeDependency.appendReportAsHtml(buffer, rsrc);
                                            buffer.append("").append("").append("");
                                            break;
                                        }
                                    }
                                }
                                break;
                            case WRITE:
                                WriteAttributeDependency writeAttributeDependency = (WriteAttributeDependency) attributeDependency;
                                if (attributeMode.getSource() == writeAttributeDependency.getNameBean().getSource()) {
                                    String pathPrefix = getPathPrefix(writeAttributeDependency.getNameBean());
                                    if (path.equals(pathPrefix + writeAttributeDependency.getNameBean().getRawAttributeName())) {
                                        if (isFirst) {
                                            mainTable.appendRow();
                                            panelTable = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titUsage"), "");
                                            isFirst = false;
                                        }
                                        buffer.append("").append("").append("");
                                        writeAttributeDependency.appendReportAsHtml(buffer, rsrc);
                                        buffer.append("").append("").append("");
                                    }
                                }
                                break;
                            case UAC:
                                UserAttributeCondition uac = (UserAttributeCondition) attributeDependency;
                                if (uac.getNameBean() != null && attributeMode.getSource() == uac.getNameBean().getSource()) {
                                    String pathPrefix = getPathPrefix(uac.getNameBean());
                                    if (path.equals(pathPrefix + uac.getNameBean().getRawAttributeName())) {
                                        if (isFirst) {
                                            mainTable.appendRow();
                                            panelTable = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titUsage"), "");
                                            isFirst = false;
                                        }
                                        buffer.append("").append("").append("");
                                        uac.appendReportAsHtml(buffer, rsrc);
                                        buffer.append("").append("").append("");
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    buffer.append("").append("").append("");
                    if (panelTable != null) {
                        panelTable.createAndAppendCell(buffer.toString());
                    }
                }
            }
        }
    }

    /**
     * Return the attribute source mode.
     *
     * @param pathID The path id with the attribute mode name as prefix
     * @return The attribute source mode
     */
    @Override
    public RedDotConstants.AttributeMode getAttributeModeFromPath(String pathID) {

        RedDotConstants.AttributeMode source = RedDotConstants.AttributeMode.UNSPEZIFIED;
        if (pathID != null) {
            int idx = pathID.indexOf('.');
            if (idx > -1) {
                source = EnumHelper.valueOf(RedDotConstants.AttributeMode.class, pathID.substring(0, idx), RedDotConstants.AttributeMode.SESSION);
            } else {
                source = EnumHelper.valueOf(RedDotConstants.AttributeMode.class, pathID, RedDotConstants.AttributeMode.SESSION);
            }
        }
        return source;
    }

    private String getPathPrefix(NameBean nameBean) {

        String pathPrefix = "";
        if (AttributeConstants.Source.CONTENT == nameBean.getSource()) {
            pathPrefix += nameBean.getInfo(0) + '.' + nameBean.getInfo(1) + '.' + nameBean.getInfo(3) + '.';
        }
        return pathPrefix;
    }

    /**
     * Create the table for the attribute editor.
     *
     * @param session     The web weblet session
     * @param request     The weblet request
     * @param debugContext The debug context
     * @param map         The web form input fields
     * @param values      The values to be edited
     * @param path        The attribute path
     * @param pathID      The path id with the attribute mode name as prefix
     * @param editMode    The edit mode
     * @param editable    "true", if ressource flag is editable by the user, otherwise "false"
     * @param readOnly    "true", if ressource flag is read only, otherwise "false"
     * @return The web form table
     */
    public WebFormTable createEditTable(WebletSession session, DSWebletRequest request, AbstractDebugContext debugContext, Map<String, String[]> map, String[] values, String path, String pathID, int editMode,
                                        boolean editable, boolean readOnly) {

        CisResourceBundle rsrc = getResourceBundle(session);
        // create main table
        WebFormTable mainTable = new WebFormTable(session);
        mainTable.setCellPadding(0);
        mainTable.setCellSpacing(0);
        mainTable.setWidthInPercent(100);
        mainTable.setBGColor("");
        mainTable.createAndAppendCell(createEditToolbar(session, request, debugContext, editable, readOnly, editMode, debugContext.getAttrMode(), rsrc));
        mainTable.appendRow();
        // property fieldset/panel
        WebFormTable table = WebFormUtils.createPanelTable(session, mainTable, rsrc.get("titProperty"), "");
        // edit values
        table.createAndAppendCell(rsrc.get("lblAttributePath"), "ioWebFormLLabel");
        if (1 == editMode) {
            table.createAndAppendCell(getParentPath(path));
            table.appendRow();
            table.createAndAppendCell(rsrc.get("hflAttributeName"), "ioWebFormLLabel");
            table.createAndAppendCell(new WebFormInput("reddot_attribute_name", 50, 1024, false, false, getAttributeName(path), map));
        } else if (0 == editMode) {
            table.createAndAppendCell(path);
            table.appendRow();
            table.createAndAppendCell(rsrc.get("hflAttributeName"), "ioWebFormLLabel");
            table.createAndAppendCell(new WebFormInput("reddot_attribute_name", 50, 1024, false, false, "", map));
        } else {
            table.createAndAppendCell(getDisplayPath(pathID));
        }
        table.appendRow();
        table.createAndAppendCell(rsrc.get("lblValue"), "ioWebFormLLabel");
        if (values != null) {
            int len = values.length;
            for (int i = 0; i < len; i++) {
                String value = values[i];
                if (readOnly) {
                    table.createAndAppendCell(value);
                } else {
                    table.createAndAppendCell(new WebFormInput("reddot_attribute_values", 50, 1024, false, false, value));
                    table.createAndAppendCell(new WebFormAnchor("btDeletevalue", rsrc.get("actDelete"), new String[][]{new String[]{"reddot_attribute_value", value}}));
                }
                table.appendRow();
                if (i < len - 1) {
                    table.createAndAppendCell(new WebFormSpace(session));
                }
            }
        } else if (0 == editMode) {
            table.createAndAppendCell(new WebFormInput("reddot_attribute_values", 50, 1024, false, false, ""));
        } else {
            table.createAndAppendCell(rsrc.get("hflNonexistent"), "ioWebFormLLabel");
        }
        table.appendRow();
        table.appendRow();
        table.createAndAppendCell(new WebFormHiddenField("reddot_attribute_path", pathID));
        table.createAndAppendCell(new WebFormHiddenField("reddot_edit_mode", Integer.toString(editMode)));

        if (editMode == -1) {
            usagePanel(session, mainTable, pathID, rsrc, debugContext.getDocumentRequestProtocol());
        }
        // add web form input fields
        mainTable.getInputFields(session.getIdeaSessionData().getWebForm().getAdditionalFields(), null);
        return mainTable;
    }

    /**
     * Build the navigation tree.
     *
     * @param session The web weblet session
     * @param req The request
     * @param debugContext The debug context
     * @return The web form element
     * @throws Exception
     */
    public WebFormTable buildNavigationTree(WebletSession session, DSWebletRequest req, AbstractDebugContext debugContext)
            throws Exception {

        CisResourceBundle rsrc = getResourceBundle(session);
        RedDotConstants.AttributeMode attrMode = debugContext.getAttrMode();
        if (attrMode == null) {
            attrMode = RedDotConstants.AttributeMode.SESSION;
            debugContext.setAttrMode(attrMode);
        }
        WebFormTable table;
        if (RedDotConstants.AttributeMode.LOCATION.equals(attrMode)) {
            table = createLocationTable(session, debugContext, rsrc);
        } else {
            table = createNavigationTable(session);
            createRootRow(session, table, debugContext, debugContext.getSelectedItem(), attrMode, rsrc);
            createNavigation(session, debugContext, req, table, attrMode, rsrc);
            WebFormImage image = new WebFormImage(session, "pixel", null, 1, 1, true);
            image.setID("emptyImage");
            WebFormTableCell knotCell = new WebFormTableCell(image, "ioWebFormNaviItem");
            knotCell.setNoClosingIndent(true);
            knotCell.setColSpan(40);
            table.appendCell(knotCell);
        }
        // add web form input fields
        table.getInputFields(session.getIdeaSessionData().getWebForm().getAdditionalFields(), null);
        return table;
    }

    /**
     * Appends the navigation tree to main table.
     *
     * @param session The web weblet session
     * @param debugContext The debug context
     * @param req The request
     * @return The attribute navigation table
     * @throws Exception
     */
    public WebFormTable createAttributeNavigationTable(WebletSession session, DSWebletRequest req, AbstractDebugContext debugContext) throws Exception {

        WebFormTable table = new WebFormTable(session);
        table.setWidthInPercent(100);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.createAndAppendCell(getHeaderTable(session, debugContext));
        table.appendRow();
        table.createAndAppendCell(buildNavigationTree(session, req, debugContext));
        table.appendRow();

        return table;
    }

    /**
     * Create the web form table with toolbar.
     *
     * @param session     The web weblet session
     * @param debugContext The debug context
     * @return The header table
     */
    private WebFormElement getHeaderTable(WebletSession session, AbstractDebugContext debugContext) {

        CisResourceBundle rsrc = getResourceBundle(session);
        RedDotConstants.AttributeMode attrMode = debugContext.getAttrMode();
        if (attrMode == null) {
            attrMode = RedDotConstants.AttributeMode.SESSION;
            debugContext.setAttrMode(attrMode);
        }
        WebFormTable table = new WebFormTable(session);
        table.setBorder(0);
        table.setCellPadding(0);
        table.setCellSpacing(0);
        table.setHAlign(0);
        table.setHeight(32);
        table.setBGColor("");
        table.setCssClass("ioWebFormToolbar");
        table.createAndAppendCell(new WebFormSpace(session, 5, null));
        // add dynamic tabs ("object tabulators")
        // the Session source will be the first tabulator
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.session", rsrc.get("lbl-session"), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.SESSION.getName()}}, RedDotConstants.AttributeMode.SESSION == attrMode)).setVAlign(2);
        // create user table cell
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.user_small", rsrc.get(""), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.USER.getName()}}, RedDotConstants.AttributeMode.USER == attrMode)).setVAlign(2);
        // create request source table cell
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.request", rsrc.get("lbl-request"), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.REQUEST.getName()}}, RedDotConstants.AttributeMode.REQUEST == attrMode)).setVAlign(2);
        // create used parameter table cell
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.used", rsrc.get(""), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.USED.getName()}}, RedDotConstants.AttributeMode.USED == attrMode)).setVAlign(2);
        // create favorite parameter table cell
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.favorites", rsrc.get("hflFavorite"), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.FAVORITE.getName()}}, RedDotConstants.AttributeMode.FAVORITE == attrMode)).setVAlign(2);
        // create DynaMents table cell
        table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.dynaments", rsrc.get("hflDynaMents"), null,
                new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.DYNAMENTS.getName()}}, RedDotConstants.AttributeMode.DYNAMENTS == attrMode)).setVAlign(2);
        // create location parameter table cell
        if (!debugContext.isReddotWeblet()) {
            table.createAndAppendCell(WebFormUtils.createTabulator(session, "btExec", "image.dynaments.location", rsrc.get("hflLocation"), null,
                    new String[][]{new String[]{"reddot_attribute_mode", RedDotConstants.AttributeMode.LOCATION.getName()}}, RedDotConstants.AttributeMode.LOCATION == attrMode)).setVAlign(2);
        }
        // create empty table cell for margin
        WebFormTableCell cell = table.createAndAppendCell("");
        cell.setMaxWidth();
        return table;
    }

    /**
     * Return the resource bundle.
     *
     * @param session The weblet session
     * @return The Ressource Bundle of the weblet or (if preview) of the admin session
     */
    private CisResourceBundle getResourceBundle(WebletSession session) {

        WebletSession adminSession;
        if (SessionUtils.isPreviewSession(session)) {
            adminSession = sessionHelper.getAdminSession(session);
        } else {
            adminSession = session;
        }
        return adminSession.getResourceBundle();
    }

    /*
        Retrieve the location table.
     */
    private WebFormTable createLocationTable(WebletSession session, AbstractDebugContext debugContext, CisResourceBundle rsrc) {
        WebFormTable table = new WebFormTable(session);
        table.setWidthInPercent(100);
        ParameterHandler parameterHandler = debugContext.getParameterHandler(RedDotConstants.AttributeMode.LOCATION);
        String xpathExpression = parameterHandler.getParameter("expression.xpath");
        String attributeExpression = parameterHandler.getParameter("expression.attribute");
        // xpath
        table.createAndAppendCell("xpath");
        table.createAndAppendCell(new WebFormInput("location.xpath", 40, 1024, xpathExpression));
        table.createAndAppendCell(new WebFormAction(session, "evaluate_xpath", "btDynament", rsrc.get("btnEvaluate"), new String[][]{new String[]{"type", "xpath"}}, null)).setMaxWidth();
        table.appendRow();
        // attribute
        table.createAndAppendCell("attribute");
        table.createAndAppendCell(new WebFormInput("location.attribute", 40, 1024, attributeExpression));
        table.createAndAppendCell(new WebFormAction(session, "evaluate_attrib", "btDynament", rsrc.get("btnEvaluate"), new String[][]{new String[]{"type", "attribute"}}, null)).setMaxWidth();
        table.appendRow();
        return table;
    }

    /*
        Update the parameter handler.
     */
    public void updateParameterHandler(WebletSession session, DSWebletRequest req, AbstractDebugContext debugContext) {
        ParameterHandler parameterHandler = debugContext.getParameterHandler(RedDotConstants.AttributeMode.LOCATION);
        String type = req.getParameter("type");
        if ("xpath".equals(type)) {
            String xpathExpression = req.getParameter("location.xpath");
            if (!BasicStringTool.isEmptyString(xpathExpression)) {
                parameterHandler.setParameter("expression.xpath", xpathExpression);
                LSXPath xPath = LSXPathFactory.newXPath();
                NodeList nodeList = xPath.evaluate(xpathExpression, debugContext.getDocument());
                if (nodeList != null) {
                    debugContext.setSelectedNodes(DOMHelper.getList(nodeList));
                    if (nodeList.getLength() > 0) {
                        Node node = nodeList.item(0); // first one
                        switch (node.getNodeType()) {
                            case Node.ELEMENT_NODE:
                                parameterHandler.setParameter("result", DOMHelper.getTextValuesFromElement(node, true));
                                break;
                            case Node.TEXT_NODE:
                            case Node.CDATA_SECTION_NODE:
                                parameterHandler.setParameter("result", node.getNodeValue());
                                break;
                            case Node.ATTRIBUTE_NODE:
                                parameterHandler.setParameter("result", node.getNodeValue());
                                break;
                            default:
                                break;
                        } // switch (node.getNodeType())
                    } else {
                        parameterHandler.setParameter("result", "");
                    }
                } else {
                    parameterHandler.setParameter("result", "");
                }
            }
        } else {
            // evaluate attribute expression
            String attributeExpression = req.getParameter("location.attribute");
            if (!BasicStringTool.isEmptyString(attributeExpression)) {
                parameterHandler.setParameter("expression.attribute", attributeExpression);
                if (BasicStringTool.isPositive(req.getParameter("location.create.xpath"))) {
                    String xpathExpression = BasicStringTool.replace(attributeExpression, ".", "/");
                    parameterHandler.setParameter("expression.xpath", xpathExpression);
                }
                RdeIdData data = new RdeIdData(null, Arrays.asList(new Node[] { debugContext.getDocument().getDocumentElement()}));
                RdeIdParameterHandler rdeIdParameterHandler = new RdeIdParameterHandler(data);
                debugContext.setSelectedNodes(rdeIdParameterHandler.getNodeList(attributeExpression));
                parameterHandler.setParameter("result", rdeIdParameterHandler.getParameter(attributeExpression));
            }
        }
    }

}
