/*
 * Constants for the event declaration dialogue. EVENTS_PARAMS and EVENTS_ACTION_NAME describe its
 * fields as rows of seven strings, with null in the positions a row does not use.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventConstants;

@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public interface RdeEventConstants extends EventConstants {
    String[] SYTEM_DECLARATION_SUBDOMAINS = new String[]{"__dialog__"};
    String EVENTS_PARAMS_NAME = "EVENTS_PARAMS";
    /**
     * The event_actions row refers to event_action_names in its sixth position; the other rows
     * leave that position null.
     */
    String[][] EVENTS_PARAMS = new String[][]{{"description", null, "cis-textbox", "display-ever", null, null, "events-tab-action"}, {"active", null, "cis-checkbox", "display-ever", null, null, "events-tab-action"}, {null, null, "cis-group", null, null, null, "events-tab-action"}, {"event_name", null, "cis-text", "display-readonly", null, null, "events-tab-action"}, {"declaration_constraints", null, "cis-subdialogue", "display-ever", null, null, "#events-tab-action"}, {"event_actions", null, "cis-dyndialogue", "display-ever", null, "event_action_names", "#1events-tab-action"}};
    String[][] EVENTS_ACTION_NAME = new String[][]{{"action_name", null, "cis-dyn-selectbox_event", "display-ever", null, null, "events-tab-action"}, {"action_parameters", null, "cis-subdialogue", "display-ever", null, null, "events-tab-action"}};
}
