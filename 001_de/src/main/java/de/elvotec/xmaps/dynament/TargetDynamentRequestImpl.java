/*
 * Holds the settings of a target dynament request, filled in two steps. parseContext reads the
 * processed attributes of the dynament element from the processing context. It converts the mode,
 * chunk, ignore-constraints and caching-time values, and takes the constraint phrase from a single
 * rde-dm:constraint element. setDefaults then fills an empty locale, project or locale policy,
 * derives confirmSize from confirm, and rewrites dots in the group for unique projects. It also
 * swaps a caching time of -1, parseContext's marker for an absent attribute, for the project
 * default. Getters and setters let callers read or override each value afterwards.
 */
package de.elvotec.xmaps.dynament;

import de.elvotec.api.common.connector.TargetDynamentRequest;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.web.io.WebletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.DynamentRequestImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.xmaps.constraints.TargetConstraintParseException;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Basic implementation of the TargetDynamentRequest interface.
 * 
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TargetDynamentRequestImpl extends DynamentRequestImpl implements TargetDynamentRequest {

    private static final long serialVersionUID = -1281247125120559763L;

    /** The Constant DEFAULT_CACHINGTIME_TARGET. Default value : 10 */
    public static final int                  DEFAULT_CACHINGTIME_TARGET = 10;

    private static final String MODE_SELECT_NAME = "select";
    /**
     * mode is stored as a position in this list, so "select" maps to 0 and any other string to -1.
     */
    private static final List<String> MODE_LIST = Arrays.asList( MODE_SELECT_NAME );    

    /** The constraint. */
    private String             constraint;
    /** The depth. */
    private int                depth;
    /** The ignore constraints. */
    private DynaMentConstants.IgnoreConstraintsMode ignoreConstraintsMode;

    /** The project. */
    private String             project;

    /** The group. */
    private String             group                          = "";

    /** The locale. */
    private String             locale;

    /** The locale policy. */
    private String             localePolicy                   = "default";

    /** The sortedby. */
    private String             sortedby                       = "";

    /** The sortorder. */
    private String             sortorder                      = "";

    /** The include mode. */
    private String             includeMode                    = "content";

    /** The context tags. */
    private String             contextTags                    = "";

    /** The context mode. */
    private String             contextMode                    = "mixed";

    /** The maxhits. */
    private String             maxHits                        = "";

    /** The db structure. */
    private String             dbStructure                    = "";

    /** The cache id attribute. */
    private String             cacheidAttribute               = "";

    /** The cache id. */
    private String             cacheid;

    /** The chunk size. */
    private int                chunksize;

    /** The chunk. */
    private int                chunk;

    /** The caching time. */
    private int                cachingTime;

    /** The mode. */
    private int                mode;

    /** The confirm. */
    private String             confirm                        = "chunk";

    /** The confirm size. */
    private int                confirmSize;

    /** The attribute path. */
    private String             attributepath                  = "";

    /** The tag. */
    private String             tag                            = "rde-rd:targetresult";
    
    /** The item tag. */
    private String             itemTag                            = "rde-rd:targetresult-item";

    /** Does this request require the xml structure with tags . */
    private boolean            toXml;

    /** Intern weblet request.*/
    private DSWebletRequest webletRequest;

    /**
     * Instantiates a new target dynament request impl.
     * 
     * @param coaSession
     *            the coa session
     */
    public TargetDynamentRequestImpl(CoaSession coaSession) {
        // Delegates with no parent, no name and toXml false, so the XML tag structure is not
        // requested.
        this(coaSession, null, null, false);
    }

    /**
     * Instantiates a new target dynament request impl.
     * 
     * @param coaSession
     *            the coa session
     * @param parent
     *            the parent
     * @param name
     *            the name
     * @param toXml
     *            whether the xml structure with tags is required
     */
    public TargetDynamentRequestImpl(CoaSession coaSession, DynamentRequestImpl parent, String name, boolean toXml) {
        super(coaSession, parent, name);
        // toXml is set only here; no setter exists, so it stays fixed for the life of the request.
        this.toXml = toXml;
    }

    /**
     * Parses the context.
     * 
     * @param dynament
     *            the dynament
     * @param context
     *            the context
     * @throws TargetConstraintParseException
     *             the target constraint parse exception
     */
    public void parseContext(XmlDynaMent dynament, XmlDynaMentProcessingContext context) throws TargetConstraintParseException {

        // An empty or null project is filled from the context's current project further down;
        // setDefaults has a second fallback to the global default project.
        project = dynament.getProcessedAttribute(context, "project", null);
        group = dynament.getProcessedAttribute(context, "group", null);
        locale = dynament.getProcessedAttribute(context, "locale", null);
        localePolicy = dynament.getProcessedAttribute(context, "locale-policy", null);
        String modeString = dynament.getProcessedAttribute(context, "mode", MODE_SELECT_NAME);
        // indexOf gives 0 for "select" and -1 for any other string, so an unknown mode is stored
        // as -1 without an exception.
        mode = MODE_LIST.indexOf(modeString);
        dbStructure = dynament.getProcessedAttribute(context, "db-structure", null);
        cacheidAttribute = dynament.getProcessedAttribute(context, "cache-id-attribute", null);
        cacheid = dynament.getProcessedAttribute(context, "cache-id", null);
        sortedby = dynament.getProcessedAttribute(context, "sortedby", null);
        sortorder = dynament.getProcessedAttribute(context, "sortorder", null);
        includeMode = dynament.getProcessedAttribute(context, "include-mode", null);
        contextTags = dynament.getProcessedAttribute(context, "context-tags", null);
        contextMode = dynament.getProcessedAttribute(context, "context-mode", null);

        maxHits = dynament.getProcessedAttribute(context, "maxhits", null);

        // Integer.parseInt throws NumberFormatException for a null or non-numeric value; that
        // exception is unchecked, so it leaves this method early and the fields assigned after
        // this line keep their old values.
        chunk = Integer.parseInt(dynament.getProcessedAttribute(context, "chunk", null));
        chunksize = Integer.parseInt(dynament.getProcessedAttribute(context, "chunksize", null));
        // The confirm string is only interpreted later, in setDefaults, where it becomes
        // confirmSize.
        confirm = dynament.getProcessedAttribute(context, "confirm", "chunk");
        // The attribute string is mapped onto IgnoreConstraintsMode, with "no" as the attribute
        // default and NO passed as the fallback constant.
        ignoreConstraintsMode = EnumHelper.valueOf(DynaMentConstants.IgnoreConstraintsMode.class, dynament.getProcessedAttribute(context,
                "ignore-constraints", "no"), DynaMentConstants.IgnoreConstraintsMode.NO);

        // The stored depth is one less than the dynament call depth, so a call depth of 1 gives 0.
        depth = XmlDynamentHelper.getDynamentCallDepth(dynament, context) - 1;
        attributepath = dynament.getProcessedAttribute(context, "attributepath", null);
        itemTag = dynament.getProcessedAttribute(context, "item-tag", null);
        tag = dynament.getProcessedAttribute(context, "tag", null);
        // Null and empty project values are treated alike and both replaced by the context's
        // current project.
        if (project == null || project.length() == 0) {
            project = context.getCurrentProjectId();
        }

        // "-1" marks that no caching time was given; setDefaults replaces -1 with the project's
        // default.
        cachingTime = Integer.parseInt(dynament.getProcessedAttribute(context, "cachingtime", "-1"));

        // getElementsByTagName searches all descendants, not only direct children. Only exactly
        // one match sets constraint; zero or several matches leave it unchanged.
        NodeList subElements = context.getDynamentElement().getElementsByTagName("rde-dm:constraint");
        if (subElements.getLength() == 1) {
            // The constraint element is added to the processing information only when debug
            // process information is present.
            if (context.getDebugProcessInformation() != null) {
                context.getDynamentProcessingInformation().addChild(context, (Element)subElements.item(0), true);
            }

            // extractConstraint throws TargetConstraintParseException when the element carries no
            // text, which aborts parseContext before webletRequest is stored.
            constraint = extractConstraint(subElements);
        }
        // The cast throws ClassCastException if the context holds a weblet request of any other
        // type.
        this.webletRequest = (DSWebletRequest)context.getWebletRequest();
    }

    /**
     * Gets the default caching time from the project parameters for the target dynament
     * 
     * @param projectId
     *            the project id
     * @return the default cachingtime for the project. If not set returns
     *         DEFAULT_CACHINGTIME_TARGET
     */
    private int getDefaultCachingTimeTarget(String projectId) {
        // Starts at 10 and keeps that value when the project cannot be found.
        int result = DEFAULT_CACHINGTIME_TARGET;
        Project proj = ProjectPropertyUtils.getProject(projectId);
        if (proj != null) {
            String defCach = proj.getParameterHandler().getParameter("default.cachingtime_target");
            // The project parameter default.cachingtime_target is converted with 10 as the
            // fallback, so "30" gives 30.
            result = BasicStringTool.toInt(defCach, DEFAULT_CACHINGTIME_TARGET);
        }
        return result;
    }

    /**
     * Sets default values for attributes, that are not present in the
     * dynament-tag.
     * 
     * @param session
     *            the session
     */
    public void setDefaults(Session session) {

        // Null and empty locales both fall back to the session's locale, turned into a string by
        // LocaleUtils.
        if (locale == null || locale.length() == 0) {
            locale = LocaleUtils.toString(session.getLocale());
        }

        // Reached only if parseContext left no project or a setter cleared it; the global default
        // project is used then.
        if (project == null || project.length() == 0) {
            project = ProjectPropertyUtils.getDefaultProject();
        }

        if (localePolicy == null || localePolicy.length() == 0) {
            localePolicy = "default";
        }

        // confirmSize is reset on every call. "chunk" gives 0, "all" gives Integer.MAX_VALUE, and
        // a number such as "25" gives 25.
        confirmSize = 0;
        if ("chunk".equals(confirm)) {
            confirmSize = 0;
        } else if ("all".equals(confirm)) {
            confirmSize = Integer.MAX_VALUE;
        } else {
            // A confirm value that is null or not a number makes parseInt throw; the exception is
            // only printed to Console.ignore and confirmSize stays 0.
            try {
                confirmSize = Integer.parseInt(confirm);
            } catch (NumberFormatException e) {
                e.printStackTrace(Console.ignore);
            }
        }

        // For projects reported as unique, dots in the group become slashes, so "a.b.c" turns into
        // "a/b/c".
        if (ProjectPropertyUtils.getProjectUniquess(project)) {
            group = BasicStringTool.replace(group, ".", "/");
        }

        // The project default is looked up on every call, but only a cachingTime of -1 is
        // replaced. A value of -1 set through setCachingTime before this call is replaced as well.
        int defaultCachingTime = getDefaultCachingTimeTarget(project);
        if (cachingTime == -1) {
            cachingTime = defaultCachingTime;
        }
        
    }

    /**
     * Extract the constraint phrase from the constraint DOM element.
     * 
     * Example:
     * <constraint>$((one=&#34;one&#34;|two=&#34;two&#34;|group=&#34;(Nodes.handbuch.english)&#34;)&amp;sess_language=&#34;de&#34;)</constraint>
     * 
     * @param constraints
     *            the constraints DOM element
     * @return the constraint phrase
     * @throws TargetConstraintParseException
     *             Thrown if phrase cannot be extracted.
     */
    private String extractConstraint(NodeList constraints) throws TargetConstraintParseException {
        // Reads the text of the first node only; parseContext calls this method only when exactly
        // one constraint element exists.
        String result = DOMHelper.getTextValuesFromElement(constraints.item(0), false);

        // An empty text result is rejected, so a constraint element without text never yields an
        // empty constraint string.
        if (BasicStringTool.isEmptyString(result)) {
            throw new TargetConstraintParseException("Cannot extract constraint phrase from constraint element.");
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public String getAttributepath() {
        return attributepath;
    }

    /**
     * {@inheritDoc}
     */
    public void setAttributepath(String attributepath) {
        this.attributepath = attributepath;
    }

    /**
     * {@inheritDoc}
     */
    public int getCachingTime() {
        return cachingTime;
    }

    /**
     * {@inheritDoc}
     */
    public void setCachingTime(int cachingTime) {
        this.cachingTime = cachingTime;
    }

    /**
     * {@inheritDoc}
     */
    public int getChunk() {
        return chunk;
    }

    /**
     * {@inheritDoc}
     */
    public void setChunk(int chunk) {
        this.chunk = chunk;
    }

    /**
     * {@inheritDoc}
     */
    public int getChunksize() {
        return chunksize;
    }

    /**
     * {@inheritDoc}
     */
    public void setChunksize(int chunksize) {
        this.chunksize = chunksize;
    }

    /**
     * {@inheritDoc}
     */
    public String getConfirm() {
        return confirm;
    }

    /**
     * {@inheritDoc}
     */
    public void setConfirm(String confirm) {
        this.confirm = confirm;
    }

    /**
     * {@inheritDoc}
     */
    public String getConstraint() {
        return constraint;
    }

    /**
     * {@inheritDoc}
     */
    public void setConstraint(String constraint) {
        this.constraint = constraint;
    }

    /**
     * {@inheritDoc}
     */
    public String getContextMode() {
        return contextMode;
    }

    /**
     * {@inheritDoc}
     */
    public void setContextMode(String contextMode) {
        this.contextMode = contextMode;
    }

    /**
     * {@inheritDoc}
     */
    public String getContextTags() {
        return contextTags;
    }

    /**
     * {@inheritDoc}
     */
    public void setContextTags(String contextTags) {
        this.contextTags = contextTags;
    }

    /**
     * {@inheritDoc}
     */
    public int getDepth() {
        return depth;
    }

    /**
     * {@inheritDoc}
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * {@inheritDoc}
     */
    public String getGroup() {
        return group;
    }

    /**
     * {@inheritDoc}
     */
    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * {@inheritDoc}
     */
    public String getIgnoreConstraints() {
        // Returns the enum constant name in lower case, so NO becomes "no". The field is null
        // until parseContext or setIgnoreConstraints has set it, and a call before then throws
        // NullPointerException.
        return StringUtils.toLowerCase(ignoreConstraintsMode.name());
    }

    /**
     * {@inheritDoc}
     */
    public void setIgnoreConstraints(String ignoreConstraints) {
        // NO is passed as the fallback constant, the same one parseContext uses.
        this.ignoreConstraintsMode = EnumHelper.valueOf(DynaMentConstants.IgnoreConstraintsMode.class, ignoreConstraints, DynaMentConstants.IgnoreConstraintsMode.NO);
    }

    /**
     * {@inheritDoc}
     */
    public String getIncludeMode() {
        return includeMode;
    }

    /**
     * {@inheritDoc}
     */
    public void setIncludeMode(String includeMode) {
        this.includeMode = includeMode;
    }

    /**
     * {@inheritDoc}
     */
    public String getLocale() {
        return locale;
    }

    /**
     * {@inheritDoc}
     */
    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * {@inheritDoc}
     */
    public String getLocalePolicy() {
        return localePolicy;
    }

    /**
     * {@inheritDoc}
     */
    public void setLocalePolicy(String localePolicy) {
        this.localePolicy = localePolicy;
    }

    /**
     * {@inheritDoc}
     */
    public String getMaxHits() {
        return maxHits;
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxHits(String maxHits) {
        this.maxHits = maxHits;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProject() {
        return project;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProject(String project) {
        this.project = project;
    }

    /**
     * {@inheritDoc}
     */
    public String getSortedby() {
        return sortedby;
    }

    /**
     * {@inheritDoc}
     */
    public void setSortedby(String sortedby) {
        this.sortedby = sortedby;
    }

    /**
     * {@inheritDoc}
     */
    public String getSortorder() {
        return sortorder;
    }

    /**
     * {@inheritDoc}
     */
    public void setSortorder(String sortorder) {
        this.sortorder = sortorder;
    }

    /**
     * {@inheritDoc}
     */
    public String getDbStructure() {
        return dbStructure;
    }

    /**
     * {@inheritDoc}
     */
    public int getMode() {
        // The value is the position in MODE_LIST set by parseContext, 0 for "select" and -1 for an
        // unknown mode, unless setMode stored another number.
        return mode;
    }

    /**
     * {@inheritDoc}
     */
    public void setDbStructure(String dbStructure) {
        this.dbStructure = dbStructure;
    }

    /**
     * {@inheritDoc}
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    public String getCacheId() {
        return cacheid;
    }

    /**
     * {@inheritDoc}
     */
    public void setCacheId(String cacheid) {
        this.cacheid = cacheid;
    }

    /**
     * {@inheritDoc}
     */
    public WebletRequest getWebletRequest() {
        return this.webletRequest;
    }

    /**
     * {@inheritDoc}
     */
    public void setWebletRequest(WebletRequest webletRequest) {
        // The argument is cast to DSWebletRequest, so any other WebletRequest implementation
        // causes a ClassCastException.
        this.webletRequest = (DSWebletRequest)webletRequest;
    }

    /**
     * {@inheritDoc}
     */
    public String getCacheidAttribute() {
        return cacheidAttribute;
    }

    /**
     * {@inheritDoc}
     */
    public String getTag() {
        return tag;
    }


    /**
     * {@inheritDoc}
     */
    public boolean isToXml() {
        return toXml;
    }

    /**
     * {@inheritDoc}
     */
    public int getConfirmSize() {
        // Holds 0 until setDefaults has run, because only setDefaults derives it from confirm.
        return confirmSize;
    }

    /**
     * {@inheritDoc}
     */
    public DynaMentConstants.IgnoreConstraintsMode getIgnoreConstraintsMode() {
        return ignoreConstraintsMode;
    }

    /**
     * {@inheritDoc}
     */
    public String getItemTag() {
        return itemTag;
    }
}
