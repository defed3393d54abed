package de.elvotec.liveserver.tagging;

/**
 * Constants of the tagging.
 */
public final class TaggingConstants {

    /**
     * Kind of a tag; stored by its ordinal.
     */
    public enum TagType {
        /** a tag defined by the editors */
        EDITORIAL,
        /** a tag created by the users */
        COMMUNITY
    }

    /**
     * Outcome of adding a tag assignment.
     */
    public enum AddTagAssignmentResult {
        /** the assignment was not added */
        NOT_ADDED,
        /** the assignment was added to an existing tag */
        ADDED,
        /** the assignment was added with a new tag */
        NEW,
        /** the tag is on the blacklist */
        BLACKLISTED,
        /** the configuration allows no community tags */
        COMMUNITY_NOT_ADDED
    }

    /**
     * Kind of the objects tags are assigned to.
     */
    public enum TagTargetType {
        /**
         * BasicTagTarget stores the lower-case, hyphenated toString form, and get reads it back.
         */
        CONTENT,
        CONTENT_SNIPPET,
        USER,
        URL,
        OTHER;

        /**
         * @return the name in lower case with '-' for '_', e.g. "content-snippet"
         */
        @Override
        public String toString() {
            // Locale.ENGLISH keeps the lower-casing independent of the default locale, e.g. for
            // the "I" in CONTENT_SNIPPET.
            return name().toLowerCase(java.util.Locale.ENGLISH).replace('_', '-');
        }

        /**
         * @return the type of the name (any case, '-' for '_'), or null for an empty or unknown name
         */
        public static TagTargetType get(String name) {
            if (name == null || name.trim().isEmpty()) {
                return null;
            }
            // This reverses toString: " content-snippet " becomes CONTENT_SNIPPET. The name
            // comparison ignores case.
            String key = name.trim().replace('-', '_');
            for (TagTargetType type : values()) {
                if (type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Kind of the object a tag target belongs to.
     */
    public enum TagTargetOwnerType {
        /**
         * BasicTagTarget stores this type as its ordinal, so reordering these constants changes
         * the meaning of stored targets.
         */
        CONTENT,
        USER
    }

    /**
     * How suggested tags match the text typed.
     */
    public enum SuggestionType {
        /** the tag name starts with the text */
        PREFIX,
        /** the tag name contains the text */
        CONTAINS;

        /**
         * @return the type of the name (any case), PREFIX for an empty or unknown name
         */
        public static SuggestionType getSuggestionType(String name) {
            if (name != null) {
                for (SuggestionType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            // Null, blank and unknown names all fall back to PREFIX, which matches the default
            // "prefix" of the suggest-tag-type parameter.
            return PREFIX;
        }
    }

    private TaggingConstants() {
    }
}
