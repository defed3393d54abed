/*
 * Declares a test event with four constraint parameters whose constraint check fails for every
 * context. init fills the array that is returned for every declaration level. The lookup strategy
 * is null and both level counts are zero.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.Event;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventParameter;
import de.elvotec.idea.bb.event.LookupStrategy;

import java.util.Map;
import java.util.Set;

@RevisionInfo(revision = "$Revision: 1.9 $", name = "$Name: 11.0.0.329_201201102318 $")
/**
 * TestEvent class to declare the event  'TestEvent'
 */
public class TestEvent extends Event {

    private EventParameter constraintParams[];

    public void init() {
        super.init();
        initConstraintParameterTypes();
    }

    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return this.constraintParams;
    }

    /**
     * Returning false regardless of the arguments means no declaration of this event is reported
     * as matching.
     */
    protected boolean checkConstraintParameters(Map constraintParams, EventContext context, Set excludedParams, int declarationLevel) {
        // never valid (test)
        return false;
    }

    protected void initConstraintParameterTypes() {
        this.constraintParams = new EventParameter[4];
        this.constraintParams[0] = new EventParameter("event-parameter1", "", "Default 1");
        this.constraintParams[1] = new EventParameter("event-parameter2", "", "Default 2");
        // The third and fourth parameters have a null default, unlike the first two.
        this.constraintParams[2] = new EventParameter("event-parameter3", "", null);
        this.constraintParams[3] = new EventParameter("event-parameter4", "", null);
    }

    protected LookupStrategy getLookupStrategy()
    { return null; }

    protected int getDeclarationLevels()
    { return 0; }

    public int getDefaultDeclarationLevel()
    { return 0; }

}
