/*
 * Records removing a whole attribute by key and replays it through the handler's removeAttribute,
 * with the index fixed at 0.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RemoveAttributeOperation extends AbstractOperation {

    public RemoveAttributeOperation(String key) {
        super(key, 0);
    }

    /**
     * REMOVEATTRIBUTE is separate from REMOVE, which goes through removeParameter instead of
     * removeAttribute.
     */
    public OperationType getType() {
        return OperationType.REMOVEATTRIBUTE;
    }

    public void execute(ParameterHandler handler) {
        handler.removeAttribute(getKey());
    }

    public String getTypeName() {
        return "removeAttribute";
    }
}
