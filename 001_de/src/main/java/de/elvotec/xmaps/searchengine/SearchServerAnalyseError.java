/*
 * Pairs a content identity with an analysis outcome and an id. All three values are set only by
 * the constructor and there are no setters, so an instance never changes after it is built.
 */
package de.elvotec.xmaps.searchengine;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.project.content.ContentIdentity;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SearchServerAnalyseError {

    public enum AnalyseResult {
        OK, MISSING, DELETED, SYNCHID, ERROR
    }

    private ContentIdentity contentIdentity;
    private AnalyseResult analyseResult;
    private String id;

    public SearchServerAnalyseError(ContentIdentity contentIdentity, AnalyseResult analyseResult, String id) {
        this.contentIdentity = contentIdentity;
        this.analyseResult = analyseResult;
        this.id = id;
    }

    /**
     * Gives, for example, "SearchServerAnalyseError(contentIdentity=..., analyseResult=MISSING,
     * id=42)"; a null field prints as "null" through string concatenation.
     */
    @Override
    public String toString() {
        return "SearchServerAnalyseError(contentIdentity=" + getContentIdentity() +
                ", analyseResult=" + getAnalyseResult() +
                ", id=" + getId() + ")";
    }

    public ContentIdentity getContentIdentity() {
        return contentIdentity;
    }

    public AnalyseResult getAnalyseResult() {
        return analyseResult;
    }

    public String getId() {
        return id;
    }
}
