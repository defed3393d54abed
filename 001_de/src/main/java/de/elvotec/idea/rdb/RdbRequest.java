package de.elvotec.idea.rdb;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;

/**
 * Request Object specifying the RDB datasource and the statement
 * to be executed.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RdbRequest
                implements Serializable {

        /**
         * Kept fixed so serialized requests stay compatible.
         */
        private static final long serialVersionUID = -1113609490689648568L;

	/**
	 * Requesting all rows returned by the datasource.<br>
	 * A do-it-with-care constant.
	 */
	public final static int NO_MAXIMUM = 0;

	/**
	 * Requesting the maximum configured for the datasource <i>at the time</i>
	 * the tag is processed.
	 */
	public final static int MAXIMUM_BY_CONFIG = -1;

	/**
	 * Indicates it is a iterator initialization and execution on the resource.
	 */
	private boolean extQuery;

	/**
	 * Contains the maximum results to return if available
	 */
	private int maxResults;

	/**
	 * The entry we identify the resource with
	 */
	private String rdbAlias;

	/**
	 * The query to be done. May be a request to <i>make ready</i> an iteration for a table
	 */
	private String sqlQuery;

	/**
	 * Additional roles
	 */
	private String roles;
	
	/**
	 * Constructor.
	 * @param aRdbAlias see {@link #getAlias()}
	 * @param aSqlQuery see {@link #getQuery()}
	 */
	public RdbRequest (String aRdbAlias, String aSqlQuery) {
		this (aRdbAlias, aSqlQuery, null, NO_MAXIMUM);
	}

	/**
	 * Constructor.
	 * @param aRdbAlias see {@link #getAlias()}
	 * @param aSqlQuery see {@link #getQuery()}
	 */
	public RdbRequest (String aRdbAlias, String aSqlQuery, int aMaximas) {
		this (aRdbAlias, aSqlQuery, null, aMaximas);
	}

	public RdbRequest (String aRdbAlias, String aSqlQuery, String roles) {
		this (aRdbAlias, aSqlQuery, roles, NO_MAXIMUM);
	}
	
	/**
	 * 
	 * @param aRdbAlias see {@link #getAlias()}
	 * @param aSqlQuery see {@link #getQuery()}
	 * @param aMaximum see {@link #getMaximum()}
	 */
	public RdbRequest (String aRdbAlias, String aSqlQuery, String aRoles, int aMaximum) {
		rdbAlias   = aRdbAlias;
		maxResults = aMaximum;
		roles      = aRoles;
		sqlQuery   = aSqlQuery;

		// The query must not be null, because testQuery calls indexOf on it.
		extQuery = testQuery (aSqlQuery);
	}

	@Override
	public final String toString() {
		StringBuilder retVal = new StringBuilder();

		retVal.append("RdbRequest: ")
			  .append(rdbAlias)
			  .append(" / '")
			  .append(sqlQuery)
			  .append("'");

		// NO_MAXIMUM (0) prints no limit. MAXIMUM_BY_CONFIG (-1) prints as a placeholder, since
		// the real limit is only fixed when the request is processed.
		if (hasMaximum()) {
			if (getMaximum() == MAXIMUM_BY_CONFIG) {
				retVal.append(" / max={by config}");
			}
			else {
				retVal.append(" / max=")
					  .append(getMaximum());
			}
		}
		return new String (retVal);
	}

	/**
	 * Tests if the query is "multiple" - means something else than a single
	 * Syntax
	 * @param aSqlQuery
	 */
	private boolean testQuery (String aSqlQuery) {
		int semicolon = aSqlQuery.indexOf(';');
		if (semicolon == -1) {
			return false;
		}
		else {
			// A query counts as multiple only if more than six characters follow the first
			// semicolon. "a;b" gives false, while "SELECT 1; SELECT 2" gives true.
			if ( aSqlQuery.length() > semicolon + 6 ) {
				// ---------------------------------------------------------------------------- it should not be
				// "almost at end" or at end but really: somewhere in the middle
				return true;
			}
			return false;
		}
	}

	/*
	 * @see #extQuery
	 */
	public final boolean isMultiple() {
		return extQuery;
	}
	
	/**
	 * @return whether the request provide a limit for the result size.<br>
	 * <code>false</code> is equivalent to {@link #NO_MAXIMUM}.
	 * @see #NO_MAXIMUM
	 * @see #getMaximum()
	 */
	public final boolean hasMaximum () {
		// Any nonzero value counts as a limit, including MAXIMUM_BY_CONFIG.
		if (maxResults == NO_MAXIMUM) {
			return false;
		}
		else {
			return true;
		}
	}

	/**
	 * @return the maximum
	 */
	public final int getMaximum () {
		return maxResults;
	}

	/**
	 * @return the query
	 */
	public final String getQuery () {
		return sqlQuery;
	}

	/**
	 * @return the alias
	 */
	public final String getAlias () {
		return rdbAlias;
	}
	
	public final String getRoles () {
		return roles;
	}
}
