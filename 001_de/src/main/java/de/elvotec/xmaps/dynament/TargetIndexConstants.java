package de.elvotec.xmaps.dynament;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for target dynaments.
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetIndexConstants {

    /** Parameter name for the attribute type. */
    public static final String PARAM_ATTR_TYPE = "attrType";
}
