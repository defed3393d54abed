/*
 * Base event for loading content, reusing the default content constraints for every level, with
 * seven declaration levels and level 4 as the default.
 */
package de.elvotec.idea.bb.event.eventclasses;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventParameter;

/**
 * Base event for loading a content.
 */
@RevisionInfo(revision = "$Revision: 1.7 $", name = "$Name: 11.0.0.329_201201102318 $")
public class OnContentLoadEvent extends AbstractContentEvent {

    protected int getDeclarationLevels() {
        return 7;
    }

    public int getDefaultDeclarationLevel() {
        return 4;
    }


    public EventParameter[] getConstraintParameterTypes(int declarationLevel) {
        return getDefaultContentEventConstraintParameterTypes();
    }


 }
