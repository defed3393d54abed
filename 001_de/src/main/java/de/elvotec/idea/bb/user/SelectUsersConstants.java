/*
 * Names the request parameters and session keys used by the user selection form, covering role,
 * login, group, name and redundant attribute filters.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SelectUsersConstants {
    public static final String PARAM_FORM = "txForm";
    public static final String SESSION_LAST_TAB_NO = "seluser.last.tab.no";
    public static final String SESSION_QUERY = "seluser.query";
    public static final String PARAM_ROLE_SEL = "txSelectRole";
    public static final String PARAM_ROLE = "txRole";
    public static final String PARAM_LOGIN = "txLogin";
    public static final String PARAM_GROUP_PATH = "txGroupPath";
    public static final String PARAM_GROUP_GUID = "txGroupGuid";
    public static final String PARAM_NAME = "txName";

    public static final String PARAM_REDUNDANT_DB_STRUCTURE = "txRedundantDbStructure";
    /**
     * A name that starts with the op prefix also starts with this prefix, so the op prefix has to
     * be tested first to tell the two apart.
     */
    public static final String REDUNDANT_ATTR_PARAM_PREFIX = "txRedundantAttr-";
    public static final String REDUNDANT_ATTR_PARAM_OP_PREFIX = "txRedundantAttr-op-";
}
