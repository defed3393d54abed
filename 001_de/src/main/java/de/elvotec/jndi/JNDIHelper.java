package de.elvotec.jndi;

import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Access to the data sources that the servlet container offers by JNDI under
 * "java:comp/env/jdbc".
 */
public final class JNDIHelper {

	/** The JNDI context of the data sources. */
	public static final String JDBC_CONTEXT = "java:comp/env/jdbc";

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DATABASE);

	private JNDIHelper() {
	}

	/**
	 * @return the JNDI name of the data source
	 */
	public static String getBindnameForDataSource(String name) {
		// No check of the name: "mydb" gives "java:comp/env/jdbc/mydb", null gives
		// "java:comp/env/jdbc/null".
		return JDBC_CONTEXT + "/" + name;
	}

	/**
	 * @return the data sources offered: name to JNDI name (empty if JNDI is not available)
	 */
	public static Map<String, String> getDataSourcesMap() {
		// A TreeMap, so the names come sorted.
		Map<String, String> result = new TreeMap<>();
		try {
			Context context = new InitialContext();
			NamingEnumeration<NameClassPair> list = context.list(JDBC_CONTEXT);
			while (list.hasMore()) {
				String name = list.next().getName();
				result.put(name, getBindnameForDataSource(name));
			}
		} catch (NamingException ex) {
			// Logged only at debug level; names read before the failure stay in the result.
			logger.debug("JNDIHelper.getDataSourcesMap: no data sources: {}", ex.toString());
		}
		return result;
	}

	private static DataSource lookup(String name) throws NamingException {
		// A new InitialContext for every lookup.
		return (DataSource) new InitialContext().lookup(getBindnameForDataSource(name));
	}

	/**
	 * @return the JDBC driver name of the data source ("" if it cannot be reached)
	 */
	public static String getDriverNameForDataSource(String name) {
		// The connection is closed even when reading the metadata fails.
		try (Connection connection = lookup(name).getConnection()) {
			return connection.getMetaData().getDriverName();
		} catch (NamingException | SQLException | ClassCastException ex) {
			logger.debug("JNDIHelper.getDriverNameForDataSource: {}: {}", name, ex.toString());
			return "";
		}
	}

	/**
	 * @return true if a connection to the data source can be opened
	 */
	public static boolean checkConnection(String name) {
		try (Connection connection = lookup(name).getConnection()) {
			// Waits at most 5 seconds for the check; a connection that opens but does not answer
			// in time gives false.
			return connection.isValid(5);
		} catch (NamingException | SQLException | ClassCastException ex) {
			logger.debug("JNDIHelper.checkConnection: {}: {}", name, ex.toString());
			return false;
		}
	}
}
