package de.elvotec.idea.bb.operations;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface PipeOperationConstants
{
    /**
     * Prefix for stored Properties of Pipeoperations.
     */
    public static final String  PIPE_OP_LABEL_PREFIX               = "pipeop-";

    /**
     * Prefix for stored Properties of Pipeoperations.
     */
    public static final String  OPCLASS_LABEL_PREFIX               = "opclass-";

    /**
     * Container for PipeOperation-Parameter Attributes.
     */
    public static final String  PIPE_OP_ATTR_PARAMETERS            = "parms";

    /**
     * Container for PipeOperation-Message Attributes.
     */
    public static final String  PIPE_OP_ATTR_MESSAGES              = "msg";


    /**
     * Classname of the representional Pipeoperation-Class.
     */
    public static final String  OPCLASS_LABEL_CLASSNAME            = "opclass-class-name";

    /**
     * Path of the representional Pipeoperation-Class.
     */
    public static final String  OPCLASS_LABEL_CLASSPATH            = "opclass-class-path";

    /**
     * Key of the PipeOperation messages.
     */
    public static final String  PIPE_OPERATION_MESSAGES            = "pipe-op-messages";

    public static final String  RULE_FINISHED_WITH_ERRORS_MSG   = "Rule finished with error messages.";
    public static final String  RULE_FINISHED_WITH_WARNINGS_MSG = "Rule finished with warning messages.";
    public static final String  RULE_FINISHED_WITH_INFOS_MSG    = "Rule finished with info messages.";

    /**
     * Index of the messages Tab in a single PipeOperation Panel.
     */
    public static final int     TAB_MESSAGES                       = 1;

    public static final String SESSION_SELECTED_OBJECT = "de.elvotec.idea.bb.operations.selected.object";
}
