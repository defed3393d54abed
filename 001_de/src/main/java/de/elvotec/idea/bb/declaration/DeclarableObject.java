package de.elvotec.idea.bb.declaration;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventObject;
import de.elvotec.idea.bb.event.api.EventParameter;

import java.util.List;

/**
 * Interface for object classes that can be used as data sources in attribute declarations.
 *
 */
@RevisionInfo (revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public interface DeclarableObject extends EventObject
{

    /**
     * Returns the name of the object class.
     */
    String getObjectClassName();

    /**
     * Returns the standard parameter types of the object class.
     */
    EventParameter[] getStandardParameterTypes();

    /**
     * Returns a list of standard actions for the object class.
     */
    List<EventAction> getStandardActions();
}
