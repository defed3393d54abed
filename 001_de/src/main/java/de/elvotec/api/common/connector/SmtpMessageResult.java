package de.elvotec.api.common.connector;

/**
 * The result of the mail connector.
 */
public abstract class SmtpMessageResult extends ConnectorResult {
}
