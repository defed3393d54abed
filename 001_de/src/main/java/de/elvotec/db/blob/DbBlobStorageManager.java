/*
 * Keeps blob data as bytes in table ds_blob, one row per database alias and key, over plain JDBC
 * connections from the data source. Each public call first ensures the schema exists. store
 * replaces a row by deleting and then inserting inside one local transaction, so both steps commit
 * or roll back together.
 */
package de.elvotec.db.blob;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbsupport.jdo.helper.BlobData;
import de.elvotec.dbsupport.jdo.helper.ByteArrayBlobData;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Keeps blob data in the table <code>ds_blob</code> of the store.
 */
public class DbBlobStorageManager implements BlobStorageManager {

	public void store(DBIdent dbIdent, String key, BlobData data) {
		byte[] bytes;
		try (InputStream in = data.getStream(null)) {
			// The whole stream is read into memory before a connection is taken; a read error
			// becomes a DatabaseException naming the key.
			bytes = in.readAllBytes();
		} catch (IOException ex) {
			throw new DatabaseException("can not read blob " + key, ex);
		}
		DatabaseFactoryUtils.ensureSchema();
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection()) {
			// The caller-visible auto-commit mode is restored in finally before the connection is
			// closed.
			boolean autoCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			try {
				// Deleting first makes storing a key again replace its data rather than add a
				// second row.
				delete(con, dbIdent, key);
				try (PreparedStatement stmt = con.prepareStatement("INSERT INTO ds_blob (db_alias, blob_id, data) VALUES (?, ?, ?)")) {
					stmt.setString(1, dbIdent.toAlias());
					stmt.setString(2, key);
					stmt.setBytes(3, bytes);
					stmt.executeUpdate();
				}
				con.commit();
			} catch (SQLException | RuntimeException ex) {
				// Runtime errors roll back as well; SQL errors are rethrown to the outer catch and
				// wrapped there.
				con.rollback();
				throw ex;
			} finally {
				con.setAutoCommit(autoCommit);
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-103, ex, null);
		}
	}

	public BlobData load(DBIdent dbIdent, String key) {
		DatabaseFactoryUtils.ensureSchema();
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection();
		     PreparedStatement stmt = con.prepareStatement("SELECT data FROM ds_blob WHERE db_alias = ? AND blob_id = ?")) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.setString(2, key);
			try (ResultSet rs = stmt.executeQuery()) {
				// A missing row gives null; only the first row is read.
				return rs.next() ? new ByteArrayBlobData(rs.getBytes(1)) : null;
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-102, ex, null);
		}
	}

	public void delete(DBIdent dbIdent, String key) {
		DatabaseFactoryUtils.ensureSchema();
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection()) {
			// Shares the statement used by store, here on a fresh connection in its own mode.
			delete(con, dbIdent, key);
		} catch (SQLException ex) {
			throw new DatabaseException(-103, ex, null);
		}
	}

	private static void delete(Connection con, DBIdent dbIdent, String key) throws SQLException {
		try (PreparedStatement stmt = con.prepareStatement("DELETE FROM ds_blob WHERE db_alias = ? AND blob_id = ?")) {
			stmt.setString(1, dbIdent.toAlias());
			stmt.setString(2, key);
			stmt.executeUpdate();
		}
	}
}
