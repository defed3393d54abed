package de.elvotec.xmaps.transport.itemimpl.connector;

/**
 * Connector type "smtpServiceConnector": the mail (SMTP) servers, kept below the registry attribute "reddot.idea.msg.smtp".
 */
public class SmtpServiceConnector extends RegistryConnector {

    public static final String CONNECTOR_TYPE = "smtpServiceConnector";

    public SmtpServiceConnector() {
        super(CONNECTOR_TYPE, "trp-smtpServiceConnector", "reddot.idea.msg.smtp");
    }
}
