/*
 * Holds the outcome of one or more database queries as numbered results, each with its own column
 * descriptions, statements, prepared-statement strings, rows of String values and a read cursor.
 * The default constructor sets up a single result, and every overload without a result index works
 * on result 0. setResultCount sizes all per-result arrays together and must be called before
 * filling in data, since it discards anything stored so far. Rows can be read by index, through a
 * fresh Iterator, or through the stateful nextRow and hasNextRow pair.
 */
package de.elvotec.idea.rdb;

import de.elvotec.common.revision.RevisionInfo;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Simple class to hold some rows of data from a database query.
 */
@RevisionInfo(revision = "$Revision: 66886 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdbResponse
                implements Serializable {

        private static final long serialVersionUID = -3685319639344399473L;

	/**
	 * Equals the length of every per-result array; setResultCount keeps them in step.
	 */
	private int results;

	private String dbDescription;

	/**
	 * The column count of a result is the number of descriptions added to it, so one description
	 * must be added per column.
	 */
	private List<String>[] descriptions;

	private List<String>[] statements;

	private List<String[]>[] rows;

	/**
	 * One cursor per result, null until hasNextRow or nextRow first needs it.
	 */
	private Iterator[] cursor;
	private List<String>[] preparedSatementToStrings;

	public RdbResponse () {
		this.setResultCount (1);
	}

	@Override
	public final String toString() {
		StringBuilder retVal = new StringBuilder();

		retVal.append("RdbResponse: '")
			  .append(getDbDescription())
			  .append("' / results=")
			  .append(getResultCount());

		for (int cnt = 0; cnt < getResultCount(); cnt++) {
			retVal.append(" / ")
				  .append(cnt);
			retVal.append(":( cols=")
				  .append(getColumnCount(cnt));
			retVal.append(" / rows=")
				  .append(getRowCount(cnt))
				  .append(" )");

		}
		return new String (retVal);
	}

	/**
	 * Example: setResultCount(2) replaces all arrays with two empty results, losing earlier rows
	 * and descriptions; a count of 0 leaves every index-0 shortcut failing with
	 * ArrayIndexOutOfBoundsException, and a negative count throws NegativeArraySizeException.
	 */
	public final void setResultCount (int results) {
		this.results = results;
		// Generic arrays cannot be created directly, so raw List arrays are created and filled
		// with typed ArrayLists below.
		descriptions = new List[results];
		statements   = new List[results];
                preparedSatementToStrings = new List[results];
		rows         = new List[results];
		cursor       = new Iterator[results];

		for (int cnt = 0; cnt < results; cnt++) {
			descriptions[cnt] = new ArrayList<String>();
			statements[cnt]   = new ArrayList<String>();
                        preparedSatementToStrings[cnt] =new ArrayList<String>();
		}

		for (int cnt = 0; cnt < results; cnt++) {
			rows[cnt] = new ArrayList<String[]>();
		}

		for (int cnt = 0; cnt < results; cnt++) {
			cursor[cnt] = null;
		}
	}

	public final int getResultCount () {
		return results;
	}

	public final int getRowCount () {
		return getRowCount(0);
	}

	/**
	 * A result index outside 0 to results - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public final int getRowCount (int result) {
		return rows[result].size();
	}

	public final String[] getRow (int result, int row) {
		return rows[result].get(row);
	}

	public final int getColumnCount () {
		return getColumnCount(0);
	}

	/**
	 * Counts descriptions, not row width, so rows whose arrays have a different length are not
	 * detected.
	 */
	public final int getColumnCount (int result) {
		return descriptions[result].size();
	}

	public final void setDbDescription (String description) {
		dbDescription = description;
	}

	public final String getDbDescription () {
		return dbDescription;
	}

	public final void setDescription (String description) {
		setDescription (0, description);
	}

	/**
	 * Appends rather than replaces: calling it twice for result 0 gives that result two columns.
	 */
	public final void setDescription (int result, String description) {
		descriptions[result].add(description);
	}

	/**
	 * Also appends, so statements are numbered in the order they are added.
	 */
	public final void setStatement (int result, String statement) {
		statements[result].add(statement);
	}

        public final void setPreparedStatementToStrings(int result, String statement)
        {
                preparedSatementToStrings[result].add(statement);
        }

	public final String getDescription (int column) {
		return getDescription (0, column);
	}

	public final String getStatement (int column) {
		return getStatement (0, column);
	}
        public final String getPreparedStatementToStrings (int column)
        {
                return getPreparedStatementToStrings(0,column);
        }
        
	public final String getDescription (int result, int column) {
		return descriptions[result].get (column);
	}

	public final String getStatement (int result, int column) {
		return statements[result].get (column);
	}

        public final String getPreparedStatementToStrings (int result, int column)
        {
                return preparedSatementToStrings[result].get (column);
        }
        
	public final boolean appendRow (String[] data) {
		return appendRow(0, data);
	}

	/**
	 * ArrayList.add stores the array reference and always returns true.
	 */
	public final boolean appendRow (int result, String[] data) {
		return rows[result].add(data);
	}

	public final Iterator iterator () {
		return iterator (0);
	}

	/**
	 * Each call gives a new iterator that is independent of the nextRow cursor.
	 */
	public final Iterator iterator (int result) {
		return rows[result].iterator();
	}

	public final String[] nextRow () {
		return nextRow (0);
	}

	public final String[] nextRow (int result) {
		// The cursor is created lazily and kept between calls. Rows appended after it exists are
		// not safe to iterate, and the cursor is only reset by setResultCount; a copy made by
		// serialization starts again at the first row.
		if (cursor[result] == null) {
			cursor[result] = iterator (result);
		}
		// Calling past the last row throws NoSuchElementException, so hasNextRow should be checked
		// first.
		return (String[]) cursor[result].next();
	}

	public final boolean hasNextRow () {
		return hasNextRow (0);
	}

	/**
	 * Shares the cursor with nextRow, so this check and the following nextRow read the same
	 * position.
	 */
	public final boolean hasNextRow (int result) {
		if (cursor[result] == null) {
			cursor[result] = iterator (result);
		}
		return cursor[result].hasNext();
	}

	public int getStatementCount () {
		// Returns the number of results, not the number of statements added to one result; after
		// setResultCount(3) it is 3 even with no statements.
		return statements.length;
	}

	private void writeObject (ObjectOutputStream out) throws IOException {
		// The cursors are not serializable, so they are written unset, as setResultCount leaves
		// them; the serialized form stays the same.
		Iterator[] openCursors = cursor;
		cursor = new Iterator[results];
		try {
			out.defaultWriteObject();
		} finally {
			// Restored in finally so that the live object keeps its read positions even when
			// writing fails.
			cursor = openCursors;
		}
	}
}
