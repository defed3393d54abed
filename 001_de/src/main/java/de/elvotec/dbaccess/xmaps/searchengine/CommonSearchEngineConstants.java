package de.elvotec.dbaccess.xmaps.searchengine;

/**
 * Constants shared by the search engine parts.
 */
public interface CommonSearchEngineConstants
{
	/**
	 * Processing steps a document record has passed.
	 */
	enum ProcessStatus
	{
		/** The record was enriched with the content's metadata. */
		ENRICHED,
		/** The record was localized (split per locale). */
		LOCALIZATION
	}
}
