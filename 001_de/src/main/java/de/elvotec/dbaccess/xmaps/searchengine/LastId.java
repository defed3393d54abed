package de.elvotec.dbaccess.xmaps.searchengine;

import de.elvotec.dbaccess.helper.DAO;

/**
 * Last id handed out by the search engine indexer.
 */
public interface LastId extends DAO
{
}
