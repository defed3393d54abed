package de.elvotec.idea.report;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.idea.bb.div.URL;
import de.elvotec.idea.bb.event.UserAttributeDbController;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The iolet of the reporting (alias IREP): reads the reporting connectors stored in the database
 * (bind name {@link ReportConnectorConstants#CONNECTOR_DB_BIND_NAME}) for the reporting connector
 * transport item, and starts the aggregation and the deletion of tracking data at a connector's
 * tracking recorder for the planned report data tasks.
 */
public class ReportingIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger trackLogger = LoggerFactory.getLogger(LoggerConstants.TRACK);

	/**
	 * The action of the tracking recorder that deletes the data of a time range; the servlet actions
	 * of {@link ReportConnectorConstants} end with 7.
	 */
	private static final int SERVLET_ACTION_SIMPLE_DELETION = 8;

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

	/**
	 * Starts the aggregation of the tracking data from the start to the end date of the request
	 * (start_year ... end_hour, as {@link ReportConnectorHelper#putStartAndEndDateIntoIoletRequest}
	 * sets them; "deletion": whether the aggregated data are deleted) at the consolidation servlet
	 * whose URL is the request's value.
	 *
	 * @return 2 if the tracking recorder started it, 4 if it answered another HTTP status, 3 if it
	 *         could not be asked
	 */
	public IoletResponse doTriggerSimpleAggregation(IoletSession session, IoletRequest request) {
		return new IoletResponseImpl(trigger(request, ReportConnectorConstants.SERVLET_ACTION_SIMPLE_AGGREGATION));
	}

	/**
	 * Starts the deletion of the tracking data from the start to the end date of the request at the
	 * consolidation servlet whose URL is the request's value.
	 *
	 * @return 2 if the tracking recorder started it, 4 if it answered another HTTP status, 3 if it
	 *         could not be asked
	 */
	public IoletResponse doTriggerSimpleDeletion(IoletSession session, IoletRequest request) {
		return new IoletResponseImpl(trigger(request, SERVLET_ACTION_SIMPLE_DELETION));
	}

	/**
	 * Sends the action with the parameters of the request to the servlet (GET, as the acknowledges are
	 * sent).
	 */
	private static Integer trigger(IoletRequest request, int action) {
		// The LinkedHashMap sends the action first, then the request parameters in their order. A
		// request key equal to PARAM_ACTION replaces the action value but keeps its first
		// position.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put(ReportConnectorConstants.PARAM_ACTION, Integer.toString(action));
		for (Iterator<String> keys = request.getParameterKeys(true); keys.hasNext();) {
			String key = keys.next();
			// The cast picks String.valueOf(Object). A null parameter is sent as the text "null".
			parameters.put(key, String.valueOf((Serializable) request.getParameter(key)));
		}
		String servletUrl = request.getValue();
		int result;
		try {
			HttpURLConnection connection = (HttpURLConnection) new java.net.URL(servletUrl + '?'
					+ URL.map2QueryString(parameters)).openConnection();
			try {
				// getResponseCode sends the GET. Only HTTP 200 gives 2; any other status gives 4.
				result = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? 2 : 4;
			} finally {
				// Disconnects even when reading the status fails.
				connection.disconnect();
			}
		} catch (IOException e) {
			trackLogger.info("failed: triggering action {} at the tracking recorder url={}", e, action, servletUrl);
			result = 3;
		}
		return result;
	}
}
