package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * Defines the inheriting job class to be started at onUserAuthenticate event<br>
 * <br>
 * The event parameter 'lsrep_groups' defines the user groups the event applies to
 *
 * @see UserEvent
 */
public class OnUserAuthenticateEvent extends UserEvent {

    public void init() {
        super.init();
        // Stored in the field inherited from UserEvent, replacing whatever the superclass init
        // set.
        this.constraintParameterTypes = initConstraintParameterTypes();
    }

    private EventParameter[] initConstraintParameterTypes() {

        // Fixed order: the group selection first, then the external user flag.
        EventParameter[] result = new EventParameter[2];

        EventParameter param;

        // user groups constraint, default value '---'
        param = new EventParameter(
                "UserEventParam-lsrep_groups",
                "---",
                "---");
        param.setSelectUserGroupsButton();
        result[0] = param;

        param = new EventParameter(
                "UserEventParam-applyForExternalUsers",
                false,
                false);
        result[1] = param;

        return result;

    }

    public Map getParameterMapForMethodAction(EventContext eventCtx) {
        Map result = super.getParameterMapForMethodAction(eventCtx);
        // Removed so the method action gets the base user-event map without the user object.
        result.remove("user");
        return result;
    }

}
