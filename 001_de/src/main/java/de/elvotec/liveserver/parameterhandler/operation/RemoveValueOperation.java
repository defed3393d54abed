/*
 * Records removing specific values from a keyed parameter and replays it through
 * removeParameterValue with the stored array.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RemoveValueOperation extends AbstractOperation {
    /**
     * The same value getType returns, available without an instance.
     */
    public static final OperationType TYPE = OperationType.REMOVEVALUE;

    private String[] values;

    public RemoveValueOperation(String key, String[] values) {
        super(key, 0);

        this.values = values;
    }

    public OperationType getType() {
        return OperationType.REMOVEVALUE;
    }

    public void execute(ParameterHandler handler) {
        handler.removeParameterValue(getKey(), values);
    }

    public String getTypeName() {
        return "removeValue";
    }

    @Override
    public String toString() {
        // Appends the values as rendered by BasicStringTool.arrayToString. There is no
        // toStringEncrypted override, so the encrypted form leaves them out.
        return super.toString() + ":" + BasicStringTool.arrayToString(this.values);
    }
}
