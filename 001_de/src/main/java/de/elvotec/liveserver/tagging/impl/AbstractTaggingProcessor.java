/*
 * Abstract request processor for a tagging service. It reads parameters from one request element
 * and dispatches on a tagging mode to handlers that assign or remove tags on targets, list
 * assigned tags, targets and assignments, define, delete, rename and suggest tag definitions, and
 * compute, read, cache or delete consolidated assignment data. Most handlers first call
 * initTaggingService, which fills the configuration fields that later steps read; they then read
 * and validate attributes and children through the processValue-based helpers and build output
 * only while hasErrors is false. Subclasses supply the request element, the output document, the
 * session, value processing and every error callback. Results are DOM elements created in the
 * subclass document, or null when nothing is produced.
 */
package de.elvotec.liveserver.tagging.impl;

import com.weldero.deliveryserver.taskqueue.api.DocumentRecordUtils;
import com.weldero.deliveryserver.taskqueue.model.DocumentRecord;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.EnumHelper;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.manager.project.content.ContentStatus;
import de.elvotec.dbaccess.fattr.TagAssignmentStatistics;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.tagging.Tag;
import de.elvotec.dbaccess.tagging.TagAggregation;
import de.elvotec.dbaccess.tagging.TagAggregationRecord;
import de.elvotec.dbaccess.tagging.TagAssignment;
import de.elvotec.dbaccess.tagging.TagTarget;
import de.elvotec.dbaccess.xmaps.content.ContentData;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.TextContentData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.bb.cache.ons.ObjectNamingKeyUtils;
import de.elvotec.idea.bb.cache.ons.ObjectNamingService;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletUtils;
import de.elvotec.idea.bb.pam.GUID;
import de.elvotec.idea.bb.server.ServerLicenses;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.message.Message;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerHelper;
import de.elvotec.idea.util.ProjectContentDivider;
import de.elvotec.idea.util.StringComparator;
import de.elvotec.idea.util.StringTool;
import de.elvotec.liveserver.inlinefunction.BasicInlineFunctionParserDatas;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.inlinefunction.InlineFunctionUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.parameterhandler.NameBean;
import de.elvotec.liveserver.parameterhandler.ParameterHandlerCacheService;
import de.elvotec.liveserver.tagging.TagParameter;
import de.elvotec.liveserver.tagging.TagParameterValue;
import de.elvotec.liveserver.tagging.TaggingConstants;
import de.elvotec.liveserver.tagging.TaggingConstants.AddTagAssignmentResult;
import de.elvotec.liveserver.tagging.TaggingConstants.SuggestionType;
import de.elvotec.liveserver.tagging.TaggingConstants.TagTargetOwnerType;
import de.elvotec.liveserver.tagging.TaggingConstants.TagTargetType;
import de.elvotec.liveserver.tagging.TaggingConstants.TagType;
import de.elvotec.liveserver.tagging.api.TaggingConfigurationService;
import de.elvotec.liveserver.tagging.api.TaggingMode;
import de.elvotec.liveserver.tagging.api.TaggingService;
import de.elvotec.liveserver.tagging.api.TaggingServiceFactory;
import de.elvotec.liveserver.tagging.impl.TagAggregationRecordFilter.SortInfo;
import de.elvotec.liveserver.tagging.impl.TagAggregationRecordFilter.SortedBy;
import de.elvotec.liveserver.tagging.impl.TagAggregationRule.AggregationType;
import de.elvotec.liveserver.tagging.impl.TagFilter.ListType;
import de.elvotec.liveserver.tagging.impl.TagFilter.TagFilterOperator;
import de.elvotec.liveserver.tagging.impl.TagFilter.TagFilterType;
import de.elvotec.liveserver.tagging.impl.TagTargetFilterData.Ordering;
import de.elvotec.liveserver.tagging.impl.TimePattern.TimeUnit;
import de.elvotec.liveserver.tagging.model.AttributeData;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.constraints.expressions.ConstraintExpressionParser;
import de.elvotec.xmaps.content.displayitem.ContentDisplayItem;
import de.elvotec.xmaps.content.displayitem.DisplayItemCacheInfo;
import de.elvotec.xmaps.content.displayitem.TaggingDynamentCreationCallback;
import de.elvotec.xmaps.content.displayitem.TargetDynamentCreationCallback;
import de.elvotec.xmaps.dynament.DynaMentConstants.IgnoreConstraintsMode;
import de.elvotec.xmaps.dynament.FieldInfo;
import de.elvotec.xmaps.dynament.FilterCreator;
import de.elvotec.xmaps.dynament.TargetIndex;
import de.elvotec.xmaps.dynament.support.XmlDynaMentProcessingContext;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.searchengine.SearchArgs;
import de.elvotec.xmaps.searchengine.SearchEngineConstants.EngineType;
import de.elvotec.xmaps.searchengine.SearchEngineResult;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The instance carries per-request state in its fields. Because this class writes hasErrors only
 * in setHasErrors, an error reported by an earlier step also blocks the output of every later step
 * on the same instance.
 */
@RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class AbstractTaggingProcessor {
    /**
     * Receives trace, info and error entries for exceptions that the handlers catch and do not
     * rethrow.
     */
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Namespace of the request's child elements. Every namespaced lookup below uses it, including
     * targets, tags, filters, include-modes, old and new names, and rubrics.
     */
    private static final String NS_RDE_RD = "http://www.elvotec.de/2000/rde/rd";

    /**
     * Used as a request attribute name in runtime consolidation and as an element name in the
     * consolidation output.
     */
    private static final String AGGREGATIONTYPE = "aggregation-type";

    /**
     * Read as a request attribute in handleConsolidateData and written as an output element. For a
     * rule, the element holds the negation of the rule's noMultiCount flag.
     */
    private static final String MULTICOUNT = "multicount";

    /**
     * Element name used both when parsing the tag-assignment part of a filter and when writing
     * filter and rule output.
     */
    private static final String CONSTRAINT = "constraint";

    /**
     * Stored by process before dispatch. The shared assign/unassign handler reads it to decide
     * whether each tag is added or removed.
     */
    private TaggingMode mode;

    /**
     * Set by initTaggingService for the resolved configuration project. It stays null until
     * initTaggingService has run.
     */
    protected TaggingConfigurationService taggingConfigurationService;

    /**
     * Chosen by initTaggingService: the configuration named by the tagging-configuration
     * parameter, or the project's first one when no name is given. It can stay null when the
     * project has none and a configuration was not required.
     */
    protected TaggingConfiguration taggingConfiguration;

    /**
     * Several handlers fetch this again from TaggingServiceFactory before using it, so handlers
     * that never call initTaggingService still have a service.
     */
    protected TaggingService taggingService;

    /**
     * Gate checked before each side effect and before output is built. In this class only
     * setHasErrors writes it.
     */
    private boolean hasErrors = false;

    public TaggingMode getMode() {
        return mode;
    }

    /**
     * Asks the server license service whether the named license module is valid at the current
     * time. When this is false, process reports the error and returns null before any other step.
     */
    protected boolean checkLicence() {
        return (Startup.getDiscoverSingleton().get(ServerLicenses.class)).hasLicenseModule("RMVT",
                System.currentTimeMillis());
    }

    /**
     * Entry point for one request. It checks the license, processes inline notation, stores the
     * mode, then runs the matching handler. Modes that only write data (assign, unassign, define,
     * delete, rename, delete consolidated data) leave the result null, and so does any handler
     * that meets an error.
     */
    public Element process(TaggingMode mode, XmlDynaMentProcessingContext context) {
        Element result = null;
        if (!checkLicence()) {
            addLicenceError("Licence not accepted.");
            return result;
        }

        // Rewrites every attribute and text value below the request element in place, before any
        // handler reads them. All later reads therefore see processed values.
        processAllInlineNotation(getElement());

        // The mode must be stored before handleAssignTagMode runs, because that method passes the
        // field on to decide the action per tag.
        this.mode = mode;
        switch (mode) {
        // Assigning and removing share one handler. The stored mode selects the action inside its
        // loop.
        case ASSIGNTAGS:
        case UNASSIGNTAGS:
            handleAssignTagMode(context);
            break;
        case GETASSIGNEDTAGS:
            result = handleGetAssignedTags(context);
            break;
        case GETTARGETS:
            result = handleGetTargets(context);
            break;
        case DEFINETAGS:
            handleWriteTagDefinition(context);
            break;
        case DELETETAGS:
            handleDeleteTagDefinition();
            break;
        case GETTAGS:
            result = handleGetTagDefinitions();
            break;
        case SUGGESTTAGS:
            result = handleSuggestTags(context);
            break;
        case RENAMETAG:
            handleRenameTag();
            break;
        case GETCONSOLIDATEDDATA:
            result = handleGetConsolidatedData(context);
            break;
        case CONSOLIDATEDATA:
            result = handleConsolidateData(context);
            break;
        case DELETECONSOLIDATEDDATA:
            handleDeleteConsolidatedData(context);
            break;
        case GETASSIGNMENTS:
            result = handleGetTagAssignments(context);
            break;
        }
        return result;
    }

    /**
     * The element from which every parameter, child and filter is read. It is called many times
     * and rewritten in place by processAllInlineNotation, so it has to stay the same element for
     * the whole request.
     */
    public abstract Element getElement();

    /**
     * Transforms a raw attribute or text value. It is applied to each value read through the
     * helper methods and to every descendant attribute and text node by processAllInlineNotation,
     * so the same text can pass through it twice.
     */
    public abstract String processValue(String value);

    /**
     * Called together with an Info addError for an assignment that already exists and was not
     * overwritten.
     */
    public abstract void addTagAssignmentAlreadyExistsInfo(String message);

    public abstract void addMissingParameterError(String message);

    public abstract void addMergeError(String message);

    public abstract void addProjectNotFoundError(String message);

    public abstract void addTargetNotFoundError(String message);

    public abstract void addTaggingConfigurationServiceNotFoundError(String message);

    public abstract void addTaggingConfigurationNotFoundError(String message);

    public abstract void addWrongParameterError(String message);

    public abstract void addTagDefinitionNotExistsError(String message);

    public abstract void addTaggingNameEqualsRubricError(String message);

    public abstract void addTaggingDefinitionExistsError(String message);

    public abstract void addLicenceError(String message);

    /**
     * Reports an error with a numeric code. The three-argument form also passes a type, which
     * handleAssignTagMode sets to "Info" for notices.
     */
    public abstract void addError(String message, int code);

    public abstract void addError(String message, int code, String type);

    /**
     * Supplies the login, user data, locale, id and iolet request handling used for service calls,
     * content checks and search.
     */
    public abstract Session getSession();

    /**
     * Owner document for every element this class creates, including all result elements.
     */
    public abstract Document getDocument();

    /**
     * Request parameters handed to the tagging service and to the inline function parser.
     */
    public abstract ParameterHandler getRequestParameterHandler();

    /**
     * When true, assignment first checks that each target exists and stops the whole run at the
     * first unknown target.
     */
    public abstract boolean checkTargetExistence();

    /**
     * Resolves the project, configuration service and configuration for a handler. The project
     * comes from configuration-project, or from currentProject when that parameter is empty. The
     * configuration is the named one, or the first listed one when no name is given. Returns true,
     * and fetches the tagging service, only if hasErrors is false at the end; that includes errors
     * reported before this call. With confRequired false, an empty configuration list is accepted
     * and taggingConfiguration is left unassigned.
     */
    protected boolean initTaggingService(String currentProject, boolean confRequired) {
        boolean result = false;
        String project = processStringValue(TagParameter.CONFIGURATIONPROJECT);
        String taggingConfigurationKey = processStringValue(TagParameter.TAGGINGCONFIGURATION);

        // An empty parameter and an empty current project report an error. The project then stays
        // empty and is still handed to the factory below.
        if (BasicStringTool.isEmptyString(project)) {
            if (BasicStringTool.isEmptyString(currentProject)) {
                addMissingParameterError("parameter 'configuration-project' is missing or empty");
            } else {
                project = currentProject;
            }
        }

        taggingConfigurationService = TaggingServiceFactory.getTaggingConfigurationService(project);

        // Example: with no tagging-configuration attribute and configurations [A, B] in the
        // project, A is used.
        if (BasicStringTool.isEmptyString(taggingConfigurationKey)) {
            List<TaggingConfiguration> list = taggingConfigurationService.getTaggingConfigurations();
            if (!list.isEmpty()) {
                taggingConfiguration = list.get(0);
            } else if (confRequired) {
                addMissingParameterError("no tagging-configuration found in project '" + project + "'");
            }
        } else {
            // A null result reports a not-found error. That error is what makes the method return
            // false.
            taggingConfiguration = taggingConfigurationService.getTaggingConfiguration(taggingConfigurationKey, true);
            if (taggingConfiguration == null) {
                addTaggingConfigurationNotFoundError("tagging-configuration '" + taggingConfigurationKey
                        + "' not found in project '" + project + "'");
            }
        }

        if (!hasErrors) {
            taggingService = TaggingServiceFactory.getTaggingService();
            result = true;
        }

        return result;
    }

    /**
     * Short form that reads the type with the TYPE parameter's default and builds a content-owned
     * target.
     */
    protected BasicTagTarget createTagTargetNoError(Element target) {
        BasicTagTarget result = createTagTargetNoError(target, true);
        return result;
    }

    /**
     * Builds a target without checking for required values; filters and read lookups use it. With
     * defaultTypeContent, the type falls back to the TYPE parameter's default and a missing type
     * is an error. Without it, a missing type stays null and a BasicTagTarget with null type and
     * null owner type is built. CONTENT and CONTENT_SNIPPET give the specialised target classes.
     * Any other type gives a BasicTagTarget built from owner, guid and the normalised variant.
     * Returns null while hasErrors is set.
     */
    protected BasicTagTarget createTagTargetNoError(Element target, boolean defaultTypeContent) {
        Object o = null;
        TaggingConstants.TagTargetType targetType;
        if (defaultTypeContent) {
            targetType = TagTargetType.get(processStringElementValue(target, TagParameter.TYPE));
        } else {
            targetType = TagTargetType.get(processStringElementValue(target, TagParameter.TYPE, null));
        }
        String targetProject = processStringElementValue(target, TagParameter.PROJECT);
        String guid = processStringElementValue(target, TagParameter.GUID);

        String owner = processStringElementValue(target, TagParameter.OWNER);
        String variant = processStringElementValue(target, TagParameter.VARIANT);

        String targetContent = processStringElementValue(target, TagParameter.CONTENT);
        String targetLocaleString = processStringElementValue(target, TagParameter.LOCALE);

        // fall back to the owner and variant parameters
        if (BasicStringTool.isEmptyString(targetContent)) {
            targetContent = owner;
        }
        if (BasicStringTool.isEmptyString(targetLocaleString)) {
            targetLocaleString = variant;
        }

        // The locale text is parsed and written back into variant in LocaleUtils' canonical form.
        // A BasicTagTarget therefore gets the same variant text however the locale was spelled in
        // the request.
        Locale targetLocale = null;
        if (!BasicStringTool.isEmptyString(targetLocaleString)) {
            targetLocale = LocaleUtils.toLocale(targetLocaleString);
            variant = LocaleUtils.toString(targetLocale);
        }

        // Only the typed form requires a type. In the untyped form a null type is accepted and
        // passed on.
        if (targetType == null && defaultTypeContent) {
            addMissingParameterError("Child parameter type rde-rd:target is empty");
        }

        if (!hasErrors) { // all parameters complete!
            if (TagTargetType.CONTENT_SNIPPET.equals(targetType)) {
                o = new ContentSnippetTagTarget(targetProject, targetContent, targetLocale, guid);
            } else if (TagTargetType.CONTENT.equals(targetType)) {
                o = new ContentTagTarget(targetProject, targetContent, targetLocale);
            } else {
                o = new BasicTagTarget(targetType, targetProject, owner, (defaultTypeContent)
                        ? TagTargetOwnerType.CONTENT : null, guid, variant);
            }
        }
        return (BasicTagTarget) o;
    }

    /**
     * Builds and validates a target for assignment. ProjectContentDivider splits project and
     * content, and its error code signals an unknown project. The locale comes from locale, else
     * variant, else getDefaultTargetLocale. CONTENT needs content and a locale. CONTENT_SNIPPET
     * needs a guid and takes project and content only when a divider was built. Every other type
     * needs guid, owner and variant. Returns null when any error is set.
     */
    protected BasicTagTarget createTagTarget(Element target) {
        Object o = null;
        TaggingConstants.TagTargetType targetType = TagTargetType.get(processStringElementValue(target,
                TagParameter.TYPE));
        String targetContent = processStringElementValue(target, TagParameter.CONTENT);
        String owner = processStringElementValue(target, TagParameter.OWNER);

        // content snippets fall back to the owner parameter
        if (BasicStringTool.isEmptyString(targetContent) && TagTargetType.CONTENT_SNIPPET.equals(targetType)) {
            targetContent = owner;
        }

        String targetProject = processStringElementValue(target, TagParameter.PROJECT);
        ProjectContentDivider targetProjectContent = null;

        // Java binds && tighter than ||. The divider is built when content is non-empty, or when
        // content is present (even empty) and a project is given. Otherwise it stays null, which
        // only the CONTENT_SNIPPET branch handles explicitly.
        if (targetContent != null && !BasicStringTool.isEmptyString(targetProject)
                || !BasicStringTool.isEmptyString(targetContent)) {
            targetProjectContent = getTargetProjectContent(targetProject, targetContent);
        }

        String guid = processStringElementValue(target, TagParameter.GUID);
        String variant = processStringElementValue(target, TagParameter.VARIANT);
        String localeString = processStringElementValue(target, TagParameter.LOCALE);

        // A non-zero error code from the divider is reported as an unknown project, using the
        // divider's project id in the message.
        if ((targetProjectContent != null) && (targetProjectContent.getErrorCode() != 0)) {
            addProjectNotFoundError("Project not found:" + targetProjectContent.getProjectId());
        }

        // fall back to the variant parameter
        if (BasicStringTool.isEmptyString(localeString)) {
            localeString = variant;
        }

        Locale targetLocale = null;
        // toLocale is called even when both the locale and variant strings are empty. A null
        // result then falls back to the overridable default below.
        targetLocale = LocaleUtils.toLocale(localeString);

        if (targetLocale == null) {
            targetLocale = getDefaultTargetLocale();
        }

        // An unknown type string gives null and is reported here. It then falls through to the
        // last branch, which may add missing-parameter errors for guid, owner and variant as well.
        if (targetType == null) {
            addMissingParameterError("Child parameter type rde-rd:target is incorrect");
        }
        // check parameter compleete
        if (TagTargetType.CONTENT == targetType) {
            if (BasicStringTool.isEmptyString(targetContent)) {
                addMissingParameterError("child parameter content rde-rd:target is empty");
            }
            if (targetLocale == null) {
                addMissingParameterError("child parameter locale rde-rd:target is empty");
            }

            // Uses the project and content ids as split by the divider, not the raw parameters.
            if (!hasErrors) { // all parameters complete!
                o = new ContentTagTarget(targetProjectContent.getProjectId(), targetProjectContent.getContentId(),
                        targetLocale);
            }
        } else if (TagTargetType.CONTENT_SNIPPET == targetType) {
            if (BasicStringTool.isEmptyString(guid)) {
                addMissingParameterError("child parameter 'guid' rde-rd:target is empty");
            }

            if (!hasErrors) { // all parameters complete!
                o = new ContentSnippetTagTarget(targetProjectContent == null ? null
                        : targetProjectContent.getProjectId(),
                        targetProjectContent == null ? null : targetProjectContent.getContentId(), targetLocale, guid);
            }
        } else {
            if (BasicStringTool.isEmptyString(guid)) {
                addMissingParameterError("Child parameter guid rde-rd:target is empty");
            }
            if (BasicStringTool.isEmptyString(owner)) {
                addMissingParameterError("Child parameter owner rde-rd:target is empty");
            }
            if (BasicStringTool.isEmptyString(variant)) {
                addMissingParameterError("Child parameter variant rde-rd:target is empty");
            }

            if (!hasErrors) { // all parameters complete!
                // Unlike the two content branches, this uses the raw project parameter and always
                // sets CONTENT as the owner type.
                o = new BasicTagTarget(targetType, targetProject, owner, TagTargetOwnerType.CONTENT, guid, variant);
            }
        }
        return (BasicTagTarget) o;
    }

    /**
     * Hook for createTagTarget's last locale fallback. It returns null here, so a CONTENT target
     * without locale or variant is rejected unless a subclass returns a locale.
     */
    public Locale getDefaultTargetLocale() {
        return null;
    }

    /**
     * Hook that splits a project and content reference. The third constructor argument is passed
     * as true for every caller.
     */
    public ProjectContentDivider getTargetProjectContent(String targetProject, String targetContent) {
        ProjectContentDivider result = new ProjectContentDivider(targetProject, targetContent, true);
        return result;
    }

    /**
     * Returns the tag-name elements under the tags child. An empty list reports a
     * missing-parameter error but is still returned, so callers depend on hasErrors rather than on
     * the list.
     */
    protected List<Element> checkTags() {
        List<Element> tags = DOMHelper.getChildElementsByNamespaceName(
                DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "tags"), NS_RDE_RD, "tag-name");
        if (tags.isEmpty()) {
            addMissingParameterError("child rde-rd:tags/rde-rd:tag-name is missing or empty");
        }
        return tags;
    }

    /**
     * Same pattern as checkTags, for the target elements under targets.
     */
    protected List<Element> checkTargets() {
        List<Element> targets = DOMHelper.getChildElementsByNamespaceName(
                DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "targets"), NS_RDE_RD, "target");
        if (targets.isEmpty()) {
            addMissingParameterError("child rde-rd:targets/rde-rd:target is missing or empty");
        }
        return targets;
    }

    /**
     * Turns one tag-name element into tag names. The text goes through processValue. With a
     * separator attribute, StringTokenizer treats each separator character as a delimiter and
     * drops empty tokens. Example: text "Red, Blue" with separator "," gives "Red" and " Blue"
     * (space kept), lowercased when the configuration asks for it. Without a separator the whole
     * value is one name and is not lowercased here. A null element or empty text reports an error
     * and yields an empty list.
     */
    protected List<String> createTag(Element tag) {
        List<String> result = Collections.emptyList();
        if (tag == null) {
            addMissingParameterError("child value rde-rd:tag-name is missing.");
        } else {
            result = new ArrayList<String>();
            String value = processValue(DOMHelper.getTextValuesFromElement(tag, true));
            if (BasicStringTool.isEmptyString(value)) {
                addMissingParameterError("child value rde-rd:tag-name is empty");
            } else {
                String separator = processValue(tag.getAttribute("separator"));
                if (!BasicStringTool.isEmptyString(separator)) {
                    StringTokenizer stringTokenizer = new StringTokenizer(value, separator);
                    while (stringTokenizer.hasMoreTokens()) {
                        String tagName = stringTokenizer.nextToken();
                        if (taggingConfiguration != null && taggingConfiguration.isTaggingNameTolowerCase()) {
                            tagName = BasicStringTool.toLowerCase(tagName);
                        }
                        result.add(tagName);
                    }
                } else {
                    result.add(value);
                }
            }
        }
        return result;
    }

    /**
     * Writes a target as guid, owner, project, variant, target-type and owner-type children. Enum
     * names are lowercased, and a null target type gives empty text.
     */
    protected Element toXml(Document document, BasicTagTarget target, String tagElementName,
            SimpleDateFormat dateFormat) {
        Element result = DOMHelper.createElementNS(document, tagElementName);
        result.appendChild(DOMHelper.createElementWithTextNode(document, "guid", target.getGuid()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "owner", target.getOwner()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "project", target.getProject()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "variant", target.getVariant()));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "target-type",
                (target.getType() != null) ? BasicStringTool.toLowerCase(target.getType().name()) : ""));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "owner-type",
                BasicStringTool.toLowerCase(target.getOwnerType().name())));
        return result;
    }

    /**
     * Appends the data elements of the given tag directly to the parent element.
     */
    protected void toXml(Document document, Element parent, Tag tag, SimpleDateFormat dateFormat) {
        // Unlike the overload that builds its own element, this one writes no weight. Its children
        // go straight into the caller's parent, which handleSuggestTags uses for unwrapped output.
        parent.appendChild(DOMHelper.createElementWithTextNode(document, "name", tag.getName()));
        parent.appendChild(DOMHelper.createElementWithTextNode(document, "type",
                BasicStringTool.toLowerCase(BAO.Tag().getType(tag).name())));
        parent.appendChild(DOMHelper.createElementWithTextNode(document, "storage-project", tag.getProject()));
        parent.appendChild(DOMHelper.createElementWithTextNode(document, "author", tag.getAuthor()));
        parent.appendChild(DOMHelper.createElementWithTextNode(document, "description", tag.getDescription()));

        // lastChange holds two forms of the same time: the formatted date as its text and the raw
        // millisecond value in its value attribute.
        Element lastChange = DOMHelper.createElementWithTextNode(document, "lastChange",
                dateFormat.format(new Date(tag.getLastChange())));
        lastChange.setAttribute("value", Long.toString(tag.getLastChange()));
        parent.appendChild(lastChange);

        Element rubrics = document.createElement("rubrics");
        parent.appendChild(rubrics);
        for (Tag rubricTag : BAO.Tag().rubrics(tag)) {
            rubrics.appendChild(DOMHelper.createElementWithTextNode(document, "rubric", rubricTag.getName()));
        }
    }

    /**
     * When metainfo equals the TAG_NAME parameter value, only the name is written, with illegal
     * XML characters escaped, into an element named tagElementName or "tag-name". Any other
     * metainfo, including null, writes the full record with weight and rubric names into
     * tagElementName or "tag". Example: an empty item tag with full metainfo gives a "tag"
     * element.
     */
    protected Element toXml(Document document, Tag tag, String tagElementName, SimpleDateFormat dateFormat,
            String metainfo) {
        Element result;
        if (TagParameterValue.TAG_NAME.getParamValue().equals(metainfo)) {
            result = DOMHelper.createElementNS(document, StringUtils.defaultIfEmpty(tagElementName, "tag-name"));
            result.appendChild(document.createTextNode(BasicStringTool.escapeIllegalXmlChars(tag.getName())));
        } else {
            result = DOMHelper.createElementNS(document, StringUtils.defaultIfEmpty(tagElementName, "tag"));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "name", tag.getName()));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "type",
                    BasicStringTool.toLowerCase(BAO.Tag().getType(tag).name())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "storage-project", tag.getProject()));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "author", tag.getAuthor()));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "description", tag.getDescription()));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "weight",
                    Integer.toString(tag.getWeight())));

            Element lastChange = DOMHelper.createElementWithTextNode(document, "lastChange",
                    dateFormat.format(new Date(tag.getLastChange())));
            lastChange.setAttribute("value", Long.toString(tag.getLastChange()));
            result.appendChild(lastChange);

            Element rubrics = document.createElement("rubrics");
            result.appendChild(rubrics);

            for (Tag rubricTag : BAO.Tag().rubrics(tag)) {
                rubrics.appendChild(DOMHelper.createElementWithTextNode(document, "rubric", rubricTag.getName()));
            }
        }
        return result;
    }

    /**
     * Always writes the configuration project and configuration name. Rule details are written
     * only when a rule is given; runtime consolidation without a rule-name has none. Each
     * qualifying value keeps its source as an attribute. Each time pattern becomes a period with
     * active, lowercased unit and count attributes. A filter summary is appended when filter data
     * is given.
     */
    protected Element toXml(Document document, TagAggregationRule rule, String project, String taggingConfiguration,
            String elementName, TagTargetFilterData filterData, SimpleDateFormat dateFormat) {
        Element result = DOMHelper.createElementNS(document, elementName);
        result.appendChild(DOMHelper.createElementWithTextNode(document, "configuration-project", project));
        result.appendChild(DOMHelper.createElementWithTextNode(document, "tagging-configuration", taggingConfiguration));
        if (rule != null) {
            result.appendChild(DOMHelper.createElementWithTextNode(document, "name", rule.getName()));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "description", rule.getDescription()));

            result.appendChild(DOMHelper.createElementWithTextNode(document, CONSTRAINT, rule.getConstraint()));

            result.appendChild(DOMHelper.createElementWithTextNode(document, "active",
                    Boolean.toString(rule.getActive())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "last-active",
                    Long.toString(rule.getLastActive())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "last-change",
                    Long.toString(rule.getLastChange())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, "last-reset",
                    Long.toString(rule.getLastReset())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, MULTICOUNT,
                    Boolean.toString(!rule.getNoMultiCount())));
            result.appendChild(DOMHelper.createElementWithTextNode(document, AGGREGATIONTYPE,
                    BasicStringTool.toLowerCase(rule.getAggregationType().name())));

            Element aggregations = document
                    .createElement("qualifyingValues");
            result.appendChild(aggregations);
            for (TagAggregationRule.AttributeRef ref : rule.getAttributes()) {
                Element e = DOMHelper.createElementWithTextNode(document,
                        "qualifyingValue", ref.getPath());
                aggregations.appendChild(e);
                e.setAttribute("source", ref.getSource());
            }

            Element periods = document.createElement("periods");
            result.appendChild(periods);
            for (TimePattern tp : rule.getTimePatterns()) {
                Element e = document.createElement("period");
                periods.appendChild(e);
                e.setAttribute("active", Boolean.toString(tp.isActive()));
                e.setAttribute("unit", BasicStringTool.toLowerCase(tp.getTimeUnit().name()));
                e.setAttribute("count", Long.toString(tp.getCount()));
            }
        }
        if (filterData != null) {
            Element filter = toXml(document, filterData);
            result.appendChild(filter);
        }

        return result;
    }

    /**
     * Writes a summary of filter data. An assignmenttime element appears only when an assignment
     * time is set. Tag and target elements are always present and empty. A user-filter with the
     * login appears when a login is set, and a tag-assignment constraint when one is present.
     */
    protected Element toXml(Document document, TagTargetFilterData filterData) {
        Element filter = document.createElement("filter");
        if (filterData.getAssignmentTime() != 0) {
            Element assignmentTime = document.createElement("assignmenttime");
            filter.appendChild(assignmentTime);
            assignmentTime.appendChild(DOMHelper.createElementWithTextNode(document, "login", filterData.getLogin()));
        }

        Element tagdefiniton = document.createElement("tag");
        filter.appendChild(tagdefiniton);

        if (filterData.getLogin() != null) {
            Element userfilter = document.createElement("user-filter");
            filter.appendChild(userfilter);
            userfilter.appendChild(DOMHelper.createElementWithTextNode(document, "login", filterData.getLogin()));
        }

        Element target = document.createElement("target");
        filter.appendChild(target);
        if (filterData.getTagAssignmentStatisticsConstraint() != null) {
            Element tagassignment = document.createElement("tag-assignment");
            filter.appendChild(tagassignment);
            tagassignment.appendChild(DOMHelper.createElementWithTextNode(document, CONSTRAINT,
                    filterData.getTagAssignmentStatisticsConstraint()));
        }
        return filter;
    }

    /**
     * Applies the mode to each target and to each of its tag names. For assignment, a tag that
     * does not exist is created in the configuration's storage project. It gets getDefaultTagType,
     * the session login as author and, for content and content-snippet targets, the target variant
     * as language rubric; the assignment result is then turned into notices or errors. For
     * removal, the optional user-filter text selects the assigning user and uniqueList is passed
     * through. The existence check returns from the whole method at the first unknown target, so
     * no later target or tag is processed.
     */
    protected void handleAssignTagMode(Map<BasicTagTarget, List<String>> targetsTags, TaggingMode tagMode,
            List<String> uniqueList) {
        for (Entry<BasicTagTarget, List<String>> targetEntry : targetsTags.entrySet()) {
            for (String tagName : targetEntry.getValue()) {
                switch (tagMode) {
                case ASSIGNTAGS:
                    BasicTagTarget tagTarget = targetEntry.getKey();
                    if (checkTargetExistence()) {
                        if (!targetExists(tagTarget)) {
                            addTargetNotFoundError("unknown target '" + BAO.TagTarget().toString(tagTarget.toTagTarget())
                                    + "'");
                            return;
                        }
                    }
                    // A null result from readTag leads to creating the tag with forceTag before
                    // the assignment.
                    Tag tag = taggingService.readTag(taggingConfiguration.getTagStorageProject(), tagName);
                    if (tag == null) {
                        Set<String> rubrics = new HashSet<String>();
                        String languageRubric = null;
                        if (TagTargetType.CONTENT == targetEntry.getKey().getType()
                                || TagTargetType.CONTENT_SNIPPET == targetEntry.getKey().getType()) {
                            languageRubric = targetEntry.getKey().getVariant();
                        }
                        tag = taggingService.forceTag(taggingConfiguration.getTagStorageProject(), tagName,
                                getDefaultTagType(), getSession().getLogin(), null, rubrics, languageRubric,
                                taggingConfiguration);
                    }

                    // The overwrite attribute is read for every tag and target pair and defaults
                    // to "false". BasicStringTool.isPositive decides which texts count as true.
                    boolean overwrite = BasicStringTool.isPositive(processDefaultValue(getElement().getAttribute(
                            "overwrite"), "false"));
                    AddTagAssignmentResult isWritten = taggingService.addTagAssignment(taggingConfiguration, tag,
                            targetEntry.getKey(), getSession().getSessionUserData().getUser(), getSession(),
                            getRequestParameterHandler(), overwrite);
                    // COMMUNITY_NOT_ADDED is always reported. NOT_ADDED and BLACKLISTED are
                    // reported only without overwrite, and any other result is silent. NOT_ADDED
                    // goes both to addTagAssignmentAlreadyExistsInfo and to addError with type
                    // Info.
                    if (isWritten == AddTagAssignmentResult.COMMUNITY_NOT_ADDED) {
                        String text = "The assignment from community tag '" + tagName + "' to" + " target: '"
                                + BAO.TagTarget().toString(tagTarget.toTagTarget()) + "' is not allowed";
                        addError(text, 35341, "Info");
                    } else if (overwrite == false && isWritten == AddTagAssignmentResult.NOT_ADDED) {
                        String text = "The assignment from tag '" + tagName + "' to" + " target: '"
                                + BAO.TagTarget().toString(tagTarget.toTagTarget()) + "' already exists";
                        addTagAssignmentAlreadyExistsInfo(text);
                        addError(text, 35338, "Info");
                    } else if (overwrite == false && isWritten == AddTagAssignmentResult.BLACKLISTED) {
                        String text = "The tag '" + tagName + "' is blacklisted.";
                        addError(text, -35340);
                    }
                    break;
                case UNASSIGNTAGS:
                    // An absent or empty user-filter child gives null, and that null is the
                    // assigning user passed to removeTagAssignment.
                    String assigningUser = processDefaultValue(DOMHelper.getTextValueFromElement(DOMHelper
                            .getChildElementByNamespaceName(getElement(), NS_RDE_RD, "user-filter")), null);

                    taggingService.removeTagAssignment(getSession(), taggingConfiguration.getTagStorageProject(),
                            tagName, assigningUser, targetEntry.getKey(), uniqueList);

                    break;
                }
            }
        }
    }

    /**
     * Hook for the type of tags created on the fly during assignment: COMMUNITY unless a subclass
     * overrides it.
     */
    protected TaggingConstants.TagType getDefaultTagType() {
        return TagType.COMMUNITY;
    }

    /**
     * Only CONTENT targets, and CONTENT_SNIPPET targets that have content, are checked, and only
     * against finalized content (ContentStatus.FINALONLY). Every other target type counts as
     * existing. The casts rely on the target class matching its type, as createTagTarget and
     * createTagTargetNoError build them.
     */
    private boolean targetExists(BasicTagTarget tagTarget) {
        boolean result = true;
        switch (tagTarget.getType()) {
        case CONTENT: {
            ContentTagTarget contentTarget = (ContentTagTarget) tagTarget;
            ContentController contentController = ControllerFactory.getContentController(DBIdent.getProject(contentTarget
                    .getProject()));
            result = contentController.contentExists(getSession(), contentTarget.getContent(), ContentStatus.FINALONLY);
            break;
        }
        case CONTENT_SNIPPET: {
            ContentSnippetTagTarget contentTarget = (ContentSnippetTagTarget) tagTarget;
            // a content snippet target without content counts as existing
            if (contentTarget.getContent() != null) {
                ContentController contentController = ControllerFactory.getContentController(DBIdent
                        .getProject(contentTarget.getProject()));
                result = contentController
                        .contentExists(getSession(), contentTarget.getContent(), ContentStatus.FINALONLY);
            }
        }
        }
        return result;
    }

    /**
     * Reads targets and tags and pairs every valid target with the full list of names from all
     * tag-name elements. It splits uniqueness-values on ';' or ',' with trimming and passes
     * everything to the map-based overload. Example: "a; b,c" gives [a, b, c]. Targets that fail
     * validation come back null and are skipped. Targets equal as map keys share one entry, and
     * the later one wins.
     */
    protected void handleAssignTagMode(XmlDynaMentProcessingContext context) {

        // The configuration is required here, because assignment and removal both need its storage
        // project.
        if (initTaggingService(getCurrentProjectId(context), true)) {

            // get values
            List<Element> targets = checkTargets();
            List<Element> tags = checkTags();

            Map<BasicTagTarget, List<String>> targetsTags = new HashMap<BasicTagTarget, List<String>>();

            for (Element target : targets) {
                BasicTagTarget tagTarget = createTagTarget(target);
                if (tagTarget != null) {
                    List<String> tagNames = new ArrayList<String>();
                    for (Element tagElement : tags) {
                        tagNames.addAll(createTag(tagElement));
                    }
                    targetsTags.put(tagTarget, tagNames);
                }
            }

            String unique = processDefaultValue(getElement().getAttribute("uniqueness-values"), "");
            List<String> uniqueList = null;
            if (!BasicStringTool.isEmptyString(unique)) {
                uniqueList = new ArrayList<String>();
                for (String s : unique.split("\\;|\\,")) {
                    uniqueList.add(s.trim());
                }
            }
            handleAssignTagMode(targetsTags, mode, uniqueList);
        }
    }

    /**
     * Hook for the project used when no configuration-project parameter is given.
     */
    protected String getCurrentProjectId(XmlDynaMentProcessingContext context) {
        return context.getCurrentProjectId();
    }

    /**
     * Runs processValue first and substitutes the default only when the processed result is empty.
     * processDefaultValue below skips the processing.
     */
    public String processValue(String value, String defaultValue) {
        String result = processValue(value);
        if (BasicStringTool.isEmptyString(result)) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Only substitutes the default for an empty value. It is used on attributes that
     * processAllInlineNotation has already processed.
     */
    public String processDefaultValue(String value, String defaultValue) {
        String result = value;
        if (BasicStringTool.isEmptyString(result)) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Lists the distinct tags assigned to one target. The target child, metainfo, output format
     * and sort order are validated first; the target is then built without validation. The
     * assignment-filter is parsed, but its tag filter, target, assignment-time ordering and
     * operator are cleared. Only its login, constraint, uniqueness expression and the bare time
     * value reach the service. Tags are deduplicated in a HashSet before sorting and rendering.
     */
    protected Element handleGetAssignedTags(XmlDynaMentProcessingContext context) {
        Element result = null;
        if (initTaggingService(getCurrentProjectId(context), true)) {
            // metainfo defaults to "tag-name". Only values accepted by TAG_ASSIGN_METAINFO pass
            // the check below.
            String metaInfo = processStringValue(TagParameter.TAG_ASSIGN_METAINFO, "tag-name");
            SimpleDateFormat dateformatOut = processDateFormatValue(TagParameter.DATE_FORMAT_OUT);

            Element target = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "target");

            String sortorder = processStringValue(TagParameter.SORTORDER);
            String sortedBy = processStringValue(TagParameter.SORTED_BY);

            TagTargetFilterData filterData = parseTagTargetFilter(processDateFormatValue(TagParameter.DATE_FORMAT_IN));

            if (target == null) {
                addMissingParameterError("child rde-rd:target is missing or empty");
            }

            if (!TagParameter.TAG_ASSIGN_METAINFO.isLegalValue(metaInfo)) {
                addWrongParameterError("unknown metainfo '" + metaInfo + "'.");

            }
            if (dateformatOut == null) {
                addMissingParameterError("parameter 'dateformat-out' is empty");
            }
            if (!TagParameter.SORTORDER.isLegalValue(sortorder)) {
                addWrongParameterError("unknown metainfo '" + sortorder + "'.");
            }

            if (!hasErrors) {

                BasicTagTarget tagTarget = createTagTargetNoError(target);

                if (tagTarget != null) {
                    taggingService = TaggingServiceFactory.getTaggingService();
                    filterData.setTagFilter(null);
                    filterData.setTarget(null);
                    filterData.setAssignmentTimeOrdering(null);
                    filterData.setAssignmentTimeOP(-1);
                    List<TagInfo> assignedTags = taggingService.getAssignedTags(getSession(), taggingConfiguration,
                            tagTarget, getRequestParameterHandler(), filterData);
                    if (assignedTags != null) {
                        Set<Tag> tags = new HashSet<Tag>();
                        for (TagInfo info : assignedTags) {
                            tags.add(info.getTag());
                        }

                        result = getTagAssignmentsSorted(tags, metaInfo, sortorder, sortedBy, dateformatOut);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null for an empty collection. For the ASSIGN_TAG_NAME metainfo, names go into a
     * TreeSet ordered by StringComparator, ascending when sortorder starts with the ASC value, so
     * equal names appear once. For TAG metainfo, full tag elements are written, optionally sorted
     * by a bean property. Any other metainfo yields an empty tags element. Example: names b, a, b
     * in ascending order give item elements a and b.
     */
    protected Element getTagAssignmentsSorted(Collection<Tag> tags, String metaInfo, String sortorder, String sortedBy,
            SimpleDateFormat dateformatOut) {
        Element result = null;
        if (!tags.isEmpty()) {
            Document document = getDocument();
            result = document.createElement("tags");
            if (metaInfo.equalsIgnoreCase(TagParameterValue.ASSIGN_TAG_NAME.getParamValue())) {
                String itemTag = processStringValue(TagParameter.ITEM_TAG,
                        TagParameterValue.ASSIGN_TAG_NAME.getParamValue());
                Set<String> tagNames = new TreeSet<String>(new StringComparator(sortorder
                        .startsWith(TagParameterValue.ASC.getParamValue()), null));
                for (Tag tag : tags) {
                    tagNames.add(tag.getName());
                }
                for (String tagName : tagNames) {
                    result.appendChild(DOMHelper.createElementWithTextNode(document, itemTag, tagName));
                }
            } else if (metaInfo.equalsIgnoreCase(TagParameterValue.TAG.getParamValue())) {
                String itemTag = processStringValue(TagParameter.ITEM_TAG, TagParameterValue.TAG.getParamValue());
                if (!BasicStringTool.isEmptyString(sortedBy)) {
                    // The sort property is read from Tag by name; an unknown property is reported
                    // as a parameter error and the unsorted tags are used. Tags that compare equal
                    // are all kept.
                    Comparator<Tag> comparator = new BeanComparator(sortedBy);
                    // Any sortorder that does not start with the ASC value, descending included,
                    // reverses the bean order.
                    if (!sortorder.startsWith(TagParameterValue.ASC.getParamValue())) {
                        comparator = Collections.reverseOrder(comparator);
                    }
                    try {
                        List<Tag> list = new ArrayList<Tag>(tags);
                        Collections.sort(list, comparator);
                        tags = list;
                    } catch (Exception e) {
                        addWrongParameterError("wrong parameter sortBy:" + sortedBy);
                        logLogger.info("", e);
                    }
                }
                for (Tag tag : tags) {
                    result.appendChild(toXml(document, tag, itemTag, dateformatOut, null));
                }
            }
        }
        return result;
    }

    /**
     * Returns the tag assignments of the requested chunk as an element.
     * 
     * @param context The XmlDynaMentProcessingContext.
     * 
     * @return A Tag Assignment Element
     * 
     */
    protected Element handleGetTagAssignments(XmlDynaMentProcessingContext context) {
        Element result = null;
        initTaggingService(getCurrentProjectId(context), true);

        String sortedBy = processStringValue(TagParameter.SORTED_BY);
        String sortorder = processStringValue(TagParameter.SORTORDER);
        // NumberUtils.toInt yields 0 for missing or non-numeric text, which the checks below
        // reject. maxhits defaults to 100.
        int chunksize = NumberUtils.toInt(processStringValue(TagParameter.CHUNKSIZE));
        int chunk = NumberUtils.toInt(processStringValue(TagParameter.CHUNK));
        int maxhits = NumberUtils.toInt(processStringValue(TagParameter.MAXHITS, "100"));
        String ignoreConstraints = processStringValue(TagParameter.IGNORE_CONSTRAINTS);
        SimpleDateFormat dateFormatOut = processDateFormatValue(TagParameter.DATE_FORMAT_OUT);
        SimpleDateFormat dateFormatIn = processDateFormatValue(TagParameter.DATE_FORMAT_IN);
        String itemTag = processStringValue(TagParameter.ITEM_TAG, "assignment");
        String contextMode = processStringValue(TagParameter.CONTEXT_MODE, TagParameterValue.MIXED.getParamValue());

        if (chunksize <= 0) {
            addWrongParameterError("Incorrect parameter value: chunksize");
        }
        if (chunk <= 0) {
            addWrongParameterError("Incorrect parameter value: chunk");
        }
        if (dateFormatOut == null) {
            addWrongParameterError("Incorrect parameter value: dateformat-out");
        }
        if (dateFormatIn == null) {
            addWrongParameterError("Incorrect parameter value: dateformat-in");
        }
        if (!TagParameter.SORTED_BY.isLegalValue(sortedBy)) {
            addWrongParameterError("Incorrect parameter value: sortedby");
        }
        if (!TagParameter.SORTORDER.isLegalValue(sortorder)) {
            addWrongParameterError("Incorrect parameter value: sortorder");
        }
        if (!TagParameter.IGNORE_CONSTRAINTS.isLegalValue(ignoreConstraints)) {
            addWrongParameterError("Incorrect parameter value: ignore-constraints");
        }

        TagTargetFilterData filterData = parseTagTargetFilter(dateFormatIn);
        // The service receives maxhits - 1 as its limit, for example 99 for the default of 100.
        filterData.setMaxResults(maxhits - 1);

        // Only assignment-time and tag-name sorting set an ordering on the filter (see
        // setSortCriteria).
        setSortCriteria(sortedBy, sortorder, filterData);

        if (!hasErrors) {
            ParameterHandler reqParams = getRequestParameterHandler();
            /*
             * replace inline expressions in the uniqueness expression
             */
            String uniquenessExprValue = filterData.getUniquenessExpression();
            // Inline expressions in the uniqueness expression are resolved by an
            // InlineFunctionParser built from the session and request parameters, and the result
            // replaces the expression in the filter.
            if (!BasicStringTool.isEmptyString(uniquenessExprValue)) {

                BasicInlineFunctionParserDatas basicInlineFunctionParserData = new BasicInlineFunctionParserDatas(
                        getSession(), reqParams);
                InlineFunctionParser parser = InlineFunctionUtils.createInlineFunctionParser(basicInlineFunctionParserData);
                uniquenessExprValue = parser.replaceInlineExpression(uniquenessExprValue);
                filterData.setUniquenessExpression(uniquenessExprValue);
            }

            // Assignments are read for the whole configuration with no target. Paging happens only
            // afterwards, in toXml, through the confirmation callback.
            List<TagAssignment> tagAssignments = taggingService.getTagAssignments(getSession(), taggingConfiguration,
                    null, reqParams, filterData);

            if (tagAssignments != null) {
                // Index of the chunk's first assignment, with chunks counted from 1. Example:
                // chunk 3 of size 10 starts at index 20.
                int firstElement = chunksize * chunk - chunksize;
                result = toXml(context, tagAssignments, dateFormatOut, itemTag, contextMode,
                        (TaggingConfigurationImpl) taggingConfiguration, firstElement, chunksize, ignoreConstraints);
            }
        }
        return result;
    }

    /**
     * Renders the requested chunk of assignments after the XCONTENT iolet confirms the targets'
     * constraints. It does this through TagAssignmentConfirmationCallback, which gets the
     * assignment iterator, the first index and the chunk size. The callback yields the confirmed
     * assignments and one result per project/owner/variant identity. A failing iolet request is
     * logged and the method returns null.
     */
    private Element toXml(XmlDynaMentProcessingContext context, List<TagAssignment> tagAssignments,
            SimpleDateFormat dateFormatOut, String itemTag, String contextMode,
            TaggingConfigurationImpl taggingConfig, int firstElement, int chunksize, String ignoreConstraints) {
        Document document = getDocument();
        Element result = DOMHelper.createElementNS(document, "tag-assignments");

        /*
         * let the content iolet confirm the targets' constraints for the requested chunk
         */
        TagAssignmentConfirmationCallback callback = new TagAssignmentConfirmationCallback(
                tagAssignments.iterator(), firstElement, chunksize);
        // The request goes through the context's iolet session rather than getSession(). It
        // carries the request parameter bean and the callback as parameters.
        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "ConfirmContentForSession", null);

        Session session = context.getIoletSession();

        req.setParameter("requestParameter", ParameterHandlerHelper.getHandler(context, null, NameBean.REQUEST_BEAN));
        req.setParameter("confirmationCallback", callback);

        try {
            session.handleRequest(req);
        } catch (Exception ex) {
            logLogger.info("Check tag constraints confirm content error.", ex);
            return null;
        }

        for (TagAssignment tagAssignment : callback.getConfirmedAssignments()) {
            TagTarget target = tagAssignment.getTagTarget();

            StringIdentity identity = new StringIdentity(target.getProject(), target.getOwner(), target.getVariant());
            // The result is looked up by the project, owner and variant of the assignment's
            // target, so assignments on the same content share one confirmation result.
            int confirmationResult = callback.getConfirmedContents().get(identity);

            Element tagAssignmentElem = DOMHelper.createElementNS(document, itemTag);

            boolean addResult = true;
            String constraintResult = "no-constraints";

            // COMPLETELY skips constraint evaluation and always adds the assignment. Otherwise -1
            // means no constraints, 0 means matched and 1 means not matched. A not-matched
            // assignment is kept only when ignore-constraints is YES. Any other value keeps the
            // initial "no-constraints" and the assignment is added.
            if (ignoreConstraints.equals(TagParameterValue.COMPLETELY.getParamValue())) {
                constraintResult = "not-evaluated"; // don't even ask (the confirmation flag)
            } else {
                switch (confirmationResult) {
                case -1:
                    constraintResult = "no-constraints";
                    break;
                case 0:
                    constraintResult = "matched";
                    break;
                case 1:
                    constraintResult = "not-matched";
                    addResult = TagParameterValue.YES.getParamValue().equals(ignoreConstraints);
                    break;
                }
            }

            if (addResult) {
                // tag element
                Element tagElem = toXml(document, tagAssignment.getTag(), "tag", dateFormatOut, null);
                tagAssignmentElem.appendChild(tagElem);

                // target element
                Element targetElem = toXml(document, BasicTagTarget.fromTagTarget(tagAssignment.getTagTarget()),
                        "target", dateFormatOut);
                targetElem.setAttribute("constraints", constraintResult);
                tagAssignmentElem.appendChild(targetElem);

                // contextMode "none" leaves out the whole assignment-metadata block. Other modes
                // go to StringTool.createInfoElementChild for the login, time and attribute
                // values.
                if (!"none".equals(contextMode)) {
                    // metadata elements
                    Element metadataElem = DOMHelper.createElementNS(document, "assignment-metadata");
                    tagAssignmentElem.appendChild(metadataElem);

                    // user element
                    Element loginElem = StringTool.createInfoElementChild(document, "login",
                            tagAssignment.getAssigningUser(), contextMode, false);
                    metadataElem.appendChild(loginElem);

                    // assignment time element
                    Element assignmentTimeElem = StringTool.createInfoElementChild(document, "assignmenttime",
                            dateFormatOut.format(new Date(tagAssignment.getAssignmentTime())), contextMode, false);
                    metadataElem.appendChild(assignmentTimeElem);

                    // attributes elements
                    TargetIndex targetIndex = taggingConfig.getTargetIndex();
                    if (targetIndex != null) {
                        Map<Integer, FieldInfo> no2Info = new HashMap<Integer, FieldInfo>();
                        for (FieldInfo fieldInfo : targetIndex.attributesIterator()) {
                            no2Info.put(fieldInfo.getFieldId(), fieldInfo);
                        }

                        Map<String, Set<String>> metadataAttributes = new HashMap<String, Set<String>>();

                        Iterator<TagAssignmentStatistics> iter = tagAssignment.tagAssignmentStatisticsIterator();
                        while (iter.hasNext()) {
                            TagAssignmentStatistics assignmentStatistics = iter.next();

                            for (Entry<Integer, FieldInfo> entry : no2Info.entrySet()) {
                                int fieldId = entry.getKey();
                                FieldInfo fieldInfo = entry.getValue();

                                String attrValue;
                                if (fieldInfo.getType() == 0) {
                                    attrValue = BAO.TagAssignmentStatistics().getStringValue(assignmentStatistics,
                                            fieldId);
                                } else {
                                    attrValue = Long.toString(BAO.TagAssignmentStatistics().getIntValue(
                                            assignmentStatistics, fieldId));
                                }

                                // Only the string read can return null. Such fields add nothing,
                                // and a path with no values gets no entry.
                                if (attrValue != null) {
                                    Set<String> attrValues = metadataAttributes.get(fieldInfo.getAttributePath());
                                    if (attrValues == null) {
                                        attrValues = new HashSet<String>();
                                        metadataAttributes.put(fieldInfo.getAttributePath(), attrValues);
                                    }
                                    attrValues.add(attrValue);
                                }
                            }
                        }

                        if (!metadataAttributes.isEmpty()) {
                            Element attributesElem = DOMHelper.createElementNS(document, "attributes");
                            metadataElem.appendChild(attributesElem);

                            for (Entry<String, Set<String>> entry : metadataAttributes.entrySet()) {
                                // Paths that are missing from the configuration's attribute map
                                // are dropped from the output.
                                AttributeData attrData = taggingConfig.getAttributes().get(entry.getKey());
                                if (attrData != null) {
                                    Element attributeElem = DOMHelper.createElementNS(document, "attribute");
                                    attributeElem.setAttribute("source", attrData.getSource().getName());
                                    attributeElem.setAttribute("path", attrData.getPath());
                                    attributesElem.appendChild(attributeElem);

                                    Element valuesElem = DOMHelper.createElementNS(document, "values");
                                    attributeElem.appendChild(valuesElem);

                                    for (String value : entry.getValue()) {
                                        Element valueElem = StringTool.createInfoElementChild(document, "value", value,
                                                contextMode, false);
                                        valuesElem.appendChild(valueElem);
                                    }
                                }
                            }
                        }
                    }
                }

                // An item tag of "notag" puts the assignment's tag, target and metadata children
                // straight into the result, without a wrapper element.
                if ("notag".equals(itemTag)) {
                    DOMHelper.appendChildren(result, tagAssignmentElem.getChildNodes());
                } else {
                    result.appendChild(tagAssignmentElem);
                }
            }
        }

        return result;
    }

    /**
     * Lists tagged targets. With a tag-name element there is one paged service query per tag name;
     * without one, a single query with a null tag. Include modes per target type let content and
     * content-snippet targets be rendered through search engine display items instead of the plain
     * target XML. The assignment-filter's target is read untyped, and maxhits is passed to the
     * filter unchanged.
     */
    protected Element handleGetTargets(XmlDynaMentProcessingContext context) {
        Element result = null;

        initTaggingService(getCurrentProjectId(context), true);

        String project = processStringValue(TagParameter.CONFIGURATIONPROJECT);

        // sortedby defaults to assignment time here, which handleGetTagAssignments does not do.
        String sortedBy = StringUtils.defaultIfEmpty(processStringValue(TagParameter.SORTED_BY),
                TagParameterValue.ASSIGNMENT_TIME.getParamValue());
        String sortorder = processStringValue(TagParameter.SORTORDER);
        int chunksize = NumberUtils.toInt(processStringValue(TagParameter.CHUNKSIZE));
        int chunk = NumberUtils.toInt(processStringValue(TagParameter.CHUNK));
        int maxhits = NumberUtils.toInt(processStringValue(TagParameter.MAXHITS, "100"));
        String ignoreConstraints = processStringValue(TagParameter.IGNORE_CONSTRAINTS);
        SimpleDateFormat dateFormatOut = processDateFormatValue(TagParameter.DATE_FORMAT_OUT);
        SimpleDateFormat dateFormatIn = processDateFormatValue(TagParameter.DATE_FORMAT_IN);
        String itemTag = processStringValue(TagParameter.ITEM_TAG, "target");

        // tag names to filter by
        Element tagElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "tag-name");
        // One tag-name element can hold several names through its separator attribute. Each name
        // causes its own getTargets call.
        List<String> tagValues = (tagElement != null) ? createTag(tagElement) : Collections.<String>emptyList();

        if (chunksize <= 0) {
            addWrongParameterError("Incorrect parameter value: chunksize");
        }
        if (chunk < 1) {
            addWrongParameterError("Incorrect parameter value: chunk");
        }
        if (dateFormatOut == null) {
            addWrongParameterError("Incorrect parameter value: dateformat-out");
        }
        if (dateFormatIn == null) {
            addWrongParameterError("Incorrect parameter value: dateformat-in");
        }
        if (!TagParameter.SORTED_BY.isLegalValue(sortedBy)) {
            addWrongParameterError("Incorrect parameter value: sortedby");
        }
        if (!TagParameter.SORTORDER.isLegalValue(sortorder)) {
            addWrongParameterError("Incorrect parameter value: sortorder");
        }
        if (!TagParameter.IGNORE_CONSTRAINTS.isLegalValue(ignoreConstraints)) {
            addWrongParameterError("Incorrect parameter value: ignore-constraints");
        }

        Map<TagTargetType, TagTargetIncludeMode> includeModes = new EnumMap<TagTargetType, TagTargetIncludeMode>(
                TagTargetType.class);

        Element includeModesElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "include-modes");
        // Each include-mode needs attributes, including target-type. The include-mode,
        // include-metainfo, context-tags and context-mode attributes fall back to their parameter
        // defaults. An illegal value skips that entry with an error. Only the exact target types
        // "content" and "content-snippet" are recognised; others are ignored without an error. A
        // later entry for the same type replaces an earlier one in the EnumMap.
        if (includeModesElement != null) {
            List<Element> includeModeElements = DOMHelper.getChildElementsByNamespaceName(includeModesElement,
                    NS_RDE_RD, "include-mode");
            if (includeModeElements == null || includeModeElements.isEmpty()) {
                addMissingParameterError("No include-modes defined.");
            } else {
                for (Element rdIncludeMode : includeModeElements) {
                    // Target-type
                    NamedNodeMap attrMap = rdIncludeMode.getAttributes();
                    // An include-mode element with no attributes at all is reported as incomplete.
                    if (attrMap != null && attrMap.getLength() != 0) {
                        Node targetTypeNode = attrMap.getNamedItem("target-type");
                        if (targetTypeNode == null) {
                            addMissingParameterError("Target type is missing.");
                            continue;
                        }
                        String targetType = targetTypeNode.getNodeValue();

                        // Mode
                        Node includeModeNode = attrMap.getNamedItem(TagParameter.INCLUDE_MODE.getParamName());

                        // Include metainfo
                        Node metainfoNode = attrMap.getNamedItem(TagParameter.INCLUDE_METAINFO.getParamName());

                        // Context tags
                        Node contextTagsNode = attrMap.getNamedItem(TagParameter.CONTEXT_TAGS.getParamName());

                        // Context mode
                        Node contextModeNode = attrMap.getNamedItem(TagParameter.CONTEXT_MODE.getParamName());

                        String includeMode = (includeModeNode == null) ? TagParameter.INCLUDE_MODE
                                .getDefaultValueAsString() : includeModeNode.getNodeValue();
                                String metainfo = (metainfoNode == null) ? TagParameter.INCLUDE_METAINFO.getDefaultValueAsString()
                                        : metainfoNode.getNodeValue();
                                        String contextTags = (contextTagsNode == null) ? TagParameter.CONTEXT_TAGS
                                                .getDefaultValueAsString() : contextTagsNode.getNodeValue();
                                                String contextMode = (contextModeNode == null) ? TagParameter.CONTEXT_MODE
                                                        .getDefaultValueAsString() : contextModeNode.getNodeValue();
                                                        if (!TagParameter.INCLUDE_MODE.isLegalValue(includeMode)
                                                                || !TagParameter.CONTEXT_TAGS.isLegalValue(contextTags)
                                                                || !TagParameter.INCLUDE_METAINFO.isLegalValue(metainfo)
                                                                || !TagParameter.CONTEXT_MODE.isLegalValue(contextMode)) {
                                                            addWrongParameterError("Incorrect parameter value: include-modes");
                                                            continue;
                                                        }
                                                        TagTargetType type = null;
                                                        if (targetType.equals("content")) {
                                                            type = TagTargetType.CONTENT;
                                                        } else if (targetType.equals("content-snippet")) {
                                                            type = TagTargetType.CONTENT_SNIPPET;
                                                        }
                                                        if (type != null) {
                                                            TagTargetIncludeMode tagTargetIncludeMode = new TagTargetIncludeMode(type, includeMode,
                                                                    metainfo, contextTags, contextMode);
                                                            includeModes.put(type, tagTargetIncludeMode);
                                                        }
                    } else {
                        addMissingParameterError("Incomplete include-mode.");
                    }
                }
            }
        }

        // Passing false keeps the filter target's type from defaulting to content, so the filter
        // can match targets of any type.
        TagTargetFilterData filterData = parseTagTargetFilter(dateFormatIn, false);
        filterData.setMaxResults(maxhits);

        // With several tag names, every call writes into the same tag-targets element. Targets are
        // appended in turn, and the paging attributes keep the values of the last call.
        if (!hasErrors) {
            Document document = getDocument();
            result = document.createElement("tag-targets");

            if (tagValues.isEmpty()) {
                getTargets(context, document, result, chunksize, chunk, null, includeModes, filterData, project,
                        maxhits, sortedBy, sortorder, itemTag, ignoreConstraints, dateFormatOut);
            } else {
                for (String tagValue : tagValues) {
                    getTargets(context, document, result, chunksize, chunk, tagValue, includeModes, filterData,
                            project, maxhits, sortedBy, sortorder, itemTag, ignoreConstraints, dateFormatOut);
                }
            }
        }
        return result;
    }

    /**
     * Runs one paged target query and appends its results to result. Targets whose type has an
     * include mode and that yield display metadata are written as search display items. All other
     * targets in the chunk are written with the plain target XML.
     */
    private void getTargets(XmlDynaMentProcessingContext context, Document document, Element result, int chunksize,
            int chunk, String tagValue, Map<TagTargetType, TagTargetIncludeMode> includeModes,
            TagTargetFilterData filterData, String project, int maxhits, String sortedBy, String sortorder,
            String itemTag, String ignoreConstraints, SimpleDateFormat dateFormatOut) {
        setSortCriteria(sortedBy, sortorder, filterData);

        ParameterHandler reqParams = getRequestParameterHandler();
        ResultChunk<BasicTagTarget> targets = taggingService.getTargets(getSession(), taggingConfiguration, tagValue,
                reqParams, filterData, chunk, chunksize);
        // chunk, hits and lastchunk come from the service's chunk. previouschunk and nextchunk are
        // written only when the service reports them, with -1 meaning none.
        result.setAttribute("chunk", Integer.toString(targets.getChunkNo()));
        result.setAttribute("hits", Integer.toString(targets.getHits()));
        result.setAttribute("chunksize", Integer.toString(chunksize));
        result.setAttribute("lastchunk", Integer.toString(targets.getChunkCount()));
        if (targets.getPreviousChunk() != -1) {
            result.setAttribute("previouschunk", Integer.toString(targets.getPreviousChunk()));
        }
        if (targets.getNextChunk() != -1) {
            result.setAttribute("nextchunk", Integer.toString(targets.getNextChunk()));
        }

        List<BasicTagTarget> includeModeIncludes = new ArrayList<BasicTagTarget>();
        // The include-mode path applies only to content and content-snippet targets whose type has
        // a configured mode. The target's content is fetched as a display item using the mode's
        // context settings.
        if (!includeModes.isEmpty()) {
            for (BasicTagTarget target : targets.getData()) {
                TagTargetType type = target.getType();
                TagTargetIncludeMode includeMode = includeModes.get(type);
                if (includeMode != null
                        && (TagTargetType.CONTENT.equals(type) || TagTargetType.CONTENT_SNIPPET.equals(type))) {
                    Project projectObj = null;
                    try {
                        // An unknown target project is reported as an error. Because the hasErrors
                        // check then fails, this target and every later target of the chunk fall
                        // back to the plain XML.
                        projectObj = ProjectPropertyUtils.getProject(target.getProject());
                    } catch (IllegalArgumentException ex) {
                        logLogger.trace("AbstractTaggingProcessor.getTargets", ex);
                        addProjectNotFoundError("Project of the target was not found.");
                    }

                    if (!hasErrors) {
                        String content = null;
                        Locale locale = LocaleHelper.getInstance().getDefaultLocale();
                        switch (type) {
                        case CONTENT:
                            content = ((ContentTagTarget) target).getContent();
                            locale = ((ContentTagTarget) target).getLocale();
                            break;
                        case CONTENT_SNIPPET:
                            content = ((ContentSnippetTagTarget) target).getContent();
                            locale = ((ContentSnippetTagTarget) target).getLocale();
                            break;
                        default:
                            break;
                        }
                        // The search scope string is the configuration-project parameter followed
                        // by the default locale of the target's own project, in the form
                        // "project,locale;". The search language is that of the target locale.
                        String projectWithDefaultLocale = project + "," + LocaleUtils.toString(projectObj.getDefaultLocale()) + ";";
                        String maxHitsString = String.valueOf(maxhits);
                        SearchArgs searchArgs = new SearchArgs(EngineType.TARGET, projectWithDefaultLocale,
                                locale.getLanguage(), null, "", true, maxHitsString, maxHitsString, sortedBy,
                                sortorder, includeMode.getContextModeString(), includeMode.getContextTagsString(),
                                null, includeMode.getIncludeModeString(), null, "10", false, null, null, null,
                                null, null);
                        searchArgs.setCreationCallback(new TaggingDynamentCreationCallback());

                        DocumentRecord currentHit = DocumentRecordUtils.newDocumentRecord();
                        currentHit.setPrjID(target.getProject());
                        currentHit.setCntID(content);
                        currentHit.setExternal(false);
                        currentHit.setLangID(target.getVariant());

                        // The ignore-constraints text maps onto IgnoreConstraintsMode: the YES and
                        // COMPLETELY values select those modes, and anything else selects NO.
                        IgnoreConstraintsMode ignoreConstraintsMode = IgnoreConstraintsMode.NO;
                        if (TagParameterValue.YES.getParamValue().equals(ignoreConstraints)) {
                            ignoreConstraintsMode = IgnoreConstraintsMode.YES;
                        } else if (TagParameterValue.COMPLETELY.getParamValue().equals(ignoreConstraints)) {
                            ignoreConstraintsMode = IgnoreConstraintsMode.COMPLETELY;
                        }

                        Document doc = DOMHelper.newDocument();
                        SearchEngineResult ser = SearchEngineResult.newInstance(SearchEngineResult.SearchType.TAG_TARGET,
                                getSession().getId(), searchArgs);
                        DisplayItemCacheInfo itemInfo = ser.getContentElement(doc, getSession(), currentHit,
                                itemTag, ignoreConstraintsMode,
                                TargetDynamentCreationCallback.splitAttributePath(null), null,
                                context.getWebletRequest(), null);
                        ContentDisplayItem item = itemInfo.getDisplayItem();
                        Element childItemElement = null;
                        if (item != null) {
                            ContentDisplayItem cdi = new ContentDisplayItem();
                            cdi.setDrp(item.getDrp());
                            // The display item's metadata and content are deep-cloned, so changes
                            // here leave the item itself untouched. The metadata copy records
                            // whether the item came from the cache.
                            if (item.getMetadata() != null) {
                                childItemElement = (Element) item.getMetadata().cloneNode(true);
                                childItemElement.setAttribute("fromCache", Boolean.toString(itemInfo.isFromCache()));
                                cdi.setMetadata(childItemElement);
                            }
                            if (item.getContent() != null) {
                                cdi.setContent((Element) item.getContent().cloneNode(true));
                            }
                            if (childItemElement != null) {
                                if (cdi.getContent() != null) {
                                    Element contentElement = cdi.getContent();
                                    String contentTagName = contentElement.getNodeName();
                                    // A content element named "notag" (any case), or with an empty
                                    // name, contributes only its children. Otherwise the element
                                    // is imported whole into the metadata's document.
                                    if (contentTagName.equalsIgnoreCase("notag") || contentTagName.isEmpty()) {
                                        DOMHelper.appendChildren(childItemElement, contentElement.getChildNodes());
                                    } else {
                                        childItemElement.appendChild(childItemElement.getOwnerDocument().importNode(contentElement, true));
                                    }
                                }
                                // A non-empty item tag other than "notag" wraps the children in a
                                // new element. Otherwise the children go straight into result.
                                if (!itemTag.equalsIgnoreCase("notag") && itemTag.length() > 0) {
                                    Element renamedElement = DOMHelper.createElementNS(document, itemTag);
                                    DOMHelper.appendChildren(renamedElement, childItemElement.getChildNodes());
                                    result.appendChild(renamedElement);
                                } else {
                                    DOMHelper.appendChildren(result, childItemElement.getChildNodes());
                                }
                                // Only targets actually rendered here are recorded. A missing
                                // display item or missing metadata leaves the target to the plain
                                // rendering below.
                                includeModeIncludes.add(target);
                            }
                        }
                    }
                }
            }
        }

        // Removes the rendered targets from the chunk's own data list so that they are not written
        // a second time.
        targets.getData().removeAll(includeModeIncludes);

        for (BasicTagTarget target : targets.getData()) {
            result.appendChild(toXml(document, target, itemTag, dateFormatOut));
        }
    }

    /**
     * Sets one ordering on the filter: by assignment time or by tag name. It is descending only
     * for the exact DESC value and ascending otherwise, including for null. Any other sortedby
     * leaves the filter unchanged. getTargets calls it once per tag name on the same filter, with
     * the same result each time.
     */
    private void setSortCriteria(String sortedBy, String sortorder, TagTargetFilterData filterData) {
        if (TagParameterValue.ASSIGNMENT_TIME.getParamValue().equals(sortedBy)) {
            filterData.setAssignmentTimeOrdering((TagParameterValue.DESC.getParamValue().equals(sortorder)) ? Ordering.DESC
                    : Ordering.ASC);
        } else if (TagParameterValue.TAG_NAME.getParamValue().equals(sortedBy)) {
            filterData.setTagNameOrdering((TagParameterValue.DESC.getParamValue().equals(sortorder)) ? Ordering.DESC
                    : Ordering.ASC);
        }
    }

    /**
     * Parses the assignment-filter with the target type defaulting to content.
     */
    protected TagTargetFilterData parseTagTargetFilter(SimpleDateFormat dateFormatIn) {
        TagTargetFilterData result = parseTagTargetFilter(dateFormatIn, true);
        return result;
    }

    /**
     * Builds filter data from the optional assignment-filter child; without that child it returns
     * empty filter data. Each part is optional: assignment time with operator, user-filter login,
     * tag-filter, tag-assignment constraint, target and uniqueness expression. Only the assignment
     * time reports an error when it is malformed.
     */
    protected TagTargetFilterData parseTagTargetFilter(SimpleDateFormat dateFormatIn, boolean defaultTypeContent) {

        TagTargetFilterData filterData = new TagTargetFilterData();

        Element filterElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "assignment-filter");
        if (filterElement != null) {

            Element assignmentTimeEl = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD,
                    "assignmenttime");
            if (assignmentTimeEl != null) {
                String op = processStringValue(assignmentTimeEl, TagParameter.OP);
                Date time = processDateValue(dateFormatIn, DOMHelper.getTextValueFromElement(assignmentTimeEl));

                // Both an op attribute and a parsable date are needed. A null dateFormatIn also
                // ends here, because processDateValue then returns null.
                if (!BasicStringTool.isEmptyString(op) && time != null) {
                    // The operator text becomes a parser token and then a filter operation code.
                    // The code is stored with the time in milliseconds.
                    int opInt = FilterCreator.translateOperation(ConstraintExpressionParser.stringToToken(op));
                    filterData.setAssignmentTimeOP(opInt);
                    filterData.setAssignmentTime(time.getTime());
                } else {
                    addWrongParameterError("Incorrect parameter value: assignmenttime");
                }
            }

            Element userFilterElement = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD, "user-filter");
            if (userFilterElement != null) {
                filterData.setLogin(DOMHelper.getTextValueFromElement(userFilterElement));
            }

            Element tagDefinitionElement = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD,
                    "tag-filter");
            if (tagDefinitionElement != null) {
                TagFilter filter = processFilterElement(tagDefinitionElement);
                filterData.setTagFilter(filter);
            }

            Element targetAssignmentEl = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD,
                    "tag-assignment");
            if (targetAssignmentEl != null) {
                Element constraint = DOMHelper.getChildElementByNamespaceName(targetAssignmentEl, NS_RDE_RD,
                        CONSTRAINT);
                if (constraint != null) {
                    filterData.setTagAssignmentStatisticsConstraint(DOMHelper.getTextValueFromElement(constraint));
                }
            }

            Element targetElement = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD, "target");
            if (targetElement != null) {
                // Built without validation, so a partial target can act as a filter.
                BasicTagTarget target = createTagTargetNoError(targetElement, defaultTypeContent);

                filterData.setTarget(target);
            }

            Element uniquenessElement = DOMHelper.getChildElementByNamespaceName(filterElement, NS_RDE_RD,
                    "uniquenessExpression");
            if (uniquenessElement != null) {
                filterData.setUniquenessExpression(DOMHelper.getTextValueFromElement(uniquenessElement));
            }

        }
        return filterData;
    }

    /**
     * Looks up a child by plain, unnamespaced name. Returns its processed text, or null when there
     * is no such child.
     */
    protected String getTextFromElement(Element root, String elementName) {
        String result = null;
        Element element = DOMHelper.getChildElementByName(root, elementName);
        if (element != null) {
            result = processValue(DOMHelper.getTextValuesFromElement(element, true));
        }
        return result;
    }

    /**
     * Namespaced form of getTextFromElement, used for the old and new names when renaming.
     */
    protected String getTextFromElementNamespace(Element root, String namespace, String elementName) {
        String result = null;
        Element element = DOMHelper.getChildElementByNamespaceName(root, namespace, elementName);
        if (element != null) {
            result = processValue(DOMHelper.getTextValuesFromElement(element, true));
        }
        return result;
    }

    /**
     * Creates or updates one tag per tag child. Each definition needs a name. When the
     * configuration has no storage project, it also needs its own storage-project child, and
     * definitions without one are skipped without an error. The mode attribute (default "update")
     * chooses the action: update changes only an existing tag, set updates or creates, and create
     * makes only a new tag and needs a type. Non-empty author, description, type and weight
     * overwrite existing values.
     */
    protected void handleWriteTagDefinition(XmlDynaMentProcessingContext context) {
        // A null context marks an import call. A missing tagging configuration is then accepted,
        // and storage projects come from the definitions.
        boolean isCalledByImportDM = context == null;

        if (initTaggingService(getCurrentProjectId(context), !isCalledByImportDM)) {
            String storageProject = null;
            if (taggingConfiguration != null) {
                storageProject = taggingConfiguration.getTagStorageProject();
            }
            for (Element tagDefinition : DOMHelper.getChildElementsByNamespaceName(getElement(), NS_RDE_RD, "tag")) {
                String typeValue = getTextFromElement(tagDefinition, "type");
                // An empty type leaves type null and is accepted. Only non-empty text that
                // EnumHelper cannot map skips the definition with an error.
                TagType type = EnumHelper.valueOf(TagType.class, typeValue, null);
                if (type == null && !BasicStringTool.isEmptyString(typeValue)) {
                    addWrongParameterError("unknown type:" + typeValue);
                    continue;
                }

                String name = getTextFromElement(tagDefinition, "name");

                if (BasicStringTool.isEmptyString(name)) {
                    addMissingParameterError("missing parameter name");
                    continue;
                }

                // Without a configured storage project, each definition supplies its own. A
                // definition without a storage project is skipped silently.
                if (taggingConfiguration == null
                        || BasicStringTool.isEmptyString(taggingConfiguration.getTagStorageProject())) {
                    storageProject = getTextFromElement(tagDefinition, TagParameter.STORAGEPROJECT.getParamName());
                    if (BasicStringTool.isEmptyString(storageProject)) {
                        continue;
                    }
                }

                // The configuration's lowercase rule is applied before lookups and rubric
                // comparison, so both use the final name.
                name = getTagName(name);

                boolean rubricNameEqualsTagName = false;
                String author = getTextFromElement(tagDefinition, "author");
                String description = getTextFromElement(tagDefinition, "description");
                Set<String> rubrics = null;

                List<Element> rubricElements = DOMHelper.getChildElementsByName(DOMHelper.getChildElementByName(
                        tagDefinition, "rubrics"), "rubric");
                // The flag compares the final tag name with each raw rubric text. Example: name
                // "news" with a rubric "news" blocks creation in both set and create modes.
                if (rubricElements != null) {
                    rubrics = new HashSet<String>();
                    for (Element rubric : rubricElements) {
                        String rubricName = DOMHelper.getTextValuesFromElement(rubric, true);
                        rubrics.add(rubricName);
                        if (!rubricNameEqualsTagName) {
                            rubricNameEqualsTagName = name.equals(rubricName);
                        }
                    }
                }
                String weightString = getTextFromElement(tagDefinition, "weight");
                // weight falls back to 1 through BasicStringTool.toInt. Existing tags get a new
                // weight only when the weight text is non-empty.
                int weight = BasicStringTool.toInt(weightString, 1);

                String writeMode = processDefaultValue(tagDefinition.getAttribute("mode"), "update");
                taggingService = TaggingServiceFactory.getTaggingService();
                // The service is fetched for each definition, then the existing tag is read by
                // name in the chosen storage project.
                Tag tag = taggingService.readTag(storageProject, name);
                if ("update".equals(writeMode)) {
                    if (tag == null) {
                        addTagDefinitionNotExistsError("tag not exists:" + name);
                    } else {
                        if (!BasicStringTool.isEmptyString(author)) {
                            tag.setAuthor(author);
                        }
                        if (!BasicStringTool.isEmptyString(description)) {
                            tag.setDescription(description);
                        }

                        if (type != null) {
                            BAO.Tag().setType(tag, type);
                        }

                        if (!BasicStringTool.isEmptyString(weightString)) {
                            tag.setWeight(weight);
                        }

                        // rubrics is null when no rubric list was found. setTagDefinitionForRubric
                        // then keeps the existing rubrics; a list, even an empty one, replaces
                        // them.
                        setTagDefinitionForRubric(tag, rubrics);
                        taggingService.updateTag(storageProject, tag);
                    }

                } else if ("set".equals(writeMode)) {
                    if (tag == null) {
                        if (rubricNameEqualsTagName) {
                            addTaggingNameEqualsRubricError("tag name equals rubric name:" + name);
                        } else {
                            taggingService.forceTag(storageProject, name, type, author, description, rubrics, null,
                                    null, weight);
                        }
                    } else {
                        if (!BasicStringTool.isEmptyString(author)) {
                            tag.setAuthor(author);
                        }
                        if (!BasicStringTool.isEmptyString(description)) {
                            tag.setDescription(description);
                        }

                        if (type != null) {
                            BAO.Tag().setType(tag, type);
                        }

                        if (!BasicStringTool.isEmptyString(weightString)) {
                            tag.setWeight(weight);
                        }

                        setTagDefinitionForRubric(tag, rubrics);
                        taggingService.updateTag(storageProject, tag);
                    }
                } else if ("create".equals(writeMode)) {
                    if (tag != null) {
                        addTaggingDefinitionExistsError("tag exists:" + name);
                    } else if (type == null) {
                        addMissingParameterError("missing parameter type");
                    } else if (rubricNameEqualsTagName) {
                        addTaggingNameEqualsRubricError("tag name equals rubric name:" + name);
                    } else {
                        taggingService.forceTag(storageProject, name, type, author, description, rubrics, null, null,
                                weight);
                    }
                } else {
                    addWrongParameterError("unknown mode:" + writeMode);
                }
            }
        }
    }

    /**
     * Deletes tags in the storage-project parameter's project that match the tag-filter child.
     * Nothing is deleted without a tag-filter child, when its parsing returns null, or when it is
     * empty, so an empty filter never removes all tags.
     */
    protected void handleDeleteTagDefinition() {
        String project = processStringValue(TagParameter.STORAGEPROJECT);

        if (BasicStringTool.isEmptyString(project)) {
            addMissingParameterError("missing parameter project");
        }

        if (!hasErrors) {
            taggingService = TaggingServiceFactory.getTaggingService();
            Element filterElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "tag-filter");
            if (filterElement != null) {
                TagFilter filter = processFilterElement(getElement(), "tag-filter");
                if (filter != null && !filter.isEmpty()) {
                    taggingService.deleteTags(project, filter);
                }
            }
        }
    }

    /**
     * Looks for stored consolidation XML named by the cache-id. A valid cache entry under the
     * structured content key comes first. Otherwise, if finalized content of that name exists in
     * the configuration project, it is fetched through the XCONTENT GetContent request in the
     * session locale, without drafts. A message response becomes a consolidated-data element
     * holding the message text; content text is parsed as XML and its root imported into doc.
     * Returns null when nothing is found, and callers then compute the data.
     */
    private Element handleCacheId(Document doc, ConsolidatedDataInfo info, Session session) {
        Element result = null;
        String key = ObjectNamingKeyUtils.getContentStructuredKey("xmaps.content",
                info.cacheId, info.taggingConfigurationProject);

        CacheEntry<StandardContent> entry = de.elvotec.idea.bb.cache.ons.ObjectNamingService.getInstance().lookupEntry(
                key);
        TextContentData contentData = null;
        // A missing or invalid cache entry falls through to the content store.
        if (entry != null && entry.isValid()) {
            StandardContent content = entry.getValue();
            contentData = (TextContentData) BAO.StandardContent().get(content, session.getLocale());
        } else {
            ContentController contentController = ControllerFactory.getContentController(DBIdent
                    .getProject(info.taggingConfigurationProject));
            if (contentController.contentExists(session, info.cacheId, ContentStatus.FINALONLY)) {
                IoletRequest ioletRequest = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetContent", null);
                ioletRequest.setParameter("cntid", info.cacheId);
                ioletRequest.setParameter("prjid", info.taggingConfigurationProject);
                ioletRequest.setParameter("datalocale", LocaleUtils.toString(session.getLocale()));
                ioletRequest.setParameter("allow_draft", "false");

                IoletResponse ioletResp = null;
                try {
                    ioletResp = session.handleRequest(ioletRequest);
                } catch (Exception e) {
                    logLogger.info("", e);
                }

                if (ioletResp != null) {
                    if (IoletUtils.isMessage(ioletResp)) {
                        String msg = ((Message) ioletResp.getValue()).getText();
                        result = DOMHelper.createElementWithTextNode(doc, "consolidated-data", msg);
                    } else {
                        StandardContent content = (StandardContent) ioletResp.getValue();
                        contentData = (TextContentData) BAO.StandardContent().get(content, session.getLocale());
                    }
                }
            }
        }

        if (contentData != null) {
            String reportXml = BAO.TextContentData().getText(contentData);
            Document outDoc = DOMHelper.parse(reportXml);
            result = outDoc.getDocumentElement();
            result = (Element) doc.importNode(result, true);

        }
        return result;
    }

    /**
     * Computes consolidated data at request time; no stored rule is needed because init(false)
     * accepts a missing rule. A cache-id hit ends it early. Otherwise it parses the
     * assignment-filter, asks the service to aggregate, and wraps the records in a runtime
     * consolidation description. ParseException and IllegalArgumentException from init or
     * processing end the request with a null result.
     */
    public Element handleConsolidateData(XmlDynaMentProcessingContext context) {
        Element result = null;
        try {
            if (initTaggingService(getCurrentProjectId(context), true)) {
                ConsolidatedDataInfo info = new ConsolidatedDataInfo();
                info.init(false);

                Document document = getDocument();

                if (!BasicStringTool.isEmptyString(info.cacheId)) {
                    result = handleCacheId(document, info, getSession());
                }
                if (result == null) { // cache entry not found
                    Element periods = document.createElement("periods");
                    long periodStart = Long.MAX_VALUE;
                    long periodEnd = 0;
                    long maxValue = 0;
                    // aggregation-type "target" aggregates per target; anything else aggregates
                    // per tag. multicount stays on unless the attribute reads as negative.
                    boolean consolidateTarget = "target".equals(getElement().getAttribute(AGGREGATIONTYPE));
                    boolean multiCount = !BasicStringTool.isNegative(getElement().getAttribute(MULTICOUNT));
                    SortInfo sortInfo = getSortInfo(info.sortedby, info.sortorder, consolidateTarget);

                    TagTargetFilterData filterData = parseTagTargetFilter(info.dateFormatIn);

                    // Request parameters come straight from the weblet request's parameter table,
                    // so the context has to carry a DSWebletRequest.
                    ParameterHandler reqParams = new MapParameterHandler(((DSWebletRequest) context.getWebletRequest()).getParameterTable());

                    List<TagAggregationRecord> records = taggingService.consolidateData(getSession(), reqParams,
                            info.taggingConfigurationProject, taggingConfiguration, filterData, sortInfo,
                            consolidateTarget, multiCount);

                    // Only the first record's aggregation defines the single period element.
                    // maxValue is the highest assignment count over all records.
                    if (!records.isEmpty()) {
                        TagAggregationRecord record = records.get(0);
                        TagAggregation aggregation = record.getTagAggregation();
                        periodStart = Math.min(periodStart, aggregation.getStartTime());
                        periodEnd = Math.max(periodEnd, aggregation.getEndTime());

                        Element period = document.createElement("period");
                        period.appendChild(DOMHelper.createElementWithTextNode(document, "start",
                                info.dateFormatOut.format(new Date(aggregation.getStartTime()))));
                        period.appendChild(DOMHelper.createElementWithTextNode(document, "end",
                                info.dateFormatOut.format(new Date(aggregation.getEndTime()))));
                        periods.appendChild(period);

                        Iterator<TagAggregationRecord> recordIter = records.iterator();
                        while (recordIter.hasNext()) {
                            record = recordIter.next();
                            maxValue = Math.max(record.getAssignmentCount(), maxValue);
                        }

                    }

                    // The runtime description gets no date format and can have a null rule. It
                    // adds the aggregation-type and multicount actually used.
                    Element consolidation = toXml(document, info.rule, info.taggingConfigurationProject,
                            taggingConfiguration.getName(), "consolidation", filterData, null);
                    consolidation.setAttribute("type", "runtime");
                    consolidation.appendChild(DOMHelper.createElementWithTextNode(document, AGGREGATIONTYPE,
                            (consolidateTarget) ? "target" : "tag"));
                    consolidation.appendChild(DOMHelper.createElementWithTextNode(document, MULTICOUNT,
                            Boolean.toString(multiCount)));

                    result = createAggreagtionOutput(document, info, records, periodStart, periodEnd, maxValue,
                            periods, consolidation);

                    // When a cache-id-attribute is given, the result is stored under a fresh
                    // GUID-based name via bindXmlInONS.
                    if (!BasicStringTool.isEmptyString(info.cacheIdAttribute)) {
                        info.cacheId = new GUID().toString();
                        bindXmlInONS(getSession(), result, info);
                    }
                }
            }
        } catch (ParseException ex) {
            logLogger.trace("", ex);
        } catch (IllegalArgumentException ex) {
            logLogger.trace("", ex);
        }
        return result;
    }

    /**
     * Deletes stored aggregation records of the storage project that match the filter built by
     * init(), which requires a known consolidation-rule. Parse and argument errors are printed to
     * Console.ignore and not reported.
     */
    public void handleDeleteConsolidatedData(XmlDynaMentProcessingContext context) {
        try {
            if (initTaggingService(getCurrentProjectId(context), true)) {
                ConsolidatedDataInfo info = new ConsolidatedDataInfo();
                info.init();

                taggingService.deleteAggregationRecords(info.taggingStorageProject, info.filter);
            }
        } catch (ParseException ex) {
            ex.printStackTrace(Console.ignore);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace(Console.ignore);
        }
    }

    /**
     * Reads the consolidation parameters from the request element's attributes. It turns the
     * assignment time, target, sort and rule into a TagAggregationRecordFilter. It reads the outer
     * instance's taggingConfiguration, so init has to follow a successful initTaggingService.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private class ConsolidatedDataInfo {
        String taggingConfigurationProject;

        String taggingStorageProject;

        /**
         * Aggregation rule named by consolidation-rule. It is null when unknown, which only
         * init(false) accepts.
         */
        TagAggregationRule rule;

        /**
         * Raw assignmenttime attribute. It is replaced by the formatted current time when empty,
         * and it is copied into report-data.
         */
        String assignmentTime;

        String qualifyingValues;

        boolean aggregatePeriods;

        String scalingRange;

        ScaleType scalingType;

        String sortedby;

        String sortorder;

        /**
         * Row limit for the output; -1 means no limit.
         */
        int maxhits;

        /**
         * A non-empty value makes the handlers store the computed result.
         */
        String cacheIdAttribute;

        /**
         * Name of a stored result to look up. It is replaced by a fresh GUID string when a new
         * result is stored.
         */
        String cacheId;

        SimpleDateFormat dateFormatIn;

        SimpleDateFormat dateFormatOut;

        NumberFormat numberFormatOut;

        TagAggregationRecordFilter filter;

        /**
         * Lease for stored results in minutes, kept as text and parsed in handleOnsContentBinding.
         */
        String cachingTime;

        boolean flushProxy;

        BasicTagTarget target;

        /**
         * Short form that requires a consolidation rule.
         */
        public void init() throws ParseException {
            init(true);
        }

        /**
         * @param requiresRule determine, where consolidation-rule will be required or not. value 'false' can be used
         *            only for consolidation, not according to existing consolidationRule.
         * @throws ParseException cant parse date
         */
        public void init(boolean requiresRule) throws ParseException {

            taggingConfigurationProject = processValue(getElement().getAttribute("configuration-project"));
            String consolidationRule = processValue(getElement().getAttribute("consolidation-rule"));

            // taggingConfiguration must already be set: its storage project and aggregation rule
            // are read here.
            taggingStorageProject = taggingConfiguration.getTagStorageProject();
            rule = ((TaggingConfigurationImpl) taggingConfiguration).getAggregationRule(consolidationRule);

            // Reports the error and throws, so callers end in their IllegalArgumentException
            // handler with no result.
            if (requiresRule && rule == null) {
                addMissingParameterError("no consolidation-rule specified or unknown rule");
                throw new IllegalArgumentException("missing rule");
            }

            assignmentTime = processValue(getElement().getAttribute("assignmenttime"));
            qualifyingValues = processValue(getElement().getAttribute("qualifyingValues"));
            aggregatePeriods = BasicStringTool.isPositive(processValue(getElement().getAttribute("aggregate-periods")));
            // scaling-range defaults to "1..10", which getScaler turns into a logarithmic scale
            // from 1 to 10.
            scalingRange = processValue(getElement().getAttribute("scaling-range"), "1..10").trim();
            String scalingTypeName = processValue(getElement().getAttribute("scaling-type"),
                    ScaleType.ASSIGNMENTS.name());
            // Hyphens become underscores before EnumHelper maps the name. A name it cannot map
            // falls back to ASSIGNMENTS.
            scalingTypeName = scalingTypeName.replace("-", "_");
            scalingType = EnumHelper.valueOf(ScaleType.class, scalingTypeName, ScaleType.ASSIGNMENTS);

            sortedby = processValue(getElement().getAttribute("sortedby"));
            sortorder = processValue(getElement().getAttribute("sortorder"));
            maxhits = BasicStringTool.toInt(processValue(getElement().getAttribute("maxhits")), -1);
            cachingTime = processValue(getElement().getAttribute("cachingtime"));
            flushProxy = BasicStringTool.isPositive(processValue(getElement().getAttribute("flush-proxy")));

            String dateformatIn = processValue(getElement().getAttribute("dateformat-in"), "yyyy-MM-dd HH:mm:ss");
            String dateformatOut = processValue(getElement().getAttribute("dateformat-out"), "yyyy-MM-dd HH:mm:ss");
            // number-out defaults to two decimals. English symbols fix the decimal separator to
            // '.', so 2.5 formats as "2.50".
            String numberformatOut = processValue(getElement().getAttribute("number-out"), "0.00;-0.00");

            cacheIdAttribute = processValue(getElement().getAttribute("cache-id-attribute"));
            cacheId = processValue(getElement().getAttribute("cache-id"));

            dateFormatIn = new SimpleDateFormat(dateformatIn);
            dateFormatOut = new SimpleDateFormat(dateformatOut);
            numberFormatOut = new DecimalFormat(numberformatOut, new DecimalFormatSymbols(Locale.ENGLISH));

            Element targetElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "target");

            if (targetElement != null) {
                target = createTagTargetNoError(targetElement);
            }

            filter = new TagAggregationRecordFilter();

            // "*" sets no time restriction, and empty text restricts to the current instant. A
            // single value may start with "gt ", "ge ", "lt " or "le " in any case; the prefix
            // selects an operator code for setTimeOp. Example: "ge <date>" gives code 8, with the
            // text after the prefix parsed. A bare value sets a one-instant range. "from..to" sets
            // a range, and three or more parts throw IllegalArgumentException.
            if (!"*".equals(assignmentTime)) {
                if (BasicStringTool.isEmptyString(assignmentTime)) {
                    long currentTime = System.currentTimeMillis();
                    filter.setTime(currentTime, currentTime);
                    assignmentTime = dateFormatOut.format(new Date(currentTime));
                } else {
                    String[] assignmentTimeParts = assignmentTime.split("\\.\\.");
                    if (assignmentTimeParts.length == 1) {
                        String time = BasicStringTool.toLowerCase(assignmentTimeParts[0]);
                        int op = -1;
                        if (time.startsWith("gt ")) {
                            op = 5;
                        } else if (time.startsWith("ge ")) {
                            op = 8;
                        } else if (time.startsWith("lt ")) {
                            op = 6;
                        } else if (time.startsWith("le ")) {
                            op = 9;
                        }
                        if (op != -1) {
                            time = time.substring(3);
                        }
                        Date from = dateFormatIn.parse(time);
                        if (op != -1) {
                            filter.setTimeOp(op, from.getTime());
                        } else {
                            filter.setTime(from.getTime(), from.getTime());
                        }
                    } else if (assignmentTimeParts.length == 2) {
                        Date from = dateFormatIn.parse(assignmentTimeParts[0]);
                        Date to = dateFormatIn.parse(assignmentTimeParts[1]);

                        /*
                         * if the input format has no milliseconds, include the whole last second of 'to'
                         */
                        if (dateformatIn.indexOf('S') == -1) {
                            // Example: with the default pattern "yyyy-MM-dd HH:mm:ss", a to-value
                            // at 12:00:00 becomes 12:00:00.999, so assignments within that second
                            // are included.
                            Calendar toCal = Calendar.getInstance();
                            toCal.setTime(to);
                            toCal.set(Calendar.MILLISECOND, 999);
                            to = toCal.getTime();
                        }
                        filter.setTime(from.getTime(), to.getTime());
                    } else {
                        throw new IllegalArgumentException();
                    }
                }
            }
            if (target != null) {
                filter.setTagTarget(target.toTagTarget());
            }

            // Without a rule, sorting assumes tag aggregation. With a rule, a TARGET aggregation
            // type selects target sorting.
            SortInfo sortInfo = getSortInfo(sortedby, sortorder, (rule == null) ? false : rule.getAggregationType() == AggregationType.TARGET);
            filter.setSortInfo(sortInfo);
            filter.setQualifyingValues(qualifyingValues);
            filter.setConfiguration(taggingConfiguration.getName());
            if (rule != null) {
                filter.setConsolidationRule(rule.getName());
            }

        }

    }

    /**
     * Turns sortedby text into a SortInfo. Spaces are removed and the text is split on ';' or ','.
     * Each known token sets a field, and later tokens win for sortedBy. The default is ASSIGNMENTS
     * for target consolidation and TAG otherwise, and "tag" is ignored for target consolidation.
     * Example: "qualifying-value, assignment-weight-sum" sets sortedByQualifier and
     * ASSIGNMENT_WEIGHT_SUM. Order is ascending unless sortorder is "desc" or "descending".
     */
    protected TagAggregationRecordFilter.SortInfo getSortInfo(String sortedby, String sortorder,
            boolean consolidateTarget) {
        SortInfo result = new SortInfo();
        result.sortedBy = (consolidateTarget) ? SortedBy.ASSIGNMENTS : SortedBy.TAG;
        sortedby = StringUtils.defaultIfEmpty(sortedby, "tag");
        sortedby = sortedby.replace(" ", "");
        for (String sort : sortedby.split("\\;|\\,")) {
            if ("qualifying-value".equals(sort)) {
                result.sortedByQualifier = true;
            } else if (!consolidateTarget && "tag".equals(sort)) {
                result.sortedBy = SortedBy.TAG;
            } else if ("assignments".equals(sort)) {
                result.sortedBy = SortedBy.ASSIGNMENTS;
            } else if ("assignment-weight-sum".equals(sort)) {
                result.sortedBy = SortedBy.ASSIGNMENT_WEIGHT_SUM;
            } else if ("assignment-weight-avg".equals(sort)) {
                result.sortedBy = SortedBy.ASSIGNMENT_WEIGHT_AVG;
            }
        }
        result.ascending = true;
        if ("desc".equals(sortorder) || "descending".equals(sortorder)) {
            result.ascending = false;
        }
        return result;
    }

    /**
     * Reads consolidated data stored for a rule. It uses cached XML when cache-id names it;
     * otherwise it reads the stored aggregations matching the filter, with one period element
     * each, and their records. With aggregate-periods, records with the same target (or tag) and
     * qualifying value are merged across periods into the first record found. A missing rule,
     * unparsable times or no aggregations end with null.
     */
    protected Element handleGetConsolidatedData(XmlDynaMentProcessingContext context) {
        Element result = null;
        try {
            if (initTaggingService(getCurrentProjectId(context), true)) {
                ConsolidatedDataInfo info = new ConsolidatedDataInfo();
                info.init();

                Document document = getDocument();

                if (!BasicStringTool.isEmptyString(info.cacheId)) {
                    result = handleCacheId(document, info, getSession());
                }
                if (result == null) { // cache entry not found
                    // flush-proxy first clears the parameter-handler cache entries for this
                    // configuration and rule.
                    if (info.flushProxy) {
                        ParameterHandlerCacheService parameterHandlerCacheService = Startup
                                .getDiscoverSingleton().get(
                                        ParameterHandlerCacheService.class);
                        parameterHandlerCacheService.flushTagging(taggingConfiguration.getConfigProject(),
                                taggingConfiguration.getName(), info.rule.getName());
                    }

                    // An empty aggregation list is treated as a failure. The thrown
                    // IllegalArgumentException is caught below, and the result stays null.
                    List<TagAggregation> aggregations = taggingService.readAggregations(info.taggingStorageProject,
                            info.filter);
                    if (aggregations.isEmpty()) {
                        throw new IllegalArgumentException();
                    }

                    Element periods = document.createElement("periods");
                    long periodStart = Long.MAX_VALUE;
                    long periodEnd = 0;
                    long maxValue = 0;
                    Map<String, TagAggregationRecord> periodAggregationMap = new HashMap<String, TagAggregationRecord>();
                    List<TagAggregationRecord> resultRecords = new ArrayList<TagAggregationRecord>();
                    for (TagAggregation aggregation : aggregations) {
                        periodStart = Math.min(periodStart, aggregation.getStartTime());
                        periodEnd = Math.max(periodEnd, aggregation.getEndTime());

                        // The aggregation's time step is the ordinal of a TimeUnit, whose
                        // lowercased name becomes the period type.
                        TimeUnit timeUnit = TimeUnit.fromOrdinal(aggregation.getTimeStep());
                        Element period = document.createElement("period");
                        period.appendChild(DOMHelper.createElementWithTextNode(document, "type",
                                BasicStringTool.toLowerCase(timeUnit.name())));
                        period.appendChild(DOMHelper.createElementWithTextNode(document, "start",
                                info.dateFormatOut.format(new Date(aggregation.getStartTime()))));
                        period.appendChild(DOMHelper.createElementWithTextNode(document, "end",
                                info.dateFormatOut.format(new Date(aggregation.getEndTime()))));
                        periods.appendChild(period);

                        // The shared filter is narrowed to the current aggregation before its
                        // records are read, and it keeps the last aggregation afterwards.
                        info.filter.setAggregation(aggregation);
                        List<TagAggregationRecord> aggregationRecords = taggingService.readAggregationRecords(
                                info.taggingStorageProject, info.filter);

                        for (TagAggregationRecord record : aggregationRecords) {
                            if (info.aggregatePeriods) {
                                String key;
                                if (record.getTagTarget() != null) {
                                    key = BAO.TagTarget().toString(record.getTagTarget()) + '-'
                                            + record.getQualifyingValue();
                                } else {
                                    key = record.getTag().getName() + '-' + record.getQualifyingValue();
                                }

                                // Example: tag x with qualifier q, counted 2, 3 and 4 in three
                                // periods, gives one row with count 9 and maxValue 9. The first
                                // record is changed in place. Only counts are summed: the weight
                                // sum and average stay those of the first record. The key joins
                                // the target string or tag name with the qualifying value using
                                // '-'.
                                TagAggregationRecord master = periodAggregationMap.get(key);
                                if (master == null) {
                                    periodAggregationMap.put(key, record);
                                    resultRecords.add(record);
                                    maxValue = Math.max(record.getAssignmentCount(), maxValue);
                                } else {
                                    master.setAssignmentCount(record.getAssignmentCount()
                                            + master.getAssignmentCount());
                                     maxValue = Math.max(master.getAssignmentCount(), maxValue);
                                }
                            } else {
                                maxValue = Math.max(record.getAssignmentCount(), maxValue);
                                resultRecords.add(record);
                            }
                        }
                    }

                    // Rule-based output carries no filter summary and is marked with type "rule".
                    Element consolidation = toXml(document, info.rule, info.taggingConfigurationProject,
                            taggingConfiguration.getName(), "consolidation", null, null);
                    consolidation.setAttribute("type", "rule");

                    result = createAggreagtionOutput(document, info, resultRecords, periodStart, periodEnd, maxValue,
                            periods, consolidation);

                    if (!BasicStringTool.isEmptyString(info.cacheIdAttribute)) {
                        info.cacheId = new GUID().toString();
                        bindXmlInONS(getSession(), result, info);
                    }
                }
            }
        } catch (ParseException ex) {
            logLogger.trace("", ex);
        } catch (IllegalArgumentException ex) {
            logLogger.trace("", ex);
        }

        return result;
    }

    /**
     * Stores the pretty-printed result as text content in the configuration project, using the
     * session locale. The name is "rdeTaggingXml", then the cache id, then ".xml". The content is
     * then bound in the ObjectNamingService.
     */
    private void bindXmlInONS(Session session, Element resultData, ConsolidatedDataInfo info) {
        String contentName = "rdeTaggingXml" + info.cacheId + ".xml";
        ContentData contentData = BAO.TextContentData().newTextContentData(DOMHelper.prettyPrint(resultData));
        BAO.ContentData().setLocale(contentData, session.getLocale());

        StandardContent content = BAO.StandardContent().newStandardContent((short) 0, contentName, "",
                info.taggingConfigurationProject);
        BAO.StandardContent().add(content, contentData);
        handleOnsContentBinding(content, info);
    }

    /**
     * cachingtime is read as minutes and turned into a lease in milliseconds: "5" gives 300000.
     * Missing or non-numeric text leaves -1, which is passed as the lease unchanged. The key is
     * built with the same structured-key call that handleCacheId uses for lookups.
     */
    private void handleOnsContentBinding(StandardContent content, ConsolidatedDataInfo info) {
        long cachingTime = -1;
        try {
            cachingTime = Long.parseLong(info.cachingTime);
        } catch (NumberFormatException ex) {
            logLogger.trace("", ex);
        } catch (NullPointerException ex2) {
            logLogger.trace("", ex2);
        }

        // caching time is given in minutes
        long leasingTime = (cachingTime != -1) ? cachingTime * 60 * 1000 : cachingTime;

        String key = ObjectNamingKeyUtils.getContentStructuredKey("xmaps.content",
                content.getName(), info.taggingConfigurationProject);
        ObjectNamingService.getInstance().bind(key, content, leasingTime,
                CacheConstants.CreationPenalty.IMPOSSIBLE, CacheConstants.CacheScope.TIMEOUT);
    }

    /**
     * Selects which record value drives the scale column: assignment count, weight sum or weight
     * average. It is named by the scaling-type attribute.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private enum ScaleType {
        ASSIGNMENTS, ASSIGNMENT_WEIGHT_SUM, ASSIGNMENT_WEIGHT_AVG
    }

    /**
     * Maps a record's scale base to the value written in its scale element.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private interface Scaler {
        double scale(double value);
    }

    /**
     * Exponential interpolation between scaleFirst at 0 and scaleLast at maxValue: scale(v) =
     * first * exp(v * (ln last - ln first) / max). Example: range 1..10 with maxValue 100 maps 0
     * to 1, 50 to about 3.16, and 100 to 10. Values above maxValue go beyond scaleLast.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class LogScaler implements Scaler {
        private final double scaleFirst;

        private final double scaleLast;

        private final long maxValue;

        public LogScaler(double scaleFirst, double scaleLast, long maxValue) {
            this.scaleFirst = scaleFirst;
            this.scaleLast = scaleLast;
            this.maxValue = maxValue;
        }

        @Override
        public double scale(double value) {
            double result = scaleFirst * Math.exp(value * (Math.log(scaleLast) - Math.log(scaleFirst)) / maxValue);
            return result;
        }
    }

    /**
     * Step function over thresholds checked in the given order. The first threshold a value lies
     * strictly below selects that scale, and values at or past every threshold get the last scale.
     * Example: "10,2.5; 100,2.8; 500,3" maps 5 to 2.5, 10 to 2.8, and 600 to 3.
     */
    @RevisionInfo(revision = "$Revision: 68914 $", name = "$Name: 16.0.0.687_201612052302 $")
    private static class UserDefinedScaler implements Scaler {
        private final double[] ranges;

        private final double[] scales;

        public UserDefinedScaler(double[] ranges, double[] scales) {
            this.ranges = ranges;
            this.scales = scales;
        }

        @Override
        public double scale(double value) {
            double result = scales[scales.length - 1];
            for (int i = 0; i < ranges.length; i++) {
                if (value < ranges[i]) {
                    result = scales[i];
                    break;
                }
            }
            return result;
        }
    }

    /**
     * A range containing ".." gives a LogScaler. "2..20" gives 2 and 20, while "5.." splits into
     * one part and keeps 1 and 10. A non-positive first value, or a last value below the first, is
     * rejected. Otherwise the text is split on ';' into trimmed "threshold,scale" pairs; a pair
     * without a comma or with a bad number reports an error. Every failure returns null.
     */
    private Scaler getScaler(String scalingRange, long maxValue) {
        Scaler result;
        if (scalingRange.contains("..")) {
            double scaleFirst = 1.0;
            double scaleLast = 10.0;

            String[] scaleParts = scalingRange.split("\\.\\.");
            if (scaleParts.length > 1) {
                scaleFirst = BasicStringTool.toDouble(scaleParts[0], 1.0);
                scaleLast = BasicStringTool.toDouble(scaleParts[1], 10.0);
            }
            if (scaleFirst <= 0.0 || scaleLast < scaleFirst) {
                addWrongParameterError("invalid scaling range for logarithmic scale");
                return null;
            }
            result = new LogScaler(scaleFirst, scaleLast, maxValue);
        } else {
            String[] scaleParts = scalingRange.split("\\;");
            double[] ranges = new double[scaleParts.length];
            double[] scales = new double[scaleParts.length];
            for (int i = 0; i < scaleParts.length; i++) {
                String part = scaleParts[i];
                int sepPos = part.indexOf(',');
                if (sepPos == -1) {
                    addWrongParameterError("invalid scaling range - syntax: \"scaleFrom1,scaleTo1; scaleFrom2,scaleTo2; ...\" example: \"10,2.5; 100,2.8; 500,3\"");
                    return null;
                }
                try {
                    String rangePart = part.substring(0, sepPos).trim();
                    ranges[i] = Double.parseDouble(rangePart);
                    String scalePart = part.substring(sepPos + 1).trim();
                    scales[i] = Double.parseDouble(scalePart);
                } catch (NumberFormatException ex) {
                    logLogger.error("AbstractTaggingProcessor - invalid number format in scaling range '{}'", ex, part);
                    addWrongParameterError("invalid number format in scaling range - syntax: \"scaleFrom1,scaleTo1; scaleFrom2,scaleTo2; ...\" example: \"10,2.5; 100,2.8; 500,3\"");
                    return null;
                }
            }
            result = new UserDefinedScaler(ranges, scales);
        }
        return result;
    }

    /**
     * Builds consolidated-data from the consolidation description, the periods and report-data.
     * Report-data echoes the request parameters and holds one row per record: tag name and/or
     * target, qualifying value, count, weight sum, formatted weight average and scaled value. For
     * weight-based scaling the scaler's maximum becomes the ceiling of the largest weight sum or
     * average; otherwise the count maximum passed in is used. A null scaler gives a null result.
     */
    private Element createAggreagtionOutput(Document document, ConsolidatedDataInfo info,
            List<TagAggregationRecord> resultRecords, long periodStart, long periodEnd, long maxValue,
            Element periods, Element consolidation) {
        if (info.scalingType != ScaleType.ASSIGNMENTS) {
            double maxBase = 0;
            for (TagAggregationRecord record : resultRecords) {
                maxBase = Math.max(maxBase, (info.scalingType == ScaleType.ASSIGNMENT_WEIGHT_SUM)
                        ? record.getAssignmentWeightSum() : record.getAssignmentWeightAverage());
            }
            maxValue = (long) Math.ceil(maxBase);
        }
        Scaler scaler = getScaler(info.scalingRange, maxValue);
        if (scaler == null) {
            addWrongParameterError("can not set up scaling");
            return null;
        }

        Element result = document.createElement("consolidated-data");
        result.appendChild(consolidation);
        Element reportData = document.createElement("report-data");
        result.appendChild(periods);
        result.appendChild(reportData);

        reportData.setAttribute("storage-project", info.taggingStorageProject);
        reportData.setAttribute("assignmenttime", info.assignmentTime);
        reportData.setAttribute("qualifying-values", info.qualifyingValues);
        reportData.setAttribute("aggregate-periods", Boolean.toString(info.aggregatePeriods));
        reportData.setAttribute("scaling-range", info.scalingRange);
        reportData.setAttribute("sortedby", info.sortedby);
        reportData.setAttribute("sortorder", info.sortorder);
        reportData.setAttribute("maxhits", Integer.toString(info.maxhits));
        reportData.setAttribute("period-start", info.dateFormatOut.format(new Date(periodStart)));
        reportData.setAttribute("period-end", info.dateFormatOut.format(new Date(periodEnd)));
        // rows holds the full record count even when maxhits cuts the output. Example: 5 records
        // with maxhits 2 give two row elements and rows="5".
        reportData.setAttribute("rows", Integer.toString(resultRecords.size()));
        int maxhits = info.maxhits;
        Element rows = document.createElement("rows");
        reportData.appendChild(rows);
        for (TagAggregationRecord record : resultRecords) {
            if (maxhits != -1) {
                // maxhits -1 means no limit. Otherwise the method returns early, with the rows
                // written so far, once the allowance is used up.
                if (maxhits <= 0) {
                    return result;
                }
                maxhits--;
            }

            Element row = document.createElement("row");
            rows.appendChild(row);
            if (record.getTag() != null) {
                Element tag = document.createElement("tag-name");
                row.appendChild(tag);
                tag.appendChild(document.createTextNode(record.getTag().getName()));
            }

            if (record.getTagTarget() != null) {
                // Database null markers in the record's target are replaced by Java nulls, in
                // place, before conversion.
                BAO.TagTarget().replaceDBNullWithNullValues(record.getTagTarget());
                BasicTagTarget basicTarget = BasicTagTarget.fromTagTarget(record.getTagTarget());
                row.appendChild(toXml(document, basicTarget, "target", info.dateFormatOut));
            }
            Element qualifier = document.createElement("qualifying-value");
            row.appendChild(qualifier);
            qualifier.appendChild(document.createTextNode(record.getQualifyingValue()));

            long count = record.getAssignmentCount();
            Element assignments = document.createElement("assignments");
            row.appendChild(assignments);
            assignments.appendChild(document.createTextNode(Long.toString(count)));

            long weight = record.getAssignmentWeightSum();
            Element assignmentsWeight = document.createElement("assignments-weight-sum");
            row.appendChild(assignmentsWeight);
            assignmentsWeight.appendChild(document.createTextNode(Long.toString(weight)));

            double average = record.getAssignmentWeightAverage();
            Element assignmentsAverage = document.createElement("assignments-weight-average");
            row.appendChild(assignmentsAverage);
            assignmentsAverage.appendChild(document.createTextNode(info.numberFormatOut.format(average)));

            double scaleBase;
            switch (info.scalingType) {
            case ASSIGNMENT_WEIGHT_AVG:
                scaleBase = average;
                break;
            case ASSIGNMENT_WEIGHT_SUM:
                scaleBase = weight;
                break;
            case ASSIGNMENTS:
            default:
                scaleBase = count;
                break;
            }
            double scaledCount = scaler.scale(scaleBase);
            Element scale = document.createElement("scale");
            row.appendChild(scale);
            scale.appendChild(document.createTextNode(info.numberFormatOut.format(scaledCount)));
        }
        return result;
    }

    /**
     * Pages through tag definitions of the storage-project attribute, optionally filtered by
     * tag-filter. chunk and chunksize must be positive and are set on the filter. A tag-filter
     * whose parsing returns null makes the method return null. metainfo chooses between name-only
     * and full tag elements. The default empty item-tag lets toXml use "tag-name" or "tag".
     */
    public Element handleGetTagDefinitions() {
        Element result = null;
        // Read straight from the attribute with processValue, without a parameter default.
        String project = processValue(getElement().getAttribute(TagParameter.STORAGEPROJECT.getParamName()));
        String metainfo = processStringValue(TagParameter.TAG_DEF_METAINFO);
        int chunk = NumberUtils.toInt(processStringValue(TagParameter.CHUNK));
        int chunksize = NumberUtils.toInt(processStringValue(TagParameter.CHUNKSIZE));
        SimpleDateFormat dateformatOut = processDateFormatValue(TagParameter.DATE_FORMAT_OUT);
        String itemTag = processStringValue(TagParameter.ITEM_TAG, "");

        if (BasicStringTool.isEmptyString(project)) {
            addProjectNotFoundError("Project not found or project parameter is missing.");
        }
        if (!TagParameter.TAG_DEF_METAINFO.isLegalValue(metainfo)) {
            addWrongParameterError("Incorrect parameter value: metainfo.");
        }
        if (chunk <= 0) {
            addWrongParameterError("Incorrect parameter value: chunk.");
        }
        if (chunksize <= 0) {
            addWrongParameterError("Incorrect parameter value: chunksize.");
        }
        if (dateformatOut == null) {
            addWrongParameterError("Incorrect parameter value: dateformat-out.");
        }
        Element filterElement = DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "tag-filter");

        if (!hasErrors) {
            Document document = getDocument();
            result = document.createElement("tags");
            taggingService = TaggingServiceFactory.getTaggingService();
            TagFilter filter;
            if (filterElement != null) {
                filter = processFilterElement(getElement(), "tag-filter");
            } else {
                filter = new TagFilter();
            }
            if (filter == null) {
                return null;
            }
            filter.setChunk(chunk);
            filter.setChunkSize(chunksize);

            Collection<Tag> tags = taggingService.readTags(project, filter, null);
            if (!hasErrors && tags != null) {
                for (Tag tag : tags) {
                    result.appendChild(toXml(document, tag, itemTag, dateformatOut, metainfo));
                }
            }
        }
        return result;
    }

    /**
     * Suggests up to maxtags tags for the text of the tag-name child, using the given rubrics,
     * suggestion type, suggestion list variant and list-only flag. The name is lowercased first
     * when the configuration asks for it. When item-tag equals the NO_TAG or EMPTY value, each
     * suggestion's data elements are appended directly to the tags element, so several suggestions
     * sit side by side without wrappers.
     */
    protected Element handleSuggestTags(XmlDynaMentProcessingContext context) {
        Element result = null;
        initTaggingService(getCurrentProjectId(context), true);
        int maxTags = processIntValue(TagParameter.MAX_TAGS);
        String type = processStringValue(TagParameter.SUGGEST_TAG_TYPE);
        String name = processValue(DOMHelper.getTextValuesFromElement(DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "tag-name"), true));

        if (taggingConfiguration != null && taggingConfiguration.isTaggingNameTolowerCase()) {
            name = BasicStringTool.toLowerCase(name);
        }

        String itemTag = processStringValue(TagParameter.ITEM_TAG);
        String suggestionListVariant = processStringValue(TagParameter.SUGGESTION_LIST_VARIANT, null);
        boolean suggestionListOnly = processBooleanValue(TagParameter.SUGGESTION_LIST_ONLY);
        List<Element> rubricsElementList = DOMHelper.getChildElementsByNamespaceName(
                DOMHelper.getChildElementByNamespaceName(getElement(), NS_RDE_RD, "rubrics"), NS_RDE_RD, "rubric");
        Set<String> rubrics = new HashSet<String>();
        for (Element el : rubricsElementList) {
            rubrics.add(DOMHelper.getTextValueFromElement(el));
        }

        if (maxTags <= 0) {
            addWrongParameterError("Invalid maxtags parameter");
        }
        if (!TagParameter.SUGGEST_TAG_TYPE.isLegalValue(type)) {
            addWrongParameterError("Invalid type parameter.");
        }
        if (BasicStringTool.isEmptyString(name)) {
            addMissingParameterError("Tag name is missing.");
        }

        if (!hasErrors) {
            Document document = getDocument();
            result = document.createElement("tags");

            SuggestionType suggestionType = SuggestionType.getSuggestionType(type);
            List<Tag> suggestedTags = taggingService.suggestTags(taggingConfiguration, name, rubrics, suggestionType, maxTags,
                    suggestionListVariant, suggestionListOnly);

            SimpleDateFormat dateFormat = processDateFormatValue(TagParameter.DATE_FORMAT_OUT);

            for (Tag tag : suggestedTags) {
                if(itemTag.equals(TagParameterValue.NO_TAG.getParamValue())
                        || itemTag.equals(TagParameterValue.EMPTY.getParamValue())){
                    toXml(document, result, tag, dateFormat);
                } else {
                    result.appendChild(toXml(document, tag, itemTag, dateFormat, null));
                }
            }
        }
        return result;
    }

    /**
     * Renames a tag in the storage project, taking the names from the namespaced old-name and
     * new-name children and passing allow-merge through. A false result from the service is
     * reported as a refused merge.
     */
    protected void handleRenameTag() {
        String project = processStringValue(TagParameter.STORAGEPROJECT);
        boolean allowMerge = processBooleanValue(TagParameter.ALLOW_MERGE);

        if (BasicStringTool.isEmptyString(project)) {
            addProjectNotFoundError("Project not found or project parameter is missing.");
        }
        if (!hasErrors) {
            taggingService = TaggingServiceFactory.getTaggingService();
            String nameOld = getTextFromElementNamespace(getElement(), NS_RDE_RD, TagParameter.OLD_NAME.getParamName());
            String nameNew = getTextFromElementNamespace(getElement(), NS_RDE_RD, TagParameter.NEW_NAME.getParamName());

            if (!taggingService.renameTag(project, nameOld, nameNew, allowMerge)) {
                addMergeError("Cannot merge tags. Merging is not allowed.");
            }
        }
    }

    public boolean getHasErrors() {
        return hasErrors;
    }

    /**
     * The only writer of the hasErrors gate in this class.
     */
    public void setHasErrors(boolean hasErrors) {
        this.hasErrors = hasErrors;
    }

    /**
     * Reads an attribute of element, processes it, and falls back to defaultValue when the
     * processed text is empty.
     */
    public String processStringValue(Element element, TagParameter param, String defaultValue) {
        String valString = processValue(element.getAttribute(param.getParamName()), defaultValue);
        return valString;
    }

    /**
     * Reads the text of the child found by getTagByName under the parameter's name, not an
     * attribute. It gives defaultValue when there is no such child or the processed text is empty.
     */
    public String processStringElementValue(Element element, TagParameter param, String defaultValue) {
        Element tag = DOMHelper.getTagByName(element, param.getParamName());
        String valString = defaultValue;
        if (tag != null) {
            valString = processValue(DOMHelper.getTextValueFromElement(tag), defaultValue);
        }

        return valString;
    }

    public String processStringElementValue(Element element, TagParameter param) {
        String ret = processStringElementValue(element, param, param.getDefaultValueAsString());
        return ret;
    }

    /**
     * Reads an attribute of the request element, with the parameter's own default.
     */
    public String processStringValue(TagParameter param) {
        String ret = processStringValue(getElement(), param, param.getDefaultValueAsString());
        return ret;
    }

    public String processStringValue(TagParameter param, String defaultValue) {
        String valString = processStringValue(getElement(), param, defaultValue);
        return valString;
    }

    public String processStringValue(Element element, TagParameter param) {
        String valString = processStringValue(element, param, param.getDefaultValueAsString());
        return valString;
    }

    /**
     * Non-numeric text gives 0 through NumberUtils.toInt. handleSuggestTags rejects that as a
     * maxtags value that is not positive.
     */
    public Integer processIntValue(TagParameter param) {
        String valString = processValue(getElement().getAttribute(param.getParamName()), param.getDefaultValueAsString());
        return NumberUtils.toInt(valString);
    }

    /**
     * Boolean.parseBoolean counts only "true", in any case, as true; any other text, including
     * "yes", is false.
     */
    public boolean processBooleanValue(TagParameter param) {
        String valString = processValue(getElement().getAttribute(param.getParamName()), param.getDefaultValueAsString());
        return Boolean.parseBoolean(valString);
    }

    public SimpleDateFormat processDateFormatValue(TagParameter param) {
        SimpleDateFormat format = processDateFormatValue(getElement(), param);
        return format;
    }

    /**
     * The pattern comes from the attribute or the parameter default. An invalid pattern is logged
     * and gives null, which callers report as a wrong or missing format.
     */
    public SimpleDateFormat processDateFormatValue(Element element, TagParameter param) {
        String def = param.getDefaultValueAsString();
        String valString = processValue(element.getAttribute(param.getParamName()), def);
        SimpleDateFormat dateFormat;
        try {
            dateFormat = new SimpleDateFormat(valString);
        } catch (IllegalArgumentException e) {
            logLogger.error("Given date format is invalid", e);
            dateFormat = null;
        }
        return dateFormat;
    }

    /**
     * Returns null for a null format or unparsable text. Parse errors are only logged.
     */
    public Date processDateValue(SimpleDateFormat format, String dateString) {
        Date date = null;
        try {
            if (format != null) {
                date = format.parse(dateString);
            }
        } catch (ParseException e) {
            logLogger.info("", e);
            date = null;
        }

        return date;
    }

    /**
     * Builds a TagFilter from the child elements of a filter element. Types that have child filter
     * elements add the processed text of each child as a value. Other known types need an op
     * attribute; a missing op reports an error and returns null. Whitelist and blacklist children
     * set a list filter from another tagging configuration. Children with other names are ignored.
     */
    protected TagFilter processFilterElement(Element filterElement) {
        TagFilter filter = null;
        if (filterElement != null) {

            filter = new TagFilter();
            for (Node child : DOMHelper.getList(filterElement.getChildNodes())) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element childElement = (Element) child;
                    String nodeName = child.getNodeName();
                    TagFilterType type = TagFilterType.get(nodeName);
                    if (type != null && type.hasChildFilterElements()) {
                        List<Element> filterChildElements;
                        if (type.isUseNamespace()) {
                            filterChildElements = DOMHelper.getChildElementsByNamespaceName(childElement,
                                    NS_RDE_RD, type.getElementName());
                        } else {
                            filterChildElements = DOMHelper.getChildElementsByName(childElement,
                                    type.getElementName());
                        }

                        for (Element childFilterElement : filterChildElements) {
                            // Each value is processed with an empty default, so an empty child
                            // adds an empty value.
                            String value = processValue(DOMHelper.getTextValuesFromElement(childFilterElement, true),
                                    "");
                            filter.addFilterElement(type, value);
                        }

                    } else {
                        // determine match
                        boolean matchDefault = false;
                        ListType listType = null;

                        // check filter operations
                        if (type != null) {
                            String opString = processStringValue(childElement, TagParameter.OP);
                            if (BasicStringTool.isEmptyString(opString)) {
                                addWrongParameterError("rde-rd:filter parameter 'op' is empty or missing");
                                return null;
                            }
                            // An op that names no TagFilterOperator gives null, and that null is
                            // stored with the condition.
                            TagFilterOperator op = EnumHelper.valueOf(TagFilterOperator.class,
                                    opString, null);
                            // get value
                            String value = DOMHelper.getTextValuesFromElement(childElement, false);
                            switch (type) {
                            case LASTCHANGE:

                                // LASTCHANGE uses the dateformat-in attribute of its own element,
                                // and the date is stored in milliseconds.
                                SimpleDateFormat inFormat = processDateFormatValue(childElement,
                                        TagParameter.DATE_FORMAT_IN);
                                Date date = processDateValue(inFormat, value);
                                if (inFormat == null || date == null) {
                                    addWrongParameterError("dateformat-in is not correct:");
                                    return null;
                                }
                                filter.addFilter(TagFilterType.LASTCHANGE, op, date.getTime());
                                break;
                            case TYPE:
                                // TYPE maps "editorial" to 0 and every other value to 1.
                                int typeValue = 1;
                                if ("editorial".equals(value)) {
                                    typeValue = 0;
                                }
                                filter.addFilter(TagFilterType.TYPE, op, typeValue);
                                break;
                            default:
                                filter.addFilter(type, op, value);
                                break;
                            }
                        } else if (TagParameter.WHITELIST.getParamName().equalsIgnoreCase(nodeName)) {
                            // Whitelists default to match false and blacklists to match true.
                            matchDefault = false;
                            listType = ListType.WHITELIST;
                        } else if (TagParameter.BLACKLIST.getParamName().equalsIgnoreCase(nodeName)) {
                            matchDefault = true;
                            listType = ListType.BLACKLIST;
                        }

                        if (listType != null) {
                            String match = DOMHelper.getAttributeByName(child, "match");
                            String project = DOMHelper.getAttributeByName(child, "configuration-project");
                            String taggingConfigName = DOMHelper.getAttributeByName(child, "tagging-configuration");

                            TaggingConfigurationService configService = TaggingServiceFactory
                                    .getTaggingConfigurationService(project);
                            TaggingConfiguration taggingConfig = configService.getTaggingConfiguration(
                                    taggingConfigName, true);

                            if (taggingConfig == null) {
                                addTaggingConfigurationNotFoundError("tagging configuration not found, configProject="
                                        + project + ", configName=" + taggingConfigName);
                            }

                            String suggestionListVariant = DOMHelper.getAttributeByName(child,
                                    TagParameter.SUGGESTION_LIST_VARIANT.getParamName());
                            suggestionListVariant = processValue(suggestionListVariant, null);

                            // Only "true" or "false" in any case are kept. Anything else becomes
                            // the list's default: match="yes" on a blacklist becomes "true".
                            if (!match.equalsIgnoreCase(String.valueOf(true))
                                    && !match.equalsIgnoreCase(String.valueOf(false))) {
                                match = Boolean.toString(matchDefault);
                            }
                            if (BasicStringTool.isEmptyString(project)) {
                                addMissingParameterError("List filter project is missing.");
                            }
                            if (BasicStringTool.isEmptyString(taggingConfigName)) {
                                addMissingParameterError("List filter tagging-configuration is missing.");
                            }

                            // The list filter is set only while hasErrors is false after the
                            // project and configuration-name checks.
                            if (!hasErrors) {
                                filter.setListFilter(listType, taggingConfig, Boolean.parseBoolean(match),
                                        suggestionListVariant);
                            }
                        }
                    }
                }
            }
        }
        return filter;
    }

    /**
     * Returns null when the named namespaced child is absent.
     */
    protected TagFilter processFilterElement(Element parent, String filterElementName) {
        Element filterElement = DOMHelper.getChildElementByNamespaceName(parent, NS_RDE_RD, filterElementName);
        TagFilter filter = null;
        if (filterElement != null) {
            filter = processFilterElement(filterElement);
        }
        return filter;
    }

    /**
     * Replaces the tag's rubrics when a rubric set is given: null keeps them and an empty set
     * removes all. Each name is forced to exist as a COMMUNITY tag in the tag's project, with the
     * tag's author and an empty description, then linked. Example: rubrics {a, b} on a tag that
     * had rubric c leave a and b. Project and author are read before the clear.
     */
    public void setTagDefinitionForRubric(Tag tag, Set<String> rubrics) {
        if (rubrics != null) {
            String project = tag.getProject();
            String author = tag.getAuthor();
            tag.rubricsClear();

            if (!rubrics.isEmpty()) {
                for (String rubricName : rubrics) {
                    taggingService = TaggingServiceFactory.getTaggingService();
                    Tag rubricTag = taggingService.forceTag(project, rubricName, TagType.COMMUNITY, author, "",
                            new HashSet<String>());
                    tag.rubricsAdd(rubricTag);
                }
            }
        }
    }

    /**
     * Walks the subtree depth-first and runs processValue on every attribute of each descendant
     * and on every text node, replacing values in place. The name test is made on the parent, so
     * children of a node whose qualified name is "rde-rd:constraint" are left as written and not
     * descended into. The passed node's own attributes are not rewritten; readers such as
     * processStringValue process them on each read.
     */
    public void processAllInlineNotation(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // the content of constraint elements is left unprocessed
            if (!"rde-rd:constraint".equals(node.getNodeName())) {

                processAllInlineNotation(child);
                NamedNodeMap attributes = child.getAttributes();
                if (attributes != null && attributes.getLength() > 0) {
                    for (int i = 0; i < attributes.getLength(); i++) {
                        Node attributeNode = attributes.item(i);
                        String value = attributeNode.getNodeValue();
                        value = processValue(value);
                        attributeNode.setNodeValue(value);
                    }
                }
                if (DOMHelper.isTextNode(child)) {
                    String value = child.getNodeValue();
                    value = processValue(value);
                    child.setNodeValue(value);
                }
            }

            child = child.getNextSibling();
        }
    }

    /**
     * Applies the configuration's lowercase rule. Without a configuration the name is returned
     * unchanged.
     */
    private String getTagName(String name) {
        String tagName = name;
        if (taggingConfiguration != null && taggingConfiguration.isTaggingNameTolowerCase()) {
            tagName = BasicStringTool.toLowerCase(name);
        }
        return tagName;
    }

}
