package de.elvotec.xmaps.content;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.FilterImpl;
import de.elvotec.dbaccess.helper.query.filter.Variable;
import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.weblet.support.WebletSession;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.xmaps.content.group.ContentGroupConstants;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Criteria for the dialog1 xcontents.
 */
@RevisionInfo(revision="$Revision: 67663 $",name="$Name: 16.0.0.687_201612052302 $")
public final class ContentQueryImpl implements Serializable, ContentGroupConstants, ContentQuery {

    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
    private static final long serialVersionUID = 4012765187848097766L;

    /**
     * current project
     */
    private String projectName;

    /**
     * Index and value for all search criteria
     */
    private String type;
    private String name;
    private int status;
    private String description;
    private String creator;
    private String definition;
    private Date validFrom;
    private Date validTo;
    private String groupPath;
    private String leasing;
    private String attributePath;
    private String attributeValue;
    private String attributeLocale;
    private Date createFrom;
    private Date createTo;
    private Date lastUpdateTimeFrom;
    private Date lastUpdateTimeTo;

    /**
     * Dialog
     */
    private String dialogForm;
    private String webform_id;
    private String help_id;
    private String returnUrl;
    private boolean displayResult;
    private boolean smallTable;
    private boolean displayLRU;
    private boolean additionalAction;
    private boolean showProjectCondition;

    private String resultParamName;
    
    private boolean finalStatusVisible;

    /**
     * Seed content name
     */
    private String seedContentName;

    /**
     * determines direction
     */
    private boolean backwards;

    /**
     * Max size to return
     */
    private int maxSize;

    /**
     * Replication mode
     */
    private int replicationMode;

    /**
     * the current content comparator locale.
     */
    private Locale comparatorLocale;

    /**
     * can be set to <code>true</code> if there is at least one more group as requested
     */
    private boolean isMore;

    private boolean isBeginning;

    /**
     * Saved extent size, determined by forceExtentSize
     */
    private int extentSize;

    /**
     * Constructor of the <code>ContentQueryImpl</code> class.
     */
    public ContentQueryImpl(String aProjectName) {
        // The project name is set only when it is not empty, so an empty argument leaves it null.
        init();
        if (!BasicStringTool.isEmptyString(aProjectName)) {
            projectName = aProjectName;
        }
    }

    /**
     * Used only by clone, which fills all fields through assignMembers.
     */
    private ContentQueryImpl() {
    }

    /**
     * Set all variables of this object to their default values.
     */
    private void init() {
        type = null;
        name = null;
        status = 0;
        description = null;
        creator = null;
        definition = null;
        groupPath = null;
        leasing = null;
        attributePath = null;
        attributeValue = null;
        attributeLocale = null;
        validFrom = null;
        validTo = null;
        createFrom = null;
        createTo = null;

        lastUpdateTimeFrom = null;
        lastUpdateTimeTo = null;

        dialogForm = null;
        webform_id = null;
        help_id = null;
        returnUrl = null;

        //Booleans
        displayResult = true;
        smallTable = false;
        displayLRU = false;
        additionalAction = false;

        // Seed Content support
        seedContentName = null;
        backwards = false;
        // -1 stands for no size limit having been set; resetQuery restores the same value.
        maxSize = -1;
        replicationMode = 0;
        comparatorLocale = null;
        isMore = false;
        isBeginning = false;
        extentSize = 0;
        // Projectcondition off by default
        showProjectCondition = false;
        finalStatusVisible =  false;
    }


    /**
     * Copies only the search criteria and dialog settings. The project, seed and paging state,
     * result parameter name and flags such as showProjectCondition stay as they are on this
     * object.
     */
    public void setQueryParameter(ContentQueryImpl query) {
        this.type = query.getType();
        this.name = query.getName();
        this.description = query.getDescription();
        this.attributePath = query.getAttributePath();
        this.attributeValue = query.getAttributeValue();
        this.attributeLocale = query.getAttributeLocale();
        this.creator = query.getCreator();
        this.definition = query.getDefinition();
        this.groupPath = query.getGroupPath();
        this.leasing = query.getLeasing();
        this.validFrom = query.getAppearanceBegin();
        this.validTo = query.getAppearanceEnd();
        this.createFrom = query.getCreationBegin();
        this.createTo = query.getCreationEnd();
        this.lastUpdateTimeFrom = query.lastUpdateTimeFrom;
        this.lastUpdateTimeTo = query.lastUpdateTimeTo;
        this.status = query.getStatus();
        this.dialogForm = query.getDialogForm();
        this.webform_id = query.getWebFormId();
        this.help_id = query.getHelpId();
        this.returnUrl = query.getReturnUrl();
        this.displayResult = query.isDisplayResult();
        this.smallTable = query.isSmallTable();
        this.displayLRU = query.isDisplayLRU();
        this.additionalAction = query.isAdditionalAction();
    }

    /**
     * Copies the members from the parameter object. The both objects
     * can be differ or identical, nothing should be happened.
     *
     * @param sourceObject the source object to copy
     */
    public void assignMembers(ContentQueryImpl sourceObject) {
        this.projectName = sourceObject.projectName;
        this.type = sourceObject.type;
        this.name = sourceObject.name;
        this.status = sourceObject.status;
        this.description = sourceObject.description;
        this.creator = sourceObject.creator;
        this.definition = sourceObject.definition;
        this.attributePath = sourceObject.attributePath;
        this.attributeValue = sourceObject.attributeValue;
        this.attributeLocale = sourceObject.attributeLocale;
        this.validFrom = sourceObject.validFrom;
        this.validTo = sourceObject.validTo;
        this.groupPath = sourceObject.groupPath;
        this.leasing = sourceObject.leasing;
        this.createFrom = sourceObject.createFrom;
        this.createTo = sourceObject.createTo;
        this.lastUpdateTimeFrom = sourceObject.lastUpdateTimeFrom;
        this.lastUpdateTimeTo = sourceObject.lastUpdateTimeTo;

        this.dialogForm = sourceObject.dialogForm;
        this.webform_id = sourceObject.webform_id;
        this.help_id = sourceObject.help_id;
        this.returnUrl = sourceObject.returnUrl;
        this.displayResult = sourceObject.displayResult;
        this.smallTable = sourceObject.smallTable;
        this.displayLRU = sourceObject.displayLRU;
        this.additionalAction = sourceObject.additionalAction;

        // Seed Elements
        this.seedContentName = sourceObject.seedContentName;
        this.backwards = sourceObject.backwards;
        this.maxSize = sourceObject.maxSize;
        this.replicationMode = sourceObject.replicationMode;
        this.comparatorLocale = sourceObject.comparatorLocale;
        this.isMore = sourceObject.isMore;
        this.isBeginning = sourceObject.isBeginning;

        this.extentSize = sourceObject.extentSize;

        this.showProjectCondition = sourceObject.showProjectCondition;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder("{ FILTER");
        buffer.append(" project=").append(this.projectName);
        buffer.append(" status=").append(status);
        appendStringAttributeValue(buffer, "type", type);
        appendStringAttributeValue(buffer, "name", name);
        appendStringAttributeValue(buffer, "description", description);
        appendStringAttributeValue(buffer, "definition", definition);
        appendStringAttributeValue(buffer, "creator", creator);
        appendStringAttributeValue(buffer, "attributePath", attributePath);
        appendStringAttributeValue(buffer, "attributeValue", attributeValue);
        appendStringAttributeValue(buffer, "attributeLocale", attributeLocale);
        appendStringAttributeValue(buffer, "groupName", groupPath);
        appendStringAttributeValue(buffer, "leasing", leasing);
        appendStringAttributeValue(buffer, "validFrom", validFrom);
        appendStringAttributeValue(buffer, "validTo", validTo);
        appendStringAttributeValue(buffer, "createFrom", createFrom);
        appendStringAttributeValue(buffer, "createTo", createTo);
        appendStringAttributeValue(buffer, "lastUpdateTimeFrom", lastUpdateTimeFrom);
        appendStringAttributeValue(buffer, "lastUpdateTimeTo", lastUpdateTimeTo);

        // Seed details are printed only when a seed is set. Zero ints and null values are omitted
        // by the helpers.
        if (seedContentName != null) {
            appendStringAttributeValue(buffer, "seedContentName", seedContentName);
            appendStringAttributeValue(buffer, "maxSize", maxSize);
            appendStringAttributeValue(buffer, "replicationMode", replicationMode);
            if (backwards) {
                buffer.append(" backwards").append("=").append(backwards);
            }
            if (comparatorLocale != null) {
                buffer.append(" comparatorLocale").append("=").append(LocaleUtils.toString(comparatorLocale));
            }
        }
        if (isMore) {
            buffer.append(" isMore").append("=").append(isMore);
        }
        if (isBeginning) {
            buffer.append(" isBeginning").append("=").append(isBeginning);
        }
        if (extentSize != 0) {
            buffer.append(" extentSize").append("=").append(extentSize);
        }
        buffer.append("}");
        return buffer.toString();
    }

    private void appendStringAttributeValue(StringBuilder buffer, String name, Object value) {
        if (value != null) {
            buffer.append(" ").append(name).append("=").append(value);
        }
    }

    /**
     * Zero is treated as unset and skipped, but -1 for maxSize is printed.
     */
    private void appendStringAttributeValue(StringBuilder buffer, String name, int value) {
        if (value != 0) {
            buffer.append(" ").append(name).append("=").append(value);
        }
    }

    @Override
    public Object clone() {
        final ContentQueryImpl o;
        o = new ContentQueryImpl();
        o.assignMembers(this);
        // The locale is cloned separately; every other reference field is shared with the source.
        if (comparatorLocale != null) {
            o.comparatorLocale = (Locale) comparatorLocale.clone();
        }
        // A clone always starts with cleared paging flags, even though assignMembers copied them.
        // The extent size and seed are kept.
        o.isMore = false;
        o.isBeginning = false;
        return o;
    }


    ////////////////////////////////////////////////////////////////////
    //// Provide setter and getter for parameters

    public void setType(String aType) {
        // A one-character type clears the type criterion instead of storing it. Longer values, and
        // null, are stored unchanged.
        if (aType != null && aType.length() == 1) {
            type = null;
        } else {
            type = aType;
        }
    }

    public String getType() {
        return type;
    }

    public void setCreator(String aCreator) {
        if (aCreator != null && aCreator.length() > 0) {
            creator = aCreator;
        } else {
            creator = null;
        }
    }

    public String getCreator() {
        return creator;
    }

    /**
     * @param aName the new name to set
     */
    public void setName(String aName) {
        if (aName != null && aName.length() > 0) {
            name = aName;
        } else {
            name = null;
        }
    }

    /**
     * @return the content name
     */
    public String getName() {
        return name;
    }

    /**
     * @param aGroupName the new group name to set
     */
    public void setGroupPath(String aGroupName) {
        groupPath = aGroupName;
    }

    public void setSeedContentName(String aSeedContentName) {
        seedContentName = aSeedContentName;
    }

    /**
     * @return the group path
     */
    public String getGroupPath() {
        return groupPath;
    }

    /**
     * @param aDescription the new Description to set
     */
    public void setDescription(String aDescription) {
        if (aDescription != null && aDescription.length() > 0) {
            description = aDescription;
        } else {
            description = null;
        }
    }

    /**
     * @return the Description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param attributePath the new AttributePath to set
     */
    public void setAttributePath(final String attributePath) {
        if (attributePath != null && attributePath.length() > 0) {
            this.attributePath = attributePath;
        } else {
            this.attributePath = null;
        }
    }

    /**
     * @return the AttributePath
     */
    public String getAttributePath() {
        return attributePath;
    }

    /**
     * @param attributeValue the new AttributeValue to set
     */
    public void setAttributeValue(final String attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * @return the AttributeValue
     */
    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeLocale(String attributeLocale) {
        this.attributeLocale = attributeLocale;
    }

    public String getAttributeLocale() {
        return attributeLocale;
    }

    /**
     * @param aDefinition the new Definition to set
     */
    public void setDefinition(String aDefinition) {
        if (aDefinition != null && aDefinition.length() > 0) {
            definition = aDefinition;
        } else {
            definition = null;
        }
    }

    /**
     * @return the Definition
     */
    public String getDefinition() {
        return definition;
    }

    /**
     * @param aLeasing the Leasing Time to set
     */
    public void setLeasing(String aLeasing) {
        if (aLeasing != null && aLeasing.length() > 0) {
            // A plain integer is stored unchanged. Otherwise the value must be an operator ('<',
            // '>', '=') followed by an integer, and it is normalised by checkDigit. Anything else
            // becomes null, so the leasing criterion is dropped.
            try {
                Integer.parseInt(aLeasing);
                leasing = aLeasing;
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
                leasing = checkDigit(aLeasing.trim());
            }
        } else {
            leasing = null;
        }
    }

    /**
     * @return the Leasing Time
     */
    public String getLeasing() {
        return leasing;
    }

    /**
     * @return the leasing time in millisecond
     */
    public long getLeasingLong() {
        if (leasing == null) {
            return -1;
        }
        long longTime = -1;
        try {
            // Only a plain number parses here. Operator forms such as "< 10" leave -1, so
            // getDbFilter adds no leasing condition for them.
            longTime = Long.parseLong(leasing);
            // convert minutes into millisecond
            longTime = longTime * 60000;
        }
        catch (NumberFormatException e) {
            e.printStackTrace(Console.ignore);
        }
        return longTime;
    }

    /**
     * Returns <code>{String}</code> that represents the leasing criteria with its
     * value converted from minutes into milliseconds. A leading '&lt;', '&gt;' or '='
     * is retained; other values are returned unconverted.
     *
     * @return the leasing criteria in milliseconds.
     */
    public String getLeasingSek() {
        if (leasing == null) {
            return null;
        }
        String dig = leasing;
        if (leasing.length() > 1) {
            // The stored leasing value is trimmed as a side effect, so a later getLeasing returns
            // the trimmed form.
            leasing = leasing.trim();
            String val = leasing.substring(1).trim();
            char ch = leasing.charAt(0);
            // Only a leading '<', '>' or '=' is converted. Any other value of two or more
            // characters is returned as stored, which includes a plain number in minutes.
            if (ch != '<' && ch != '>' && ch != '=') {
                return leasing;
            }
            try {
                int valInt = Integer.parseInt(val);
                // convert minutes into millisecond
                dig = ch + " " + (valInt * 60000);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
                // An operator followed by a non-number yields null, and a single-character value
                // is returned as it is.
                dig = null;
            }
        }
        return dig;
    }

    /**
     * @param aStatus the new Status to set
     */
    public void setStatus(int aStatus) {
        status = aStatus;
    }

    /**
     * @return the Status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param aCreationBegin the new CreationBegin to set
     */
    public void setCreationBegin(Date aCreationBegin) {
        createFrom = aCreationBegin;
    }

    /**
     * @return the CreationBegin
     */
    public Date getCreationBegin() {
        return createFrom;
    }

    /**
     * @param aCreationEnd the new CreationEnd to set
     */
    public void setCreationEnd(Date aCreationEnd) {
        createTo = aCreationEnd;
    }

    /**
     * @return the CreationEnd
     */
    public Date getCreationEnd() {
        return createTo;
    }

    public void setUpdateFrom(Date aUpdateFrom) {
        lastUpdateTimeFrom = aUpdateFrom;
    }

    public Date getUpdateFrom() {
        return lastUpdateTimeFrom;
    }

    public void setUpdateTo(Date aUpdateTo) {
        lastUpdateTimeTo = aUpdateTo;
    }

    public Date getUpdateTo() {
        return lastUpdateTimeTo;
    }

    /**
     * @param aAppearanceBegin the new AppearanceBegin to set
     */
    public void setAppearanceBegin(Date aAppearanceBegin) {
        validFrom = aAppearanceBegin;
    }

    /**
     * @return the AppearanceBegin
     */
    public Date getAppearanceBegin() {
        return validFrom;
    }

    /**
     * @param aAppearanceEnd the new AppearanceEnd to set
     */
    public void setAppearanceEnd(Date aAppearanceEnd) {
        validTo = aAppearanceEnd;
    }

    /**
     * @return the AppearanceEnd
     */
    public Date getAppearanceEnd() {
        return validTo;
    }

    ////////////////////////////////////////////////////////////////////
    //// Access to interior attributes

    /**
     * @return the DialogForm value
     */
    public String getDialogForm() {
        return dialogForm;
    }

    /**
     * @param aDialogForm the new DialogForm to set
     */
    public void setDialogForm(String aDialogForm) {
        dialogForm  = aDialogForm;
    }

    /**
     * @return the ContentWebForm_ID
     */
    public String getWebFormId() {
        return webform_id;
    }

    /**
     * @param aWebFormId the new ContentWebForm_ID to set
     */
    public void setWebFormId(String aWebFormId) {
        webform_id = aWebFormId;
    }

    /*
     * @return the ContentHelp_ID
     */
    public String getHelpId() {
        return help_id;
    }

    /*
     * @param aHelpId the ContentHelp_ID to set
     */
    public void setHelpId(String aHelpId) {
        help_id = aHelpId;
    }

    /**
     * @return the returnUrl
     */
    public String getReturnUrl() {
        return returnUrl;
    }

    /**
     * @param aReturnUrl the new returnUrl to set
     */
    public void setReturnUrl(String aReturnUrl) {
        returnUrl = aReturnUrl;
    }

    public boolean isDisplayResult() {
        return displayResult;
    }

    public void setDisplayResult(boolean aDisplayResult) {
        displayResult = aDisplayResult;
    }

    public boolean isDisplayLRU() {
        return displayLRU;
    }

    public void setDisplayLRU(boolean aDisplayLRU) {
        displayLRU = aDisplayLRU;
    }

    public boolean isAdditionalAction() {
        return additionalAction;
    }

    public void setAdditionalAction(boolean aAdditionalAction) {
        additionalAction = aAdditionalAction;
    }

    public boolean isSmallTable() {
        return smallTable;
    }

    public void setSmallTable(boolean aSmallTable) {
        smallTable = aSmallTable;
    }

    private String checkDigit(String value) {
        // Process special character
        String dig = null;
        // A value of one character, or one with any other leading character, returns null.
        if (value.length() > 1) {
            String val = value.substring(1).trim();
            char ch = value.charAt(0);
            if (ch != '<' && ch != '>' && ch != '=') {
                return null;
            }
            try {
                Integer.parseInt(val);
                // The operator and the number are joined with exactly one space, for example "<10"
                // becomes "< 10".
                dig = ch + " " + val;
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
                dig = null;
            }
        }
        return dig;
    }

    /**
     * Returns a parameterized Filter based on the values of this object.
     *
     * @param seedToo the resulting Filter contains the seed too
     * @return the parameterized from this object Filter, ready to use
     */
    public Filter getDbFilter(boolean seedToo) {
        contentLogger.trace("getFilterClause seedToo={}criteria={}", seedToo, toString());
        Filter filter = null;

        // content type
        if (!BasicStringTool.isEmptyString(type)) {
            filter = appendCondition(filter,
                    FilterImpl.eq(9, Short.valueOf(ContentUtilities.getContentTypeFromName(type))));
        }
        // name
        if (name != null) {
            filter = appendCondition(filter, FilterImpl.stringLike(10, name));
        }

        // group
        if (groupPath != null) {
            // An empty group path is a valid criterion of its own, distinct from null, which means
            // no group condition at all. The display text shows it with the no-group label.
            if (groupPath.length() == 0) {
                // optional value, not assigned only
                filter = appendCondition(filter, FilterImpl.stringLike(36, 4, groupPath));
            } else {
                // optional value, assigned too
                if (ProjectPropertyUtils.getProjectUniquess(projectName)) {
                    // project unique
                    filter = appendCondition(filter, FilterImpl.eq(36, 3, ContentDirectoryPathSeparator.getName(groupPath)));
                } else {
                    // not project unique
                    filter = appendCondition(filter, FilterImpl.eq(36, 4, groupPath));
                }
            }
        }

        // description
        if (description != null) {
            filter = appendCondition(filter, FilterImpl.stringLike(11, description));
        }
        // creator
        if (creator != null) {
            filter = appendCondition(filter, FilterImpl.stringLike(12, creator));
        }
        // definition
        if (definition != null) {
            filter = appendCondition(filter, FilterImpl.stringLike(13, definition));
        }

        // filter by validity period
        if (validFrom != null || validTo != null) {
            filter = appendAppearanceCondition(filter, validFrom, validTo);
        }
        // created from
        if (createFrom != null) {
            filter = appendCondition(filter, FilterImpl.ge(17, Long.valueOf(createFrom.getTime())));
        }
        // created to
        if (createTo != null) {
            filter = appendCondition(filter, FilterImpl.le(17, Long.valueOf(createTo.getTime())));
        }

        // last update from
        if (lastUpdateTimeFrom != null) {
            filter = appendCondition(filter, FilterImpl.ge(18, Long.valueOf(lastUpdateTimeFrom.getTime())));
        }
        // last update to
        if (lastUpdateTimeTo != null) {
            filter = appendCondition(filter, FilterImpl.le(18, Long.valueOf(lastUpdateTimeTo.getTime())));
        }

        // leasing
        if (getLeasingLong() > -1) {
            filter = appendCondition(filter, FilterImpl.le(14, Long.valueOf(getLeasingLong())));
        }

        // status
        if (status == 1 || status == 2) {
            filter = appendCondition(filter, FilterImpl.eq(24, Boolean.valueOf(status == 1)));
        }

        // filter by attribute value
        if (attributePath != null && attributePath.length() > 0) {
            final Variable fattrVar = FilterImpl.var(17);
            Filter fattrFilter = FilterImpl.collectionContains(34, fattrVar);

            // Without a value, only the existence of an attribute with the given path is tested.
            // With a value, the attribute locale, value and path must all match on the same
            // element.
            if (BasicStringTool.isEmptyString(attributeValue)) {
                final Variable fattrAttrVar = FilterImpl.var(74);
                final Filter fattrAttrFilter = FilterImpl.collectionContains(fattrVar, 3, fattrAttrVar);
                final Filter attributeFilter = FilterImpl.and(
                        fattrFilter,
                        fattrAttrFilter,
                        FilterImpl.op(fattrAttrVar, 3, -1, -1, 4, attributePath));
                filter = appendCondition(filter, attributeFilter);
            } else {
                fattrFilter = FilterImpl.and(fattrFilter, FilterImpl.eq(fattrVar, -1, 0, attributeLocale));

                final Variable fattrValueVar = FilterImpl.var(18);
                final Filter fattrValueFilter = FilterImpl.collectionContains(fattrVar, 10, fattrValueVar);

                final Filter attributeFilter = FilterImpl.and(
                        fattrFilter,
                        fattrValueFilter,
                        FilterImpl.op(fattrValueVar, 3, -1, -1, 1, attributeValue),
                        FilterImpl.op(fattrValueVar, 3, -1, 5, 4, attributePath));
                filter = appendCondition(filter, attributeFilter);
            }
        }

        // Set Seed on last position
        if (seedContentName != null && seedContentName.length() > 0 && seedToo && !"CIS.READBACKFROMLAST".equals(seedContentName)) {
            if (backwards) {
                filter = appendCondition(filter, FilterImpl.le(10, seedContentName));
            } else {
                filter = appendCondition(filter, FilterImpl.ge(10, seedContentName));
            }
        }

        // With no criteria at all, null is returned instead of an empty filter. hasCriteria relies
        // on this.
        if (filter == null) {
            contentLogger.trace("getFilterClause filter= (no criteria)");
            return null;
        }
        contentLogger.trace("getFilterClause x ");
        contentLogger.trace("getFilterClause filter={}", filter);
        return filter;
    }

    /**
     * Appends the condition to filter built on validity period. If only one time is
     * not null and another is null, then both times will be equal. If both are null, no condition
     * built and filter is not changed. If first parameter is not null, the result is combined
     * by "and"
     *
     * @param filter  the source filter, nullable
     * @param validFrom begin of the period, nullable, but only if validTo is not null
     * @param validTo   end of the period, nullable, but only if validFrom is not null
     * @return the new filter, combined by "and", identical to source if both params were null
     */
    private Filter appendAppearanceCondition(Filter filter, Date validFrom, Date validTo) {
        // A single given bound is used for both ends, so the period is checked against that single
        // instant.
        if (validFrom == null && validTo == null) {
            return filter;
        } else if (validFrom == null) {
            validFrom = validTo;
        } else if (validTo == null) {
            validTo = validFrom;
        }
        // Contents without a validity value always match. Otherwise the validity must start no
        // later than validFrom and end no earlier than validTo.
        Filter newFilter = FilterImpl.or(FilterImpl.eq(41, null),
                                         FilterImpl.and(FilterImpl.le(41, 3, Long.valueOf(validFrom.getTime())),
                                                        FilterImpl.ge(41, 4, Long.valueOf(validTo.getTime()))));
        if (filter != null) {
            newFilter = FilterImpl.and(filter, newFilter);
        }
        return newFilter;
    }

    private Filter appendCondition(Filter oldFilter, Filter append) {
        if (append != null) {
            if (oldFilter != null) {
                oldFilter = FilterImpl.and(oldFilter, append);
            } else {
                oldFilter = append;
            }
        }
        return oldFilter;
    }


    /**
     * Check the parameters for integrity
     *
     * @param mode condition to check
     * @return true for error in parameters
     */
    public boolean check(String mode) {
        // Returns true, meaning an error, in draft/final mode unless status is exactly 1 or 2.
        // Every other mode passes.
        if ("DRAFTFINALMODE".equals(mode)) {
            return (status != 2 && status != 1);
        }
        return false;
    }

    /**
     * @param aSize the maxSize to set
     */
    public void setMaxSize(int aSize) {
        maxSize = aSize;
    }

    /**
     * @return the maxSize
     */
    public int getMaxSize() {
        return maxSize;
    }

    /**
     * @param aReplicationMode the new replication mode to set
     */
    public void setReplicationMode(int aReplicationMode) {
        replicationMode = aReplicationMode;
    }

    /**
     * @return the replication mode
     */
    public int getReplicationMode() {
        return replicationMode;
    }

    /**
     * @param aComparatorLocale the comparator locale to set
     */
    public void setComparatorLocale(Locale aComparatorLocale) {
        comparatorLocale = aComparatorLocale;
    }

    /**
     * @return the comparatorLocale
     */
    public Locale getComparatorLocale() {
        return comparatorLocale;
    }

    /**
     * @param aProjectName the new ProjectName to set
     */
    public void setProjectName(String aProjectName) {
        if (!BasicStringTool.isEmptyString(aProjectName)) {
            projectName = aProjectName;
        } else {
            projectName = null;
        }
    }

    /**
     * @return the ProjectName
     */
    public String getProjectName() {
        return projectName;
    }


    /**
     * Check, if the seed content name is set
     *
     * @return true, if the seed content name is set
     */
    public boolean hasSeed() {
        return seedContentName != null;
    }

    public boolean getBackwards() {
        return backwards;
    }

    public void setBackwards(boolean b) {
        backwards = b;
    }

    public boolean isBeginning() {
        return isBeginning;
    }

    public void setIsBeginning(boolean aIsBeginning) {
        isBeginning = aIsBeginning;
    }

    public boolean isMore() {
        return isMore;
    }

    public void setIsMore(boolean aIsMore) {
        isMore = aIsMore;
    }

    public String getSeedContentName() {
        return seedContentName;
    }

    public boolean isReadBackFromLast() {
        return "CIS.READBACKFROMLAST".equals(seedContentName);
    }

    /**
     * Return, if any criteria is set. The seed is not taken into account.
     *
     * @return true, if any of criteria is not null and difference from default value.
     */
    public boolean hasCriteria() {
        // The seed is excluded so that paging state alone does not count as a criterion. This
        // builds the full filter and can reach the project property lookup.
        return getDbFilter(false) != null;
    }

    public int forceExtentSize(WebletSession session) {
        int size = getExtentSize();
        contentLogger.trace("forceExtentSize currently determined size={} project={}/{}", size, getProjectName(), session.getValue("xmaps.project.id"));
        // A zero extent size means the count has not been determined yet, so only then is a count
        // request sent; any other value is returned as cached.
        if (size == 0) {
            try {
                contentLogger.trace("forceExtentSize determine size");
                final int oldExtentSize = size;
                final String oldSeedName = getSeedContentName();
                // The seed is set to the read-back marker and the replication mode to 0 for the
                // count request. getDbFilter skips the seed condition for this marker, so the
                // count covers every matching content rather than only those past the seed.
                setSeedContentName("CIS.READBACKFROMLAST");
                final int oldReplicationMode = getReplicationMode();
                setReplicationMode(0);
                // The request receives this object itself, and the count is expected to arrive
                // through setExtentSize on it. That is why the size is read back from the field
                // straight afterwards.
                session.handleRequest(new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "CountFilteredContents", this));
                size = getExtentSize();
                // The seed, replication mode and extent size are put back so the count request
                // leaves the paging state as it was. The count exists only in the returned value,
                // and the cached field stays 0.
                setSeedContentName(oldSeedName);
                setReplicationMode(oldReplicationMode);
                setExtentSize(oldExtentSize);
            }
            catch (Exception ex) {
                // When the count fails, the temporary seed and replication mode are not restored,
                // and the method returns 0.
                contentLogger.debug("*** cannot determine number of filtered contents", ex);
            }
        }
        return size;
    }

    /**
     * Return the extent size; the session is not used.
     *
     * @param session the current session
     * @return the number of all contained contents
     */
    public int getExtentSize(WebletSession session) {
        return getExtentSize();
    }

    public int getExtentSize() {
        return extentSize;
    }

    public void setExtentSize(int anExtentSize) {
        extentSize = anExtentSize;
    }

    /**
     * Returns a readable description of the set criteria, or null if none is set.
     */
    public String getFilterString(WebletSession session) {
        CisResourceBundle rsrc = session.getResourceBundle();
        StringBuilder result = new StringBuilder();
        boolean addAnd = false;

        if (showProjectCondition) {
            addAnd = appendConditionString(result, rsrc.get("lblProject"), this.projectName, "=", addAnd) || addAnd;
        }

        // A type that contains the multivalue separator is left out of the readable text.
        if (type != null && type.indexOf(AttributeConstants.MULTIVALUE_SEPARATOR_TRIM) == -1) {
            addAnd = appendConditionString(result, rsrc.get("lblType"), type, "=", addAnd) || addAnd;
        }
        addAnd = appendConditionString(result, rsrc.get("lblName"), name, "=", addAnd) || addAnd;
        if (groupPath != null && groupPath.isEmpty()) {
            addAnd = appendConditionString(result, rsrc.get("lblGroup"), rsrc.get("optNoGroup"), "=", addAnd) || addAnd;
        } else {
            addAnd = appendConditionString(result, rsrc.get("lblGroup"), groupPath, "=", addAnd) || addAnd;
        }
        addAnd = appendConditionString(result, rsrc.get("lblDescription"), description, "=", addAnd) || addAnd;
        addAnd = appendConditionString(result, rsrc.get("lblCreator"), creator, "=", addAnd) || addAnd;
        addAnd = appendConditionString(result, rsrc.get("lblDefinition"), definition, "=", addAnd) || addAnd;
        if (validFrom != null) {
            addAnd = appendConditionString(result, rsrc.get("lblValidity"), getFormTime(session, validFrom.getTime()), ">=", addAnd) || addAnd;
        }
        if (validTo != null) {
            addAnd = appendConditionString(result, rsrc.get("lblValidity"), getFormTime(session, validTo.getTime()), "<=", addAnd) || addAnd;
        }
        if (createFrom != null) {
            addAnd = appendConditionString(result, rsrc.get("lblCreationTime"), getFormTime(session, createFrom.getTime()), ">=", addAnd) || addAnd;
        }
        if (createTo != null) {
            addAnd = appendConditionString(result, rsrc.get("lblCreationTime"), getFormTime(session, createTo.getTime()), "<=", addAnd) || addAnd;
        }
        if (lastUpdateTimeFrom != null) {
            addAnd = appendConditionString(result, "lastUpdateTimeFrom", getFormTime(session, lastUpdateTimeFrom.getTime()), ">=", addAnd) || addAnd;
        }
        if (lastUpdateTimeTo != null) {
            addAnd = appendConditionString(result, "lastUpdateTimeTo", getFormTime(session, lastUpdateTimeTo.getTime()), "<=", addAnd) || addAnd;
        }
        addAnd = appendConditionString(result, rsrc.get("lblLeasingTime"), leasing, "<=", addAnd) || addAnd;
        if (status == 1 || status == 2) {
            addAnd = appendConditionString(result, rsrc.get("lblStatus"), status == 1 ? rsrc.get("lblFinal") : rsrc.get("lblDraft"), "=", addAnd) || addAnd;
        }
        // An empty buffer gives null, so callers can tell that no criteria are set.
        if (result != null && result.length() >= 2) {
            return result.toString();
        }
        return null;
    }

    /**
     * Returns true only when something was appended. Callers OR this with the previous flag so
     * that the separator is written before every entry after the first.
     */
    private boolean appendConditionString(StringBuilder buffer, String fieldname, String value, String op, boolean addAnd) {
        if (value != null && fieldname != null) {
            if (addAnd) {
                buffer.append(", ");
            }
            buffer.append(fieldname);
            buffer.append(op).append(value);
            return true;
        }
        return false;
    }

    private String getFormTime(WebletSession session, long time) {
        // Formats with the session GUI locale, using a short date and a medium time.
        DateFormat formatDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, session.getGuiLocale());
        return formatDate.format(new Date(time));
    }

    /**
     * Reset the internal query parameters and the seed state.
     */
    public void resetQuery() {
        type = null;
        name = null;
        status = 0;
        description = null;
        creator = null;
        definition = null;
        groupPath = null;
        leasing = null;
        attributePath = null;
        attributeValue = null;
        attributeLocale = null;
        validFrom = null;
        validTo = null;
        createFrom = null;
        createTo = null;
        lastUpdateTimeFrom = null;
        lastUpdateTimeTo = null;

        seedContentName = null;
        backwards = false;
        maxSize = -1;
        replicationMode = 0;
        comparatorLocale = null;
        isMore = false;
        isBeginning = false;
        extentSize = 0;
    }

    /**
     * Switches the mode of show/hide project condition.
     * Copied on assignMembers. Set to false by init, so
     * initially it is hidden.
     *
     * @param showProjectCondition the new value of mode
     */
    public void setShowProjectCondition(boolean showProjectCondition) {
        this.showProjectCondition = showProjectCondition;
    }

    /**
     * Set the result parameter name.
     *
     * @param resultParamName the new result parameter name
     */
    public void setResultParamName(String resultParamName) {
        this.resultParamName = resultParamName;
    }
    
    public String getResultParamName() {
        return resultParamName;
    }

    public boolean isFinalStatusVisible() {
        return finalStatusVisible;
    }

    public void setFinalStatusVisible(boolean finalStatusVisible) {
        this.finalStatusVisible = finalStatusVisible;
    }

}
