package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.liveserver.tagging.TaggingConstants;

import java.util.Locale;

/**
 * A snippet (guid) of a content as tag target: owner is the content, variant the locale.
 */
public class ContentSnippetTagTarget extends BasicTagTarget {
    private static final long serialVersionUID = 1L;

    public ContentSnippetTagTarget(String project, String content, Locale locale, String guid) {
        // The guid takes the slot that ContentTagTarget leaves null. A null locale gives a null
        // variant; otherwise the variant is the LocaleUtils string form of the locale.
        super(TaggingConstants.TagTargetType.CONTENT_SNIPPET, project, content, TaggingConstants.TagTargetOwnerType.CONTENT, guid,
                locale == null ? null : LocaleUtils.toString(locale));
    }

    /**
     * @return the id of the content, may be null
     */
    public String getContent() {
        return getOwner();
    }

    /**
     * @return the locale of the content variant
     */
    public Locale getLocale() {
        // Reverses the conversion done in the constructor.
        return LocaleUtils.toLocale(getVariant());
    }
}
