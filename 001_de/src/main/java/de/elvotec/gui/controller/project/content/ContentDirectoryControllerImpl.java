/*
 * Builds and refreshes the content-directory views from the database inside one transaction.
 * transactionalOp opens a transaction handler and dispatches to refresh, which finds the enclosing
 * directory view and updates its group tree, its paged content list, or both. The tree refresh
 * walks content groups recursively and reuses existing child views so their open state survives.
 * The list refresh counts contents, runs group and content queries filtered and sorted by the
 * list's path, sort mode and navigation offset, fills one page of nodes, then finishList fixes the
 * paging flags and offset.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.project.content.group.ContentGroupIdentity;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.helper.query.filter.Combine2;
import de.elvotec.dbaccess.helper.query.filter.CombineN;
import de.elvotec.dbaccess.helper.query.filter.FieldFilter;
import de.elvotec.dbaccess.helper.query.filter.FilterVisitor;
import de.elvotec.dbaccess.manager.ManagerHelper;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.locale.LocalePolicy;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentDirectoryControllerImpl extends ContentDirectoryController {

    @Override
    protected void transactionalOp(DBIdent dbIdent, int op, Object[] params) {
        TransactionHandler tha = null;
        try {
            tha = TransactionHandlerUtils.newTransactionHandler(dbIdent);
            tha.beginIfFirst();
            switch (op) {
                case 1: // refresh
                    boolean openAll = false;
                    if (params.length == 2) {
                        openAll = (Boolean) params[1];
                    }
                    refresh(tha, (BaseNode) params[0], openAll);
                    break;
                default:
                    throw new IllegalArgumentException("unknown operation");
            }
        } finally {
            TransactionHandlerUtils.cleanup(tha);
        }
    }

    /**
     * When the node sits under a ContentDirectoryView, both that view's tree and list are
     * refreshed; otherwise the node itself is treated as a list view or, failing that, as a tree
     * view. The tree is refreshed before the list.
     */
    private void refresh(TransactionHandler tha, BaseNode node, boolean openAll) {
        ContentDirectoryListViewImpl cdlv = null;
        ContentGroupTreeViewImpl cdgt = null;
        ContentDirectoryView cdv = getContentDirectoryView(node);
        if (cdv != null) {
            cdlv = (ContentDirectoryListViewImpl) cdv.getContentDirectoryListView();
            cdgt = (ContentGroupTreeViewImpl) cdv.getContentGroupTreeView();
        } else if (node instanceof ContentDirectoryListView) {
            cdlv = (ContentDirectoryListViewImpl) node;
        } else {
            cdgt = (ContentGroupTreeViewImpl) node;
        }
        if (cdgt != null) {
            refresh_cgtv(tha, cdgt, openAll);
        }
        if (cdlv != null) {
            refresh_cdlv(tha, cdlv);
        }
    }

    private ContentDirectoryViewImpl getContentDirectoryView(BaseNode node) {
        // Walks up the parent chain until a ContentDirectoryViewImpl is found; returns null if the
        // root is reached without one.
        while (node != null && !(node instanceof ContentDirectoryViewImpl)) {
            node = (BaseNode) node.getParent();
        }
        return (ContentDirectoryViewImpl) node;
    }

    private void refresh_cgtv(TransactionHandler tha, ContentGroupTreeViewImpl cgtv, boolean openAll) {
        ContentGroup cg = getContentGroup(tha, cgtv.getPath());
        recursiveRefresh_cgvt(cg, cgtv, openAll);
    }

    private ContentGroup getContentGroup(TransactionHandler tha, String path) {
        ContentGroupManager contentGroupManager = ManagerFactory.getContentGroupManager();
        // For an empty path the group is forced into existence before it is read, so the read
        // below finds it.
        if (BasicStringTool.isEmptyString(path)) {
            contentGroupManager.forceContentGroup(tha.getDBIdent(), null, path, null);
        }
        ContentGroup contentGroup = contentGroupManager
                .readContentGroup(tha, new ContentGroupIdentity(tha.getDBIdent(), path), null);
        return contentGroup;
    }

    /**
     * Copies description and child flag from the group, drops the old child components, and
     * rebuilds them only for open nodes; a closed node keeps an empty child list and its previous
     * childGroupsMap.
     */
    private void recursiveRefresh_cgvt(ContentGroup cg, ContentGroupTreeViewImpl cgtv, boolean openAll) {
        cgtv.description = cg.getDescription();
        cgtv.hasChildren = !cg.childGroupsIsEmpty();
        cgtv.clearChildren();

        // openAll marks this node open for good, so later refreshes without openAll still expand
        // it.
        if (openAll) {
            cgtv.open = true;
        }
        if (cgtv.open) {
            // build sorted map of new children reusing already used
            // ContentGroupTreeViewImpl

            Map<String, ContentGroupTreeView> newChildGroupsMap = new TreeMap<String, ContentGroupTreeView>();
            Iterator<ContentGroup> childGroupIter = cg.childGroupsIterator();
            while (childGroupIter.hasNext()) {
                ContentGroup childGroup = childGroupIter.next();
                // Reusing the existing child view keeps its open flag, so expanded subtrees stay
                // expanded after a refresh.
                ContentGroupTreeViewImpl childCgtv = (ContentGroupTreeViewImpl) cgtv.childGroupsMap.get(childGroup
                        .getName());
                if (childCgtv == null) {
                    // A new child's path is the parent path plus '/' plus the group name, e.g.
                    // parent "a" and child "b" give "a/b".
                    childCgtv = new ContentGroupTreeViewImpl(cgtv.getDBIdent(), new StringBuilder(cgtv.getPath())
                            .append('/').append(childGroup.getName()).toString());
                }
                recursiveRefresh_cgvt(childGroup, childCgtv, openAll);
                newChildGroupsMap.put(childCgtv.getName(), childCgtv);
            }
            // The TreeMap keyed by name replaces the old map, so children of groups that no longer
            // exist are dropped and the rest are ordered by name.
            cgtv.childGroupsMap = newChildGroupsMap;
            // construct new sorted list from values
            Iterator<ContentGroupTreeView> childGroupIter1 = newChildGroupsMap.values().iterator();
            while (childGroupIter1.hasNext()) {
                cgtv.addChild(childGroupIter1.next());
            }
            cgtv.sortChildren();
        }
    }

    private void refresh_cdlv(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        ContentGroup cg = getContentGroup(tha, cdlv.getPath() != null ? cdlv.getPath() : ContentDirectoryController.ROOT_PATH);
        if (cg == null) {
            throw new NoSuchObjectException(null);
        }
        // The count query ignores the navigation offset, so contentCount covers the whole group
        // rather than the current page.
        cdlv.contentCount = contentCount(tha, cdlv);
        cdlv.contentGroupCount = 0;

        cdlv.contentGroupCount = cg.childGroupsSize();

        int nodeCount = cdlv.contentCount + (cdlv.showGroups ? cdlv.contentGroupCount : 0);
        // Page count for pages of pageSize that overlap by one entry: 45 nodes with pageSize 20
        // give 1 + ceil(25 / 19) = 3; 10 nodes give 1 + ceil(-10 / 19) = 1; no nodes give 0.
        cdlv.maxPages = nodeCount == 0 ? 0 : 1 + (int) Math.ceil(
                (nodeCount - cdlv.pageSize) / (double) (cdlv.pageSize - 1));
        cdlv.clearChildren();
        boolean hasNext = false;
        // position: 0 = start, 1 = forward from offset, 2 = backward from offset, 3 = end
        switch (cdlv.position) {
            // From the start, groups fill the page first and contents fill whatever room is left,
            // so groups are listed before contents.
            case 0:
                if (cdlv.showGroups) {
                    Iterator<ContentGroup> contentGroupIter = getContentGroupIter(tha, cdlv);
                    fillInContentGroups(cdlv, contentGroupIter, cdlv.pageSize);
                    hasNext = contentGroupIter.hasNext();
                }
                if (cdlv.childrenSize() < cdlv.pageSize + 1) {
                    Iterator<StandardContent> contentIter = getContentIter(tha, cdlv);
                    fillInContents(cdlv, contentIter, cdlv.pageSize);
                    hasNext |= contentIter.hasNext();
                }
                break;
            case 1:
                // Forward paging only reads groups when the offset node has type 2, the type the
                // group navigation filter keys on; otherwise paging starts directly in the
                // contents.
                if (cdlv.showGroups && cdlv.offset.getNodeType() == 2) {
                    Iterator<ContentGroup> contentGroupIter = getContentGroupIter(tha, cdlv);
                    fillInContentGroups(cdlv, contentGroupIter, cdlv.pageSize);
                    hasNext = contentGroupIter.hasNext();
                } 
                if (cdlv.childrenSize() < cdlv.pageSize + 1) {
                    Iterator<StandardContent> contentIter = getContentIter(tha, cdlv);
                    fillInContents(cdlv, contentIter, cdlv.pageSize);
                    hasNext |= contentIter.hasNext();
                } 
                break;
            case 2:
                // Backward paging runs in descending order, so it reads contents first and then
                // groups, the reverse of the forward order; finishList restores ascending display
                // order.
                if (cdlv.offset.getNodeType() == 1) {
                    Iterator<StandardContent> contentIter = getContentIter(tha, cdlv);
                    fillInContents(cdlv, contentIter, cdlv.pageSize);
                    hasNext = contentIter.hasNext();
                } 
                if (cdlv.showGroups && cdlv.childrenSize() < cdlv.pageSize + 1) {
                    Iterator<ContentGroup> contentGroupIter = getContentGroupIter(tha, cdlv);
                    fillInContentGroups(cdlv, contentGroupIter, cdlv.pageSize);
                    hasNext |= contentGroupIter.hasNext();
                }
                break;
            // From the end the descending content query fills the page, then groups fill any slots
            // left over.
            case 3:
                Iterator<StandardContent> contentIter = getContentIter(tha, cdlv);
                fillInContents(cdlv, contentIter, cdlv.pageSize);
                hasNext = contentIter.hasNext();
                if (cdlv.showGroups && cdlv.childrenSize() < cdlv.pageSize + 1) {

                    Iterator<ContentGroup> contentGroupIter = getContentGroupIter(tha, cdlv);
                    fillInContentGroups(cdlv, contentGroupIter, cdlv.pageSize);
                    hasNext |= contentGroupIter.hasNext();
                }
                break;
        }

        // hasNext tells whether either iterator still had rows after the page was filled.
        finishList(cdlv, hasNext);
        
    }

    private int contentCount(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        // No navigation filter and the draft/final status filter applied, so the count matches all
        // entries the list can page through.
        Query query = getContentQuery(tha, cdlv, false, true);
        Database database = ManagerHelper.getDatabase(null, tha);
        return database.count(tha, query);
    }

    private Iterator<ContentGroup> getContentGroupIter(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        Query contentGroupQuery = getContentGroupQuery(tha, cdlv);
        return executeQuery(tha, contentGroupQuery);
    }

    private Query getContentGroupQuery(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        // Groups matching the list's own group, narrowed by the navigation offset; positions 2 and
        // 3 sort descending so the page read ends at the offset or at the last group.
        Query query = new QueryImpl(41);
        query.setFilter(FilterImpl.and(getContentListFilterForContentGroup(tha, cdlv),
                getContentGroupNavigationFilter(cdlv)));
        if (cdlv.position == 2 || cdlv.position == 3) {
          query.getOrdering().descending(getFieldID(cdlv, true));
        } else {
          query.getOrdering().ascending(getFieldID(cdlv, true));
        }
        return query;
    }

    private Iterator<StandardContent> getContentIter(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        Query contentQuery = getContentQuery(tha, cdlv, true, false);

        return executeQuery(tha, contentQuery);
    }

    private Query getContentQuery(TransactionHandler tha, ContentDirectoryListViewImpl cdlv, boolean withNavigation, boolean draftFinal) {
        Query query = new QueryImpl(36);
        // The list's own filter and path restriction are combined with the optional navigation
        // filter from the offset.
        Filter filter = FilterImpl.and(getContentListFilterForContent(tha, cdlv), withNavigation ? getContentNavigationFilter(cdlv) : null);
        
        // A status filter with code 4 is added only when the existing filter has no field filter
        // that noStatusFilterExists matches, so a caller's own status filter is not overridden.
        if(draftFinal && noStatusFilterExists(filter)) {
            int status = 4;
            filter = addContentStatusFilter(status, filter);
        }
        query.setFilter(filter);
        
        boolean descending = cdlv.position == 2 || cdlv.position == 3;

        if (descending) {
            query.getOrdering().descending(getFieldID(cdlv, false));
        } else {
            query.getOrdering().ascending(getFieldID(cdlv, false));
        }
        return query;
    }

    /**
     * Group and content queries each use their own field id for the same sort mode, so groups and
     * contents are ordered by corresponding columns.
     */
    private int getFieldID(ContentDirectoryListViewImpl cdlv, boolean isGroup) {
        int result;
        
        // sort modes below 2 sort by name, the others by description
        if(isGroup) {
            if(cdlv.sortMode < 2) {
                result = 3;
            } else {
                result = 29;
            }
        } else {
            if(cdlv.sortMode < 2) {
                result = 10;
            } else {
                result = 18;
            }
        }
        
        return result;
    }

    /**
     * Walks the filter tree with a visitor and returns false as soon as a field filter matches
     * find(36, 36, 24); a null filter yields true.
     */
    private boolean noStatusFilterExists(final Filter iFilter) {
        final FilterImpl srcFilter = (FilterImpl) iFilter;
        boolean result = true;
        if(srcFilter != null) {
            result = new FilterVisitor() {
                boolean noStatusFilterExists = true;
                
                public boolean check() {
                    srcFilter.acceptVisitor(this, null);
                    return noStatusFilterExists;
                }
                
                public Object visit(FieldFilter filter, Object param) {
                    noStatusFilterExists = noStatusFilterExists && !filter.getFieldId().find(36, 36, 24);
                    return null;
                }
                
                public Object visit(Combine2 combine2, Object param) {
                    ((FilterImpl) combine2.getFilter1()).acceptVisitor(this, param);
                    ((FilterImpl) combine2.getFilter2()).acceptVisitor(this, param);
                    return null;
                }
                
                public Object visit(CombineN combineN, Object param) {
                    Filter[] filters = combineN.getFilter();
                    // The loop stops early once a match has been found; Combine2 always visits
                    // both sides.
                    for (int i = 0; noStatusFilterExists && i < filters.length; i++) {
                        FilterImpl filter = (FilterImpl) filters[i];
                        filter.acceptVisitor(this, param);
                    }
                    return null;
                }
            }.check();
        }
        
        return result;
    }

    private Filter getContentListFilterForContentGroup(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        String path = cdlv.getPath();

        ContentGroup cg = getContentGroup(tha, path);
        // Selects groups whose field 35 refers to the list's own group.
        Filter filter = FilterImpl.eqDAO(35, cg);

        return filter;
    }

    private Filter getContentListFilterForContent(TransactionHandler tha, ContentDirectoryListViewImpl cdlv) {
        Filter filter =  cdlv.filter;
        String path = cdlv.getPath();
        // A null path leaves only the list's own filter, so the query is not restricted to one
        // group.
        if (path != null) {
            ContentGroup cg = getContentGroup(tha, path);
            filter = FilterImpl.and(filter, FilterImpl.eqDAO(36, cg));
        }
        
        return filter;
    }

    /**
     * Codes 1 to 4 each build a different condition on field 24, codes 3 and 4 also accepting the
     * opposite value when field 39 is null; any other code throws IllegalArgumentException.
     */
    private Filter addContentStatusFilter(int contentStatus, Filter filter) {
        Filter statusFilter = null;
        switch (contentStatus) {
            case 1:
                statusFilter = FilterImpl.eq(24, Boolean.TRUE);
                break;
            case 2:
                statusFilter = FilterImpl.eq(24, Boolean.FALSE);
                break;
            case 3:
                statusFilter = FilterImpl.or(FilterImpl.eq(24, Boolean.FALSE),
                        FilterImpl.and(FilterImpl.eq(24, Boolean.TRUE),
                                FilterImpl.eqDAO(39, null)));
                break;
            case 4:
                statusFilter = FilterImpl.or(FilterImpl.eq(24, Boolean.TRUE), FilterImpl
                        .and(FilterImpl.eq(24, Boolean.FALSE), FilterImpl
                                .eqDAO(39, null)));
                break;
            default:
                throw new IllegalArgumentException();
        }

        return FilterImpl.and(filter, statusFilter);
    }

    /**
     * Only a content offset (node type 1) narrows the content query; the comparisons are
     * inclusive, so the offset entry itself appears again on the new page. Positions 0 and 3 get
     * no filter.
     */
    private Filter getContentNavigationFilter(ContentDirectoryListViewImpl cdlv) {
        Filter filter = null;
        if (cdlv.offset != null && cdlv.offset.getNodeType() == 1) {
            switch (cdlv.position) {
                case 1:
                    filter = FilterImpl.ge(10, cdlv.offset.getName());
                    break;
                case 2:
                    filter = FilterImpl.le(10, cdlv.offset.getName());
                    break;
            }
        }
        return filter;
    }

    /**
     * Same as the content navigation filter but for a group offset (node type 2), comparing on the
     * group name field.
     */
    private Filter getContentGroupNavigationFilter(ContentDirectoryListViewImpl cdlv) {
        Filter filter = null;
        if (cdlv.offset != null && cdlv.offset.getNodeType() == 2) {
            switch (cdlv.position) {
                case 1:
                    filter = FilterImpl.ge(3, cdlv.offset.getName());
                    break;
                case 2:
                    filter = FilterImpl.le(3, cdlv.offset.getName());
                    break;
            }
        }
        return filter;
    }

    /**
     * The element type is not checked here; callers pick T to match the entity the query selects.
     */
    private <T> Iterator<T> executeQuery(TransactionHandler tha, Query query) {
        Database database = ManagerHelper.getDatabase(null, tha);
        QueryResult<T> qr = database.executeQuery(tha, query, null, 0);
        return qr.getIterator();
    }

    /**
     * Backward and end pages were read in descending order and are reversed here; their leftover
     * flag sets moreUp, forward and start pages set moreDown.
     */
    private void finishList(ContentDirectoryListViewImpl cdlv, boolean hasMore) {
        if (cdlv.position == 2 || cdlv.position == 3) {
            Collections.reverse(cdlv.nodes);
            cdlv.moreUp = hasMore;
        } else {
            cdlv.moreDown = hasMore;
        }
        
        // With nothing further down, the current page becomes the last page, overriding the
        // estimate from the counts.
        if (!cdlv.moreDown) {
            cdlv.maxPages = cdlv.currentPage;
        }
        // After paging, the list is re-anchored at its first visible node with position 1, so a
        // plain refresh reloads the same page forward; an empty result falls back to the start.
        if (cdlv.position != 0 && cdlv.position != 3) {
            if (cdlv.nodes.isEmpty()) {
                cdlv.position = 0;
                cdlv.offset = null;
            } else {
                cdlv.position = 1;
                cdlv.offset = (ContentDirectoryNodeImpl) cdlv.nodes.get(0);
            }
        }
    }

    private void fillInContentGroups(ContentDirectoryListViewImpl cdlv, Iterator<ContentGroup> contentGroupIter,
            int maxNodes) {
        // Stops at maxNodes counted over all children already added, so groups and contents share
        // one page budget.
        while (contentGroupIter.hasNext() && cdlv.childrenSize() < maxNodes) {
            ContentGroup cg = contentGroupIter.next();
            ContentGroupViewImpl cgv = new ContentGroupViewImpl(cdlv, cg.getPath(), cg.getDatabaseId());
            cgv.description = cg.getDescription();
            // The group's update time is turned into a Date for display.
            cgv.setLastChangeTime(new Date(cg.getLastUpdateTime()));
            cdlv.addChild(cgv);
        }
    }
    
    /**
     * Logger for database errors that are logged and skipped while filling the list.
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);     
    
    private void fillInContents(ContentDirectoryListViewImpl cdlv, Iterator<StandardContent> contentIter,
            int maxNodes) {
        // knownNames lists identities already shown on this page, so a second row with the same
        // identity is merged instead of added.
        final Set<String> knownNames = new HashSet<String>();
        StandardContent lastContent = null;
        ContentViewImpl lastContentView = null;
        while (contentIter.hasNext() && cdlv.childrenSize() < maxNodes) {
            StandardContent sc = contentIter.next();
            ContentViewImpl cv = null;
            try {
                final String identity = BAO.StandardContent().getIdentity(sc);
                if(knownNames.contains(identity)) {
                    // A duplicate directly following its twin with a different final status is
                    // linked to it and the earlier view is marked with status 3; non-adjacent
                    // duplicates are just skipped.
                    if (lastContent != null) {
                        String lastContentIdentity = BAO.StandardContent().getIdentity(lastContent);
                        if (lastContentIdentity.equals(identity)) {
                           
                            if(lastContent.getFinalStatus() != sc.getFinalStatus()) {
                                sc.setOtherContent(lastContent);
                                if(lastContentView != null) {
                                    lastContentView.contentStatus = 3;
                                }
                            }
                        }
                    }
                } else {
                    knownNames.add(identity);
                    
                    ContentGroup group = sc.getContentGroup();
                    String fullPath = ContentDirectoryPathSeparator.getFullPath((group == null) ? ""
                            : group.getPath(), sc.getName());
                    cv = new ContentViewImpl(cdlv, fullPath, sc.getDatabaseId());
                    
                    StandardContent otherContent = null;
                    try {
                        // A failing lookup of the linked content is logged and treated as no
                        // linked content.
                        otherContent = sc.getOtherContent();
                    } catch (DatabaseException ex) {
                        logLogger.info("", ex); 
                    }
                    
                    // Status 3 when a linked content exists, 2 for final content, 1 otherwise.
                    if(otherContent != null) {
                        cv.contentStatus = 3;
                    } else if (sc.getFinalStatus()) {
                        cv.contentStatus = 2;
                    } else {
                        cv.contentStatus = 1;
                    }
                    cv.contentType = sc.getType();

                    // With a linked content, its update time and description are shown instead of
                    // this row's.
                    if(otherContent != null) {
                        cv.lastChangeTime = new Date(otherContent.getLastUpdateTime());
                        cv.description = otherContent.getDescription();
                    } else {
                        cv.lastChangeTime = new Date(sc.getLastUpdateTime());
                        cv.description = sc.getDescription();
                    }
                    
                    // Attribute values are read in the default locale with LocalePolicy.ANY; a
                    // null requestedAttributes leaves cv.attributes unset.
                    if (cdlv.requestedAttributes != null) {
                        cv.attributes = new HashMap<String, String>();
                        Iterator<String> iter = cdlv.requestedAttributes.iterator();
                        String attribute;
                        String attrValue;
                        while (iter.hasNext()) {
                            attribute = iter.next();
                            attrValue = BAO.StandardContent().getAttributeValue(sc,
                                    attribute,
                                    LocaleHelper.getInstance().getDefaultLocaleString(),
                                    LocalePolicy.ANY);
                            cv.attributes.put(attribute, attrValue);
                        }
                    }
                    cdlv.addChild(cv);
                }
                // Tracks the previous row for the adjacency check; for duplicates cv is null, so
                // lastContentView becomes null too.
                lastContent = sc;
                lastContentView = cv;
            } catch (DatabaseException ex) {
                logLogger.info("", ex); 
            }

        }
    }

}
