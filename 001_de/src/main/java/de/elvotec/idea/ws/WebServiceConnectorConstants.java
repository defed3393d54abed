package de.elvotec.idea.ws;

/**
 * Constants of the web service connectors.
 */
public interface WebServiceConnectorConstants {
}
