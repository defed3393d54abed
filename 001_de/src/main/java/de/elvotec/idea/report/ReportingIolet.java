package de.elvotec.idea.report;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;

/**
 * The iolet of the reporting (alias IREP): reads the reporting connectors stored in the database
 * (bind name {@link ReportConnectorConstants#CONNECTOR_DB_BIND_NAME}) for the reporting connector
 * transport item.
 */
public class ReportingIolet extends BaseIolet implements InternalLicensedObject {

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the root attribute of the stored reporting connectors (one child per connector), or
	 *         null if none is stored
	 */
	public IoletResponse doReadConnectorDataFromDB(IoletSession session, IoletRequest request) throws Exception {
		return new IoletResponseImpl(UserAttributeDbController.readAttributeTree(DBIdent.RDEMASTER,
				ReportConnectorConstants.CONNECTOR_DB_BIND_NAME));
	}
}
