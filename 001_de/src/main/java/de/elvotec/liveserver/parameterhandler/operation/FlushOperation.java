/*
 * Marker operation under the fixed key "flush" that carries a validity flag. Executing it changes
 * nothing on the handler.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FlushOperation extends AbstractOperation {
    public static final String KEY = "flush";
    /**
     * Exposed only through isValid; execute ignores it.
     */
    private boolean valid;

    public FlushOperation(boolean valid) {
        super(KEY, 0);
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public OperationType getType() {
        return OperationType.FLUSH;
    }

    public String getTypeName() {
        return "flush";
    }

    public void execute(ParameterHandler handler) {
    }
}
