/*
 * Shared keys for task handling: parameter names, the markers around script references, index
 * positions into a split script key, and reason codes.
 */
package de.elvotec.idea.task;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.25 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface TaskConstants {
    public static final String LICENSE_CHANGED = "rde.license.changed";
    public static final String PARAM_DONT_SET_ID = "rde.itask.dont-set-id";
    public static final String PARAM_DONT_SET_TODOS = "rde.itask.dont-set-todo";

    public static final String SCRIPT_PREFIX = "[SCRIPT[";
    public static final String SCRIPT_SUFFIX = "]]";
    /**
     * The lengths are fixed when the class loads: "[SCRIPT[" has 8 chars and "]]" has 2, which
     * lets callers cut a marked reference without recounting.
     */
    public static final int SCRIPT_PREFIX_LENGTH = SCRIPT_PREFIX.length();
    public static final int SCRIPT_SUFFIX_LENGTH = SCRIPT_SUFFIX.length();
    /**
     * Positions 0 to 3 of a script key hold project, group, script and reason, in that order.
     */
    public static final int SCRIPT_KEY_INDEX_PROJECT = 0;
    public static final int SCRIPT_KEY_INDEX_GROUP = 1;
    public static final int SCRIPT_KEY_INDEX_SCRIPT = 2;
    public static final int SCRIPT_KEY_INDEX_REASON = 3;
    public static final String REASON_SCRIPT_ITSELF_CHANGED = "SCR_SELF_CHANGED";
    public static final String REASON_SCRIPT_SELECTION_CHANGED = "SCR_SEL_CHANGED";
    public static final String REASON_EXTDYNRULES_CHANGED = "EXTDYNRULES_CHANGED";
    public static final String REASON_CLEAR_ONS = "CLEAR_ONS";
    public static final String REASON_CLEAR_RSC = "CLEAR_RSC";
    public static final String REASON_CLEAR_XSLENGINEPOOL = "CLEAR_XSLENGINEPOOL";
}
