package de.elvotec.idea.rdb;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.connector.RdbConnectorData;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.dynament.RdbDynaMentParam;
import de.elvotec.xmaps.dynament.RdbStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The iolet of the relational database connectors (alias IRDB): runs the SQL statements of the
 * RDB connector service on the connection of a connector (reddot.idea.rdb.services.&lt;alias&gt;),
 * taken from the {@link RDBConnectionPoolService}. Parameters: "COA_RDBConnectorData" the
 * connector (else it is read by "alias"), "sql" one statement or "statements" a list of
 * {@link RdbStatement} with their parameters. The answer is an {@link RdbResponse} with one result
 * per statement, or a {@link Message} (RDB0001W unknown connector, RDB0002E no connection,
 * RDB0004E SQL error, RDB0005E no statement).
 */
public class RdbIolet extends BaseIolet implements InternalLicensedObject, RdbConstants {

	private static final Logger relational_databasesLogger = LoggerFactory.getLogger(LoggerConstants.RELATIONAL_DATABASES);

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the rows of each query as an {@link RdbResponse}, or a {@link Message}
	 */
	public IoletResponse doQueryDatabase(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, true);
	}

	/**
	 * @return an {@link RdbResponse} with one row per statement holding its update count, or a
	 *         {@link Message}
	 */
	public IoletResponse doUpdateDatabase(IoletSession session, IoletRequest request) throws Exception {
		return execute(session, request, false);
	}

	private IoletResponse execute(IoletSession session, IoletRequest request, boolean query) throws Exception {
		RdbConnectorData data = request.getParameter(PARAM_COA_RDBCONNECTORDATA);
		String alias = request.getParameter(PARAM_RDB_ALIAS);
		// A connector passed in the request wins. The alias is read only when none is given, and
		// the warning names it even when it is null.
		if (data == null) {
			data = getConnectorData(session, alias);
			if (data == null) {
				return new IoletResponseImpl(new Message(2, 0, "RDB0001W", "unknown connector: " + alias));
			}
		}
		List<RdbStatement> statements = getStatements(request);
		// Answered before any connection is opened.
		if (statements.isEmpty()) {
			return new IoletResponseImpl(new Message(2, 0, "RDB0005E", "no SQL statement"));
		}
		// Iolet calls run without a query timeout (-1). The row limit comes from the connector.
		return new IoletResponseImpl(execute(data, statements, query, getMaxRows(data), -1));
	}

	/**
	 * @return the connector of the alias from the registry, or null
	 */
	public static RdbConnectorData getConnectorData(IoletSession session, String alias) throws Exception {
		// Null or empty gives null, which the caller answers with RDB0001W.
		if (alias == null || alias.length() == 0) {
			return null;
		}
		Attribute attr = RDBConnectionPoolService.getInstance().getConfigurationAttribute(session, alias);
		return attr == null ? null : RdbConnectorData.newInstance(session, alias, attr, false);
	}

	/**
	 * @return the statements of the parameter "statements", else the one of "sql"
	 */
	@SuppressWarnings("unchecked")
	public static List<RdbStatement> getStatements(IoletRequest request) {
		List<RdbStatement> statements = (List<RdbStatement>) request.getParameter("statements");
		// An empty "statements" list falls back to "sql". A blank "sql" leaves the list empty,
		// which callers answer with RDB0005E.
		if (statements == null || statements.isEmpty()) {
			statements = new ArrayList<RdbStatement>();
			String sql = request.getParameter("sql");
			if (sql != null && sql.trim().length() > 0) {
				statements.add(new RdbStatement(sql, new ArrayList<RdbDynaMentParam>(), null));
			}
		}
		return statements;
	}

	private static int getMaxRows(RdbConnectorData data) {
		try {
			// An unset or non-numeric value such as "abc" gives 0, meaning no row limit. " 50 " is
			// trimmed to 50. A negative value is never applied, because only values above 0 are
			// set.
			return data.getMaxRowsString() == null ? 0 : Integer.parseInt(data.getMaxRowsString().trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * Runs the statements on one connection of the connector.
	 *
	 * @param query true: queries, false: updates, null: statements, each answering the rows of its
	 *        result set or its update count (then without a column description)
	 * @param maxRows the most rows read of a query, 0 for all
	 * @param timeout the query timeout in seconds, below 0 for none
	 * @return the {@link RdbResponse}, or a {@link Message} when there is no connection or a
	 *         statement fails
	 */
	public static java.io.Serializable execute(RdbConnectorData data, List<RdbStatement> statements, Boolean query, int maxRows, int timeout) {
		Connection connection = null;
		try {
			// A failure to connect is only logged and ends like a null connection, with RDB0002E.
			connection = getConnection(data);
		} catch (Exception ex) {
			relational_databasesLogger.info("RdbIolet: no connection for alias={}", ex, data.getAlias());
		}
		if (connection == null) {
			return new Message(2, 0, "RDB0002E", "no connection for connector " + data.getAlias());
		}
		try {
			RdbResponse response = new RdbResponse();
			response.setResultCount(statements.size());
			response.setDbDescription(connection.getMetaData().getDatabaseProductName());
			for (int result = 0; result < statements.size(); result++) {
				RdbStatement statement = statements.get(result);
				response.setStatement(result, statement.getSqlStatement());
				try (PreparedStatement ps = connection.prepareStatement(statement.getSqlStatement())) {
					bindParameters(ps, statement);
					// Only a positive timeout is set. Both 0 and the -1 of the iolet calls leave
					// the driver default.
					if (timeout > 0) {
						ps.setQueryTimeout(timeout);
					}
					// The row limit applies to queries and mixed calls, never to pure updates. 0
					// means all rows.
					if (query != Boolean.FALSE && maxRows > 0) {
						ps.setMaxRows(maxRows);
					}
					// With query null the statement itself decides: one execute() call tells
					// whether a result set follows, and its answer picks getResultSet or the
					// update count. True uses executeQuery and false uses executeUpdate.
					if (query == null ? ps.execute() : query) {
						try (ResultSet rs = query == null ? ps.getResultSet() : ps.executeQuery()) {
							ResultSetMetaData meta = rs.getMetaData();
							int columns = meta.getColumnCount();
							// The column labels are recorded before the rows, so an empty result
							// still describes its columns.
							for (int col = 1; col <= columns; col++) {
								response.setDescription(result, meta.getColumnLabel(col));
							}
							while (rs.next()) {
								String[] row = new String[columns];
								for (int col = 1; col <= columns; col++) {
									// Every value is read as text, and SQL NULL stays null in the
									// row.
									row[col - 1] = rs.getString(col);
								}
								response.appendRow(result, row);
							}
						}
					} else if (query == null) {
						// In a mixed call an update count gets no "count" description.
						response.appendRow(result, new String[] { Integer.toString(ps.getUpdateCount()) });
					} else {
						response.setDescription(result, "count");
						response.appendRow(result, new String[] { Integer.toString(ps.executeUpdate()) });
					}
				}
			}
			// Commits once after all statements, only for updates or mixed calls and only when
			// auto-commit is off. A failing statement then rolls back the earlier statements of
			// the same call as well.
			if (query != Boolean.TRUE && !connection.getAutoCommit()) {
				connection.commit();
			}
			return response;
		} catch (SQLException ex) {
			relational_databasesLogger.info("RdbIolet: statement failed, alias={}", ex, data.getAlias());
			try {
				if (!connection.getAutoCommit()) {
					connection.rollback();
				}
			} catch (SQLException ignored) {
				relational_databasesLogger.trace("", ignored);
			}
			return new Message(2, 0, "RDB0004E", ex.getMessage());
		} finally {
			try {
				connection.close();
			} catch (SQLException ex) {
				relational_databasesLogger.trace("", ex);
			}
		}
	}

	/**
	 * The named parameters of a dynament statement go in the order of its placeholders; otherwise
	 * the parameters are bound in their order.
	 */
	private static void bindParameters(PreparedStatement ps, RdbStatement statement) throws SQLException {
		List<RdbDynaMentParam> params = statement.getStatementParams();
		if (params == null || params.isEmpty()) {
			return;
		}
		List<String> names = statement.getExtractedParameters();
		// With extracted names, binding follows the placeholder order. A name that appears twice
		// is bound twice, at 1-based JDBC indexes.
		if (names != null) {
			statement.fillStatementParamMap();
			for (int i = 0; i < names.size(); i++) {
				bind(ps, i + 1, statement.getStatementParam(names.get(i)));
			}
		} else {
			for (int i = 0; i < params.size(); i++) {
				bind(ps, i + 1, params.get(i));
			}
		}
	}

	private static void bind(PreparedStatement ps, int index, RdbDynaMentParam param) throws SQLException {
		Object value = param == null ? null : param.getValue();
		// A missing named parameter or a null value is bound as SQL NULL.
		if (value == null) {
			ps.setNull(index, Types.NULL);
		} else {
			ps.setObject(index, value);
		}
	}

	private static Connection getConnection(RdbConnectorData data) throws Exception {
		RDBConnectionPoolService service = RDBConnectionPoolService.getInstance();
		if (data.isPoolActive()) {
			return service.getPooledConnection(data);
		}
		// Loading the driver class lets it register itself before the unpooled connection is
		// opened.
		if (data.getDriver() != null) {
			Class.forName(data.getDriver());
		}
		return service.getConnection(data.getURL(), data.getLogin(), data.getPassword());
	}
}
