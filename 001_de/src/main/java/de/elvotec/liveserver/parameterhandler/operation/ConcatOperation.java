/*
 * Records concatenating a value onto a keyed parameter at an index and replays it through the
 * handler's concatParameter.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ConcatOperation extends AbstractOperation {
    private String value;

    public ConcatOperation(String key, String separator, String value, int index) {
        super(key, index);
        this.value = value;
    }

    public OperationType getType() {
        return OperationType.CONCAT;
    }

    /**
     * There is no toString override, so the value appears in neither text form.
     */
    public void execute(ParameterHandler handler) {
        handler.concatParameter(getKey(), value, getIndex());
    }

    public String getTypeName() {
        return "concat";
    }
}
