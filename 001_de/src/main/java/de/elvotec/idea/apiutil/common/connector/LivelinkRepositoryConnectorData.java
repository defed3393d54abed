/*
 * Connector configuration for a repository alias, built from a configuration attribute whose
 * constraints are handed to ConnectorData. Three constructors funnel into the four-argument one.
 * The CoaSession variant first resolves the internal Session through a SessionHelper obtained from
 * DSHelperProvider.
 */
package de.elvotec.idea.apiutil.common.connector;

import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.common.connector.ConnectorServiceFactoryException;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.base.SessionHelper;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class LivelinkRepositoryConnectorData extends ConnectorData {

	private static final long serialVersionUID = 6451998958524743950L;
	private String alias;
	private Attribute confAttr;

	public String getAlias() {
		return alias;
	}

	public Attribute getConfigurationAttribute() {
		return confAttr;
	}

	public LivelinkRepositoryConnectorData(Session session, String alias, Attribute attr, boolean attrCheck)
			throws ConnectorServiceFactoryException {
		// attr must not be null, since its constraints are read before any field is set.
		super(session, attr.getConstraints());
		this.alias = alias;
		this.confAttr = attr;
	}

	public LivelinkRepositoryConnectorData(Session session, String alias, Attribute attr)
			throws ConnectorServiceFactoryException {
		this(session, alias, attr, true);
	}

	public LivelinkRepositoryConnectorData(CoaSession session, String alias, Attribute attr)
			throws ConnectorServiceFactoryException {
		this(getRealSession(session), alias, attr, true);
	}

	// Resolves the internal session behind the API session
	private static Session getRealSession(CoaSession session) {
		// The helper is looked up on every call rather than kept in a field.
		SessionHelper sessionHelper = DSHelperProvider.get(SessionHelper.class);
		return sessionHelper.getRealSession(session);
	}

}
