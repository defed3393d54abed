package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;

/**
 * This interface provides an Accessor to be used as Parameter for a connector service.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ConnectorParam {

    /**
     * Returns the editability of the current request param.
     *
     * @return <code>true</code> if the parameter is editable <code>false</code> otherwise
     */
    boolean isEditable();

}
