package de.elvotec.dbsupport.oajdo.helper;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.CanNotUpdateDatabase;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbsupport.oajdo.helper.dialog.LsRepositoryOajdo;
import de.elvotec.dbsupport.oajdo.helper.dialog.OajdoLsdbInstance;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.lsrepository.LsdbInstance;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Connection settings, connection pool, schema and id allocation of the object store.
 * <p>
 * Settings (service configuration, program settings, Java system properties, then the default):
 * <ul>
 * <li><code>reddot.dbsupport.jdbc.url</code>, default
 * <code>jdbc:mariadb://localhost:3306/deliveryserver?createDatabaseIfNotExist=true</code> (a
 * <code>jdbc:mysql:</code> URL works the same way)</li>
 * <li><code>reddot.dbsupport.jdbc.user</code>, default <code>root</code></li>
 * <li><code>reddot.dbsupport.jdbc.password</code>, default empty</li>
 * <li><code>reddot.dbsupport.jdbc.driver</code>, default <code>org.mariadb.jdbc.Driver</code></li>
 * <li><code>reddot.dbsupport.jdbc.maxactive</code>, default 20</li>
 * </ul>
 * The schema is the resource <code>/sql/deliveryserver-mysql.sql</code>; its statements are
 * <code>CREATE TABLE IF NOT EXISTS</code> and run at start ({@link #ensureSchema()}).
 */
public final class DatabaseFactoryUtils {
	public static final String KEY_URL = "reddot.dbsupport.jdbc.url";
	public static final String KEY_USER = "reddot.dbsupport.jdbc.user";
	public static final String KEY_PASSWORD = "reddot.dbsupport.jdbc.password";
	public static final String KEY_DRIVER = "reddot.dbsupport.jdbc.driver";
	public static final String KEY_MAXACTIVE = "reddot.dbsupport.jdbc.maxactive";

	public static final String DEFAULT_URL = "jdbc:mariadb://localhost:3306/deliveryserver?createDatabaseIfNotExist=true";
	public static final String DEFAULT_USER = "root";
	public static final String DEFAULT_DRIVER = "org.mariadb.jdbc.Driver";

	public static final String SCHEMA_RESOURCE = "/sql/deliveryserver-mysql.sql";

	/**
	 * The name of the single ds_sequence row that hands out the ids of every logical database.
	 */
	private static final String SEQUENCE_NAME = "oid";
	/**
	 * Ids taken per round trip. Ids left in a block when the pool is closed are never handed out,
	 * because closeDataSource makes the next call take a new block.
	 */
	private static final int OID_BLOCK = 50;

	/**
	 * The kinds of connection a script may need.
	 */
	public enum ConnectionType {
		DEFAULT, ALTERTABLE, ADMIN
	}

	/**
	 * Volatile because getSetting reads it without the class lock.
	 */
	private static volatile ServiceConfiguration configuration;
	/**
	 * This field and the three below are only touched in synchronized methods or in allocateOids,
	 * which only nextOid calls; lastOid -1 means no block is held.
	 */
	private static BasicDataSource dataSource;
	private static boolean schemaChecked;
	private static long nextOid;
	private static long lastOid = -1;

	private DatabaseFactoryUtils() {
	}

	/**
	 * Takes the settings; a changed setting takes effect with the next pool.
	 */
	public static synchronized void config(ServiceConfigContext context) {
		// Only a changed URL or user replaces the pool here; a changed password, driver or pool
		// size takes effect only when the pool is next built.
		configuration = context;
		// the pool of the schema check at start was made before the settings were read
		if (dataSource != null && !(dataSource.getUrl().equals(getSetting(KEY_URL, DEFAULT_URL))
				&& dataSource.getUsername().equals(getSetting(KEY_USER, DEFAULT_USER)))) {
			closeDataSource();
		}
	}

	/**
	 * @return the value of a setting: program settings, then Java system property, then default
	 */
	public static String getSetting(String key, String defaultValue) {
		String result = null;
		ServiceConfiguration config = configuration;
		if (config != null) {
			result = config.getProperty(key, null);
		}
		try {
			// An empty value counts as unset at the first two levels; only an empty Java system
			// property is returned as it is instead of the default.
			if (result == null || result.length() == 0) {
				result = SysProp.getProperty(key);
			}
		} catch (RuntimeException ex) {
			// settings not loaded yet
		}
		if (result == null || result.length() == 0) {
			result = System.getProperty(key);
		}
		return result == null ? defaultValue : result;
	}

	/**
	 * @return a system parameter from the environment or the Java system properties, else the default
	 */
	public static String getSystemParameter(String name, String defaultValue) {
		// The environment comes before the system property, the reverse of getSetting's order, and
		// an empty environment variable is returned unchanged.
		String result = System.getenv(name);
		if (result == null) {
			result = System.getProperty(name);
		}
		return result == null ? defaultValue : result;
	}

	/**
	 * @return the pool of connections to the store
	 */
	public static synchronized DataSource getDataSource() {
		if (dataSource == null) {
			BasicDataSource ds = new BasicDataSource();
			ds.setDriverClassName(getSetting(KEY_DRIVER, DEFAULT_DRIVER));
			ds.setUrl(getSetting(KEY_URL, DEFAULT_URL));
			ds.setUsername(getSetting(KEY_USER, DEFAULT_USER));
			ds.setPassword(getSetting(KEY_PASSWORD, ""));
			// With auto-commit on, each statement commits by itself; only allocateOids and
			// dropDatabase switch it off to group statements.
			ds.setDefaultAutoCommit(true);
			// committed rows of other transactions are seen at once (the stores the product was made for)
			ds.setDefaultTransactionIsolation(java.sql.Connection.TRANSACTION_READ_COMMITTED);
			// A non-numeric maxactive setting throws NumberFormatException when the pool is built.
			ds.setMaxActive(Integer.parseInt(getSetting(KEY_MAXACTIVE, "20")));
			// Testing on borrow drops pooled connections the server closed while they were idle.
			ds.setValidationQuery("SELECT 1");
			ds.setTestOnBorrow(true);
			dataSource = ds;
		}
		return dataSource;
	}

	/**
	 * Closes the connection pool (at shutdown or when the settings changed).
	 */
	public static synchronized void closeDataSource() {
		if (dataSource != null) {
			try {
				dataSource.close();
			} catch (SQLException ex) {
				// closing anyway
			}
			dataSource = null;
			// The next pool may point to another store, so the schema check and the id block must
			// be redone for it.
			schemaChecked = false;
			lastOid = -1;
		}
	}

	/**
	 * Creates the tables of the store if they are missing.
	 */
	public static synchronized void ensureSchema() {
		// The flag is set only after all statements succeed; a failure leaves it false, and the
		// next call runs everything again, which CREATE TABLE IF NOT EXISTS allows.
		if (schemaChecked) {
			return;
		}
		List<String> statements = readSchema();
		try (Connection con = getDataSource().getConnection(); Statement stmt = con.createStatement()) {
			for (String sql : statements) {
				stmt.execute(sql);
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
		schemaChecked = true;
	}

	/**
	 * @return the statements of the schema resource
	 */
	public static List<String> readSchema() {
		List<String> result = new ArrayList<String>();
		String text;
		try (InputStream in = DatabaseFactoryUtils.class.getResourceAsStream(SCHEMA_RESOURCE)) {
			if (in == null) {
				throw new DatabaseException("schema resource missing: " + SCHEMA_RESOURCE);
			}
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new DatabaseException("can not read " + SCHEMA_RESOURCE, ex);
		}
		StringBuilder current = new StringBuilder();
		// Comment and blank lines are dropped. A statement ends only at a line whose trimmed text
		// ends with ';', so "CREATE TABLE t (\n a INT\n);" gives "CREATE TABLE t (\n a INT\n)". A
		// '--' after code stays in the statement.
		for (String line : text.split("\r?\n")) {
			String trimmed = line.trim();
			if (trimmed.startsWith("--") || trimmed.length() == 0) {
				continue;
			}
			current.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				String sql = current.toString().trim();
				result.add(sql.substring(0, sql.length() - 1));
				current.setLength(0);
			}
		}
		// Text after the last ';' is kept as a final statement.
		if (current.toString().trim().length() > 0) {
			result.add(current.toString().trim());
		}
		return result;
	}

	/**
	 * Brings the schema of the store up to date.
	 *
	 * @return true if the schema is up to date
	 */
	public static boolean tryUpdateSchema(LsdbInstance instance, Writer errorReport, boolean createTables) {
		// Only DatabaseException is caught; its text goes to the report and the result is false.
		try {
			ensureSchema();
			return true;
		} catch (DatabaseException ex) {
			try {
				errorReport.write(String.valueOf(ex));
			} catch (IOException ioEx) {
				// report not writable
			}
			return false;
		}
	}

	/**
	 * @return a new database id, unique in the whole store
	 */
	public static synchronized long nextOid() {
		// With lastOid -1 a block is always fetched first. Example: row value 1 gives ids 1..50
		// and stores 51; the 51st call then fetches 51..100.
		if (lastOid < 0 || nextOid > lastOid) {
			allocateOids();
		}
		return nextOid++;
	}

	private static void allocateOids() {
		ensureSchema();
		try (Connection con = getDataSource().getConnection()) {
			// Reading, raising and committing in one transaction keeps the FOR UPDATE lock on the
			// row until the commit, so two processes cannot get the same block.
			con.setAutoCommit(false);
			try {
				long start;
				try (PreparedStatement select = con.prepareStatement("SELECT next_oid FROM ds_sequence WHERE name = ? FOR UPDATE")) {
					select.setString(1, SEQUENCE_NAME);
					try (ResultSet rs = select.executeQuery()) {
						start = rs.next() ? rs.getLong(1) : -1;
					}
				}
				// With no row yet, the first block starts at 1 and the row is created holding 51.
				if (start < 0) {
					start = 1;
					try (PreparedStatement insert = con.prepareStatement("INSERT INTO ds_sequence (name, next_oid) VALUES (?, ?)")) {
						insert.setString(1, SEQUENCE_NAME);
						insert.setLong(2, start + OID_BLOCK);
						insert.executeUpdate();
					}
				} else {
					try (PreparedStatement update = con.prepareStatement("UPDATE ds_sequence SET next_oid = ? WHERE name = ?")) {
						update.setLong(1, start + OID_BLOCK);
						update.setString(2, SEQUENCE_NAME);
						update.executeUpdate();
					}
				}
				// The fields in memory change only after the commit, so a failed allocation leaves
				// the old state and the next call tries again.
				con.commit();
				nextOid = start;
				lastOid = start + OID_BLOCK - 1;
			} catch (SQLException ex) {
				// Rolling back releases the row lock before the error is passed on.
				con.rollback();
				throw ex;
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}

	/**
	 * @return true if the logical database of the ident was created
	 */
	public static boolean databaseExists(DBIdent dbIdent) {
		ensureSchema();
		try (Connection con = getDataSource().getConnection();
		     PreparedStatement stmt = con.prepareStatement("SELECT 1 FROM ds_database WHERE db_alias = ?")) {
			stmt.setString(1, dbIdent.toAlias());
			try (ResultSet rs = stmt.executeQuery()) {
				return rs.next();
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}

	/**
	 * Registers the logical database of the ident.
	 *
	 * @return false if it existed already
	 */
	public static boolean createDatabaseEntry(DBIdent dbIdent) {
		ensureSchema();
		// Returns false without writing when the alias is already present; the check and the
		// insert use separate connections.
		if (databaseExists(dbIdent)) {
			return false;
		}
		try (Connection con = getDataSource().getConnection();
		     PreparedStatement stmt = con.prepareStatement("INSERT INTO ds_database (db_alias, created) VALUES (?, CURRENT_TIMESTAMP)")) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.executeUpdate();
			return true;
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}

	/**
	 * Removes the logical database of the ident with all its objects and blobs.
	 */
	public static void dropDatabase(DBIdent dbIdent) {
		ensureSchema();
		try (Connection con = getDataSource().getConnection()) {
			// The three deletes commit together. The table names come only from the fixed list;
			// the alias is a bound parameter.
			con.setAutoCommit(false);
			for (String table : new String[] {"ds_object", "ds_blob", "ds_database"}) {
				try (PreparedStatement stmt = con.prepareStatement("DELETE FROM " + table + " WHERE db_alias = ?")) {
					stmt.setString(1, dbIdent.toAlias());
					stmt.executeUpdate();
				}
			}
			con.commit();
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}

	/**
	 * @return the instance used for a database when the repository configuration names none: the
	 * store given by the settings
	 */
	public static LsdbInstance getDefaultLsdbInstance(DBIdent dbIdent) {
		LsRepositoryOajdo repository = LsRepositoryOajdo.getDefaultRepository();
		OajdoLsdbInstance instance = new OajdoLsdbInstance();
		// The ident's alias becomes the instance name; cleanInstance turns it back with
		// DBIdent.fromAlias.
		instance.name = dbIdent.toAlias();
		instance.con = repository;
		return instance;
	}

	/**
	 * Replaces placeholders written as <code>{name}</code> or <code>${name}</code>.
	 */
	public static String replacePlaceholders(String script, Map<String, String> placeholders) {
		if (script == null || placeholders == null) {
			return script;
		}
		String result = script;
		for (Map.Entry<String, String> entry : placeholders.entrySet()) {
			// A null value replaces with "". "${name}" is replaced before "{name}" so no '$' is
			// left: "${db}" with db=x gives "x", not "$x".
			String value = entry.getValue() == null ? "" : entry.getValue();
			result = result.replace("${" + entry.getKey() + "}", value).replace("{" + entry.getKey() + "}", value);
		}
		return result;
	}

	public static String replacePlaceholders(String script, LsdbInstance instance, boolean withInstanceName) {
		return replacePlaceholders(script, de.elvotec.dbaccess.helper.DatabaseFactory.getPlaceholders(instance == null ? null : instance.con, instance, withInstanceName));
	}

	/**
	 * Writes a DDL script to a temporary file for the administrator.
	 */
	public static File writeDdlScript(String name, String script) throws IOException {
		// Any character other than letters, digits, '.', '_' and '-' becomes '_', so "my db" gives
		// "my_db-<random>.sql". The file is not deleted on exit.
		File file = File.createTempFile(name.replaceAll("[^A-Za-z0-9._-]", "_") + "-", ".sql");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			out.write(script == null ? "" : script);
		}
		return file;
	}

	/**
	 * @return the connection properties of an instance
	 */
	public static JdoProperties getJdoProperties(LsdbInstance instance, ConnectionType type, boolean withInstanceName) {
		JdoProperties result = new JdoProperties();
		result.setProperty(JdoProperties.URL, getSetting(KEY_URL, DEFAULT_URL));
		result.setProperty(JdoProperties.USER, getSetting(KEY_USER, DEFAULT_USER));
		result.setProperty(JdoProperties.PASSWORD, getSetting(KEY_PASSWORD, ""));
		result.setProperty(JdoProperties.DRIVER, getSetting(KEY_DRIVER, DEFAULT_DRIVER));
		if (withInstanceName && instance != null && instance.name != null) {
			result.setProperty(JdoProperties.INSTANCE, instance.name);
		}
		// The type is stored by its enum name, for example "ADMIN".
		result.setProperty(JdoProperties.CONNECTION_TYPE, type.name());
		return result;
	}

	/**
	 * Runs the statements of a script (separated by ';' at line end) on the store.
	 *
	 * @param user the user to connect as, null for the configured one
	 * @param password its password
	 * @param stopOnError true to stop at the first failing statement
	 */
	public static void sendScript(String scriptName, JdoProperties properties, String user, String password, String script,
	                              ProcessInfo processInfo, StringBuilder report, boolean stopOnError)
			throws SQLException, IOException, CanNotUpdateDatabase {
		// A null or blank script does nothing and opens no connection.
		if (script == null || script.trim().length() == 0) {
			return;
		}
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		// Splits the same way as readSchema: '--' lines are dropped and ';' must end a line.
		for (String line : script.split("\r?\n")) {
			String trimmed = line.trim();
			if (trimmed.startsWith("--") || trimmed.length() == 0) {
				continue;
			}
			current.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				String sql = current.toString().trim();
				statements.add(sql.substring(0, sql.length() - 1));
				current.setLength(0);
			}
		}
		if (current.toString().trim().length() > 0) {
			statements.add(current.toString().trim());
		}
		// Explicit user and password arguments win over the properties, and the properties win
		// over the settings.
		Properties props = properties == null ? new Properties() : properties;
		String url = props.getProperty(JdoProperties.URL, getSetting(KEY_URL, DEFAULT_URL));
		String connectUser = user != null ? user : props.getProperty(JdoProperties.USER, getSetting(KEY_USER, DEFAULT_USER));
		String connectPassword = password != null ? password : props.getProperty(JdoProperties.PASSWORD, getSetting(KEY_PASSWORD, ""));
		// Uses DriverManager instead of the pool so that a different user can connect; the driver
		// has to be loadable by DriverManager.
		try (Connection con = java.sql.DriverManager.getConnection(url, connectUser, connectPassword); Statement stmt = con.createStatement()) {
			for (String sql : statements) {
				try {
					stmt.execute(sql);
				} catch (SQLException ex) {
					if (report != null) {
						report.append(scriptName).append(": ").append(ex.getMessage()).append('\n');
					}
					// Without stopOnError a failure is only reported and the next statement still
					// runs.
					if (stopOnError) {
						throw new CanNotUpdateDatabase(scriptName + ": " + ex.getMessage(), ex);
					}
				}
			}
		}
	}
}
