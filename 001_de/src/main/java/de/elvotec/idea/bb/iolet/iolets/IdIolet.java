package de.elvotec.idea.bb.iolet.iolets;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbsupport.oajdo.helper.DatabaseFactoryUtils;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.idea.util.PFS;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The iolet of the id sequences of a project (alias IID), as the CPS dynament (mode id, type
 * sequence) asks for them: NextId, GetId and SetId of the sequence named by the request value in
 * the project {@value PFS#PARAM_PROJECT}. The sequences are the named sequences of the
 * {@link de.elvotec.dbaccess.manager.IdManager} (table ds_sequence) of the project's database.
 * A failure is answered with the exception as response value, which the dynament reports.
 */
public class IdIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);

	@Override
	public String[] getRequiredLicenseModules() {
		// The iolet needs this license module.
		return new String[] { "RPAS" };
	}

	/**
	 * @return the next number of the sequence (1 for a new sequence) as Long
	 */
	public IoletResponse doNextId(IoletSession session, IoletRequest request) throws Exception {
		try {
			// The request value names the sequence within the project's database.
			return new IoletResponseImpl(Long.valueOf(ManagerService.getIdManager().getNextId(getDbIdent(request), request.getValue())));
		} catch (Exception ex) {
			// Every failure is logged and then answered as a response value, so the method does
			// not throw.
			logger.info("IdIolet.doNextId: name={}", ex, (String) request.getValue());
			return new IoletResponseImpl(ex);
		}
	}

	/**
	 * @return the last number the sequence handed out (0 for a new sequence) as Long
	 */
	public IoletResponse doGetId(IoletSession session, IoletRequest request) throws Exception {
		try (Connection con = getConnection()) {
			try (PreparedStatement select = con.prepareStatement("SELECT next_oid FROM ds_sequence WHERE name = ?")) {
				select.setString(1, getSequenceName(request));
				try (ResultSet rs = select.executeQuery()) {
					// The row holds the next number to hand out, so the last one is one less:
					// next_oid 8 answers 7. A missing row answers 0.
					return new IoletResponseImpl(Long.valueOf(rs.next() ? rs.getLong(1) - 1 : 0));
				}
			}
		} catch (Exception ex) {
			logger.info("IdIolet.doGetId: name={}", ex, (String) request.getValue());
			return new IoletResponseImpl(ex);
		}
	}

	/**
	 * Sets the sequence to the number {@value PFS#PARAM_VALUE}, so that NextId hands out the number
	 * after it.
	 *
	 * @return the number set as Long
	 */
	public IoletResponse doSetId(IoletSession session, IoletRequest request) throws Exception {
		try {
			String value = request.getParameter(PFS.PARAM_VALUE);
			// A missing or blank value makes parseLong throw NumberFormatException. It is answered
			// like any other failure.
			long id = Long.parseLong(value == null ? "" : value.trim());
			String name = getSequenceName(request);
			try (Connection con = getConnection()) {
				int updated;
				try (PreparedStatement update = con.prepareStatement("UPDATE ds_sequence SET next_oid = ? WHERE name = ?")) {
					// The stored number is one past the given one: SetId 41 stores 42, and NextId
					// then hands out 42.
					update.setLong(1, id + 1);
					update.setString(2, name);
					updated = update.executeUpdate();
				}
				// No row had the name, so the sequence is new. Its row is inserted with the same
				// next number.
				if (updated == 0) {
					try (PreparedStatement insert = con.prepareStatement("INSERT INTO ds_sequence (name, next_oid) VALUES (?, ?)")) {
						insert.setString(1, name);
						insert.setLong(2, id + 1);
						insert.executeUpdate();
					}
				}
			}
			return new IoletResponseImpl(Long.valueOf(id));
		} catch (Exception ex) {
			logger.info("IdIolet.doSetId: name={}", ex, (String) request.getValue());
			return new IoletResponseImpl(ex);
		}
	}

	private static DBIdent getDbIdent(IoletRequest request) {
		return DBIdent.getProject(request.getParameter(PFS.PARAM_PROJECT));
	}

	/** the name of the sequence in ds_sequence, as the IdManager names it */
	private static String getSequenceName(IoletRequest request) {
		// Project alias "p1" and value "order" give "p1:order". GetId and SetId only reach the
		// rows NextId uses while this naming matches.
		return getDbIdent(request).toAlias() + ":" + request.getValue();
	}

	private static Connection getConnection() throws SQLException {
		DatabaseFactoryUtils.ensureSchema();
		return DatabaseFactoryUtils.getDataSource().getConnection();
	}
}
