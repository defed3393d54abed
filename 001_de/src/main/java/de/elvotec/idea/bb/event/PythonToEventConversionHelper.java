/*
 * Builds generated event declarations that run Python scripts through a PythonContentAction, using
 * the script names held by this serializable helper. At project level it returns an "event"
 * attribute with one OnContentLoadEvent declaration for each of three content types for the
 * project load script and, when that script is set, an OnContentIndexEvent declaration for the
 * index script. At content group level it writes the declarations into the group through BAO,
 * choosing between the project script and the group's own script. Declaration names and
 * descriptions come from the session's resource bundle for the given default project locale.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventActionFactory;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.xmaps.content.ContentConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public class PythonToEventConversionHelper implements Serializable {
    public static final String SESSION_PYTHON_TO_EVENT_HELPER = "de.elvotec.idea.bb.event.PythonToEventConversionHelper";
    public static final String SESSION_DEFAULT_PRJ_LOCALE = "de.reddeot.PythonToEventConversionHelper.prj.default.locale";
    private static final long serialVersionUID = 1L;
    private String projectActionOnLoadScriptName;
    private String actionOnIndexScriptName;

    /**
     * Returns null when both script names are null or empty. With only the index script set,
     * createOnContentIndexEvent starts a new root; with both set, the index declaration is
     * appended after the three load declarations in the same attribute.
     */
    public Attribute createEventDeclarationsOnProjectLevel(Session session, String prjId, Locale defaultPrjLocale) {
        CisResourceBundle rsrc = session.getResourceBundle(defaultPrjLocale);
        Attribute result = null;
        if (this.projectActionOnLoadScriptName != null && this.projectActionOnLoadScriptName.length() != 0) {
            result = this.createOnContentLoadEventsForAllTypes(rsrc, this.projectActionOnLoadScriptName);
        }

        if (this.actionOnIndexScriptName != null && this.actionOnIndexScriptName.length() != 0) {
            result = this.createOnContentIndexEvent(rsrc, result);
        }

        return result;
    }

    /**
     * An empty group script name counts as null. The outcomes are as follows. With a project
     * script, no group script and notApplyProjectScript false, the project script is used.
     * Whenever a group script is given, the group script is used. With notApplyProjectScript true
     * and no group script, nothing is written. With no project script, no group script and
     * notApplyProjectScript false, the inherited-events flag is set back to false and nothing is
     * written.
     */
    public void createEventDeclarationsOnContentGroupLevel(Session session, Locale defaultPrjLocale, ContentGroup group, String actionOnLoadScriptName, boolean notApplyProjectScript) {
        CisResourceBundle rsrc = session.getResourceBundle(defaultPrjLocale);
        if (actionOnLoadScriptName != null && actionOnLoadScriptName.length() == 0) {
            actionOnLoadScriptName = null;
        }

        Attribute eventDeclarations = null;
        // Set before the branching, so every path except the reset below leaves inherited events
        // switched off for the group.
        BAO.ContentGroup().setNotApplyInheritedEvents(group, true);
        if (this.projectActionOnLoadScriptName != null && this.projectActionOnLoadScriptName.length() != 0) {
            if (!notApplyProjectScript && actionOnLoadScriptName == null) {
                eventDeclarations = this.createOnContentLoadEventsForAllTypes(rsrc, this.projectActionOnLoadScriptName);
            } else if (!notApplyProjectScript || actionOnLoadScriptName != null) {
                if (notApplyProjectScript && actionOnLoadScriptName != null) {
                    eventDeclarations = this.createOnContentLoadEventsForAllTypes(rsrc, actionOnLoadScriptName);
                } else {
                    eventDeclarations = this.createOnContentLoadEventsForAllTypes(rsrc, actionOnLoadScriptName);
                }
            }
        } else if (!notApplyProjectScript && actionOnLoadScriptName == null) {
            BAO.ContentGroup().setNotApplyInheritedEvents(group, false);
        } else if (!notApplyProjectScript || actionOnLoadScriptName != null) {
            if (notApplyProjectScript && actionOnLoadScriptName != null) {
                eventDeclarations = this.createOnContentLoadEventsForAllTypes(rsrc, actionOnLoadScriptName);
            } else {
                eventDeclarations = this.createOnContentLoadEventsForAllTypes(rsrc, actionOnLoadScriptName);
            }
        }

        // When no declarations were built, this method leaves the group's existing declarations
        // untouched.
        if (eventDeclarations != null) {
            BAO.ContentGroup().setEventDeclarations(group, eventDeclarations);
        }

    }

    /**
     * Builds one root "event" attribute with a load declaration for each of the content types at
     * indexes 7, 0 and 1 of ContentConstants.CONTENT_TYPES, in that order, all running the same
     * script.
     */
    private Attribute createOnContentLoadEventsForAllTypes(CisResourceBundle rsrc, String scriptName) {
        Attribute result = BAO.Attribute().newAttribute("event");
        EventDeclaration decl = this.createOnContentLoadEventDeclaration(rsrc, ContentConstants.CONTENT_TYPES[7], scriptName);
        BAO.Attribute().appendChild(result, decl.declarationToAttribute());
        decl = this.createOnContentLoadEventDeclaration(rsrc, ContentConstants.CONTENT_TYPES[0], scriptName);
        BAO.Attribute().appendChild(result, decl.declarationToAttribute());
        decl = this.createOnContentLoadEventDeclaration(rsrc, ContentConstants.CONTENT_TYPES[1], scriptName);
        BAO.Attribute().appendChild(result, decl.declarationToAttribute());
        return result;
    }

    /**
     * The content type is the declaration's only parameter. The bundle label gets "-" and the type
     * appended, so the three declarations built for one script have different names.
     */
    private EventDeclaration createOnContentLoadEventDeclaration(CisResourceBundle rsrc, String type, String scriptName) {
        Map<String, EventParameter> paramMap = new HashMap();
        EventParameter param = new EventParameter("type", type, "");
        paramMap.put("type", param);
        List<EventAction> actionList = this.getActionListWithPythonAction(scriptName);
        EventDeclaration result = new EventDeclaration("de.elvotec.idea.bb.event.OnContentLoadEvent", paramMap, actionList);
        result.setDeclarationName(rsrc.get("lblGeneratedOnContentLoadEvent") + "-" + type);
        result.setActive(true);
        result.setDeclarationDescription(rsrc.get("lblGeneratedOnContentLoadEventDesc"));
        return result;
    }

    /**
     * Builds a declaration with no parameters that reuses the description key of the load
     * declarations. It appends to rootAttr when one is given, otherwise to a new "event"
     * attribute, and returns that root.
     */
    private Attribute createOnContentIndexEvent(CisResourceBundle rsrc, Attribute rootAttr) {
        Map<String, EventParameter> paramMap = new HashMap();
        List<EventAction> actionList = this.getActionListWithPythonAction(this.actionOnIndexScriptName);
        EventDeclaration declaration = new EventDeclaration("de.elvotec.idea.bb.event.OnContentIndexEvent", paramMap, actionList);
        declaration.setDeclarationName(rsrc.get("lblGeneratedOnContentIndexEvent"));
        declaration.setActive(true);
        declaration.setDeclarationDescription(rsrc.get("lblGeneratedOnContentLoadEventDesc"));
        if (rootAttr == null) {
            rootAttr = BAO.Attribute().newAttribute("event");
        }

        BAO.Attribute().appendChild(rootAttr, declaration.declarationToAttribute());
        return rootAttr;
    }

    /**
     * Expects the first parameter of PythonContentAction to take the script name; each call
     * creates a new action and a new one-element list.
     */
    private List<EventAction> getActionListWithPythonAction(String scriptName) {
        List<EventAction> actionList = new ArrayList();
        EventAction action = EventActionFactory.getInstance().createEventAction("PythonContentAction");
        EventParameter[] actionParams = action.getEventActionParameter();
        actionParams[0].setValue(scriptName);
        actionList.add(action);
        return actionList;
    }

    public String getActionOnIndexScriptName() {
        return this.actionOnIndexScriptName;
    }

    public void setActionOnIndexScriptName(String actionOnIndexScriptName) {
        this.actionOnIndexScriptName = actionOnIndexScriptName;
    }

    public String getProjectActionOnLoadScriptName() {
        return this.projectActionOnLoadScriptName;
    }

    public void setProjectActionOnLoadScriptName(String projectActionOnLoadScriptName) {
        this.projectActionOnLoadScriptName = projectActionOnLoadScriptName;
    }
}
