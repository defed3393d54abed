/*
 * Holds the settings and summary of a user and user group import or export as one serializable
 * bean. It keeps the counts of exported and unexportable users and groups, the encoding, who
 * exported and when, and an end status. Flags choose which users, groups, roles and attributes are
 * imported, deleted or removed, and per-attribute import rules refine this. The two setData
 * overloads fill most fields from an ExportConnector or a StandardImportConnector, reading the
 * flags through the matching BAO accessor and copying the connector's rules into new maps.
 * getUserAttributeImportAction and getUserGroupAttributeImportAction then return the action for
 * one attribute, or the stored default when no rule exists.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.imex.AttributeImportRule;
import de.elvotec.dbaccess.idea.bb.user.imex.ExportConnector;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.idea.bb.iolet.support.IoletSession;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ImExMetaData implements Serializable
{
    /**
     * A fixed serialVersionUID keeps the serialized form's version stable; changing it makes
     * instances serialized before the change unreadable.
     */
    private static final long serialVersionUID = 7974003377595870181L;

    /**
     * The totals, directoryName and the two end status fields are set only through their setters;
     * neither setData overload fills them.
     */
    private String directoryName;
    private int totalExportedUsers;
    private int totalExportedUserGroups;
    private int totalUnexportableUsers;
    private int totalUnexportableUserGroups;
    /**
     * The constructor sets this to UTF-8; only setEncoding or the ExportConnector overload of
     * setData change it.
     */
    private String encoding;
    private String exportedBy;
    /**
     * When setData fills this, it holds the text of Date.toString, not a parsed or sortable
     * timestamp.
     */
    private String exportedOn;
    private int exportEndStatus;
    private String exportEndStatusReason;

    private boolean toDeleteUserAttributeDifference;
    private boolean toDeleteUserGroupAttributeDifference;
    private boolean toDeleteUserDifference;
    private boolean toDeleteUserGroupDifference;
    private boolean toDeleteRolesDifference;
    private boolean toImportUserAttributes;
    private boolean toImportUserGroupAttributes;
    private boolean toImportRoles;
    private boolean toImportUserGroups;
    private boolean toNotImportExistingUserGroups;
    private boolean toInsertMissingUserGroups;
    private boolean toImportUsers;
    private boolean toNotImportExistingUsers;
    private boolean toValidate;
    /**
     * This is the action for any user attribute that has no rule of its own in
     * userAttributeImportRules.
     */
    private int defaultUserAttributeImportAction;
    private int defaultUserGroupAttributeImportAction;
    /**
     * This flag, userImportAction, toValidate and the three toRemove flags below change only
     * through their setters; neither setData overload assigns them.
     */
    private boolean toDeleteUserBeforeImport;
    private int userImportAction;

    private boolean toRemoveUserGroups;
    private boolean toRemoveRoles;
    private boolean toRemoveAttributes;

    /**
     * The key is AttributeImportRule.getAttributeName. The TreeMap keeps names sorted and holds
     * one rule per name, and the last rule put wins.
     */
    private Map <String, AttributeImportRule > userAttributeImportRules;
    private Map <String, AttributeImportRule > userGroupAttributeImportRules;

    /**
     * Starting with empty rule maps lets the lookup methods work before any setData call; by Java
     * defaults, all flags start false and all numbers zero.
     */
    public ImExMetaData()
    {
        encoding = "UTF-8";
        userAttributeImportRules = new TreeMap <> ();
        userGroupAttributeImportRules = new TreeMap <> ();
    }

    public String getDirectoryName()
    {
        return directoryName;
    }

    public void setDirectoryName(String directoryName)
    {
        this.directoryName = directoryName;
    }

    public int getTotalExportedUsers()
    {
        return totalExportedUsers;
    }

    public void setTotalExportedUsers(int totalExportedUsers)
    {
        this.totalExportedUsers = totalExportedUsers;
    }

    public int getTotalExportedUserGroups()
    {
        return totalExportedUserGroups;
    }

    public void setTotalExportedUserGroups(int totalExportedUserGroups)
    {
        this.totalExportedUserGroups = totalExportedUserGroups;
    }

    public int getTotalUnexportableUsers()
    {
        return totalUnexportableUsers;
    }

    public void setTotalUnexportableUsers(int totalUnexportableUsers)
    {
        this.totalUnexportableUsers = totalUnexportableUsers;
    }

    public int getTotalUnexportableUserGroups()
    {
        return totalUnexportableUserGroups;
    }

    public void setTotalUnexportableUserGroups(int totalUnexportableUserGroups)
    {
        this.totalUnexportableUserGroups = totalUnexportableUserGroups;
    }

    public String getExportedBy()
    {
        return exportedBy;
    }

    public void setExportedBy(String exportedBy)
    {
        this.exportedBy = exportedBy;
    }

    public String getExportedOn()
    {
        return exportedOn;
    }

    public void setExportedOn(String exportedOn)
    {
        this.exportedOn = exportedOn;
    }

    public int getExportEndStatus()
    {
        return exportEndStatus;
    }

    public void setExportEndStatus(int exportEndStatus)
    {
        this.exportEndStatus = exportEndStatus;
    }

    public String getExportEndStatusReason()
    {
        return exportEndStatusReason;
    }

    public void setExportEndStatusReason(String exportEndStatusReason)
    {
        this.exportEndStatusReason = exportEndStatusReason;
    }

    public Map <String, AttributeImportRule > getUserAttributeImportRules()
    {
        return userAttributeImportRules;
    }

    public AttributeImportRule getUserAttributeImportRule (String attributeName)
    {
    	// Returns null when no rule is stored under the name. Unlike addUserAttributeImportRule,
    	// this lookup needs a non-null map.
    	return userAttributeImportRules.get (attributeName);
    }
    
    /**
     * Stores the given map object itself, so later changes made through the caller's reference
     * show up in the lookups here.
     */
    public void setUserAttributeImportRules(Map <String, AttributeImportRule > userAttributeImportRules)
    {
        this.userAttributeImportRules = userAttributeImportRules;
    }

    public void addUserAttributeImportRule(AttributeImportRule attributeImportRule)
    {
        // Recreates the map when a setter left it null. A rule whose name is already present
        // replaces the old rule.
        if (userAttributeImportRules == null)
            userAttributeImportRules = new TreeMap <> ();

        userAttributeImportRules.put(attributeImportRule.getAttributeName(),
                attributeImportRule);
    }

    public AttributeImportRule getUserGroupAttributeImportRule (String attributeName)
    {
    	return userGroupAttributeImportRules.get (attributeName);
    }

    public Map <String, AttributeImportRule > getUserGroupAttributeImportRules()
    {
        return userGroupAttributeImportRules;
    }

    public void setUserGroupAttributeImportRules(Map <String, AttributeImportRule > userGroupAttributeImportRules)
    {
        this.userGroupAttributeImportRules = userGroupAttributeImportRules;
    }

    /**
     * This behaves the same as addUserAttributeImportRule, for the user group rule map.
     */
    public void addUserGroupAttributeImportRule(AttributeImportRule userGroupAttributeImportRule)
    {
        if (userGroupAttributeImportRules == null)
            userGroupAttributeImportRules = new TreeMap <> ();

        userGroupAttributeImportRules.put(userGroupAttributeImportRule.getAttributeName(),
                userGroupAttributeImportRule);
    }

    public boolean isToDeleteUserAttributeDifference()
    {
        return toDeleteUserAttributeDifference;
    }

    public void setToDeleteUserAttributeDifference(boolean toDeleteUserAttributeDifference)
    {
        this.toDeleteUserAttributeDifference = toDeleteUserAttributeDifference;
    }

    public boolean isToDeleteUserGroupAttributeDifference()
    {
        return toDeleteUserGroupAttributeDifference;
    }

    public void setToDeleteUserGroupAttributeDifference(boolean toDeleteUserGroupAttributeDifference)
    {
        this.toDeleteUserGroupAttributeDifference = toDeleteUserGroupAttributeDifference;
    }

    public boolean isToDeleteUserDifference()
    {
        return toDeleteUserDifference;
    }

    public void setToDeleteUserDifference(boolean toDeleteUserDifference)
    {
        this.toDeleteUserDifference = toDeleteUserDifference;
    }

    public boolean isToDeleteUserGroupDifference()
    {
        return toDeleteUserGroupDifference;
    }

    public void setToDeleteUserGroupDifference(boolean toDeleteUserGroupDifference)
    {
        this.toDeleteUserGroupDifference = toDeleteUserGroupDifference;
    }

    public boolean isToDeleteRolesDifference()
    {
        return toDeleteRolesDifference;
    }

    public void setToDeleteRolesDifference(boolean toDeleteRolesDifference)
    {
        this.toDeleteRolesDifference = toDeleteRolesDifference;
    }

    public boolean isToImportUserAttributes()
    {
        return toImportUserAttributes;
    }

    public void setToImportUserAttributes(boolean toImportUserAttributes)
    {
        this.toImportUserAttributes = toImportUserAttributes;
    }

    public boolean isToImportUserGroupAttributes()
    {
        return toImportUserGroupAttributes;
    }

    public void setToImportUserGroupAttributes(boolean toImportUserGroupAttributes)
    {
        this.toImportUserGroupAttributes = toImportUserGroupAttributes;
    }

    public boolean isToImportRoles()
    {
        return toImportRoles;
    }

    public void setToImportRoles(boolean toImportRoles)
    {
        this.toImportRoles = toImportRoles;
    }

    public boolean isToImportUserGroups()
    {
        return toImportUserGroups;
    }

    public void setToImportUserGroups(boolean toImportUserGroups)
    {
        this.toImportUserGroups = toImportUserGroups;
    }

    public int getDefaultUserAttributeImportAction()
    {
        return defaultUserAttributeImportAction;
    }

    public void setDefaultUserAttributeImportAction(int defaultAttributeImportAction)
    {
        this.defaultUserAttributeImportAction = defaultAttributeImportAction;
    }

    public int getDefaultUserGroupAttributeImportAction()
    {
        return defaultUserGroupAttributeImportAction;
    }

    public void setDefaultUserGroupAttributeImportAction(int defaultUserGroupAttributeImportAction)
    {
        this.defaultUserGroupAttributeImportAction = defaultUserGroupAttributeImportAction;
    }

    public boolean isToImportUsers()
    {
        return toImportUsers;
    }

    public void setToImportUsers(boolean toImportUsers)
    {
        this.toImportUsers = toImportUsers;
    }

    /**
     * Lists the name of every scalar field once: the ten summary fields first, then the flags and
     * actions. The two rule maps are not listed.
     */
    private static final String[] propertyNames =
    {
            "directoryName",
            "totalExportedUsers",
            "totalExportedUserGroups",
            "totalUnexportableUsers",
            "totalUnexportableUserGroups",
            "encoding",
            "exportedBy",
            "exportedOn",
            "exportEndStatus",
            "exportEndStatusReason",

            "toDeleteUserAttributeDifference",
            "toDeleteUserGroupAttributeDifference",
            "toDeleteUserDifference",
            "toDeleteUserGroupDifference",
            "toDeleteRolesDifference",
            "toImportUserAttributes",
            "toImportUserGroupAttributes",
            "toImportRoles",
            "toImportUserGroups",
            "toImportUsers",
            "toInsertMissingUserGroups",
            "toNotImportExistingUserGroups",
            "toNotImportExistingUsers",
            "toValidate",
            "defaultUserAttributeImportAction",
            "defaultUserGroupAttributeImportAction",
            "toDeleteUserBeforeImport",
            "userImportAction",
            "toRemoveUserGroups",
            "toRemoveRoles",
            "toRemoveAttributes"

    };

    /**
     * Returns a fresh copy on each call, so a caller that changes the array leaves propertyNames
     * as it was. The declared type is Object, so a cast is needed to use the result as String[].
     */
    public static java.lang.Object getPropertyNames()
    {
        String[] fields = new String[propertyNames.length];
        System.arraycopy(propertyNames, 0, fields, 0, propertyNames.length);
        return fields;
    }

    /**
     * Copies the export connector's encoding, thirteen flags read through BAO.ExportConnector,
     * both default actions and both rule sets.
     */
    public final void setData(ExportConnector ec, IoletSession session)
    {
        this.encoding = ec.getEncoding();

        toDeleteRolesDifference = BAO.ExportConnector().isToDeleteRolesDifference(ec);
        toDeleteUserAttributeDifference = BAO.ExportConnector().isToDeleteUserAttributeDifference(ec);
        toDeleteUserDifference = BAO.ExportConnector().isToDeleteUserDifference(ec);
        toDeleteUserGroupAttributeDifference = BAO.ExportConnector().isToDeleteUserGroupAttributeDifference(ec);
        toDeleteUserGroupDifference = BAO.ExportConnector().isToDeleteUserGroupDifference(ec);
        toImportRoles = BAO.ExportConnector().isToImportRoles(ec);
        toImportUserAttributes = BAO.ExportConnector().isToImportUserAttributes(ec);
        toImportUserGroupAttributes = BAO.ExportConnector().isToImportUserGroupAttributes(ec);
        toImportUserGroups = BAO.ExportConnector().isToImportUserGroups(ec);
        toNotImportExistingUserGroups = BAO.ExportConnector().isToNotImportExistingUserGroups(ec);
        toInsertMissingUserGroups = BAO.ExportConnector().isToInsertMissingUserGroups(ec);
        toImportUsers = BAO.ExportConnector().isToImportUsers(ec);
        toNotImportExistingUsers = BAO.ExportConnector().isToNotImportExistingUsers(ec);

        defaultUserAttributeImportAction = ec.getDefaultUserAttributeImportAction();
        defaultUserGroupAttributeImportAction = ec.getDefaultUserGroupAttributeImportAction();

        // exportedBy and exportedOn record the session user who made this call and the time of the
        // call, not values stored on the connector.
        this.exportedBy = session.getSessionUserData().getUser().getName();
        this.exportedOn = new Date().toString();

        // Both rule maps are replaced by new TreeMaps, so rules from earlier calls or setters are
        // dropped. If the connector yields two rules with the same name, the later one stays.
        this.userAttributeImportRules = new TreeMap <> ();
        Iterator <AttributeImportRule> it = ec.userAttributeImportRulesIterator();
        while (it.hasNext())
        {
            AttributeImportRule aat = it.next();

            userAttributeImportRules.put(aat.getAttributeName(),
                    aat);
        }

        this.userGroupAttributeImportRules = new TreeMap <> ();
        it = ec.userGroupAttributeImportRulesIterator();
        while (it.hasNext())
        {
            AttributeImportRule aat = it.next();

            userGroupAttributeImportRules.put(aat.getAttributeName(),
                    aat);
        }
    }

    /**
     * Fills the same fields as the ExportConnector overload through BAO.StandardImportConnector,
     * but leaves encoding as it was: the constructor's UTF-8 or the last value set.
     */
    public final void setData(StandardImportConnector sic, IoletSession session)
    {
        toDeleteRolesDifference = BAO.StandardImportConnector().isToDeleteRolesDifference(sic);
        toDeleteUserAttributeDifference = BAO.StandardImportConnector().isToDeleteUserAttributeDifference(sic);
        toDeleteUserDifference = BAO.StandardImportConnector().isToDeleteUserDifference(sic);
        toDeleteUserGroupAttributeDifference = BAO.StandardImportConnector().isToDeleteUserGroupAttributeDifference(sic);
        toDeleteUserGroupDifference = BAO.StandardImportConnector().isToDeleteUserGroupDifference(sic);
        toImportRoles = BAO.StandardImportConnector().isToImportRoles(sic);
        toImportUserAttributes = BAO.StandardImportConnector().isToImportUserAttributes(sic);
        toImportUserGroupAttributes = BAO.StandardImportConnector().isToImportUserGroupAttributes(sic);
        toImportUserGroups = BAO.StandardImportConnector().isToImportUserGroups(sic);
        toNotImportExistingUserGroups = BAO.StandardImportConnector().isToNotImportExistingUserGroups(sic);
        toInsertMissingUserGroups = BAO.StandardImportConnector().isToInsertMissingUserGroups(sic);
        toImportUsers = BAO.StandardImportConnector().isToImportUsers(sic);
        toNotImportExistingUsers = BAO.StandardImportConnector().isToNotImportExistingUsers(sic);

        defaultUserAttributeImportAction = sic.getDefaultUserAttributeImportAction();
        defaultUserGroupAttributeImportAction = sic.getDefaultUserGroupAttributeImportAction();

        this.exportedBy = session.getSessionUserData().getUser().getName();
        this.exportedOn = new Date().toString();

        // This overload iterates with a raw Iterator, so each element is cast to
        // AttributeImportRule before it is stored.
        Iterator it = sic.userAttributeImportRulesIterator();
        this.userAttributeImportRules = new TreeMap <> ();
        while (it.hasNext())
        {
            AttributeImportRule aat = (AttributeImportRule) it.next();
            userAttributeImportRules.put(aat.getAttributeName(),
                    aat);
        }

        it = sic.userGroupAttributeImportRulesIterator();
        this.userGroupAttributeImportRules = new TreeMap <> ();
        while (it.hasNext())
        {
            AttributeImportRule aat = (AttributeImportRule) it.next();
            userGroupAttributeImportRules.put(aat.getAttributeName(),
                    aat);
        }
    }

    public boolean isToValidate()
    {
        return toValidate;
    }

    public void setToValidate(boolean toValidate)
    {
        this.toValidate = toValidate;
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

    /**
     * The map is keyed by attribute name, so attributePath matches only when it equals a rule's
     * name. Example: with a rule named email whose action is 2 and a default of 0, email gives 2
     * and phone gives 0.
     */
    public int getUserAttributeImportAction(String attributePath)
    {
        AttributeImportRule rule = userAttributeImportRules.get(attributePath);
        if (rule != null)
            return rule.getAction();
        return defaultUserAttributeImportAction;
    }

    /**
     * Does the same lookup as getUserAttributeImportAction, against the user group rules and the
     * user group default.
     */
    public int getUserGroupAttributeImportAction(String attributePath)
    {
        AttributeImportRule rule = userGroupAttributeImportRules.get(attributePath);
        if (rule != null)
            return rule.getAction();
        return defaultUserGroupAttributeImportAction;
    }

    public boolean isToDeleteUserBeforeImport()
    {
        return toDeleteUserBeforeImport;
    }

    public void setToDeleteUserBeforeImport(boolean toDeleteUserBeforeImport)
    {
        this.toDeleteUserBeforeImport = toDeleteUserBeforeImport;
    }

    public boolean isToRemoveUserGroups()
    {
        return toRemoveUserGroups;
    }

    public void setToRemoveUserGroups(boolean toRemoveUserGroups)
    {
        this.toRemoveUserGroups = toRemoveUserGroups;
    }

    public boolean isToRemoveRoles()
    {
        return toRemoveRoles;
    }

    public void setToRemoveRoles(boolean toRemoveRoles)
    {
        this.toRemoveRoles = toRemoveRoles;
    }

    public boolean isToRemoveAttributes()
    {
        return toRemoveAttributes;
    }

    public void setToRemoveAttributes(boolean toRemoveAttributes)
    {
        this.toRemoveAttributes = toRemoveAttributes;
    }

    public int getUserImportAction()
    {
        return userImportAction;
    }

    public void setUserImportAction(int userImportAction)
    {
        this.userImportAction = userImportAction;
    }

    /**
     * Both setData overloads copy this flag from their connector, while userImportAction above is
     * set only through its setter.
     */
    public boolean isToNotImportExistingUsers()
    {
        return toNotImportExistingUsers;
    }

    public void setToNotImportExistingUsers(boolean toNotImportExistingUsers)
    {
        this.toNotImportExistingUsers = toNotImportExistingUsers;
    }

    public boolean isToNotImportExistingUserGroups()
    {
        return toNotImportExistingUserGroups;
    }

    public void setToNotImportExistingUserGroups(boolean toNotImportExistingUserGroups)
    {
        this.toNotImportExistingUserGroups = toNotImportExistingUserGroups;
    }

    /**
     * Both setData overloads fill this flag, next to toNotImportExistingUserGroups, from their
     * connector's accessor.
     */
    public boolean isToInsertMissingUserGroups()
    {
        return toInsertMissingUserGroups;
    }

    public void setToInsertMissingUserGroups(boolean toInsertMissingUserGroups)
    {
        this.toInsertMissingUserGroups = toInsertMissingUserGroups;
    }
}
