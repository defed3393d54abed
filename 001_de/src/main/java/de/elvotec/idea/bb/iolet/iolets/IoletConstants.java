package de.elvotec.idea.bb.iolet.iolets;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IoletConstants
{
    /** Key name to access the return type of the Iolet within the Iolet context. */
    public static final String RETURN_TYPE = "returntype";

    /** Constant for return type DynaMent errorcode. */
    public static final int RETURN_TYPE_DYNAMENT_ERRORCODE = 1;
    /** Constant for return type infostring. */
    public static final int RETURN_TYPE_INFOSTRING = 2;
    /** Constant for return type message. */
    public static final int RETURN_TYPE_MESSAGE = 3;
    /** Constant for return type boolean. */
    public static final int RETURN_TYPE_BOOLEAN = 4;
    /** Constant for return type String with values "true" and "false" */
    public static final int RETURN_TYPE_STRING_TRUEFALSE = 5;
    
}
