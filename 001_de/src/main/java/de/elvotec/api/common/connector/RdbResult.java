/*
 * Exposes a database connector result as one or more tables of string rows. Every accessor comes
 * in a form without a table number and in a form that takes tableNr. Rows are read either with
 * hasNextRow and nextRow or through an iterator.
 */
package de.elvotec.api.common.connector;

import java.util.Iterator;

/**
 * The result of the database connector: tables of rows.
 */
public abstract class RdbResult extends ConnectorResult {

	public abstract int getColumnCount();

	public abstract int getColumnCount(int tableNr);

	public abstract String getDbDescription();

	public abstract String getColumnDescription(int column);

	public abstract String getColumnDescription(int tableNr, int column);

	public abstract int getTableCount();

	public abstract int getRowCount();

	public abstract int getRowCount(int tableNr);

	public abstract boolean hasNextRow();

	public abstract boolean hasNextRow(int tableNr);

	public abstract Iterator iterator();

	public abstract Iterator iterator(int tableNr);

	public abstract String[] nextRow();

	public abstract String[] nextRow(int tableNr);
}
