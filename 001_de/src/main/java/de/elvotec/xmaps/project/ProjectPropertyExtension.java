package de.elvotec.xmaps.project;

import de.elvotec.dbaccess.helper.DBIdent;

import java.util.Locale;
import java.util.Set;

/**
 * The project properties that the database layer needs, provided by the project layer (set with
 * {@link CommonProjectPropertyUtils#setExtension(ProjectPropertyExtension)}).
 */
public interface ProjectPropertyExtension {

    /** @return true if the content names of the project are unique */
    boolean getProjectUniquess(DBIdent dbIdent);

    /** @return true if the content names of the project are unique */
    boolean getProjectUniquess(String project);

    /** @return true if the project archives content versions */
    boolean getDoArchive(DBIdent dbIdent);

    /** @return the number of archived versions kept */
    int getArchiveDepth(DBIdent dbIdent);

    /** @return the names of the projects that are tag targets */
    Set<String> getTagTargetProjectNames();

    /**
     * The unit of the timeout is set by the implementation.
     */
    long getBlobDeliverTimeout(String projectId);

    /**
     * The size limit is per project; its unit is set by the implementation.
     */
    int getCachedBlobMaxSize(String projectId);

    /**
     * The pool size for delivering a single blob of the project.
     */
    int getSingleBlobDeliverPoolSize(String projectId);

    /** @return the swap path of the swap type */
    SwapPathBean getSwapPathBean(int swapType);

    /** @return the content locales of the project */
    Locale[] getLocales(String projectId);

    /**
     * The pool size for delivering several blobs of the project.
     */
    int getBlobsDeliverPoolSize(String projectId);

    /** @return true if a cache policy is defined by the content */
    boolean isCachePolicyContent(String projectId, String content);

    /** Removes the cache policy defined by the content. */
    void removeCachePolicy(String projectId, String content);
}
