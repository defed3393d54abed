/*
 * Derives the naming conventions for web components and reads or rewrites the attribute trees that
 * hold their dialog data. The conventions cover the file, element and request-parameter names and
 * the content group paths of components, their modules and frames, plus readable group labels.
 * Most names are built the same way: a prefix ("mod", a component prefix defaulting to "cmp", or
 * "frame"), then names with a capitalised first character from firstCharToUpperCase, then a fixed
 * suffix and extension. Other methods order, inspect and patch dialog items. These include the
 * dialog's version parameter item, controller constraints and module:action keys encoded by
 * encodeKey. A separate path builds a web component dynament, stores it as content next to a
 * generated XSL stylesheet through a content controller, composes relative and absolute URLs to
 * it, and tells cluster nodes to drop cached component entries.
 */
package de.elvotec.xmaps.content.webcomponent;

import com.weldero.deliveryserver.clustercommunication.api.ClusterCommunicationUtils;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.bb.weblet.support.AttributeDialogHelper;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds no instance state, only static constants, so the single instance reached through INSTANCE
 * or getInstance can be shared freely; the private constructor prevents other instances.
 */
@RevisionInfo(revision = "$Revision: 68914 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class WebComponentHelper {
    /**
     * Logger for the web component category, used when config files fail to load and when dynament
     * or stylesheet contents are created or updated.
     */
    private static final Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    public static final WebComponentHelper INSTANCE = new WebComponentHelper();

    /**
     * Separator between the two encoded halves of a key built by encodeKey; decodeKey splits at
     * its first occurrence.
     */
    static final char KEY_SEPARATOR_CHAR = ':';

    /**
     * Character set handed to encodeToHexHex for both key halves; it contains only the separator,
     * built once in the static block below.
     */
    private static final BitSet SEPARATOR_SET;
    static {
        BitSet tempSet = new BitSet();
        tempSet.set(KEY_SEPARATOR_CHAR);

        SEPARATOR_SET = tempSet;
    }

    /**
     * "mod" starts every module-level name; "cmp" is the component prefix used whenever a
     * component has no prefix of its own.
     */
    static final String MOD = "mod";
    static final String CMP = "cmp";

    public static final String DOT_XML = ".xml";

    private static final String DOT_XSL = ".xsl";
    public static final String DOT_CSS = ".css";
    public static final String DOT_JS = ".js";
    public static final String DOT_HTM = ".htm";

    /**
     * Suffixes placed between the capitalised name and the extension, as in "modCartActionAdd.xml"
     * or "cmpBasketStyle1.css".
     */
    private static final String ACTION = "Action";
    private static final String CONTROLLER = "Controller";
    private static final String STYLE = "Style";
    private static final String STYLE1 = STYLE + "1";
    private static final String TEXT_RESOURCES = "TextResources";
    private static final String SCRIPT1 = "Script1";

    /**
     * "frame" starts every frame file name, "WS" marks web service files, and "Page"/"Part" name
     * the two frame page groups.
     */
    private static final String FRAME = "frame";
    private static final String WEBSERVICE = "WS";
    private static final String PAGE = "Page";
    private static final String PART = "Part";

    private static final String HTML_COPY_XSL = "HtmlCopy.xsl";
    private static final String STYLES = "Styles";

    /**
     * Suffix for the version parameter name built by getVersionAttrName.
     */
    private static final String DOT_VERSION = ".version";

    /**
     * A valid module or action name is one or more letters followed by letters, digits, hyphens or
     * underscores: "cart_2" matches, "2cart" and "" do not.
     */
    static final String VALID_NAME_REGEX = "[a-zA-Z]+[a-zA-Z0-9-_]*";
    /**
     * Attribute path shapes recognised by getItemType: "webModules.item-0" is a module item,
     * "webModules.item-0.Action.item-3" an action item, "webcomponentsdef.news" a component item,
     * and "webModules.item-0.Action" the actions root of a module.
     */
    private static final String WEB_MODULE_ITEM_REGEX = "webModules\\.item-[0-9]+";
    private static final String ACTION_ITEM_REGEX = WEB_MODULE_ITEM_REGEX + "\\.Action\\.item-[0-9]+";
    private static final String WEB_COMPONENT_ITEM_REGEX = "webcomponentsdef\\." + VALID_NAME_REGEX;
    private static final String ACTIONS_ROOT_ATTR_REGEX = WEB_MODULE_ITEM_REGEX + "\\.Action";

    /**
     * Compiled once at class load so that getItemType can reuse the patterns on every call.
     */
    private static final Pattern WEB_MODULE_ITEM_REGEX_PATTERN = Pattern.compile(WEB_MODULE_ITEM_REGEX);
    private static final Pattern ACTION_ITEM_REGEX_PATTERN = Pattern.compile(ACTION_ITEM_REGEX);
    private static final Pattern WEB_COMPONENT_ITEM_REGEX_PATTERN = Pattern.compile(WEB_COMPONENT_ITEM_REGEX);
    private static final Pattern ACTIONS_ROOT_ATTR_REGEX_PATTERN = Pattern.compile(ACTIONS_ROOT_ATTR_REGEX);

    private WebComponentHelper() {
    }

    public static WebComponentHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Action prefix plus ".xml": module "cart" and action "add" give "modCartActionAdd.xml".
     */
    public String getActionXmlFileName(String moduleName, String actionName) {
        StringBuilder result = getActionFilesPrefix(moduleName, actionName);
        result.append(DOT_XML);

        return result.toString();
    }

    /**
     * Module "cart" gives "modCartController", the root element name that getControllerXmlName
     * extends with ".xml".
     */
    public String getControllerRootElementName(String moduleName) {
        StringBuilder sb = new StringBuilder(MOD);
        sb.append(firstCharToUpperCase(moduleName));
        sb.append(CONTROLLER);

        return sb.toString();
    }

    /**
     * Same prefix as the action XML file with ".xsl": "modCartActionAdd.xsl".
     */
    public String getActionStylesheetFileName(String moduleName, String actionName) {
        StringBuilder result = getActionFilesPrefix(moduleName, actionName);
        result.append(DOT_XSL);

        return result.toString();
    }

    /**
     * The action root element name equals the action file name without extension, for example
     * "modCartActionAdd".
     */
    public String getActionXmlRootElementName(String moduleName, String actionName) {
        StringBuilder result = getActionFilesPrefix(moduleName, actionName);

        return result.toString();
    }

    /**
     * Module "cart" gives "modCartController.xml".
     */
    public String getControllerXmlName(String moduleName) {
        StringBuilder result = new StringBuilder(MOD);
        result.append(firstCharToUpperCase(moduleName));
        result.append(CONTROLLER);
        result.append(DOT_XML);

        return result.toString();
    }

    /**
     * When getProjectUniquess(project) is true, the bare controller file name is returned.
     * Otherwise the controller path template is read from the path config XML in the conf dir on
     * each call, its placeholders are filled from the component data and the module name, and
     * "/modXController.xml" is appended. If the XPath yields null, the result stays "".
     */
    public String getControllerXmlPath(WebComponentData componentData, String project, String moduleName) {
        String result = "";

        if (!ProjectPropertyUtils.getProjectUniquess(project)) {
            String xpath = "string(/webcomponent-path-config/webmodule-controller/path)";

            Document pathConfigXml = initConfigXml(WebComponentConstants.WEB_COMPONENT_PATH_CONFIG_XML);

            String controller = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

            if (controller != null) {
                result = replacePlaceholdersInPath(controller, componentData.getName(), componentData.getContentGroup(), moduleName, componentData.getPrefix());
                result = result + "/" + getControllerXmlName(moduleName);
            }
        } else {
            result = getControllerXmlName(moduleName);
        }
        return result;
    }

    /**
     * Parent group is normalised first, so a null or empty group makes its placeholder vanish and
     * "shop" becomes "/shop". Component and module names are capitalised and substituted only when
     * non-empty; otherwise their placeholders remain. Last, "cmp" at the start and after each '/'
     * is swapped for the component prefix, so with prefix "xy" a segment "/cmpBasket" becomes
     * "/xyBasket"; a null or empty prefix keeps "cmp".
     */
    private String replacePlaceholdersInPath(String controller, String componentName, String compParentGroup, String moduleName, String compPrefix) {
        String result = controller;
        compParentGroup = WebComponentHelper.getInstance().getComponentParentGroup(compParentGroup);
        result = BasicStringTool.replace(result, "[#rdeComponent:webComponentParentGroup#]", compParentGroup);

        if (componentName != null && !componentName.isEmpty()) {
            componentName = firstCharToUpperCase(componentName);
            result = BasicStringTool.replace(result, "[#rdeComponent:componentName#]", componentName);
        }

        if (moduleName != null && !moduleName.isEmpty()) {
            moduleName = firstCharToUpperCase(moduleName);
            result = BasicStringTool.replace(result, "[#rdeComponent:moduleName#]", moduleName);
        }

        if (compPrefix == null || compPrefix.isEmpty()) {
            compPrefix = CMP;
        }

        if (result.startsWith(CMP)) {
            result = BasicStringTool.replaceFirst(result, CMP, compPrefix);
        }

        result = BasicStringTool.replace(result, "/" + CMP, "/" + compPrefix);

        return result;
    }

    /**
     * Module "cart" with isModulePrefix true gives "modCartStyle1.css"; component "basket" with no
     * prefix gives "cmpBasketStyle1.css".
     */
    public String getStylesFileName(String name, boolean isModulePrefix, String componentPrefix) {
        StringBuilder result = getInitializedStringBuilder(isModulePrefix, componentPrefix);
        result.append(firstCharToUpperCase(name));
        result.append(STYLE1);
        result.append(DOT_CSS);

        return result.toString();
    }

    /**
     * Returns the base name without the "1" and extension, such as "modCartStyle", as a builder so
     * callers can append to it.
     */
    public StringBuilder getStyleFileBaseName(String name, boolean isModulePrefix, String componentPrefix) {
        StringBuilder result = getInitializedStringBuilder(isModulePrefix, componentPrefix);
        result.append(firstCharToUpperCase(name));
        result.append(STYLE);

        return result;
    }

    /**
     * Component "basket" without a prefix gives "cmpBasketTextResources.xml"; a module gives
     * "mod…TextResources.xml".
     */
    public String getTextResourceFileName(String name, boolean isModulePrefix, String componentPrefix) {
        StringBuilder result = getInitializedStringBuilder(isModulePrefix, componentPrefix);
        result.append(firstCharToUpperCase(name));
        result.append(TEXT_RESOURCES);
        result.append(DOT_XML);

        return result.toString();
    }

    /**
     * Module "cart" gives "modCartScript1.js"; component "basket" with prefix "xy" gives
     * "xyBasketScript1.js".
     */
    public String getScriptFileName(String name, boolean isModulePrefix, String componentPrefix) {
        StringBuilder result = getInitializedStringBuilder(isModulePrefix, componentPrefix);
        result.append(firstCharToUpperCase(name));
        result.append(SCRIPT1);
        result.append(DOT_JS);

        return result.toString();
    }

    /**
     * Bundles four cache keys into one notification and dispatches it to the cluster. The keys are
     * a fixed component key, the project's bind name from getWebComponentDataOnsBindname, and two
     * web service result keys, the second suffixed with '#' and the project id.
     */
    public void cleanupONSEntriesAfterSaving(Session session, String projectId) {
        ActionNotification actionNotification = ClusterCommunicationUtils.createActionNotification();
        actionNotification.add(new StringAction("cps.web.component.ons.key"));
        String onsKey = WebComponentHelper.getInstance().getWebComponentDataOnsBindname(projectId);

        actionNotification.add(new StringAction(onsKey));
        actionNotification.add(new StringAction("rde.ws.webComponentService.getAllComponents.result"));
        actionNotification.add(new StringAction("rde.ws.webComponentService.getWebComponents.result#" + projectId));

        ClusterCommunicationUtils.dispatchStandardNotification(actionNotification);
    }

    /**
     * Module "cart" gives the request parameter "modCartAction", which is also the start of every
     * action file name of that module.
     */
    public String getActionRequestParameterName(String module) {
        StringBuilder result = new StringBuilder(MOD);
        result.append(firstCharToUpperCase(module));
        result.append(ACTION);

        return result.toString();
    }

    /**
     * Shared by the action XML, XSL and root element names: "mod" + Module + "Action" + Action,
     * both names capitalised. It is returned as a builder so callers append the extension.
     */
    protected StringBuilder getActionFilesPrefix(String moduleName, String actionName) {
        StringBuilder result = new StringBuilder(MOD);
        result.append(firstCharToUpperCase(moduleName));
        result.append(ACTION);
        result.append(firstCharToUpperCase(actionName));

        return result;
    }

    /**
     * Chooses the name prefix: "mod" for modules, where componentPrefix is ignored; otherwise the
     * component prefix, or "cmp" when it is null or empty.
     */
    private StringBuilder getInitializedStringBuilder(boolean isModulePrefix, String componentPrefix) {
        StringBuilder result = new StringBuilder();
        if (isModulePrefix) {
            result.append(MOD);
        } else {
            if (componentPrefix == null || componentPrefix.isEmpty()) {
                componentPrefix = CMP;
            }
            result.append(componentPrefix);
        }

        return result;
    }

    /**
     * Each child is placed at the index given by its "seq-order" value, so seq-order values must
     * be distinct and lie in 0..childsSize()-1. Duplicates overwrite each other and leave null
     * slots, and an out-of-range value throws ArrayIndexOutOfBoundsException. Example: item-0 with
     * seq-order 1 and item-1 with seq-order 0 give [item-1, item-0].
     */
    public Attribute[] getOrderedChildren(Attribute rootAttr) {
        Attribute[] result = new Attribute[rootAttr.childsSize()];
        for (Attribute itemAttr : BAO.Attribute().getChildIterator(rootAttr)) {
            Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
            int index = BAO.Attribute().getIntValue(seqOrderAttr);
            result[index] = itemAttr;
        }

        return result;
    }

    /**
     * Collects each child's non-empty "name" value into a set, so duplicate names collapse; a null
     * parent yields an empty set. Every child must have a "name" child, since its value is read
     * without a null check.
     */
    public Set<String> getNameAttributeValues(Attribute parent) {
        Set<String> result = new HashSet<>();

        if (parent != null) {
            Iterator<Attribute> iter = BAO.Attribute().getChildIterator(parent);
            while (iter.hasNext()) {
                Attribute itemAttr = iter.next();
                Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
                String name = nameAttr.getValue();
                if (name != null && name.length() != 0)
                    result.add(name);
            }
        }

        return result;
    }

    /**
     * Module "cart" gives "cart Module - Actions"; description names keep their case, unlike file
     * names.
     */
    protected String getActionGroupDescription(String moduleName) {
        return getModuleDescriptionPrefix(moduleName) + "Actions";
    }

    protected String getBlobResourcesGroupDescription(String name, boolean forModule) {
        StringBuilder result = getInitializedStringBuilderOfDescription(name, forModule);
        result.append("Blob Resources");

        return getModuleDescriptionPrefix(name) + "Blob Resources";
    }

    protected String getControllerGroupDescription(String moduleName) {
        return getModuleDescriptionPrefix(moduleName) + "Controller";
    }

    /**
     * ("basket", false) gives "basket Component - CSS Styles"; ("cart", true) gives "cart Module -
     * CSS Styles". The XSL, text resource and script variants below follow the same pattern.
     */
    protected String getStylesGroupDescription(String name, boolean forModule) {
        StringBuilder result = getInitializedStringBuilderOfDescription(name, forModule);
        result.append("CSS Styles");

        return result.toString();
    }

    protected String getXslTemplatesGroupDescription(String name, boolean forModule) {
        StringBuilder result = getInitializedStringBuilderOfDescription(name, forModule);
        result.append("XSL(T) Templates");

        return result.toString();
    }

    protected String getTextResourcesGroupDescription(String name, boolean forModule) {
        StringBuilder result = getInitializedStringBuilderOfDescription(name, forModule);
        result.append("Text Resources");

        return result.toString();
    }

    protected String getScriptsGroupDescription(String name, boolean forModule) {
        StringBuilder result = getInitializedStringBuilderOfDescription(name, forModule);
        result.append("Scripts");

        return result.toString();
    }

    /**
     * Picks the module or component form of the description prefix that the group description
     * methods extend.
     */
    private StringBuilder getInitializedStringBuilderOfDescription(String name, boolean forModule) {
        StringBuilder result = new StringBuilder();
        if (forModule) {
            result.append(getModuleDescriptionPrefix(name));
        } else {
            result.append(getComponentDescriptionPrefix(name));
        }

        return result;
    }

    /**
     * Module "cart" gives "cart Module"; getComponentGroupDescription likewise gives "basket
     * Component".
     */
    protected String getModuleGroupDescription(String moduleName) {
        return moduleName + " Module";
    }

    protected String getComponentGroupDescription(String componentName) {
        return componentName + " Component";
    }

    private String getModuleDescriptionPrefix(String moduleName) {
        return moduleName + " Module - ";
    }

    private String getComponentDescriptionPrefix(String componentName) {
        return componentName + " Component - ";
    }

    /**
     * Frame group labels are constant text, the same for every component.
     */
    protected String getFrameGroupDescription(String componentName) {
        return "Frame pages";
    }

    protected String getFramePagesGroupDescription(String componentName) {
        return "Pages";

    }

    protected String getFramePartsGroupDescription(String componentName) {
        return "Parts";
    }

    protected String getFrameStylesGroupDescription(String componentName) {
        return "Styles";
    }

    protected String getFrameScriptsGroupDescription(String componentName) {
        return "Scripts";
    }

    protected String getFrameTemplatesGroupDescription(String componentName) {
        return "Templates";
    }

    /**
     * Component "basket" and module "cart" give "frameBasketPageCart.htm".
     */
    protected String getFramePageFileName(String componentName, String moduleName) {
        return getFrameFileName(componentName, moduleName, PAGE).append(DOT_HTM).toString();
    }

    /**
     * Component "basket" and module "cart" give "frameBasketPartCart.htm".
     */
    protected String getFramePartFileName(String componentName, String moduleName) {
        return getFrameFileName(componentName, moduleName, PART).append(DOT_HTM).toString();
    }

    /**
     * Common frame page stem: "frame" + Component + group name + Module, without extension.
     */
    private StringBuilder getFrameFileName(String componentName, String moduleName, String groupName) {

        StringBuilder result = new StringBuilder(FRAME);
        result.append(firstCharToUpperCase(componentName));
        result.append(groupName);
        result.append(firstCharToUpperCase(moduleName));

        return result;
    }

    /**
     * Component "basket" gives "frameBasketHtmlCopy.xsl".
     */
    protected String getFrameHtmlCopyXslFileName(String componentName) {
        StringBuilder result = new StringBuilder(FRAME);
        result.append(firstCharToUpperCase(componentName));
        result.append(HTML_COPY_XSL);

        return result.toString();
    }

    /**
     * Component "basket" gives "frameBasket.xsl".
     */
    protected String getFrameXslFileName(String componentName) {
        StringBuilder result = new StringBuilder(FRAME);
        result.append(firstCharToUpperCase(componentName));
        result.append(DOT_XSL);

        return result.toString();
    }

    /**
     * Component "basket" gives "frameBasketStyle1.css".
     */
    public String getFrameStyleFileName(String componentName) {
        StringBuilder result = new StringBuilder(FRAME);
        result.append(firstCharToUpperCase(componentName));
        result.append(STYLE1);
        result.append(DOT_CSS);

        return result.toString();
    }

    /**
     * Component "basket" gives "frameBasketScript1.js".
     */
    public String getFrameScriptFileName(String componentName) {
        StringBuilder result = new StringBuilder(FRAME);
        result.append(firstCharToUpperCase(componentName));
        result.append(SCRIPT1);
        result.append(DOT_JS);

        return result.toString();
    }

    /**
     * Normalises a content group to start with '/': null or "" gives "", "shop" gives "/shop", and
     * "/shop" is kept. Trailing slashes are left as they are.
     */
    public String getComponentParentGroup(String parentGroup) {
        String result = null;

        if (parentGroup == null || parentGroup.length() == 0) {
            result = "";
        } else {
            if (parentGroup.length() != 0 && !parentGroup.startsWith("/"))
                result = "/" + parentGroup;
            else
                result = parentGroup;
        }

        return result;
    }

    /**
     * Group "shop", no prefix and name "basket" give "/shop/cmpBasket/cmpBasketStyles". An empty
     * group gives "/cmpBasket/cmpBasketStyles".
     */
    public StringBuilder getComponentStylesGroup(WebComponentData componentData) {
        StringBuilder result = new StringBuilder();

        result.append(getComponentParentGroup(componentData.getContentGroup()));
        result.append('/');

        String componentPrefix = getComponentPrefix(componentData);
        result.append(componentPrefix);
        String componentName = firstCharToUpperCase(componentData.getName());
        result.append(componentName);
        result.append('/');

        result.append(componentPrefix);
        result.append(componentName);
        result.append(STYLES);

        return result;
    }

    /**
     * Group "shop", no prefix, component "basket" and module "cart" give
     * "/shop/cmpBasket/modCart/modCartStyles".
     */
    public StringBuilder getModuleStylesGroup(WebComponentData componentData, String moduleName) {
        StringBuilder result = new StringBuilder();

        result.append(getComponentParentGroup(componentData.getContentGroup()));
        result.append('/');

        result.append(getComponentPrefix(componentData));
        result.append(firstCharToUpperCase(componentData.getName()));
        result.append('/');

        result.append(MOD);
        moduleName = firstCharToUpperCase(moduleName);
        result.append(moduleName);
        result.append('/');

        result.append(MOD);
        result.append(moduleName);
        result.append(STYLES);

        return result;
    }

    /**
     * Modifies the tree in place. For every action under every module in "webModules",
     * "<module-name>" in its controllerConstraint becomes the capitalised module name and
     * "<action-name>" the action name unchanged. Example:
     * "mod<module-name>Controller/<action-name>" with module "cart" and action "add" becomes
     * "modCartController/add". Each module and action needs "name" children, and each action a
     * "controllerConstraint" child.
     */
    public void replaceControllerConstraintPlaceholders(Attribute componentRootAttr) {
        Attribute modulesAttr = BAO.Attribute().getChildByNameNoEx(componentRootAttr, "webModules");
        Iterator<Attribute> moduleIter = BAO.Attribute().getChildIterator(modulesAttr);
        while (moduleIter.hasNext()) {
            Attribute currentModuleAttr = moduleIter.next();
            Attribute moduleNameAttr = BAO.Attribute().getChildByNameNoEx(currentModuleAttr, "name");
            String moduleName = moduleNameAttr.getValue();
            Attribute actionsAttr = BAO.Attribute().getChildByNameNoEx(currentModuleAttr, ACTION);
            Iterator<Attribute> actionIter = BAO.Attribute().getChildIterator(actionsAttr);
            while (actionIter.hasNext()) {
                Attribute currentActionAttr = actionIter.next();
                Attribute actionNameAttr = BAO.Attribute().getChildByNameNoEx(currentActionAttr, "name");
                String actionName = actionNameAttr.getValue();
                Attribute controllerConstraintAttr = BAO.Attribute().getChildByNameNoEx(currentActionAttr, "controllerConstraint");
                String controllerConstraint = controllerConstraintAttr.getValue();
                // A missing constraint value is treated as empty, so the action gets "" written
                // back rather than null.
                if (controllerConstraint == null)
                    controllerConstraint = "";

                controllerConstraint = BasicStringTool.replace(controllerConstraint, "<module-name>", firstCharToUpperCase(moduleName));
                controllerConstraint = BasicStringTool.replace(controllerConstraint, "<action-name>", actionName);
                controllerConstraintAttr.setValue(controllerConstraint);
            }

        }
    }

    /**
     * Reads the named file from the conf dir as UTF-8 and parses it into a DOM. Each failure is
     * caught and logged, a warning plus the exception at info or critical level, and then null is
     * returned, so callers must handle a null document.
     */
    public Document initConfigXml(String configFileName) {
        Document result = null;

        DocumentBuilderFactory factory = DOMHelper.getBuilderFactory().newInstance(false, false);

        try {
            DocumentBuilder docBuilder = factory.newDocumentBuilder();

            File file = new File(FileNames.getConfDir(), configFileName);
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                try (InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8")) {
                    try (BufferedReader in = new BufferedReader(inputStreamReader)) {
                        InputSource inputSource = new InputSource(in);
                        result = docBuilder.parse(inputSource);
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            web_componentsLogger.warn("Error while getting dialog-config.xml file={}", configFileName);
            web_componentsLogger.info("DocumentBuilder initialisation problem", e);
        } catch (UnsupportedEncodingException e) {
            web_componentsLogger.critical("WebComponentHelper.initConfigXml", e);
        } catch (FileNotFoundException e) {
            web_componentsLogger.warn("dialog-config.xml not found file={}", configFileName);
            web_componentsLogger.info("Error while getting config XML", e);
        } catch (SAXException e) {
            web_componentsLogger.warn("Error while parsing dialog-config.xml file={}", configFileName);
            web_componentsLogger.info("Exception while parsing config file, file={}", e, configFileName);
        } catch (IOException e) {
            web_componentsLogger.warn("IO problem while getting dialog-config.xml file={}", configFileName);
            web_componentsLogger.info("Exception while getting config XML", e);
        }

        return result;
    }

    /**
     * Placeholders are substituted one after another in the map's iteration order. A value that
     * contains another placeholder can therefore be replaced again by a later entry, depending on
     * that order.
     */
    protected String replacePlaceholders(String template, Map<String, String> templateContext) {
        String result = template;
        for (Map.Entry<String, String> entry : templateContext.entrySet()) {
            String placeholder = entry.getKey();
            String value = entry.getValue();
            result = BasicStringTool.replace(result, placeholder, value);
        }

        return result;
    }

    /**
     * "cart" gives "Cart"; a single character is upper-cased through StringUtils. The string must
     * be non-empty: "" makes substring(0, 1) throw StringIndexOutOfBoundsException, and null
     * throws NullPointerException.
     */
    protected String firstCharToUpperCase(String s) {
        return (s.length() > 1) ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : StringUtils.toUpperCase(s.substring(0, 1));
    }

    /**
     * Mirror of firstCharToUpperCase with the same non-empty precondition: "Basket" gives
     * "basket".
     */
    protected String firstCharToLowerCase(String s) {
        return (s.length() > 1) ? Character.toLowerCase(s.charAt(0)) + s.substring(1) : StringUtils.toLowerCase(s.substring(0, 1));
    }

    /**
     * Types 0 and 1 produce XML content data and types 4 and 7 text content data, each tagged with
     * the locale; every other type returns null. In this class the dynament is stored as type 7
     * and the generated stylesheet as type 1.
     */
    protected de.elvotec.dbaccess.xmaps.content.ContentData createContentData(short type, String value, Locale locale) {
        de.elvotec.dbaccess.xmaps.content.ContentData result = null;

        switch (type) {
        case 0: // fall
        case 1:
            result = BAO.XmlContentData().newXmlContentData(value, true);
            BAO.ContentData().setLocale(result, locale);

            break;

        case 4: // fall
        case 7:
            result = BAO.TextContentData().newTextContentData(value);
            BAO.ContentData().setLocale(result, locale);

            break;

        default:
            break;
        }

        return result;
    }

    /**
     * Encodes each half with the separator set and joins them with ':'. This is the qualified
     * module:action key collected in getDialogRelevantActionNames and split again by decodeKey.
     */
    public String encodeKey(String firstKeyPart, String secondKeyPart) {

        StringBuilder sb = new StringBuilder();

        String encodedFirstPart = BasicStringTool.encodeToHexHex(firstKeyPart, SEPARATOR_SET);
        String encodedSecondPart = BasicStringTool.encodeToHexHex(secondKeyPart, SEPARATOR_SET);

        sb.append(encodedFirstPart);

        sb.append(KEY_SEPARATOR_CHAR);
        sb.append(encodedSecondPart);

        return sb.toString();
    }

    /**
     * Splits at the first ':' and decodes both halves, so any later ':' stays in the second half.
     * A key without ':' yields a two-element array of nulls.
     */
    public String[] decodeKey(String key) {
        String[] pair = new String[2];

        int index = key.indexOf(KEY_SEPARATOR_CHAR);

        if (index != -1) {
            String encodedProject = key.substring(0, index);

            String encodedComponent = key.substring(index + 1, key.length());

            String project = BasicStringTool.decodeFromHexHex(encodedProject);
            String component = BasicStringTool.decodeFromHexHex(encodedComponent);

            pair[0] = project;
            pair[1] = component;
        }

        return pair;
    }

    /**
     * Looks up the previous version of the component by the edit entry's name among the old dialog
     * data. It collects the actions that were dialog-relevant there and the actions that are not
     * dialog-relevant in the new data, and keeps their intersection: the actions that stopped
     * being dialog-relevant. Example: "cart"/"add" relevant before and not relevant now yields the
     * encoded key for that pair. An empty name or no old component gives the immutable empty set.
     */
    protected Set<String> getActionsWithDeletedStylesheets(Attribute editEntry, Attribute oldDialogData) {
        Set<String> result = Collections.emptySet();

        String componentName = editEntry.getName();

        if (componentName != null && componentName.length() != 0) {
            Attribute oldComponentAttr = BAO.Attribute().getChildByNameNoEx(oldDialogData, componentName);

            if (oldComponentAttr != null) {
                WebComponentData oldComponentData = new WebComponentData();
                oldComponentData.init(oldComponentAttr);

                Set<String> oldRelevantActions = getDialogRelevantActionNames(oldComponentData, true);

                WebComponentData newComponentData = new WebComponentData();
                newComponentData.init(editEntry);

                result = getDialogRelevantActionNames(newComponentData, false);

                // retainAll runs on the TreeSet built by getDialogRelevantActionNames, so the
                // result is mutable and sorted by encoded key.
                result.retainAll(oldRelevantActions);
            }
        }

        return result;
    }

    /**
     * Walks modules and their actions in map order and skips any module or action whose name is
     * null or fails VALID_NAME_REGEX. It adds encodeKey(module, action) when the action's
     * dialog-relevance flag equals the argument; the TreeSet sorts the keys and collapses
     * duplicates.
     */
    private Set<String> getDialogRelevantActionNames(WebComponentData componentData, boolean isDialogRelevant) {

        Pattern validNamePattern = Pattern.compile(VALID_NAME_REGEX);

        Set<String> result = new TreeSet<>();

        ListOrderedMap modules = componentData.getWebModules();

        OrderedMapIterator iter = modules.orderedMapIterator();
        while (iter.hasNext()) {
            // next() only moves the iterator on; the module data is then read from the current
            // entry with getValue().
            iter.next();
            WebModuleData moduleData = (WebModuleData) iter.getValue();
            String moduleName = moduleData.getName();

            if (moduleName != null) {
                Matcher matcher = validNamePattern.matcher(moduleName);

                if (matcher.matches()) {
                    ListOrderedMap actions = moduleData.getActions();
                    OrderedMapIterator actionIter = actions.orderedMapIterator();

                    while (actionIter.hasNext()) {
                        actionIter.next();
                        WebModuleData.ModuleAction actionData = (WebModuleData.ModuleAction) actionIter.getValue();
                        String actionName = actionData.getName();
                        if (actionName != null) {
                            matcher = validNamePattern.matcher(actionName);
                            if (matcher.matches() && isDialogRelevant == actionData.isDialogRelevant()) {
                                String qualifiedActionName = encodeKey(moduleName, actionName);
                                result.add(qualifiedActionName);
                            }
                        }
                    }
                }
            }
        }

        return result;

    }

    /**
     * Null gives false, "cart_2" true, "2cart" false; the name must match VALID_NAME_REGEX in
     * full.
     */
    public boolean validActionOrModuleName(String s) {
        boolean result = false;

        if (s != null) {
            Pattern validNamePattern = Pattern.compile(VALID_NAME_REGEX);
            Matcher matcher = validNamePattern.matcher(s);
            result = matcher.matches();
        }

        return result;
    }

    /**
     * Returns the item type of an attribute path: 1 edit entry, 2 web module item,
     * 3 action item, 4 web component item, 5 actions root attribute.
     */
    public int getItemType(final String attrPath) {
        // Null, empty and unmatched paths keep type 1. Each pattern must match the whole path, so
        // no path fits two of them and the order of checks does not change the result;
        // "webModules.item-2.Action.item-0" gives 3.
        int result = 1;
        if (attrPath != null && attrPath.length() != 0) {
            Matcher m = WEB_COMPONENT_ITEM_REGEX_PATTERN.matcher(attrPath);
            if (m.matches()) {
                result = 4;
            } else {
                m = WEB_MODULE_ITEM_REGEX_PATTERN.matcher(attrPath);
                if (m.matches()) {
                    result = 2;
                } else {
                    m = ACTION_ITEM_REGEX_PATTERN.matcher(attrPath);
                    if (m.matches()) {
                        result = 3;
                    } else {
                        m = ACTIONS_ROOT_ATTR_REGEX_PATTERN.matcher(attrPath);
                        if (m.matches()) {
                            result = 5;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Resolves the item key under the edit entry and finds the module item it belongs to. An
     * action item is two levels below it (item, then "Action", then the module item), the actions
     * root is one level below, and a module item is that item itself. Its non-empty "name" value
     * is returned. Types 1 and 4, an unknown path or an empty name give null.
     */
    protected String getModuleNameFromItemKey(Attribute editEntry, String itemKey) {
        String result = null;

        int itemType = getItemType(itemKey);

        Attribute nameAttr = null;

        Attribute itemAttr = BAO.Attribute().getAttributeByNameNoEx(editEntry, itemKey);

        if (itemAttr != null) {
            if (itemType == 3) {
                itemAttr = itemAttr.getParent().getParent();
                nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
            } else if (itemType == 5) {
                itemAttr = itemAttr.getParent();
                nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
            } else if (itemType == 2) {
                nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
            }

            if (nameAttr != null) {
                String value = nameAttr.getValue();
                if (value != null && value.length() != 0)
                    result = value;
            }
        }

        return result;
    }

    /**
     * Only action item paths (type 3) yield a name, read from the item's own "name" child;
     * anything else, or an empty name, returns null.
     */
    protected String getActionNameFromItemKey(Attribute editEntry, String itemKey) {
        String result = null;

        int itemType = getItemType(itemKey);

        if (itemType == 3) {
            Attribute itemAttr = BAO.Attribute().getAttributeByNameNoEx(editEntry, itemKey);
            if (itemAttr != null) {
                Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
                if (nameAttr != null) {
                    String value = nameAttr.getValue();
                    if (value != null && value.length() != 0)
                        result = value;
                }
            }
        }

        return result;
    }

    /**
     * Scans every standard content whose page type equals type; the last match wins and fills
     * [contentId, stylesheet]. Without a match both slots stay null. type must be non-null.
     */
    public String[] getAccessDeniedStandardPage(List<de.elvotec.xmaps.content.webcomponent.AbstractWebComponentData.StandardContent> standardContents, String type) {
        String[] result = new String[2];

        for (de.elvotec.xmaps.content.webcomponent.AbstractWebComponentData.StandardContent content : standardContents) {
            if (type.equals(content.getPageType())) {
                result[0] = content.getContentId();
                result[1] = content.getStylesheet();
            }
        }

        return result;
    }

    /**
     * The component's own prefix, or "cmp" when it is null or empty; all component-based names and
     * groups go through this default.
     */
    public String getComponentPrefix(WebComponentData componentData) {
        String result = componentData.getPrefix();

        if (result == null || result.length() == 0) {
            result = CMP;
        }

        return result;
    }

    /**
     * Project id "p1" gives a fixed prefix followed by "p1"; cleanupONSEntriesAfterSaving sends
     * the same name so cluster nodes can drop that entry.
     */
    public String getWebComponentDataOnsBindname(String projectId) {
        return "rdeComponent:webcomponents-data-" + projectId;
    }

    /** Returns the full path of the Web Service part page of a module. */
    public String getWebServiceFileFullPath(WebletSession session, String project, String componentName, String moduleName) throws Exception {
        // The first segment uses the prefix and capitalised stored name; the others use
        // componentName exactly as passed.
        StringBuilder path = new StringBuilder("/");

        WebComponentData component = null;

        // Any Throwable from the lookup, including errors, becomes a plain Exception that carries
        // only the original message.
        try {
            component = getWebComponent(session, project, componentName);
        } catch (Throwable t) {
            throw new Exception("Web Component " + componentName + " not found. Reason: " + t.getMessage());
        }

        if (component == null) {
            throw new Exception("Web Component " + componentName + " not found.");
        }

        // Component "basket" with no prefix and module "cart" give
        // "/cmpBasket/framebasketWS/basketPartCartWS.htm".
        String prefix = getComponentPrefix(component);
        path.append(prefix).append(firstCharToUpperCase(component.getName())).append("/");

        path.append(FRAME).append(componentName).append(WEBSERVICE).append("/");
        path.append(getWebServiceFileName(componentName, moduleName, PART).toString());

        return path.toString();
    }

    /** Builds the file name of a Web Service frame/part page.
     *
     * @return a StringBuilder with the file name */
    private StringBuilder getWebServiceFileName(String componentName, String moduleName, String groupName) throws Exception {
        // Component "basket", module "cart" and group "Part" give "basketPartCartWS.htm"; only the
        // module name is capitalised.
        StringBuilder result = new StringBuilder();
        result.append(componentName);
        result.append(groupName);
        result.append(firstCharToUpperCase(moduleName));
        result.append(WEBSERVICE);
        result.append(DOT_HTM);

        return result;
    }

    /** Builds the file name of a Web Service xsl file.
     *
     * @return a StringBuilder with the file name */
    private StringBuilder getWebServiceStyleFileName(String componentName) {
        // Component "basket" gives "basketWS.xsl", the stylesheet name shared by
        // checkWebServiceContentStylesheet and getRelativePath.
        StringBuilder result = new StringBuilder();
        result.append(componentName);
        result.append(WEBSERVICE);
        result.append(DOT_XSL);

        return result;
    }

    /**
     * Creates or updates a content holding a webcomponent dynament and makes sure
     * the Web Service stylesheet next to it exists.
     */
    public StandardContent insertWebServiceContent(WebletSession session, Project contentProject, Locale locale, String contentFullPath, String mode, String project, String componentName, String moduleName, String instance, String depth, String variant, Map<String, String> parameters)
            throws Exception {
        // Attributes are written only when non-empty, except mode and instance, which default to
        // "include" and "1". Example: project "p", component "basket", module "cart" and no mode
        // or instance give <rde-dm:webcomponent mode="include" project="p" component="basket"
        // module="cart" instance="1" >. Values are written into the markup exactly as given.
        StringBuilder dynament = new StringBuilder();
        dynament.append("<rde-dm:webcomponent ");
        if (mode != null && mode.length() > 0) {
            dynament.append("mode=\"").append(mode).append("\" ");
        } else {
            dynament.append("mode=\"include\" ");
        }
        if (project != null && project.length() > 0) {
            dynament.append("project=\"").append(project).append("\" ");
        }
        if (componentName != null && componentName.length() > 0) {
            dynament.append("component=\"").append(componentName).append("\" ");
        }
        if (moduleName != null && moduleName.length() > 0) {
            dynament.append("module=\"").append(moduleName).append("\" ");
        }
        if (instance != null && instance.length() > 0) {
            dynament.append("instance=\"").append(instance).append("\" ");
        }  else {
            dynament.append("instance=\"1\" ");
        }
        if (depth != null && depth.length() > 0) {
            dynament.append("depth=\"").append(depth).append("\" ");
        }
        if (variant != null && variant.length() > 0) {
            dynament.append("variant=\"").append(variant).append("\" ");
        }
        dynament.append(">\n");

        // Each map entry becomes one param child element in the map's iteration order; parameters
        // must be non-null, even when empty.
        Iterator i = parameters.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();
            dynament.append("\t<rde-dm:param ");
            dynament.append("name=\"").append(entry.getKey()).append("\">");
            dynament.append(entry.getValue());
            dynament.append("</rde-dm:param>\n");
        }

        dynament.append("</rde-dm:webcomponent>\n");

        web_componentsLogger.debug("Trying to create/update content {} ({}) in project {}dynament={}", contentFullPath, LocaleUtils.toString(locale), contentProject, dynament);

        DBIdent dbIdent = DBIdent.getProject(contentProject.getName());
        ContentController contentController = ControllerFactory.getContentController(dbIdent);
        StandardContent content = null;
        // Existence is checked with FINALONLY, but the content is read with FINALPRIORITY. If that
        // read gives null, a new type 7 content is created and contentExists is reset so the
        // insert branch runs instead of the update.
        boolean contentExists = contentController.contentExists(session, contentFullPath, ContentStatus.FINALONLY);
        if (contentExists) {
            content = contentController.readContent(session, contentFullPath, ContentStatus.FINALPRIORITY);
        }

        if (content == null) {
            content = contentController.createContent(session, contentFullPath, (short) 7);
            contentExists = false;
        }

        // Type 7 makes createContentData produce text content data holding the dynament markup;
        // the content is then marked final before it is saved.
        ContentData data = createContentData((short) 7, dynament.toString(), locale);
        BAO.StandardContent().add(content, data);
        content.setFinalStatus(true);

        if (contentExists) {
            contentController.updateContent(session, content);
            web_componentsLogger.debug("Content {} ({}) in project {} updated.", contentFullPath, LocaleUtils.toString(locale), contentProject);
        } else {
            contentController.insertContent(session, content, true, true);
            web_componentsLogger.debug("Content {} ({}) in project {} created.", contentFullPath, LocaleUtils.toString(locale), contentProject);
        }

        // Runs after the content is saved, so the stylesheet is ensured for both new and updated
        // contents.
        checkWebServiceContentStylesheet(session, contentProject, componentName, contentFullPath);
        return content;

    }

    /**
     * Creates the Web Service stylesheet next to the given content if it does not exist yet.
     */
    public boolean checkWebServiceContentStylesheet(WebletSession session, Project contentProject, String componentName, String contentFullPath) {
        boolean styleSheetCreated = false;
        // The stylesheet lives in the same folder as the content: "/shop/page.htm" with component
        // "basket" gives "/shop/basketWS.xsl". contentFullPath must contain a '/', or substring(0,
        // -1) throws.
        String contentPath = contentFullPath.substring(0, contentFullPath.lastIndexOf('/'));
        String contentStyle = getWebServiceStyleFileName(componentName).toString();
        String fullPath = contentPath.concat("/").concat(contentStyle);

        DBIdent dbIdent = DBIdent.getProject(contentProject.getName());
        Locale locale = contentProject.getDefaultLocale();
        ContentController contentController = ControllerFactory.getContentController(dbIdent);
        // The stylesheet is only created when absent; an existing one, final or not, is left
        // untouched. A new one is stored as type 1 XML content in the project's default locale.
        if (!contentController.contentExists(session, fullPath, ContentStatus.FINALPRIORITY)) {
            StringBuilder template = getContentStyleSheetTemplate();

            web_componentsLogger.debug("Trying to create content {} ({}) in project {}template={}", fullPath, LocaleUtils.toString(locale), contentProject, template);

            StandardContent content = contentController.createContent(session, fullPath, (short) 1);
            ContentData data = createContentData((short) 1, template.toString(), locale);
            BAO.StandardContent().add(content, data);
            content.setFinalStatus(true);

            contentController.insertContent(session, content, true, false);

            web_componentsLogger.debug("Content {} ({}) in project {} created.", fullPath, LocaleUtils.toString(locale), contentProject);
        }

        return styleSheetCreated;
    }

    /**
     * Generates the stylesheet template
     * @return a StringBuilder object
     *  */
    private StringBuilder getContentStyleSheetTemplate() {
        // Produces an XSL stylesheet with two templates: rde-html applies templates to its
        // children, and rde-html-section outputs the string value of the section.
        StringBuilder content = new StringBuilder();

        content.append("<?xml ");
        content.append("version=\"1.0\" ");
        content.append("encoding=\"UTF-8\"");
        content.append("?>\n");
        content.append("<xsl:stylesheet ");
        content.append("version=\"1.0\" ");
        content.append(">\n");
        content.append("\t<xsl:template ");
        content.append("match=\"" + "rde-html" + "\"");
        content.append(">\n");
        content.append("\t\t<xsl:apply-templates />\n");
        content.append("</xsl:template>\n");

        content.append("\t<xsl:template ");
        content.append("match=\"" + "rde-html-section" + "\"");
        content.append(">\n");
        content.append("\t\t<xsl:value-of \n");
        content.append("select=\".\"");
        content.append("/>\n");

        content.append("</xsl:template>\n");

        content.append("</xsl:stylesheet>\n");

        return content;
    }

    /**
     * Returns the Web Component with the given name, or null if there is none.
     */
    public WebComponentData getWebComponent(WebletSession session, String project, String componentName) {
        // Reloads the project's dialog data on each call and returns the first child whose
        // attribute name equals componentName exactly, case included, wrapped in freshly
        // initialised component data; null if none matches.
        Attribute componentsAttribute = WebComponentController.getDialogDataFromDb(session, project);
        Iterator<Attribute> i = BAO.Attribute().getChildIterator(componentsAttribute);
        while (i.hasNext()) {
            Attribute componentAttribute = i.next();
            if (componentAttribute.getName().equals(componentName)) {
                WebComponentData componentData = new WebComponentData();
                componentData.init(componentAttribute);
                return componentData;
            }
        }
        return null;
    }

    /**
     * Example with project "p", component "basket" and content "/shop/page.htm", where P is the
     * absolute prefix. When getProjectUniquess is false the result is
     * "P/xchg/p/shop/basketWS.xsl/-/shop/page.htm"; otherwise it is
     * "P/xchg/p/basketWS.xsl/page.htm". contentFullPath must contain a '/'.
     */
    public String getRelativePath(WebletSession session, String project, String componentName, String contentFullPath) {
        String contentName = contentFullPath.substring(contentFullPath.lastIndexOf('/') + 1);
        String contentPath = contentFullPath.substring(0, contentFullPath.lastIndexOf('/'));
        String contentStyle = getWebServiceStyleFileName(componentName).toString();

        StringBuilder url = new StringBuilder();
        ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
        url.append(serverInfo.getRdeAbsolutePrefix()).append("/");
        url.append("xchg/");
        url.append(project).append("/");
        contentPath = removeSlashes(contentPath, false);
        contentName = removeSlashes(contentName, false);

        if (!ProjectPropertyUtils.getProjectUniquess(project)) {
            if (contentStyle != null && contentStyle.length() > 0) {
                url.append(contentPath);
                url.append("/").append(contentStyle).append("/-/");
            }
            url.append(contentPath).append("/");
        } else {
            if (contentStyle != null && contentStyle.length() > 0) {
                url.append(contentStyle).append("/");
            }
        }
        url.append(contentName);
        return url.toString();
    }

    /**
     * Strips at most one leading '/' and, unless startOnly is true, one trailing '/': "/shop/"
     * gives "shop", "//a" gives "/a".
     */
    private String removeSlashes(String contentPath, boolean startOnly) {
        int start = 0;
        int end = contentPath.length();
        if (contentPath.startsWith("/")) {
            start = 1;
        }

        if (startOnly == false) {
            if (contentPath.endsWith("/")) {
                end -= 1;
            }
        }

        String result = contentPath.substring(start, end);
        return result;
    }

    public String getAbsolutePath(WebletSession session, String project, String componentName, String contentFullPath) {
        ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
        String httpHost = SysProp.getProperty("reddot.nodename", serverInfo.getServerIpAddress().getHostName());
        if ("LOCAL".equalsIgnoreCase(httpHost)) {
            httpHost = "localhost";
        }

        String httpPort = SysProp.getProperty("reddot.server.port");

        StringBuilder url = new StringBuilder("http://");
        url.append(httpHost).append(":");
        url.append(httpPort);
        url.append(getRelativePath(session, project, componentName, contentFullPath));

        return url.toString();
    }

    /**
     * Component "Basket" gives "basket.version"; the name must be non-empty.
     */
    public String getVersionAttrName(String componentName) {
        return firstCharToLowerCase(componentName) + DOT_VERSION;
    }

    /**
     * Adds the version parameter item under "parameters" when none has the name from
     * getVersionAttrName, and returns true only in that case. The new item takes the next free
     * item number and seq-order. Example: item-0 with seq-order 0 and item-3 with seq-order 1 give
     * "item-4" with seq-order "2". It defaults to the version expression and is read from the
     * request.
     */
    public boolean handleVersionParameter(Attribute rootAttr, AttributeDialogHelper helper) {

        boolean result = false;

        String versionAttrName = getVersionAttrName(rootAttr.getName());

        Attribute paramsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "parameters");

        Attribute versionItemAttr = getItemAttrByNameAttrFromDynDialogRoot(paramsAttr, versionAttrName);
        // insert the version parameter if necessary
        if (versionItemAttr == null) {
            result = true;

            DynDialogChildOrderData orderData = getMaxOrderNumbers(paramsAttr);

            Attribute itemAttr = BAO.Attribute().newAttribute("item-" + Integer.toString(orderData.getMaxItemNo() + 1));
            BAO.Attribute().appendChild(paramsAttr, itemAttr);

            Attribute seqOrderAttr = BAO.Attribute().newAttribute("seq-order", Integer.toString(orderData.getMaxSeqOrderNo() + 1)); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, seqOrderAttr);

            Attribute nameAttr = BAO.Attribute().newAttribute("name", versionAttrName); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, nameAttr);

            Attribute descAttr = BAO.Attribute().newAttribute("description", ""); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, descAttr);

            Attribute sourceAttr = BAO.Attribute().newAttribute("source", AttributeConstants.SOURCE_REQUEST); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, sourceAttr);

            Attribute valueTypeAttr = BAO.Attribute().newAttribute("valueType", Integer.toString(1)); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, valueTypeAttr);

            Attribute defaultValueAttr = BAO.Attribute().newAttribute("defaultValue", "${webcomponent.version}"); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, defaultValueAttr);

            Attribute valueSetAttr = BAO.Attribute().newAttribute("valueExpression", ""); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, valueSetAttr);

            Attribute constraintAttr = BAO.Attribute().newAttribute("webModuleParamConstraint", ""); //$NON-NLS-1$
            BAO.Attribute().appendChild(itemAttr, constraintAttr);

            // Registration failures are logged at info and swallowed; the item stays appended and
            // true is still returned.
            try {
                helper.addDynamicDialog(itemAttr, false, true);
            } catch (Exception ex) {
                web_componentsLogger.info("{}", ex, ex.getMessage());
            }

        }

        return result;

    }

    /**
     * Returns the first child whose "name" child equals the value; children without a name child
     * are skipped, and null comes back when none matches. nameAttrValue must be non-null.
     */
    public Attribute getItemAttrByNameAttrFromDynDialogRoot(Attribute dynDialogRoot, String nameAttrValue) {
        Attribute result = null;

        Iterator<Attribute> iter = BAO.Attribute().getChildIterator(dynDialogRoot);

        while (iter.hasNext()) {
            Attribute itemAttr = iter.next();

            Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");

            if (nameAttr != null && nameAttrValue.equals(nameAttr.getValue())) {
                result = itemAttr;
                break;
            }
        }

        return result;
    }

    /**
     * Each child's name must end in "-<number>" after its last '-', as in "item-12" giving 12; a
     * name without '-' is parsed whole, and a non-numeric tail throws NumberFormatException.
     * Children without seq-order only count towards the item maximum.
     */
    private DynDialogChildOrderData getMaxOrderNumbers(Attribute dynDialogRoot) {
        DynDialogChildOrderData result = new DynDialogChildOrderData();
        Iterator<Attribute> iter = BAO.Attribute().getChildIterator(dynDialogRoot);

        while (iter.hasNext()) {
            Attribute itemAttr = iter.next();

            int index = itemAttr.getName().lastIndexOf('-');

            String itemNoStr = itemAttr.getName().substring(index + 1);

            int currentItemNo = Integer.parseInt(itemNoStr);

            if (currentItemNo > result.getMaxItemNo()) {
                result.setMaxItemNo(currentItemNo);
            }

            Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");

            // not every item may have this attribute
            if (seqOrderAttr != null) {
                int currentSeqOrder = BAO.Attribute().getIntValue(seqOrderAttr);

                if (currentSeqOrder > result.getMaxSeqOrderNo()) {
                    result.setMaxSeqOrderNo(currentSeqOrder);
                }
            }
        }

        return result;
    }

    /**
     * Carries the two maxima found by getMaxOrderNumbers; the setters are private, so only the
     * enclosing helper can change them. Both start at -1, so on an empty dialog root the next
     * numbers computed as max+1 are item-0 and seq-order 0.
     */
    @RevisionInfo(revision = "$Revision: 68914 $",
        name = "$Name: 16.0.0.687_201612052302 $"
    )
    public static class DynDialogChildOrderData {
        // we start from 0 for the items and for seq-order attributes
        private int maxItemNo = -1;
        private int maxSeqOrderNo = -1;

        private DynDialogChildOrderData() {
        }

        private void setMaxItemNo(int maxItemNo) {
            this.maxItemNo = maxItemNo;
        }

        public int getMaxItemNo() {
            return maxItemNo;
        }

        private void setMaxSeqOrderNo(int maxSeqOrderNo) {
            this.maxSeqOrderNo = maxSeqOrderNo;
        }

        public int getMaxSeqOrderNo() {
            return maxSeqOrderNo;
        }
    }
}
