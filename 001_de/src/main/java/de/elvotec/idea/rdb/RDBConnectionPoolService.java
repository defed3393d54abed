/*
 * Keeps named JDBC connection pools for relational database connectors and hands out connections
 * from them. A pool is built lazily the first time a connection is requested for its alias, either
 * as a shared DBCP GenericObjectPool registered with the PoolingDriver or as a
 * PerUserPoolDataSource keyed by login. Both maps of pools, the per-user credential table and the
 * set of proven URLs are filled under the lock on the pools set; borrowing itself happens outside
 * that lock. init must run first, since it creates the per-user map and the URL set and publishes
 * the singleton. Shutdown, statistics logging and the statistics dialog read the same shared
 * state.
 */
package de.elvotec.idea.rdb;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.RdbConnectorData;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.DefaultService;
import de.elvotec.util.discovery.ServiceInitContext;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.dbcp.cpdsadapter.DriverAdapterCPDS;
import org.apache.commons.dbcp.datasources.PerUserPoolDataSource;
import org.apache.commons.pool.KeyedObjectPoolFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Service object registered through discovery; getInstance returns whichever instance last
 * completed init, and null before that.
 */
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RDBConnectionPoolService extends DefaultService {

	/**
	 * URL prefix under which the commons-dbcp PoolingDriver is looked up in DriverManager; every
	 * shared-pool lookup in this class goes through it.
	 */
	private static final String JDBC_APACHE_COMMONS_DBCP = "jdbc:apache:commons:dbcp:";
	private static Logger relational_databasesLogger = LoggerFactory.getLogger(LoggerConstants.RELATIONAL_DATABASES);
	private static final MessageFormat logFormat = new MessageFormat("Connection Pool:{0} has {1} {2} connections, maximum:{3,number,integer}");
	private static final MessageFormat allUsersLogFormat = new MessageFormat("All Users for Pool:{0} has {1} {2} connections used by {3} total users, per user maximum:{4,number,integer}");
	private static final MessageFormat perUserLogFormat = new MessageFormat("Per User Pool:{0} for User {1} has {2} {3} connections, maximum:{4,number,integer}");
	/**
	 * Column widths for the statistics log lines: counts are right-justified to 5 characters,
	 * aliases to 24 and user names to 16.
	 */
	private static final int NUM_SPACER = 5;
	private static final int ALIAS_SPACER = 24;
	private static final int NAME_SPACER = 16;
	private static final String JDBC_PREFIX = "jdbc:";
	/**
	 * Registry key prefix; the connector configuration for alias "orders" is read from
	 * "reddot.idea.rdb.services.orders".
	 */
	private static final String RDB_PREFIX = "reddot.idea.rdb.services.";
	/** Singleton instance of this service. */
	private static RDBConnectionPoolService instance = null;

	/**
	 * Gets singleton instance.
	 *
	 * @return Singleton instance of this service.
	 */
	public static RDBConnectionPoolService getInstance() {
		return instance;
	}

	/**
	 * Aliases registered with the PoolingDriver. The set also serves as the single lock for all
	 * pool bookkeeping, including perUserPools and perUserPoolData.
	 */
	private final Set<String> pools = new TreeSet<>();
	private boolean poolingDriverLoaded = false;
	/**
	 * Alias to per-user data source; replaced with a fresh map on every init.
	 */
	private Map<String, PerUserPoolDataSource> perUserPools;
	/**
	 * Alias to a map of username to password for every user who has asked for a per-user
	 * connection; the statistics code needs the password because per-user counts are queried by
	 * user and password.
	 */
	private Map<String, Map<String, String>> perUserPoolData = new TreeMap<>();
	/**
	 * URLs that are used exactly as given, without adding the "jdbc:" prefix; created in init and
	 * shared by getTestedURI and getConnection.
	 */
	private Collection<String> urls = null;

	/** {@inheritDoc} */
	@Override
	public void init(ServiceInitContext initcontext) {
		// State is reset before the worker is added and the singleton published, so a
		// re-initialised service never sees aliases from a previous run.
		super.init(initcontext);

		pools.clear();
		poolingDriverLoaded = false;
		perUserPools = new TreeMap<>();
		perUserPoolData.clear();

		urls = Collections.synchronizedCollection(new HashSet<String>());
		RDBConnectionPoolWorker worker = new RDBConnectionPoolWorker(this);

		add(initcontext, worker);
		instance = this;
	}

	/**
	 * Terminates all Connection Pools.
	 */
	public void shutDownAllPools() {
		// Closes shared pools first, then per-user pools, all under the pools lock; any throwable
		// is logged here and not passed to the caller.
		synchronized (pools) {
			try {
				Iterator<String> names;
				String name;
				if (poolingDriverLoaded) {
					PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);
					if (driver != null) {
						names = pools.iterator();
						while (names.hasNext()) {
							name = names.next();
							// shutdownPoolIntern checks membership in pools, so it has to run
							// before the alias is removed through the iterator.
							shutdownPoolIntern(name);
							names.remove();
						}
					}
				}
				// Each per-user alias is closed while still present in perUserPools, for the same
				// membership check, and its stored credentials are dropped with it.
				Iterator<String> perUserPoolIt = perUserPools.keySet().iterator();
				while (perUserPoolIt.hasNext()) {
					name = perUserPoolIt.next();
					shutdownPoolIntern(name);
					perUserPoolIt.remove();
					perUserPoolData.remove(name);
				}
			} catch (Throwable th) {
				relational_databasesLogger.error("RDBConnectionPoolService.shutDownAllPools", th);
			}
		}
	}

	/**
	 * Terminates the Connection Pool.
	 *
	 * @param alias the name of the pool.
	 */
	public void shutdownPool(String alias) {
		// Closes the pool and then forgets the alias in all three structures; removing an alias
		// that exists in none of them is harmless apart from the warning logged inside.
		synchronized (pools) {
			shutdownPoolIntern(alias);
			pools.remove(alias);
			perUserPools.remove(alias);
			perUserPoolData.remove(alias);
		}
	}

	/**
	 * Closes one pool but leaves the bookkeeping to the caller. When the alias is a shared pool
	 * known to the driver, only that is closed; the per-user data source is closed only if no
	 * shared pool was closed.
	 */
	private void shutdownPoolIntern(String alias) {
		relational_databasesLogger.debug("RDBConnectionPoolService.shutdownPoolIntern pool: {}", alias);
		boolean normalPoll = false;

		// Nothing is closed unless the alias is in pools or perUserPools. Any other alias only
		// produces the warning below.
		if (pools.contains(alias) || perUserPools.containsKey(alias)) {
			// normal pool?
			if (poolingDriverLoaded && pools.contains(alias)) {
				// driver.closePool may throw SQLException; it is logged, and normalPoll stays
				// false so the per-user branch is still tried.
				try {
					PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);
					if (driver.getConnectionPool(alias) != null) {
						normalPoll = true;
						relational_databasesLogger.debug("RDBConnectionPoolService.shutdownPoolIntern - close pool {} - driver {}", alias, System.identityHashCode(driver));
						driver.closePool(alias);
					} else {
						relational_databasesLogger.warn("RDBConnectionPoolService.shutdownPoolIntern pool: {} - can not shutdown pool - pool unknown to pool driver", alias);
					}
				} catch (SQLException logMe) {
					relational_databasesLogger.error("Attempting to shutdown Connection Pool alias={}, caused an exception to be thrown {}", alias, logMe.toString());
				}
			}
			if (!normalPoll) {
				// if not a normal pool - try per user pool
				PerUserPoolDataSource pupds = perUserPools.get(alias);
				try {
					if (pupds != null)
						pupds.close();
				} catch (Exception logMe) {
					relational_databasesLogger.error("Attempting to shutdown Per User Connection Pool alias={}, caused an exception to be thrown {}", logMe, alias);
				}

			}
		} else {
			relational_databasesLogger.warn("RDBConnectionPoolService.shutdownPoolIntern pool: {} - alias not in pool", alias);
		}
	}

	/**
	 * Retrieves requested connection from the pool.
	 *
	 * @param connectorData data for the connector.
	 * @return Connection or <code>null</code> if the get request fails.
	 * @throws SQLException if a connection cannot be obtained.
	 */
	public Connection getPooledConnection(RdbConnectorData connectorData) throws SQLException {
		// Returns null without touching any pool when the connector's pool is switched off, or
		// when the pooling driver class cannot be loaded.
		String alias = connectorData.getAlias();
		relational_databasesLogger.debug("RDBConnectionPoolService.getPooledConnection pool: {}", alias);
		if (!connectorData.isPoolActive()) {
			relational_databasesLogger.info("Connection Pool for alias={} is currently inactive ", alias);
			return null;
		}
		synchronized (pools) {

			// load driver if not done so far
			if (!poolingDriverLoaded) {
				try {
					// Load and register driver
					relational_databasesLogger.debug("RDBConnectionPoolService.getPooledConnection - load pool driver 'org.apache.commons.dbcp.PoolingDriver'");
					// Loading the class makes the commons-dbcp pooling driver available to the
					// DriverManager.getDriver lookups below; it is attempted again on later calls
					// until it succeeds.
					Class.forName("org.apache.commons.dbcp.PoolingDriver");
					poolingDriverLoaded = true;
				} catch (Throwable th) {
					relational_databasesLogger.error("Unable to load PoolingDriver", th);
					return null;
				}
			}

			// An existing alias keeps its first configuration; changed connector settings take
			// effect only after the pool is shut down and rebuilt.
			if (pools.contains(alias)) {
				relational_databasesLogger.debug("RDBConnectionPoolService.getPooledConnection alias already in pool: {}", alias);
			} else {
				/********************************
				 * create & register the pool
				 ********************************/
				// configure the pool
				GenericObjectPool.Config config = new GenericObjectPool.Config();

				// A blank or whitespace-only validation query counts as none, which turns
				// testOnBorrow off; " " and null behave the same.
				String validationQuery = connectorData.getValidationQuery();
				if (validationQuery != null) {
					if (validationQuery.trim().length() == 0)
						validationQuery = null;
				}
				// With testOnBorrow true, every borrowed connection is checked with the validation
				// query before it is returned to the caller.
				boolean testOnBorrow = (validationQuery != null);

				// reddot config settings
				config.testOnBorrow = testOnBorrow; // must be true else no validation
				// The idle timeout is used both as the evictor interval and as the minimum idle
				// age, so a connection idle for one timeout is removed at the latest by the second
				// evictor run after that.
				config.timeBetweenEvictionRunsMillis = connectorData.getIdleTimeoutInMillis(); // evictor run
				config.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
				config.maxWait = connectorData.getMaxConnectionWaitInMillis();
				config.minIdle = connectorData.getMinIdleConnections();
				config.maxIdle = connectorData.getMaxIdleConnections();
				config.maxActive = connectorData.getMaxConnections();
				// WHEN_EXHAUSTED_BLOCK with maxWait makes borrowObject wait up to that many
				// milliseconds when maxActive connections are all in use, and then fail.
				config.minEvictableIdleTimeMillis = connectorData.getIdleTimeoutInMillis();
				config.testWhileIdle = false;

				// create the pool
				GenericObjectPool pool = new GenericObjectPool(null, config);
				String username = connectorData.getLogin();
				String password = connectorData.getPassword();
				String connectURI = connectorData.getURL();

				// test URL and find alternative solution
				connectURI = getTestedURI(connectURI, username, password);

				// create connection factory
				ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(connectURI, username, password);
				/* PoolableConnectionFactory implements PoolableObjectFactory */
				PoolableConnectionFactory poolableConnectionFactory = null;
				// Only the system property value "dbcp" selects the plain factory; the default
				// "ds" and any other value select the logging subclass. The pool is created
				// without a factory, and constructing the PoolableConnectionFactory with this pool
				// attaches it as the pool's factory, so the variable itself is only used in the
				// debug log.
				if ("dbcp".equals(SysProp.getProperty("reddot.rdb.pool.factory", "ds"))) {
					poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, pool, null, // KeyedObjectPoolFactory
							validationQuery, // string statement
							false, // read only?
							false// autocommit?
					);
				} else {
					poolableConnectionFactory = new MyPoolableConnectionFactory(connectionFactory, pool, null, // KeyedObjectPoolFactory
							validationQuery, // string statement
							false, // read only?
							false// autocommit?
					);
				}
				/* retrieve the JDBC driver for DBCP */
				PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);
				/* registers the pool with JDBC driver */
				driver.registerPool(alias, pool);
				// The alias is recorded only after registerPool succeeds, so a failure while
				// building leaves no half-registered alias and the next call tries again.
				pools.add(alias);
				relational_databasesLogger.debug("PoolableConnectionFactory for alias={} factory={} pool={} driver={}", //
						alias, poolableConnectionFactory.toString(), System.identityHashCode(pool), System.identityHashCode(driver));
			}

		}

		/********************************
		 * create the connection
		 ********************************/
		/* retrieve the driver */
		PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);

		/* retrieve the pool */
		ObjectPool pool = driver.getConnectionPool(alias);
		relational_databasesLogger.debug("RDBConnectionPoolService.getPooledConnection alias:{} pool:{} driver:{}", //
				alias, System.identityHashCode(pool), System.identityHashCode(driver));
		/* retrieve connection from the pool */
		Connection conn = null;
		// Number of borrow attempts, default 1. An SQLException ends the loop by being rethrown;
		// other exceptions, such as a wait timeout, are logged and retried. If every attempt
		// fails, or the property is 0 or negative, the method returns null. With a value of 3, two
		// timeouts and one success return the third connection.
		int MAX_LOOPS = SysProp.getInteger("reddot.rdb.pool.retry", 1);
		for (int loop = 0; loop < MAX_LOOPS; loop++) {
			try {
				// Borrowing runs outside the pools lock, so a caller waiting on an exhausted pool
				// does not block other aliases or shutdown.
				conn = (Connection) pool.borrowObject();
				relational_databasesLogger.debug("RDBConnectionPoolService.getPooledConnection borrowConnection alias:{} pool:{} driver:{} conn:{}", //
						alias, System.identityHashCode(pool), System.identityHashCode(driver), System.identityHashCode(conn));
				break;
			} catch (Exception e) {
				relational_databasesLogger.warn("RDBConnecitonPoolService.getPooledConnection (log DEBUG for details) loop:{}, message:{}", loop, e.getMessage());
				relational_databasesLogger.debug("RDBConnecitonPoolService.getPooledConnection", e);
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
			}
		}
		return conn;
	}

	/**
	 * Connection factory that adds debug logging of each lifecycle step, identified by identity
	 * hash codes, and handles validation failures itself; selected by default in
	 * getPooledConnection.
	 */
	public static class MyPoolableConnectionFactory extends PoolableConnectionFactory {

		public MyPoolableConnectionFactory(ConnectionFactory connFactory, ObjectPool pool, KeyedObjectPoolFactory stmtPoolFactory, String validationQuery, boolean defaultReadOnly, boolean defaultAutoCommit) {
			super(connFactory, pool, stmtPoolFactory, validationQuery, defaultReadOnly, defaultAutoCommit);
			relational_databasesLogger.debug("PoolableConnectionFactory.createFactory {}", System.identityHashCode(this));
		}

		/**
		 * Logs the destroyed object and delegates to the super method.
		 */
		@Override
		public void destroyObject(Object obj) throws Exception {
			relational_databasesLogger.debug("PoolableConnectionFactory.destroyObject {}", System.identityHashCode(obj));
			super.destroyObject(obj);
		}

		/**
		 * Creates the connection through the superclass and logs its identity hash code; the
		 * method is synchronized, so connections for one factory are created one at a time.
		 */
		@Override
		public synchronized Object makeObject() throws Exception {
			Object result = super.makeObject();
			relational_databasesLogger.debug("PoolableConnectionFactory.makeObject {}", System.identityHashCode(result));
			return result;
		}

		@Override
		public void passivateObject(Object obj) throws Exception {
			relational_databasesLogger.debug("PoolableConnectionFactory.passivateObject {}", System.identityHashCode(obj));
			super.passivateObject(obj);
		}

		@Override
		public void activateObject(Object obj) throws Exception {
			relational_databasesLogger.debug("PoolableConnectionFactory.activateObject {}", System.identityHashCode(obj));
			super.activateObject(obj);
		}

		/**
		 * Returns true only for a Connection on which validateConnection completes; any exception
		 * is logged as a warning and at debug, and yields false, so the pool discards that
		 * connection instead of failing the borrow.
		 */
		public boolean validateObject(Object obj) {
			if (obj instanceof Connection) {
				try {
					relational_databasesLogger.debug("PoolableConnectionFactory.validateObject {}", System.identityHashCode(obj));
					validateConnection((Connection) obj);
					return true;
				} catch (Exception e) {
					relational_databasesLogger.warn("PoolableConnectionFactory.validateObject failed {}", e.getMessage());
					relational_databasesLogger.debug("PoolableConnectionFactory.validateObject failed {}", e);
				}
			}
			return false;
		}

	}

	private String getTestedURI(String url, String dbLogin, String dbPassword)
			throws SQLException {
		String urlToTry = "";
		Connection testConn;
		try {
			// A URL already starting with "jdbc:" is recorded in urls before the test and removed
			// again if the test fails.
			if (!urls.contains(url)) {
				String prefix = "";
				if (!url.startsWith(JDBC_PREFIX))
					prefix = JDBC_PREFIX;
				if ("".equals(prefix)) {
					urlToTry = url;
					urls.add(url);
				} else {
					urlToTry = prefix + url;
				}
			} else
				urlToTry = url;

			// A prefixed URL that succeeds is returned but not recorded, so the same URL is tested
			// with the prefix again on the next call.
			testConn = DriverManager.getConnection(urlToTry, dbLogin, dbPassword);
			testConn.close();
			return urlToTry;
		} catch (SQLException firstTryIgnored) {
			urls.remove(url);
			relational_databasesLogger.warn("RDB Connector: Attempting to connect with URL '{}{}' failed Attempting to connect with '{}'", JDBC_PREFIX, url, url);
		}

		// try again w/o jdbc prefix
		testConn = DriverManager.getConnection(url, dbLogin, dbPassword);
		testConn.close();
		// Only a URL that connected without an added prefix is recorded, so later calls skip the
		// prefixed attempt for it.
		urls.add(url);
		return url;
	}

	/**
	 * Retrieves a connection from a per-user pool.
	 *
	 * @param connectorData data for the connector.
	 * @param username user name to get a connection for.
	 * @param password password of the user.
	 * @return an connection if one can be provided, otherwise null
	 * @throws SQLException if a database access error occurs
	 */
	public Connection getPerUserPoolConnection(RdbConnectorData connectorData, String username, String password) throws SQLException {

		// Builds the alias's data source on first use, registers the user's limits once, and then
		// borrows outside the pools lock.
		String alias = connectorData.getAlias();
		PerUserPoolDataSource perUserPool = null;

		synchronized (pools) {

			if (!perUserPools.containsKey(alias)) {
				String driver = connectorData.getDriver();
				DriverAdapterCPDS driverAdapter = new DriverAdapterCPDS();

				// A driver class that cannot be loaded does not stop pool creation; the stack
				// trace goes to Console.ignore and the URL test below runs anyway.
				try {
					driverAdapter.setDriver(driver);
				} catch (ClassNotFoundException e) {
					e.printStackTrace(Console.ignore);
				}

				String connectURI = connectorData.getURL();
				// The URL is tested with the credentials of whichever user first requests this
				// alias; a failure throws before anything is stored, so the alias stays
				// unregistered.
				connectURI = getTestedURI(connectURI, username, password);

				driverAdapter.setUrl(connectURI);

				PerUserPoolDataSource pupds = new PerUserPoolDataSource();
				pupds.setConnectionPoolDataSource(driverAdapter);
				// The same limits are applied as defaults for the whole data source and again per
				// user below, so each user gets up to getMaxConnections active connections of
				// their own.
				pupds.setDefaultAutoCommit(false);
				pupds.setDefaultMaxActive(connectorData.getMaxConnections());
				pupds.setDefaultMaxIdle(connectorData.getMaxIdleConnections());
				pupds.setDefaultMaxWait(connectorData.getMaxConnectionWaitInMillis());

				pupds.setMinEvictableIdleTimeMillis(connectorData.getIdleTimeoutInMillis());
				pupds.setTestWhileIdle(false);
				pupds.setTestOnReturn(false);
				pupds.setTimeBetweenEvictionRunsMillis(connectorData.getIdleTimeoutInMillis());

				// Same rule as for shared pools: a blank validation query disables testOnBorrow,
				// and the query is only set when it is not blank.
				String validationQuery = connectorData.getValidationQuery();
				if (validationQuery != null) {
					if (validationQuery.trim().length() == 0)
						validationQuery = null;
				}
				boolean testOnBorrow = (validationQuery != null);
				if (testOnBorrow) {
					pupds.setTestOnBorrow(true);
					pupds.setValidationQuery(validationQuery);
				}

				perUserPools.put(alias, pupds);
				perUserPool = pupds;
			}

			// perUserPool is set only by the creation branch above; for an existing alias it is
			// looked up here.
			if (perUserPool == null) {
				perUserPool = perUserPools.get(alias);
			}

			Map<String, String> usersInPool = perUserPoolData.get(alias);
			if (usersInPool == null) {
				usersInPool = new TreeMap<String, String>();
				perUserPoolData.put(alias, usersInPool);
			}
			// Per-user limits and the stored password are taken from the first request by a
			// username; later requests with a different password do not change the stored entry.
			if (!usersInPool.containsKey(username)) {
				perUserPool.setPerUserDefaultAutoCommit(username, Boolean.FALSE);
				perUserPool.setPerUserMaxActive(username, connectorData.getMaxConnections());
				perUserPool.setPerUserMaxIdle(username, connectorData.getMaxIdleConnections());
				perUserPool.setPerUserMaxWait(username, connectorData.getMaxConnectionWaitInMillis());
				usersInPool.put(username, password);
			}

		}

		Connection conn = null;
		// The data source receives the password given in this call, not the stored one.
		conn = perUserPool.getConnection(username, password);
		return conn;
	}

	/**
	 * Retrieves requested connection.
	 *
	 * @param url URL for the connection.
	 * @param dbLogin Login name for the connection.
	 * @param dbPassword Password for the connection.
	 * @return Connection or <code>null</code> if the get request fails.
	 * @throws SQLException if a database access error occurs
	 */
	public Connection getConnection(String url, String dbLogin, String dbPassword) throws SQLException {
		// Opens an unpooled connection with the same URL rules as getTestedURI: prefixed first
		// unless the URL is known or already has "jdbc:", then the raw URL, whose SQLException
		// reaches the caller.
		Connection conn;
		String urlToTry = "";
		try {
			if (!urls.contains(url)) {
				String prefix = "";
				if (!url.startsWith(JDBC_PREFIX)) {
					prefix = JDBC_PREFIX;
				}
				if ("".equals(prefix)) {
					urlToTry = url;
					urls.add(url);
				} else {
					urlToTry = prefix + url;
				}
			} else {
				urlToTry = url;
			}
			return DriverManager.getConnection(urlToTry, dbLogin, dbPassword);

		} catch (SQLException firstTryIgnored) {
			// The failed first attempt is only logged at info; removing the URL from urls forces
			// the prefixed attempt again next time unless the raw retry succeeds.
			urls.remove(url);
			relational_databasesLogger.info("RDB Connector: Attempting to connect with URL '{}{}' failed Attempting to connect with '{}'", firstTryIgnored, JDBC_PREFIX, url, url);
		}
		// Exception occurred
		// try again w/o jdbc prefix
		conn = DriverManager.getConnection(url, dbLogin, dbPassword);
		// The raw URL connected, so later calls use it directly.
		urls.add(url);
		return conn;
	}

	/**
	 * Logs connection pool statistics.
	 *
	 * @param session the iolet session.
	 * @throws Exception if something fails.
	 */
	public void logPoolStatistics(IoletSession session) throws Exception {
		// All work is skipped unless info logging is enabled. Configuration is read for each
		// alias, and the pool is logged only when its connector still has a registry entry and its
		// data says isToLog.
		if (relational_databasesLogger.isInfoEnabled()) {
			relational_databasesLogger.info("### RDB Connection Pool Statistics ###");

			synchronized (pools) {
				RdbConnectorData connectorData;
				Attribute configAttr;
				String alias;
				Iterator<String> aliases = pools.iterator();

				while (aliases.hasNext()) {
					alias = aliases.next();
					// Aliases whose registry entry is gone return null here and are skipped
					// silently.
					configAttr = getConfigurationAttribute(session, alias);
					if (configAttr != null) {
						connectorData = RdbConnectorData.newInstance(session, null, configAttr, true);
						if (connectorData.isToLog()) {
							logDriverStats(alias);
						}
					}
				}
				// The shared MessageFormat fields are only used from the two helpers called in
				// this method, so their use always happens under the pools lock.
				aliases = perUserPools.keySet().iterator();
				while (aliases.hasNext()) {
					alias = aliases.next();
					configAttr = getConfigurationAttribute(session, alias);
					if (configAttr != null) {
						connectorData = RdbConnectorData.newInstance(session, null, configAttr, true);
						if (connectorData.isToLog()) {
							PerUserPoolDataSource pupds = perUserPools.get(alias);
							logPerUserPoolStats(alias, pupds);
						}
					}
				}
			}

			relational_databasesLogger.info("### RDB Per User Connection Pool Statistics ###");
		}
	}

	public Attribute getConfigurationAttribute(IoletSession session, String alias) throws Exception {

		RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
		// The session is not consulted; the attribute comes from the registry service looked up
		// through the startup discovery singleton.
		Attribute rdbCon = registryService.getAttribute(RDB_PREFIX + alias);
		return rdbCon;
	}

	private void logDriverStats(String alias) throws Exception {

		PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);

		// Returns without logging when the driver no longer knows the alias. The cast assumes the
		// registered pool is the GenericObjectPool created in getPooledConnection.
		GenericObjectPool connectionPool = (GenericObjectPool) driver.getConnectionPool(alias);

		if (connectionPool != null) {
			String currentActive = Integer.toString(connectionPool.getNumActive());
			String currentIdle = Integer.toString(connectionPool.getNumIdle());
			String truncAlias = StringTool.truncate(alias, ALIAS_SPACER, "");

			Integer maxActive = Integer.valueOf(connectionPool.getMaxActive());
			Integer maxIdle = Integer.valueOf(connectionPool.getMaxIdle());

			// Produces two lines per pool, one for active and one for idle connections, each with
			// the limit that matches it: maxActive or maxIdle.
			Object[] activeData = { StringTool.ljust(truncAlias, ALIAS_SPACER), StringTool.rjust(currentActive, NUM_SPACER), "active", maxActive };
			Object[] inactiveData = { StringTool.ljust(truncAlias, ALIAS_SPACER), StringTool.rjust(currentIdle, NUM_SPACER), "idle  ", maxIdle };

			relational_databasesLogger.info("{}", logFormat.format(activeData));
			relational_databasesLogger.info("{}", logFormat.format(inactiveData));
		}
	}

	/**
	 * Logs one active and one idle line per known user, then two summary lines with totals summed
	 * over the users, the number of users and the data source's default maxima.
	 */
	private void logPerUserPoolStats(String alias, PerUserPoolDataSource pupds) {
		int totalActive = 0;
		int totalIdle = 0;

		int usersInPoolSize = 0;
		if (pupds != null) {

			Map<String, String> usersInPool = perUserPoolData.get(alias);
			if ((usersInPool != null) && (!usersInPool.isEmpty())) {
				usersInPoolSize = usersInPool.size();
				Iterator<Map.Entry<String, String>> entries = usersInPool.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<String, String> entry = entries.next();
					String username = entry.getKey();
					String password = entry.getValue();
					// Counts are queried with the stored password of each user; a pool with no
					// users logs only the summary lines, with zero totals.
					int userActive = pupds.getNumActive(username, password);
					int userIdle = pupds.getNumIdle(username, password);
					totalActive += userActive;
					totalIdle += userIdle;
					if (relational_databasesLogger.isInfoEnabled()) {
						Object[] userData = { alias, StringTool.ljust(username, NAME_SPACER), StringTool.rjust(Integer.toString(userActive), NUM_SPACER), "active", pupds.getPerUserMaxActive(username) };
						relational_databasesLogger.info("{}", perUserLogFormat.format(userData));
						// The user row array is reused for the idle line, so positions 2 to 4 are
						// overwritten after the active line has been formatted.
						userData[2] = StringTool.rjust(Integer.toString(userIdle), NUM_SPACER);
						userData[3] = "idle ";
						userData[4] = pupds.getPerUserMaxIdle(username);
						relational_databasesLogger.info("{}", perUserLogFormat.format(userData));
					}
				}
			}
			String currentActive = Integer.toString(totalActive);
			String currentIdle = Integer.toString(totalIdle);
			String truncAlias = StringTool.truncate(alias, ALIAS_SPACER, "");

			// The summary maxima are the data source defaults, not a sum of per-user limits.
			Integer maxActive = pupds.getDefaultMaxActive();
			Integer maxIdle = pupds.getDefaultMaxIdle();

			Object[] activeData = { StringTool.ljust(truncAlias, ALIAS_SPACER), StringTool.rjust(currentActive, NUM_SPACER), "active", Integer.valueOf(usersInPoolSize), maxActive };
			Object[] inactiveData = { StringTool.ljust(truncAlias, ALIAS_SPACER), StringTool.rjust(currentIdle, NUM_SPACER), "idle  ", Integer.valueOf(usersInPoolSize), maxIdle };

			relational_databasesLogger.info("{}", allUsersLogFormat.format(activeData));
			relational_databasesLogger.info("{}", allUsersLogFormat.format(inactiveData));
		}
	}

	/**
	 * Obtains statisical details for a given connection.
	 *
	 * @param session the iolet session.
	 * @param alias the connection name
	 * @return the iolet response with the details.
	 * @throws SQLException if an error occurs.
	 */
	public IoletResponse getConnectorStatistics(IoletSession session, String alias) throws SQLException {

		// Formats localized active and idle messages for one alias into a new response. Returns
		// null when the alias is null, unknown, or no longer registered with the driver.
		IoletResponse result = null;
		CisResourceBundle rsrc = session.getResourceBundle();
		MessageFormat templateActive = new MessageFormat(rsrc.get("hflRdbActiveStatisticsMessage"));
		MessageFormat templateIdle = new MessageFormat(rsrc.get("hflRdbIdleStatisticsMessage"));

		// Per user statistical data
		MessageFormat templatePUActive = new MessageFormat(rsrc.get("hflRdbPerUserActiveStatisticsMessage"));
		MessageFormat templatePUIdle = new MessageFormat(rsrc.get("hflRdbPerUserInactiveStatisticsMessage"));

		if (alias != null) {
			synchronized (pools) {
				// A shared pool is checked first, so an alias present in both maps is reported as
				// a shared pool.
				if (pools.contains(alias)) {
					PoolingDriver driver = (PoolingDriver) DriverManager.getDriver(JDBC_APACHE_COMMONS_DBCP);

					GenericObjectPool connectionPool = (GenericObjectPool) driver.getConnectionPool(alias);
					if (connectionPool != null) {
						result = new IoletResponseImpl();
						// Each templates receive {count, maximum}; the idle call refills the same
						// two-element array after the active message has been formatted.
						Object[] params = getPoolDialogStatistics(connectionPool, true, null);
						String message = templateActive.format(params);
						result.setParameter("rdb.active.message", message);
						params = getPoolDialogStatistics(connectionPool, false, params);
						message = templateIdle.format(params);
						result.setParameter("rdb.idle.message", message);
					}
				} else if (perUserPools.containsKey(alias)) {
					PerUserPoolDataSource pupds = perUserPools.get(alias);
					if (pupds != null) {
						result = new IoletResponseImpl();
						List<Object[]> list = getPoolDialogStatistics(alias, pupds);

						// The helper puts the active summary at index 0 and the idle summary at
						// index 1; removing index 0 twice takes both, and only the per-user rows
						// are left.
						Object[] activePUStats = list.remove(0);
						Object[] idlePUStats = list.remove(0);

						String message = templatePUActive.format(activePUStats);
						result.setParameter("rdb.active.message", message);
						message = templatePUIdle.format(idlePUStats);
						result.setParameter("rdb.idle.message", message);

						// The remaining per-user rows, each {username, active, maxActive, idle,
						// maxIdle}, are stored in the session for the dialog; the list is an
						// ArrayList, so the cast to Serializable holds.
						session.setAttribute("rdb.per.user.stats", (Serializable) list);

					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns {count, maximum} for either active or idle connections. A given array is refilled
	 * only if it has exactly two slots; otherwise a new one is made.
	 */
	private Object[] getPoolDialogStatistics(GenericObjectPool pool, boolean activeStats, Object[] reuseArray) {

		Integer num = null;
		Integer max = null;
		Object[] ret = null;

		if (activeStats) {
			num = Integer.valueOf(pool.getNumActive());
			max = Integer.valueOf(pool.getMaxActive());
		} else {
			num = Integer.valueOf(pool.getNumIdle());
			max = Integer.valueOf(pool.getMaxIdle());
		}
		if ((reuseArray != null) && (reuseArray.length == 2)) {
			reuseArray[0] = num;
			reuseArray[1] = max;
			ret = reuseArray;
		} else {
			ret = new Object[] { num, max };
		}
		return ret;
	}

	/**
	 * Builds one row per stored user and sums their counts. With two users at 2 and 1 active, the
	 * active summary becomes {3, 2, defaultMaxActive}.
	 */
	private List<Object[]> getPoolDialogStatistics(String alias, PerUserPoolDataSource pupds) {
		List<Object[]> result = new ArrayList<Object[]>();

		int totalActive = 0;
		int totalIdle = 0;
		int usersInPoolSize = 0;
		Map<String, String> usersInPool = perUserPoolData.get(alias);
		if ((usersInPool != null) && (!usersInPool.isEmpty())) {
			usersInPoolSize = usersInPool.size();
			Iterator<Map.Entry<String, String>> entries = usersInPool.entrySet().iterator();
			while (entries.hasNext()) {
				Map.Entry<String, String> entry = entries.next();
				String username = entry.getKey();
				String password = entry.getValue();
				Integer userActive = pupds.getNumActive(username, password);
				Integer userIdle = pupds.getNumIdle(username, password);
				totalActive += userActive.intValue();
				totalIdle += userIdle.intValue();
				Object[] userData = { username, userActive, pupds.getPerUserMaxActive(username), userIdle, pupds.getPerUserMaxIdle(username) };
				result.add(userData);
			}
		}
		Integer maxActive = pupds.getDefaultMaxActive();
		Integer maxIdle = pupds.getDefaultMaxIdle();

		Object[] activeData = { totalActive, usersInPoolSize, maxActive };
		Object[] inactiveData = { totalIdle, usersInPoolSize, maxIdle };
		// Inserting idle at 0 and then active at 0 leaves the order active, idle, then the user
		// rows, which the caller relies on.
		result.add(0, inactiveData);
		result.add(0, activeData);

		return result;
	}

}
