package de.elvotec.idea.bb.user.imex;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

/**
 * Transport item for all users found by a user query. On export every matching user is written
 * as a user item below "subitems/user/item-[login]/" of this item (see
 * {@link FilteredUserTransportItemZipArchiveStrategy}); on import these user items are imported
 * one after the other with the import behaviour of this item. A user item that asks for an
 * interactive decision stops the import until the answer is given.
 */
public class FilteredUserTransportItem extends AbstractTransportItem implements FilteredUserTransportItemConstants {

    private static final long serialVersionUID = 1L;

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * Public constant for the transport item type name.
     */
    public static final String TYPE_NAME = "filtereduser";

    /**
     * These import behaviour settings are passed to every user item by initUserItem.
     */
    private boolean doNotImportIfUserExists;

    private boolean useExistingUserUserGroups;

    private String groupImportBehaviour;

    private boolean useExistingUserNdsReference;

    private String ndsImportBehaviour;

    /** Values of the filter attributes of the dialog data, by attribute name. */
    private final Map<String, String> filterValues = new LinkedHashMap<String, String>();

    /** Input of the running import; null until the first import call. */
    private InputHandler inputHandler;

    /** Entry paths of the user items still to import ("[type]/[entry]/subitems/user/item-[login]"). */
    private List<String> pendingUserEntries;

    /**
     * This is the index into pendingUserEntries of the next entry. It advances before the import,
     * so a user item waiting for a decision is not started again on resume.
     */
    private int nextUserEntry;

    /** User item waiting for an interactive decision. */
    private UserTransportItem currentUserItem;

    public FilteredUserTransportItem() {
        // The item stays unfinished until importObject has gone through all user items.
        setFinished(false);
        setResourceKey("lblUser");
    }

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    /**
     * The type is fixed to TYPE_NAME, and this setter ignores its argument.
     */
    public void setTypeName(String type) {
        // can not set type of FilteredUserTransportItem
    }

    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);
        this.doNotImportIfUserExists = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, NOT_IMPORT_IF_USER_EXISTS));
        this.useExistingUserUserGroups = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, USE_EXISTING_USER_USERGROUPS));
        this.groupImportBehaviour = UserTransportPackageHelper.getUserAttributeValue(dialogData, USERGROUP_IMPORT_BEHAVIOUR);
        this.useExistingUserNdsReference = BasicStringTool.isPositive(UserTransportPackageHelper.getUserAttributeValue(dialogData, NDS_USE_EXISTING_USER_REFERENCE));
        this.ndsImportBehaviour = UserTransportPackageHelper.getUserAttributeValue(dialogData, NDS_IMPORT_BEHAVIOUR);

        // The old filters are cleared so that a second read drops filters no longer present. Null
        // values are not kept, so getMetadata writes only the filters that are set.
        this.filterValues.clear();
        for (String name : USER_FILTER_ATTRIBUTES) {
            String value = UserTransportPackageHelper.getUserAttributeValue(dialogData, name);
            if (value != null) {
                this.filterValues.put(name, value);
            }
        }
    }

    @Override
    public void fromMetadata(Attribute metadataAttr) {
        // The dialog data lies below "dialogData", as getMetadata writes it.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");
        fromDialogData(dialogDataAttr);
    }

    /**
     * Non-interactive runs cannot show dialogs; the same defaults as for a single user item are
     * used.
     */
    @Override
    public void setExternConfiguration() {
        // Only the interactive options are replaced; all other behaviours stay as read.
        if (OPT_INTERACTIVE_GROUP_BEHAVIOUR.equals(this.groupImportBehaviour))
            this.groupImportBehaviour = OPT_CREATE_GROUPS_ON_IMPORT;
        if (OPT_NDS_INTERACTIVE_BEHAVIOUR.equals(this.ndsImportBehaviour))
            this.ndsImportBehaviour = OPT_NO_NDS_REFERENCE;
    }

    /**
     * The dialog data holds the import behaviour and the filter attributes, so that
     * {@link FilteredUserTransportItemDialogHelper#getUserQuery(Attribute)} can build the user
     * query from the metadata.
     */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");
        BAO.Attribute().appendChild(result, dialogDataAttr);

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(NOT_IMPORT_IF_USER_EXISTS, Boolean.toString(this.doNotImportIfUserExists)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(USE_EXISTING_USER_USERGROUPS, Boolean.toString(this.useExistingUserUserGroups)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(USERGROUP_IMPORT_BEHAVIOUR, this.groupImportBehaviour));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(NDS_USE_EXISTING_USER_REFERENCE, Boolean.toString(this.useExistingUserNdsReference)));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(NDS_IMPORT_BEHAVIOUR, this.ndsImportBehaviour));

        // The LinkedHashMap writes the filters in the order of USER_FILTER_ATTRIBUTES.
        for (Map.Entry<String, String> entry : this.filterValues.entrySet()) {
            BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new FilteredUserTransportItemDialogHelper();
    }

    /**
     * Computes the entry prefix of this item if no caller has set one, as a single user item does.
     */
    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        // A prefix already set by a caller is kept. A computed prefix is put into the context for
        // the export below.
        String zipEntryPrefix = context.get("rde.trpackage.entryPrefix");
        if (zipEntryPrefix == null) {
            zipEntryPrefix = UserTransportPackageImExHelper.getZipEntryPrefix(this.getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
        }
        super.exportItem(session, context, strategyFactoryId);
    }

    /**
     * Passes the import behaviour of this item on to a user item.
     */
    public void initUserItem(UserTransportItem userItem) {
        userItem.setDoNotImportIfUserExists(this.doNotImportIfUserExists);
        userItem.setUseExistingUserUserGroups(this.useExistingUserUserGroups);
        userItem.setGroupImportBehaviour(this.groupImportBehaviour);
        userItem.setUseExistingUserNdsReference(this.useExistingUserNdsReference);
        userItem.setNdsImportBehaviour(this.ndsImportBehaviour);
    }

    /**
     * @return true until the import has been started with the input handler of the package
     */
    public boolean isInputHandlerNotSet() {
        return this.inputHandler == null;
    }

    /**
     * The first call gets the {@link InputHandler} of the package and collects the user items of
     * this entry; later calls (with null) resume after an interactive decision. Returns the
     * interactive result of a user item, or null once all users are imported.
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        // Only an InputHandler argument starts the import. It also resets the index and the
        // waiting user item.
        if (importObject instanceof InputHandler) {
            this.inputHandler = (InputHandler) importObject;
            String entryName = context.get("rde.trpackage.packageEntryName");
            this.pendingUserEntries = collectUserEntries(entryName);
            this.nextUserEntry = 0;
            this.currentUserItem = null;
        }
        // A call with null before the first start finishes the item with nothing imported.
        if (this.inputHandler == null || this.pendingUserEntries == null) {
            transport_packagesLogger.debug("FilteredUserTransportItem: import not started, nothing to import");
            setFinished(true);
            return null;
        }

        // a user item waiting for a decision gets it first
        if (this.currentUserItem != null) {
            UserTransportItem userItem = this.currentUserItem;
            // The decision is handed on once and then cleared, so it cannot apply to a later user
            // item.
            userItem.setInteractiveImportAction(getInteractiveImportAction());
            setInteractiveImportAction(null);
            TransportItemImportResult result = userItem.importObject(session, null, context);
            // A user item that is still unfinished and returns a result asks again, so it keeps
            // waiting.
            if (!userItem.isFinished() && result != null) {
                return result;
            }
            this.currentUserItem = null;
        }

        while (this.nextUserEntry < this.pendingUserEntries.size()) {
            // Cancelling is checked before each user. The item then returns without being marked
            // finished.
            if (TransportPackageHelper.isImExCancelled(session, context.getProcessInfoKey())) {
                return null;
            }
            String userEntry = this.pendingUserEntries.get(this.nextUserEntry++);
            UserTransportItem userItem = createUserItem(userEntry);
            User user = readUser(userEntry);
            if (user == null) {
                // An unreadable user is reported as FAILED and skipped; the remaining users are
                // still imported.
                addToReport(session, userEntry + " - FAILED", context, true);
                continue;
            }
            TransportItemImportResult result = userItem.importObject(session, user, context);
            // The entry index already points past this user, so the next call resumes with the
            // waiting item and then the next entry.
            if (!userItem.isFinished() && result != null) {
                this.currentUserItem = userItem;
                return result;
            }
        }
        setFinished(true);
        return null;
    }

    /**
     * Lists the user item folders of the given entry of this item type.
     */
    private List<String> collectUserEntries(String entryName) {
        List<String> result = new ArrayList<String>();
        // For example, the login "jdoe" gives the entry
        // "filtereduser/[entry]/subitems/user/item-jdoe".
        String userItemsPath = TYPE_NAME + "/" + entryName + "/" + SUBITEMS + "/" + UserTransportItem.TYPE_NAME;
        Collection<String> children = this.inputHandler.getChildren(userItemsPath);
        if (children != null) {
            for (String child : children) {
                String userEntry = userItemsPath + "/" + child;
                // Duplicate children are dropped so that each user is imported once. The order of
                // the children is kept.
                if (!result.contains(userEntry)) {
                    result.add(userEntry);
                }
            }
        }
        transport_packagesLogger.debug("FilteredUserTransportItem: {} user items in {}", result.size(), userItemsPath);
        return result;
    }

    /**
     * Creates the user item of an entry from its metadata; the import behaviour of this item
     * applies in any case.
     */
    private UserTransportItem createUserItem(String userEntry) {
        UserTransportItem userItem = new UserTransportItem();
        // The entry is split at the last '/' into the parent path and the item name, e.g.
        // ".../subitems/user" and "item-jdoe".
        int idx = userEntry.lastIndexOf('/');
        try {
            Attribute metadata = this.inputHandler.getTransportItemMetadata(userEntry.substring(0, idx), userEntry.substring(idx + 1));
            if (metadata != null) {
                userItem.fromMetadata(metadata);
            }
        } catch (IOException e) {
            // If the metadata cannot be read, the user item is still created and gets the
            // behaviour of this item.
            transport_packagesLogger.info("Unexpected exception while reading the metadata of a user item, entry={}", e, userEntry);
        }
        // This runs after fromMetadata, so the behaviour of this item overrides the user item's
        // own settings.
        initUserItem(userItem);
        return userItem;
    }

    /**
     * Reads the user of a user item entry from its "data/user-[login].xml".
     *
     * @return the user, or null if the entry holds not exactly one user XML or it cannot be read
     */
    private User readUser(String userEntry) {
        User result = null;
        String dataPrefix = userEntry + "/data/";
        String pathRegex = dataPrefix + "user" + ".*\\.xml";
        Collection<String> userEntries = this.inputHandler.getChildren(dataPrefix, pathRegex);
        // No match, or several matches, give null, and the entry is then reported as FAILED.
        if (userEntries.size() == 1) {
            InputStream in = null;
            String userXmlEntry = userEntries.iterator().next();
            try {
                in = this.inputHandler.getInputStream(userXmlEntry);
                // The user XML is read as UTF-8.
                String userXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(userXml);
                User toImport = BAO.User().newUser();
                DBXmlImEx externalizer = new DBXmlImEx();
                externalizer.setDatabase(DBIdent.RDEUSER, null);
                externalizer.fromXml(toImport, doc.getDocumentElement());
                result = toImport;
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while reading a user of a FilteredUserTransportItem, entry={}", e, userXmlEntry);
            } finally {
                // The stream is closed in every case. It is still null if opening it failed.
                IOUtils.closeQuietly(in);
            }
        } else {
            transport_packagesLogger.debug("No user data found in user item '{}'", userEntry);
        }
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FilteredUserTransportItem{");
        // Only the filter values are shown; the import behaviour is left out.
        sb.append("filter=").append(this.filterValues);
        sb.append('}');
        return sb.toString();
    }
}
