/*
 * Moves a user group, and optionally all groups below it, into and out of a transport package,
 * with one XML entry per group. Export first writes the item metadata, then takes the group from
 * the context or looks it up by path in the user database. It then walks the tree depth-first and
 * writes each group under a folder built from its parent's path. A stop request on the session's
 * shared process info ends the walk early. Import reads the entry for the item's group path and
 * rebuilds the group from its XML. Each child read from that XML is swapped, recursively, for the
 * group parsed from the child's own entry, and the finished tree goes to the transport item.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.imex.DBXmlImEx;
import de.elvotec.dbaccess.helper.visitors.DBDetachVisitor;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.manager.UserGroupManager;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.ExportImportHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.InputHandler;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;

@RevisionInfo(revision = "$Revision: 68725 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserGroupTransportItemZipArchiveStrategy implements TransportItemStrategy {

    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        UserGroupTransportItem userGroupItem = (UserGroupTransportItem) transportItem;
        boolean exportChildsGroup = userGroupItem.exportChildsGroup();
        String groupPath = userGroupItem.getGroupPath();
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        UserGroupManager userGroupManager = ManagerService.getUserGroupManager();
        try {
            OutputHandler outputHandler = context.getOutHandler();
            UserGroupTransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, zipEntryPrefix);
            UserGroup userGroup = null;
            // A group already placed in the context under this key is used as it is. Only
            // otherwise is it loaded by path in a transaction of its own, and detached before the
            // try-with-resources closes the handler.
            if (context.get("rde.trpackage.context.usergroup") == null) {
                try (TransactionHandler transactionHandler = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER)) {
                    transactionHandler.beginIfFirst();
                    userGroup = userGroupManager.selectUserGroupByPath(DBIdent.RDEUSER, transactionHandler, groupPath);
                    DBDetachVisitor.defaultDetach(userGroup, transactionHandler);
                }
            } else {
                userGroup = (UserGroup) context.get("rde.trpackage.context.usergroup");
            }
            if (userGroup != null) {
                // Group files go under "data/" below the entry prefix that the item metadata was
                // written with.
                zipEntryPrefix = zipEntryPrefix + "data/";
                writeUserGroup(session, outputHandler, userGroup, context, zipEntryPrefix, exportChildsGroup);
            } else {
                // A path that finds no group is reported as FAILED and nothing more is written for
                // this item.
                userGroupItem.addToReport(session, "usergroup: " + groupPath + " - FAILED", context, true);
            }
        } catch (Exception e) {
            // Any exception here, from the metadata write, the lookup or the tree walk, is logged
            // and reported as EXCEPTION and is not rethrown.
            transport_packagesLogger.warn("Exception throw trying to export UserGroup={}", e, groupPath);
            userGroupItem.addToReport(session, "usergroup: " + groupPath + " - EXCEPTION", context, true);
        }
    }

    /**
     * Returns false only when process has seen a stop request. The loop then breaks at the first
     * false and passes it upward, so every ancestor stops too. Children are always exported with
     * the flag set to true, so below the item's own group the whole subtree is written.
     */
    private boolean writeUserGroup(Session session, OutputHandler outputHandler, final UserGroup userGroup, final TransportItemContext context, final String path, boolean exportChildsGroup) {
        boolean continueProcessing = process(session, outputHandler, userGroup, context, path);
        if (continueProcessing && exportChildsGroup) {
            Iterator iter = BAO.UserGroup().childGroupIterator(userGroup);
            while (iter.hasNext()) {
                UserGroup childGroup = (UserGroup) iter.next();
                continueProcessing = writeUserGroup(session, outputHandler, childGroup, context, path, true);
                if (!continueProcessing) {
                    break;
                }
            }
        }
        return continueProcessing;
    }

    /**
     * Adds the parent's dotted path as folders. For example, prefix "p/data/" and parent path
     * "a.b" give "p/data/a/b/", while a group with no parent stays at "p/data/".
     */
    private String getExportPath(UserGroup childGroup, String path) {
        if (childGroup != null) {
            UserGroup parent = childGroup.getParent();
            if (parent != null) {
                String parentPath = parent.getPath();
                parentPath = parentPath.replace('.', '/');
                path = path + parentPath + "/";
            }
        }

        return path;
    }
    
    /**
     * Returns true in every case except a set stop flag. A group that fails to serialize or write
     * is logged and reported with " - FAILED", and the walk goes on with the next group.
     */
    private boolean process(Session session, OutputHandler outputHandler, final UserGroup userGroup, final TransportItemContext context, final String pathPrefix) {
        String processInfoKey = context.getProcessInfoKey();
        final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        String reportLine = null;
        String groupPath = userGroup.getPath();
        String exportPath = getExportPath(userGroup, pathPrefix);
        try {
            // The stop flag is checked before any work, so a stop request leaves the current group
            // unwritten.
            if (processInfo.getShallStop()) {
                return false;
            }
            reportLine = UserGroupTransportPackageHelper.getUserGroupInfoLine(userGroup.getPath());
            processInfo.setProgressDetail(reportLine);
            boolean decrypted = TransportPackageImExHelper.isEncryptionEnabled(outputHandler);
            Document userGroupDoc = UserGroupTransportPackageImExHelper.getUserGroupXml(session, userGroup, decrypted);
            String userGroupXmlStr = DOMHelper.prettyPrint(userGroupDoc);
            // The entry name is the folder path plus the group's own name, e.g. "p/data/a/b/c.xml"
            // for a group named c whose parent's path is "a.b".
            outputHandler.write(exportPath + userGroup.getName() + ".xml", userGroupXmlStr, "UTF-8");
            // The report line is added only after a successful write; the catch adds the failed
            // form instead.
            processInfo.addToReport(reportLine);
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while writing user group into zip archive, group={}", e, groupPath);
            processInfo.addToReport(reportLine + " - FAILED");
        }
        return true;
    }

    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem, TransportItemContext context) {
        transport_packagesLogger.debug("import UserTransportItem ");
        String entryName = (String) context.get("rde.trpackage.packageEntryName");
        // For entry name "g1" this gives "usergroup/g1/data", and importUserGroup appends the
        // trailing slash.
        String zipEntryPrefix = "usergroup/" + entryName + "/" + "data";
        InputHandler inputHandler = context.getInputHandler();
        TransportItemImportResult result = importUserGroup(session, entryName, (UserGroupTransportItem) transportItem, zipEntryPrefix, inputHandler, context);
        return result;
    }

    private TransportItemImportResult importUserGroup(Session session, String entryName, UserGroupTransportItem transportItem, String zipEntryPrefix, InputHandler inputHandler, TransportItemContext context) {
        TransportItemImportResult result = null;
        // A null prefix means entries are read from the archive root. Otherwise a slash is
        // appended, so group path "a.b" is read from "usergroup/g1/data/a/b.xml".
        if (zipEntryPrefix == null) {
            zipEntryPrefix = "";
        } else {
            zipEntryPrefix = zipEntryPrefix + "/";
        }
        String path = zipEntryPrefix + getImportPath(transportItem.getGroupPath());
        InputStream in = null;
        try {
            in = inputHandler.getInputStream(path);
            if (in != null) {
                String metadataXml = IOUtils.toString(in, "UTF-8");
                Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
                UserGroup toImport = BAO.UserGroup().newUserGroup();
                DBXmlImEx externalizer = new DBXmlImEx();
                externalizer.setDatabase(DBIdent.RDEUSER, null);
                externalizer.fromXml(toImport, doc.getDocumentElement());
                // Children are resolved into the tree before importObject, so the item receives
                // the whole tree at once.
                if (transportItem.importChildsGroup()) {
                    importChildsUserGroup(session, toImport, zipEntryPrefix, inputHandler);
                }
                result = transportItem.importObject(session, toImport, context);
            } else {
                transport_packagesLogger.debug("No content metadata found of ContentTransportItem '{}'", entryName);
            }
        } catch (IOException e) {
            // Only IOException is caught, and it leaves the result null, as a missing entry does.
            // Other exceptions reach the caller, with the stream still closed by the finally
            // block.
            transport_packagesLogger.info("Unexpected exception while importing a UserGroupTransportItem, name={}", e, entryName);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return result;
    }

    /**
     * Each child taken from the parent's XML is removed and is added back only as a group parsed
     * from its own entry. If that entry is missing or cannot be read, the child drops out of the
     * tree. Recursion then works on the freshly parsed child, so deeper children come from each
     * child's own entry.
     */
    private void importChildsUserGroup(Session session, UserGroup parentGroup, String zipEntryPrefix, InputHandler inputHandler) {
        if (parentGroup == null || parentGroup.childGroupsIsEmpty()) {
            return;
        }
        // The children are copied to a list first because the loop removes them from the parent
        // while it iterates.
        List list = IteratorUtils.toList(parentGroup.childGroupsIterator());
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            UserGroup child = (UserGroup) iter.next();
            UserGroup childToImport = null;
            String childPath = child.getPath();
            parentGroup.childGroupsRemove(child);
            InputStream in = null;
            try {
                // The child's path, as read from the parent's XML, picks the entry, in the same
                // layout as the top-level group.
                String importPath = zipEntryPrefix + getImportPath(childPath);
                in = inputHandler.getInputStream(importPath);
                if (in != null) {
                    String metadataXml = IOUtils.toString(in, "UTF-8");
                    Document doc = ExportImportHelper.getDocumentFromString(metadataXml);
                    childToImport = BAO.UserGroup().newUserGroup();
                    DBXmlImEx externalizer = new DBXmlImEx();
                    externalizer.setDatabase(DBIdent.RDEUSER, null);
                    externalizer.fromXml(childToImport, doc.getDocumentElement());
                } else {
                    transport_packagesLogger.debug("No content metadata found of ContentTransportItem '{}'", childPath);
                }
            } catch (IOException e) {
                transport_packagesLogger.info("Unexpected exception while importing a UserGroupTransportItem, path={}", e, childPath);
            } finally {
                IOUtils.closeQuietly(in);
            }
            if (childToImport != null) {
                BAO.UserGroup().addChildGroup(parentGroup, childToImport);
                importChildsUserGroup(session, childToImport, zipEntryPrefix, inputHandler);
            }
        }
    }

    /**
     * Turns a dotted group path into an entry path, e.g. "a.b.c" becomes "a/b/c.xml"; a null path
     * returns null.
     */
    private String getImportPath(String groupPath) {
        String importPath = null;
        if (groupPath != null) {
            importPath = groupPath.replace('.', '/') + ".xml";
        }
        return importPath;
    }
}
