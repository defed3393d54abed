/*
 * Holds one web module read from a configuration attribute tree: its name, description, flags and
 * access constraint, plus localized descriptions, standard contents and parameters. It also holds
 * instance-context settings and an ordered map of actions keyed by action name. The constructor
 * runs init, which reads each value through getUserAttributeValue and builds one nested
 * ModuleAction per ordered child of the Action attribute. The field-order lists tell the XML view
 * code which fields to emit and in which order, and acceptVisitor hands the object to an
 * XmlViewableVisitor. ModuleAction also turns its cachingtime string into a number, using -1 when
 * it is unset or cannot be parsed.
 */
package de.elvotec.xmaps.content.webcomponent;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.mlsupport.dom.support.XViewable;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;

/**
 * A POJO for a Web-Module. One Web-Module item of a Web-Component can be represented by one
 * instance of a WebModuleData.
 *
 <b>Revision Information:</b><br>
 * $Revision: 61735 $<br>
 * $Name: 16.0.0.687_201612052302 $;<br>
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class WebModuleData extends AbstractWebComponentData implements XmlViewable, XViewable {

    /**
     * Keys are action names in the order of the ordered children; a second action with the same
     * name replaces the value but keeps the first one's position, as ListOrderedMap.put does for
     * an existing key.
     */
    private ListOrderedMap actions;
    /**
     * Fixed-size list from Arrays.asList; it lists seven field names, so other fields are not part
     * of this order.
     */
    private static final List WEB_MODULE_XVIEWABLE_FIELD_ORDER;

    static {
        String[] fieldOrderArray = {
                "name",
                "description",
                "active",
                "accessConstraint",
                "standardContents",
                "parameters",
                "actions"
        };
        WEB_MODULE_XVIEWABLE_FIELD_ORDER = Arrays.asList(fieldOrderArray);
    }

    /**
     * False unless a moduleInstanceContext child says otherwise.
     */
    private boolean useInstanceContext;
    /**
     * Stays null when the configuration has no moduleInstanceContext child.
     */
    private String currentInstanceParameterName;
    /**
     * Created in init even without instance context, so the getter and addTransferContextParameter
     * always have a list to work on.
     */
    private List<InstanceContextParameter> contextParametersToTransfer;

    /**  initializes a WebModuleData object from a configuration attribute*/

    public WebModuleData(Attribute rootAttr) {
        init(rootAttr);
    }
    
    /**
     * Intializes a WebModuleData from an attribute. In a configuration
     * xml is defined a structure of a Web-Module. From each Web-Module in this configuration xml is
     * initalized a WebModlueData.
     *
     * @param rootAttr the root attribute to initialize from.
     */

    private void init(Attribute rootAttr) {
        setName(getUserAttributeValue(rootAttr, "name"));
        setDescription(getUserAttributeValue(rootAttr, "description"));
        // Boolean.valueOf yields true only for "true" in any letter case; a null, empty or other
        // value gives false.
        setActive(Boolean.valueOf(getUserAttributeValue(rootAttr, "active")));
        setCmsNotDisplay(Boolean.valueOf(getUserAttributeValue(rootAttr, "cms_not_display")));
        setAccessConstraint(getUserAttributeValue(rootAttr, "accessConstraint"));
        LocaleHelper helper = LocaleHelper.getInstance();
        Map localisedDescription = getLocalisedField(rootAttr, "description", helper.getCmsGuiLocaleIds());
        setLocalisedDescription(localisedDescription);
        Attribute standardContentsAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "webModuleStandardContents");
        setStandardContents(initStandardContents(standardContentsAttr));
        contextParametersToTransfer = new ArrayList<InstanceContextParameter>();
        useInstanceContext = false;
        Attribute instanceContextAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "moduleInstanceContext");
        if (instanceContextAttr != null) {
            useInstanceContext = Boolean.valueOf(getUserAttributeValue(instanceContextAttr, "useInstanceContext"));
            // The literal is passed as the third argument, the name to use when the configured
            // value is missing.
            currentInstanceParameterName = getUserAttributeValue(instanceContextAttr, "currentInstanceParameterName", "rdweco.action.instance");
            initInstanceParameters(contextParametersToTransfer, BAO.Attribute().getChildByNameNoEx(instanceContextAttr, "transferParameterSet"));
        }

        setParameters(initParameters(rootAttr));
        initActions(rootAttr);
    }


    /**
     * Appends to the caller's list rather than returning a new one. An unknown type string falls
     * back to NAME and an unknown source to REQUEST, because each is given as the default to
     * EnumHelper.valueOf. Items with an empty name are skipped, so for example three children of
     * which one has no name add two parameters.
     */
    private void initInstanceParameters(List<InstanceContextParameter> result, Attribute paramsRoot) {
        if (paramsRoot != null) {
            for (Attribute itemAttr : BAO.Attribute().getChildIterator(paramsRoot)) {
                String typeStr = getUserAttributeValue(itemAttr, "contextAttributeType");
                InstanceContextParameter.Type type = EnumHelper.valueOf(InstanceContextParameter.Type.class, typeStr, InstanceContextParameter.Type.NAME);
                String sourceStr = getUserAttributeValue(itemAttr, "contextAttributeSource");
                AttributeConstants.Source source = EnumHelper.valueOf(AttributeConstants.Source.class, sourceStr, AttributeConstants.Source.REQUEST);
                String name = getUserAttributeValue(itemAttr, "name");
                if (!BasicStringTool.isEmptyString(name)) {
                    InstanceContextParameter ipc = new InstanceContextParameter(type, source, name);
                    result.add(ipc);
                }
            }
        }
    }


    /**
     * Replaces any earlier map, so each call starts from an empty set of actions.
     */
    private void initActions(Attribute rootAttr) {
        actions = new ListOrderedMap();
        Attribute actionRootAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "Action");
        Attribute[] items = WebComponentHelper.getInstance().getOrderedChildren(actionRootAttr);
        for (int i = 0; i < items.length; i++) {
            ModuleAction action = new ModuleAction();
            String name = getUserAttributeValue(items[i], "name");
            action.setName(name);
            String description = getUserAttributeValue(items[i], "description");
            action.setDescription(description);
            LocaleHelper helper = LocaleHelper.getInstance();
            Map localisedName = getLocalisedField(items[i], "name", helper.getCmsGuiLocaleIds());
            action.setLocalisedName(localisedName);
            Map localisedDescription = getLocalisedField(items[i], "description", helper.getCmsGuiLocaleIds());
            action.setLocalisedDescription(localisedDescription);
            boolean active = Boolean.valueOf(getUserAttributeValue(items[i], "active"));
            action.setActive(active);
            String accessConstraint = getUserAttributeValue(items[i], "accessConstraint");
            action.setAccessConstraint(accessConstraint);
            String controllerConstraint = getUserAttributeValue(items[i], "controllerConstraint");
            action.setControllerConstraint(controllerConstraint);
            String cachingtime = getUserAttributeValue(items[i], "cachingtime");
            action.setCachingtime(cachingtime);
            boolean dialogRelevant = Boolean.valueOf(getUserAttributeValue(items[i], "dialogRelevant"));
            action.setDialogRelevant(dialogRelevant);
            // A fresh list per action, so actions never share their commit parameters.
            List<InstanceContextParameter> contextParametersToCommit = new ArrayList<InstanceContextParameter>();
            // Default set first: an action without actionInstanceContext ends up with NON_COMMIT
            // and an empty commit list.
            action.setCommitBehaviour(ModuleAction.InstanceParameterCommitBehaviour.NON_COMMIT);

            Attribute instanceContextAttr = BAO.Attribute().getChildByNameNoEx(items[i], "actionInstanceContext");
            if (instanceContextAttr != null) {
                String commitBehaviourStr = getUserAttributeValue(instanceContextAttr, "commitInstanceParameters");
                // An unrecognized behaviour string falls back to NON_COMMIT, the default passed to
                // EnumHelper.valueOf.
                action.setCommitBehaviour(EnumHelper.valueOf(ModuleAction.InstanceParameterCommitBehaviour.class, commitBehaviourStr, ModuleAction.InstanceParameterCommitBehaviour.NON_COMMIT));
                initInstanceParameters(contextParametersToCommit, BAO.Attribute().getChildByNameNoEx(instanceContextAttr, "commitParameterSet"));
            }
            action.setContextParametersToCommit(contextParametersToCommit);
            actions.put(name, action);
        }
    }

    public boolean getUseInstanceContext() {
        return useInstanceContext;
    }

    public void setUseInstanceContext(boolean useInstanceContext) {
        this.useInstanceContext = useInstanceContext;
    }

    public String getCurrentInstanceParameterName() {
        return currentInstanceParameterName;
    }

    /**
     * Setter for currentInstanceParameterName, although its name differs from the getter's.
     */
    public void setInstanceParameterName(String instanceParameterName) {
        this.currentInstanceParameterName = instanceParameterName;
    }


    /**
     * The visitor must be an XmlViewableVisitor; any other Visitor causes a ClassCastException at
     * this cast.
     */
    public Object acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor) visitor;
        return viewableVisitor.visitWebModuleData(this);
    }

    /**
     * Appends to the list built in init; the getter returns that same list, so callers see the
     * change.
     */
    public void addTransferContextParameter(InstanceContextParameter param) {
        contextParametersToTransfer.add(param);
    }

    /**
     * Return a list of attributes values of the web component which have to be transfered from one instance to the next, when the user calls an action
     */

    public List<InstanceContextParameter> getContextParametersToTransfer() {
        // Returns the live list, not a copy; changes made through it alter this module's state.
        return contextParametersToTransfer;
    }


    /**
     * Returns the live ordered map built by initActions, keyed by action name.
     */
    public ListOrderedMap getActions() {
        return actions;
    }

    /**
     * WebModuleData implements the XmlViewable interface for generating a xml representation of a WebModuleData object
     */

    public String getCollectionElementName(String collectionName) {
        return null;
    }

    public List getFieldOrder() {
        return WEB_MODULE_XVIEWABLE_FIELD_ORDER;
    }


// inner class for converting the actions into xml representation .... ///////////////////////

    @RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")

    public static class ModuleAction implements XViewable {
        /**
         * Tells when an action's commit parameters are applied: never, before the action, or after
         * it.
         */
        public enum InstanceParameterCommitBehaviour {NON_COMMIT, PRE_ACTION, POST_ACTION}
        /**
         * Fixed list of six field names for the XML view of an action.
         */
        private static final List MODULE_ACTION_XVIEWABLE_FIELD_ORDER;
        private String name;
        private String description;
        private Map localisedName;
        private Map localisedDescription;
        private boolean active;
        private String accessConstraint;
        private String controllerConstraint;
        private String cachingtime;
        private boolean dialogRelevant;
        private String contentQualifier;
        /**
         * Replaced by setContextParametersToCommit during initActions; this initial list is kept
         * only when that call never happens.
         */
        private List<InstanceContextParameter> contextParametersToCommit = new ArrayList<InstanceContextParameter> ();
        /**
         * Same default that initActions sets before it reads actionInstanceContext.
         */
        private InstanceParameterCommitBehaviour commitBehaviour = InstanceParameterCommitBehaviour.NON_COMMIT;


        static {
            String[] fieldOrderArray = {
                "name",
                "description",
                "active",
                "accessConstraint",
                "controllerConstraint",
                "dialogRelevant"
            };
            MODULE_ACTION_XVIEWABLE_FIELD_ORDER =
                Arrays.asList(fieldOrderArray);
        }

        private void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private void setDescription(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        private void setActive(boolean active) {
            this.active = active;
        }

        public boolean getActive() {
            return active;
        }

        /**
         * Same value as getActive, under the is-prefix form.
         */
        public boolean isActive() {
            return active;
        }

        private void setAccessConstraint(String accessConstraint) {
            this.accessConstraint = accessConstraint;
        }

        public String getAccessConstraint() {
            return accessConstraint;
        }

        private void setControllerConstraint(String controllerConstraint) {
            this.controllerConstraint = controllerConstraint;
        }

        public String getControllerConstraint() {
            return controllerConstraint;
        }

        private void setDialogRelevant(boolean dialoRelevant) {
            this.dialogRelevant = dialoRelevant;
        }

        public boolean getDialogRelevant() {
            return dialogRelevant;
        }

        /**
         * Same value as getDialogRelevant, under the is-prefix form.
         */
        public boolean isDialogRelevant() {
            return dialogRelevant;
        }

        public void setContentQualifier(String contentQualifier) {
            this.contentQualifier = contentQualifier;
        }

        public String getContentQualifier() {
            return contentQualifier;
        }

        public Map getLocalisedName() {
            return localisedName;
        }

        public void setLocalisedName(Map localisedName) {
            this.localisedName = localisedName;
        }

        public Map getLocalisedDescription() {
            return localisedDescription;
        }

        public void setLocalisedDescription(Map localisedDescription) {
            this.localisedDescription = localisedDescription;
        }

        /**
         * Stores the given list itself, not a copy.
         */
        public void setContextParametersToCommit(List<InstanceContextParameter> contextParametersToCommit) {
            this.contextParametersToCommit = contextParametersToCommit;
        }

        public List<InstanceContextParameter> getContextParametersToCommit() {
            return contextParametersToCommit;
        }

        public InstanceParameterCommitBehaviour getCommitBehaviour() {
            return commitBehaviour;
        }

        public void setCommitBehaviour(InstanceParameterCommitBehaviour commitBehaviour) {
            this.commitBehaviour = commitBehaviour;
        }

// methods implementing the XViewable interface//////////////////////////////////////


        public String getCollectionElementName(String collectionName) {
            return null;
        }

        public List getFieldOrder() {
            return MODULE_ACTION_XVIEWABLE_FIELD_ORDER;
        }

        public String getCachingtime() {
            return cachingtime;
        }

        public void setCachingtime(String cachingtime) {
            this.cachingtime = cachingtime;
        }

        /**
         * Example: "300" gives 300; null or "" return -1 at once; "5m" throws
         * NumberFormatException, which is caught, so the result stays -1.
         */
        public long getCachingTimeValue() {
            long result = -1L;
            if (cachingtime == null || cachingtime.length() == 0) {
                return result;
            }
            try {
                result = Long.parseLong(cachingtime);
            } catch (NumberFormatException e) {
                // The exception is only printed to Console.ignore and then -1 is returned.
                e.printStackTrace(Console.ignore);
            }
            return result;
        }
    }
}
