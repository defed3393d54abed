package de.elvotec.liveserver.inlinefunction;

/**
 * Holder of the inline functions registered as "rdeDate". The date functions in use
 * (getDateAsLong, getDateFromLong, getFormattedDate, getSystemDate ...) are those of
 * {@link DefaultInlineFunctions}; no further date function is called anywhere in the server, so this
 * object adds none.
 */
public class DateInlineFunctions {
}
