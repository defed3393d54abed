package de.elvotec.dbaccess.helper.query;

import java.io.Serializable;

/**
 * A condition on the objects of a query; built with the factory methods of {@link FilterImpl}.
 */
public interface Filter extends Serializable {

	/**
	 * @param daoClassId the candidate class of the query
	 * @return a readable form of the filter with its parameters
	 */
	String toParamString(int daoClassId);
}
