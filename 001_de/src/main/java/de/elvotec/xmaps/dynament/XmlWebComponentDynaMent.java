/*
 * Implements the rde-dm:webcomponent dynament, which picks one of four behaviours from its "mode"
 * attribute. Include mode looks up the component and its module for a project and runs the
 * license, activity and access-constraint checks. It then builds a dummy node holding
 * rde-dm:attribute writes and an rde-dm:include of the module's controller XML, optionally wrapped
 * in an rde-dm:context, and processes that node to fill the result element. Instances are recorded
 * in a WebModuleSessionData kept in the session, which remove mode shrinks again. Include_css mode
 * emits a stylesheet link as CDATA. config must run before processing because the constraint cache
 * and the license service come from it.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.URIHelper;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.inlinefunction.InlineFunctionCallback;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.xmaps.constraints.ConstraintsEvaluationContextImpl;
import de.elvotec.xmaps.constraints.expressions.Expression;
import de.elvotec.xmaps.constraints.expressions.cache.ConstraintExpressionCache;
import de.elvotec.xmaps.content.webcomponent.Parameter;
import de.elvotec.xmaps.content.webcomponent.WebComponentData;
import de.elvotec.xmaps.content.webcomponent.WebComponentHelper;
import de.elvotec.xmaps.content.webcomponent.WebComponents;
import de.elvotec.xmaps.content.webcomponent.WebModuleData;
import de.elvotec.xmaps.content.webcomponent.WebModuleInstance;
import de.elvotec.xmaps.content.webcomponent.WebModuleSessionData;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.rendering.drp.ExpressionAttributeDependency;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 68750 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class XmlWebComponentDynaMent extends XmlDynaMent {

    public static final String DM_WEB_COMPONENT = "rde-dm:webcomponent";
    private static final String WEB_MODULES_SESSION_KEY = "rdeWebComponents";
    /**
     * Attributes specific to this dynament, one row per attribute; the constructor merges this
     * table with the standard attribute table.
     */
    private static final String[][] DM_PRIVATE_ATTRIBUTES = {
            {"component", "no", "yes", "", ""},
            {"module", "no", "yes", "", ""},
            {"instance", "no", "yes", "", ""},
            {"project", "no", "yes", "", ""},
            {"variant", "no", "yes", "", ""}};


    /**
     * One shared helper for all instances; it derives request parameter names, controller XML
     * paths, style file names and standard-content lookups.
     */
    private static final WebComponentHelper componentHelper = WebComponentHelper.getInstance();

    private static final String MODE_INCLUDE = "include";
    /**
     * Name of the throwaway wrapper element that collects generated dynament nodes; in include
     * mode only its processed children are appended to the result.
     */
    private static final String DUMMY_TAG = "dummy";
    /**
     * Set in config; it stays null until config has run, and checkConstraint depends on it.
     */
    private ConstraintExpressionCache constraintExpressionCache;
    /**
     * Set in config and used only by the license check in include mode.
     */
    private ServerLicenses serverLicenses;

    /**
     * Values the "mode" attribute is mapped to; UNSPEZIFIED is the fallback for a value that
     * matches no constant.
     */
    private enum Mode {
        INCLUDE,
        SESSION,
        REMOVE,
        INCLUDE_CSS,
        UNSPEZIFIED,
    }

    public XmlWebComponentDynaMent() {
        // Registers the private attributes merged with the standard ones, so they are known before
        // any processing happens.
        setDynamentAttributes(XmlDynamentHelper.mergeDynamentAttributesWithStandard(DM_PRIVATE_ATTRIBUTES));
    }

    @Override
    public void config(ServiceConfigContext context) {
        // The base configuration runs first, then the two services this dynament needs are taken
        // from the same context.
        super.config(context);
        constraintExpressionCache = context.getService(ConstraintExpressionCache.class);
        serverLicenses = context.getService(ServerLicenses.class);
    }

    @Override
    public Element doProcess(XmlDynaMentProcessingContext context) {

        Element result = null;

        // A missing "mode" attribute means include mode.
        String modeValue = getProcessedAttribute(context, "mode", MODE_INCLUDE);
        // Records one unit of complexity for this dynament type, keyed by the raw mode text.
        XmlDynamentHelper.noteComplexity(getType(), modeValue, 1);
        // Any mode text that does not map to a constant becomes UNSPEZIFIED and falls through to
        // the error branch of the switch.
        Mode mode = EnumHelper.valueOf(Mode.class, modeValue, Mode.UNSPEZIFIED);
        switch (mode) {
            case INCLUDE:
                result = processIncludeMode(context);
                break;
            case SESSION:
                // Session mode produces no output element.
                result = processSessionMode();
                break;
            case REMOVE:
                result = processRemoveMode(context);
                break;
            case INCLUDE_CSS:
                result = processIncludeCSSMode(context);
                break;
            default:
                XmlDynamentHelper.reportError(this, context, -313, "Error", "Unknown mode '" + mode + "'");
                break;
        }

        return result;
    }

    private Element processIncludeMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        // Without an explicit "tag" attribute the dynament emits no wrapping tag of its own.
        setAttributeDefaultValue(context, "tag", "notag");

        String componentName = getProcessedAttribute(context, "component", "");
        // The license check runs before the empty-name check; an empty name passes it, because
        // only one component name is checked, and then fails on the next branch with -302.
        if (!checkRequiredWebComponentLicenses(componentName)) {
            XmlDynamentHelper.reportError(this, context, -30580, "Error", "web component '" + componentName + "': invalid license");
        } else if (componentName.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -302, "Error", "Parameter 'component' required");
        } else {
            String instanceName = getProcessedAttribute(context, "instance", "");
            if (instanceName.length() == 0) {
                XmlDynamentHelper.reportError(this, context, -302, "Error", "Parameter 'instance' required");
            } else {
                // Resolves the project from the dynament's project parameter; the same id is later
                // the prefix of every generated include.
                String projectId = XmlDynamentHelper.handleProjectParameter(this, context);
                Session session = context.getBaseSession();
                WebComponents webComponents = WebComponents.getInstanceFromONS(session, projectId);
                WebComponentData componentData = webComponents.getComponentData(session, componentName);

                Document document = getDocument(context);
                // The result element is created before the component lookup, so a component that
                // is not found still returns an empty element after the error is reported.
                result = document.createElementNS("http://www.rde-ns.example/2000/rde/rd", DM_WEB_COMPONENT);

                Element processNode = null;

                if (componentData == null) {
                    XmlDynamentHelper.reportError(this, context, -30520, "Error", "WebComponent '" + componentName + "' not found");
                } else {
                    if (!componentData.isActive()) {
                        // An inactive component may yield an empty dummy when no "notActive"
                        // standard content is configured; it is still appended and processed
                        // below.
                        processNode = handleComponentNotActive(context, document, componentData, projectId);
                    } else {
                        // The previous "webcomp" logging value is saved so the finally block
                        // restores it, which keeps nested webcomponent dynaments from leaving
                        // their own value behind.
                        String oldWebComp = dynament_processingLogger.mdcGet("webcomp");
                        try {
                            // For example, project "P1", component "News" and instance "main" give
                            // the logging value "P1-News-main".
                            dynament_processingLogger.mdcSet("webcomp", new StringBuilder(projectId).append("-").append(componentName).append("-").append(instanceName).toString());

                            String defaultModule = componentData.getDefaultWebModule();
                            // Without a "module" attribute the component's default web module is
                            // used.
                            String module = getProcessedAttribute(context, "module", defaultModule);
                            WebModuleData moduleData = componentData.getWebModule(module);

                            if (moduleData == null) {
                                XmlDynamentHelper.reportError(this, context, -30550, "Error", "WebModule '" + module + "' not found");
                            } else if (!moduleData.isActive()) {
                                processNode = handleModuleNotActive(context, document, componentData, moduleData, projectId);
                            } else {
                                // The action is chosen by a request parameter whose name the
                                // helper derives from the module name; a missing or unknown action
                                // name gives a null action.
                                ParameterHandler requestParams = context.getData().getRequestParameters();
                                String requestActionParam = componentHelper.getActionRequestParameterName(module);
                                String actionName = requestParams.getParameter(requestActionParam);
                                WebModuleData.ModuleAction action = (WebModuleData.ModuleAction) moduleData.getActions().get(actionName);
                                // Only a known action has its own constraint checked; with a null
                                // action control goes straight to the module-level constraint.
                                if (action != null && !checkActionConstraint(context, action)) {
                                    processNode = handleAccessDenied(context, document, projectId, componentData, moduleData, actionName);
                                } else {
                                    // The module's access constraint is checked even when an
                                    // action passed; a denial here reports the module name rather
                                    // than the action name.
                                    String controllerAccessConstraint = moduleData.getAccessConstraint();
                                    if (!checkConstraint(context, controllerAccessConstraint)) {
                                        processNode = handleAccessDenied(context, document, projectId, componentData, moduleData, module);
                                    } else {
                                        // contextDmElem is where the generated nodes go: the dummy
                                        // itself, or an rde-dm:context child when the module uses
                                        // an instance context.
                                        processNode = document.createElement(DUMMY_TAG);
                                        Element contextDmElem= processNode;
                                        // add instance context if defined

                                        if(moduleData.getUseInstanceContext()){
                                            // The context element is named after the instance, so
                                            // each instance of the module keeps separate context
                                            // state.
                                            contextDmElem = DOMHelper.createElementNS(document, "rde-dm:context");
                                            contextDmElem.setAttribute("context", instanceName);
                                            contextDmElem.setAttribute("mode","process");
                                            processNode.appendChild(contextDmElem);
                                        }

                                        includeControllerXml(context, session, document, contextDmElem, componentData, moduleData, instanceName, projectId);

                                        //  commit the request attributes of the instance context
                                        if(moduleData.getUseInstanceContext()) {
                                        	Element contextDmModeCommitElem = DOMHelper.createElementNS(document, "rde-dm:context");
                                        	contextDmModeCommitElem.setAttribute("mode", "commit");
                                        	contextDmElem.appendChild(contextDmModeCommitElem);

                                        	Element contextDmAttrElem = document.createElement("attribute");
                                        	contextDmAttrElem.setAttribute("name", "rdweco.instance");
                                        	contextDmAttrElem.setAttribute("source", "request");
                                        	contextDmModeCommitElem.appendChild(contextDmAttrElem);
                                        	contextDmAttrElem = document.createElement("attribute");
                                        	contextDmAttrElem.setAttribute("name", "rdweco.componentProject");
                                        	contextDmAttrElem.setAttribute("source", "request");
                                        	contextDmModeCommitElem.appendChild(contextDmAttrElem);
                                        	contextDmAttrElem = document.createElement("attribute");
                                        	contextDmAttrElem.setAttribute("name", "rdweco.componentName");
                                        	contextDmAttrElem.setAttribute("source", "request");
                                        	contextDmModeCommitElem.appendChild(contextDmAttrElem);
                                        	contextDmAttrElem = document.createElement("attribute");
                                        	contextDmAttrElem.setAttribute("name", "rdweco.moduleName");
                                        	contextDmAttrElem.setAttribute("source", "request");
                                        	contextDmModeCommitElem.appendChild(contextDmAttrElem);
                                        }
                                    }
                                }
                            }
                        } finally {
                            dynament_processingLogger.mdcSet("webcomp", oldWebComp);
                        }
                    }
                }
                // The generated node is attached to the dynament element before processChildren
                // runs it; its processed children are then appended to the result element.
                if (processNode != null) {
                    context.getDynamentElement().appendChild(processNode);
                    XmlDynamentProcessor.processChildren(context, processNode);
                    DOMHelper.appendChildren(result, processNode.getChildNodes());
                }
            }
        }

        return result;
    }

    private void includeControllerXml(XmlDynaMentProcessingContext context, Session session, Document document, Element processNode,
                                                     WebComponentData componentData, WebModuleData moduleData,
                                                     String instanceName, String projectId) {
        // Parameter attributes are generated first so they precede the include and are written
        // before the controller XML is processed.
        handleParamElements(context, processNode, componentData, moduleData, instanceName, projectId);
        Element includeDMNode = DOMHelper.createElementNS(document, "rde-dm:include");
        // The content reference has the form "projectId:path", with the controller XML path the
        // helper derives for this module.
        StringBuilder contentAttr = new StringBuilder(projectId);
        contentAttr.append(':');
        contentAttr.append(componentHelper.getControllerXmlPath(componentData, projectId, moduleData.getName()));
        includeDMNode.setAttribute("content", contentAttr.toString());

        processNode.appendChild(includeDMNode);
        // store instance in session
        WebModuleSessionData moduleSessionData = (WebModuleSessionData) session.getAttribute(WEB_MODULES_SESSION_KEY);
        if (moduleSessionData == null) {
            moduleSessionData = new WebModuleSessionData();
            session.setAttribute(WEB_MODULES_SESSION_KEY, moduleSessionData);
        }
        // An existing instance object is reused, so repeated includes of the same instance name
        // keep the same WebModuleInstance.
        WebModuleInstance moduleInstance = moduleSessionData.getModuleInstance(instanceName);
        if (moduleInstance == null) {
            moduleInstance = new WebModuleInstance(instanceName);
        }
        moduleSessionData.putModuleInstance(instanceName, moduleInstance);
    }


    /**
     * The name is either the action name or the module name, depending on which constraint failed.
     * When no "accessDenied" standard content is found, no error is reported and an empty dummy is
     * returned, so nothing is shown.
     */
    private Element handleAccessDenied(XmlDynaMentProcessingContext context, Document document,
                                                     String projectId, WebComponentData componentData, WebModuleData moduleData, String name) {
        Element processNode = document.createElement(DUMMY_TAG);
        String[] pair = getStandardContent(componentData, moduleData, "accessDenied");
        String contentId = pair[0];
        if (contentId != null && contentId.length() != 0) {
            XmlDynamentHelper.reportError(this, context, -30553, "Error", "'" + name + "': access denied");
            includeStandardContent(document, processNode, projectId, pair);
        }
        return processNode;
    }

    private Element handleComponentNotActive(XmlDynaMentProcessingContext context, Document document, WebComponentData componentData, String projectId) {
        Element processNode = document.createElement(DUMMY_TAG);
        // A component has no module here, so getStandardContent looks only at the component's
        // standard contents.
        String[] pair = getStandardContent(componentData, null, "notActive");
        String contentId = pair[0];
        if (contentId != null && contentId.length() != 0) {
            XmlDynamentHelper.reportError(this, context, -30521, "Error", "WebComponent '" + componentData.getName() + "' not active");
            includeStandardContent(document, processNode, projectId, pair);
        }
        return processNode;
    }

    private Element handleModuleNotActive(XmlDynaMentProcessingContext context, Document document, WebComponentData componentData, WebModuleData moduleData, String projectId) {
        Element processNode = document.createElement(DUMMY_TAG);
        String[] pair = getStandardContent(componentData, moduleData, "notActive");
        String contentId = pair[0];
        if (contentId != null && contentId.length() != 0) {
            XmlDynamentHelper.reportError(this, context, -30551, "Error", "WebModule '" + moduleData.getName() + "' not active");
            includeStandardContent(document, processNode, projectId, pair);
        }
        return processNode;
    }

    /**
     * The pair is [content id, stylesheet]; the include gets a stylesheet attribute only when the
     * second entry is non-empty.
     */
    private void includeStandardContent(Document document, Element processNode, String projectId, String[] pair) {
        Element includeDMNode = DOMHelper.createElementNS(document, "rde-dm:include");
        StringBuilder contentAttr = new StringBuilder(projectId);
        contentAttr.append(':');
        contentAttr.append(pair[0]);
        includeDMNode.setAttribute("content", contentAttr.toString());

        String stylesheet = pair[1];

        if (stylesheet != null && stylesheet.length() != 0) {
            includeDMNode.setAttribute("stylesheet", "x");
        }

        processNode.appendChild(includeDMNode);
    }

    /**
     * Module-level standard content takes precedence; the component's standard content is used
     * when the module gives none, or when moduleData is null and the array still holds two nulls.
     * For example, a module without "notActive" content falls back to the component's "notActive"
     * entry.
     */
    private String[] getStandardContent(WebComponentData componentData, WebModuleData moduleData, String type) {
        String[] result = new String[2];
        if (moduleData != null) {
            result = componentHelper.getAccessDeniedStandardPage(moduleData.getStandardContents(), type);
        }
        if (result[0] == null || result[0].length() == 0) {
            result = componentHelper.getAccessDeniedStandardPage(componentData.getStandardContents(), type);
        }
        return result;
    }

    private  Element processSessionMode() {
        // nothing to do
        return null;
    }

    private Element processRemoveMode(XmlDynaMentProcessingContext context) {

        // Remove mode emits no tag by default, matching include mode.
        setAttributeDefaultValue(context, "tag", "notag");

        String instanceName = getProcessedAttribute(context, "instance", "");
        if (instanceName.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -302, "Error", "Parameter 'instance' required");
        }
        else {
            Session session = context.getBaseSession();
            WebModuleInstance moduleInstance = null;
            WebModuleSessionData moduleSessionData = (WebModuleSessionData) session.getAttribute(WEB_MODULES_SESSION_KEY);
            if (moduleSessionData != null) {
                // Removing the last instance also drops the session attribute, so an empty
                // WebModuleSessionData never stays in the session.
                moduleInstance = moduleSessionData.removeModuleInstance(instanceName);
                if (moduleSessionData.getModuleInstancesCount() == 0) {
                    session.removeAttribute(WEB_MODULES_SESSION_KEY);
                }
            }
            // A missing instance, including the case where no session data exists at all, is only
            // a warning with a positive code.
            if (moduleInstance == null) {
                XmlDynamentHelper.reportError(this, context, 30151, "Warn", "Module instance '" + instanceName + "' not found");
            }
        }
        return null;
    }

    /**
     * Builds rde-dm:attribute write nodes from the parameters that the module and component
     * define, filling their values from rde-dm:param children of the dynament. It then adds the
     * four rdweco.* request attributes.
     */
    private void handleParamElements(XmlDynaMentProcessingContext context, Element processNode, WebComponentData componentData, WebModuleData moduleData, String instanceName, String projectId) {

        ListOrderedMap componentParams = componentData.getParameters();
        ListOrderedMap moduleParams = moduleData.getParameters();
        Set componentParamNames = componentParams.keySet();
        Set moduleParamNames = moduleParams.keySet();

        Map<String, String> paramsMap = new HashMap<>();

        Element dmElem = context.getDynamentElement();
        // Only direct rde-dm:param children of this dynament element are considered.
        List<Element> paramElems = DOMHelper.getChildElementsByName(dmElem, "rde-dm:param");

        for (Element paramElem : paramElems) {
            // Variables in the parameter name are replaced before it is checked against the
            // defined parameter names.
            String paramName = XmlDynamentHelper.replaceAttributeVariable(this, context, true, paramElem.getAttribute("name"));
            if (paramName == null || paramName.length() == 0) {
                XmlDynamentHelper.reportError(this, context, -301, "Warn", "WebModule parameter '" + paramName + "': parameter 'name' not found");
            }
            else if (!moduleParamNames.contains(paramName) && !componentParamNames.contains(paramName)){
                // Parameters that neither the module nor the component defines are ignored with a
                // warning instead of being written.
                XmlDynamentHelper.reportError(this, context, 30152, "Warn", "Parameter '" + paramName + "' not defined");
            }
            else {
                String paramValue = DOMHelper.getTextValuesFromElement(paramElem, true);
                // The value is the text content of the param element; when a name appears twice,
                // the later element wins.
                paramsMap.put(paramName, paramValue);
            }
        }

        // Module parameters come first, in their defined order, followed by the component
        // parameters that the module does not redefine. A module parameter therefore overrides a
        // component parameter of the same name.
        List<Parameter> allParams = new LinkedList<>();
        OrderedMapIterator iter = moduleParams.orderedMapIterator();
        while (iter.hasNext()) {
            iter.next();
            allParams.add((Parameter) iter.getValue());
        }

        iter =  componentParams.orderedMapIterator();
        while (iter.hasNext()) {
            iter.next();
            String componentParamName = (String) iter.getKey();
            if (!moduleParamNames.contains(componentParamName)) {
                allParams.add((Parameter) iter.getValue());
            }
        }

        for (Parameter param : allParams) {
            String paramName = param.getName();
            String source = param.getSource();
            String moduleParamConstraint = param.getConstraint();
            // A parameter whose constraint fails gets no attribute node at all.
            if (checkConstraint(context, moduleParamConstraint)) {
                // Value precedence is the param element's text, then this parameter's default,
                // then the component parameter's default if its constraint passes. For example,
                // module "size" without a default and component "size" with default "10" give "10"
                // when no param element is present.
                String paramValue = paramsMap.get(paramName);
                if (paramValue == null || paramValue.length() == 0) {
                    paramValue = param.getDefaultValue();
                    if (paramValue == null || paramValue.length() == 0) {
                        Parameter componentParam = (Parameter)componentParams.get(paramName);
                        if (componentParam != null) {
                            String componentParamConstraint = componentParam.getConstraint();
                            if (checkConstraint(context, componentParamConstraint)) {
                                paramValue = componentParam.getDefaultValue();
                            }
                        }
                    }
                }
                // A missing value is written as an empty string, so the attribute is always
                // written when its constraint passes.
                if (paramValue == null) {
                    paramValue = "";
                }
                createAttributeDM(getDocument(context), processNode, paramName, paramValue, source);
            }
        }
        // These four request attributes are written after all parameters, on every include.
        createAttributeDM(getDocument(context), processNode, "rdweco.instance", instanceName, "request");
        createAttributeDM(getDocument(context), processNode, "rdweco.componentProject", projectId, "request");
        createAttributeDM(getDocument(context), processNode, "rdweco.componentName", componentData.getName(), "request");
        createAttributeDM(getDocument(context), processNode, "rdweco.moduleName", moduleData.getName(), "request");
    }

    /**
     * Creates an rde-dm:attribute in write mode that sets the given attribute in the given source
     * to the value, appended to processNode.
     */
    private void createAttributeDM(Document document, Element processNode, String paramName, String paramValue, String source) {
        Element attrDM = DOMHelper.createElementNS(document, "rde-dm:attribute");
        attrDM.setAttribute("mode", "write");
        attrDM.setAttribute("attribute", paramName);
        attrDM.setAttribute("source", source);
        attrDM.setAttribute("value", paramValue);
        processNode.appendChild(attrDM);
    }

    private boolean checkActionConstraint(XmlDynaMentProcessingContext context, WebModuleData.ModuleAction action) {
        String constraint = action.getAccessConstraint();

        boolean result = checkConstraint(context, constraint);

        return result;
    }

    /**
     * A null or empty constraint always allows access. While the expression is fetched and
     * evaluated, the constraint context is installed as the inline-function callback and protocol
     * recording is switched off. The finally block restores both, so later dynaments see the
     * previous settings.
     */
    private boolean checkConstraint(XmlDynaMentProcessingContext context, String constraint) {
        boolean result = true;
        if (constraint != null && constraint.length() > 0) {
            ConstraintsEvaluationContextImpl constraintsEvaluationContext = context.getConstraintsEvaluationContext(this);
            boolean previousIgnoreProtocol = context.getInlineFunctionDatas().isIgnoreProtocol();
            InlineFunctionCallback previousInlineFunctionCallback = context.forceInlineFunctionParser(this).getInlineFunctionCallback();
            try {
                context.forceInlineFunctionParser(this).setInlineFunctionCallback(constraintsEvaluationContext);
                context.getInlineFunctionDatas().setIgnoreProtocol(true);
                // Expressions are cached by their text, so the same constraint is parsed only
                // once.
                Expression expression = constraintExpressionCache.fetch(constraint, constraintsEvaluationContext);
                // If the constraint context holds an error message after fetching, the error is
                // reported with -30552 and result keeps its initial true.
                if (constraintsEvaluationContext.getErrorMessage() == null) {
                    result = expression.evaluate(constraintsEvaluationContext);
                    // Records the expression together with the result it produced as a dependency
                    // in the document request protocol, linked to the current content's identity
                    // or to null when there is none.
                    ExpressionAttributeDependency expressionAttributeDependency = new ExpressionAttributeDependency();
                    expressionAttributeDependency.addExpression(expression);
                    expressionAttributeDependency.setExpectedResult(result);
                    StandardContent oc = (StandardContent)context.getValue("rde-rd:content");
                    context.forceDocumentRequestProtocol().addAttributeDependency(expressionAttributeDependency, oc==null? null : BAO.StandardContent().getIdentity(oc));
                }
                else {
                    XmlDynamentHelper.reportError(this, context, -30552, "Error", constraint + ":" + constraintsEvaluationContext.getErrorMessage());
                }
            }
            finally {
                context.getInlineFunctionDatas().setIgnoreProtocol(previousIgnoreProtocol);
                context.forceInlineFunctionParser(this).setInlineFunctionCallback(previousInlineFunctionCallback);
            }
        }        
        return result;
    }

    public Element processIncludeCSSMode(XmlDynaMentProcessingContext context) {
        Element result = null;

        // Unlike the other modes, include_css wraps its output in an rde-html-section tag by
        // default.
        setAttributeDefaultValue(context, "tag", "rde-html-section");

        // The project is resolved before the component name is validated.
        String project = XmlDynamentHelper.handleProjectParameter(this, context);
        String componentName = getProcessedAttribute(context, "component", "");

        if (componentName.length() == 0) {
            XmlDynamentHelper.reportError(this, context, -302, "Error", "Parameter 'component' required");
        }
        else {
            Session session = context.getBaseSession();
            WebComponents webComponents = WebComponents.getInstanceFromONS(session, project);
            WebComponentData componentData = webComponents.getComponentData(session, componentName);

            if (componentData == null) {
                XmlDynamentHelper.reportError(this, context, -30520, "Error", "WebComponent '" + componentName + "' not found");
            }
            else {
                String moduleName = getProcessedAttribute(context, "module", "");
                // Without a "variant" attribute the variant is "1".
                String variant = getProcessedAttribute(context, "variant", "1");
                result = createLinkElementInCDATA(context, session, project, componentData, componentName, moduleName, variant);
            }
        }
        return result;
    }

    private Element createLinkElementInCDATA(XmlDynaMentProcessingContext context, Session session, String project, WebComponentData componentData, String componentName, String moduleName, String variant) {
        Element result = null;

        // A non-empty module name selects the module's style file and styles group; otherwise the
        // component's own style is used.
        boolean isModulePrefix = ((moduleName != null) && (moduleName.length() != 0));
        String fileNamePart = isModulePrefix ? moduleName : componentName;
        // The file name is the helper's base name plus the variant plus ".css"; for example,
        // variant "1" turns the base name "B" into "B1.css".
        StringBuilder fileName = componentHelper.getStyleFileBaseName(fileNamePart, isModulePrefix, componentData.getPrefix());
        fileName.append(variant);
        fileName.append(".css");

        StringBuilder fullStyleFilePath;
        if (moduleName != null && moduleName.length() != 0) {
            fullStyleFilePath = componentHelper.getModuleStylesGroup(componentData, moduleName);
        } else {
            fullStyleFilePath = componentHelper.getComponentStylesGroup(componentData);
        }
        // The full path is the styles group, a "/", and the file name.
        fullStyleFilePath.append('/');
        fullStyleFilePath.append(fileName);

        ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(project));
        // Only content in final status counts; otherwise the file is reported as not found and
        // null is returned.
        if (contentController.contentExists(session, fullStyleFilePath.toString(), ContentStatus.FINALONLY)) {

            // The href is built from #RDE-REQUEST:...# references, "/xchg" and the project id.
            StringBuilder linkElement = new StringBuilder("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
            linkElement.append("#RDE-REQUEST:rdeAbsolutePrefix/#");
            linkElement.append("/xchg");
            linkElement.append("#RDE-REQUEST:rdeUrlPathSessionID/#");
            linkElement.append("/").append(project);
            // When the project's uniqueness flag is set, the href carries only the file name;
            // otherwise "/-" is followed by the full style path.
            if (ProjectPropertyUtils.getProjectUniquess(project)) {
                linkElement.append("/#RDE-REQUEST:rdeXslID/#");
                encodeFullPath(linkElement, fileName.toString());
            }
            else {
                linkElement.append("/#RDE-REQUEST:rdeXslID/#");
                linkElement.append("/-");
                encodeFullPath(linkElement, fullStyleFilePath.toString());
            }
            linkElement.append("\" />");

            Document document = getDocument(context);
            result = document.createElementNS("http://www.rde-ns.example/2000/rde/rd", "rde-html-section");
            // The link markup is stored as a CDATA section, so it stays text inside
            // rde-html-section and is not parsed into elements here.
            result.appendChild(document.createCDATASection(linkElement.toString()));
        }
        else {
            XmlDynamentHelper.reportError(this, context, -30570, "Error", "Style file '" + fullStyleFilePath.toString() + "' not found");
        }

        return result;
    }

    /**
     * Splits the path on "/" and appends each segment with a leading "/" after passing it through
     * URIHelper.encode. StringTokenizer drops empty segments, so "/a//b" yields "/a/b" before
     * encoding.
     */
    private void encodeFullPath(StringBuilder buffer, String fullPath) {
        StringTokenizer st = new StringTokenizer(fullPath, "/");
        while (st.hasMoreTokens()) {
            buffer.append('/');
            String currentToken = st.nextToken();
            buffer.append(URIHelper.encode(currentToken));
        }
    }

    @Override
    public DynaMentConstants.DynamentType getType() {
        return DynaMentConstants.DynamentType.WEBCOMPONENT;
    }

    /**
     * Only the component named "EventCalendar" needs a license: the "RMEC" module, checked against
     * the current time. Every other name, including an empty one, passes.
     */
    private boolean checkRequiredWebComponentLicenses(String componentName) {
        boolean result = true;
        if ("EventCalendar".equals(componentName)) {
            long currentTime = System.currentTimeMillis();
            result = serverLicenses.hasLicenseModule("RMEC", currentTime);
        }
        return result;
    }
}
