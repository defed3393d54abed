package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Selects tags: conditions on their fields, lists of names or authors, a whitelist or blacklist of a
 * tagging configuration, and paging (chunk, chunk size). The conditions give database filters on
 * tags, on tag assignments and on tag assignment statistics.
 */
public class TagFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    /** member of the tag in a tag assignment */
    private static final int ASSIGNMENT_TAG = 6;
    /** member of the tag assignment in a tag assignment statistic */
    private static final int STATISTIC_ASSIGNMENT = 0;

    /**
     * Fields of a tag a filter can test; the name is the element name in the dynament, the member the
     * member id of the tag (see TagImpl.DAO_MEMBER_NAMES).
     */
    public enum TagFilterType {
        NAME("name", 0, null, false),
        PROJECT("project", 2, null, false),
        AUTHOR("author", 3, null, false),
        TYPE("type", 5, null, false),
        LASTCHANGE("lastchange", 7, null, false),
        /**
         * The list forms test the same members as NAME and AUTHOR; only the XML shape differs.
         */
        NAMES("tag-names", 0, "tag-name", true),
        AUTHORS("authors", 3, "author", true);

        private final String name;
        private final int member;
        private final String elementName;
        private final boolean useNamespace;

        TagFilterType(String name, int member, String elementName, boolean useNamespace) {
            this.name = name;
            this.member = member;
            this.elementName = elementName;
            this.useNamespace = useNamespace;
        }

        /**
         * @return the type of the element name (with or without namespace prefix), or null
         */
        public static TagFilterType get(String nodeName) {
            if (nodeName == null) {
                return null;
            }
            // Everything up to the first ':' is dropped, and a name without ':' is used whole. For
            // example, "x:TAG-NAMES" gives NAMES.
            String localName = nodeName.substring(nodeName.indexOf(':') + 1);
            for (TagFilterType type : values()) {
                if (type.name.equalsIgnoreCase(localName)) {
                    return type;
                }
            }
            return null;
        }

        public int getMember() {
            return member;
        }

        /**
         * @return true if the filter element holds a list of child elements with the values
         */
        public boolean hasChildFilterElements() {
            return elementName != null;
        }

        /**
         * @return the name of the child elements
         */
        public String getElementName() {
            return elementName;
        }

        public boolean isUseNamespace() {
            return useNamespace;
        }
    }

    /**
     * Comparison operators.
     */
    public enum TagFilterOperator {
        EQ(FilterImpl.OP_EQ),
        NE(FilterImpl.OP_NE),
        GT(FilterImpl.OP_GT),
        GE(FilterImpl.OP_GE),
        LT(FilterImpl.OP_LT),
        LE(FilterImpl.OP_LE),
        LIKE(FilterImpl.OP_LIKE);

        private final int op;

        TagFilterOperator(int op) {
            this.op = op;
        }

        public int getOp() {
            return op;
        }
    }

    /**
     * Kind of a list filter.
     */
    public enum ListType {
        WHITELIST,
        BLACKLIST
    }

    private static final class Condition implements Serializable {
        private static final long serialVersionUID = 1L;

        final TagFilterType type;
        final TagFilterOperator op;
        final Object value;

        Condition(TagFilterType type, TagFilterOperator op, Object value) {
            this.type = type;
            this.op = op;
            this.value = value;
        }
    }

    private final List<Condition> conditions = new ArrayList<Condition>();
    private final List<Condition> elements = new ArrayList<Condition>();
    private Set<String> listNames;
    private boolean listExclude;
    private int chunk = 1;
    private int chunkSize = -1;

    /**
     * Adds the condition "field op value".
     */
    public void addFilter(TagFilterType type, TagFilterOperator op, Object value) {
        // A null operator means EQ. All conditions are AND-ed in createFilter.
        conditions.add(new Condition(type, op == null ? TagFilterOperator.EQ : op, value));
    }

    /**
     * Adds a value to the list of values the field may have.
     */
    public void addFilterElement(TagFilterType type, String value) {
        // All element values go into one OR group whatever their field. For example, a NAMES value
        // "a" and an AUTHORS value "b" give name = a OR author = b.
        elements.add(new Condition(type, TagFilterOperator.EQ, value));
    }

    /**
     * Restricts the tags by the suggestion list (whitelist) or blacklist of a tagging configuration.
     *
     * @param match true to leave out the tags on the list, false to keep only those
     */
    public void setListFilter(ListType listType, TaggingConfiguration taggingConfig, boolean match, String suggestionListVariant) {
        // The list names arrive already lower-cased from Blacklist and SuggestionList.
        Set<String> names = new LinkedHashSet<String>();
        if (taggingConfig != null) {
            if (listType == ListType.BLACKLIST) {
                if (taggingConfig.getBlacklist() != null) {
                    names.addAll(taggingConfig.getBlacklist().getTagNames());
                }
            } else {
                SuggestionList list = taggingConfig.getSuggestionList(suggestionListVariant == null ? "" : suggestionListVariant);
                if (list != null) {
                    names.addAll(list.getTagNames());
                }
            }
        }
        // The filter is set even when the configuration or list is missing. The empty set then
        // lets every tag pass for a blacklist and none for a whitelist.
        listNames = names;
        listExclude = match;
    }

    public int getChunk() {
        return chunk;
    }

    public void setChunk(int chunk) {
        this.chunk = chunk;
    }

    /**
     * @return the number of tags of a chunk, -1 for all
     */
    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * @return true if the filter selects all tags
     */
    public boolean isEmpty() {
        // A list filter counts even when its list is empty, since an empty whitelist selects no
        // tag.
        return conditions.isEmpty() && elements.isEmpty() && listNames == null;
    }

    /**
     * @return the filter on tags; null for all
     */
    public Filter getDbFilter() {
        return createFilter();
    }

    /**
     * @return the filter on tag assignments by their tag; null for all
     */
    public Filter getDbFilterTA() {
        return createFilter(ASSIGNMENT_TAG);
    }

    /**
     * @return the filter on tag assignment statistics by the tag of their assignment; null for all
     */
    public Filter getDbFilterTAS() {
        return createFilter(STATISTIC_ASSIGNMENT, ASSIGNMENT_TAG);
    }

    private static Filter op(int op, int member, Object value, int... path) {
        // The member is appended to the path. For example, path {0, 6} and member 0 give {0, 6,
        // 0}: statistic, then assignment, then tag, then name.
        int[] members = new int[path.length + 1];
        System.arraycopy(path, 0, members, 0, path.length);
        members[path.length] = member;
        return FilterImpl.op(op, FilterImpl.path(null, members), value);
    }

    private Filter createFilter(int... path) {
        List<Filter> filters = new ArrayList<Filter>();
        for (Condition condition : conditions) {
            filters.add(op(condition.op.getOp(), condition.type.getMember(), condition.value, path));
        }
        List<Filter> alternatives = new ArrayList<Filter>();
        for (Condition element : elements) {
            alternatives.add(op(FilterImpl.OP_EQ, element.type.getMember(), element.value, path));
        }
        if (!alternatives.isEmpty()) {
            filters.add(FilterImpl.or(alternatives));
        }
        if (listNames != null) {
            Collection<Filter> names = new ArrayList<Filter>();
            for (String name : listNames) {
                // To exclude, the name must differ from every listed name (AND). To include, it
                // must equal one of them (OR). Both comparisons ignore case.
                names.add(op(listExclude ? FilterImpl.OP_NE_IGNORE_CASE : FilterImpl.OP_EQUALS_IGNORE_CASE, TagFilterType.NAME.getMember(),
                        name.toLowerCase(Locale.ENGLISH), path));
            }
            if (listExclude) {
                filters.add(FilterImpl.and(names));
            } else if (names.isEmpty()) {
                // an empty whitelist lets no tag pass
                filters.add(op(FilterImpl.OP_EQ, TagFilterType.NAME.getMember(), "", path));
            } else {
                filters.add(FilterImpl.or(names));
            }
        }
        return FilterImpl.and(filters);
    }
}
