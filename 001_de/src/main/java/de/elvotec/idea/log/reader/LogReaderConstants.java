/*
 * Shared constants for the log reader: panel sizes, page and paging line counts, the comment and
 * field-declaration markers, form parameter names, row style codes, parts of the log file name,
 * the text encoding, script names and two popup scripts. MultiFileReader and VirtualTableReader
 * implement this interface to use these values directly. LINE_CACHE_SIZE sets the entry limit of
 * the LRU line cache in MultiFileReader.
 */
package de.elvotec.idea.log.reader;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface LogReaderConstants {
	
	// Abmessungen
	public static final int DETAIL_WIDTH = 400;

	public static final int DETAIL_HEIGHT = 200;

	public static final int COLUMN_WIDTH = 450;

	public static final int COLUMN_HEIGHT = 670;
	
	// Anzahl der Daten / Seite
	public static final int DEFAULT_LINES_PER_PAGE = 100;

	// Wie viele Zeilen werden ueber die File-position angesprungen
	public static final int DEFAULT_LINES_FOR_PAGING = 50;

	// Kommentar- und Spalten-Kennzeichner
	public static final String LOG_COMMENT_MARKER = "#";

	/**
	 * VirtualTableReader reads a line starting with LOG_COMMENT_MARKER + this value as the column
	 * header. Only the first such line counts. For example, "#Fields: date time level" gives 4
	 * tokens, so there are 4 - 1 + 2 = 5 columns: no, date, time, level, logfile.
	 */
	public static final String LOG_FIELDS_DECLARATION = "Fields:";

	// Form Eingabe-Parameter
	public static final String READER = "rdeLogReaderControl";

	public static final String HEADER_INDEX = "headerIndex";

	public static final String INSERTED_COLUMN = "insertedColumn";

	public static final String SELECTED_LINE = "selectedLine";

	public static final String GOTO_LINE = "gotoLine";

	public static final String CHANGE_LINE_COUNT = "changeLineCount";

	public static final String SEARCH_TEXT = "searchText";

	public static final String CPARAM = "cparam";

	public static final String CHECK_PARAM = "check";

	public static final String WIDTH_PARAM = "widthParam";

	public static final String DELETE_FILTER = "deleteFilter";

	public static final String FILTER_SELECT = "filterSelect";

	public static final String FILTER_TEXT = "filterText";

	public static final String FILTER_CHECK = "filtercheck";

	public static final String CURRENT_ITEM = "currentItem";

	public static final String POPUP_OPEN = "popupOpen";

	// JSP Zeilen-Stil
	public static final int STYLE_SELECTED = 1;

	public static final int STYLE_NORMAL = 0;

	// Fest vorgegebene Konstanten
	public static final int LOG_LEVEL_INDEX = 3;

	public static final int LOG_CATECORY_INDEX = 9;

	// Namensbestandteile der rde-log-datei
	public static final String RDE_ = "rde_";

	public static final String LOG = ".log";
	
	public static final String RDE = "rde.log";
	
	/**
	 * VirtualPageReader.scanOnePage decodes the raw page bytes with this charset when it splits
	 * them into lines.
	 */
	public static final String ENCODING = "ISO-8859-1";

	public static final String SELECT_SCRIPT = "setSelection";

	public static final String CHANGE_SELECT = "changeSelection";
	
	// Groesse des Zeilen-Caches
	public static final int LINE_CACHE_SIZE = 100;
	
	// script to close popup window
    public static final String JS_BUTTON_POPUP_CLOSE = 
    	"if (parent.ioWebFormDesktop.popupWindow == null || " +
    	"parent.ioWebFormDesktop.popupWindow.closed) { " +
    	"parent.ioWebFormDesktop.document.ioForm." + LogReaderConstants.POPUP_OPEN + ".value = 'false'; " +
    	" }";
    
 	/**
 	 * Same check as JS_JUMP_POPUP_CLOSE's button counterpart above, but on self rather than
 	 * parent.ioWebFormDesktop. When the popup is null or closed, it sets the form field named by
 	 * POPUP_OPEN to 'false'.
 	 */
 	public static final String JS_JUMP_POPUP_CLOSE = 
    	"if (self.popupWindow == null || " +
    	"self.popupWindow.closed) { " +
    	"self.document.ioForm." + LogReaderConstants.POPUP_OPEN + ".value = 'false'; " +
    	" }";
}
