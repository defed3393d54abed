/*
 * Records adding a value to a keyed parameter and replays it on a handler through addParameter,
 * passing along the duplicate flag and the index.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AddOperation extends AbstractOperation {
    private String value;
    private boolean allowDuplicateValues;

    public AddOperation(String key, String value) {
        // The short form forbids duplicates and passes Integer.MIN_VALUE as the index. How that
        // index is read is left to the handler's addParameter.
        this(key, value, false, Integer.MIN_VALUE);
    }

    public AddOperation(String key, String value, boolean allowDuplicateValues, int index) {
        super(key, index);
        this.value = value;
        this.allowDuplicateValues = allowDuplicateValues;
    }

    public OperationType getType() {
        return OperationType.ADD;
    }

    public void execute(ParameterHandler handler) {
        handler.addParameter(getKey(), value, this.allowDuplicateValues, getIndex());
    }

    public String toString() {
        return super.toString() + ":" + value;
    }

    /**
     * Masks the value with asterisks so the encrypted form never shows it, while toString shows it
     * in clear.
     */
    public String toStringEncrypted() {
        return super.toStringEncrypted() + ":*****";
    }

    public String getTypeName() {
        return "add";
    }
}
