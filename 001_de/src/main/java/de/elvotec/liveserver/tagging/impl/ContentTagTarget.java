package de.elvotec.liveserver.tagging.impl;

import de.elvotec.common.util.LocaleUtils;
import de.elvotec.liveserver.tagging.TaggingConstants;

import java.util.Locale;

/**
 * A content as tag target: owner is the content, variant the locale.
 */
public class ContentTagTarget extends BasicTagTarget {
    private static final long serialVersionUID = 1L;

    public ContentTagTarget(String project, String content, Locale locale) {
        // There is no guid here, which sets a whole content apart from a ContentSnippetTagTarget
        // of the same content and locale. A null locale gives a null variant.
        super(TaggingConstants.TagTargetType.CONTENT, project, content, TaggingConstants.TagTargetOwnerType.CONTENT, null,
                locale == null ? null : LocaleUtils.toString(locale));
    }

    /**
     * @return the id of the content
     */
    public String getContent() {
        return getOwner();
    }

    /**
     * @return the locale of the content variant
     */
    public Locale getLocale() {
        return LocaleUtils.toLocale(getVariant());
    }
}
