/*
 * Contract for a replayable change to a parameter handler. It exposes a type, a display name, the
 * target key, a creation time, execution against a handler, and a text form for encrypted output.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.operation.OperationConstants.OperationType;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface Operation {
    OperationType getType();

    String getTypeName();

    String getKey();

    long getTimestamp();

    void execute(ParameterHandler handler);

    String toStringEncrypted();
}
