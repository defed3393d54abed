/*
 * Holds the enum of operation kinds; the operation classes return one of these from getType.
 */
package de.elvotec.liveserver.parameterhandler.operation;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class OperationConstants {

    public static enum OperationType {
        SET, ADD, REMOVE, REMOVEVALUE, REMOVEATTRIBUTE, INCREASE, CONCAT, SETFLAG, DIV, FLUSH
    }


}
