package de.elvotec.dbsupport.oajdo.helper;

/**
 * Holds the default fetch size of queries: the number of objects read ahead per query step.
 */
public final class QueryInterpreter {
	/**
	 * Volatile so that a limit set by one thread is seen by queries started in any other thread.
	 */
	private static volatile int defFetchSizeLimit = 25;

	private QueryInterpreter() {
	}

	public static void setDefFetchSizeLimit(int limit) {
		defFetchSizeLimit = limit;
	}

	public static int getDefFetchSizeLimit() {
		return defFetchSizeLimit;
	}
}
