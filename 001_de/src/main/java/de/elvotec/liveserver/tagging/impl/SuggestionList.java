/*
 * Collects what one suggestion list names: tag names, rubrics, tag types and authors, each held in
 * a set and handed out as read-only views. Only tag names are lower-cased with the English locale,
 * both when added and when looked up, so containsTagName ignores case. Rubrics and authors are
 * kept as given.
 */
package de.elvotec.liveserver.tagging.impl;

import de.elvotec.liveserver.tagging.TaggingConstants;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A suggestion list of a tagging configuration: the tags suggested, by name, rubric, type or author.
 */
public class SuggestionList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> tagNames = new HashSet<String>();
    private final Set<String> rubrics = new HashSet<String>();
    private final Set<TaggingConstants.TagType> tagTypes = new HashSet<TaggingConstants.TagType>();
    private final Set<String> authors = new HashSet<String>();

    public void addTagName(String tagName) {
        // tagName must not be null, and it is not trimmed.
        tagNames.add(tagName.toLowerCase(Locale.ENGLISH));
    }

    public void addRubric(String rubric) {
        rubrics.add(rubric);
    }

    public void addTagType(TaggingConstants.TagType tagType) {
        tagTypes.add(tagType);
    }

    public void addAuthor(String author) {
        authors.add(author);
    }

    public Set<String> getTagNames() {
        // The returned view is read-only but reflects names added later.
        return Collections.unmodifiableSet(tagNames);
    }

    public Set<String> getRubrics() {
        return Collections.unmodifiableSet(rubrics);
    }

    public Set<TaggingConstants.TagType> getTagTypes() {
        return Collections.unmodifiableSet(tagTypes);
    }

    public Set<String> getAuthors() {
        return Collections.unmodifiableSet(authors);
    }

    public boolean containsTagName(String tagName) {
        // Null is never contained, and "News" and "news" match the same entry.
        return tagName != null && tagNames.contains(tagName.toLowerCase(Locale.ENGLISH));
    }
}
