/*
 * Holds two static string keys, "name" and "attribute", for naming configuration values.
 */
package de.elvotec.idea.bb.config;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class ConfigurationConstants
{
    public static final String VALUE_NAME = "name";

    public static final String VALUE_ATTRIBUTE = "attribute";

}
