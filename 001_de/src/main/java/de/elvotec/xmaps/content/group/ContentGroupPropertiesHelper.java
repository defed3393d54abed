/*
 * Collects the editable settings of a content group in one serializable bean, then writes them
 * onto a ContentGroup or a StandardContent. The bean is filled from a stored group by
 * initializeFromContentGroup, or from weblet request parameters by the read…FromRequest methods.
 * It is written out by the update…FromContentGroupPropertiesHelper methods. Leasing time is held
 * as a minutes string and archive depth as a numeric string, and both are converted to
 * milliseconds or int only when written. A pass flag for each inheritable property, together with
 * propertiesUpdateType or selectedOnly, decides which properties are copied down, so the helper
 * must be filled before any update call.
 */
package de.elvotec.xmaps.content.group;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.project.content.group.ContentGroupIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.calendar.Period;
import de.elvotec.dbaccess.manager.BaseManager;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.weblet.support.DSWebletRequest;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.Date;

/**
 * Helper Class to influence ContentGroup nodes to be created/updated. It's intention to include the
 * "inheritable" attributes, e.g. archive depth and editing status. "Inheritable" means such
 * attributes, which may be kept and later reverted by the user for all contents and groups IF there
 * is no "explicit setting" at a group
 *
 */
@RevisionInfo(revision = "$Revision: 63094 $", name = "$Name: 16.0.0.687_201612052302 $")
public final class ContentGroupPropertiesHelper implements Serializable, ContentGroupConstants {
    private static final long serialVersionUID = -3718186428998894173L;

    /**
     * Shared by all instances and used only for the trace output of
     * updateContentFromContentGroupPropertiesHelper; being static, it is not part of the
     * serialized state.
     */
    private static Logger contentLogger = LoggerFactory.getLogger(LoggerConstants.CONTENT);

    /**
     * for 'PropertiesUpdateType'
     * individual properties are updated
     */
    public static final int UPDATE_STATUS_SELECTED = 0;
    /**
     * for 'PropertiesUpdateType'
     * all properties are updated
     */
    public static final int UPDATE_STATUS_ALL = 1;
    /**
     * for 'PropertiesUpdateType'
     * no properties are updated
     */
    public static final int UPDATE_STATUS_NONE = 2;

    /**
     * Initial value set by init, and the value restored when
     * readContentProcessPropertiesFromRequest gets a null request; a non-null request clamps
     * anything below RELEASETYPE_FINALONLY up to it, so it cannot stay at -1 then.
     */
    public static final int RELEASETYPE_UNKNOWN = -1;
    /**
     * Releases update final versions of contents,
     */
    public static final int RELEASETYPE_FINALONLY = 0;
    /**
     * Ensure that each content has a version. New versions will be created for contents, which do
     * not have any versions.
     */
    public static final int RELEASETYPE_ALL = 1;
    /**
     * Nothing to do for all contents.
     */
    public static final int RELEASETYPE_NONE = 2;

    /**
     * Set only by initializeFromContentGroup, so a helper built from request data alone returns
     * null from getOid.
     */
    private ContentGroupIdentity oid;
    private String name;            // Name
    private String alias;           // Alias
    private String path;            // complete path
    /**
     * Null means no move is pending; setNewPath keeps it null when the requested parent equals
     * parentPath, and getParentPath prefers it when set.
     */
    private String newPath;         // new prospect parent path (for move)
    /**
     * Written to the group only when updateInheritableObjects is true, and to contents when
     * doPassSwapType is true.
     */
    private int swapType;           // swap type / priority
    private boolean passSwapType;
    private String description;     // Description
    private String parentPath;      // complete parent path, e.g. for moveParent.
    private String contentDefinitionName;   // ID, not the Name
    private Date validFrom;  // period
    private Date validTo;    // period
    /**
     * Whole minutes as a decimal string, or "" for unset; getLeasingTimeAsLong maps "" to -1 and
     * the update methods multiply by 60000 before storing.
     */
    private String leasingTime;                  // minutes
    /**
     * Integer as a string, or "" for unset; getArchiveDepthAsInt maps "" to -2, which the update
     * methods store as the unset marker.
     */
    private String archiveDepth;
    /**
     * Kept as "" rather than null when absent, because setDynamentSecurityName and init normalise
     * null to "".
     */
    private String dynamentSecurityName;
    private boolean dontUseSecurityRule;
    private boolean fullText;       // speed up search
    private boolean passFullText;
    private boolean prepareConstraint4Search;       // constraint which is regarded at creating search keys
    private boolean passPrepareConstraint4Search;
    /**
     * Each pass… flag pairs with one inheritable property and, in selected-only updates, decides
     * whether that property is written; initPassFlags sets all seven together.
     */
    private boolean passContentDefinition;
    private boolean passLeasingTime;
    private boolean passValidityPeriod;
    private Attribute eventDeclarations;
    private boolean notApplyInheritedEvents;    // ignore inherited events
    /**
     * flag to pass down the archive depth by subgroups/contents
     */
    private boolean passArchiveDepth;
    /**
     * Provide new versions of the contents in the Approved state.
     * This attribute shall be filled from request data!
     */
    private boolean noArchive;
    /**
     * Truncate existing archive versions?
     */
    private boolean truncateArchive;
    /**
     * Shall update properties, editing status, archive setup of contents ?
     */
    private boolean shallUpdateSubobjects;
    /**
     * Content version (editing status) of selected contents (store as ContentGroup property)
     */
    private int contentReleaseType;

    /**
     * group name used when updating contents
     */
    private String groupNameForContentUpdate;

    // one of the UPDATE_STATUS_* values
    private int propertiesUpdateType;

    /**
     * Creates a helper with every field at its init default: empty strings, no dates, pass flags
     * off and propertiesUpdateType set to UPDATE_STATUS_ALL.
     */
    public ContentGroupPropertiesHelper() {
        init();
    }

    /**
     * Stores the given strings without the numeric check that setLeasingTime and setArchiveDepth
     * apply. Callers should pass numeric or empty strings, because getLeasingTimeAsLong and
     * getArchiveDepthAsInt call length() on them.
     */
    public ContentGroupPropertiesHelper(String aContentDefinitionName,
                                        String aLeasingTime,
                                        String aArchiveDepth,
                                        Date aValidFrom,
                                        Date aValidTo) {
        init();
        contentDefinitionName = aContentDefinitionName;
        leasingTime = aLeasingTime;
        archiveDepth = aArchiveDepth;
        validFrom = aValidFrom;
        validTo = aValidTo;
    }

    /**
     * Strings start as "" rather than null so that the length() checks in
     * hasExplictMemberRelatedData and the update methods can run without null tests.
     * prepareConstraint4Search starts true, and noArchive and truncateArchive start true.
     */
    private void init() {
        name = "";
        oid = null;

        alias = "";
        path = "";
        newPath = null;
        swapType = 0;
        description = "";
        parentPath = "";
        contentDefinitionName = ""; // ID, not the Name
        validFrom = null;  // period
        validTo = null;    // period
        leasingTime = "";           // minutes
        archiveDepth = "";
        dynamentSecurityName = "";
        dontUseSecurityRule = false;
        fullText = false;
        prepareConstraint4Search = true;

        // All seven pass flags start false, so a fresh helper passes nothing down in a
        // selected-only update until flags are set.
        initPassFlags(false);

        eventDeclarations = null;
        notApplyInheritedEvents = false;

        contentReleaseType = RELEASETYPE_UNKNOWN;
        shallUpdateSubobjects = false;
        noArchive = true;
        truncateArchive = true;
        groupNameForContentUpdate = null;
        propertiesUpdateType = UPDATE_STATUS_ALL;
    }

    /**
     * Sets fullText, prepareConstraint4Search, contentDefinition, leasingTime, validityPeriod,
     * swapType and archiveDepth pass flags to the same value. It is called with false by init and
     * by readPassPropertiesFromRequest before checkbox parameters are applied.
     */
    public void initPassFlags(boolean aFlag) {
        passFullText = aFlag;
        passPrepareConstraint4Search = aFlag;
        passContentDefinition = aFlag;
        passLeasingTime = aFlag;
        passValidityPeriod = aFlag;
        passSwapType = aFlag;
        passArchiveDepth = aFlag;
    }

    /**
     * Copies a stored group into the helper; a null argument changes nothing. Fields whose stored
     * value is absent or below the unset marker keep their previous value instead of being
     * cleared. Examples are parentPath for a root group, the definition ID and leasing time at -1.
     */
    public final void initializeFromContentGroup(ContentGroup contentGroup) {
        if (contentGroup != null) {
            oid = (ContentGroupIdentity) contentGroup.getObjectIdentity();
            name = contentGroup.getName();
            setAlias(contentGroup.getAlias());
            description = contentGroup.getDescription();
            path = contentGroup.getPath();
            swapType = contentGroup.getSwapType();
            if (contentGroup.getParent() != null) {
                parentPath = contentGroup.getParent().getPath();
            }

            // A null definition ID leaves contentDefinitionName as it was, normally "" from init.
            if (BAO.ContentGroup().getContentDefinitionID(contentGroup) != null) {
                contentDefinitionName = BAO.ContentGroup().getContentDefinitionID(contentGroup);
            }

            if (contentGroup.getDynamentSecurityName() != null) {
                dynamentSecurityName = contentGroup.getDynamentSecurityName();
            }

            // The group stores milliseconds and the helper stores minutes, so the value is divided
            // by 60000 with integer truncation; 900000 becomes "15" and 90000 becomes "1". A
            // stored -1 means no leasing time and leaves the string untouched.
            if (contentGroup.getLeasingTime() > -1) {
                leasingTime = String.valueOf(contentGroup.getLeasingTime() / 60000);
            }
            // -2 is the unset marker written by the update methods, so -1 and 0 are still copied
            // as real depths.
            if (contentGroup.getArchiveDepth() > -2) {
                archiveDepth = String.valueOf(contentGroup.getArchiveDepth());
            }

            // setValidityPeriod ignores a null period, so a group without a period keeps whatever
            // dates the helper already held.
            setValidityPeriod(BAO.ContentGroup().getValidityPeriod(contentGroup));

            dontUseSecurityRule = BAO.ContentGroup().isDontUseSecurityRule(contentGroup);
            fullText = BAO.ContentGroup().isFullText(contentGroup);
            passFullText = BAO.ContentGroup().getPassFullText(contentGroup);
            prepareConstraint4Search = BAO.ContentGroup().isPrepareConstraint4Search(contentGroup);
            passPrepareConstraint4Search = BAO.ContentGroup().getPassPrepareConstraint4Search(contentGroup);
            // assume, ContentGroup stores the swap type for explicit settings only (not for else)
            passSwapType = true;
            passContentDefinition = BAO.ContentGroup().getPassContentDefinition(contentGroup);
            passLeasingTime = BAO.ContentGroup().getPassLeasingTime(contentGroup);
            // Read from the group's own switch rather than through BAO, mirroring how the update
            // method writes it with setSwtArchiveDepth.
            passArchiveDepth = contentGroup.getSwtArchiveDepth();
            passValidityPeriod = BAO.ContentGroup().getPassValidityPeriod(contentGroup);

            eventDeclarations = contentGroup.getEventDeclarations();
            notApplyInheritedEvents = contentGroup.getNotApplyInheritedEvents();
        }
    }

    /**
     * Builds the one-line summary used by the trace in
     * updateContentFromContentGroupPropertiesHelper. Most booleans are appended only when true,
     * while dontUseSecurityRule and notApplyInheritedEvents are always shown. path, parentPath,
     * newPath and archiveDepth are not included.
     */
    public String reportToString() {
        StringBuilder sb = new StringBuilder("ContentGroupPropertiesHelper: ");
        sb.append("propertiesUpdateType=").append(propertiesUpdateType);
        if (oid != null) {
            sb.append(" oid=").append(oid);
        }
        if (name != null) {
            sb.append(" name=").append(name);
        }
        if (alias != null) {
            sb.append(" alias=").append(alias);
        }
        if (description != null) {
            sb.append(" description=").append(description);
        }

        sb.append(" swapType=").append(swapType);
        if (passSwapType) {
            sb.append(" passSwapType=").append(passSwapType);
        }
        if (contentDefinitionName != null) {
            sb.append(" contentDefinitionName=").append(contentDefinitionName);
        }
        sb.append(" dontUseSecurityRule=").append(dontUseSecurityRule);

        if (dynamentSecurityName != null) {
            sb.append(" dynamentSecurityName=").append(dynamentSecurityName);
        }
        if (leasingTime != null) {
            sb.append(" leasingTime=").append(leasingTime);
        }
        if (validFrom != null) {
            sb.append(" validFrom=").append(validFrom);
        }
        if (validTo != null) {
            sb.append(" validTo=").append(validTo);
        }


        if (fullText) {
            sb.append(" fullText=").append(fullText);
        }
        if (passFullText) {
            sb.append(" passFullText=").append(passFullText);
        }

        if (prepareConstraint4Search) {
            sb.append(" prepareConstraint4Search=").append(prepareConstraint4Search);
        }

        if (passPrepareConstraint4Search) {
            sb.append(" passPrepareConstraint4Search=").append(passPrepareConstraint4Search);
        }
        if (passContentDefinition) {
            sb.append(" passContentDefinition=").append(passContentDefinition);
        }
        if (passLeasingTime) {
            sb.append(" passLeasingTime=").append(passLeasingTime);
        }
        if (passArchiveDepth) {
            sb.append(" passArchiveDepth=").append(passArchiveDepth);
        }
        if (passValidityPeriod) {
            sb.append(" passValidityPeriod=").append(passValidityPeriod);
        }
        sb.append(" notApplyInheritedEvents=").append(notApplyInheritedEvents);
        return sb.toString();
    }

    public final void setPassContentDefinition(boolean aFlag) {
        passContentDefinition = aFlag;
    }

    public final boolean getPassContentDefinition() {
        return passContentDefinition;
    }

    public final void setGroupNameForContentUpdate(String aGroupName) {
        groupNameForContentUpdate = aGroupName;
    }

    public final String getGroupNameForContentUpdate() {
        return groupNameForContentUpdate;
    }

    public final void setPassLeasingTime(boolean aFlag) {
        passLeasingTime = aFlag;
    }

    public final boolean getPassLeasingTime() {
        return passLeasingTime;
    }

    public void setPassArchiveDepth(boolean aFlag) {
        passArchiveDepth = aFlag;
    }

    public final boolean getPassArchiveDepth() {
        return passArchiveDepth;
    }

    public final void setPassValidityPeriod(boolean aFlag) {
        passValidityPeriod = aFlag;
    }

    public final boolean getPassValidityPeriod() {
        return passValidityPeriod;
    }

    public final void setPassFullText(boolean aFlag) {
        passFullText = aFlag;
    }

    public final boolean getPassFullText() {
        return passFullText;
    }

    public final void setPassPrepareConstraint4Search(boolean aFlag) {
        passPrepareConstraint4Search = aFlag;
    }

    public final boolean getPassPrepareConstraint4Search() {
        return passPrepareConstraint4Search;
    }

    public final void setPassSwapType(boolean aFlag) {
        passSwapType = aFlag;
    }

    public final boolean getPassSwapType() {
        return passSwapType;
    }

    /**
     * Expects one of the UPDATE_STATUS_* constants and does not check the value.
     * updateContentFromContentGroupPropertiesHelper treats any value other than NONE and ALL like
     * SELECTED. The four-argument group update treats only UPDATE_STATUS_SELECTED as
     * selected-only.
     */
    public final void setPropertiesUpdateType(int aStatus) {
        propertiesUpdateType = aStatus;
    }

    public final int getPropertiesUpdateType() {
        return propertiesUpdateType;
    }

    public final int getContentReleaseType() {
        return contentReleaseType;
    }

    public final void setContentReleaseType(int contentReleaseType) {
        this.contentReleaseType = contentReleaseType;
    }

    /**
     * No setter exists; the value changes only through init and
     * readContentProcessPropertiesFromRequest, as with getTrunacteArchive and
     * getShallUpdateSubobjects.
     */
    public final boolean getNoArchive() {
        return noArchive;
    }

    public boolean getTrunacteArchive() {
        return truncateArchive;
    }

    public final boolean getShallUpdateSubobjects() {
        return shallUpdateSubobjects;
    }

    public int getSwapType() {
        return swapType;
    }

    public void setSwapType(int anInt) {
        this.swapType = anInt;
    }

    /**
     * Null becomes "", which matters because setPathFromParent concatenates name into the path.
     */
    public final void setName(String aName) {
        if (aName == null) {
            this.name = "";
        } else {
            this.name = aName;
        }
    }

    public final String getName() {
        return name;
    }

    public final void setAlias(String aAlias) {
        if (aAlias == null) {
            this.alias = "";
        } else {
            this.alias = aAlias;
        }
    }

    public final String getAlias() {
        return alias;
    }

    public ContentGroupIdentity getOid() {
        return oid;
    }

    /**
     * Builds the path from the current name, so setName must be called first. With parent "root/a"
     * and name "b" the path becomes "root/a/b". A null parent makes the path just the name and
     * sets parentPath to "".
     */
    public final void setPathFromParent(String aPath) {
        if (aPath == null) {
            this.path = name;
        } else {
            this.path = aPath + "/" + name;
        }
        setParentPath(aPath);
    }

    public final String getPath() {
        return path;
    }

    public final void setDescription(String aDescription) {
        if (aDescription == null) {
            this.description = "";
        } else {
            this.description = aDescription;
        }
    }

    public final String getDescription() {
        return description;
    }

    /**
     * A null argument is ignored and keeps any earlier newPath. The comparison uses the stored
     * parentPath, so that must be set first: with parentPath "root/a", setNewPath("root/a") clears
     * newPath and isNewParent returns false.
     */
    public void setNewPath(String aNewPath) {
        if (aNewPath != null) {
            if (aNewPath.equals(parentPath)) {
                newPath = null;
            } else {
                newPath = aNewPath;
            }
        }
    }

    public boolean isNewParent() {
        return (newPath != null);
    }

    /**
     * Null becomes "", so getParentPath returns "" rather than null for a root when no move is
     * pending.
     */
    public final void setParentPath(String aParentPath) {
        if (aParentPath == null) {
            this.parentPath = "";
        } else {
            this.parentPath = aParentPath;
        }
    }

    /**
     * Regard the most current information about any prospect new parent path of this
     * content or group.
     * @return - path of the parent group of the object this ContentGroupPropertiesHelper belongs to
     */
    public final String getParentPath() {
        if (newPath != null) {
            return newPath;
        }
        return parentPath;
    }

    /**
     * A null or empty value both end as "", which the update methods translate into a null
     * definition ID on the target.
     */
    public final void setContentDefinitionName(String aDefinition) {
        if (aDefinition != null) {
            contentDefinitionName = aDefinition;
        } else {
            contentDefinitionName = "";
        }
    }

    public final String getContentDefinitionName() {
        return contentDefinitionName;
    }

    public final void setDynamentSecurityName(String aDynamentSecurityName) {
        if (aDynamentSecurityName == null) {
            dynamentSecurityName = "";
        } else {
            dynamentSecurityName = aDynamentSecurityName;
        }
    }

    public final String getDynamentSecurityName() {
        return dynamentSecurityName;
    }

    public final void setDontUseSecurityRule(boolean aDontUseSecurityRule) {
        this.dontUseSecurityRule = aDontUseSecurityRule;
    }

    public final boolean getDontUseSecurityRule() {
        return dontUseSecurityRule;
    }

    /**
     * Clears the field first, so invalid input leaves leasing time unset instead of keeping an
     * older value. "30" is stored, "abc" fails parseLong and yields "" with the stack trace sent
     * to Console.ignore. "-5" parses and is stored but is later written as -1.
     */
    public final void setLeasingTime(String aLeasingTime) {
        leasingTime = "";
        if (aLeasingTime != null && aLeasingTime.length() > 0) {
            try {
                Long.parseLong(aLeasingTime);
                leasingTime = aLeasingTime;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
            }
        }
    }

    /**
     * Same pattern as setLeasingTime but checked with Integer.parseInt: "3" is kept and "x" leaves
     * "". A value such as "-7" is stored and later written as -2 because it is not above -2.
     */
    public void setArchiveDepth(String aArchiveDepth) {
        archiveDepth = "";
        if (aArchiveDepth != null && aArchiveDepth.length() > 0) {
            try {
                Integer.parseInt(aArchiveDepth);
                archiveDepth = aArchiveDepth;
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace(Console.ignore);
            }
        }
    }

    public final String getLeasingTime() {
        return leasingTime;
    }

    /**
     * Returns -1 for "" without parsing; otherwise it converts through BasicStringTool.toLong with
     * -1 as the fallback argument. "15" gives 15, and the update methods store -1 whenever the
     * result is -1 or less.
     */
    public final long getLeasingTimeAsLong() {
        long result = -1;
        if (leasingTime.length() != 0) {
            result = BasicStringTool.toLong(leasingTime, result);
        }
        return result;
    }

    public final void setValidFrom(Date aValidTo) {
        this.validFrom = aValidTo;
    }

    public final Date getValidFrom() {
        return validFrom;
    }

    public final void setValidTo(Date aValidTo) {
        this.validTo = aValidTo;
    }

    public final Date getValidTo() {
        return validTo;
    }

    /**
     * Creates a new Period from the two dates on every call; the update methods call it only when
     * at least one date is set and store null otherwise.
     */
    public final Period getValidityPeriod() {
        return BAO.Period().newPeriod(validFrom, validTo);
    }

    /**
     * A null period leaves both dates unchanged, so it cannot be used to clear them; setValidFrom
     * and setValidTo with null do that.
     */
    public final void setValidityPeriod(Period aPeriod) {
        if (aPeriod != null) {
            this.validFrom = BAO.Period().getDateFrom(aPeriod);
            this.validTo = BAO.Period().getDateTo(aPeriod);
        }
    }

    public final void setFullText(boolean flag) {
        fullText = flag;
    }

    public final boolean getFullText() {
        return fullText;
    }

    public final void setPrepareConstraint4Search(boolean flag) {
        prepareConstraint4Search = flag;
    }

    public final boolean getPrepareConstraint4Search() {
        return prepareConstraint4Search;
    }

    /**
     * True when any member-level property has a value. Because prepareConstraint4Search defaults
     * to true, a fresh helper already returns true. archiveDepth and the security and event
     * settings are not considered.
     */
    public final boolean hasExplictMemberRelatedData() {
        boolean result = (fullText
                || prepareConstraint4Search
                || (contentDefinitionName.length() > 0)
                || (leasingTime.length() > 0)
                || (validFrom != null) || (validTo != null)
        );
        return result;
    }

    /**
     * Called when passing down properties manually
     * to avoid passing down old passing flags
     * which come from unchecked checkboxes
     */
    public final void readPassPropertiesFromRequest(DSWebletRequest req) {
        // Flags are cleared first because unchecked checkboxes send no parameter; only the
        // presence of each parameter is tested and its value is ignored.
        initPassFlags(false);
        if (req.getParameter("txFulltextUpdate") != null) {
            passFullText = true;
        }
        if (req.getParameter("txPrepareConstraint4SearchUpdate") != null) {
            passPrepareConstraint4Search = true;
        }
        if (req.getParameter("txSwapTypeUpdate") != null) {
            passSwapType = true;
        }
        if (req.getParameter("txDefinitionUpdate") != null) {
            passContentDefinition = true;
        }
        if (req.getParameter("txLeasingUpdate") != null) {
            passLeasingTime = true;
        }
        if (req.getParameter("txArchiveDepthUpdate") != null) {
            passArchiveDepth = true;
        }
        if (req.getParameter("txAppearanceUpdate") != null) {
            // the appearance checkbox controls passing of the validity period
            passValidityPeriod = true;
        }
    }

    /**
     * True when at least one of the seven pass flags is set; it reads the flags only and ignores
     * propertiesUpdateType.
     */
    public final boolean mayPassPropertiesToSubobjects() {
        boolean result = (passFullText
                || passPrepareConstraint4Search
                || passContentDefinition
                || passLeasingTime
                || passArchiveDepth
                || passSwapType
                || passValidityPeriod);
        return result;
    }

    /**
     * Update properties of provided ContentGroup using own property values.
     * Designed to update subgroups of given group, which inherits (some) of given group's properties.
     * @param contentGroup
     */
    public final void updateGroupFromContentGroupPropertiesHelper(ContentGroup contentGroup) {
        // With no dbIdent, no old event or period value objects are deleted before replacement.
        // updateInheritableObjects is true and selectedOnly is false, so every property is written
        // regardless of the pass flags.
        updateGroupFromContentGroupPropertiesHelper(contentGroup, null, null, true, false);
    }

    public final void updateGroupFromContentGroupPropertiesHelper(ContentGroup contentGroup, DBIdent dbIdent,
                                                                  TransactionHandler parentHandler, boolean updateInheritableObjects) {
        // Derives selectedOnly from propertiesUpdateType: only UPDATE_STATUS_SELECTED limits
        // writing to the flagged properties, while ALL and NONE both write everything here.
        updateGroupFromContentGroupPropertiesHelper(contentGroup, dbIdent, parentHandler, updateInheritableObjects,
                (propertiesUpdateType == UPDATE_STATUS_SELECTED));
    }

    /**
     * Writes the helper's values onto one group in a fixed order. Per-level settings (security,
     * events, swap type) are written only when updateInheritableObjects is true. Each inheritable
     * property is written when selectedOnly is false or its pass flag is set. All pass flags are
     * then stored unconditionally.
     */
    public final void updateGroupFromContentGroupPropertiesHelper(ContentGroup contentGroup, DBIdent dbIdent, TransactionHandler parentHandler, boolean updateInheritableObjects, boolean selectedOnly) {

        // properties assigned to one "folder level" per binding
        if (updateInheritableObjects) {
            BAO.ContentGroup().setDynamentSecurityName(contentGroup, dynamentSecurityName);
            BAO.ContentGroup().setDontUseSecurityRule(contentGroup, dontUseSecurityRule);
            // Old event declarations are deleted through the base manager inside parentHandler's
            // transaction before being replaced; without a dbIdent the old object is only detached
            // by the following setter.
            if ((dbIdent != null) && (contentGroup.getEventDeclarations() != null)) {
                BaseManager baseManager = ManagerService.getBaseManager();
                baseManager.delete(dbIdent, parentHandler, contentGroup.getEventDeclarations(), 0);
            }
            BAO.ContentGroup().setEventDeclarations(contentGroup, eventDeclarations);
            BAO.ContentGroup().setNotApplyInheritedEvents(contentGroup, notApplyInheritedEvents);
            contentGroup.setSwapType(swapType);
        }

        // "inheritable" properties,
        // pass them down only if "All" is checked or there are flags set
        if (!selectedOnly || passContentDefinition) {
            // An empty definition name clears the definition on the group by storing a null ID
            // rather than an empty one.
            if (contentDefinitionName.length() > 0) {
                BAO.ContentGroup().setContentDefinitionID(contentGroup, contentDefinitionName);
            } else {
                BAO.ContentGroup().setContentDefinitionID(contentGroup, null);
            }
        }

        if (!selectedOnly || passLeasingTime) {
            // Minutes are turned into milliseconds, so "15" becomes 900000. Anything at or below
            // -1, including an empty string, is stored as -1, which initializeFromContentGroup
            // later reads back as unset.
            if (getLeasingTimeAsLong() > -1) {
                // convert to miliseconds
                BAO.ContentGroup().setLeasingTime(contentGroup, getLeasingTimeAsLong() * 60000);
            } else {
                BAO.ContentGroup().setLeasingTime(contentGroup, -1);
            }
            BAO.ContentGroup().setPassLeasingTime(contentGroup, true);
        }

        if (!selectedOnly || passArchiveDepth) {
            // Depths above -2 are stored as parsed and everything else, including "" and "-7",
            // collapses to -2, the unset marker read back by initializeFromContentGroup.
            if (getArchiveDepthAsInt() > -2) {
                contentGroup.setArchiveDepth(getArchiveDepthAsInt());
            } else {
                contentGroup.setArchiveDepth(-2);
            }
            contentGroup.setSwtArchiveDepth(true);
        }

        if (!selectedOnly || passValidityPeriod) {
            // The group's current validity period is deleted first when a dbIdent is available, so
            // that the previous period object is removed within the same transaction before the
            // replacement is set.
            if (dbIdent != null) {
                BaseManager baseManager = ManagerService.getBaseManager();
                baseManager.delete(dbIdent, parentHandler, BAO.ContentGroup().getValidityPeriod(contentGroup), 0);
            }
            // With both dates absent the period is cleared; with either one present a period is
            // built, so an open-ended range with only validFrom or validTo is possible.
            if ((validFrom == null) && (validTo == null)) {
                BAO.ContentGroup().setValidityPeriod(contentGroup, null);
            } else {
                BAO.ContentGroup().setValidityPeriod(contentGroup, getValidityPeriod());
            }
        }

        if (!selectedOnly || passFullText) {
            BAO.ContentGroup().setFullText(contentGroup, fullText);
        }

        if (!selectedOnly || passPrepareConstraint4Search) {
            BAO.ContentGroup().setPrepareConstraint4Search(contentGroup, prepareConstraint4Search);
        }

        // These writes run regardless of selectedOnly. They overwrite the true values set in the
        // leasing and archive blocks above, so the group ends up recording exactly the helper's
        // pass flags.
        BAO.ContentGroup().setPassFullText(contentGroup, passFullText);
        BAO.ContentGroup().setPassPrepareConstraint4Search(contentGroup, passPrepareConstraint4Search);
        BAO.ContentGroup().setPassContentDefinition(contentGroup, passContentDefinition);
        BAO.ContentGroup().setPassLeasingTime(contentGroup, passLeasingTime);
        contentGroup.setSwtArchiveDepth(passArchiveDepth);
        BAO.ContentGroup().setPassValidityPeriod(contentGroup, passValidityPeriod);
    }

    /**
     * Regard explicit/passed down status for the [archive] attributes
     * @param content - to be updated
     * @param dbIdent - for deleting old Value Objects
     * @param parentHandler - for deleting old Value Objects
     */
    public final void updateContentFromContentGroupPropertiesHelper(StandardContent content, DBIdent dbIdent, TransactionHandler parentHandler) {

        // Content counterpart of the group update: it writes no security or event settings, and
        // swap type is governed by passSwapType instead of updateInheritableObjects.
        contentLogger.trace("updateContent attributes={}", new Object[]{reportToString()});

        // UPDATE_STATUS_NONE writes nothing. UPDATE_STATUS_ALL keeps all seven do… flags true. Any
        // other value copies the pass flags, so only flagged properties reach the content.
        if (propertiesUpdateType != UPDATE_STATUS_NONE) {
            boolean doPassContentDefinition = true;
            boolean doPassLeasingTime = true;
            boolean doPassArchiveDepth = true;
            boolean doPassValidityPeriod = true;
            boolean doPassFullText = true;
            boolean doPassPrepareConstraint4Search = true;
            boolean doPassSwapType = true;

            // specific properties only
            if (propertiesUpdateType != UPDATE_STATUS_ALL) {
                doPassContentDefinition = passContentDefinition;
                doPassLeasingTime = passLeasingTime;
                doPassArchiveDepth = passArchiveDepth;
                doPassValidityPeriod = passValidityPeriod;
                doPassFullText = passFullText;
                doPassPrepareConstraint4Search = passPrepareConstraint4Search;
                doPassSwapType = passSwapType;
            }

            if (doPassContentDefinition) {
                // As for groups, an empty name becomes a null definition ID on the content.
                if (contentDefinitionName.length() > 0) {
                    BAO.StandardContent().setContentDefinitionID(content, contentDefinitionName);
                } else {
                    BAO.StandardContent().setContentDefinitionID(content, null);
                }
            }

            if (doPassLeasingTime) {
                // Same conversion as the group path: minutes times 60000, with -1 stored when
                // leasing time is unset or not positive.
                if (getLeasingTimeAsLong() > -1) {
                    // convert to miliseconds
                    BAO.StandardContent().setLeasingTime(content, getLeasingTimeAsLong() * 60000);
                } else {
                    BAO.StandardContent().setLeasingTime(content, -1);
                }
            }

            if (doPassArchiveDepth) {
                // Values not above -2 are stored as -2, matching the group's unset marker.
                if (getArchiveDepthAsInt() > -2) {
                    content.setArchiveDepth(getArchiveDepthAsInt());
                } else {
                    content.setArchiveDepth(-2);
                }
            }

            if (doPassValidityPeriod) {
                // The content's current appearance object holds its validity period, so it is
                // deleted first when a dbIdent is available, before the new period, or null, is
                // assigned.
                if ((dbIdent != null) && (content.getAppearance() != null)) {
                    BaseManager baseManager = ManagerService.getBaseManager();
                    baseManager.delete(dbIdent, parentHandler, content.getAppearance(), 0);
                }
                Period validityPeriod = null;
                // Stays null unless at least one date is set, so a helper without dates clears the
                // content's period.
                if ((validFrom != null) || (validTo != null)) {
                    validityPeriod = getValidityPeriod();
                }
                BAO.StandardContent().setValidityPeriod(content, validityPeriod);
            }
            if (doPassFullText) {
                BAO.StandardContent().setFullText(content, fullText);
            }

            if (doPassPrepareConstraint4Search) {
                BAO.StandardContent().setPrepareConstraint4Search(content, prepareConstraint4Search);
            }
            if (doPassSwapType) {
                content.setSwapType(swapType);
            }
        }
    }

    /**
     * A null request restores the same process defaults as init. With a request, the three
     * booleans come from BasicStringTool.isPositive. The release type is raised to
     * RELEASETYPE_FINALONLY when below it, so -1 becomes 0.
     */
    public final void readContentProcessPropertiesFromRequest(DSWebletRequest req) {
        if (req != null) {
            noArchive = BasicStringTool.isPositive(req.getParameter("cis.messageoption.param.contentgroup.archive"));
            shallUpdateSubobjects = BasicStringTool.isPositive(req.getParameter("cis.messageoption.param.contentgroup.subgroup.contents"));
            contentReleaseType = req.getParameterAsInt("cis.messageoption.param.contentgroup.status.content");
            truncateArchive = BasicStringTool.isPositive(req.getParameter("cis.messageoption.param.contentgroup.archive.truncate"));
            if (contentReleaseType < RELEASETYPE_FINALONLY) {
                contentReleaseType = RELEASETYPE_FINALONLY;
            }
        } else {
            noArchive = true;
            shallUpdateSubobjects = false;
            truncateArchive = true;
            contentReleaseType = RELEASETYPE_UNKNOWN;
        }
    }

    /**
     * Text and number parameters are applied only when present, so absent fields keep their
     * current values. The four boolean parameters are assigned on every call from isPositive of
     * the raw value. Pass flags are then rebuilt from their checkboxes. req is used without a null
     * check, unlike readContentProcessPropertiesFromRequest.
     */
    public void readContentGroupPropertiesFromRequest(DSWebletRequest req) {
        String value;
        value = req.getParameter("txContentGroup");
        if (value != null) {
            setName(value);
        }
        value = req.getParameter("txGroupAlias");
        if (value != null)
            setAlias(value);
        value = req.getParameter("paramSwapType");
        // Uses the single-argument BasicStringTool.toInt; whatever it returns for non-numeric
        // input becomes the swap type directly, since no range check follows.
        if (value != null)
            setSwapType(BasicStringTool.toInt(value));
        value = req.getParameter("txDescription");
        if (value != null)
            setDescription(value);
        value = req.getParameter("txDefinition");
        if (value != null)
            setContentDefinitionName(value);
        value = req.getParameter("txLeasing");
        if (value != null)
            setLeasingTime(value);
        value = req.getParameter("txArchiveDepth");
        if (value != null)
            setArchiveDepth(value);
        value = req.getParameter("paramDynamentSecurity");
        if (value != null)
            setDynamentSecurityName(value);

        value = req.getParameter("paramDontUseSecurityRule");
        setDontUseSecurityRule(BasicStringTool.isPositive(value));

        value = req.getParameter("paramFullText");
        setFullText(BasicStringTool.isPositive(value));

        value = req.getParameter("paramPrepareConstraint4Search");
        setPrepareConstraint4Search(BasicStringTool.isPositive(value));

        value = req.getParameter("paramNotApplyInheritedEvents");
        setNotApplyInheritedEvents(BasicStringTool.isPositive(value));

        readPassPropertiesFromRequest(req);
    }

    public Attribute getEventDeclarations() {
        return eventDeclarations;
    }

    public void setEventDeclarations(Attribute eventDeclarations) {
        this.eventDeclarations = eventDeclarations;
    }

    public boolean getNotApplyInheritedEvents() {
        return notApplyInheritedEvents;
    }

    public void setNotApplyInheritedEvents(boolean notApplyInheritedEvents) {
        this.notApplyInheritedEvents = notApplyInheritedEvents;
    }

    public String getArchiveDepth() {
        return archiveDepth;
    }

    /**
     * Returns -2 for "" without parsing, otherwise BasicStringTool.toInt with -2 as the fallback
     * argument; "3" gives 3, and the update methods treat -2 and below as unset.
     */
    private int getArchiveDepthAsInt() {
        int result = -2;
        if (archiveDepth.length() != 0) {
            result = BasicStringTool.toInt(archiveDepth, result);
        }
        return result;
    }
}
