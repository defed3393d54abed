package de.elvotec.liveserver.placeholder;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.bb.weblet.support.WebletSession;

/**
 * prepares the content for the url placeholder
 * @see UrlPlaceholder
 */
@RevisionInfo(name="$Name: 16.0.0.687_201612052302 $", revision="$Revision: 64564 $")
public interface PreparedUrlPlaceholder {
    /**
     * Returns the content that the url placeholder uses for the given session and request.
     */
    public String getContent(WebletSession session, DSWebletRequest request);
}
