/*
 * Holds the list of transport zip archives for a paged, sortable table, along with its paging
 * counters, sort mode and filter. updateZipParameters copies each archive entry into a row of
 * seven strings, whose columns are the PARAM_ indexes, and sorts the rows with the session's GUI
 * locale. The row getters then read by index. hasNext and hasPreview compare the counters against
 * MAX_ROW rows per page.
 */
package de.elvotec.xmaps.transport.gui;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.SortArray;
import de.elvotec.idea.util.StringTool;
import de.elvotec.xmaps.transport.TransportPackageController;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RevisionInfo(revision = "$Revision: 63248 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransportZipContext implements Serializable {

	public static final String SESSION_ZIP_ENTRIES = "session.ilistcomp.context";
	public static final String SESSION_SELECTED_FILE = "session.ilistcomp.selected.file";
	public static final String PARAM_SELECTED_FILE = "selected_file";
	public static final String PARAM_SELECT_ALL = "select_all";
	public static final String SCROLL_MODE = "scroll_mode";

	/**
	 * Sort modes come in ascending/descending pairs, and -1 means no sorting.
	 */
	public static final int SORT_MODE_EMPTY = -1;
	public static final int SORT_DATE_ASC = 0;
	public static final int SORT_DATE_DESC = 1;
	public static final int SORT_USER_ASC = 2;
	public static final int SORT_USER_DESC = 3;
	public static final int SORT_NAME_ASC = 4;
	public static final int SORT_NAME_DESC = 5;
	public static final int SORT_DESCRIPTION_ASC = 6;
	public static final int SORT_DESCRIPTION_DESC = 7;

	/**
	 * Column indexes into each row. setInArray writes literal indexes 0 to 6 in the same order, so
	 * both must stay in step.
	 */
	public static final int PARAM_FILE = 0;
	public static final int PARAM_DATE = 1;
	public static final int PARAM_USER = 2;
	public static final int PARAM_NAME = 3;
	public static final int PARAM_DESC = 4;
	public static final int PARAM_CORRUPT = 5;
	public static final int PARAM_PRECONDITION = 6;

	/**
	 * Rows per page, the threshold that hasNext and hasPreview check.
	 */
	public static final int MAX_ROW = 18;

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	/**
	 * One row per archive; it stays null until a non-null entry list is given.
	 */
	private String[][] zipParameter;

	private int sortMode = SORT_DATE_DESC;
	private int startCounter;
	private int endCounter;
	private int zipSize;
	private boolean displayFilter = false;
	private ZipFilter filter = new ZipFilter();

	/**
	 * Builds the context and fills and sorts it right away, so session must be usable whenever the
	 * list is non-null.
	 */
	public static TransportZipContext newInstance(WebletSession session,
			List<TransportPackageController.ZipArchiveNameEntry> zipArchiveNameEntries) {
		TransportZipContext result = new TransportZipContext();
		result.updateZipParameters(session, zipArchiveNameEntries);
		return result;
	}

	private TransportZipContext() {
		super();
	}

	/**
	 * A null list leaves no rows and a size of 0, so the text getters return "". Each refresh also
	 * resets paging to start 0 and end -1.
	 */
	public void updateZipParameters(WebletSession session, List<TransportPackageController.ZipArchiveNameEntry> zipArchiveNameEntries) {
		zipParameter = null;
		zipSize = 0;
		if (zipArchiveNameEntries != null) {
			zipSize = zipArchiveNameEntries.size();
			zipParameter = new String[zipSize][7];
			for (int i = 0; i < zipSize; i++) {
				TransportPackageController.ZipArchiveNameEntry entry = zipArchiveNameEntries.get(i);
				setInArray(i, entry);
			}
			// sort updated list
			sortItem(session);
		}
		startCounter = 0;
		endCounter = -1;
	}

	private void setInArray(int i, TransportPackageController.ZipArchiveNameEntry entry) {
		zipParameter[i][0] = entry.getName();
		// The date is kept as its decimal string, and getDate parses it back with
		// StringTool.toLong.
		zipParameter[i][1] = String.valueOf(entry.getDate());
		zipParameter[i][2] = entry.getUserLogin();
		zipParameter[i][3] = entry.getTransportPackageName();
		zipParameter[i][4] = entry.getDescription();
		zipParameter[i][5] = Boolean.toString(entry.isCorrupt());
		zipParameter[i][6] = entry.getPrecondition();
	}

	public String getFileName(int i) {
		if (zipParameter == null) {
			return "";
		}
		return zipParameter[i][0];
	}

	/**
	 * Returns "" when there are no rows or the parsed value is not positive; for example "0" gives
	 * "". Like the other getters, i must lie between 0 and getSize() - 1.
	 */
	public String getDate(int i, DateFormat dateFormat) {
		String result = "";
		if (zipParameter != null) {
			String dStr = zipParameter[i][1];
			long date = StringTool.toLong(dStr);
			if (date > 0) {
				result = dateFormat.format(new Date(date));
			}
		}
		return result;
	}

	public String getUserName(int i) {
		if (zipParameter == null) {
			return "";
		}
		return zipParameter[i][2];
	}

	public String getPckName(int i) {
		if (zipParameter == null) {
			return "";
		}
		return zipParameter[i][3];
	}

	public String getDescription(int i) {
		if (zipParameter == null) {
			return "";
		}
		return zipParameter[i][4];
	}

	public int getSize() {
		return zipSize;
	}

	/**
	 * Accepts -1 and above. A value above 7 is stored, but sortItem's switch matches no case for
	 * it, so the rows keep their order.
	 */
	public void setSortMode(int mode) {
		if (mode > -2) {
			sortMode = mode;
		}
	}

	/**
	 * Reports -1 when there are fewer than 2 rows, while the stored mode stays unchanged.
	 */
	public int getSortMode() {
		int sort = sortMode;
		if (zipParameter == null || getSize() < 2) {
			sort = SORT_MODE_EMPTY;
		}
		return sort;
	}

	/**
	 * Does nothing without rows or in mode -1. The date pre-sort gives ties in user or name a
	 * newest-first order only if SortArray.sort keeps equal rows in order. Description sorts get
	 * no pre-sort.
	 */
	public void sortItem(WebletSession session) {
		if (zipParameter != null && sortMode > SORT_MODE_EMPTY) {
			Locale locale = session.getGuiLocale();
			// user and name sorts are pre-sorted by date descending
			if (sortMode >= SORT_USER_ASC && sortMode <= SORT_NAME_DESC) {
				SortArray.sort(zipParameter, false, locale, PARAM_DATE);
			}
			switch (sortMode) {
				case SORT_DATE_ASC:
					SortArray.sort(zipParameter, true, locale, PARAM_DATE);
					break;
				case SORT_DATE_DESC:
					SortArray.sort(zipParameter, false, locale, PARAM_DATE);
					break;
				case SORT_USER_ASC:
					SortArray.sort(zipParameter, true, locale, PARAM_USER);
					break;
				case SORT_USER_DESC:
					SortArray.sort(zipParameter, false, locale, PARAM_USER);
					break;
				case SORT_NAME_ASC:
					SortArray.sort(zipParameter, true, locale, PARAM_NAME);
					break;
				case SORT_NAME_DESC:
					SortArray.sort(zipParameter, false, locale, PARAM_NAME);
					break;
				case SORT_DESCRIPTION_ASC:
					SortArray.sort(zipParameter, true, locale, PARAM_DESC);
					break;
				case SORT_DESCRIPTION_DESC:
					SortArray.sort(zipParameter, false, locale, PARAM_DESC);
					break;
			}
		}

	}

	/**
	 * A negative counter is clamped to 0.
	 */
	public void setStartCounter(int counter) {
		if (counter < 0) {
			startCounter = 0;
		}
		else {
			startCounter = counter;
		}
	}

	public int getStartCounter() {
		return startCounter;
	}

	/**
	 * Capped at zipSize, with no lower bound, so the initial -1 can stay.
	 */
	public void setEndCounter(int counter) {
		if (counter > zipSize) {
			endCounter = zipSize;
		}
		else {
			endCounter = counter;
		}
	}

	public int getEndCounter() {
		return endCounter;
	}

	/**
	 * With 40 rows, an end counter of 18 gives true and 40 gives false. With 18 rows or fewer it
	 * is always false.
	 */
	public boolean hasNext() {
		return endCounter < zipSize && zipSize > MAX_ROW;
	}

	/**
	 * True once the end counter is past the first page: 36 gives true and 18 gives false.
	 */
	public boolean hasPreview() {
		return endCounter > MAX_ROW;
	}

	public boolean isDisplayFilter() {
		return displayFilter;
	}

	public void setDisplayFilter(boolean aDisplayFilter) {
		displayFilter = aDisplayFilter;
	}

	public void setFilter(ZipFilter aFilter) {
		filter = aFilter;
	}

	public ZipFilter getFilter() {
		return filter;
	}

	/**
	 * Has no null check, unlike the text getters, so rows must exist. It reads the value written
	 * by Boolean.toString.
	 */
	public boolean isCorrupt(int i) {
		return BasicStringTool.isPositive(zipParameter[i][5]);
	}

	public String getPrecondition(int i) {
		return zipParameter[i][6];
	}

}
