/*
 * Language codes derived from Locale for English and German, plus property names for the global
 * resource bundle and for a key-only debug display.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Locale;

@RevisionInfo(revision = "$Revision: 1.5 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface ResourceBundleConstants {

    /**
     * languages abbreviations
     */
    public static final String[] abbr  = { Locale.ENGLISH.getLanguage(), Locale.GERMAN.getLanguage() };

    // this iso3 code is uppercase
    public static final String[] iso3  =
        {
        Locale.ENGLISH.getISO3Language().toUpperCase(), Locale.GERMANY.getISO3Language().toUpperCase()
        };

    public static final String GLOBAL_RESOURCEBUNDLE_UNIQUE_PROPERTY_NAME = "de.elvotec.idea.util.resourcebundle";

    /**
     * Used for showing only resource-keys.
     */
    public static final String REDDOT_DEBUG_SHOWKEYS = "reddot.debug.showkeys";
}
