/*
 * Builds the map of placeholder values that replace markers in one template, picking the values by
 * the template name. createTemplateContext sends each known name to a private builder that fills a
 * fresh map, and an unknown name gets an empty map. The builders read child attributes of the
 * current dialog item and entries of the shared generation context, such as the web module data,
 * the project and the group paths. The forBlueprint flag makes several values ready-made XML
 * attribute fragments with a trailing space instead of bare values, so a template can insert them
 * directly into an element.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This business code extension enhances generation of IDS configuration
 * data from the dialog data of WebComponent.
 */
@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleDialogToContentExt implements DialogDataToContentExtension {

    /**
     * Standard initialization method.
     * Nothing to do here.
     */
    public WebModuleDialogToContentExt() {
    }

    /**
     * Creates the additional replace values for the given template.
     * 
     * @param templateName name of the template that will be processed
     * @param currentItem current dialog data item
     * @param context current generation context
     * @param forBlueprint true, if the values are written as XML attributes into the template
     * @return map of additional replace values (may be empty but not null)
     */
    @Override
    public Map createTemplateContext(String templateName, Attribute currentItem, Map context, boolean forBlueprint) {

        // A new map on every call, so no values carry over from an earlier template; it is
        // returned even when no template name matched.
        Map result = new HashMap();

        // Putting the constant first means a null templateName does not throw; it falls through
        // and yields the empty map.
        if ("controllerXml".equals(templateName)) {
            createContextOfControllerXml(result, context);
        } else if ("webModuleAction".equals(templateName)) {
            createContextOfWebModuleAction(result, currentItem, context, forBlueprint);
        } else if ("actionComment".equals(templateName)) {
            createContextOfActionComment(result, currentItem);
        } else if ("actionConstraint".equals(templateName)) {
            createContextOfActionConstraint(result, currentItem, context, forBlueprint);
        } else if ("actionInclude".equals(templateName)) {
            createContextOfActionInclude(result, currentItem, context, forBlueprint);
        } else if ("actionXml".equals(templateName)) {
            createContextOfActionXmlTemplate(result, currentItem, context, forBlueprint);
        }

        return result;
    }

    private void createContextOfControllerXml(Map resultContext, Map context) {
        // Expects the context to hold a WebModuleData under "webModuleData"; the same capitalised
        // module name is also put into the group paths in createContextOfWebModuleAction.
        WebModuleData webModuleData = (WebModuleData) context.get("webModuleData");

        resultContext.put("[#rdeComponent:moduleName#]", WebComponentHelper.getInstance()
                .firstCharToUpperCase(webModuleData.getName()));
    }

    private void createContextOfWebModuleAction(Map resultContext, Attribute currentItem, Map context,
            boolean forBlueprint) {
        WebComponentHelper webCompHelper = WebComponentHelper.getInstance();

        Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "name");
        resultContext.put("[#rdeComponent:actionName#]", nameAttr.getValue());

        // Get value only if attribute 'active' isn't false.
        // if no value is given use the default value false
        String controllerConstraint = null;
        Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "active");
        // Any value that isPositive rejects, including an absent one, makes the constraint the
        // literal "false", so an inactive action is still emitted but its constraint switches it
        // off.
        if (BasicStringTool.isPositive(activeAttr.getValue())) {
            Attribute controllerConstraintAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "controllerConstraint");
            controllerConstraint = controllerConstraintAttr.getValue();
        } else {
            controllerConstraint = "false";
        }
        resultContext.put("[#rdeComponent:controllerConstraint#]", controllerConstraint);

        // The project value only decides, through getProjectUniquess, whether the generated file
        // names get group-path prefixes.
        String project = (String) context.get("_ctxKey_project");
        Session session = (Session) context.get("_ctxKey-session");

        String actionGroupPath = (String) context.get("_ctxKey_actionGroupPath");
        String actionTemplateGroupPath = (String) context.get("ctxKey_actionTemplateGroupPath");

        String actionName = nameAttr.getValue();
        WebModuleData webModuleData = (WebModuleData) context.get("webModuleData");

        // Generate the name of the action XML file without path
        String actionXmlFileName = webCompHelper.getActionXmlFileName(webModuleData.getName(), actionName);

        // if the project is not unique, the files are placed into subfolders
        // by adding the action group path and the action template group path to the names
        if (!ProjectPropertyUtils.getProjectUniquess(project)) {
            // Replace the module name by the real value.
            actionGroupPath = BasicStringTool.replace(actionGroupPath, "[#rdeComponent:moduleName#]",
                    webCompHelper.firstCharToUpperCase(webModuleData.getName()));
            // For a non-unique project the file name is prefixed with the group path after its
            // module-name marker was replaced; a group path "web/[#rdeComponent:moduleName#]"
            // becomes "web/" plus the module name returned by firstCharToUpperCase, then "/" and
            // the file name.
            actionXmlFileName = actionGroupPath + "/" + actionXmlFileName;
        }

        // Store the name of the action XML file.
        resultContext.put("[#rdeComponent:actionXml#]", actionXmlFileName);

        // A missing cachingtime attribute and a null value both leave an empty string, so the key
        // always exists in the result; with forBlueprint a value of 60 becomes cachingtime="60"
        // followed by a space.
        Attribute cachingtimeAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "cachingtime");
        String cachingtime = "";
        if (cachingtimeAttr != null) {
            cachingtime = cachingtimeAttr.getValue();
            if (cachingtime != null) {
                if (forBlueprint) {
                    StringBuilder cachingtimeXmlAttr = new StringBuilder("cachingtime=\"");
                    cachingtimeXmlAttr.append(cachingtime);
                    cachingtimeXmlAttr.append("\" ");
                    cachingtime = cachingtimeXmlAttr.toString();
                }
            } else {
                cachingtime = "";
            }
        }
        resultContext.put("[#rdeComponent:actionCachingtime#]", cachingtime);

        Attribute dialogRelevantAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "dialogRelevant");
        boolean dialogRelevantAttrValue = BasicStringTool.isPositive(dialogRelevantAttr.getValue());

        String stylesheet = "";
        String contentQualifier = "";
        String processMode = "";

        // Dialog-relevant actions get a stylesheet and possibly a content qualifier, and leave
        // processMode empty; all other actions get only the execute process mode and leave
        // stylesheet and contentQualifier empty.
        if (dialogRelevantAttrValue) {
            stylesheet = webCompHelper.getActionStylesheetFileName(webModuleData.getName(), nameAttr.getValue());

            // The same prefixing as for the action XML file, but using the action template group
            // path.
            if (!ProjectPropertyUtils.getProjectUniquess(project)) {

                actionTemplateGroupPath = BasicStringTool.replace(actionTemplateGroupPath,
                        "[#rdeComponent:moduleName#]",
                        webCompHelper.firstCharToUpperCase(webModuleData.getName()));
                stylesheet = actionTemplateGroupPath + "/" + stylesheet;
            }

            contentQualifier = BAO.Attribute().getAttrValue(currentItem, "content-qualifier");

            if (forBlueprint) {
                StringBuilder stylesheetAttr = new StringBuilder("stylesheet=\"");
                stylesheetAttr.append(stylesheet);
                stylesheetAttr.append("\" ");
                stylesheet = stylesheetAttr.toString();

                // An empty qualifier stays empty instead of becoming an attribute with no value.
                if (!BasicStringTool.isEmptyString(contentQualifier)) {
                    contentQualifier = "content-qualifier=\"" + contentQualifier + "\" ";
                }
            }
        } else {
            // With forBlueprint the template receives the whole attribute fragment, otherwise just
            // the mode value.
            if (forBlueprint) {
                processMode = "process-mode=\"execute\" ";
            } else {
                processMode = "execute";
            }
        }

        String includeDmContextAttr = "";

        // The include context attribute can only be set for dialog-relevant actions, because
        // stylesheet is still empty for all other actions at this point.
        if (webModuleData.getUseInstanceContext()) {

            if (!BasicStringTool.isEmptyString(stylesheet)) {
                includeDmContextAttr = "context=\"[#request:rdweco.instance#]\"";
            }
        }

        // All four keys are put for every action, holding empty strings where they do not apply.
        resultContext.put("[#rdeComponent:actionStylesheet#]", stylesheet);
        resultContext.put("[#rdeComponent:actionContentQualifier#]", contentQualifier);
        resultContext.put("[#rdeComponent:actionProcessMode#]", processMode);
        resultContext.put("[#rdeComponent:context#]", includeDmContextAttr);
    }

    private void createContextOfActionComment(Map resultContext, Attribute currentItem) {
        Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(currentItem, "name");
        resultContext.put("[#rdeComponent:actionName#]", nameAttr.getValue());
    }

    private void createContextOfActionConstraint(Map resultContext, Attribute currentItem, Map context,
            boolean forBlueprint) {
        // The constraint template receives the full set of action values, so any change to
        // createContextOfWebModuleAction also changes this template's values.
        createContextOfWebModuleAction(resultContext, currentItem, context, forBlueprint);
    }

    private void createContextOfActionInclude(Map resultContext, Attribute currentItem, Map context,
            boolean forBlueprint) {
        // The include template shares the action builder in the same way, so all three
        // action-based templates always see identical values.
        createContextOfWebModuleAction(resultContext, currentItem, context, forBlueprint);
    }

    private void createContextOfActionXmlTemplate(Map resultContext, Attribute currentItem, Map context,
            boolean forBlueprint) {
        // Passes the context's action root entry through under the same key; the value is null if
        // the context has no such entry.
        String actionRoot = (String) context.get("[#rdeComponent:actionRoot#]");
        resultContext.put("[#rdeComponent:actionRoot#]", actionRoot);
    }
}
