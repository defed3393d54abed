package de.elvotec.idea.locale;

/**
 * How a value of another locale may stand in for the requested one.
 */
public enum LocalePolicy {
	/** Only the requested locale. */
	NONE,
	/** The requested locale, else the default locale. */
	DEFAULT,
	/** The requested locale, else the default locale, else any locale. */
	ANY
}
