package de.elvotec.api.common.connector;

/**
 * The request of a target dynament (a query of contents) as the public API sees it.
 */
public interface TargetDynamentRequest {

	String getAttributepath();

	/**
	 * Caching time is an int here but a long on CoaContent.
	 */
	int getCachingTime();

	int getChunk();

	int getChunksize();

	String getConfirm();

	String getConstraint();

	String getContextMode();

	String getContextTags();

	int getDepth();

	String getGroup();

	String getIgnoreConstraints();

	String getIncludeMode();

	String getLocale();

	String getLocalePolicy();

	/**
	 * Max hits is a String, while chunk, chunk size and depth are ints.
	 */
	String getMaxHits();

	String getProject();

	String getSortedby();

	String getSortorder();

	String getDbStructure();

	int getMode();

	String getCacheId();

	String getCacheidAttribute();

	String getTag();

	boolean isToXml();

	/**
	 * Confirm is a String, its size a separate int.
	 */
	int getConfirmSize();

	String getItemTag();
}
