/*
 * Records switching one of three flags on a keyed parameter and replays it by dispatching on the
 * flag code to the matching handler setter.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SetFlagOperation extends AbstractOperation {
    /**
     * These are the flag codes execute accepts; for any other code, execute does nothing.
     */
    public static final int READONLY_FLAG = 1;
    public static final int PASSWORD_FLAG = 2;
    public static final int PERSISTENT_FLAG = 3;

    private int flag;
    private boolean value;

    public SetFlagOperation(String key, int flag, boolean value) {
        // The index is fixed at -1, and execute never reads it.
        super(key, -1);

        this.flag = flag;
        this.value = value;
    }

    public OperationType getType() {
        return OperationType.SETFLAG;
    }

    public String getTypeName() {
        // Unlike the other operations, the type name embeds the flag and the value, e.g. flag 2
        // set to true gives "setFlag:2:true".
        return "setFlag:" + flag + ":" + value;
    }

    public void execute(ParameterHandler handler) {
        switch (this.flag) {
            case READONLY_FLAG:
                handler.setReadOnlyFlag(getKey(), value);
                break;
            case PASSWORD_FLAG:
                handler.setPasswordFlag(getKey(), value);
                break;
            case PERSISTENT_FLAG:
                handler.setPersistentFlag(getKey(), value);
                break;
        }
    }

    public String toString() {
        return super.toString() + ":" + flag + ":" + value;
    }
}
