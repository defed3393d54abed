/*
 * Replacement with one value: the constructor wraps it in a one-element array, and getReplaceData
 * returns that element for the parser's replace step.
 */
package de.elvotec.xmaps.constraints.expressions;

import de.elvotec.common.revision.RevisionInfo;

/**
 * $Id: ContentReplaceData.java 61735 $
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class ContentReplaceData extends ReplaceData {
    public ContentReplaceData(final int startPosition, final int endPosition, final String value) {
        super(startPosition, endPosition, new String[]{value});
    }

    @Override
    public String getReplaceData() {
        return getValues()[0];
    }
}
