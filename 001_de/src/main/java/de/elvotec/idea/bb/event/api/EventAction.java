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
	 * Builds an action from its stored form: the child "action_name" holds the class name of the
	 * action, the children of "action_parameters" the parameter values by parameter name.
	 *
	 * @return the action, null if the attribute names no action class
	 */
	public static EventAction actionFromAttribute(Attribute actionRootAttr) {
		Attribute nameAttr = BAO.Attribute().getChildByNameNoEx(actionRootAttr, "action_name");
		if (nameAttr == null || nameAttr.getValue() == null || nameAttr.getValue().length() == 0) {
			return null;
		}
		EventAction action;
		try {
			action = Class.forName(nameAttr.getValue().trim()).asSubclass(EventAction.class)
					.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalArgumentException("no event action class: " + nameAttr.getValue(), e);
		}
		Attribute paramsAttr = BAO.Attribute().getChildByNameNoEx(actionRootAttr, "action_parameters");
		EventParameter[] params = action.getEventActionParameter();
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

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == getClass()
				&& String.valueOf(getActionName()).equals(String.valueOf(((EventAction) obj).getActionName()));
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
}
