/*
 * Holds the paging state of a content directory list that the controller fills: page size, filter,
 * navigation position and offset, counts and the visible nodes. addChild and clearChildren keep
 * the nodes list in step with the component's children, and reset returns the paging state to the
 * first page.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.gui.component.UIComponent;
import de.elvotec.util.ContentDirectoryPathSeparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentDirectoryListViewImpl extends BaseNode implements ContentDirectoryListView {

    private static final long serialVersionUID = 6832713108773333755L;

    /**
     * Maximum number of nodes read for one page; the two-argument constructor uses 20.
     */
    int pageSize;

    Filter filter; // default(no filter) -> all entries

    Collection<String> requestedAttributes;

    /**
     * Navigation state read by the controller: 0 start, 1 forward, 2 backward, 3 end; paging
     * refreshes leave it at 0 or 1.
     */
    int position;

    public ContentDirectoryListViewImpl(DBIdent dbIdent, String path, int pageSize) {
        super(dbIdent, path);

        this.pageSize = pageSize;
        this.nodes = new ArrayList<ContentDirectoryNode>(pageSize);
    }

    public ContentDirectoryListViewImpl(DBIdent dbIdent, String path) {
        this(dbIdent, path, 20);
    }
    
    @Override
    public void setPath(String path) {
        // The name is only derived from a non-null path, so a null path keeps the previous name.
        this.path = path;
        if (path != null) {
            name = ContentDirectoryPathSeparator.getName(path);
        }
    }
    
    /**
     * Puts the list back to its start page; the filter, sort mode, offset and attribute request
     * are not touched.
     */
    public void reset() {
        this.position = 0;
        
        this.moreUp = false;
        
        this.moreDown = false;
        
        this.maxPages = 1;
        
        this.currentPage = 1;
        
        this.contentCount = 0; 
                
        this.contentGroupCount = 0;
        
        nodes.clear();
   }
    
    
    int sortMode = 0;

    /**
     * First node of the page that navigation continues from; null means no offset.
     */
    ContentDirectoryNodeImpl offset;

    int contentCount;

    int contentGroupCount;

    int currentPage = 1;

    int maxPages = 1;

    boolean moreUp;

    boolean moreDown;

    boolean showGroups = true;

    /**
     * Mirrors the children added through this class, in display order; the controller reverses it
     * in place after descending reads.
     */
    List<ContentDirectoryNode> nodes;

    public int getContentCount() {
        return contentCount;
    }

    public List<ContentDirectoryNode> getContentDirectoryNodes() {
        return nodes;
    }

    public int getContentGroupCount() {
        return contentGroupCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getMaxPages() {
        return maxPages;
    }

    public boolean getMoreDown() {
        return moreDown;
    }

    public boolean getMoreUp() {
        return moreUp;
    }

    public boolean getShowGroups() {
        return showGroups;
    }

    public void setSortMode(int stMode) {
        this.sortMode = stMode;
    }

    public Collection<String> getRequestedAttributes() {
        return requestedAttributes;
    }

    public void setRequestedAttributes(Collection<String> requestAttributes) {
        requestedAttributes = requestAttributes;
    }
    
    @Override
    public void addChild(UIComponent child) {
        // The node list is updated before the superclass, so both stay in step; a child that is
        // not a ContentDirectoryNode fails the cast before anything is added.
        nodes.add((ContentDirectoryNode) child);
        super.addChild(child);
    }
    
    @Override
    public void clearChildren() {
        nodes.clear();
        super.clearChildren();
    }
}
