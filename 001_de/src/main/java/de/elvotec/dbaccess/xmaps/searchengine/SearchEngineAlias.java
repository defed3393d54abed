package de.elvotec.dbaccess.xmaps.searchengine;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Alias of a search engine collection.
 */
public interface SearchEngineAlias extends DAO
{
}
