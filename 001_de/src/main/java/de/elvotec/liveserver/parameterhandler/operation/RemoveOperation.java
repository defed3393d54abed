/*
 * Records removing a parameter, either one indexed value or the whole parameter, and replays it on
 * a handler.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RemoveOperation extends AbstractOperation {

    public RemoveOperation(String key, int index) {
        super(key, index);
    }

    public RemoveOperation(String key) {
        // Without an index, -1 selects removal of the whole parameter.
        super(key, -1);
    }

    public OperationType getType() {
        return OperationType.REMOVE;
    }

    public void execute(ParameterHandler handler) {
        // An index of 0 or more removes only that position, e.g. index 2 calls
        // removeParameter(key, 2). An index of -1 or lower falls back to the call without an
        // index.
        if (getIndex() > -1) {
            handler.removeParameter(getKey(), getIndex());
        } else {
            handler.removeParameter(getKey());
        }
    }

    public String getTypeName() {
        return "remove";
    }
}
