package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.idea.bb.base.Session;

/**
 * The data of a dynament connector: only its alias; a dynament connector has no constraints.
 */
public class DynamentConnectorData extends ConnectorData {

	private static final long serialVersionUID = 1L;

	private final String alias;

	public DynamentConnectorData(Session session, String alias) {
		// The second argument is null because a dynament connector carries nothing but its alias.
		super(session, null);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}
}
