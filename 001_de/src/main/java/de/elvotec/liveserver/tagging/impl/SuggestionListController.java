package de.elvotec.liveserver.tagging.impl;

import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.liveserver.tagging.TaggingConstants;

/**
 * Decides whether a tag is on a suggestion list of a tagging configuration: by its name, its type,
 * its author or one of its rubrics.
 */
public class SuggestionListController {
    private final TaggingConfiguration taggingConfig;
    private final String suggestionListVariant;

    /**
     * @param suggestionListVariant the variant of the list; null for the default ("")
     */
    public SuggestionListController(TaggingConfiguration taggingConfig, String suggestionListVariant) {
        this.taggingConfig = taggingConfig;
        // Null is mapped to "", the key of the default list, so the lookup never uses null.
        this.suggestionListVariant = suggestionListVariant == null ? "" : suggestionListVariant;
    }

    /**
     * @return the list of the variant, or null
     */
    public SuggestionList getSuggestionList() {
        return taggingConfig.getSuggestionList(suggestionListVariant);
    }

    public boolean suggestionListContainsTag(Tag tag) {
        SuggestionList list = getSuggestionList();
        if (list == null || tag == null) {
            return false;
        }
        // Any one criterion is enough; they are tried by name, then type, then author, then
        // rubrics.
        if (list.containsTagName(tag.getName())) {
            return true;
        }
        TaggingConstants.TagType[] types = TaggingConstants.TagType.values();
        // The stored type is an index into TagType.values(), so the order of the enum constants
        // must match the stored numbers. A negative or too large number matches no type.
        if (tag.getType() >= 0 && tag.getType() < types.length && list.getTagTypes().contains(types[tag.getType()])) {
            return true;
        }
        if (tag.getAuthor() != null && list.getAuthors().contains(tag.getAuthor())) {
            return true;
        }
        for (int i = 0; i < tag.rubricsSize(); i++) {
            Tag rubric = tag.rubricsGet(i);
            // Rubrics are tags themselves. They match on their name with exact case, unlike the
            // case-insensitive tag name.
            if (rubric != null && list.getRubrics().contains(rubric.getName())) {
                return true;
            }
        }
        return false;
    }
}
