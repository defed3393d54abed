/*
 * Exposes a content query object through the content-filter interface. Each filter property getter
 * and setter reads or writes the wrapped ContentQueryImpl, so the filter keeps no criteria of its
 * own. A few properties are converted on the way: the caching time is stored as a string, the
 * group path is normalized, and the content type is mapped between an int index and the query's
 * own type value.
 */
package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.PrefixPropertyHandler;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.ContentConstants;
import de.elvotec.xmaps.content.ContentQueryImpl;
import de.elvotec.xmaps.content.ContentUtilities;

import java.util.Collections;
import java.util.Date;

/**
 * Represents a set of criteria specifying which contents have been requested.
 * Refer to the documentation of the individual properties or of the selected
 * data access channel for further information about possible parameter
 * restrictions.
 */
@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentFilterImpl extends PrefixPropertyHandler implements CoaContentFilter {

    public CoaContentFilterImpl(String projectName) {
        super(CoaContentFilter.class, java.util.Collections.EMPTY_SET);
        query = new ContentQueryImpl(projectName);
    }

    /**
     * The given query is kept by reference, not copied, so setters on this filter change the
     * caller's query object too.
     */
    public CoaContentFilterImpl(ContentQueryImpl query) {
        super(CoaContentFilter.class, java.util.Collections.EMPTY_SET);
        this.query = query;
    }

    public String getProjectName() {
        return query.getProjectName();
    }

    public ContentQueryImpl getQuery() {
        return query;
    }

    public long getCachingTime() {
        return query.getLeasingLong();
    }

    /**
     * The long is stored as its decimal string, e.g. 3600 becomes "3600"; getCachingTime reads it
     * back through the query's long accessor.
     */
    public void setCachingTime(long cachingTime) {
        query.setLeasing(String.valueOf(cachingTime));
    }

    public String getContentGroupPath() {
        return query.getGroupPath();
    }

    public void setContentGroupPath(String contentGroupPath) {
        // The path is rewritten to its full form before storing, so later reads through
        // getContentGroupPath return the normalized path rather than the raw argument.
        contentGroupPath = new ContentDirectoryPathSeparator(contentGroupPath).getFullPath();
        query.setGroupPath(contentGroupPath);
    }

    public String getContentName() {
        return query.getName();
    }

    public void setContentName(String contentName) {
        query.setName(contentName);
    }

    public int getContentType() {
        return ContentUtilities.getContentType(query.getType());
    }

    /**
     * contentType is used as an index into CONTENT_TYPES, so a negative or too-large value throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setContentType(int contentType) {
        query.setType(ContentConstants.CONTENT_TYPES[contentType]);
    }

    public Date getCreatedFrom() {
        return query.getCreationBegin();
    }

    public void setCreatedFrom(Date createdFrom) {
        query.setCreationBegin(createdFrom);
    }

    public Date getCreatedTo() {
        return query.getCreationEnd();
    }

    public void setCreatedTo(Date createdTo) {
        query.setCreationEnd(createdTo);
    }

    public String getCreator() {
        return query.getCreator();
    }

    public void setCreator(String creator) {
        query.setCreator(creator);
    }

    public String getDescription() {
        return query.getDescription();
    }

    public void setDescription(String description) {
        query.setDescription(description);
    }

    public int getStatus() {
        return query.getStatus();
    }

    public void setStatus(int status) {
        query.setStatus(status);
    }

    public Date getValidFrom() {
        return query.getAppearanceBegin();
    }

    public void setValidFrom(Date validFrom) {
        query.setAppearanceBegin(validFrom);
    }

    public Date getValidTo() {
        return query.getAppearanceEnd();
    }

    public void setValidTo(Date validTo) {
        query.setAppearanceEnd(validTo);
    }

    /**
     * Set only by the constructors and never replaced; all accessors go through it.
     */
    private ContentQueryImpl query;
}
