package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.eventactions.EventAction;
import de.elvotec.idea.util.BasicStringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Event declaration instances are used to specify event/action relationships. This class is used at runtime as readonly.
 * An instance of this class contains the name of the event and all the static data which applys to the specific event
 * (e.g. parameter settings).
 */
@RevisionInfo(revision = "$Revision: 1.37 $", name = "$Name: 11.0.0.329_201201102318 $")
public class EventDeclaration implements Serializable {

    /**
     * helper class for a container that stores an event declaration and an event declaration level
     */
    @RevisionInfo(revision = "$Revision: 1.37 $", name = "$Name: 11.0.0.329_201201102318 $")
    public static class ListEntry {
        /**
         * Holds a declaration together with the level it was found at and an optional extra
         * string.
         */
        private EventDeclaration eventDecl;

        private int eventDeclLevel;
        private String additionalString;

        public ListEntry(EventDeclaration eventDecl, int eventDeclLevel, String additionalString) {
            this.eventDecl = eventDecl;
            this.eventDeclLevel = eventDeclLevel;
            this.additionalString = additionalString;
        }

        public EventDeclaration getEventDeclaration() {
            return eventDecl;
        }

        public int getEventDeclLevel() {
            return eventDeclLevel;
        }

        /** @return additional information or null */
        public String getAdditionalString() {
            return additionalString;
        }
    }

    private static final long serialVersionUID = 3746933276222193466L;

    private static final String EVENT_DECLARATION_ATTR_DESCRIPTION = "description";
    private static final String EVENT_DECLARATION_ATTR_EVENT_NAME = "event_name";
    private static final String EVENT_DECLARATION_ATTR_CONSTRAINTS = "declaration_constraints";

    private static final String EVENT_DECLARATION_ATTR_ACTIONS = "event_actions";

    // entries to set the type of a cis attribute. Inner cis attribute types have to begin with "cis-"
    private static final String CIS_SUBDIALOGUE = "cis-subdialogue";
    private static final String CIS_DYNDIALOGUE = "cis-dyndialogue";

    private String declarationName = "";
    private String declarationDescription = "";

    private String eventName;
    private Map<String, EventParameter> constraintParams;
    private List<EventAction> actionList;

    private boolean active = false;

    /**
     * Holds -1 until set or until getDeclarationLevel resolves the event's default.
     */
    private int declarationLevel = -1; // -1 means not defined yet

    public EventDeclaration(String eventName, Map<String, EventParameter> constraintParams, List<EventAction> actionList) {
        this.eventName = eventName;
        this.constraintParams = constraintParams;
        this.actionList = actionList;
    }

    public List<EventAction> getActionList() {
        return actionList;
    }

    public Map<String, EventParameter> getConstraintParams() {
        return constraintParams;
    }

    public String getEventName() {
        return eventName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(); // NOPMD - better readability
        sb.append("EventName: ");
        sb.append(eventName);
        sb.append(", ConstraintParameter (name/value): ");
        if (constraintParams != null) {
            for (Iterator iter = constraintParams.entrySet().iterator(); iter.hasNext();) {
                Map.Entry element = (Map.Entry) iter.next();
                sb.append((String) element.getKey());
                sb.append("/");
                sb.append(((EventParameter) element.getValue()).getValue());
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
        }
        else {
            sb.append("null");
        }

        sb.append(", Actions: ");
        if (actionList != null) {
            for (EventAction element : actionList) {
                sb.append((element).toString());
            }
        }
        else {
            sb.append("null");
        }

        return sb.toString();
    }

    /**
     * @return EventDeclaration as an attribute tree
     */
    public Attribute declarationToAttribute() { // NOPMD - better readability
        Attribute result = BAO.Attribute().newAttribute(declarationName);

        BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(EVENT_DECLARATION_ATTR_DESCRIPTION, declarationDescription));
        BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(EVENT_DECLARATION_ATTR_EVENT_NAME, eventName));
        BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute("active", active ? "true" : "false"));

        // Uses the getter rather than the field so an undefined level (-1) is replaced by the
        // event's default before it is written.
        BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute("declaration_level", Integer.toString(getDeclarationLevel())));

        // constraint parameters
        Event event = EventFactory.getInstance().getEventInstance(eventName);
        // The constraint types for the current declaration level decide which parameters are
        // written; a constraint parameter whose name is not among these types is silently dropped
        // from the tree. Throws if eventName is unknown to the factory, because event is then
        // null.
        EventParameter constraintParamTypes[] = event.getConstraintParameterTypes(declarationLevel);
        Attribute eventConstraintsAttr = BAO.Attribute().newAttribute(EVENT_DECLARATION_ATTR_CONSTRAINTS, CIS_SUBDIALOGUE);
        if (constraintParamTypes.length > 0) { // if declared
            for (int i = 0; i < constraintParamTypes.length; i++) {
                String paramName = constraintParamTypes[i].getName();
                EventParameter param = constraintParams.get(paramName);
                if (param != null) {
                    Attribute paramAttr = param.parameterToAttribute();
                    BAO.Attribute().appendChild(eventConstraintsAttr, paramAttr);
                }
            }
        } // if declared
        BAO.Attribute().appendChild(result, eventConstraintsAttr);

        // actions
        Attribute eventActionsAttr = BAO.Attribute().newAttribute(EVENT_DECLARATION_ATTR_ACTIONS, CIS_DYNDIALOGUE);
        // actionList must not be null here; an instance built with a null action list throws at
        // this point.
        if (actionList.size() > 0) {// if declared
            int i = 0;
            for (EventAction action : actionList) {
                Attribute itemAttr = BAO.Attribute().newAttribute("item-" + i);
                Attribute seqOrderAttr = BAO.Attribute().newAttribute("seq-order", Integer.toString(i));
                BAO.Attribute().appendChild(itemAttr, seqOrderAttr);
                Attribute actionRootAttr = action.actionToAttribute();
                // Only the children of the action's root attribute are moved under the item node,
                // so the action root's own name is not stored; on reload a fresh unnamed root is
                // built around "action_name" and "action_parameters".
                for (Iterator iter2 = BAO.Attribute().getChildIterator(actionRootAttr); iter2.hasNext();) {
                    Attribute child = (Attribute) iter2.next();
                    BAO.Attribute().appendChild(itemAttr, child);
                }
                BAO.Attribute().appendChild(eventActionsAttr, itemAttr);
                i++;
            }
        } // if declared
        BAO.Attribute().appendChild(result, eventActionsAttr);

        return result;
    }

    /**
     * @param attr tree with EventDeclaration as an attribute tree
     * @return EventDeclaration objects if valid, otherwise null
     */
    public static EventDeclaration declarationFromAttribute(Attribute attr) { // NOPMD - better readability
        EventDeclaration result = null;

        String declarationName = attr.getName();

        // A declaration tree lacking "description", "active" or "event_name" throws here, because
        // the child is dereferenced without a null check.
        Attribute declarationDescriptionAttr = BAO.Attribute().getChildByNameNoEx(attr, EVENT_DECLARATION_ATTR_DESCRIPTION);
        String declarationDescription = declarationDescriptionAttr.getValue();

        Attribute activeAttr = BAO.Attribute().getChildByNameNoEx(attr, "active");
        boolean active = BasicStringTool.isPositive(activeAttr.getValue());

        Attribute eventNameAttr = BAO.Attribute().getChildByNameNoEx(attr, EVENT_DECLARATION_ATTR_EVENT_NAME);
        String eventName = eventNameAttr.getValue();

        Event event = EventFactory.getInstance().getEventInstance(eventName);

        // An unknown event name yields null instead of a declaration.
        if (event != null) {
            // lesen der Event Declaration Ebene
            int declarationLevel = -1;
            Attribute declarationLevelAttr = BAO.Attribute().getChildByNameNoEx(attr, "declaration_level");
            if (declarationLevelAttr != null) {
                String declLevelValue = BAO.Attribute().getValue(declarationLevelAttr);
                declarationLevel = BasicStringTool.toInt(declLevelValue, declarationLevel);
            }
            // A level of -1 means either no "declaration_level" child or a value that could not be
            // parsed as an int; both fall back to the event's default level.
            if (declarationLevel == -1) {
                // declaration level wurde nicht aus DB gelesen oder nicht gefunden
                // dann Default Event Declaration Level verwenden
                declarationLevel = event.getDefaultDeclarationLevel();
            }

            // constraint parameters
            Map<String, EventParameter> constraintParams = new HashMap<String, EventParameter>();
            Attribute constraintsAttr = BAO.Attribute().getChildByNameNoEx(attr, EVENT_DECLARATION_ATTR_CONSTRAINTS);
            if (constraintsAttr != null) {
                // Iterates the parameter types the event declares for this level, not the stored
                // children, so stored parameters unknown to the event are ignored and every
                // declared one gets an entry.
                Map paramMap = EventParameterHelper.eventParameterArrayToMap(event.getConstraintParameterTypes(declarationLevel));
                for (Iterator iter = paramMap.entrySet().iterator(); iter.hasNext();) {
                    // iterate over all event parameters for this event
                    Map.Entry mapEntry = (Map.Entry) iter.next();
                    String paramName = (String) mapEntry.getKey();

                    // search for the name of this event parameter in the database entry
                    Attribute paramAttr = BAO.Attribute().getChildByNameNoEx(constraintsAttr, paramName);
                    String paramValue = null;
                    if (paramAttr != null) {
                        // parameter was found in database entry
                        paramValue = paramAttr.getValue();
                    }

                    EventParameter originalParam = (EventParameter) mapEntry.getValue();
                    EventParameter newParam = new EventParameter();
                    newParam.copyFrom(originalParam);

                    // Both a missing and an empty stored value fall back to the parameter's
                    // default; if that default is also null the value stays unset, leaving null
                    // instead of false.
                    if (paramValue == null || paramValue.length() == 0) {
                        // event parameter not or empty is in the database entry
                        // then we use the default value
                        paramValue = originalParam.getDefaultValue();
                    }

                    if (paramValue != null) {
                        // if a value is unknown then it will not set, this parameter are then null instead of false.
                        newParam.setValue(paramValue);
                    }

                    constraintParams.put(paramName, newParam);
                }
            }

            // actions
            List<EventAction> actionList = null;
            Attribute actionsAttr = BAO.Attribute().getChildByNameNoEx(attr, EVENT_DECLARATION_ATTR_ACTIONS);
            if (actionsAttr != null) {
                Iterator iter = BAO.Attribute().getChildIterator(actionsAttr);
                if (iter != null) {
                    // The array is sized by the number of item children, so every "seq-order"
                    // value must lie in 0 .. childrenCount-1; a larger or negative value throws,
                    // and a duplicate value overwrites an earlier action and leaves a null slot in
                    // the list.
                    int childrenCount = actionsAttr.childsSize();
                    EventAction sortedActions[] = new EventAction[childrenCount];
                    while (iter.hasNext()) {
                        Attribute itemAttr = (Attribute) iter.next();

                        // read the seq-order
                        Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
                        int index = BAO.Attribute().getIntValue(seqOrderAttr);

                        // work on a copy of the item tree
                        Attribute itemAttrCopy = (Attribute) DBReplicationVisitor.defaultReplicate(itemAttr);

                        Attribute actionNameAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_name");
                        Attribute actionParamsAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_parameters");

                        // construct the root-datastructure again
                        Attribute actionRootAttr = BAO.Attribute().newAttribute();
                        BAO.Attribute().appendChild(actionRootAttr, actionNameAttr);
                        BAO.Attribute().appendChild(actionRootAttr, actionParamsAttr);

                        EventAction action = EventAction.actionFromAttribute(actionRootAttr);

                        sortedActions[index] = action;
                    }

                    // The list is backed by the fixed-size array, which is then wrapped as
                    // unmodifiable below.
                    actionList = Arrays.asList(sortedActions);
                }
            }

            if (actionList == null) {
                // Event Declaration has no Actions
                actionList = new ArrayList(0);
            }

            // convert to unchangeable data structure
            constraintParams = Collections.unmodifiableMap(constraintParams);
            actionList = Collections.unmodifiableList(actionList);

            result = new EventDeclaration(eventName, constraintParams, actionList);
            result.setDeclarationName(declarationName);
            result.setDeclarationDescription(declarationDescription);
            result.setActive(active);
            result.setDeclarationLevel(declarationLevel);
        }

        return result;
    }

    public String getDeclarationDescription() {
        return declarationDescription;
    }

    public void setDeclarationDescription(String declarationDescription) {
        this.declarationDescription = declarationDescription;
    }

    public String getDeclarationName() {
        return declarationName;
    }

    public void setDeclarationName(String declarationName) {
        this.declarationName = declarationName;
    }

    /**
     * Compares the constraint parameters of this declaration with the constraint parameters of the right-declaration.
     * 
     * @param rightDeclaration - an instance of {@link EventDeclaration}
     * @return 'true' if constraint parameters are equal.
     */
    public boolean compareConstraintParameters(EventDeclaration rightDeclaration) {
        boolean result = true;

        Map rightParams = rightDeclaration.constraintParams;
        // Only keys of this declaration are checked, so extra parameters on the right side are
        // ignored. A key missing on the right throws a NullPointerException; a null value
        // equals only a null value.
        for (Iterator iter = constraintParams.keySet().iterator(); iter.hasNext();) {
            String paramName = (String) iter.next();
            EventParameter leftParam = constraintParams.get(paramName);
            EventParameter rightParam = (EventParameter) rightParams.get(paramName);

            String leftValue = leftParam.getValue();
            String rightValue = rightParam.getValue();

            // An empty parameter map gives true.
            result = leftValue == null ? rightValue == null : leftValue.equals(rightValue);
            if (!result) {
                break;
            }
        }

        return result;
    }

    /**
     * @return Retuns the status if this event declaration is active.
     */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getDeclarationLevel() {
        // Lazily resolves an undefined level to the event's default and caches it; it stays -1 if
        // the event name is unknown.
        if (declarationLevel == -1) {
            Event event = EventFactory.getInstance().getEventInstance(eventName);
            if (event != null) {
                declarationLevel = event.getDefaultDeclarationLevel();
            }
        }
        return declarationLevel;
    }

    public void setDeclarationLevel(int declarationLevel) {
        this.declarationLevel = declarationLevel;
    }

}
