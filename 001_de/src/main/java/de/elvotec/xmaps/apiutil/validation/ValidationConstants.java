package de.elvotec.xmaps.apiutil.validation;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 1.4 $", name="$Name: 11.0.0.329_201201102318 $")
public class ValidationConstants {
    // identifier for WCM validations
    public static final String TYPE_WCM        = "Web Compliance Manager";

    // identifier for CONTENT validations (IDEA validation)
    public static final String CONTENTVALIDATION_ATTRIBUTEPATH = "reddot.idea.validation.content";

    // structure-tags for XML returned to client
    public static final String TAG_VALIDATION_RESULTS = "rde-rd:validation-results";
    public static final String TAG_RESULT_TYPE = "result-type";
    public static final String TAG_SERVICE_RESULTS = "service-results";
}
