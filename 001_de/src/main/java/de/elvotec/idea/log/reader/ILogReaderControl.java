/*
 * Control interface for a paged, filterable log table. Implementations deliver the lines of the
 * current page and move between pages, lines and column positions. They run text searches and
 * column filters, and keep view state such as the selected line, lines per page, the detail and
 * popup flags and the current file. Filters appear as a list of FilterItem rows and change either
 * one at a time through add and remove calls or in bulk from string and int arrays. The interface
 * extends Serializable, so an implementation's non-transient fields must also be serializable for
 * an instance to be written out.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface ILogReaderControl extends Serializable {

	/**
	 * Reading can fail on I/O or on an unsupported character encoding, and both reach the caller
	 * as checked exceptions.
	 */
	public List<TableLine> getLogLines() throws UnsupportedEncodingException, IOException;
	
	public void computeGotoLine(int lineNumber);
	
	public void switchToLastIndex();
	
	public void switchToNextIndex();
	
	public void switchToPreviousIndex();
	
	public void switchToFirstIndex();

	public void computeLastCol(String lineActionGotoLastCol[], String colLineKeys[], int colno);
	
	public void computeNextCol(String lineActionGotoLastCol[], String colLineKeys[], int colno);
	
	public void computePreviousCol(String lineActionGotoLastCol[], String colLineKeys[], int colno);
	
	public void computeFirstCol(String lineActionGotoLastCol[], String colLineKeys[], int colno);
	
	public boolean computeFirstPrev();

	public boolean computeLastNext();

	public ShiftList<TableInfoEntry> getTableInfo();
	
	public boolean isSearchActive();
	
	public int getCurrentIndex();

	public void setCurrentIndex(int currentIndex);
	
	public int getSelectedLine();
	
	public void setSelectedLine(int selectedLine);
	
	public boolean isDetailOpen();
	
	public void setDetailOpen(boolean detailOpen);
	
	public boolean isTakeCache();
	
	public void setTakeCache(boolean takeCache);
	
	public String getLogCategory();

	public void setLogCategory(String logCategory);

	public String getLogLevel();

	public void setLogLevel(String logLevel);

	public int getLinesPerPage();

	public void setLinesPerPage(int linesPerPage);

	public void computeChangeLine(int lineno);

	public boolean computeFirstPrevCol(int column);

	public boolean computeLastNextCol(int column);
	
	public void setTableInfoConfig(ShiftList<TableInfoEntry> tableInfo);
	
	public ShiftList<TableInfoEntry> getTableInfoConfig();
	
	public void setTableInfo(ShiftList<TableInfoEntry> tableInfo);
	
	public String getSearchText();
	
	public void computeSearch(String searchText);
	
	public List<FilterItem> getFilters();
	
	public void addFilter();
	
	public void removeFilter(int filterIndex);
	
	public void updateColumnData(String[] filterText, String[] columnSet);
	
	public String[] getTableHeader();
	
	public void computeFilter(String[] filterText, int[] activation, String[] columnSet);
	
	public int getIndexOfSelectedLine();
	
	public void saveFilter(String[] filterText, int[] activation, String[] columnSet);
	
	/**
	 * This method and the next two are declared without a modifier but are still public, as every
	 * interface method is.
	 */
	void refreshFileMapping();

	void setSearchActive(boolean searchActive);
	
	boolean isBackAfterFailedSearch();
	
	public void setBackAfterFailedSearch(boolean backAfterNotFound);
	
	/**
	 * returns the searched text within the given text
	 * @param text
	 * @param expression
	 */
	public List<MarkedText> getMarkedSearchText(String text, String expression);
	
	/**
	 * Each entry pairs a file name with a line number, a line count and a modification time.
	 */
	public List<LinesPerFile> getFileMapping();

	public VirtualPageReader getPageReaderReference();

	public void allowMemory(boolean allow, long size);
	
	public void allowMemory(boolean allow);
	
	public void computeSelectedLine(int lineno);

	public int computeCommentColSpan();
	
	public File getCurrentFile();
	
	public String getPopupOpen();
	
	public void setPopupOpen(String open);

	public int getCurrentItem();

	public void setCurrentItem(int currentItem);
	
	/**
	 * The returned object reports cancellation only once it is interrupted and its time has
	 * passed.
	 */
	public Interruptable getInterruptable();

	public int getCurrentLineCount();
	
	public boolean isNewFilterInserted();
	
	public void setNewFilterInserted(boolean newFilterInserted);
	
	public void closeFile();
	
	public void setNextDirection(boolean nextDirection);
	
	/**
	 * Elements are typed as TableLine, so they can be LogLine or CommentLine instances.
	 */
	public List<TableLine> getLineCache();
	
	public void setLRUinfo(Map<String, String> tableInfo, int tableInfoSize);
	
	public void addInitialFilter();
}
