/*
 * Holds the browsing state of a content directory screen for one session. It keeps the group tree
 * and list views, the query filter, the sort and display mode, the project, the selection, the
 * back link and a row counter. The sort mode is pushed into the list view whenever either of them
 * is set, so the view always shows the current order. init resets every field and runs before the
 * view-based constructor fills in its values.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.gui.controller.project.content.ContentDirectoryListView;
import de.elvotec.gui.controller.project.content.ContentDirectoryView;
import de.elvotec.gui.controller.project.content.ContentGroupTreeView;
import de.elvotec.xmaps.content.group.ContentGroupConstants;

import java.io.Serializable;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ContentDirectoryContext implements Serializable, ContentGroupConstants {

	private static final long serialVersionUID = -5649496796093776153L;

	public ContentDirectoryContext() {
		init();
	}

	/**
	 * mode and project have no setters, so they are fixed by this constructor. The no-argument
	 * form leaves them 0 and null.
	 */
	public ContentDirectoryContext(final ContentDirectoryView aDirectoryView, final int aMode, final String aProject) {
		init();
		groupTree = aDirectoryView.getContentGroupTreeView();
		selectedGroupTree = aDirectoryView.getContentDirectoryListView();
		mode = aMode;
		project = aProject;
	}

	private void init() {
		groupTree = null;
		selectedGroupTree = null;
		filter = null;
		mode = 0;
		sortMode = 0;
		project = null;
		backlink = null;
		desktopAnchor = 0;
		row = 0;
		selectedKey = null;
		selectedItemPath = null;
		showAllGroups = false;
		showAllContents = false;
	}

	public ContentGroupTreeView getGroupTree() {
		return groupTree;
	}

	public void setGroupTree(ContentGroupTreeView aGroupTree) {
		groupTree = aGroupTree;
	}

	public String getSelectedItemPath() {
		return selectedItemPath;
	}

	public void setSelectedItemPath(String aSelectedItemPath) {
		selectedItemPath = aSelectedItemPath;
	}

	/**
	 * A new list view takes the sort mode already held here.
	 */
	public void setSelectedGroupTree(final ContentDirectoryListView aSelectedGroupTree) {
		selectedGroupTree = aSelectedGroupTree;
		if (selectedGroupTree != null) {
			selectedGroupTree.setSortMode(sortMode);
		}
	}

	public ContentDirectoryListView getSelectedGroupTree() {
		return selectedGroupTree;
	}

	/**
	 * Returns "" instead of null when no list view is set.
	 */
	public String getSelectedPath() {
		if (selectedGroupTree != null) {
			return selectedGroupTree.getPath();
		}
		return "";
	}

	/**
	 * Also applied to the current list view, if there is one.
	 */
	public void setSortMode(int stMode) {
		this.sortMode = stMode;
		if (selectedGroupTree != null) {
			selectedGroupTree.setSortMode(sortMode);
		}
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setFilter(ContentQueryImpl aFilter) {
		filter = aFilter;
	}

	public ContentQueryImpl getFilter() {
		return filter;
	}

	public int getMode() {
		return mode;
	}

	public String getProject() {
		return project;
	}

	public void setDesktopAnchor(final int aDesktopAnchor) {
		desktopAnchor = aDesktopAnchor;
	}

	public int getDesktopAnchor() {
		return desktopAnchor;
	}

	public String getSelectedKey() {
		return selectedKey;
	}

	public void setSelectedKey(final String aSelectedKey) {
		selectedKey = aSelectedKey;
	}

	public int getRow() {
		return row;
	}

	/**
	 * Returns the row before incrementing it: with row 0 it returns 0 and leaves 1. Use resetRow
	 * before a new pass.
	 */
	public int addRow() {
		return row++;
	}

	public void resetRow() {
		row = 0;
	}

	/**
	 * Turning groups off also turns contents off. Turning groups on leaves showAllContents as it
	 * was.
	 */
	public void setShowAllGroups(boolean aShow) {
		showAllGroups = aShow;
		if (!showAllGroups) {
			showAllContents = aShow;
		}
	}

	public boolean isShowAllGroups() {
		return showAllGroups;
	}

	public void setShowAllContents(boolean aShow) {
		showAllContents = aShow;
	}

	public boolean isShowAllContents() {
		return showAllContents;
	}

	public String getBacklink() {
		return backlink;
	}

	public void setBacklink(String backlink) {
		this.backlink = backlink;
	}

	/* property fields */
	private ContentGroupTreeView groupTree;
	/**
	 * Receives the sort mode on every change. null means no list is shown.
	 */
	private ContentDirectoryListView selectedGroupTree;
	private ContentQueryImpl filter;
	private String selectedItemPath;
	private int mode;
	private int sortMode;
	private String project;
	private String selectedKey;
	private String backlink;
	private int desktopAnchor;
	private int row;
	private boolean showAllGroups;
	private boolean showAllContents;
}
