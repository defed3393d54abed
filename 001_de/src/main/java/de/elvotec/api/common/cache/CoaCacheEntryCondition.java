package de.elvotec.api.common.cache;

/**
 * A condition of a cache entry given as an expression.
 */
public interface CoaCacheEntryCondition {

	String getExpression();

	/**
	 * The type is a plain int; no constants for it are declared here.
	 */
	int getType();
}
