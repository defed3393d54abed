package de.elvotec.logging.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Identifies a logger (a logging category) by its name; names compare case-insensitively.
 */
public class LoggerId implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public LoggerId(String name) {
		// Null becomes "", so equals and hashCode never meet a null name.
		this.name = name == null ? "" : name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof LoggerId && ((LoggerId) obj).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		// Lower-cased with a fixed locale so ids that are equal hash alike whatever the default
		// locale.
		return name.toLowerCase(Locale.ENGLISH).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
