package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MessageConnectorData extends ConnectorData {

	private static final long serialVersionUID = 6218295161915230129L;

	private String alias;

	public MessageConnectorData(Session session, String alias, Attribute attr) {
		super(session, attr.getConstraints());
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	/**
	 * Convenience method that checks whether to send messages directly if
	 * delivery fails the first time.
	 * 
	 * @return <code>true</code> if direct send is activated
	 */
	public boolean hasDirectSendDefault() {
		return false;
	}

	/**
	 * Convenience method that checks whether to log every error of a message
	 * delivery attempt.
	 * 
	 * @return <code>true</code> if errors should be logged
	 */
	public boolean logErrors() {
		return true;
	}

	/**
	 * Convenience method that checks whether to log every sent message.
	 * 
	 * @return <code>true</code> if messages should be logged
	 */
	public boolean logTraffic() {
		return false;
	}

	/**
	 * Convenience method that returns how often the system should try to send a
	 * message till it is marked as failed.
	 * 
	 * @return the number of tries
	 */
	public int getMaximumNumberOfFailures() {
		// Fixed at 3 tries before a message is marked as failed.
		return 3;
	}

	@Override
	public String toString() {
		return "'" + getAlias() + "'";
	}
}
