/*
 * Hands out increasing numbers for named sequences, one row per sequence in ds_sequence, keyed by
 * the database alias and the sequence name. Each call opens its own connection and runs its own
 * JDBC transaction, locking the row with SELECT FOR UPDATE so that concurrent callers get distinct
 * numbers.
 */
package de.elvotec.dbaccess.manager;

import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Hands out numbers of named sequences (table ds_sequence), one sequence per database and name.
 */
public class IdManager {

	/**
	 * @return the next number of the sequence (1 for a new sequence)
	 */
	public long getNextId(DBIdent dbIdent, String sequenceName) {
		// Example: alias A and name doc give the key "A:doc", so the same sequence name in another
		// database is a separate row.
		String name = dbIdent.toAlias() + ":" + sequenceName;
		DatabaseFactoryUtils.ensureSchema();
		try (Connection con = DatabaseFactoryUtils.getDataSource().getConnection()) {
			// Autocommit is off so the read, the row lock and the write commit together; the lock
			// is held until commit or rollback.
			con.setAutoCommit(false);
			try {
				long next;
				try (PreparedStatement select = con.prepareStatement("SELECT next_oid FROM ds_sequence WHERE name = ? FOR UPDATE")) {
					select.setString(1, name);
					try (ResultSet rs = select.executeQuery()) {
						// -1 marks a missing row; a stored value is the number the next call hands
						// out.
						next = rs.next() ? rs.getLong(1) : -1;
					}
				}
				if (next < 0) {
					next = 1;
					try (PreparedStatement insert = con.prepareStatement("INSERT INTO ds_sequence (name, next_oid) VALUES (?, ?)")) {
						insert.setString(1, name);
						// A new sequence returns 1 and stores 2, which the next call reads and
						// returns.
						insert.setLong(2, next + 1);
						insert.executeUpdate();
					} catch (SQLException dup) {
						// SQLState class 23 is an integrity constraint violation, here another
						// caller inserting the same name first; any other error propagates.
						if (dup.getSQLState() == null || !dup.getSQLState().startsWith("23")) {
							throw dup;
						}
						// another transaction has created the sequence meanwhile: read it again with lock
						con.rollback();
						// Retries on a new connection, which now finds the row and locks it.
						return getNextId(dbIdent, sequenceName);
					}
				} else {
					try (PreparedStatement update = con.prepareStatement("UPDATE ds_sequence SET next_oid = ? WHERE name = ?")) {
						update.setLong(1, next + 1);
						update.setString(2, name);
						update.executeUpdate();
					}
				}
				con.commit();
				return next;
			} catch (SQLException ex) {
				con.rollback();
				throw ex;
			}
		} catch (SQLException ex) {
			throw new DatabaseException(-100, ex, null);
		}
	}
}
