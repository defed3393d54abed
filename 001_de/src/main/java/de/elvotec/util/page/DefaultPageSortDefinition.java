/*
 * Holds a fixed sort setting of ascending order and case-insensitive comparison, with either no
 * property or the property given at construction.
 */
package de.elvotec.util.page;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Sort definition that sorts ascending and ignores case.
 * 
 */
@RevisionInfo(revision="$Revision: 1.3 $", name="$Name: 11.0.0.329_201201102318 $")
public class DefaultPageSortDefinition implements PageSortDefinition {

	private String property;
	/**
	 * Neither flag has a setter, so every instance reports ascending and case-insensitive.
	 */
	private boolean ascending = true; // asc default
	private boolean ignoreCase = true; // true default

	public DefaultPageSortDefinition() {
		super();
	}

	public DefaultPageSortDefinition(String property) {
		super();
		this.property = property;
	}

	public String getProperty() {
		return property;
	}

	public boolean isAscending() {
		return ascending;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}
}
