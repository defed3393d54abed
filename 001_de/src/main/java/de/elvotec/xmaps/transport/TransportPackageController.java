/*
 * Exports the items under one package root into a zip archive in the export directory, and imports
 * such archives back in resumable steps. Export writes the package metadata first, then asks each
 * item in the package's order to export itself through a shared TransportItemContext. Import is
 * staged: prepareZipArchiveImport opens the archive and sets the item type and entry iterators,
 * and importTransportItems walks types in factory order and entries sorted by name.
 * importTransportItems can return early on cancel or when an item needs a user choice, and a later
 * call resumes from the iterators and counters kept in the fields. finishZipArchiveImport closes
 * the archive afterwards. Other methods list archives with filters, build dialog data from an
 * archive's content, and delete archives.
 */
package de.elvotec.xmaps.transport;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.RegExHelper;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.portlet.PortletIdAbbreviationService;
import de.elvotec.liveserver.security.crypto.api.CipherContext;
import de.elvotec.liveserver.security.crypto.api.CipherException;
import de.elvotec.liveserver.security.crypto.api.KeySpec;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;
import de.elvotec.xmaps.transport.gui.ZipFilter;
import de.elvotec.xmaps.transport.itemimpl.ContentTransportPackageHelper;
import de.elvotec.xmaps.transport.itemimpl.ProjectDBProperties;
import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorBaseTransportItem;
import de.elvotec.xmaps.transport.itemimpl.connector.ConnectorTransportItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/*
 * Controller for zip archive export/import of transport package items "under" one root node, defined by a package attribute.
 * 
 * Transport package items (folder, contenttemplate, ...) have export and import methods. 
 * The import is done in the same sequence as the (altered) metadata exist in a zip archive.
 * 
 */
@RevisionInfo(revision="$Revision: 68321 $",name="$Name: 16.0.0.687_201612052302 $")
public class TransportPackageController implements Serializable{   
    private static final Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Most messages go to this logger; the general log logger is used only for close failures and
     * for interactive items skipped on non-interactive threads.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);

    /**
     * generated
     */
    private static final long serialVersionUID = 1L;
    /**
     * Walks the factory's item types during import; set in prepareZipArchiveImport and advanced
     * only by getNextZipEntryNamesIter.
     */
    private Iterator<TransportItem> allItemTypesIter;
    /**
     * Sorted entry names of the current item type; null once every type is used up, which ends the
     * outer loop of importTransportItems.
     */
    private Iterator<String> zipEntryNamesIter;
    /**
     * Type whose entries zipEntryNamesIter yields; the progress updates read it to pick the type's
     * resource key, and export overwrites it for each item.
     */
    private String currentItemTypeName;
    /**
     * Built in prepareZipArchiveImport and kept across importTransportItems calls, so values put
     * here (list model, placeholders, post-import processes) stay visible to later items.
     */
    private TransportItemContext context;
    private InputHandler inputHandler;
    /**
     * Count of imported items shown in progress and returned in results; reset to 0 by
     * prepareZipArchiveImport.
     */
    private int noOfImportedItems;
    /**
     * Item that paused for a user choice; the next importTransportItems call hands it the chosen
     * action before going on to further entries.
     */
    private TransportItem interactiveTransportItem;
    private boolean writeReportFile;
    private boolean processImport;
    /**
     * Entries to import, as "type/entry" keys; null means every entry is imported and listed.
     */
    private Collection<String> selectedImportItems;
    private boolean isExternImport;
    /**
     * Items flagged for post-processing, handed to processAfterImport once every entry is done;
     * replaced by a new set on each prepareZipArchiveImport.
     */
    private Set<TransportItem> itemSet = new HashSet<TransportItem>();

    /**
     * Creates a dialog definition for displaying all available transport items.
     * Objects of this type must provide a TransportItemDialogHelper instance which can be used in order
     * to create the corresponding subdialog definition.  
     * 
     * @return array containing information for a dynamic dialog
     */
    public String[][] getTransportItemCategoriesDialogArray() {
        // Only types with a dialog helper get a row; the rest are logged at debug level and left
        // out.
        final List<TransportItem> allTransportItems = TransportItemFactory.getInstance().getAllTransportItems();
        final List<String[]> dialogDefinitionRows = new ArrayList<String[]>();
        for (TransportItem currentItem : allTransportItems) {
            if (currentItem.getDialogHelper() != null) {
                // The type name fills both the first and the sixth position of the row, with the
                // fixed dialog strings between them.
                final String[] definitionRow = new String[] { currentItem.getTypeName(), null, "cis-dyndialogue", "display-ever", null, currentItem.getTypeName(), null };
                dialogDefinitionRows.add(definitionRow);
            } else {
                transport_packagesLogger.debug("TransportItem '{}' cannot be defined as part of a transport package: dialogHelper is null ",  new Object[] { currentItem.getTypeName() });
            }
        }
        // The array length equals the number of types with a helper, so skipped types leave no
        // gaps.
        final String[][] result = new String[dialogDefinitionRows.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = dialogDefinitionRows.get(i);
        }
        return result;
    }

    /**
     * Creates a definition of a TransportPackage item specific subdialog. 
     * 
     * @param itemType type of TransportItem for which a subdialog definition shall be created
     * @return array containing a (subdialog) definition
     */
    public String[][] getTransportItemSubdialogDefinition(String itemType) {
        // Stays null when the type is unknown, has no dialog helper, or the helper returns null;
        // each of these cases is logged below.
        String[][] result = (String[][]) null;
        final TransportItem transportItem = TransportItemFactory.getInstance().getTransportItem(itemType);
        if (transportItem != null) {
            final TransportItemDialogHelper itemDialogHelper = transportItem.getDialogHelper();
            if (itemDialogHelper != null) {
                result = itemDialogHelper.getDialogDefinition();
            }
        }
        if (result == null) {
            transport_packagesLogger.debug("Subdialog definition of transport item is null itemType={}", new Object[] { itemType });
        }
        return result;
    }

    /**
     * Create zip archive containing all transport item objects "under" the root node defined by the package attribute
     * 
     * @param session Session object
     * @param packageAttr root node of TransportPackage in RedDotDb
     * @param zipArchiveName name of resulting zip archive
     * @param processInfoKey key of process info object ({@link ProcessInfo})
     * @param writeReportFile true, if export process information shall be logged into a log file.
     */
    public void createTransportPackageZip(Session session, Attribute packageAttr, String zipArchiveName, String processInfoKey, boolean writeReportFile) {
        // Passing a null crypto context makes prepareZipFile build a plain ZipOutputHandler, so
        // the archive is written unencrypted.
        createTransportPackageZip(session, packageAttr, zipArchiveName, processInfoKey, writeReportFile, null);
    }

    public void createTransportPackageZip(Session session, Attribute packageAttr, String zipArchiveName, String processInfoKey, boolean writeReportFile,
            CipherContext cryptoContext) {
        // A null or empty archive name only logs a warning; no process info is created and nothing
        // is written.
        if ((zipArchiveName != null) && (zipArchiveName.length() != 0)) {
            final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            processInfo.addToReport("Export transport package '" + zipArchiveName + "'");
            final TransportPackage transportPackage = new TransportPackageImpl(packageAttr);
            // Values are lists of TransportItem, exported in the map's insertion order.
            final ListOrderedMap allTransportItems = transportPackage.getAllTransportItems();
            // Uses the encrypting handler when a crypto context is given.
            final OutputHandler outHandler = prepareZipFile(zipArchiveName, cryptoContext);
            TransportItemContext context = new TransportItemContext(outHandler, processInfoKey, cryptoContext);
            int itemCount = 0;
            // Package metadata is written before any item; with encryption this step also writes
            // the key entries.
            exportPackageMetadata(session, packageAttr, context);
            // The stop flag is checked only between map entries, so a cancel lets the current list
            // of items finish exporting.
            for (OrderedMapIterator iter = allTransportItems.orderedMapIterator(); !processInfo.getShallStop() && iter.hasNext();) {
                iter.next();
                List<TransportItem> transportItems = (List<TransportItem>) iter.getValue();
                for (TransportItem transportItem : transportItems) {
                    // Kept in the field so updateExportProcessInfo can show the type of the item
                    // just exported.
                    currentItemTypeName = transportItem.getTypeName();
                    context.incItemNumber();
                    transportItem.exportItem(session, context, SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY);
                    itemCount++;
                    // Progress shows the running count, e.g. 3 after the third item, along with
                    // the process error count.
                    updateExportProcessInfo(session, processInfoKey, itemCount);
                    context.clearValues();
                }
            }
            // The handler is closed before a cancelled archive is deleted; a failure here is only
            // logged and the method goes on.
            try {
                outHandler.close();
            } catch (IOException e) {
                String packageName = packageAttr.getName();
                transport_packagesLogger.info("Unexpected exception while closing a transport package OutputHandler, package={}", e, new Object[] { packageName });
            }
            // On cancel the partly written archive is deleted through the handler.
            if (processInfo.getShallStop()) {
                try {
                    processInfo.addToReport("delete after cancel");
                    outHandler.delete();
                } catch (IOException e) {
                    String packageName = packageAttr.getName();
                    transport_packagesLogger.info("Unexpected exception while deleting a transport package after cancel - OutputHandler, package={}", e, new Object[] { packageName });
                }
            }
            if (writeReportFile) {
                // true selects the export log file name in getLogFileName.
                writeProcessInfoReportIntoFile(session, processInfoKey, true);
            }
        } else {
            transport_packagesLogger.warn("Failed: creation of transport package zip archive reason: no file name is given", new Object[] {});
        }
    }

    /**
     * Initialize import of transport package zip archive -- must be called before {@link #importTransportItems}
     * 
     * @param session
     * @param zipArchiveName
     * @param importPackageDefinition
     * @param processInfoKey
     * @param writeReportFile
     * @param selectedImportItems
     * @param cryptoContext 
     */
    public void prepareZipArchiveImport(Session session, String zipArchiveName, boolean importPackageDefinition, String processInfoKey, boolean writeReportFile, Collection<String> selectedImportItems, CipherContext cryptoContext) {
        transport_packagesLogger.trace("Import transport package zip archive ", new Object[] {});
        // Without a key no process info is touched here, and updateImportProcessInfo also skips
        // progress on a null key.
        if (processInfoKey != null) {
            final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            processInfo.addToReport("Import transport package '" + zipArchiveName + "'");
        }
        // Resolved inside the export directory, the same place export writes archives to.
        File file = TransportPackageImExHelper.getExportPath(zipArchiveName);
        TransportPackage trpackage = null;
        try {
            // Any exception in these steps is only logged and not passed to the caller; fields set
            // after the failing step keep their earlier values.
            this.writeReportFile = writeReportFile;
            this.selectedImportItems = selectedImportItems;
            // This handler stays open for every importTransportItems call until
            // finishZipArchiveImport closes it.
            inputHandler = new ZipDecryptionInputHandler(session, file, cryptoContext);
            inputHandler.init();
            this.context = new TransportItemContext(inputHandler, processInfoKey, cryptoContext);
            // An empty list under this key collects post-import processes during the import;
            // executePostImportProcesses runs them later.
            this.context.put("rde.trpackage.prepare.socialmedia", new ArrayList<PostImportProcess>());
            // Must follow the assignment of selectedImportItems, since the content listing it
            // reads through filters entries by that field; when importPackageDefinition is true
            // the package definition is also stored in the database.
            trpackage = importTransportPackageMetadata(session, zipArchiveName, importPackageDefinition, cryptoContext);
            final TransportItemFactory itemFactory = TransportItemFactory.getInstance();
            List<TransportItem> allItemTypes = itemFactory.getAllTransportItems();
            // Types are visited in the factory's list order, not in the order of the archive
            // entries.
            allItemTypesIter = allItemTypes.iterator();
            // Loads the sorted entries of the first type and sets currentItemTypeName to it.
            zipEntryNamesIter = getNextZipEntryNamesIter();
            noOfImportedItems = 0;
            // A fresh set so items from an earlier import on this controller are not
            // post-processed again.
            itemSet = new HashSet<TransportItem>();
        } catch (Exception e) {
            String packageName = trpackage != null ? trpackage.getName() : null;
            transport_packagesLogger.info("Unexpected exception while importing a transport package, package_name={}", e, new Object[] { packageName });
        }
    }

    /**
     * Closes the archive opened by prepareZipArchiveImport and, if requested, writes the import
     * report with export set to false; belongs after the last importTransportItems call.
     */
    public void finishZipArchiveImport(Session session) {
        try {
            inputHandler.close();
        } catch (IOException e) {
            logLogger.info("", e, new Object[] {});
        }
        if (writeReportFile) {
            final String processInfoKey = context.getProcessInfoKey();
            writeProcessInfoReportIntoFile(session, processInfoKey, false);
        }
    }

    /**
     * Runs or resumes the import and returns status 1 on success, 2 on cancel, or 3 when an item
     * needs a user choice. After status 3 the caller shows the actions and calls again with the
     * chosen action; the iterators, counter and paused item in the fields let the loops continue
     * with the next entry.
     */
    public ImportResultImpl importTransportItems(Session session, String interactiveImportAction, ListComponentModel listModel, Map<String, String> plcMap, List<TransportItem> externItem) throws IOException {
        final ImportResultImpl result = new ImportResultImpl();
        // Replaced on every call, so items see the list model of the current round.
        context.put("rde.trpackage.listComponentModel", listModel);
        if (plcMap != null) {
            context.put("rde.trpackage.mapPlaceHolder", plcMap);
        }
        final String processInfoKey = context.getProcessInfoKey();
        // Extern items are imported first on each call, each one adding one to the imported count.
        processExternItem(session, externItem);
        // The paused item already holds its metadata from the earlier fromMetadata call and gets
        // only the action and the context here.
        if ((interactiveTransportItem != null) && (!interactiveTransportItem.isFinished())) {
            interactiveTransportItem.setInteractiveImportAction(interactiveImportAction);
            final TransportItemImportResult itemImportResult = interactiveTransportItem.importObject(session, null, context);
            if (interactiveTransportItem.isFinished()) {
                interactiveTransportItem = null;
                ++noOfImportedItems;
                updateImportProcessInfo(session, processInfoKey);
            } else {
                // Unfinished with a result means another round of user input; with a null result
                // the loop goes on to further entries while the item stays stored.
                if (itemImportResult != null) {
                    createResultWithInteractiveActions(result, itemImportResult);
                    return result;
                }
            }
        }
        // After a resume the current type may be used up; this moves on to the next type, or to
        // null when none are left.
        if (!zipEntryNamesIter.hasNext()) {
            zipEntryNamesIter = getNextZipEntryNamesIter();
        }
        // Items are added to the instance set through this alias.
        Set<TransportItem> itemSet = this.itemSet;
        // Outer loop over item types, inner loop over that type's sorted entries; with type folder
        // holding entries 1 and 2 and type template holding 1, the order is folder/1, folder/2,
        // template/1.
        while (zipEntryNamesIter != null) {
            updateImportProcessInfo(session, processInfoKey);
            while (zipEntryNamesIter.hasNext()) {
                // Checked before each entry, so the returned count covers only items finished
                // before the cancel.
                if (TransportPackageHelper.isImExCancelled(session, processInfoKey)) {
                    // status: cancelled
                    result.setStatus(2);
                    result.setNoOfImportedItems(noOfImportedItems);
                    return result;
                }
                final String entryName = zipEntryNamesIter.next();
                // Selection keys are "type/entry", e.g. "folder/3"; unselected entries are skipped
                // without reading their metadata.
                if ((selectedImportItems == null) || selectedImportItems.contains(getSelectedItemName(currentItemTypeName, entryName))) {
                    final Attribute itemMetadata = inputHandler.getTransportItemMetadata(currentItemTypeName, entryName);
                    // Entries without metadata are skipped and not counted.
                    if (itemMetadata != null) {
                        TransportItem currentTransportItem = TransportItemFactory.getInstance().getTransportItem(currentItemTypeName);
                        // The item from the factory is filled from this entry's metadata before it
                        // imports.
                        currentTransportItem.fromMetadata(itemMetadata);
                        if (isExternImport) {
                            currentTransportItem.setExternConfiguration();
                        }
                        // Collected only after setProcessImport(true); being a set, an equal item
                        // is held once.
                        if (currentTransportItem.isProcessAfterImport() && processImport) {
                            itemSet.add(currentTransportItem);
                        }
                        // Tells the item which archive entry it is importing.
                        context.put("rde.trpackage.packageEntryName", entryName);
                        final TransportItemImportResult itemImportResult = currentTransportItem.importItem(session, context, SingletonEnum.TRANSPORT_ITEM_ZIP_ARCHIVE_STRATEGY_FACTORY);
                        if (currentTransportItem.isFinished()) {
                            ++noOfImportedItems;
                            updateImportProcessInfo(session, processInfoKey);
                        } else {
                            if (itemImportResult != null) {
                                // Only interactive threads can pause for user input; otherwise the
                                // item is skipped, not counted, and the loop goes on.
                                if (ThreadCenter.getThreadInfo().isInteractive()) {
                                    createResultWithInteractiveActions(result, itemImportResult);
                                    interactiveTransportItem = currentTransportItem;
                                    return result;
                                } else {
                                    logLogger.warn("transport item {} have interactive dialogs. Skip transport item.", new Object[] { currentTransportItem });
                                    updateImportProcessInfo(session, processInfoKey);
                                }
                            }
                        }
                    }
                }
             }
            // Moves to the next type's entries; null here ends the outer loop.
            zipEntryNamesIter = getNextZipEntryNamesIter();
        }
        // Runs only when every type has been walked, never after a cancel or a pause.
        processAfterImport(session, itemSet, processInfoKey);
        // status: success
        result.setStatus(1);
        result.setNoOfImportedItems(noOfImportedItems);
        return result;
    }

    /**
     * Gets all zip-file names in export directory.
     * @param session
     * @param filter 
     * @param cryptoContext
     * @param processInfoKey 
     * @return list of {@link ZipArchiveNameEntry} with all properties of the transport package items
     */
    public List<ZipArchiveNameEntry> getZipExportNames(Session session, ZipFilter filter, CipherContext cryptoContext, String processInfoKey) {
        // Progress is shown only when a key is given.
        ProcessInfo processInfo = null;
        if (processInfoKey != null) {
           processInfo = session.forceProcessKey(processInfoKey);   
        }
        final List<ZipArchiveNameEntry> result = new ArrayList<ZipArchiveNameEntry>();
        final File exportDir = TransportPackageImExHelper.getExportDir();
        final RegExHelper regEx = new RegExHelper(RegExHelper.Type.GLOB, false);
        // A null array from listFiles yields an empty result.
        final File[] children = FileHandler.decorate(exportDir).listFiles();
        if (children != null) {
            for (File child : children) {
                // Only plain files ending in ".zip" are listed; endsWith is case-sensitive, so
                // "pkg.ZIP" is skipped.
                if (child.isFile() && child.getName().endsWith(".zip")) {
                    setToProcessInfo(processInfo, child);
                    // Each archive is opened to read its package metadata; a read failure gives an
                    // ErrorTransportPackage that is still listed, while an archive without
                    // package.xml gives null and is left out.
                    TransportPackage currentTrpackage = getTransportPackageMetadata(session, child.getName(), cryptoContext);
                    if (currentTrpackage != null) {
                        if (filter != null) {
                            // The time bounds are checked against the file's modification time,
                            // not a value from the metadata.
                            if (applyZipFilter(regEx, currentTrpackage, filter, child.lastModified())) {
                                result.add(new ZipArchiveNameEntry(child.getName(), child.lastModified(), currentTrpackage));
                            }
                        } else {
                            result.add(new ZipArchiveNameEntry(child.getName(), child.lastModified(), currentTrpackage));
                        }
                    } 
                }
            }
        }
        return result;
    }
    
    /**
     * Shows the archive being read, e.g. "pkg.zip - 4 MB", while the listing opens each file.
     */
    private void setToProcessInfo(ProcessInfo processInfo, File file) {
        if (processInfo != null) {
            processInfo.setProgressStatusLine(file.getName() + getFileSize(file));   
        }  
    }
    
    /**
     * Size in whole kilobytes (bytes / 1024) is scaled by powers of 1000 with truncation:
     * 5,000,000 bytes is 4882 KB, which is above 999 and prints " - 4 MB"; 500 bytes prints " - 0
     * KB".
     */
    private String getFileSize(File file) {
        final String result = " - ";
        long size = file.length() / 1024;
        if (size > 999999) {
            return result + (size / 1000000) + " GB"; 
        } else if (size > 999) {
            return result + (size / 1000) + " MB"; 
        } else {
            return result + size + " KB"; 
        }
    }
    
    /**
     * A package passes only when every set criterion holds; a null text criterion skips its glob
     * test, and a time of 0 or less means no bound.
     */
    public boolean applyZipFilter(RegExHelper regEx, TransportPackage trpackage, ZipFilter filter, long lastModified) {
        String userName = filter.getUserName();
        String pcgName  = filter.getName();
        String description = filter.getDescription();
        long startTime = filter.getStartTime();
        long endTime   = filter.getEndTime();
        // Glob patterns are matched against the login, name and description read from the package
        // metadata.
        if ((userName != null) && !regEx.match(userName, trpackage.getUserLogin(), false)) {
           return false;    
        }
        if ((pcgName != null) && !regEx.match(pcgName, trpackage.getName(), false)) {
            return false;    
         }
        if ((description != null) && !regEx.match(description, trpackage.getDescription(), false)) {
            return false;    
         }
        // Both bounds are inclusive; with start 1000 and end 2000 a file modified at 2000 passes
        // and one at 2500 is rejected, while end 0 would accept it.
        if ((startTime > 0) && (lastModified < startTime)) {
            return false;
        }
        if ((endTime > 0) && (lastModified > endTime)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes TransportPackage zip archives.
     * @param session
     * @param fileNames names of the zip archive files without path
     * @return list of fileNames, which cannot be deleted
     */
    public List<String> deleteZipFiles(Session session, String[] fileNames) {
        // Each failing name is collected and logged and the loop goes on; a null array returns an
        // empty list.
        final List<String> list = new ArrayList<String>();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                try {
                    final File file = TransportPackageImExHelper.getExportPath(fileName);
                    // forceDelete throws when the file does not exist, so a name already gone is
                    // reported as not deletable.
                    FileUtils.forceDelete(file);
                } catch (Exception e) {
                    list.add(fileName);
                    transport_packagesLogger.info("Unexpected exception while deleting zip archive, fileName={}", e, new Object[] { fileName });
                }
            }
        }
        return list;
    }

    /**
     * Gets all metadata attributes from one zip archive representing the zip archive content.
     * The entries metadata are modified to enable using 
     * the dynamic dialog mechanism for the entries. 
     * 
     * @param session 
     * @param path2ItemId post conditions: contains all items node path as key and zip entry name as value of items with original dialog data.
     * @param itemsWithoutDialogData post conditions: contains all items node path as key and item ids of transport items, which are imported without detailed information.
     * @param projectMetaData post conditions: contains a properties object per project item.
     * @param zipArchiveName name without path of the zip archive, which content is returned
     * @param cryptoContext 
     * @return a single metadata attribute for all entries
     * @throws CipherException 
     * @throws IOException 
     */
    public Attribute getTransportPackageContentInfo(Session session, Map<String, String> path2ItemId, Map<String, String> itemsWithoutDialogData, Map<String, ProjectDBProperties> projectMetaData, String zipArchiveName, CipherContext cryptoContext ) throws CipherException, IOException {
        transport_packagesLogger.trace("Get information about transport item entries of zip archive fileName={}", new Object[] { zipArchiveName });
        Attribute result = null;
        final File file = TransportPackageImExHelper.getExportPath(zipArchiveName);
        InputHandler currentInputHandler = new ZipDecryptionInputHandler(session, file, cryptoContext);
        try {
            currentInputHandler.init();
            // Package metadata is the base of the result; without package.xml the method returns
            // null and the finally block still closes the handler.
            result = getPackageMetadataAttr(currentInputHandler);
            if (result == null) {
                transport_packagesLogger.debug("Not found file: ", new Object[] { file.getPath() });
                return null;
            }
            // Any stored category child is replaced by one rebuilt from the archive entries.
            final Attribute oldAttr = BAO.Attribute().getChildByNameNoEx(result, "transportItemCategories");
            if (oldAttr != null) {
                BAO.Attribute().removeChild(result, oldAttr);
            }
            final Attribute transportItemCatAttr = BAO.Attribute().newAttribute("transportItemCategories", "cis-subdialogue");
            BAO.Attribute().appendChild(result, transportItemCatAttr);
            final TransportItemFactory itemFactory = TransportItemFactory.getInstance();
            final List<TransportItem> allTransportItems = itemFactory.getAllTransportItems();
            // One dyndialogue child per known type, in factory order, even for types with no
            // entries in the archive.
            for (TransportItem transportItemInstance : allTransportItems) {
                String typeName = transportItemInstance.getTypeName();
                final Attribute currentTypeAttr = BAO.Attribute().newAttribute(typeName, "cis-dyndialogue");
                BAO.Attribute().appendChild(transportItemCatAttr, currentTypeAttr);
                Map<String, ProjectDBProperties> projectMetaDataTemp = null;
                // Only project and project_property entries fill projectMetaData; other types get
                // null and skip it.
                if ("project".equals(typeName) || "project_property".equals(typeName)) {
                    projectMetaDataTemp = projectMetaData;
                }
                getOriginalDialogDataFromItemMetadata(path2ItemId, itemsWithoutDialogData, projectMetaDataTemp, currentInputHandler, typeName, currentTypeAttr);
            }
        } finally {
            try {
                currentInputHandler.close();
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while closing inputHandler", e, new Object[] {});
            }
        }
        return result;
    }

    /**
     * Gets all available connector types.
     * @return List of {@link ConnectorBaseTransportItem}s
     */
    public List<ConnectorBaseTransportItem> getAllConnectorTypes() {
        // The cast expects the factory to return a ConnectorTransportItem for "connector"; any
        // other type throws ClassCastException.
        final ConnectorTransportItem connectorItem = (ConnectorTransportItem) TransportItemFactory.getInstance().
                    getTransportItem("connector");
        final List<ConnectorBaseTransportItem> result = connectorItem.getAllConnectorTypes();
        return result;
    }

    public TransportItem getInitialTransportItem(String itemType) {
        final TransportItem result = TransportItemFactory.getInstance().getTransportItem(itemType);
        return result;
    }
    
    /**
     * Creates attribute with metadata for representing transport item dynamic dialog.
     * 
     * @param path2ItemId
     * @param itemsWithoutDialogData
     * @param projectMetaData
     * @param currentInputHandler
     * @param typeName
     * @param currentTypeAttr
     * @throws IOException
     */
    private void getOriginalDialogDataFromItemMetadata(Map<String, String> path2ItemId, Map<String, String> itemsWithoutDialogData, Map<String, ProjectDBProperties> projectMetaData, InputHandler currentInputHandler, String typeName, final Attribute currentTypeAttr) throws IOException {
        // Builds one item-N child under currentTypeAttr for each selected entry that has
        // item-metadata.xml, filling the given maps on the way.
        Collection<String> zipEntryNames = currentInputHandler.getChildren(typeName);
        // Entries are sorted as strings, so "10" comes before "2".
        TreeSet<String> orderedEntryNames = new TreeSet<String>(zipEntryNames);
        int itemNo = 0;
        // Encrypted archives are read with IOUtils, others with the project's reader, both as
        // UTF-8.
        boolean encrypted = (currentInputHandler instanceof ZipDecryptionInputHandler) && ((ZipDecryptionInputHandler) currentInputHandler).isEncrypted();
        for (String entryName : orderedEntryNames) {
            String itemEntry = getSelectedItemName(typeName, entryName);
            if ((selectedImportItems == null) || selectedImportItems.contains(itemEntry)) {
                InputStream in = null;
                String inputStr = null;
                try {
                    in = currentInputHandler.getInputStreamItemMetadata(typeName + BasicPFS.NEUTRAL_FILE_SEPARATOR + entryName + BasicPFS.NEUTRAL_FILE_SEPARATOR + "item-metadata.xml");
                    // An entry without metadata gets no dialog item and does not advance itemNo,
                    // so numbering has no gaps; the finally block still runs.
                    if (in == null) {
                        continue;
                    }
                    if (encrypted) {
                        inputStr = IOUtils.toString(in, "UTF-8");
                    } else {
                        inputStr = de.elvotec.idea.bb.div.FileUtils.getSourceCode(in, "UTF-8");
                    }
                } finally {
                    IOUtils.closeQuietly(in);
                }
                Attribute itemMetadataAttr = TransportPackageImExHelper.xmlToUserAttribute(inputStr);
                // Records project properties under the "type/entry" key when a map is given and
                // the metadata names a project.
                setProjectMetaData(projectMetaData, itemMetadataAttr, itemEntry);
                boolean origDialogDataAttrExists = false;
                final Attribute origDialogDataAttr = BAO.Attribute().getChildByNameNoEx(itemMetadataAttr, "originalDialogDataAttr");
                if (origDialogDataAttr != null) {
                    // Only the first child of originalDialogDataAttr is used; it is renamed item-N
                    // and appended under the type attribute.
                    final Attribute itemAttr = BAO.Attribute().getChildIterator(origDialogDataAttr).next();
                    if (itemAttr != null) {
                        itemAttr.setName("item-" + Integer.toString(itemNo));
                        Attribute seqOrderAttr = BAO.Attribute().getChildByNameNoEx(itemAttr, "seq-order");
                        if (seqOrderAttr == null) {
                            seqOrderAttr = BAO.Attribute().newAttribute("seq-order");
                            BAO.Attribute().appendChild(itemAttr, seqOrderAttr);
                        }
                        // seq-order equals the item number; the third listed entry gets item-2
                        // with seq-order 2.
                        seqOrderAttr.setValue(Integer.toString(itemNo));
                        BAO.Attribute().appendChild(currentTypeAttr, itemAttr);
                        origDialogDataAttrExists = true;
                        // Links the dialog path of the item to its archive entry name, so a choice
                        // in the dialog can be traced back to its entry.
                        if (path2ItemId != null) {
                            path2ItemId.put(BAO.Attribute().getPath(itemAttr), entryName);
                        }
                    }
                }
                // Entries without dialog data still get an empty placeholder item with the same
                // numbering, recorded in itemsWithoutDialogData.
                if (!origDialogDataAttrExists) {
                    transport_packagesLogger.debug("Cannot prepare transport item metadata for content listing type={}, item={}", new Object[] { typeName, entryName });
                    final Attribute emptyItemAttr = BAO.Attribute().newAttribute("item-" + Integer.toString(itemNo));
                    BAO.Attribute().appendChild(currentTypeAttr,emptyItemAttr);
                    final Attribute seqOrderAttr = BAO.Attribute().newAttribute("seq-order",Integer.toString(itemNo));
                    BAO.Attribute().appendChild(emptyItemAttr, seqOrderAttr);
                    if (itemsWithoutDialogData != null) {
                        itemsWithoutDialogData.put(BAO.Attribute().getPath(emptyItemAttr), entryName);
                    }                    
                }
                itemNo++;
            }
        }
    }
    
    /**
     * Reads the package metadata of a zip archive; returns an error package if reading fails.
     */
    private TransportPackage getTransportPackageMetadata(Session session, String zipArchiveName, CipherContext cryptoContext) {
        transport_packagesLogger.trace("Get transport package metadata fileName={}", new Object[] { zipArchiveName });
        TransportPackage result = null;
        final File file = TransportPackageImExHelper.getExportPath(zipArchiveName);
        InputHandler currentInputHandler = new ZipDecryptionInputHandler(session, file, cryptoContext);
        try {
            currentInputHandler.init();
            final Attribute metadataAttr = getPackageMetadataAttr(currentInputHandler);
            if (metadataAttr == null) {
                transport_packagesLogger.debug("Not found file: ", new Object[] { file.getPath() });
                // The return inside try still runs the finally block that closes the handler.
                return null;
            }
            result = new TransportPackageImpl(metadataAttr);
        } catch (Exception | InternalError e) {
            result = new ErrorTransportPackage(e);
            transport_packagesLogger.info("Unexpected exception while getting info about transport package contents", e, new Object[] {});
        } finally {
            try {
                currentInputHandler.close();
            } catch (IOException e) {
                logLogger.info("", e, new Object[] {});
            }
        }
        return result;
    }
    
    /**
     * Advances to the next type, stores its name in currentItemTypeName and returns its entry
     * names sorted; returns null once the types run out. An empty collection of entries gives an
     * empty iterator, not null.
     */
    private Iterator<String> getNextZipEntryNamesIter() {
        Iterator<String> result = null;
        if (allItemTypesIter.hasNext()) {
            TransportItem transportItemType = allItemTypesIter.next();
            this.currentItemTypeName = transportItemType.getTypeName();
            final Collection<String> zipEntryNames = this.inputHandler.getChildren(this.currentItemTypeName);
            final TreeSet<String> orderedEntryNames = new TreeSet<String>(zipEntryNames);
            result = orderedEntryNames.iterator();
        }
        return result;
    }

    private TransportPackage importTransportPackageMetadata(Session session, String zipArchiveName, boolean importPackageDefinition, CipherContext cryptoContext) {
        TransportPackage result = null;
        try {
            // Nulls for the three maps mean only the attribute is built.
            final Attribute attr = getTransportPackageContentInfo(session, null,null,null,zipArchiveName,cryptoContext);
            if (attr != null) {
                result = new TransportPackageImpl(attr);
                // The package is named after the archive with its last ".zip" cut off and dots
                // turned into underscores: "pkg.v1.zip" becomes "pkg_v1".
                int index = zipArchiveName.lastIndexOf(".zip");
                if (index != -1) {
                    zipArchiveName = zipArchiveName.substring(0, index);
                    zipArchiveName = zipArchiveName.replace('.', '_');
                }
                attr.setName(zipArchiveName);
                // A stored definition with the same name is replaced, then the whole
                // transportpackages attribute is written back.
                if (importPackageDefinition) {
                    Attribute allPackageDefinitions = ContentTransportPackageHelper.getAttributeFromDb(session, "transportpackages", "transportpackages", null);
                    String packageName = attr.getName();
                    Attribute oldChild = BAO.Attribute().getChildByNameNoEx(allPackageDefinitions,packageName);
                    if (oldChild != null) {
                        BAO.Attribute().removeChild(allPackageDefinitions, oldChild);
                    }
                    BAO.Attribute().appendChild(allPackageDefinitions, attr);
                    ContentTransportPackageHelper.writeAttributeIntoDb(session, allPackageDefinitions, "transportpackages", null);
                }
            }
        } catch (Exception e) {
            // Errors are only logged and null is returned to the caller.
            transport_packagesLogger.info("Unexpected exception while reading package metadata from transport package", e, new Object[] {});
        }
        return result;
    }

    /**
     * Reads the package.xml entry that exportPackageMetadata writes, as UTF-8, and returns null
     * when the archive has no such entry.
     */
    private Attribute getPackageMetadataAttr(InputHandler inputHandler) throws IOException {
        Attribute result = null;
        InputStream in = null;
        try {
            in = inputHandler.getInputStreamItemMetadata("package-metadata/package.xml");
            if (in != null) {
                final String metadataXml = de.elvotec.idea.bb.div.FileUtils.getSourceCode(in, "UTF-8");
                result = TransportPackageImExHelper.xmlToUserAttribute(metadataXml);
            } else {
                transport_packagesLogger.debug("Not found file: ", new Object[] { "package-metadata/package.xml" });
            }
        } finally {
            if (in != null) {
                IOUtils.closeQuietly(in);
            }
        }
        return result;
    }


    /**
     * Builds the plain zip handler without a crypto context and the encrypting one otherwise, then
     * calls init; failures are only logged.
     */
    private OutputHandler prepareZipFile(String zipArchiveName, CipherContext cryptoContext) {
        OutputHandler result = null;
        File file = null;
        try {
            file = TransportPackageImExHelper.getExportPath(zipArchiveName);
            if (cryptoContext == null) {
                result = new ZipOutputHandler(file);
            } else {
                result = new ZipEncryptionOutputHandler(file, cryptoContext);
            }
            result.init();
        } catch (Exception e) {
            transport_packagesLogger.info("Unexpected exception while initializing a transport package zip archive, file={}", e, new Object[] { file });
        }
        return result;
    }

    /**
     * With a crypto context, encryption is switched off so the key, its ASN parameters and key
     * properties are written as plain entries; package.xml follows, and the finally block switches
     * encryption back on for the items. Without one, only package.xml is written.
     */
    private void exportPackageMetadata(Session session, Attribute packageRootAttr, TransportItemContext context) {
        OutputHandler outHandler = context.getOutHandler();
        CipherContext cryptoContext = context.getCryptoContext();
        if (cryptoContext != null) {
            final KeySpec keySpec = cryptoContext.getEncryptionKey();
            final String keyEntry = "package-metadata/package.key";
            final InputStream keyStream = DSIOMonitorUtils.newInputStream(keySpec.getKey());
            final String asnParameterEntry = "package-metadata/package.key.asn";
            byte[] asnParameters = keySpec.getAsnParameters();
            // Missing ASN parameters become an empty entry so the entry is still written.
            if (asnParameters == null) {
                asnParameters = new byte[0];
            }
            final InputStream asnParameterStream = DSIOMonitorUtils.newInputStream(asnParameters);
            final String propsEntry = "package-metadata/package.key.properties";
            final Properties props = keySpec.getContext().getProperties();
            // The cast relies on prepareZipFile having built a ZipEncryptionOutputHandler whenever
            // a crypto context is set.
            ZipEncryptionOutputHandler encryptionOutHandler = (ZipEncryptionOutputHandler) outHandler;
            encryptionOutHandler.setEncryptionEnabled(false);
            try {
                encryptionOutHandler.write(keyEntry, keyStream);
                if (asnParameters != null) {
                    encryptionOutHandler.write(asnParameterEntry, asnParameterStream);
                }
                encryptionOutHandler.write(propsEntry, props);
            } catch (IOException e) {
                String packageName = packageRootAttr != null ? packageRootAttr.getName() : null;
                transport_packagesLogger.info("Unexpected exception while writing transport package metadata, package={}", e, new Object[] { packageName });
            }
        }
        // The login of the exporting user is written into the package root before it is
        // serialized.
        addLoginNameToMetadata(packageRootAttr, session.getSessionUserData().getUser().getLogin());
        final String metadataXmlStr = TransportPackageImExHelper.userAttributeToXml(packageRootAttr, TransportPackageImExHelper.isEncryptionEnabled(outHandler));
        try {
            outHandler.write("package-metadata/package.xml", metadataXmlStr, "UTF-8");
        } catch (IOException e) {
            String packageName = packageRootAttr != null ? packageRootAttr.getName() : null;
            transport_packagesLogger.info("Unexpected exception while writing transport package metadata, package={}", e, new Object[] { packageName });
        } finally {
            if (cryptoContext != null) {
                ((ZipEncryptionOutputHandler) outHandler).setEncryptionEnabled(true);
            }
        }
    }

    /**
     * Overwrites an existing userLogin child or adds one, so a repeated export records the latest
     * user.
     */
    private void addLoginNameToMetadata(Attribute rootAttr, String login) {
        Attribute loginAttr = BAO.Attribute().getChildByNameNoEx(rootAttr, "userLogin");
        if (loginAttr == null) {
            loginAttr = BAO.Attribute().newAttribute("userLogin");
            BAO.Attribute().appendChild(rootAttr, loginAttr);
        }
        loginAttr.setValue(login);
    }

    /**
     * Sets status 3 and the count only when the item offers actions; otherwise the result is left
     * as it was.
     */
    private void createResultWithInteractiveActions(ImportResultImpl result, TransportItemImportResult itemImportResult) {
        final ListComponentModel interactiveActions = itemImportResult.getInteractiveActions();
        if (interactiveActions != null) {
            result.setActionListModel(interactiveActions);
            // status: interactive action required
            result.setStatus(3);
            result.setNoOfImportedItems(noOfImportedItems);
        }
    }


    /**
     * The header names the type being imported through its resource key and the status line shows
     * noOfImportedItems; skipped without a process key.
     */
    private void updateImportProcessInfo(Session session, String processInfoKey) {
        if (processInfoKey != null) {
            final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            final TransportItem item = TransportItemFactory.getInstance().getTransportItem(currentItemTypeName);
            final CisResourceBundle rsrc = session.getResourceBundle();
            processInfo.setProgressHeader(rsrc.get("lblTransportItemType") + ": " + rsrc.get(item.getResourceKey()));
            final String progressStatusLine = rsrc.get("lblNoOfImportedTransportItems") + ": " + Integer.toString(noOfImportedItems);
            processInfo.setProgressStatusLine(progressStatusLine);
        }
    }

    /**
     * Like the import update, but uses the count passed in and appends the process error count.
     */
    private void updateExportProcessInfo(Session session, String processInfoKey, int noOfExportedItems) {
        final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        final TransportItem item = TransportItemFactory.getInstance().getTransportItem(currentItemTypeName);
        final CisResourceBundle rsrc = session.getResourceBundle();
        processInfo.setProgressHeader(rsrc.get("lblTransportItemType") + ": " + rsrc.get(item.getResourceKey()));
        final String progressStatusLine = rsrc.get("lblNoOfExportedTransportItems") + ": " + Integer.toString(noOfExportedItems) + " " + rsrc.get("progressErrors") + ": " + processInfo.getErrors();
        processInfo.setProgressStatusLine(progressStatusLine);
    }

    /**
     * Writes every report line into a file in the daily log directory, named by getLogFileName for
     * export or import. Lines are printed without separators, so line breaks must already be in
     * the report lines; failures are only logged.
     */
    private void writeProcessInfoReportIntoFile(Session session, String processInfoKey, boolean export) {
        final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
        final List<String> report = processInfo.getReport();
        if (report != null) {
            final File file = new File(FileNames.getDailyLogDir(), TransportPackageImExHelper.getLogFileName(session, export));
            PrintWriter out = null;
            try {
                out = new PrintWriter(file, "UTF-8");
                for (String reportLine : report) {
                    out.print(reportLine);
                }
                out.flush();
            } catch (Exception e) {
                transport_packagesLogger.info("Unexpected exception while writing the transport package report into log file '{}", e, new Object[] { file });
            } finally {
                if (out != null) {
                    IOUtils.closeQuietly(out);
                }
            }
        }
    }
    
    /**
     * Builds the "type/entry" key used for selection and project metadata; type "folder" with
     * entry "7" gives "folder/7".
     */
    private String getSelectedItemName(String type, String itemNo) {
        return type + "/" + itemNo;
    }

    /**
     * Stores properties only for metadata that names a project, and only when a map is given.
     */
    private void setProjectMetaData(Map<String, ProjectDBProperties> projectMetaData, Attribute itemMetadataAttr, String itemEntry) {
        if (projectMetaData != null && itemMetadataAttr != null) {
            ProjectDBProperties dbProp = new ProjectDBProperties(itemMetadataAttr);
            String projectName = dbProp.getProjectName();
            if (projectName != null) {
                projectMetaData.put(itemEntry, dbProp);
            }
        }
    }
    
    /**
     * Ignored until prepareZipArchiveImport has built the context.
     */
    public void setInContext(String key, Object obj) {
        if (context != null) {
            context.put(key, obj);
        }
    }
    
    /**
     * Must be set before importTransportItems for items to be collected for processAfterImport.
     */
    public void setProcessImport(boolean enabled) {
        processImport = enabled;
    }

    /**
     * Stays on for this controller once set; each item imported afterwards gets
     * setExternConfiguration.
     */
    public void setExternImport() {
        isExternImport = true;
    }
    

    /**
     * Runs each process collected under the social media key in list order, then starts the
     * portlet id abbreviation task if anything is stored under the portlet connector key. Needs
     * the context from prepareZipArchiveImport.
     */
    public void executePostImportProcesses(Session session) {
        Collection<PostImportProcess> postImportProcesses = (Collection<PostImportProcess>) context.get("rde.trpackage.prepare.socialmedia");
        for (PostImportProcess process : postImportProcesses) {
            process.execute(session, context);
        }
        if (context.get("rde.trpackage.prepare.portletconnector") != null) {
            PortletIdAbbreviationService portletIdAbbreviationService = Startup.getDiscoverSingleton().get(PortletIdAbbreviationService.class);
            portletIdAbbreviationService.startPortletIdAbbreviationTask();
        }
    }

    @RevisionInfo(revision = "$Revision: 68321 $", name = "$Name: 16.0.0.687_201612052302 $")
    public static class ZipArchiveNameEntry {
        private final String name;
        private final long date;
        private final String userLogin;
        private final String transportPackageName;
        private final String description;
        private final boolean corrupt;
        private String precondition;

        /**
         * A null metadata marks the entry corrupt with empty strings, leaving precondition null.
         */
        public ZipArchiveNameEntry(String name, long date, TransportPackage metadata) {
            super();
            this.name = name;
            this.date = date;
            if (metadata != null) {
                this.corrupt = metadata.isCorrupt();
                this.userLogin = metadata.getUserLogin();
                this.transportPackageName = metadata.getName();
                this.description = metadata.getDescription();
                this.precondition = metadata.getPrecondition();
            } else {
                this.corrupt = true;
                this.userLogin = "";
                this.transportPackageName = "";
                this.description = "";
            }
        }

        public String getName() {
            return this.name;
        }

        public long getDate() {
            return this.date;
        }

        public String getUserLogin() {
            return this.userLogin;
        }

        public String getTransportPackageName() {
            return this.transportPackageName;
        }

        public String getDescription() {
            return this.description;
        }

        public boolean isCorrupt() {
            return this.corrupt;
        }

        public String getPrecondition() {
            return this.precondition;
        }
    }
    
    
    /**
     * Renders an attribute tree as indented text, one line per attribute and two more spaces per
     * level, e.g. "root (value = x)" then "  a (value = y)". An empty or null name prints as
     * "null", as does a null value.
     */
    public static String AttributeToString(Attribute attr, int offset) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < offset; i++) {
            result.append(" ");
        }
        final String attrName = attr.getName();
        if ((attrName != null) && (attrName.length() != 0)) {
            result.append(attrName);
        } else {
            result.append("null");
        }
        final String value = attr.getValue();
        result.append(" (value = ").append(value).append(")\n");
        // A null iterator is treated as no children, and null children are skipped.
        for (Iterator<Attribute> iter = BAO.Attribute().getChildIterator(attr); iter != null && iter.hasNext();) {
            Attribute child = iter.next();
            if (child != null) {
                result.append(AttributeToString(child, offset + 2));
            }
        }
        return result.toString();
    }

    /**
     * Imports each given item and counts it; an exception stops the remaining items and is only
     * logged.
     */
    private void processExternItem(Session session, List<TransportItem> externItem) {
        if (externItem != null) {
            try {
                final String processInfoKey = context.getProcessInfoKey();
                for (TransportItem item : externItem) {
                    item.importObject(session, null, context);
                    ++noOfImportedItems;
                    updateImportProcessInfo(session, processInfoKey);
                }
            } catch (Exception ex) {
                transport_packagesLogger.info("Unexpected exception while process extern TransportItem", ex, new Object[] {});
            }
        }
    }

    /**
     * Lets each collected item run its post-import step with the process info; with an empty set
     * the process info is not touched.
     */
    private void processAfterImport(Session session, Set<TransportItem> itemSet, String processInfoKey) {
        if (!itemSet.isEmpty()) {
            final ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
            for (TransportItem tp : itemSet) {
                tp.processImportObject(session, processInfo);
            }
        }
    }
}
