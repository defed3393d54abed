package de.elvotec.xmaps.content.webcomponent;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentPage;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.locale.ContentLocalizedValueSet;
import de.elvotec.dbaccess.xmaps.constraints.Constraint;
import de.elvotec.dbaccess.xmaps.constraints.Constraints;
import de.elvotec.dbaccess.xmaps.constraints.ExpressionConstraint;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextData;
import de.elvotec.dbaccess.xmaps.content.XmlContentData;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.apiutil.common.process.ProcessInfoFactory;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.SessionData;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.XPathHelper;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockNotGrantedException;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.urn.api.URN;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.content.ContentParameterHandlerFactory;
import de.elvotec.xmaps.content.StandardContentURN;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * WebComponentController manages the currently selected web component, for example it transfers dialog data to content
 * data.
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebComponentController
        implements Serializable
{
    private static Logger web_componentsLogger = LoggerFactory.getLogger(LoggerConstants.WEB_COMPONENTS);

    private static final long serialVersionUID = 1L;
    private static final long DO_NOT_CHANGE_CACHINGTIME = -2;

    protected static final String WEB_COMPONENT_PATH_CONFIG = "webcomponent-path-config";
    protected static final String WEB_COMPONENT_GROUP = "webcomponent-group";
    protected static final String WEB_COMPONENT_PATH = "path";
    private static final String WEB_COMPONENT_TEXT_RESOURCES = "webcomponent-text-resources";
    private static final String WEB_COMPONENT_BLOB_RESOURCES = "webcomponent-blob-resources";
    private static final String WEB_COMPONENT_STYLES = "webcomponent-styles";
    private static final String WEB_COMPONENT_TEMPLATES = "webcomponent-templates";
    private static final String WEB_COMPONENT_SCRIPTS = "webcomponent-scripts";
    protected static final String WEB_MODULE_GROUP = "webmodule-group";
    private static final String WEB_MODULE_ACTION_XML = "webmodule-action-xml";
    private static final String WEB_MODULE_BLOB_RESOURCES = "webmodule-blob-resources";
    private static final String WEB_MODULE_STYLES = "webmodule-styles";
    private static final String WEB_MODULE_TEXT_RESOURCES = "webmodule-text-resources";
    private static final String WEB_MODULE_TEMPLATES = "webmodule-templates";
    private static final String WEB_MODULE_CONTROLLER = "webmodule-controller";
    private static final String WEB_MODULE_SCRIPTS = "webmodule-scripts";
    private static final String WEB_COMPONENT_FRAME = "webcomponent-frame";
    private static final String WEB_COMPONENT_FRAME_PAGES = "webcomponent-frame-pages";
    private static final String WEB_COMPONENT_FRAME_PARTS = "webcomponent-frame-parts";
    private static final String WEB_COMPONENT_FRAME_STYLES = "webcomponent-frame-styles";
    private static final String WEB_COMPONENT_FRAME_SCRIPTS = "webcomponent-frame-scripts";
    private static final String WEB_COMPONENT_FRAME_TEMPLATES = "webcomponent-frame-templates";


    protected WebComponentHelper componentHelper = WebComponentHelper.getInstance();

    private Document dialogConfigXml;
    private Document pathConfigXml;

    /**
     * Temlates for creating initial content
     */
    private Templates templates;
    private String componentName;
    private final LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);

    WebComponentController(Document dialogConfigXml, Document pathConfigXml, Templates templates)
    {
        this.dialogConfigXml = dialogConfigXml;
        this.pathConfigXml = pathConfigXml;
        this.templates = templates;
    }

    /**
     * Updates the web component dialog data with the data from the web component contents.
     * 
     * @param  session          The user session
     * @param  rootAttr         The root of the dialog data
     * @param  dialogBuilder    The dialog builder that created the dialog
     * @param  newWebComponent  flag whether the edited component is newly created or an existing one from DB
     * @param  project          project id
     * 
     * @return the dialog data reflecting the web component contents after the update is completed
     */
    public Attribute updateWebComponentDialogData(Session session, Attribute rootAttr, DialogBuilder dialogBuilder,
            boolean newWebComponent, String project)
    {
        WebComponentData webCompData = new WebComponentData();
        webCompData.init(rootAttr);
        componentName = webCompData.getName();

        Attribute webModulesAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "webModules");

        if (newWebComponent)
        {
            initWebComponentFromExistingContent(session, webModulesAttr, webCompData);
        }

        for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(webModulesAttr); iter.hasNext();)
        {
            Attribute itemAttr = iter.next();
            updateWebModuleDialogData(session, itemAttr, dialogBuilder, webCompData.getContentGroup(),
                    webCompData.getPrefix(), project);
        }


        return rootAttr;
    }


    /**
     * Initialize a component dialog from webcomponent contents of an existing component.
     * 
     * @param session
     * @param webModulesAttr     the root element of all webmodules from dialog data
     * @param componentData
     */
    private void initWebComponentFromExistingContent(Session session, Attribute webModulesAttr,
            WebComponentData componentData)
    {
        componentName = componentData.getName();


        if (componentName == null || componentName.length() == 0)
        {
            return;
        }

        String project = (String) session.getAttribute("xmaps.project.id");

        String xpath = "string(/webcomponent-path-config/webcomponent-group/path)";
        String compGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        compGroupPath = replacePlaceholdersInPath(compGroupPath, componentData.getContentGroup(), null,
                componentData.getPrefix());

        DBIdent dbIdent = DBIdent.getProject(project);
        ContentGroupController groupController = ControllerFactory.getContentGroupController(dbIdent);
        ContentGroup componentGroup = groupController.readContentGroup(null, compGroupPath);
        if (componentGroup == null)
        {
            return;
        }


        // First read all modules from content groups
        Set<String> existingModules = new HashSet<String>();
        Iterator<ContentGroup> iter = componentGroup.childGroupsIterator();
        while (iter.hasNext())
        {
            ContentGroup childGroup = iter.next();
            String groupName = childGroup.getName();
            if (groupName.startsWith("mod"))
            {
                groupName = groupName.substring("mod".length());
                existingModules.add(groupName);
            }
        }

        // Names of webmodule items in webModulesAttr root whose modules have no content group anymore
        // Map<moduleName, itemName>
        Map<String, String> oldDialogEntries = new HashMap<String, String>();
        for (Iterator<Attribute> iter1 = BAO.Attribute().getChildIterator(webModulesAttr); iter1.hasNext();)
        {
            Attribute currentModuleAttr = iter1.next();
            String itemName = currentModuleAttr.getName();

            Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(currentModuleAttr, "name");
            String moduleName = nameAttr.getValue();
            if (moduleName == null || moduleName.length() == 0)
            {
                continue;
            }

            // Remove the currently found module name from the set of content group module names
            if (!existingModules.contains(moduleName))
            {
                oldDialogEntries.put(moduleName, itemName);
            }
            else
            {
                existingModules.remove(moduleName);
            }
        }

        // Remove the old dialog data tree parts for outdated modules
        for (Iterator<String> iter2 = oldDialogEntries.values().iterator(); iter2.hasNext();)
        {
            String oldItemName = iter2.next();
            Attribute oldChild = BAO.Attribute().getChildByNameNoEx(webModulesAttr, oldItemName);
            BAO.Attribute().removeChild(webModulesAttr, oldChild);
        }


        int seqNo = webModulesAttr.childsSize();

        int maxItemNo = getMaxItemNo(webModulesAttr);

        for (Iterator<String> iter3 = existingModules.iterator(); iter3.hasNext();)
        {
            String moduleName = iter3.next();

            maxItemNo++;
            final Attribute newItemAttr = BAO.Attribute().newAttribute();
            String newItemName = "item-" + Integer.toString(maxItemNo);
            newItemAttr.setName(newItemName);

            BAO.Attribute().appendChild(webModulesAttr, newItemAttr);

            final Attribute seqOrderAttr = BAO.Attribute().newAttribute("seq-order");
            seqOrderAttr.setValue(Integer.toString(seqNo));
            seqNo++;

            BAO.Attribute().appendChild(newItemAttr, seqOrderAttr);

            createWebModuleChildAttributes(newItemAttr, moduleName);

        }

    }

    private void createWebModuleChildAttributes(Attribute itemAttr, String moduleName)
    {
        // name
        final Attribute nameAttr = BAO.Attribute().newAttribute("name");
        nameAttr.setValue(moduleName);
        BAO.Attribute().appendChild(itemAttr, nameAttr);

        // webModuleStandardContents
        final Attribute standardContentsAttr = BAO.Attribute().newAttribute("webModuleStandardContents");
        BAO.Attribute().appendChild(itemAttr, standardContentsAttr);

        // parameters
        final Attribute parametersAttr = BAO.Attribute().newAttribute("parameters");
        BAO.Attribute().appendChild(itemAttr, parametersAttr);
        // description
        final Attribute descriptionAttr = BAO.Attribute().newAttribute("description");
        BAO.Attribute().appendChild(itemAttr, descriptionAttr);

        // active
        final Attribute activeAttr = BAO.Attribute().newAttribute("active");
        BAO.Attribute().appendChild(itemAttr, activeAttr);

        // accessConstraint
        final Attribute accessConstraintAttr = BAO.Attribute().newAttribute("accessConstraint");
        BAO.Attribute().appendChild(itemAttr, accessConstraintAttr);

        // Action
        final Attribute actionsAttr = BAO.Attribute().newAttribute("Action");
        BAO.Attribute().appendChild(itemAttr, actionsAttr);

    }


    private int getMaxItemNo(Attribute itemRootAttr)
    {
        int result = -1;

        for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(itemRootAttr); iter.hasNext();)
        {
            Attribute currentAttr = iter.next();
            String name = currentAttr.getName();
            if (name.startsWith("item-"))
            {
                String itemNoStr = name.substring("item-".length());
                int currentItemNo = Integer.parseInt(itemNoStr);
                if (currentItemNo > result)
                {
                    result = currentItemNo;
                }
            }
        }

        return result;
    }


    /**
     * Updates the web module dialog data with the data from the web module contents.
     * 
     * @param session
     * @param rootAttr        The root of the attribute tree that contains the webmodule dialog data
     * @param dialogBuilder   The dialog builder that created the dialog
     * @param compParentGroup The parent group of the web component
     * @param componentPrefix The DOM element prefix of the web component
     * @param project         project id
     */
    private void updateWebModuleDialogData(Session session, Attribute rootAttr, DialogBuilder dialogBuilder,
            String compParentGroup, String componentPrefix, String project)
    {

        Attribute moduleNameAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "name");
        String moduleName = moduleNameAttr.getValue();

        Attribute actionAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "Action");


        if (project == null)
        {
            project = (String) session.getAttribute("xmaps.project.id");
        }

        String controllerXmlPath = getFullControllerXmlPath(compParentGroup, moduleName, componentPrefix);

        Object[] pair = getXmlContent(session, project, controllerXmlPath);

        Document content = (Document) pair[0];
        if (content != null)
        {
            BAO.Attribute().removeChild(rootAttr, actionAttr);
            actionAttr = dialogBuilder.buildDialogData("Action", actionAttr, content);

            // Update Action's access constraints
            updateActionAccessConstraints(session, project, compParentGroup, componentPrefix, moduleName, actionAttr);

            BAO.Attribute().appendChild(rootAttr, actionAttr);
        }

        String expr = getConstraint(session, project, controllerXmlPath);
        if (expr != null && expr.length() != 0)
        {
            Attribute accessConstraintAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "accessConstraint");
            accessConstraintAttr.setValue(expr);
        }

    }

    /**
     * Updates the access constraint attributes of a webmodule's Action dialog attribute tree (actionsRootAttr).
     * 
     * @param  session
     * @param  project         the project id
     * @param  compParentGroup the parent content group of the webcomponent
     * @param  componentPrefix the element prefix of the webcomponent
     * @param  moduleName      name of the webmodule
     * @param  actionsRootAttr the root dialog attribute item of the Action dialog attribute tree
     */
    private void updateActionAccessConstraints(Session session, String project, String compParentGroup,
            String componentPrefix, String moduleName, Attribute actionsRootAttr)
    {

        for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(actionsRootAttr); iter.hasNext();)
        {
            Attribute itemAttr = iter.next();
            Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "name");
            String actionName = nameAttr.getValue();
            String actionXmlFileName = componentHelper.getActionXmlFileName(moduleName, actionName);

            String xpath = "string(/webcomponent-path-config/webmodule-action-xml/path)";
            String actionXmlPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
            actionXmlPath = replacePlaceholdersInPath(actionXmlPath, compParentGroup, moduleName, componentPrefix);
            actionXmlPath += "/" + actionXmlFileName;


            String expr = getConstraint(session, project, actionXmlPath);
            if (expr != null && expr.length() != 0)
            {
                Attribute accessConstraintAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "accessConstraint");
                accessConstraintAttr.setValue(expr);
            }
        }

    }

    private String getConstraint(Session session, String project, String fullPath)
    {
        String result = null;

        StandardContent content = fetchContent(session, project, fullPath);
        if (content != null)
        {
            ExpressionConstraint exprConstraint = getComponentConstraint(content);
            if (exprConstraint != null)
            {
                result = exprConstraint.getExpression();
            }
        }

        return result;
    }

    private String getFullControllerXmlPath(String compParentGroup, String moduleName, String componentPrefix)
    {
        String result = null;

        String xpath = "string(/webcomponent-path-config/webmodule-controller/path)";
        String controller = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        if (controller != null)
        {
            result = replacePlaceholdersInPath(controller, compParentGroup, moduleName, componentPrefix);
            result += "/" + componentHelper.getControllerXmlName(moduleName);

        }

        return result;
    }

    /**
     * Updates the contents of a web component from the component dialog data.
     * 
     * @param session
     * @param webCompRootAttr       the attribute root of the dialog data tree
     * @param componentDeleted      flag whether the component has been deleted
     */
    public void updateWebComponentContents(Session session, Attribute webCompRootAttr, boolean componentDeleted)
    {

        WebComponentData compData = new WebComponentData();
        compData.init(webCompRootAttr);
        componentName = compData.getName();
        String componentVersion = compData.getVersion();
        String project = (String) session.getAttribute("xmaps.project.id");

        String xpath = "/webcomponent-path-config/webcomponent-group/path";
        String compGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        if (!componentDeleted)
        {
            // check whether component group exists, if not create it
            checkAndCreateContentGroup(session, project, compGroupPath, compData.getContentGroup(), null,
                    componentHelper.getComponentGroupDescription(compData.getName()), compData.getPrefix());


            // update component standard content
            updateWebComponentResources(session, project, compData.getContentGroup(), compData.getPrefix(),
                    componentVersion);

            // update web module contents
            Attribute webModulesAttr = BAO.Attribute().getChildByNameNoEx(webCompRootAttr, "webModules");
            Attribute[] webModules = componentHelper.getOrderedChildren(webModulesAttr);

            for (int i = 0; i < webModules.length; i++)
            {
                updateWebModuleContents(session, webModules[i], compData.getContentGroup(), compData.getPrefix(),
                        componentVersion);
            }
        }
        else
        {
            deleteWebComponent();
        }


    }

    /**
     * Updates the component resources (text resources, styles etc.)
     * 
     * @param session
     * @param project           the project
     * @param compParentGroup   the parent group
     * @param componentPrefix   the component prefix
     * @param componentVersion  the component version
     */
    private void updateWebComponentResources(Session session, String project, String compParentGroup,
            String componentPrefix, String componentVersion)
    {

        String xpath = "string(/webcomponent-path-config/webcomponent-text-resources/path)";
        String textResourcesFileName = componentHelper.getTextResourceFileName(componentName, // file name
                false, // isModuleData
                componentPrefix);

        updateTextResources(session, project, compParentGroup, null, // module name
                xpath, textResourcesFileName, componentHelper.getTextResourcesGroupDescription(componentName, // component
                        // name
                        false), componentPrefix, componentVersion);

        // Component blob resources
        xpath = "string(/webcomponent-path-config/webcomponent-blob-resources/path)";
        updateBlobResourcesGroup(session, project, compParentGroup, null, // module name
                xpath, componentHelper.getBlobResourcesGroupDescription(componentName, false), // componentname, isModuleData
                componentPrefix);

        // Group for CSS content
        xpath = "string(/webcomponent-path-config/webcomponent-styles/path)";
        String stylesFileName = componentHelper.getStylesFileName(componentName, // filename
                false, // isModuleData
                componentPrefix);
        updateStylesGroup(session, project, compParentGroup, null, // modulename
                stylesFileName, xpath, componentHelper.getStylesGroupDescription(componentName, false), // component
                                                                                                            // name,
                                                                                                            // isModuleData
                componentPrefix, // componentPrefix
                componentVersion);


        // Component XSL templates group
        xpath = "string(/webcomponent-path-config/webcomponent-templates/path)";
        String groupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        checkAndCreateContentGroup(session, project, groupPath, compParentGroup, null, // module name
                componentHelper.getXslTemplatesGroupDescription(componentName, false), // component name, isModuleData
                componentPrefix // component prefix
        );


        // Component JavaScripts group
        xpath = "string(/webcomponent-path-config/webcomponent-scripts/path)";
        String scriptsGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, scriptsGroupPath, compParentGroup, null, // module name
                componentHelper.getScriptsGroupDescription(componentName, false), // component name, isModuleData
                componentPrefix);
        updateGroupWithInitialContent(session, scriptsGroupPath, componentHelper.getScriptFileName(componentName, // component
                                                                                                                // name
                false, // isModuleData
                componentPrefix), project, compParentGroup, // parentGroup
                null, // module name
                (short) 7, // content type
                componentPrefix, // component prefix
                templates.getTemplate("initialJavaScript"), componentVersion);


        // Update component frame contents
        updateFrameGroup(session, project, compParentGroup, componentPrefix, componentVersion);

    }

    /**
     * Updates the frame resource of the web component.
     * 
     * @param session
     * @param project           the project
     * @param compParentGroup   the parent group
     * @param componentPrefix   the component prefix 
     * @param componentVersion  the component version
     */
    private void updateFrameGroup(Session session, String project, String compParentGroup, String componentPrefix,
            String componentVersion)
    {
        String xpath = "string(/webcomponent-path-config/webcomponent-frame/path)";
        String frameGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, frameGroupPath, compParentGroup, null, // module name
                componentHelper.getFrameGroupDescription(componentName), // component name
                componentPrefix);


        xpath = "string(/webcomponent-path-config/webcomponent-frame-pages/path)";
        String framePagesGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, framePagesGroupPath, compParentGroup, null, // module name
                componentHelper.getFramePagesGroupDescription(componentName), // component name
                componentPrefix);


        xpath = "string(/webcomponent-path-config/webcomponent-frame-parts/path)";
        String framePartsGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, framePartsGroupPath, compParentGroup, null, // module name
                componentHelper.getFramePartsGroupDescription(componentName), // component name
                componentPrefix);

        xpath = "string(/webcomponent-path-config/webcomponent-frame-styles/path)";
        String styleFileName = componentHelper.getFrameStyleFileName(componentName);
        updateStylesGroup(session, project, compParentGroup, null, styleFileName, xpath,
                componentHelper.getFrameStylesGroupDescription(componentName), componentPrefix, componentVersion);

        xpath = "string(/webcomponent-path-config/webcomponent-frame-scripts/path)";
        String frameScriptsGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, frameScriptsGroupPath, compParentGroup, null, // module name
                componentHelper.getFrameScriptsGroupDescription(componentName), // component name
                componentPrefix);

        updateGroupWithInitialContent(session, frameScriptsGroupPath, componentHelper.getFrameScriptFileName(componentName), project, compParentGroup, // parentGroup
                null, // module name
                (short) 7, // content type
                componentPrefix, // component prefix
                templates.getTemplate("initialJavaScript"), componentVersion);


        xpath = "string(/webcomponent-path-config/webcomponent-frame-templates/path)";
        String frameTemplatesGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, frameTemplatesGroupPath, compParentGroup, null, // module name
                componentHelper.getFrameTemplatesGroupDescription(componentName), // component name
                componentPrefix);


        xpath = "string(/webcomponent-path-config/webcomponent-frame-templates/path)";
        String frameTemplatesPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        frameTemplatesPath = replacePlaceholdersInPath(frameTemplatesPath, compParentGroup, null, componentPrefix);

        String htmlCopyXslFullName = null;
        String frameTemplateHtmlCopyContentName = componentHelper.getFrameHtmlCopyXslFileName(componentName);

        if (ProjectPropertyUtils.getProjectUniquess(project))
        {
            htmlCopyXslFullName = frameTemplateHtmlCopyContentName;
        }
        else
        {
            htmlCopyXslFullName = frameTemplatesPath + "/" + frameTemplateHtmlCopyContentName;

        }
        Map<String, String> templateCtx = new HashMap<String, String>();
        templateCtx.put("[#rdeComponent:htmlCopyName#]", htmlCopyXslFullName);

        String frameXslName = componentHelper.getFrameXslFileName(componentName);
        checkAndCreateContent(session, project, frameTemplatesPath + "/" + frameXslName, "frameTemplateX", // template name
                templateCtx, (short) 1, // content type
                frameXslName, // content name
                null, // contentStr
                null, // accessConstraint
                DO_NOT_CHANGE_CACHINGTIME, componentVersion);

        checkAndCreateContent(session, project, frameTemplatesPath + "/" + frameTemplateHtmlCopyContentName, // fullPath
                null, // template name
                null, // template context
                (short) 1, // content type
                frameTemplateHtmlCopyContentName, // content name
                templates.getTemplate("frameTemplateHtmlCopy"), // contentStr
                null, // accessConstraint
                DO_NOT_CHANGE_CACHINGTIME, componentVersion);

    }

    /**
     * Updates the web module contents with the data from the dialog attribute tree.
     * 
     * @param session
     * @param webModRoot The root of the attribute tree that contains the webmodule dialog data
     */
    private void updateWebModuleContents(Session session, Attribute webModRoot, String compParentGroup,
            String componentPrefix, String componentVersion)
    {
        String project = (String) session.getAttribute("xmaps.project.id");

        WebModuleData moduleData = new WebModuleData(webModRoot);

        String xpath = "/webcomponent-path-config/webmodule-group/path";
        String groupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        checkAndCreateContentGroup(session, project, groupPath, compParentGroup, // parent group
                moduleData.getName(), // module name
                componentHelper.getModuleGroupDescription(moduleData.getName()), // description
                componentPrefix // component prefix
        );

        // Generate webmodule's controller.xml
        updateWebModuleControllerXml(session, project, webModRoot, moduleData, compParentGroup, componentPrefix,
                componentVersion);


        // Generate webmodule's action files
        updateActionFiles(session, compParentGroup, moduleData, project, componentPrefix, componentVersion);


        // Generate webmodule's blob resource content group
        xpath = "/webcomponent-path-config/webmodule-blob-resources/path";
        updateBlobResourcesGroup(session, project, compParentGroup, moduleData.getName(), xpath,
                componentHelper.getBlobResourcesGroupDescription(moduleData.getName(), true), // module name, isModuleData
                componentPrefix);

        xpath = "/webcomponent-path-config/webmodule-styles/path";
        String stylesFileName = componentHelper.getStylesFileName(moduleData.getName(), // module name
                true, // isModuleData
                componentPrefix);
        updateStylesGroup(session, project, compParentGroup, moduleData.getName(), stylesFileName, xpath,
                componentHelper.getStylesGroupDescription(componentName, true), componentPrefix, componentVersion);

        // webmodule's text resources
        xpath = "/webcomponent-path-config/webmodule-text-resources/path";
        String textResourceFileName = componentHelper.getTextResourceFileName(moduleData.getName(), true,
                componentPrefix);
        String groupDescription = componentHelper.getTextResourcesGroupDescription(moduleData.getName(), true);
        updateTextResources(session, project, compParentGroup, moduleData.getName(), xpath, textResourceFileName,
                groupDescription, componentPrefix, componentVersion);

        // webmodule's JavaScripts group
        xpath = "string(/webcomponent-path-config/webmodule-scripts/path)";
        String scriptsGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        checkAndCreateContentGroup(session, project, scriptsGroupPath, compParentGroup, moduleData.getName(), // module name
                componentHelper.getScriptsGroupDescription(componentName, true), // component name, isModuleData
                componentPrefix);

        String scriptFileName = componentHelper.getScriptFileName(moduleData.getName(), true, componentPrefix);

        updateGroupWithInitialContent(session, scriptsGroupPath, scriptFileName, project, compParentGroup, // parent
                                                                                                                // group
                moduleData.getName(), // module name
                (short) 7, // content type
                componentPrefix, // component prefix
                templates.getTemplate("initialJavaScript"), componentVersion);

        xpath = "string(/webcomponent-path-config/webcomponent-frame-pages/path)";
        String framePagePath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        framePagePath = replacePlaceholdersInPath(framePagePath, compParentGroup, moduleData.getName(), componentPrefix);

        String framePageContentName = componentHelper.getFramePageFileName(componentName, moduleData.getName());
        framePagePath = framePagePath + "/" + framePageContentName;

        xpath = "string(/webcomponent-path-config/webcomponent-frame-parts/path)";
        String framePartPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        framePartPath = replacePlaceholdersInPath(framePartPath, compParentGroup, moduleData.getName(), componentPrefix);

        String framePartContentName = componentHelper.getFramePartFileName(componentName, moduleData.getName());
        framePartPath = framePartPath + "/" + framePartContentName;

        String fullFramePartPath = null;

        if (ProjectPropertyUtils.getProjectUniquess(project))
        {
            fullFramePartPath = framePartContentName;

        }
        else
        {
            fullFramePartPath = framePartPath;

        }

        Map frameContentContext = new HashMap();
        frameContentContext.put("[#rdeComponent:componentName#]", this.componentName);
        frameContentContext.put("[#rdeComponent:moduleName#]", moduleData.getName());
        frameContentContext.put("[#rdeComponent:framePartName#]", fullFramePartPath);

        checkAndCreateContent(session, project, framePagePath, // full path
                "framePage", // template name
                frameContentContext, (short) 7, // content type
                framePageContentName, // content name
                null, // contentStr
                null, // access constraint
                DO_NOT_CHANGE_CACHINGTIME, // caching time not changed
                componentVersion);

        checkAndCreateContent(session, project, framePartPath, // full path
                "framePart", // template name
                frameContentContext, (short) 7, // content type
                framePartContentName, // content name
                null, // contentStr
                null, // access constraint
                DO_NOT_CHANGE_CACHINGTIME, // caching time not changed
                componentVersion);

    }

    /**
     * Updates the styles group of the web module or component
     * 
     * @param session
     * @param project
     * @param compParentGroup
     * @param moduleName
     * @param fileName
     * @param xpath
     * @param groupDescription
     * @param componentPrefix
     * @param componentVersion
     */
    private void updateStylesGroup(Session session, String project, String compParentGroup, String moduleName,
            String fileName, String xpath, String groupDescription, String componentPrefix, String componentVersion)
    {

        String stylesGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        checkAndCreateContentGroup(session, project, stylesGroupPath, compParentGroup, moduleName, // module name
                groupDescription, componentPrefix);

        updateGroupWithInitialContent(session, stylesGroupPath, fileName, project, compParentGroup, // parent group
                moduleName, // module name
                (short) 7, // content type
                componentPrefix, // component prefix
                templates.getTemplate("initialCSS"), componentVersion);
    }

    /**
     * Updates the textresource content group of the web module or component
     * 
     * @param session
     * @param project
     * @param compParentGroup
     * @param moduleName
     * @param xpath
     * @param fileName
     * @param groupDescription
     * @param componentPrefix
     * @param componentVersion
     */
    private void updateTextResources(Session session, String project, String compParentGroup, String moduleName,
            String xpath, String fileName, String groupDescription, String componentPrefix, String componentVersion)
    {
        String groupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        groupPath = replacePlaceholdersInPath(groupPath, compParentGroup, moduleName, componentPrefix);
        String fullPath = groupPath + "/" + fileName;

        DBIdent dbIdent = DBIdent.getProject(project);

        ContentController contentController = ControllerFactory.getContentController(dbIdent);

        if (!contentController.contentExists(null, fullPath, ContentStatus.DRAFTPRIORITY))
        {
            checkAndCreateContentGroup(session, project, groupPath, compParentGroup, moduleName, // module name
                    groupDescription, componentPrefix);

            // Create initial text resources data for every language of the project
            Map contentStrings = new HashMap();
            Project projectObj = ProjectPropertyUtils.getProject(project);
            Locale[] locales = projectObj.getLocales();

            for (int i = 0; i < locales.length; i++)
            {
                Map templateCtx = new HashMap();
                templateCtx.put("[#rdeComponent:moduleName#]", moduleName);
                templateCtx.put("[#rdeComponent:language#]", locales[i].getLanguage());
                templateCtx.put("[#rdeComponent:locale#]", LocaleHelper.getInstance().toString(locales[i]));

                String template = templates.getTemplate("textResourcesXml");
                String contentStr = componentHelper.replacePlaceholders(template, templateCtx);

                contentStrings.put(locales[i], contentStr);
            }

            insertContentWithMultipleContentData(session, dbIdent, fullPath, fileName, (short) 0, // content type
                    contentStrings, componentVersion);
        }
        else
        {
            // text resources file has already been created, update its component version attributes for every locale
            Project projectObj = ProjectPropertyUtils.getProject(project);
            Locale[] locales = projectObj.getLocales();
            updateContentForMultipleLocales(session, dbIdent, fullPath, fileName, (short) 0, // content type
                    locales, componentVersion);
        }

    }

    /**
     * Generates various initial contents and places them in the passed content group.
     * 
     * @param session           THe Session
     * @param pathTemplate      the path template for placing the generated contents
     * @param fileName          the filename of content to generate
     * @param project           the project
     * @param compParentGroup   the parent group
     * @param moduleName        the module name
     * @param contentType       the content type
     * @param componentPrefix   the component prefix
     * @param initialContent    the initial content string
     * @param componentVersion  the component version
     */
    private void updateGroupWithInitialContent(Session session, String pathTemplate, String fileName, String project,
            String compParentGroup, String moduleName, short contentType, String componentPrefix,
            String initialContent, String componentVersion)
    {
        String path = replacePlaceholdersInPath(pathTemplate, compParentGroup, moduleName, componentPrefix);

        String fullPath = path + "/" + fileName;
        checkAndCreateContent(session, project, fullPath, // fullPath
                null, // template name
                null, // template context
                contentType, // content type
                fileName, // content name
                initialContent, null, DO_NOT_CHANGE_CACHINGTIME, // caching time
                componentVersion);

    }

    private void updateBlobResourcesGroup(Session session, String project, String compParentGroup, String moduleName,
            String xpath, String groupDescription, String componentPrefix)
    {
        String blobPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        checkAndCreateContentGroup(session, project, blobPath, compParentGroup, moduleName, groupDescription,
                componentPrefix);

    }

    /**
     * Creates the content group at path groupPath if it does not exists.
     * 
     * @param session           The session  
     * @param project           project id
     * @param groupPath         the group path template
     * @param compParentGroup   the parent group
     * @param moduleName        the module name
     * @param description       the group description
     * @param componentPrefix   the component prefix
     */
    private void checkAndCreateContentGroup(Session session, String project, String groupPath, String compParentGroup,
            String moduleName, String description, String componentPrefix)
    {
        groupPath = replacePlaceholdersInPath(groupPath, compParentGroup, moduleName, componentPrefix);

        DBIdent dbIdent = DBIdent.getProject(project);

        ContentGroupController groupController = ControllerFactory.getContentGroupController(dbIdent);
        if (!groupController.contentGroupExists(null, groupPath))
        {
            ContentGroup newGroup = groupController.createContentGroup(null, groupPath);
            if (description != null)
            {
                newGroup.setDescription(description);
            }
            newGroup.setLastUpdateTime(System.currentTimeMillis());
            newGroup.setLastEditor(session.getLogin());
            groupController.insertContentGroup(session, newGroup, false, true);
        }

    }

    protected String getActionGroupPath()
    {
        String xpath = "string(/webcomponent-path-config/webmodule-action-xml/path)";
        String result = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        return result;
    }

    protected String getActionTemplateGroupPath()
    {
        String xpath = "string(/webcomponent-path-config/webmodule-templates/path)";
        String result = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        return result;
    }

    /**
     * Updates all webmodule action files (action xml and action stylesheets).
     * 
     * @param session
     * @param compParentGroup
     * @param moduleData
     * @param project
     * @param componentPrefix
     * @param componentVersion
     */
    private void updateActionFiles(Session session, String compParentGroup, WebModuleData moduleData, String project,
            String componentPrefix, String componentVersion)
    {

        String actionGroupPath = getActionGroupPath();

        checkAndCreateContentGroup(session, project, actionGroupPath, compParentGroup, moduleData.getName(), // module
                                                                                                                    // name
                componentHelper.getActionGroupDescription(moduleData.getName()), // module name
                componentPrefix // component prefix
        );

        String templatesGroupPath = getActionTemplateGroupPath();

        checkAndCreateContentGroup(session, project, templatesGroupPath, compParentGroup, moduleData.getName(), // module
                                                                                                                            // name
                componentHelper.getXslTemplatesGroupDescription(moduleData.getName(), true), // module name,
                // isModuleData
                componentPrefix // component prefix
        );

        ListOrderedMap actions = moduleData.getActions();
        OrderedMapIterator iter = actions.orderedMapIterator();
        while (iter.hasNext())
        {
            iter.next();
            String actionName = (String) iter.getKey();
            WebModuleData.ModuleAction action = (WebModuleData.ModuleAction) iter.getValue();

            String actionXml = componentHelper.getActionXmlFileName(moduleData.getName(), actionName);
            String actionGroup = replacePlaceholdersInPath(actionGroupPath, compParentGroup, moduleData.getName(),
                    componentPrefix);

            String fullActionXmlPath = actionGroup + "/" + actionXml;

            Map context = new HashMap();
            String actionRoot = componentHelper.getActionXmlRootElementName(moduleData.getName(), actionName);
            context.put("[#rdeComponent:actionRoot#]", actionRoot);


            Map templateContext = new WebModuleDialogToContentExt().createTemplateContext("actionXml", // filename
                    null, // root
                    context, true // isModuleData
            );

            checkAndCreateContent(session, project, fullActionXmlPath, // full path
                    "actionXml", // template name
                    templateContext, (short) 0, // content type
                    actionXml, // content name
                    null, // contentStr
                    action.getAccessConstraint(), action.getCachingTimeValue(), componentVersion);

            if (action.getDialogRelevant())
            {
                // Manage <rde-dm:context> in action xml if dialog relevant
                handleContextDmModeCommitPostDialogRelevantActions(session, project, fullActionXmlPath, moduleData,
                        action);
            }

            // Create webmodule action stylesheet
            String templatesGroup = replacePlaceholdersInPath(templatesGroupPath, compParentGroup, moduleData.getName(),
                    componentPrefix);

            String xslFileName = componentHelper.getActionStylesheetFileName(moduleData.getName(), actionName);
            String fullTemplatePath = templatesGroup + "/" + xslFileName;
            if (action.isDialogRelevant())
            {

                Map templateCtx = new HashMap();
                templateCtx.put("[#rdeComponent:actionRoot#]", actionRoot);

                checkAndCreateContent(session, project, fullTemplatePath, // full path
                        "actionXsl", // template name
                        templateCtx, (short) 1, // content type
                        xslFileName, // content name
                        null, // contentStr
                        null, // accessConstraint
                        action.getCachingTimeValue(), componentVersion);
            }
            else
            {
                deleteContent(session, project, fullTemplatePath);
            }


        }

    }


    private void handleContextDmModeCommitPostDialogRelevantActions(Session session, String projectId,
            String fullActionXmlPath, WebModuleData moduleData, WebModuleData.ModuleAction action)
    {
        StandardContent actionContent = fetchContent(session, projectId, fullActionXmlPath);
        Object[] pair = getDocument(session, actionContent);

        Document actionDoc = (Document) pair[0];
        Locale locale = (Locale) pair[1];

        Element contextDmElem = forceContextDmElement(actionDoc, moduleData);

        if (moduleData.getUseInstanceContext())
        {
            switch (action.getCommitBehaviour())
            {
                case NON_COMMIT:
                    // intended fall through
                case PRE_ACTION:
                    removeContextDm(actionDoc.getDocumentElement(), contextDmElem);
                    break;
                case POST_ACTION:
                    updateContextDmInActionFile(actionDoc, contextDmElem, action);
                    break;
                default:
                    break;
            }
        }
        else
        {
            removeContextDm(actionDoc.getDocumentElement(), contextDmElem);
        }


        // Store the document to content
        XmlContentData contentData = (XmlContentData) BAO.StandardContent().get(actionContent, locale);
        BAO.XmlContentData().set(contentData, actionDoc);

        // update action xml content
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(projectId));

        contentController.updateContent(session, actionContent);
    }

    private void removeContextDm(Element actionRoot, Element contextDmElem)
    {
        final Node conditionElem = contextDmElem.getParentNode();
        List<Comment> contextDmComments = new ArrayList<Comment>();
        for (Node previousSibling = conditionElem.getPreviousSibling(); previousSibling != null
                && contextDmComments.size() < 3; previousSibling = previousSibling.getPreviousSibling())
        {
            if (previousSibling.getNodeType() == Node.COMMENT_NODE)
            {
                contextDmComments.add((Comment) previousSibling);
            }
        }

        for (int i = 0; i < 3; i++)
        {
            final Comment comment = contextDmComments.get(i);
            switch (i)
            {
                case 0:
                    // intended fall through
                case 2:
                    if (" ***************************************************************** ".trim()
                            .equals(comment.getData().trim()))
                    {
                        actionRoot.removeChild(comment);
                    }
                    break;
                case 1:
                    if (" * Generated Context DynaMent. Do not edit!                      * ".trim()
                            .equals(comment.getData().trim()))
                    {
                        actionRoot.removeChild(comment);
                    }
                    break;
                default:
                    break;
            }

        }
        actionRoot.removeChild(conditionElem);
    }

    private void updateContextDmInActionFile(Document actionDoc, Element contextDmElem,
            WebModuleData.ModuleAction action)
    {
        DOMHelper.removeAllChildren(contextDmElem);

        for (InstanceContextParameter contextParameter : action.getContextParametersToCommit())
        {
            Element attributeElem = actionDoc.createElement("attribute");
            attributeElem.setAttribute(StringUtils.toLowerCase(contextParameter.getType().name()),
                    contextParameter.getName());
            attributeElem.setAttribute("source",
                    StringUtils.toLowerCase(contextParameter.getSource().toString()));

            contextDmElem.appendChild(attributeElem);
        }
    }

    private Element forceContextDmElement(Document actionDoc, WebModuleData moduleData)
    {
        Element result = null;
        final Element actionRootElem = actionDoc.getDocumentElement();
        final List<Element> conditionElems = DOMHelper.getChildElementsByNamespaceName(actionRootElem,
                "http://www.elvotec.de/rde/ns/dm", "attribute");
        outerLoop:
        for (Element currentConditionElem : conditionElems)
        {
            if (!"condition".equals(currentConditionElem.getAttribute("mode")))
            {
                continue;
            }
            for (Node prevSibling = currentConditionElem.getPreviousSibling(); prevSibling != null; prevSibling
                    = prevSibling.getPreviousSibling())
            {
                if (prevSibling.getNodeType() == Node.COMMENT_NODE)
                {
                    Comment commentElem = (Comment) prevSibling;
                    if (" ***************************************************************** ".trim()
                            .equals(commentElem.getData().trim()))
                    {
                        List<Element> contextDmElems = DOMHelper.getChildElementsByNamespaceName(currentConditionElem,
                                "http://www.elvotec.de/rde/ns/dm", "context");
                        if (!contextDmElems.isEmpty())
                        {
                            result = contextDmElems.get(0);
                            break outerLoop;
                        }
                    }
                }
            }
        }

        if (result == null)
        {
            actionRootElem.appendChild(actionDoc.createComment(
                    " ***************************************************************** "));
            actionRootElem.appendChild(actionDoc.createComment(
                    " * Generated Context DynaMent. Do not edit!                      * "));
            actionRootElem.appendChild(actionDoc.createComment(
                    " ***************************************************************** "));
            final Element conditionElem = DOMHelper.createElementNS(actionDoc, "rde-dm:attribute");
            conditionElem.setAttribute("mode", "condition");
            String constraint =
                    "request:rdweco.instance EQ request:" + moduleData.getCurrentInstanceParameterName()
                            + " OR request:rdweco.action.instance EQ \"\"";
            final Element constraintElement = DOMHelper.createElementNS(actionDoc, "rde-dm:constraint");
            constraintElement.appendChild(actionDoc.createTextNode(constraint));
            conditionElem.appendChild(constraintElement);
            actionRootElem.appendChild(conditionElem);

            result = DOMHelper.createElementNS(actionDoc, "rde-dm:context");
            result.setAttribute("mode", "commit");
            conditionElem.appendChild(result);
        }
        return result;
    }

    /**
     * Replaces all occurrences of placeholders [#rdeComponent:webComponentParentGroup#] [#rdeComponent:componentName#]
     * [#rdeComponent:moduleName#] and the default prefix cmp in the passed path.
     * 
     * @param  path             The path containing the place holders
     * @param  compParentGroup  The web component parent group
     * @param  moduleName       The module name
     * @param  compPrefix       The component prefix, cmp if null or empty
     * 
     * @return  The path where the placeholders have been replaced with the appropriate values.
     */
    private String replacePlaceholdersInPath(String path, String compParentGroup, String moduleName,
            String compPrefix)
    {
        String result = path;

        compParentGroup = componentHelper.getComponentParentGroup(compParentGroup);

        result = BasicStringTool.replace(result, "[#rdeComponent:webComponentParentGroup#]", compParentGroup);

        if (componentName != null && componentName.length() != 0)
        {
            componentName = componentHelper.firstCharToUpperCase(componentName);

            result = BasicStringTool.replace(result, "[#rdeComponent:componentName#]", componentName);
        }

        if (moduleName != null && moduleName.length() != 0)
        {
            moduleName = componentHelper.firstCharToUpperCase(moduleName);

            result = BasicStringTool.replace(result, "[#rdeComponent:moduleName#]", moduleName);
        }

        if (compPrefix == null || compPrefix.length() == 0)
        {
            compPrefix = "cmp";
        }
        if (result.startsWith("cmp"))
        {
            result = BasicStringTool.replaceFirst(result, "cmp", compPrefix);
        }
        result = BasicStringTool.replace(result, "/cmp", "/" + compPrefix);

        return result;
    }

    /**
     * Updates the controller.xml for the web module contained in webModRoot.
     * 
     * @param session
     * @param project          The project id
     * @param webModRoot       The root of the controller.xml dialog data
     * @param moduleData       The module data
     * @param compParentGroup  The component parent group
     * @param componentPrefix  The component prefix
     * @param componentVersion The component version
     */
    private void updateWebModuleControllerXml(Session session, String project, Attribute webModRoot,
            WebModuleData moduleData, String compParentGroup, String componentPrefix, String componentVersion)
    {
        Attribute actionsAttr = BAO.Attribute().getChildByNameNoEx(webModRoot, "Action");

        DialogDataToContent contentUpdater = new DialogDataToContent(dialogConfigXml, new WebModuleDialogToContentExt(),
                templates);

        String xpath = "string(/webcomponent-path-config/webmodule-controller/path)";
        String controllerGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        checkAndCreateContentGroup(session, project, controllerGroupPath, compParentGroup, moduleData.getName(), // module
                                                                                                                            // name
                componentHelper.getControllerGroupDescription(moduleData.getName()), // module name
                componentPrefix // component prefix
        );


        String fullControllerPath = getFullControllerXmlPath(compParentGroup, moduleData.getName(), componentPrefix);

        Map<String, Object> context = new HashMap<String, Object>();
        context.put("webModuleData", moduleData);
        context.put("_ctxKey-session", session);
        context.put("_ctxKey_project", project);

        String actionGroupPath = getActionGroupPath();
        actionGroupPath = replacePlaceholdersInPath(actionGroupPath, compParentGroup, null, componentPrefix);
        context.put("_ctxKey_actionGroupPath", actionGroupPath);

        String actionTemplateGroupPath = getActionTemplateGroupPath();
        actionTemplateGroupPath = replacePlaceholdersInPath(actionTemplateGroupPath, compParentGroup, null,
                componentPrefix);
        context.put("ctxKey_actionTemplateGroupPath", actionTemplateGroupPath);

        Document newControllerXml = contentUpdater.updateContent(session, actionsAttr, null, context, "Action",
                "actionComment", "controllerXml");

        String controllerStr = DOMHelper.prettyPrint(newControllerXml);

        saveControllerXml(session, controllerStr, (short) 0, project, fullControllerPath,
                componentHelper.getControllerXmlName(moduleData.getName()), null, // locale
                moduleData.getAccessConstraint(), componentVersion);
    }

    /**
     * Fetches the the WebComponent standard content from the content manager.
     * 
     * @param session
     * @param project
     * @param contentPath
     * @return            The fetched standard content
     */
    private StandardContent fetchContent(Session session, String project, String contentPath)
    {
        ContentController controller = ControllerFactory.getContentController(DBIdent.getProject(project));

        StandardContent result = null;

        try
        {
            result = controller.readContent(session, contentPath, ContentStatus.DRAFTPRIORITY);
        }
        catch (Exception e)
        {
            web_componentsLogger.info("Unexpected exception while fetching content '{}'", e, new Object[]{contentPath});
        }

        return result;
    }


    /**
     * Returns the XML Document of the content at the passed content path.
     *
     * @param   session
     * @param   project      the project id
     * @param   contentPath    the full content path to the webmodule document
     * @return               array which contains the returned document in element 0 and the language of content in
     *                       element 1
     */
    protected Object[] getXmlContent(Session session, String project, String contentPath)
    {
        StandardContent content = fetchContent(session, project, contentPath);

        Object[] result = getDocument(session, content);

        return result;
    }

    /**
     * The return array has the document in element index 0 and the locale of content value in element index 1
     * 
     * @param  session
     * @param  content
     * 
     * @return the result
     */
    protected Object[] getDocument(Session session, StandardContent content)
    {
        Object[] result = new Object[2];

        if (content != null)
        {
            User user = session.getSessionUserData().getUser();
            Locale userLocale = BAO.User().getLocale(user);

            ContentLocalizedValueSet localizedValues = BAO.StandardContent().getData(content);
            XmlContentData contentData = (XmlContentData) BAO.ContentLocalizedValueSet().get(localizedValues,
                    userLocale);
            if (contentData == null)
            {
                Project project = ProjectPropertyUtils.getProject(content.getDbIdent().getProjectId());
                Locale[] locales = project.getLocales();
                for (int i = 0; i < locales.length; i++)
                {
                    localizedValues = BAO.StandardContent().getData(content);
                    contentData = (XmlContentData) BAO.ContentLocalizedValueSet().get(localizedValues, locales[i]);
                    if (contentData != null)
                    {
                        break;
                    }
                }
            }
            if (contentData != null)
            {
                Document resultDoc = BAO.XmlContentData().get(contentData);
                result[0] = resultDoc;
                result[1] = BAO.ContentData().getLocale(contentData);
            }

        }

        return result;
    }

    public Document getDialogConfigXml()
    {
        return dialogConfigXml;
    }

    /**
     * Checks whether the contents exists in the CMS and creates it if it is not present.
     * 
     * @param session         The session
     * @param project         the project id
     * @param fullPath        the full path of the content
     * @param templateName    The name of the template 
     * @param templateContext The templates context
     * @param contentType     The content type
     * @param contentName     The content name
     * @param contentStr      The content string
     * @param accessConstraint the access constraint expression
     * @param cachingTime     the content caching time in minutes, -1 if unlimited caching,
     *                        {@link #DO_NOT_CHANGE_CACHINGTIME} to ignore this setting
     * @param componentVersion The component's version
     */
    private void checkAndCreateContent(Session session, String project, String fullPath, String templateName,
            Map templateContext, short contentType, String contentName, String contentStr, String accessConstraint,
            long cachingTime, String componentVersion)
    {
        DBIdent dbIdent = DBIdent.getProject(project);
        ContentController contentController = ControllerFactory.getContentController(dbIdent);
        if (!contentController.contentExists(null, fullPath, ContentStatus.DRAFTPRIORITY))
        {
            String content = null;
            if (contentStr != null)
            {
                content = contentStr;
            }
            else
            {
                String template = templates.getTemplate(templateName);
                content = componentHelper.replacePlaceholders(template, templateContext);
            }

            insertContent(session, dbIdent, fullPath, contentName, contentType, content, accessConstraint,
                    cachingTime, componentVersion);
        }
        else
        {
            StandardContent standardContent = null;
            boolean constraintChanged = false;
            boolean cachingTimeChanged = false;
            if ((accessConstraint != null && accessConstraint.length() != 0) || cachingTime != -2)
            {
                standardContent = fetchContent(session, project, fullPath);
                constraintChanged = updateConstraint(standardContent, accessConstraint);
                cachingTimeChanged = updateCachingTime(standardContent, cachingTime);
            }
            if (constraintChanged || cachingTimeChanged || componentVersion != null)
            {
                if (standardContent == null)
                {
                    standardContent = fetchContent(session, project, fullPath);
                }
                updateContent(session, project, standardContent, false, componentVersion);
            }
        }
    }

    /**
     * Saves the passed content string as controller.xml to the CMS.
     *
     * @param session
     * @param contentStr           the content String that should be stored as XML document to the CMS
     * @param contentType          content type
     * @param projectId            the project id
     * @param fullContentPath      the full path to the content
     * @param contentName          short name of the content excluding the path information
     * @param localeOfExistingContent The locale to use when updating a content. If null, the locale from the first
     *                             locale data in {@link #getDocument(Session, StandardContent)} will be used. If no
     *                             locale can be determined from there, the default locale will be taken.
     * @param accessConstraint
     * @param componentVersion     The component version
     */
    private void saveControllerXml(Session session, String contentStr, short contentType, String projectId,
            String fullContentPath, String contentName, Locale localeOfExistingContent, String accessConstraint,
            String componentVersion)
    {

        DBIdent dbIdent = DBIdent.getProject(projectId);
        ContentController contentController = ControllerFactory.getContentController(dbIdent);

        if (contentController.contentExists(null, fullContentPath, ContentStatus.DRAFTPRIORITY))
        {
            StandardContent content = fetchContent(session, projectId, fullContentPath);

            Locale locale = localeOfExistingContent;

            if (locale == null)
            {
                // Get locale from document meta data
                Object[] pair = getDocument(session, content);
                locale = (Locale) pair[1];
            }

            // If locale cannot be determined at this point, get based on project default locale
            if (locale == null)
            {
                locale = ProjectPropertyUtils.getProject(projectId).getDefaultLocale();
            }

            boolean releaseContent = false;

            if (content.getFinalStatus())
            {
                releaseContent = !contentController.contentExists(session, fullContentPath, ContentStatus.DRAFTONLY);
            }

            ContentData contentData = componentHelper.createContentData(contentType, contentStr, // The content String
                    locale // locale
            );
            BAO.StandardContent().add(content, contentData);

            updateConstraint(content, accessConstraint);

            updateContent(session, projectId, content, releaseContent, componentVersion);

        }
        else
        {
            insertContent(session, dbIdent, fullContentPath, contentName, (short) 0, // content type
                    contentStr, accessConstraint, DO_NOT_CHANGE_CACHINGTIME, componentVersion);
        }
    }

    /**
     * Inserts the passed contentStr as new content into the CMS.
     * 
     * @param session
     * @param dbIdent
     * @param fullPath        the full path to the content
     * @param contentName     the content name
     * @param contentType     the content type
     * @param contentStr      the content string to save as content
     * @param accessConstraint the access constraint expression
     * @param cachingTime     the caching time in minutes
     * @param componentVersion the component version
     */
    private void insertContent(Session session, DBIdent dbIdent, String fullPath, String contentName,
            short contentType, String contentStr, String accessConstraint, long cachingTime, String componentVersion)
    {
        ContentController contentController = ControllerFactory.getContentController(dbIdent);

        StandardContent content = contentController.createContent(session, contentType);

        // We set the default locale as the content's locale
        Project project = ProjectPropertyUtils.getProject(dbIdent.getProjectId());
        Locale locale = project.getDefaultLocale();

        ContentData contentData = componentHelper.createContentData(contentType, contentStr, // The content String
                locale // locale
        );
        BAO.StandardContent().add(content, contentData);

        content.setFinalStatus(true);
        content.setName(contentName);
        content.setType(contentType);
        content.setLastEditor(session.getLogin());
        content.setLastUpdateTime(System.currentTimeMillis());

        addConstraint(content, accessConstraint);

        // setting caching time value
        updateCachingTime(content, cachingTime);

        // Set component version attributes
        handleComponentVersionContentAttributed(content, locale, dbIdent.getProjectId(), componentVersion);

        content.setFinalStatus(false);
        lockContent(session, content);
        contentController.insertContent(session, content, fullPath, true, // create group hierarchy
                true // exclusive
                );
    }

    /**
     * Inserts a content with one content data per locale into the CMS.
     * 
     * @param session            the session
     * @param dbIdent
     * @param fullPath          the full path
     * @param contentName       the content name
     * @param contentType       the content type
     * @param contentStrings    a Map that contains the locales as keys and the content strings for the
     *                          corresponding locales as values
     * @param componentVersion   the component version
     */
    private void insertContentWithMultipleContentData(Session session, DBIdent dbIdent, String fullPath,
            String contentName, short contentType, Map contentStrings, String componentVersion)
    {
        ContentController contentController = ControllerFactory.getContentController(dbIdent);

        StandardContent content = contentController.createContent(session, contentType);

        for (Iterator iter = contentStrings.entrySet().iterator(); iter.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iter.next();
            Locale locale = (Locale) entry.getKey();
            String contentStr = (String) entry.getValue();

            ContentData contentData = componentHelper.createContentData(contentType, contentStr, // The content String
                    locale // locale
            );
            BAO.StandardContent().add(content, contentData);

            /* Handle component version content attribute */
            handleComponentVersionContentAttributed(content, locale, dbIdent.getProjectId(), componentVersion);
        }

        content.setFinalStatus(true);
        content.setName(contentName);
        content.setType(contentType);
        content.setLastEditor(session.getLogin());
        content.setLastUpdateTime(System.currentTimeMillis());
        content.setFinalStatus(false);
        lockContent(session, content);
        contentController.insertContent(session, content, fullPath, true, // create group hierarchy
                true // exclusive
                );
    }

    /**
     * Sets the component version attributes of a content for the specified locales and updates the content.
     * 
     * @param session
     * @param dbIdent
     * @param fullPath
     * @param contentName The content's name
     * @param contentType The content's type
     * @param locales     the locales to handle
     * @param  componentVersion The component's version
     */
    private void updateContentForMultipleLocales(Session session, DBIdent dbIdent, String fullPath, String contentName,
            short contentType, Locale[] locales, String componentVersion)
    {
        ContentController contentController = ControllerFactory.getContentController(dbIdent);

        StandardContent content = fetchContent(session, dbIdent.getProjectId(), fullPath);

        for (int i = 0; i < locales.length; i++)
        {
            handleComponentVersionContentAttributed(content, locales[i], dbIdent.getProjectId(), componentVersion);
        }

        content.setFinalStatus(true);
        content.setName(contentName);
        content.setType(contentType);
        content.setLastEditor(session.getLogin());
        content.setLastUpdateTime(System.currentTimeMillis());
        content.setFinalStatus(false);
        lockContent(session, content);
        contentController.updateContent(session, content);

    }

    private void deleteWebComponent()
    {
    }

    /**
     * Reads project information of web components from Db.
     * 
     * @param  session
     * @param  project   the requesting web component project
     * 
     * @return the attribute for user attribute of web components
     */
    public static Attribute getDialogDataFromDb(Session session, String project)
    {
        Attribute result = null;
        IoletRequest request =
                new IoletRequestImpl(IoletCache.IoletAlias.IUSERATTRDB, "ReadUserAttribute", "webcomponentsdef");
        request.setParameter("txProjectID", project);

        try
        {
            // send the request to the iolet
            IoletResponse ioletResp = session.handleRequest(request);
            // get the result object from the response
            result = (Attribute) ioletResp.getValue();
        }
        catch (Exception e)
        {
            web_componentsLogger.info("failed: reading web components data attribute from database ");
            web_componentsLogger.info("", e);
        }
        if (result == null)
        {
            result = BAO.Attribute().newAttribute("webcomponentsdef");
        }

        return result;
    }


    /**
     * Returns the webcomponent dialog data belonging to the current project.
     * 
     * @param  session
     * @param  project      the current rde project id
     * @param  dialogBuilder the dialog builder to use
     * 
     * @return a Map containing the webcomponents of the current project with webcomponent names as key and
     *         WebComponentData as value
     */
    public Map<String, WebComponentData> getProjectComponents(Session session, String project,
            DialogBuilder dialogBuilder)
    {
        web_componentsLogger.trace("get components of project={}", project);
        Map<String, WebComponentData> result = new HashMap<String, WebComponentData>();

        Attribute projectComponentsAttr = getDialogDataFromDb(session, project);

        for (Iterator iter = BAO.Attribute().getChildIterator(projectComponentsAttr); iter.hasNext();)
        {
            Attribute compRootAttr = (Attribute) iter.next();

            // Update the dialog data from the component contents
            compRootAttr = updateWebComponentDialogData(session, compRootAttr, dialogBuilder,
                    false, // newWebComponent
                    project);
            WebComponentData componentData = new WebComponentData();
            componentData.init(compRootAttr);
            result.put(componentData.getName(), componentData);
        }

        web_componentsLogger.trace("no. of returned components of project '{}'count={}", project, result.size());

        return result;
    }

    /**
     * Deletes all content associated with the component assuming that it is stored under the passed group.
     * 
     * @param  session
     * @param  oldComponentAttr
     * @param  xpath              the group path template
     * @param  moduleName         the module name or null
     * 
     * @return ProcessInfo
     */
    public ProcessInfo deleteContentGroup(Session session, Attribute oldComponentAttr, String xpath, String moduleName)
    {
        WebComponentData componentData = new WebComponentData();
        componentData.init(oldComponentAttr);
        componentName = componentData.getName();

        web_componentsLogger.trace("Delete contents of WebComponent '{}'", componentName);

        String groupName = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        groupName = replacePlaceholdersInPath(groupName, componentData.getContentGroup(), moduleName,
                componentData.getPrefix());

        String project = (String) session.getAttribute("xmaps.project.id");
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));

        ProcessInfo processInfo = ProcessInfoFactory.newInstance("deleteComponentContentsProcInfo");
        try
        {
            groupController.deleteContentGroup(processInfo, session, groupName);
        }
        catch (Exception e)
        {
            web_componentsLogger.info("Exception while deletion of content group, group={}", e,
                    new Object[]{groupName});
        }

        web_componentsLogger.trace("Content group deleted group={}", groupName);

        if (moduleName != null)
        {
            /* Delete frame page and frame part */
            deleteModuleSpecificFrameContents(session, componentData, moduleName);
        }

        return processInfo;

    }

    /**
     * Deletes module specific frame contents from the CMS.
     * 
     * @param session
     * @param componentData
     * @param moduleName
     */
    private void deleteModuleSpecificFrameContents(Session session, WebComponentData componentData, String moduleName)
    {
        String project = (String) session.getAttribute("xmaps.project.id");

        // Delete the frame page
        String xpath = "string(/webcomponent-path-config/webcomponent-frame-pages/path)";
        String pagesGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        pagesGroup = replacePlaceholdersInPath(pagesGroup, componentData.getContentGroup(), moduleName,
                componentData.getPrefix());

        String pageContentName = componentHelper.getFramePageFileName(componentData.getName(), moduleName);
        deleteContent(session, project, pagesGroup + "/" + pageContentName);


        // Delete the frame part
        xpath = "string(/webcomponent-path-config/webcomponent-frame-parts/path)";
        String partsGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

        partsGroup = replacePlaceholdersInPath(partsGroup, componentData.getContentGroup(), moduleName,
                componentData.getPrefix());

        String partContentName = componentHelper.getFramePartFileName(componentData.getName(), moduleName);
        deleteContent(session, project, partsGroup + "/" + partContentName);


    }


    /**
     * Deletes the WebComponent action contents for the action names from the CMS. Depending on the passed parameters
     * this method deletes only the stylesheets of the webmodule actions or all of the actions contents, i.e. the action
     * xml and the action stylesheet.
     * 
     * @param session
     * @param currentComponentAttr
     * @param actionNames             a Set containing the names of the web component actions to delete
     * @param deleteStylesheetsOnly   if true, only the action stylesheets will be deleted
     */
    public void deleteActionContents(Session session, Attribute currentComponentAttr, Set actionNames,
            boolean deleteStylesheetsOnly)
    {
        String project = (String) session.getAttribute("xmaps.project.id");

        WebComponentData componentData = new WebComponentData();
        componentData.init(currentComponentAttr);
        componentName = componentData.getName();

        String xpath = "string(/webcomponent-path-config/webmodule-action-xml/path)";
        String actionsGroup = XPathHelper.evalString(pathConfigXml, xpath);

        for (Iterator iter = actionNames.iterator(); iter.hasNext();)
        {
            String qualifiedActionName = (String) iter.next();

            String[] pair = componentHelper.decodeKey(qualifiedActionName);

            String moduleName = pair[0];
            String actionName = pair[1];

            web_componentsLogger.trace("delete contents of WebModule action component={}, module={}, action={}",
                    componentName, moduleName, actionName);

            if (!deleteStylesheetsOnly)
            {
                // delete action xml
                String actionXmlPath = actionsGroup + "/" + componentHelper.getActionXmlFileName(moduleName, actionName);
                actionXmlPath = replacePlaceholdersInPath(actionXmlPath, componentData.getContentGroup(), moduleName,
                        componentData.getPrefix());

                deleteContent(session, project, actionXmlPath);
            }

            // delete action stylesheet
            String actionXslPath = getActionTemplateGroupPath() + "/"
                    + componentHelper.getActionStylesheetFileName(moduleName, actionName);
            actionXslPath = replacePlaceholdersInPath(actionXslPath, componentData.getContentGroup(), moduleName,
                    componentData.getPrefix());
            deleteContent(session, project, actionXslPath);
        }

    }

    /**
     * Deletes the content at fullPath from the CMS.
     * 
     * @param session
     * @param project
     * @param fullPath
     */
    private void deleteContent(Session session, String project, String fullPath)
    {
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));

        try
        {
            if (contentController.contentExists(session, fullPath, ContentStatus.DRAFTPRIORITY))
            {
                contentController.deleteContent(session, fullPath);
            }
        }
        catch (Exception e)
        {
            web_componentsLogger.info("Unexpected exception while deleting a content, path={}", e,
                    new Object[]{fullPath});
        }
    }

    /**
     * Deletes the action stylesheet contents for the action names.
     * 
     * @param session
     * @param currentComponentAttr
     * @param actionNames          a Set containing the names of the web component actions to delete
     */
    public void deleteActionStylesheets(Session session, Attribute currentComponentAttr, Set actionNames)
    {
        deleteActionContents(session, currentComponentAttr, actionNames, true);
    }


    /**
     * Renames a web component's item.
     * 
     * @param session
     * @param currentComponentAttr
     * @param itemKey              the key of the item to rename
     * @param oldItemName
     * @param newItemName
     */
    public void rename(Session session, Attribute currentComponentAttr, String itemKey, String oldItemName,
            String newItemName)
    {
        WebComponentData compData = new WebComponentData();
        compData.init(currentComponentAttr);
        componentName = compData.getName();
        int itemType = componentHelper.getItemType(itemKey);

        if (itemType == 3)
        {
            renameAction(session, currentComponentAttr, itemKey, oldItemName, newItemName, compData.getVersion());
        }
        else if (itemType == 2)
        {
            renameModule(session, currentComponentAttr, itemKey, oldItemName, newItemName, compData.getVersion());
        }
        else
        {
            web_componentsLogger.warn("Cannot rename item, unknown item type type={}, itemKey={}",
                    Integer.valueOf(itemType), itemKey);
        }

    }

    /**
     * Adds the passed expression as component constraint to the passed contents constraint list.
     * 
     * @param content
     * @param expr       the expression to add
     */
    private void addConstraint(StandardContent content, String expr)
    {
        if (expr != null && expr.length() != 0)
        {
            ExpressionConstraint constraint = BAO.ExpressionConstraint().newExpressionConstraint();
            constraint.setExpression(expr);
            constraint.setDescription("Component Constraint");
            Constraints constraints = content.getConstraints();
            if (constraints == null)
            {
                constraints = BAO.Constraints().newConstraints();
            }
            BAO.Constraints().add(constraints, constraint);

            content.setConstraints(constraints);
        }
    }

    /**
     * Updates the component constraint of content if necessary to yield expr.
     * 
     * @param content
     * @param expr
     * @return true if the constraint has been changed/added/removed
     */
    private boolean updateConstraint(StandardContent content, String expr)
    {
        boolean result = false;

        if (expr != null)
        {
            ExpressionConstraint exprConstraint = getComponentConstraint(content);

            if (expr.length() == 0)
            {
                // Remove the constraint
                if (exprConstraint != null)
                {
                    BAO.Constraints().remove(content.getConstraints(), exprConstraint);
                    result = true;
                }
            }
            else
            {
                if (exprConstraint != null)
                {
                    // Compare values
                    if (!expr.equals(exprConstraint.getExpression()))
                    {
                        exprConstraint.setExpression(expr);
                        result = true;
                    }
                }
                else
                {
                    // Add an expression constraint with the component constraint description
                    addConstraint(content, expr);
                    result = true;
                }

            }
        }

        return result;
    }

    /**
     * Updates the caching time setting on the content entity.
     * @param content     content
     * @param cachingTime caching time value in minutes
     *
     * @return            <code>true</code> if the caching time have changed, <code>false</code> otherwise.
     */
    private boolean updateCachingTime(StandardContent content, long cachingTime)
    {
        boolean result = false;
        if (cachingTime != -2)
        {
            if (cachingTime != -1 && content.getLeasingTime() != cachingTime * 60 * 1000)
            {
                content.setLeasingTime(cachingTime * 60 * 1000);
                result = true;
            }
            else if (cachingTime == -1 && content.getLeasingTime() != -1)
            {
                content.setLeasingTime(-1);
                result = true;
            }
        }
        return result;
    }

    private ExpressionConstraint getComponentConstraint(StandardContent content)
    {
        ExpressionConstraint result = null;

        Constraints constraints = content.getConstraints();
        if (constraints != null)
        {
            for (Iterator iter1 = BAO.Constraints().iterator(constraints); iter1.hasNext();)
            {
                Constraint constraint = (Constraint) iter1.next();
                final int type = BAO.Constraint().getType(constraint);
                // 3 = expression constraint
                if (type == 3)
                {
                    ExpressionConstraint exprConstraint = (ExpressionConstraint) constraint;

                    String desc = exprConstraint.getDescription();

                    if (desc != null && desc.indexOf("Component Constraint") != -1)
                    {
                        result = exprConstraint;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Handles rename action on item key that stores the name of a webmodule action.
     * 
     * @param session
     * @param currentComponentAttr
     * @param itemKey
     * @param oldItemName
     * @param newActionName
     * @param componentVersion
     */
    private void renameAction(Session session, Attribute currentComponentAttr, String itemKey, String oldItemName,
            String newActionName, String componentVersion)
    {
        WebComponentData componentData = new WebComponentData();
        componentData.init(currentComponentAttr);

        String oldActionName = oldItemName;
        final Attribute actionAttr = BAO.Attribute().getAttributeByNameNoEx(currentComponentAttr, itemKey);

        final Attribute moduleAttr = actionAttr.getParent().getParent();
        WebModuleData moduleData = new WebModuleData(moduleAttr);
        String moduleName = moduleData.getName();

        String project = (String) session.getAttribute("xmaps.project.id");

        // Rename in _actionXml
        String xpath = "string(/webcomponent-path-config/webmodule-action-xml/path)";
        String actionXmlGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        actionXmlGroup = replacePlaceholdersInPath(actionXmlGroup, componentData.getContentGroup(), moduleName,
                componentData.getPrefix());

        String oldActionXmlName = componentHelper.getActionXmlFileName(moduleName, oldActionName);

        String oldActionXmlPath = actionXmlGroup + "/" + oldActionXmlName;

        ListOrderedMap replacements = new ListOrderedMap();
        replacements.put(oldActionName, newActionName);

        replaceInContent(session, project, oldActionXmlPath, replacements, // replacements
                true, // changeContentName
                componentVersion);

        // Rename stylesheet file
        xpath = "string(/webcomponent-path-config/webmodule-templates/path)";
        String actionStylesheetGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        actionStylesheetGroup = replacePlaceholdersInPath(actionStylesheetGroup, componentData.getContentGroup(),
                moduleName, componentData.getPrefix());

        String oldActionStylesheetName = componentHelper.getActionStylesheetFileName(moduleName, oldActionName);
        String oldActionStylesheetPath = actionStylesheetGroup + "/" + oldActionStylesheetName;

        replaceInContent(session, project, oldActionStylesheetPath, replacements, // replacements
                true, // changeContentName
                componentVersion);

        // Rename in _webModuleControllerXml
        xpath = "string(/webcomponent-path-config/webmodule-controller/path)";
        String controllerGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        controllerGroup = replacePlaceholdersInPath(controllerGroup, componentData.getContentGroup(), moduleName,
                componentData.getPrefix());

        String controllerPath = controllerGroup + "/" + componentHelper.getControllerXmlName(moduleName);

        replaceInContent(session, project, controllerPath, replacements, // replacements
                false, // changeContentName
                componentVersion);

    }

    /**
     * Replaces occurrences of strings in content with the passed replacements.
     * 
     * @param session
     * @param project                    the project id
     * @param fullPath                    the full path to the content
     * @param replacements               the replacements. Consists of pairs (oldStr, newStr) where each occurrence of
     *                                   oldStr is replaced with newStr.
     * @param changeContentName          if true, the content name will also be replaced based on the replacements
     * @param componentVersion           The component version
     */
    private void replaceInContent(Session session, String project, String fullPath, ListOrderedMap replacements,
            boolean changeContentName, String componentVersion)
    {

        StandardContent content = fetchContent(session, project, fullPath);

        if (content != null)
        {
            makeContentReplacements(content, replacements, changeContentName);

            updateContent(session, project, content, false, componentVersion);
        }
    }

    /**
     * Handles rename action on item key that stores the module name of a webmodule.
     * 
     * @param session
     * @param currentComponentAttr
     * @param itemKey
     * @param oldModuleName
     * @param newModuleName
     * @param componentVersion
     */
    private void renameModule(Session session, Attribute currentComponentAttr, String itemKey, String oldModuleName,
            String newModuleName, String componentVersion)
    {

        WebComponentData componentData = new WebComponentData();
        componentData.init(currentComponentAttr);

        // Replace module name in module group recursively
        String xpath = "string(/webcomponent-path-config/webmodule-group/path)";

        String moduleGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        moduleGroupPath = replacePlaceholdersInPath(moduleGroupPath, componentData.getContentGroup(), oldModuleName,
                componentData.getPrefix());


        ListOrderedMap contentReplacements = new ListOrderedMap();
        contentReplacements.put(oldModuleName, newModuleName);

        makeReplacementsInContentGroupAndChildren(session, moduleGroupPath, oldModuleName, newModuleName,
                contentReplacements, false, componentVersion);

        // Replace module name in frame group contents recursively
        xpath = "string(/webcomponent-path-config/webcomponent-frame/path)";
        String frameGroupPath = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        frameGroupPath = replacePlaceholdersInPath(frameGroupPath, componentData.getContentGroup(), null,
                componentData.getPrefix());

        makeReplacementsInContentGroupAndChildren(session, frameGroupPath, oldModuleName, newModuleName,
                contentReplacements, true, componentVersion);


    }


    /**
     * Starting at group, makes the content replacements in all contents under this group and the child groups
     * recursively. If contentsOnly is false, then occurrences of oldStr in group names are replaced with newStr too.
     * 
     * @param session
     * @param groupPath
     * @param oldStr
     * @param newStr
     * @param contentReplacements
     * @param contentsOnly
     * @param componentVersion
     */
    private void makeReplacementsInContentGroupAndChildren(Session session, String groupPath, String oldStr,
            String newStr, ListOrderedMap contentReplacements, boolean contentsOnly, String componentVersion)
    {
        String project = (String) session.getAttribute("xmaps.project.id");
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));

        // Make replacements in contents
        ContentPage page = contentController.listContents(session, groupPath, ContentStatus.DRAFTPRIORITY, -1);

        if (page != null)
        {
            for (Iterator iter = page.iterator(); iter.hasNext();)
            {
                StandardContent content = (StandardContent) iter.next();

                makeContentReplacements(content, contentReplacements, true);

                updateContent(session, project, content, false, componentVersion);

            }
        }

        // Make replacements in group name
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent
                .getProject(project));
        ContentGroup parentGroup = groupController.readContentGroup(session, groupPath);

        // Group names are not replaced if only contents should be changed
        if (!contentsOnly)
        {
            String groupName = parentGroup.getName();
            groupName = BasicStringTool.replace(groupName, oldStr, newStr);

            parentGroup.setName(groupName);
            parentGroup.setLastEditor(session.getLogin());
            parentGroup.setLastUpdateTime(System.currentTimeMillis());
            groupController.updateContentGroup(null, session, parentGroup);
        }

        // Recursively call for child groups
        for (Iterator iter = BAO.ContentGroup().childGroupIterator(parentGroup); iter.hasNext();)
        {
            ContentGroup child = (ContentGroup) iter.next();
            makeReplacementsInContentGroupAndChildren(session, child.getPath(), oldStr, newStr, contentReplacements,
                    contentsOnly, componentVersion);
        }


    }

    private void makeContentReplacements(StandardContent content, ListOrderedMap replacements, boolean changeContentName)
    {
        // Make replacements in all textual content of the standard content
        ContentLocalizedValueSet locValues = BAO.StandardContent().getLocvalues(content);
        if (locValues != null)
        {
            for (Iterator iter1 = BAO.ContentLocalizedValueSet().entryIterator(locValues); iter1.hasNext();)
            {
                Map.Entry entry = (Map.Entry) iter1.next();
                ContentData contentData = (ContentData) entry.getValue();

                // 2 = text data
                if (BAO.ContentData().getContentDataType(contentData) == 2)
                {
                    TextData textData = (TextData) contentData;
                    String contentStr = BAO.TextData().getText(textData);
                    if (contentStr != null && contentStr.length() != 0)
                    {
                        contentStr = replaceAll(contentStr, replacements);
                        BAO.TextData().setText(textData, contentStr);
                    }
                }

            }
        }

        // Make replacements in content name
        if (changeContentName)
        {
            String name = content.getName();
            name = replaceAll(name, replacements);
            content.setName(name);
        }

        // Make replacements in component constraint
        ExpressionConstraint exprConstraint = getComponentConstraint(content);
        if (exprConstraint != null)
        {
            String expr = exprConstraint.getExpression();
            expr = replaceAll(expr, replacements);
            exprConstraint.setExpression(expr);
        }


    }

    /**
     * Returns the full content path for editing a web component content.
     * 
     * @param session
     * @param editEntry                the edit entry for the WebComponent
     * @param editingAction            the editing action
     * @param itemKey                  the item key
     * @param componentData            the data that holds root attribute and lookup context for web component data
     * @param moduleName               the name of the module if the editingAction takes place on a certain web module
     * @param actionName               the name of the action if the editingAction takes place on a certain action
     * 
     * @return                          the full path to the content
     */
    public String getFullContentPathForEditing(Session session, Attribute editEntry, String editingAction,
            String itemKey, WebComponentData componentData, String moduleName, String actionName)
    {
        String result = null;

        String fileName = null;
        String xpath = null;

        if ("actionXml".equals(editingAction))
        {
            if (moduleName != null && moduleName.length() != 0 && actionName != null && actionName.length() != 0)
            {
                xpath = "string(/webcomponent-path-config/webmodule-action-xml/path)";

                fileName = componentHelper.getActionXmlFileName(moduleName, actionName);
            }
        }
        else if ("actionXsl".equals(editingAction))
        {
            if (moduleName != null && moduleName.length() != 0 && actionName != null && actionName.length() != 0)
            {
                xpath = "string(/webcomponent-path-config/webmodule-templates/path)";

                fileName = componentHelper.getActionStylesheetFileName(moduleName, actionName);
            }
        }
        else if ("textResourcesModule".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webmodule-text-resources/path)";
            fileName = componentHelper.getTextResourceFileName(moduleName, true, componentData.getPrefix());
        }
        else if ("textResourcesComponent".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webcomponent-text-resources/path)";
            fileName = componentHelper.getTextResourceFileName(componentData.getName(), false,
                    componentData.getPrefix());
        }
        else if ("cssStylesModule".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webmodule-styles/path)";

            fileName = componentHelper.getStylesFileName(moduleName, true, componentData.getPrefix());
        }
        else if ("cssStylesComponent".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webcomponent-styles/path)";

            fileName = componentHelper.getStylesFileName(componentData.getName(), false, componentData.getPrefix());

        }
        else if ("scriptsModule".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webmodule-scripts/path)";
            fileName = componentHelper.getScriptFileName(moduleName, true, componentData.getPrefix());
        }
        else if ("scriptsComponent".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webcomponent-scripts/path)";
            fileName = componentHelper.getScriptFileName(componentData.getName(), false, componentData.getPrefix());
        }
        else if ("controllerXml".equals(editingAction))
        {
            xpath = "string(/webcomponent-path-config/webmodule-controller/path)";
            fileName = componentHelper.getControllerXmlName(moduleName);
        }
        else
        {
            web_componentsLogger.trace("Unknown WebComponent editing action action={}", editingAction);
        }


        if (xpath != null && fileName != null)
        {
            result = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
            result = replacePlaceholdersInPath(result, componentData.getContentGroup(), moduleName,
                    componentData.getPrefix());

            result += "/" + fileName;
        }

        return result;
    }

    private String replaceAll(String s, ListOrderedMap replacements)
    {

        for (OrderedMapIterator iter = replacements.orderedMapIterator(); iter.hasNext();)
        {
            iter.next();
            String oldStr = (String) iter.getKey();
            String newStr = (String) iter.getValue();

            s = BasicStringTool.replace(s, oldStr, newStr);

        }

        return s;
    }


    /**
     * Updates the content in the content manager.
     * 
     * @param session
     * @param projectId
     * @param content             the content to update
     * @param releaseContent      flag whether the content should be released
     * @param componentVersion    The component's version
     */
    private void updateContent(Session session, String projectId, StandardContent content, boolean releaseContent,
            String componentVersion)
    {
        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(projectId));

        try
        {
            if (content.getFinalStatus())
            {
                contentController.updateContent(session, content);
            }

            content.setFinalStatus(releaseContent);
            content.setLastUpdateTime(System.currentTimeMillis());
            content.setLastEditor(session.getLogin());

            // Set component version contents attribute
            Project project = ProjectPropertyUtils.getProject(projectId);
            Locale locale = project.getDefaultLocale();
            handleComponentVersionContentAttributed(content, locale, projectId, componentVersion);

            contentController.updateContent(session, content);
        }
        catch (Exception e)
        {
            String contentName = null;
            if (content != null)
            {
                contentName = BAO.StandardContent().getFullPath(content);
            }
            web_componentsLogger.info("Unexpected exception while updating a content", e);
            throw e;
        }

    }

    /**
     * Reads the component path from the component dialog data and checks whether the group designated by this path
     * exists in the CMS or not.
     * 
     * @param session
     * @param componentRootAttr           The root of the component dialog data
     * @param moduleName                  the name of a module in the web component or null
     * 
     * @return                             true if the group exists false otherwise
     */
    public boolean componentGroupExists(Session session, Attribute componentRootAttr, String moduleName)
    {
        boolean result = false;

        componentName = componentRootAttr.getName();

        if (componentName == null || componentName.length() == 0)
        {
            return result;
        }

        Attribute contentGroupAttr = BAO.Attribute().getChildByNameNoEx(componentRootAttr, "contentGroup");
        if (contentGroupAttr != null)
        {
            String contentGroupName = contentGroupAttr.getName();
            if (contentGroupName != null)
            {
                Attribute prefixAttr = BAO.Attribute().getChildByNameNoEx(componentRootAttr, "webComponentPrefix");
                if (prefixAttr != null)
                {
                    String componentPrefix = prefixAttr.getValue();
                    if (componentPrefix == null || componentPrefix.length() == 0)
                    {
                        componentPrefix = "cmp";
                    }

                    String xpath = "string(/webcomponent-path-config/webcomponent-group/path)";
                    String componentGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
                    componentGroup = replacePlaceholdersInPath(componentGroup, contentGroupName, null, componentPrefix);

                    if (moduleName != null)
                    {
                        componentGroup += "/" + "mod"
                                + componentHelper.firstCharToUpperCase(moduleName);
                    }

                    String project = (String) session.getAttribute("xmaps.project.id");
                    ContentGroupController groupController =
                            ControllerFactory.getContentGroupController(DBIdent.getProject(project));

                    result = groupController.contentGroupExists(session, componentGroup);
                }
            }
        }

        return result;
    }


    /**
     * Releases all contents belonging to a web component.
     * 
     * @param session
     * @param editEntry             the root of the component dialog data
     * @param moduleName            the name of the module in the web component or null to release the whole
     *                              component group
     */
    public void releaseComponentContents(Session session, Attribute editEntry, String moduleName)
    {
        WebComponentData componentData = new WebComponentData();
        componentData.init(editEntry);
        componentName = componentData.getName();
        String parentGroup = componentData.getContentGroup();
        String prefix = componentHelper.getComponentPrefix(componentData);

        String xpath = "string(/webcomponent-path-config/webcomponent-group/path)";

        String componentGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);
        componentGroup = replacePlaceholdersInPath(componentGroup, parentGroup, null, prefix);

        if (moduleName != null)
        {
            componentGroup += "/" + "mod"
                    + componentHelper.firstCharToUpperCase(moduleName);
        }


        String project = (String) session.getAttribute("xmaps.project.id");
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));

        try
        {
            groupController.releaseContentGroup(null, session, componentGroup, true);
        }
        catch (Exception e)
        {
            web_componentsLogger.info("Unexpected exception while release component contents, componentGroup={}", e,
                    new Object[]{componentGroup});
            throw e;
        }


    }

    /**
     * Checks the web components contents for locks.
     * 
     * @param  session
     * @param  componentAttr the root attribute of the web component data
     * @return A list array with the following structure: <br/>
     *         element0: The list of contents that could be locked, element1: List with contents that could not been
     *         locked
     */
    public List[] lockContents(Session session, Attribute componentAttr)
    {
        List[] result = new List[2];

        String project = (String) session.getAttribute("xmaps.project.id");
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(project));

        String componentGroup = getFullComponentGroupPath(componentAttr);

        LockContentsCallback callback = new LockContentsCallback();
        if (groupController.contentGroupExists(session, componentGroup))
        {
            preOrderContentTraversal(session, project, componentGroup, callback);
        }

        result[0] = callback.getContentNames();
        result[1] = callback.getContentsWithoutLocks();


        return result;
    }

    public List unlockContents(Session session, List<URN> contentNames)
    {

        List<URN> result = new LinkedList<URN>();

        for (URN urn : contentNames)
        {
            boolean unlockSuccessful = false;
            try
            {
                lockService.unlock(urn);
                unlockSuccessful = true;
            }
            catch (LockNotGrantedException e)
            {
                web_componentsLogger.trace("LockNotGrantedException while unlocking content={}", urn);
            }
            catch (Exception e)
            {
                web_componentsLogger.info("Unexpected exception while unlocking content '{}'", e, new Object[]{urn});
            }

            if (!unlockSuccessful)
            {
                result.add(urn);
            }
        }


        return result;
    }

    /**
     * Returns the fully qualified path to the web component's main content group from the passed componentAttr.
     * 
     * @param componentAttr
     * @return              the fully qualified component group path
     */
    private String getFullComponentGroupPath(Attribute componentAttr)
    {
        String result = null;

        WebComponentData componentData = null;

        try
        {
            componentData = new WebComponentData();
            componentData.init(componentAttr);
        }
        catch (java.lang.NullPointerException e)
        {
            e.printStackTrace(Console.ignore);
        }

        if (componentData != null)
        {
            String xpath = "string(/webcomponent-path-config/webcomponent-group/path)";
            String componentGroup = XPathHelper.evalString(pathConfigXml.getDocumentElement(), xpath);

            componentGroup = replacePlaceholdersInPath(componentGroup, componentData.getContentGroup(), null,
                    componentData.getPrefix());
            result = componentGroup;
        }

        return result;
    }

    /**
     * Traverses the contents of the group at fullPath and its child groups in pre-order and passes each content to
     * the callback.
     * 
     * @param session
     * @param project       the project id
     * @param fullPath      the full path to the contents' parent group
     * @param callback      the content traversal callback object
     */
    private void preOrderContentTraversal(Session session, String project, String fullPath,
            ContentTraversalCallback callback)
    {
        // The parent group is passed to the callback together with each content
        ContentGroupController groupController = ControllerFactory.getContentGroupController(DBIdent.getProject(
                project));
        ContentGroup group = groupController.readContentGroup(session, fullPath);

        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));

        ContentPage page = contentController.listContents(session, fullPath, ContentStatus.DRAFTPRIORITY, -1);
        if (page != null)
        {
            for (Iterator iter = page.iterator(); iter.hasNext();)
            {
                StandardContent content = (StandardContent) iter.next();

                callback.process(session, content, group);

            }
        }

        for (Iterator iter = BAO.ContentGroup().childGroupIterator(group); iter.hasNext();)
        {
            ContentGroup childGroup = (ContentGroup) iter.next();
            preOrderContentTraversal(session, project, childGroup.getPath(), callback);
        }

    }


    private void lockContent(Session session, StandardContent content)
    {
        SessionData sessionData =
                (SessionData) session.getAttribute("de.elvotec.idea.bb.weblet.WebletSessionData");

        if (sessionData != null)
        {
            String withContentLocking = (String) sessionData.get("rdeWebComp-contentLocking");
            if ("true".equals(withContentLocking))
            {
                List<URN> contentNames =
                        (List<URN>) sessionData.get("rdeWebComp-contentsLocked");

                if (contentNames != null)
                {
                    String project = (String) session.getAttribute("xmaps.project.id");
                    final StandardContentURN standardContentURN = new StandardContentURN(content);
                    try
                    {
                        lockService.lock(standardContentURN, LockType.WRITE);
                        if (!contentNames.contains(standardContentURN))
                        {
                            contentNames.add(standardContentURN);
                        }
                    }
                    catch (LockNotGrantedException e)
                    {
                        web_componentsLogger.trace("LockNotGrantedException content={}", standardContentURN);
                    }
                    catch (Exception e)
                    {
                        String contentName = (content != null) ? BAO.StandardContent().getFullPath(content) : null;
                        web_componentsLogger.info("Unexpected exception while locking content '{}'", e,
                                new Object[]{contentName});
                    }
                }
                else
                {
                    String contentName = (content != null) ? BAO.StandardContent().getFullPath(content) : null;

                    web_componentsLogger.trace(
                            "Cannot lock content because no list with content names was found content={}",
                            contentName);
                }
            }
        }
        else
        {
            String contentName = (content != null) ? BAO.StandardContent().getFullPath(content) : null;
            web_componentsLogger.trace(
                    "Cannot lock content because no sessionData was found content={}", contentName);
        }
    }


    /**
     * Sets the content attributes according to the supplied values. If the current value differs from the supplied
     * value then the attribute is attached to the content.
     *
     * @param  content          the content
     * @param  locale           the content data locale
     * @param  projectId        the project id
     * @param  componentVersion the componentVersion to set
     *
     * @return true if setting of content attributes took place false otherwise
     */
    private boolean handleComponentVersionContentAttributed(StandardContent content, Locale locale, String projectId,
            String componentVersion)
    {
        boolean result = false;

        ContentParameterHandlerFactory contentParameterHandlerFactory =
                DSHelperProvider.get(ContentParameterHandlerFactory.class);
        ParameterHandler cntParamHandler =
                contentParameterHandlerFactory.newInstance(content, locale, projectId, false);


        // Handle version
        String versionAttr = cntParamHandler.getParameter("webcomponents-version");
        if (versionAttr == null || !versionAttr.equals(componentVersion))
        {
            cntParamHandler.setParameter("webcomponents-version", componentVersion);
            result = true;
        }


        // Handle revision
        String revisionAttr = cntParamHandler.getParameter("webcomponents-revision");
        if (revisionAttr == null)
        {
            cntParamHandler.setParameter("webcomponents-revision", "$Revision: $");
            result = true;
        }

        return result;
    }

}
