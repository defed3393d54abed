package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.connector.TargetDynamentResultItem;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.xmaps.apiutil.common.content.hollow.HollowCoaContentInvocationHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Basic implementation of the TargetDynamentResultItem interface.
 * 
 */
@RevisionInfo(revision = "$Revision: 62066 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentResultItemImpl implements TargetDynamentResultItem {

    private static final long                                serialVersionUID = -1281247125120559763L;

    /** The project name. */
    private String                                           projectName;

    /** The content path. */
    private String                                           contentPath;

    /** The session. */
    private Session                                          session;

    /** The constraint mode. */
    private int                                              constraintMode;

    /** The cache. */
    private boolean                                          cache;

    /** The attribute paths. */
    private Collection<String>                               attributePaths;

    /** The attributes. */
    private Map<Locale, ParameterHandler>                    attributes;

    /**
     * Instantiates a new target dynament result item impl.
     * 
     * @param cache
     *            true to cache when fetching key attributes
     * @param constraintsResult
     *            the constraints result
     * @param projectName
     *            the project name
     * @param contentPath
     *            the content path
     * @param session
     *            the session
     * @param attributePaths
     *            the attribute paths
     * @param attributes
     *            the attributes
     * @param locale
     *            the locale
     */
    public TargetDynamentResultItemImpl(boolean cache, String constraintsResult, String projectName, String contentPath,
            Session session, Collection<String> attributePaths, Map<String, String[]> attributes, Locale locale) {
        this.projectName = projectName;
        this.contentPath = contentPath;
        this.session = session;
        this.cache = cache;

        this.attributePaths = attributePaths;
        // Holds only the one locale supplied, so the attribute map starts with a single entry.
        this.attributes = new HashMap<Locale, ParameterHandler>();
        this.attributes.put(locale, new MapParameterHandler(attributes));

        // 3 = no constraints, 1 = matched, 2 = not matched, 0 = not evaluated
        this.constraintMode = 3;
        if ("no-constraints".equals(constraintsResult)) {
            this.constraintMode = 3;
        } else if ("matched".equals(constraintsResult)) {
            this.constraintMode = 1;
        } else if ("not-matched".equals(constraintsResult)) {
            this.constraintMode = 2;
        } else if ("not-evaluated".equals(constraintsResult)) {
            this.constraintMode = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CoaContent getCoaContent() {
        // A new content object is built on every call from the stored path and attributes; nothing
        // is kept between calls.
        CoaContent result = HollowCoaContentInvocationHandler.newInstance(this.session, projectName, contentPath, cache,
                attributePaths, attributes);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public int getConstraintMode() {
        return constraintMode;
    }
}
