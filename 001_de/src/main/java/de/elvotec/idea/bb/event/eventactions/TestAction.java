/*
 * Defines an event action with four configurable parameters that does no work: process returns
 * null and enabledForEvent returns false for any event name. The parameter array is built once per
 * instance during construction and handed out unchanged by getEventActionParameter. The action
 * also reports a fixed display name, resource key and declaration level 0.
 */
package de.elvotec.idea.bb.event.eventactions;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.model.EventActionResult;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A test event action.
 *
 */
@RevisionInfo(revision = "$Revision: 1.5 $",
              name = "$Name: 11.0.0.329_201201102318 $")
public class TestAction extends EventAction {
    private static final long serialVersionUID = 5725515606518630562L;
    /**
     * Initialized per instance during construction. Callers receive this same array, so changing
     * its elements changes what later calls return.
     */
    private EventParameter[] actionParams = initActionParameter();
    private static final String ACTION_NAME_RESOURCE_KEY = "optTestAction";
    /**
     * Raw set filled once in the static initializer with a single event class name.
     */
    private static final Set enabledEvents;

    static {
        HashSet set = new HashSet();
        set.add("de.elvotec.idea.bb.event.TestEvent");
        enabledEvents = set;
    }

    /** {@inheritDoc} */
    public EventParameter[] getEventActionParameter() {
        return actionParams;
    }

    /** {@inheritDoc} */
    public EventActionResult process(EventContext eventCtx) {
        return null;
    }

    /** {@inheritDoc} */
    public String getActionName() {
        return "TestAction";
    }

    /**
     * The returned array keeps insertion order, parameter 1 to 4. The first three use the
     * three-argument constructor (name, type, default). The fourth uses the select form, with type
     * 4 and default "HTML".
     */
    private EventParameter[] initActionParameter() {
        // init the event parameters
        List paramList = new LinkedList();

        // define the parameter -- first parameter is the name, second the type
        // and third the default value
        EventParameter param = new EventParameter("test-parameter1", "", "default 1");
        paramList.add(param);

        param = new EventParameter("test-parameter2", "", "default 2");
        paramList.add(param);

        param = new EventParameter("test-parameter3", "", "");
        paramList.add(param);

        // select parameter with predefined choices
        param = new EventParameter("test-parameter4", 4, "", "HTML");

        // Each pair is a stored value followed by a label resource key; the default "HTML" matches
        // the first pair's value.
        String[][] selectValues = { { "HTML", "optHTML" }, { "XML", "optXSL" }, { "XSL", "optXSL" } };
        param.setSelectValues(selectValues);
        paramList.add(param);

        // build the array from the list

        return (EventParameter[])paramList.toArray(new EventParameter[paramList.size()]);
    }

    /** {@inheritDoc} */
    public String getActionNameResourceKey() {
        return ACTION_NAME_RESOURCE_KEY;
    }

    /** {@inheritDoc} */
    public boolean enabledForEvent(String eventName) {
        // Returns false whatever eventName is passed.
        return false;
    }

    /** {@inheritDoc} */
    public int getDeclarationLevel() {
        return 0;
    }
}
