/*
 * Holds names shared by the tag aggregation pages: a session key for the return URL, two request
 * parameter names, and MAX_ROW, the rows per list page.
 */
package de.elvotec.liveserver.weblet;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.1 $", name = "$Name: 11.0.0.329_201201102318 $")
public class TagAggregationConstants {
    public static final String SESSION_RETURN_URL = "xtagaggregation.return.url";
    public static final String PARAM_PROJECT = "agr_project";
    public static final String PARAM_CONFIG_NAME = "agr_configuration_name";
    public static final int MAX_ROW = 30;
    
}
