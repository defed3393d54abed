/*
 * Keeps blacklisted tag names trimmed and lower-cased with the English locale, so lookups ignore
 * case and surrounding spaces.
 */
package de.elvotec.liveserver.tagging.impl;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tag names that must not be assigned; compared without regard to case.
 */
public class Blacklist implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> tagNames = new HashSet<String>();

    public void addTagName(String tagName) {
        if (tagName != null) {
            // A null name is ignored.
            tagNames.add(tagName.trim().toLowerCase(Locale.ENGLISH));
        }
    }

    public boolean blacklistContainsTag(String tagName) {
        // A null name is never blacklisted, and " Tag " matches a stored "tag".
        return tagName != null && tagNames.contains(tagName.trim().toLowerCase(Locale.ENGLISH));
    }

    public Set<String> getTagNames() {
        return Collections.unmodifiableSet(tagNames);
    }
}
