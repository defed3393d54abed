package de.elvotec.liveserver.tagging;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The parameters (attributes and child elements) of the tagging dynaments: name, default value and,
 * where the parameter takes only some values, those values.
 */
public enum TagParameter {
    /**
     * Each constant takes the name used in the dynament, then the default (null for none), then,
     * if any, the only values allowed.
     */
    CONFIGURATIONPROJECT("configuration-project", null),
    TAGGINGCONFIGURATION("tagging-configuration", null),
    STORAGEPROJECT("storage-project", null),
    TYPE("type", "content"),
    PROJECT("project", null),
    CONTENT("content", null),
    LOCALE("locale", null),
    GUID("guid", null),
    OWNER("owner", null),
    VARIANT("variant", null),
    OP("op", null),
    MAXHITS("maxhits", "50"),
    MAX_TAGS("max-tags", "10"),
    CHUNK("chunk", "1"),
    CHUNKSIZE("chunksize", "50"),
    ITEM_TAG("item-tag", "tag"),
    /**
     * The empty string is both the default and a listed value, so leaving the sort unset is legal.
     */
    SORTED_BY("sortedby", "", "", "tag-name", "assignment-time", "assignments", "assignment-weight-sum",
            "assignment-weight-avg"),
    SORTORDER("sortorder", "", "", "asc", "desc"),
    DATE_FORMAT_IN("dateformat-in", "yyyy-MM-dd HH:mm:ss"),
    DATE_FORMAT_OUT("dateformat-out", "yyyy-MM-dd HH:mm:ss"),
    CONTEXT_MODE("context-mode", "mixed"),
    CONTEXT_TAGS("context-tags", null),
    INCLUDE_MODE("include-mode", null),
    INCLUDE_METAINFO("include-metainfo", null),
    IGNORE_CONSTRAINTS("ignore-constraints", "no", "no", "yes", "completely"),
    TAG_DEF_METAINFO("tag-def-metainfo", null),
    TAG_ASSIGN_METAINFO("tag-assign-metainfo", null),
    SUGGEST_TAG_TYPE("suggest-tag-type", "prefix", "prefix", "contains"),
    SUGGESTION_LIST_VARIANT("suggestion-list-variant", null),
    SUGGESTION_LIST_ONLY("suggestion-list-only", "false", "true", "false"),
    WHITELIST("whitelist", null),
    BLACKLIST("blacklist", null),
    OLD_NAME("old-name", null),
    NEW_NAME("new-name", null),
    ALLOW_MERGE("allow-merge", "false", "true", "false"),
    /**
     * The parameter name "assign-tag-mode" differs from the constant name. Values are looked up by
     * paramName.
     */
    IMPORT_ASSIGN_TAG_MODE("assign-tag-mode", "add", "add", "set", "delete", "delete-all", "delete-types"),
    DELETE_TYPES("delete-types", null);

    private final String paramName;
    private final String defaultValue;
    private final List<String> possibleValues;

    TagParameter(String paramName, String defaultValue, String... possibleValues) {
        this.paramName = paramName;
        this.defaultValue = defaultValue;
        // With no listed values the list is empty, and possibleValuesContains reads an empty list
        // as "any value".
        this.possibleValues = possibleValues.length == 0 ? Collections.<String>emptyList() : Arrays.asList(possibleValues);
    }

    public String getParamName() {
        return paramName;
    }

    /**
     * @return the default value, or null
     */
    public String getDefaultValueAsString() {
        return defaultValue;
    }

    /**
     * @return the values the parameter takes; empty if it takes any
     */
    public List<String> getPossibleValues() {
        return possibleValues;
    }

    /**
     * @return true if the parameter takes the value (any value if it has no list of values)
     */
    public boolean possibleValuesContains(String value) {
        // Compared with equals, so the check is case-sensitive: "ASC" is not a value of SORTORDER.
        return possibleValues.isEmpty() || possibleValues.contains(value);
    }

    /**
     * @return true if the value is empty or one the parameter takes
     */
    public boolean isLegalValue(String value) {
        // Null and "" are legal for every parameter, even where "" is not listed, e.g.
        // IGNORE_CONSTRAINTS.
        return value == null || value.isEmpty() || possibleValuesContains(value);
    }
}
