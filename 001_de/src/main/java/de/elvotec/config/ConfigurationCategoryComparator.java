package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

/**
 * Comparator to sort category objects based on their name
 */
@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationCategoryComparator implements Comparator<ConfigurationCategory> {

	/**
	 * Sort the list objects based on the category name
	 */
	public int compare(final ConfigurationCategory o1, final ConfigurationCategory o2) {
		// Ordering is case-sensitive and a category with a null name makes this throw.
		return o1.getName().compareTo(o2.getName());
	}

}
