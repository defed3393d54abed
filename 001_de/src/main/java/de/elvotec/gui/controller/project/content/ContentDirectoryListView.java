/*
 * Read-only view of one page of a content directory listing: its name and path, paging flags and
 * counts, the visible nodes, plus setters for sort mode and requested content attributes.
 */
package de.elvotec.gui.controller.project.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.component.UIComponent;

import java.util.Collection;
import java.util.List;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ContentDirectoryListView extends UIComponent {

    public String getName();

    public String getPath();

    public boolean getMoreUp();

    public boolean getMoreDown();

    public boolean getShowGroups();

    public int getContentGroupCount();

    public int getContentCount();

    public int getCurrentPage();

    public int getMaxPages();

    public void setSortMode(int sortMode);

    public List<ContentDirectoryNode> getContentDirectoryNodes();
    
    public Collection<String> getRequestedAttributes();

    public void setRequestedAttributes(Collection<String> requestedAttributes);
}
