package de.elvotec.xmaps.content.group;

import de.elvotec.common.revision.RevisionInfo;

/**
 * I/Olet constants of the content groups.
 *
 * @version $Revision: 61735 $, $Name: 16.0.0.687_201612052302 $
 */

@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public class ContentGroupIoletConstants {
    /**
     * prefix of the i/olet scroll mode values
     */
    public static final String SCROLL_MODE_PREFIX = "MORE";

    /**
     * i/olet name of the scroll mode
     */
    public static final String SCROLL_MODE = "scroll_mode";

    /**
     * i/olet constant for ScrollMode constant 'first'
     */
    public static final String SCROLL_MODE_FIRST = SCROLL_MODE_PREFIX + "FIRST";

    /**
     * i/olet constant for ScrollMode constant 'last'
     */
    public static final String SCROLL_MODE_LAST = SCROLL_MODE_PREFIX + "LAST";

    /**
     * i/olet constant for ScrollMode constant 'up'
     */
    public static final String SCROLL_MODE_UP = SCROLL_MODE_PREFIX + "UP";

    /**
     * i/olet constant for ScrollMode constant 'down'
     */
    public static final String SCROLL_MODE_DOWN = SCROLL_MODE_PREFIX + "DOWN";

    /**
     * Content Filter name
     */
    public static final String CONTENT_FILTER = "content_filter";

    /**
     * Request parameter name that carries the project id; kept beside the i/olet names so every
     * form reads the same key.
     */
    public static final String VALUE_PRJID = "prjid";

    /**
     * classname of the ContentGroupManager
     */
    public static final String CONTENTGROUPMANAGER =
            "de.elvotec.xmaps.content.group.ContentGroupManager";
}
