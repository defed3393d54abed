/*
 * Records adding a step to a keyed parameter's value at an index and replays it through
 * increaseParameter.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IncreaseOperation extends AbstractOperation {
    private int step;

    public IncreaseOperation(String key, int step, int index) {
        super(key, index);
        this.step = step;
    }

    public int getStep() {
        return step;
    }

    /**
     * Merges another increase into this one by summing the steps, so steps 2 and 3 become a single
     * step of 5. The other operation's key and index are not compared.
     */
    public void increase(IncreaseOperation operation) {
        step += operation.getStep();
    }

    public OperationType getType() {
        return OperationType.INCREASE;
    }

    public void execute(ParameterHandler handler) {
        handler.increaseParameter(getKey(), step, getIndex());
    }

    public String toString() {
        return super.toString() + ":" + step;
    }

    public String getTypeName() {
        return "increase";
    }
}
