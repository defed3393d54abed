package de.elvotec.idea.bb.event.api;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * An event declaration: the name of an event, the constraint parameters a fired event must match
 * and the actions run then. Declarations are stored as attribute trees (system, project, content
 * group, content, import task or dialog wide) and used read only at runtime.
 */
public class EventDeclaration implements Serializable {

	/**
	 * A declaration together with the level it was found at (1 system, 2 project, 4 content group,
	 * 32 import task, 64 import definition) and an optional extra string, e.g. the group path.
	 */
	public static class ListEntry {

		private final EventDeclaration eventDecl;
		private final int eventDeclLevel;
		private final String additionalString;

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

		/**
		 * @return additional information or null
		 */
		public String getAdditionalString() {
			return additionalString;
		}
	}

	private static final long serialVersionUID = 1L;

	private static final Logger eventLogger = LoggerFactory.getLogger(LoggerConstants.EVENT);

	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_ACTIVE = "active";
	private static final String ATTR_EVENT_NAME = "event_name";
	private static final String ATTR_DECLARATION_LEVEL = "declaration_level";
	private static final String ATTR_CONSTRAINTS = "declaration_constraints";
	private static final String ATTR_ACTIONS = "event_actions";
	/**
	 * "seq-order" holds the position of an item; reading sorts by it, not by the item name.
	 */
	private static final String ATTR_SEQ_ORDER = "seq-order";

	// types of the stored sub trees; inner cis attribute types begin with "cis-"
	private static final String CIS_SUBDIALOGUE = "cis-subdialogue";
	private static final String CIS_DYNDIALOGUE = "cis-dyndialogue";

	/**
	 * Declarations read from a tree get an empty description instead of null; setters may still
	 * pass null.
	 */
	private String declarationName = "";
	private String declarationDescription = "";

	private final String eventName;
	/**
	 * Both may be null when passed to the constructor, and every method here checks for that;
	 * declarations read from a tree hold unmodifiable collections instead.
	 */
	private final Map<String, EventParameter> constraintParams;
	private final List<EventAction> actionList;

	private boolean active;

	/** -1 while not defined */
	private int declarationLevel = -1;

	/**
	 * The collections are kept, not copied, so later changes by the caller show through.
	 */
	public EventDeclaration(String eventName, Map<String, EventParameter> constraintParams, List<EventAction> actionList) {
		this.eventName = eventName;
		this.constraintParams = constraintParams;
		this.actionList = actionList;
	}

	public String getEventName() {
		return eventName;
	}

	public Map<String, EventParameter> getConstraintParams() {
		return constraintParams;
	}

	public List<EventAction> getActionList() {
		return actionList;
	}

	public String getDeclarationName() {
		return declarationName;
	}

	public void setDeclarationName(String declarationName) {
		this.declarationName = declarationName;
	}

	public String getDeclarationDescription() {
		return declarationDescription;
	}

	public void setDeclarationDescription(String declarationDescription) {
		this.declarationDescription = declarationDescription;
	}

	/**
	 * @return whether this declaration is active
	 */
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * @return the declaration level, -1 if it is not defined
	 */
	public int getDeclarationLevel() {
		return declarationLevel;
	}

	public void setDeclarationLevel(int declarationLevel) {
		this.declarationLevel = declarationLevel;
	}

	/**
	 * Compares the constraint parameters of this declaration with those of the other declaration.
	 * Only the parameters of this declaration are checked; a parameter missing on the other side
	 * counts as different.
	 *
	 * @return true if the values of all constraint parameters are equal
	 */
	public boolean compareConstraintParameters(EventDeclaration rightDeclaration) {
		// With no constraint parameters of its own, a declaration matches any other.
		boolean result = true;
		if (constraintParams != null) {
			// rightDeclaration must not be null when this declaration has constraint parameters.
			Map<String, EventParameter> rightParams = rightDeclaration.constraintParams;
			for (Map.Entry<String, EventParameter> entry : constraintParams.entrySet()) {
				EventParameter rightParam = rightParams != null ? rightParams.get(entry.getKey()) : null;
				// The check is one-sided: {a=1} against {a=1, b=2} gives true, the reverse false.
				// Objects.equals treats two null values as equal; each own parameter must be
				// non-null.
				result = rightParam != null && Objects.equals(entry.getValue().getValue(), rightParam.getValue());
				if (!result) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * @return the declaration as an attribute tree named like the declaration
	 */
	public Attribute declarationToAttribute() {
		Attribute result = BAO.Attribute().newAttribute(declarationName);

		BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(ATTR_DESCRIPTION, declarationDescription));
		BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(ATTR_EVENT_NAME, eventName));
		BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(ATTR_ACTIVE, active ? "true" : "false"));
		// Level -1 stays unwritten; declarationFromAttribute reads a missing level with the
		// default -1, so the value survives the round trip.
		if (declarationLevel != -1) {
			BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute(ATTR_DECLARATION_LEVEL, Integer.toString(declarationLevel)));
		}

		// constraint parameters
		Attribute constraintsAttr = BAO.Attribute().newAttribute(ATTR_CONSTRAINTS, CIS_SUBDIALOGUE);
		if (constraintParams != null) {
			// Parameters are written in the iteration order of the map; null entries are skipped.
			for (EventParameter param : constraintParams.values()) {
				if (param != null) {
					BAO.Attribute().appendChild(constraintsAttr, param.parameterToAttribute());
				}
			}
		}
		BAO.Attribute().appendChild(result, constraintsAttr);

		// actions, one item per action with its position in "seq-order"
		Attribute actionsAttr = BAO.Attribute().newAttribute(ATTR_ACTIONS, CIS_DYNDIALOGUE);
		if (actionList != null) {
			int i = 0;
			// A null action in the list throws NullPointerException here.
			for (EventAction action : actionList) {
				// Item i carries seq-order i, so the stored order is the list order.
				Attribute itemAttr = BAO.Attribute().newAttribute("item-" + i);
				BAO.Attribute().appendChild(itemAttr, BAO.Attribute().newAttribute(ATTR_SEQ_ORDER, Integer.toString(i)));
				// only the children of the action root are stored below the item
				Attribute actionRootAttr = action.actionToAttribute();
				for (Attribute child : BAO.Attribute().getChildIterator(actionRootAttr)) {
					BAO.Attribute().appendChild(itemAttr, child);
				}
				BAO.Attribute().appendChild(actionsAttr, itemAttr);
				i++;
			}
		}
		BAO.Attribute().appendChild(result, actionsAttr);

		return result;
	}

	/**
	 * Builds a declaration from its attribute tree (see {@link #declarationToAttribute()}).
	 * Constraint parameters and actions are kept in unmodifiable collections.
	 *
	 * @return the declaration, null if the tree names no event
	 */
	public static EventDeclaration declarationFromAttribute(Attribute attr) {
		String eventName = BAO.Attribute().getChildValueNoEx(attr, ATTR_EVENT_NAME);
		// Without an event name the tree is no declaration and null is returned, even if actions
		// are stored.
		if (eventName == null || eventName.length() == 0) {
			return null;
		}
		String description = BAO.Attribute().getChildValueNoEx(attr, ATTR_DESCRIPTION);
		boolean active = BasicStringTool.isPositive(BAO.Attribute().getChildValueNoEx(attr, ATTR_ACTIVE));
		int declarationLevel = BasicStringTool.toInt(BAO.Attribute().getChildValueNoEx(attr, ATTR_DECLARATION_LEVEL), -1);

		// constraint parameters: name and value of each child
		Map<String, EventParameter> constraintParams = new LinkedHashMap<String, EventParameter>();
		Attribute constraintsAttr = BAO.Attribute().getChildByNameNoEx(attr, ATTR_CONSTRAINTS);
		if (constraintsAttr != null) {
			for (Attribute paramAttr : BAO.Attribute().getChildIterator(constraintsAttr)) {
				String paramName = paramAttr.getName();
				constraintParams.put(paramName, new EventParameter(paramName, paramAttr.getValue(), null));
			}
		}

		// actions, ordered by "seq-order"
		List<EventAction> actionList = new ArrayList<EventAction>();
		Attribute actionsAttr = BAO.Attribute().getChildByNameNoEx(attr, ATTR_ACTIONS);
		if (actionsAttr != null) {
			// One slot per item; seq-order must lie in 0 to size-1, and an item out of range is
			// dropped. A repeated seq-order lets the later item replace the earlier. Example:
			// seq-order 1, 0, 0 gives slots [third, first, empty], so the second item is lost.
			EventAction[] sortedActions = new EventAction[actionsAttr.childsSize()];
			for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(actionsAttr); iter.hasNext();) {
				Attribute itemAttr = iter.next();
				int index = BAO.Attribute().getIntValue(BAO.Attribute().getChildByNameNoEx(itemAttr, ATTR_SEQ_ORDER));

				// work on a copy of the item tree
				Attribute itemAttrCopy = DBReplicationVisitor.defaultReplicate(itemAttr);
				Attribute actionNameAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_name");
				Attribute actionParamsAttr = BAO.Attribute().getChildByNameNoEx(itemAttrCopy, "action_parameters");

				Attribute actionRootAttr = BAO.Attribute().newAttribute();
				if (actionNameAttr != null) {
					BAO.Attribute().appendChild(actionRootAttr, actionNameAttr);
				}
				if (actionParamsAttr != null) {
					BAO.Attribute().appendChild(actionRootAttr, actionParamsAttr);
				}
				EventAction action;
				try {
					action = EventAction.actionFromAttribute(actionRootAttr);
				} catch (IllegalArgumentException e) {
					// an action whose class is not available is left out of the declaration
					eventLogger.warn("event action not available, declaration={}", e, attr.getName());
					// The failing item still claims its slot; the null is skipped when the list is
					// built.
					action = null;
				}
				if (index >= 0 && index < sortedActions.length) {
					sortedActions[index] = action;
				}
			}
			// Empty slots, from gaps, dropped items or null actions, are skipped, so the list
			// holds no nulls.
			for (EventAction action : Arrays.asList(sortedActions)) {
				if (action != null) {
					actionList.add(action);
				}
			}
		}

		// Callers that add to or remove from these collections get UnsupportedOperationException.
		EventDeclaration result = new EventDeclaration(eventName, Collections.unmodifiableMap(constraintParams), Collections.unmodifiableList(actionList));
		result.setDeclarationName(attr.getName());
		result.setDeclarationDescription(description != null ? description : "");
		result.setActive(active);
		result.setDeclarationLevel(declarationLevel);
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EventName: ").append(eventName);
		sb.append(", ConstraintParameter (name/value): ").append(constraintParams);
		sb.append(", Actions: ").append(actionList);
		return sb.toString();
	}
}
