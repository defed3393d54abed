package de.elvotec.dbaccess.helper.query.filter;

import java.io.Serializable;

/**
 * A placeholder in a filter, replaced by the parameter values given when the query is executed,
 * in the order the placeholders appear in the filter.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<?> type;

	public Parameter(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}

	@Override
	public String toString() {
		// Prints as ?Type, for example ?String for a String parameter, or just ? when the type is
		// null.
		return "?" + (type == null ? "" : type.getSimpleName());
	}
}
