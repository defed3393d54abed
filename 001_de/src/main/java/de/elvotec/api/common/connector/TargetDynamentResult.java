package de.elvotec.api.common.connector;

/**
 * The result of a target dynament: the hit counts and chunks of the query.
 */
public interface TargetDynamentResult {

	String getCacheKey();

	int getChunk();

	int getChunkSize();

	int getHits();

	int getLastChunk();

	String getLocale();

	String getProject();

	String getSortedBy();

	String getSortedOrder();

	/**
	 * Returns an int, while CoaContent.getCachingTime returns a long.
	 */
	int getCachingtime();

	boolean isApiCall();
}
