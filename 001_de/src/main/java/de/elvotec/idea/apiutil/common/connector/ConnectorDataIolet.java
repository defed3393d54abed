package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.configuration.api.RegistryService;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * The iolet of the connector data (alias CONNECTORDATA): reads the settings of a configured
 * connector from the registry for the {@link ConnectorFactory}, the SMTP transfer service and the
 * message dynament. The request value is the connector type (1 smtp, 2 rdb, 3 dynament, 4 web
 * service), the parameter "alias" the name of the connector.
 */
public class ConnectorDataIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

	/** registry attributes holding the connectors of type 1, 2 and 4, one child per connector */
	private static final String SMTP_PATH = "reddot.idea.msg.smtp";
	private static final String RDB_PATH = "reddot.idea.rdb.services";
	private static final String WEBSERVICE_PATH = "reddot.idea.webservices";

	@Override
	public String[] getRequiredLicenseModules() {
		return new String[] { "RPAS" };
	}

	/**
	 * @return the {@link ConnectorData} of the type's class ({@link SmtpConnectorData},
	 *         {@link RdbConnectorData}, {@link DynamentConnectorData},
	 *         {@link WebServiceConnectorData}), null for an unknown connector or type, or the
	 *         {@link ConnectorServiceFactoryException} of settings that are refused
	 */
	public IoletResponse doGetConnectorData(IoletSession session, IoletRequest request) throws Exception {
		Integer type = request.getValue();
		String alias = request.getParameter("alias");
		ConnectorData data = null;
		try {
			// A missing request value is treated as type 0. It is logged as unknown and answered
			// with null.
			switch (type == null ? 0 : type.intValue()) {
				case 1: {
					Attribute attr = getConnectorAttribute(SMTP_PATH, alias);
					if (attr != null) {
						data = new SmtpConnectorData(session, alias, attr);
					}
					break;
				}
				case 2: {
					Attribute attr = getConnectorAttribute(RDB_PATH, alias);
					if (attr != null) {
						data = RdbConnectorData.newInstance(session, alias, attr, true);
					}
					break;
				}
				// Only a null alias is refused here. An empty alias still yields a
				// DynamentConnectorData, unlike the other types, which answer null for it.
				case 3:
					// a dynament connector has no settings
					data = alias == null ? null : new DynamentConnectorData(session, alias);
					break;
				case 4: {
					Attribute attr = getConnectorAttribute(WEBSERVICE_PATH, alias);
					if (attr != null) {
						data = WebServiceConnectorData.newInstance(session, alias, attr);
					}
					break;
				}
				default:
					logLogger.info("ConnectorDataIolet.doGetConnectorData: unknown type={}, alias={}", type, alias);
			}
		} catch (ConnectorServiceFactoryException ex) {
			// Refused settings are answered with the exception itself, so the caller can tell them
			// apart from an unknown connector, which answers null.
			return new IoletResponseImpl(ex);
		}
		return new IoletResponseImpl(data);
	}

	/**
	 * @return the registry attribute of the connector below the given path, or null
	 */
	private static Attribute getConnectorAttribute(String path, String alias) {
		// Without an alias no registry lookup is made.
		if (alias == null || alias.length() == 0) {
			return null;
		}
		RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
		// Each connector is a child of its type's attribute. For example, alias mail1 of type 1 is
		// read from reddot.idea.msg.smtp.mail1.
		return registryService.getAttribute(path + '.' + alias);
	}
}
