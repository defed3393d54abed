/*
 * Holds one page of result objects together with paging and sorting settings. It has plain getters
 * and setters, plus reset, which marks both totals as unknown and clears the objects.
 */
package com.weldero.deliveryserver.socialmedia.vignette;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Collection;

/**
 * Contains related collab objects.
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CollabPage {

    /**
     * The wildcard lets a collection of any one AbstractCollabObject subclass be stored.
     */
    private Collection<? extends AbstractCollabObject> collabObjects;
    private int totalPageCount;
    private int totalItemCount;
    private int currentPage;
    private int currentPageSize;
    private String sortName;
    private String objContext;
    private String objType;

    /**
     * Returned as is by isSortDirDESC.
     */
    private boolean sortDir;

    /**
     * Sets both totals to -1 as a mark for unknown; currentPage, page size, sorting and context
     * fields stay as they were.
     */
    public void reset() {
        // Before the first reset the totals are 0, not -1.
        totalItemCount = -1;
        totalPageCount = -1;
        collabObjects = null;
    }

    public void setCollabObjects(Collection<? extends AbstractCollabObject> collabObjects) {
        this.collabObjects = collabObjects;
    }

    public Collection<? extends AbstractCollabObject> getCollabObjects() {
        return collabObjects;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getCurrentPageSize() {
        return currentPageSize;
    }

    public void setCurrentPageSize(int currentPageSize) {
        this.currentPageSize = currentPageSize;
    }

    public int getTotalItemCount() {
        return totalItemCount;
    }

    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public boolean isSortDirDESC() {
        return sortDir;
    }

    public void setSortDir(boolean sortDir) {
        this.sortDir = sortDir;
    }

    public String getObjContext() {
        return objContext;
    }

    public void setObjContext(String objContext) {
        this.objContext = objContext;
    }

    public String getObjType() {
        return objType;
    }

    public void setObjType(String objType) {
        this.objType = objType;
    }

}
