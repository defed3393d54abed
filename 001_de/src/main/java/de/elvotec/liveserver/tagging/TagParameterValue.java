package de.elvotec.liveserver.tagging;

/**
 * Values of the parameters ({@link TagParameter}) of the tagging dynaments.
 */
public enum TagParameterValue {
    YES("yes"),
    NO("no"),
    COMPLETELY("completely"),
    ASC("asc"),
    DESC("desc"),
    TAG("tag"),
    TAG_NAME("tag-name"),
    ASSIGN_TAG_NAME("assign-tag-name"),
    ASSIGNMENT_TIME("assignment-time"),
    NO_TAG("notag"),
    /**
     * Matches the "" listed for SORTED_BY and SORTORDER. These strings must match TagParameter's
     * values letter for letter, since that check is case-sensitive.
     */
    EMPTY(""),
    MIXED("mixed"),
    ADD("add"),
    SET("set"),
    DELETE("delete"),
    DELETE_ALL("delete-all"),
    DELETE_TYPES("delete-types");

    private final String paramValue;

    TagParameterValue(String paramValue) {
        this.paramValue = paramValue;
    }

    /**
     * @return the value as written in the dynament
     */
    public String getParamValue() {
        return paramValue;
    }
}
