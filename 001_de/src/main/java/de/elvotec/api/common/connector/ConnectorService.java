package de.elvotec.api.common.connector;

/**
 * A connector (mail, database, dynament, web service) ready to execute requests.
 */
public interface ConnectorService {

	/**
	 * Executes the request; errors are noted in the result or thrown as ConnectorException.
	 */
	ConnectorResult execute(ConnectorParam param);
}
