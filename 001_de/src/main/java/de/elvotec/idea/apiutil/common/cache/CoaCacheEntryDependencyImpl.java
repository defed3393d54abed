package de.elvotec.idea.apiutil.common.cache;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Implementation of {@link de.elvotec.api.common.cache.CoaCacheEntryDependency}.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaCacheEntryDependencyImpl implements CoaCacheEntryDependency {


    private int type;

    private String key;
    //-- needed for TYPE_COACONTENT
    private String project;

    private String contentName;

    /**
     * The status is stored but has no getter here, and notifications built from a dependency use
     * -1 instead.
     */
    private int status;


    /**
     * Constructor using a key as arguemnt.
     *
     * @param key - the key to create a dependency
     */
    public CoaCacheEntryDependencyImpl(String key) {
        // The key is stored with the "coa:" prefix, so the name "x" becomes "coa:x".
        type = CoaCacheKeyImpl.TYPE_COAKEYEXTERNAL;
        this.key = "coa:" + key;
    }


    /**
     *  Constructor using a coa content as argument.
     *
     * @param coaContent - the coa content to use
     */
    public CoaCacheEntryDependencyImpl(CoaContent coaContent) {
        // For content dependencies the key stays null, and only the project, the content name and
        // the status are set.
        type = CoaCacheKeyImpl.TYPE_COACONTENT;
        project = coaContent.getProjectId();
        contentName = coaContent.getPath();
        status = coaContent.getStatus();
    }


    /**
    * Constructor using a project id, a path and a status.
    *
    * @param project - the id of the projet
    * @param contentName - the content path
    * @param status - the content status
    */
    public CoaCacheEntryDependencyImpl(String project, String contentName, int status) {
        type = CoaCacheKeyImpl.TYPE_COACONTENT;
        this.project = project;
        this.contentName = contentName;
        this.status = status;
    }


    public int getType() {
        return type;
    }


    public String getContentName() {
        return contentName;
    }


    public String getKey() {
        return key;
    }


    public String getProject() {
        return project;
    }
}
