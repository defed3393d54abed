package de.elvotec.util.page;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Filter values of a page, by property.
 * 
 */
@RevisionInfo( revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $" )
public interface PageFilter {

	/**
	 * Returns the filter value of the given property.
	 * 
	 * @param property the property, that should be queried.
	 * @return the property filter.
	 */
	public String getProperty(String property);

	/**
	 * Sets the filter value of the given property.
	 * 
	 * @param property the property.
	 * @param value the value.
	 */
	public void setProperty(String property, String value);

}
