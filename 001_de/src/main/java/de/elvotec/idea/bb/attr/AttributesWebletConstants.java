/*
 * Collects the string keys of the attribute weblet: a user key, plus keys formed by appending a
 * suffix to one prefix. These cover edited attributes, return URLs, change flags, value lists, the
 * current attribute and the import/export settings.
 */
package de.elvotec.idea.bb.attr;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class AttributesWebletConstants {

    // Attribute weblet
    public static final String SESSION_USER = "idea.user.user";
    /**
     * Every key below is this prefix plus a suffix, e.g. SESSION_CHANGED is "idea.attr.changed",
     * so altering the prefix renames all of them.
     */
    public static final String PREFIX = "idea.attr.";
    public static final String SESSION_ATTRIBUTES = PREFIX + "attributes";
    public static final String SESSION_CANCELURL = PREFIX + "cancelurl";
    public static final String SESSION_CONFIRMURL = PREFIX + "confirmurl";
    public static final String SESSION_CHANGED = PREFIX + "changed";
    public static final String SESSION_VALUES_LIST = PREFIX + "values.list";
    public static final String SESSION_TEMP_VALUES_LIST = PREFIX + "temp.values.list";
    public static final String SESSION_CURRENT_ATTR = PREFIX + "current";
    public static final String SESSION_PARENT_PATH = PREFIX + "parent.path";
    public static final String SESSION_CHANGED_CONSTRAINTS = PREFIX + "changed_constraints";
    public static final String SESSION_REDUNDANT_DB_STRUCTURE_NAMES = PREFIX + "redundantDbStructureNames";
    /**
     * The imex keys share the "idea.attr.imex." stem, e.g. SESSION_IMEX_OWNER is
     * "idea.attr.imex.owner".
     */
    public static final String SESSION_IMEX_ENABLED = PREFIX + "imex.enabled";
    public static final String SESSION_IMEX_OWNER = PREFIX + "imex.owner";
    public static final String SESSION_IMEX_DESCRIPTION = PREFIX + "imex.description";
    public static final String SESSION_IMEX_IMPORT_HELPID = PREFIX + "imex.import.helpid";

}
