package de.elvotec.config;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Comparator;

/**
 * Comparator for the ConfigurationParameter class. Used to sort
 * ConfigurationParameter objects depending on different criteria
 */
@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurationParameterComparator implements
		Comparator<ConfigurationParameter> {

	// sort options used to set the comparison
	/**
	 * Sort the parameters by name
	 */
	public static final int SORT_BY_NAME = 1;

	/**
	 * Sort the parameters by key
	 */
	public static final int SORT_BY_KEY = 2;

	private int sortoption;

	/**
	 * Constructor
	 * 
	 * @param sortoption
	 *            The initial sort mode
	 */
	public ConfigurationParameterComparator(final int sortoption) {
		this.sortoption = sortoption;
	}

	/**
	 * Compares parameters depending on the set sort mode.
	 */
	public int compare(final ConfigurationParameter o1,
			final ConfigurationParameter o2) {

		int result = 0;
		
		// Names are lowercased for both sort modes and accessed directly, so a null name throws
		// even when sorting by key; key order is case-sensitive.
		String name = o1.name.toLowerCase();
		String coname = o2.name.toLowerCase();

		switch (sortoption) {
		case SORT_BY_NAME:
			result = name.compareTo(coname);
			break;
		case SORT_BY_KEY:
			result = o1.key.compareTo(o2.key);
			break;
		// Any unknown sort option falls back to sorting by name.
		default:
			result = name.compareTo(coname);
			break;
		}

		return result;
	}

}
