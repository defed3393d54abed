package de.elvotec.versant.openaccess.core.jdbc.sql;

/**
 * The SQL dialect of the store's database.
 */
public class SqlDriver {

	/**
	 * @return the dialect for a JDBC URL
	 */
	public static SqlDriver forUrl(String url) {
		// A null URL or any other prefix gets the generic dialect; the prefix check is
		// case-sensitive.
		return url != null && (url.startsWith("jdbc:mysql:") || url.startsWith("jdbc:mariadb:")) ? new MsSqlDriver() : new SqlDriver();
	}

	/**
	 * Called at shutdown of the database service; the driver keeps no resources (connections
	 * belong to the pool, which the database service closes).
	 */
	public static void shutdown() {
	}

	public String getName() {
		return "sql";
	}
}
