/*
 * Holds a session key for the return URL and request parameter names for the tags admin pages; the
 * parameter values match those in TagAggregationConstants.
 */
package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TagsAdminConstants {
    public static final String PARAM_PROJECT = "agr_project";
    public static final String SESSION_RETURN_URL = "xtagsadmin.return.url";
    public static final String PARAM_CONFIG_NAME = "agr_configuration_name";
    
}
