package de.elvotec.dbaccess.helper.query;

/**
 * Ids of the indexes a query may name as a hint (see QueryImpl(int, int)).
 */
public interface IndexConstants {
	/**
	 * Means the query names no index as a hint.
	 */
	int NO_INDEX = -1;
	int IMPORTREFERENCELIST_IMPORTREFERENCELISTNAMEINDEX = 1;
}
