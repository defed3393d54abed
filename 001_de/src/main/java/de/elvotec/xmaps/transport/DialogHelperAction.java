package de.elvotec.xmaps.transport;

import de.elvotec.common.revision.RevisionInfo;

/**
 * One action run by a dialog helper; its result type is left to the implementation.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface DialogHelperAction {

    /**
     * The core of an action.
     *
     * @return the result
     */
    public Object execute();

}
