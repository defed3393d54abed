package de.elvotec.idea.bb.event.api;

/**
 * Creates event actions by their action name (the name an action gives in
 * {@link EventAction#getActionName()} and under which it is stored in "action_name").
 */
public final class EventActionFactory {

	/**
	 * Rows {action name, class name, resource key of the label}. For a name whose class is not
	 * available, createEventAction fails (event declarations then leave that action out).
	 */
	private static final String[][] EVENT_ACTION_MAPPING = new String[][] {
		{"PythonContentAction", "de.elvotec.idea.bb.event.eventactions.PythonContentAction", "optPythonContentAction"},
		{"ExecuteJavaMethodAction", "de.elvotec.idea.bb.event.eventactions.ExecuteJavaMethodAction", "optExecuteJavaMethodAction"},
		{"ParameterRuleAction", "de.elvotec.idea.bb.event.eventactions.ParameterRuleAction", "optParameterRuleAction"},
		{"ProcessDynamentAction", "de.elvotec.idea.bb.event.eventactions.ProcessDynamentAction", "optProcessDynamentAction"},
		{"PsCmsHrefContentAction", "de.elvotec.idea.bb.event.eventactions.PsCmsHrefContentAction", "optPsCmsHrefContentAction"},
		{"TestAction", "de.elvotec.idea.bb.event.eventactions.TestAction", "optTestAction"},
		{"DeclarationAction-CheckType", "de.elvotec.idea.bb.declaration.action.CheckTypeParamDeclAction", null},
		{"DeclarationAction-StandardActionAttrRead", "de.elvotec.idea.bb.declaration.action.StandardActionAttrDynaMentRead", null},
		{"DeclarationAction-StandardActionAttrWrite", "de.elvotec.idea.bb.declaration.action.StandardActionAttrDynaMentWrite", null}
	};

	private static final EventActionFactory INSTANCE = new EventActionFactory();

	private final ObjectMapFactory<EventAction> actionFactory = new ObjectMapFactory<EventAction>(EVENT_ACTION_MAPPING);

	private EventActionFactory() {
	}

	public static EventActionFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * @param actionName the action name; the class name of an action not in the mapping works too
	 * @return a new action with its default parameters, null if the name is empty
	 * @throws IllegalArgumentException if no action can be created for the name
	 */
	public EventAction createEventAction(String actionName) {
		// A blank name counts as no name.
		if (actionName == null || actionName.trim().length() == 0) {
			return null;
		}
		// Surrounding blanks are dropped, so " TestAction " finds the TestAction row.
		String name = actionName.trim();
		try {
			// The mapping is looked up first; only an unmapped name is taken as a class name.
			EventAction result = actionFactory.getObjectInstance(name);
			if (result == null) {
				// The class must extend EventAction and have an accessible no-argument
				// constructor, otherwise creation fails here.
				result = Class.forName(name).asSubclass(EventAction.class).getDeclaredConstructor().newInstance();
			}
			return result;
		} catch (ReflectiveOperationException | ClassCastException | IllegalStateException | LinkageError e) {
			throw new IllegalArgumentException("no event action: " + name, e);
		}
	}
}
