/*
 * Declares the contract of a serializable report for an export or import run: printed lines,
 * counts of objects, errors and warnings, objects to try again, abort mode, export directory and
 * database alias. It holds no code, so how print and println use their Level and when flushing
 * happens are left to the implementations.
 */
package de.elvotec.idea.staging;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.logging.model.Level;
import de.elvotec.util.Requestor;

import java.io.Serializable;
import java.util.List;

/**
 * The report of an export or import: the lines printed, the counts of objects, errors and
 * warnings, and the objects to try again.
 */
public interface ImexReport extends Serializable {

	int getErrors();

	int getWarnings();

	List<String> getReport();

	void setImexInfoGuidString(String aGuidString);

	String getImexInfoGuidString();

	/**
	 * Declared to throw DatabaseException, so every caller must handle a failed write.
	 */
	void flushToImexInfo() throws DatabaseException;

	void close();

	boolean tryAgain();

	List getTryAgainObjects();

	void setTryAgainObjects(List aList);

	/**
	 * The object count is a long, while errors and warnings are counted as int.
	 */
	long getObjects();

	void incObjects();

	int getState();

	String getCurrentAction();

	void print(Level aLevel, Object obj);

	void println(Level aLevel, String aString);

	void println(Level aLevel, Object obj, boolean aPrintPrefixFlag);

	void stopBuffering(String aString);

	void setQuietMode(boolean aMode);

	void setModeAbort();

	boolean getModeAbort();

	void setExportDirectory(String aExportDirectory);

	String getExportDirectory();

	<S extends Requestor> S getSession();

	boolean isFlushToDatabase();

	void setFlushToDatabase(boolean flushToDatabase);

	DBIdent getDbAlias();

	void setDbAlias(DBIdent dbIdent);
}
