/*
 * String keys shared by the content weblet code. SESSION_ constants name session attributes and
 * PARAM_ constants name request parameters for form fields such as locale, id, name, description,
 * definition and type. The two kinds are mixed together below the two headings.
 */
package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;

@RevisionInfo(revision = "$Revision: 67464 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContentWebletConstants {

    // session keys
    public static final String SESSION_PRJ_ID = "xmaps.project.id";

    public static final String SESSION_RETURN_URL = "xmaps.content.return.url";

    // Request parameters
    public static final String PARAM_LOCALE = "txLocale";

    public static final String PARAM_APPLY = "txApplyCnt";

    /**
     * Holds a session key even though it sits among the request parameters; the prefix, not the
     * position, tells which kind a key is.
     */
    public static final String SESSION_CONTENT = "xmaps.content";

    public static final String PARAM_ID = "txId";

    public static final String PARAM_CURRENT_TAB = "currentTab";

    public static final String PARAM_TAB_ACTION = "xmaps.tab.action";

    public static final String SESSION_CONTENT_TEMP = "xmaps.content.temp";

    public static final String SESSION_REQUEST = "xmaps.content.request";

    public static final String PARAM_TYPE = "slType";

    public static final String PARAM_NAME = "txName";

    public static final String PARAM_DESCRIPTION = "txDescription";

    public static final String PARAM_DEFINITION = "txDefinition";

    public static final String SESSION_CONTENT_NAME = "xmaps.content.name";

    public static final String SESSION_PARENT = "xmaps.parent";

    public static final String SESSION_SEARCH = "xmaps.content.search";

    public static final String SESSION_NEW_CONTENT_NAME = "xmaps.new.content.name";

    public static final String SESSION_NEW_CONTENT_DESCRIPTION = "xmaps.new.content.description";

}
