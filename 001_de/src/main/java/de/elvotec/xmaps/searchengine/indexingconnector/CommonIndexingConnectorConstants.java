package de.elvotec.xmaps.searchengine.indexingconnector;

/**
 * Constants shared by the indexing connectors.
 */
public interface CommonIndexingConnectorConstants {
}
