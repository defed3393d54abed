/*
 * Builds the cache key for one content item identified by project, content path and status, and
 * keeps those three fields so controllers can rebuild naming strings from them. Both strings
 * handed to the base constructor come from ObjectNamingKeyUtils.getContentStructuredKey: the
 * second is its raw result and the first is that result prefixed with PREFIX and a colon. Type 1
 * marks it as a content key for the controllers.
 */
package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.xmaps.apiutil.common.content.wrapper.InternalCoaContent;

@RevisionInfo(revision = "$Revision: 66194 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentCacheKey extends CoaCacheKeyImpl
{
    private static final long serialVersionUID = -5455714480928498592L;
    public static final String PREFIX = "coa-cnt";

    private String projectId;
    private String contentPath;
    private int status;

    /**
     * constructor.
     *
     * @param project
     *            the project guid
     * @param contentPath
     *            the content path
     * @param status
     *            the status
     */
    public CoaContentCacheKey(final String project, final String contentPath, final int status)
    {
        // Example: ("p1", "docs/a", 2) passes "coa-cnt:" plus the structured key built with the
        // flag false as first argument and the bare structured key as second; createKey runs once
        // for each.
        super(createCoaKey(project, contentPath, status), createKey(project, contentPath, status));
        projectId = project;
        this.contentPath = contentPath;
        this.status = status;
    }

    public CoaContentCacheKey(final CoaContent coaContent)
    {
        this(getProjectId(coaContent), coaContent.getPath(), coaContent.getStatus());
    }

    private static String getProjectId(final CoaContent coaContent)
    {
        // A CoaContent that is not an InternalCoaContent throws ClassCastException here, and a
        // null content fails with a NullPointerException before the delegating constructor runs.
        final InternalCoaContent icc = (InternalCoaContent) coaContent;
        return icc.getProjectId();
    }

    public static String createCoaKey(final String project, final String contentPath, final int status)
    {
        return PREFIX + ":" + createKey(project, contentPath, status);
    }

    public static String createKey(final String project, final String contentPath, final int status)
    {
        // status -1 selects the structured key variant for all statuses
        return ObjectNamingKeyUtils.getContentStructuredKey(project, contentPath, (status == -1));
    }

    @Override
    public int getType()
    {
        return 1;
    }

    public String getProjectId()
    {
        return projectId;
    }

    public String getContentPath()
    {
        return contentPath;
    }

    public int getStatus()
    {
        return status;
    }

    @Override
    public String toString()
    {
        return "CoaContentCacheKey{" + "projectId=" + projectId + ", contentPath=" + contentPath + ", status=" + status + '}';
    }
}
