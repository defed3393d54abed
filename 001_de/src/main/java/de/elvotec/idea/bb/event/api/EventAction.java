package de.elvotec.idea.bb.event.api;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.event.model.EventActionResult;

import java.io.Serializable;

/**
 * An action run when an event is fired.
 */
public abstract class EventAction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * @return the parameters of the action with their current values
	 */
	public abstract EventParameter[] getEventActionParameter();

	/**
	 * Runs the action; errors are noted in the context.
	 */
	public abstract EventActionResult process(EventContext eventCtx);

	/**
	 * @return the name of the action
	 */
	public abstract String getActionName();

	/**
	 * Prepares the action for another run with the context; nothing to prepare by default.
	 */
	public void reInitEventContext(EventContext eventCtx) {
	}

	/**
	 * Builds an action from its stored form: the child "action_name" holds the action name (see
	 * {@link EventActionFactory}), the children of "action_parameters" the parameter values by
	 * parameter name.
	 *
	 * @return the action, null if no action name is stored
	 */
	public static EventAction actionFromAttribute(Attribute actionRootAttr) {
		// A missing, valueless or empty action_name means no action; the caller gets null instead
		// of an exception.
		Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(actionRootAttr, "action_name");
		if (nameAttr == null || nameAttr.getValue() == null || nameAttr.getValue().length() == 0) {
			return null;
		}
		// An unknown name throws IllegalArgumentException from the factory;
		// declarationFromAttribute catches it and leaves the action out.
		EventAction action = EventActionFactory.getInstance().createEventAction(nameAttr.getValue());
		Attribute paramsAttr = BAO.Attribute().getChildByNameNoEx(actionRootAttr, "action_parameters");
		EventParameter[] params = action.getEventActionParameter();
		// Only the parameters the action declares are read; stored values under other names are
		// ignored, and parameters without a stored value keep their defaults.
		if (paramsAttr != null && params != null) {
			for (EventParameter param : params) {
				Attribute valueAttr = BAO.Attribute().getChildByNameNoEx(paramsAttr, param.getName());
				if (valueAttr != null) {
					param.setValue(valueAttr.getValue());
				}
			}
		}
		return action;
	}

	/**
	 * @return the stored form of the action: a root attribute with the children "action_name"
	 *         and "action_parameters" (the parameter values by parameter name)
	 */
	public Attribute actionToAttribute() {
		// The root stays unnamed; EventDeclaration copies only its children into an item.
		Attribute result = BAO.Attribute().newAttribute();
		BAO.Attribute().appendChild(result, BAO.Attribute().newAttribute("action_name", getActionName()));
		Attribute paramsAttr = BAO.Attribute().newAttribute("action_parameters", "cis-subdialogue");
		EventParameter[] params = getEventActionParameter();
		if (params != null) {
			for (EventParameter param : params) {
				if (param != null) {
					BAO.Attribute().appendChild(paramsAttr, param.parameterToAttribute());
				}
			}
		}
		BAO.Attribute().appendChild(result, paramsAttr);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// String.valueOf makes two actions of one class with null names equal.
		return obj != null && obj.getClass() == getClass()
				&& String.valueOf(getActionName()).equals(String.valueOf(((EventAction) obj).getActionName()));
	}

	@Override
	public int hashCode() {
		// Hashing by class alone keeps hashCode consistent with equals, since equal actions always
		// share their class.
		return getClass().hashCode();
	}
}
