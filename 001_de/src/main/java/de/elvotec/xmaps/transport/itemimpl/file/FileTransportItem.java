package de.elvotec.xmaps.transport.itemimpl.file;

import com.weldero.deliveryserver.configuration.api.RegistryCommitException;
import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.configuration.model.RegistryModificationBlock;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.transport.AbstractTransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemImportResultImpl;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;
import de.elvotec.xmaps.transport.gui.ListComponentModel;
import de.elvotec.xmaps.transport.gui.ListComponentRowData;
import de.elvotec.xmaps.transport.gui.TransportItemDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Transport item for a single file or directory.
 */
@RevisionInfo(
    revision = "$Revision: 68321 $",
    name     = "$Name: 16.0.0.687_201612052302 $"
)
public class FileTransportItem extends AbstractTransportItem implements FileTransportItemConstants {


    private static final long serialVersionUID = 6001450551583164216L;

    /**
     * Logger for events in the transport packages service (if any).
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);
    /**
     * Besides naming the type, this is the "file-" part of the package entry path that importFile
     * reads, so it must match the type name the package was exported with.
     */
    public static final String TYPE_NAME = "file";


    /**
     * For the FileTransportItems, this is the value of dialog item "lblSrcFilename".
     */
    private String sourceFile;

    /**
     * For the FileTransportItems, this is the value of dialog item "lblDestFilename".
     */
    private String destinationFile;

    /**
     * For the FileTransportItems, this is the value of dialog item "lblFileExistsBehaviour".
     */
    private String fileExistsImportAction;

    /**
     * For the FileTransportItems, this is the value of dialog item "lblCreateDirectoriesBehaviour".
     */
    private String createDirectoriesImportAction;

    /**
     * For the FileTransportItems, this is the value of dialog item "lblExportSubDirectory".
     */
    private boolean exportSubDirectory;

    /**
     * This is the value of the hidden dialog item "isFileDirectory".
     */
    private int isFileDirectory;

    /**
     * The stage that the import function has reached.
     */
    private int importStage;

    /**
     * Flag to say if the file should be overwritten.
     */
    private boolean overwriteFile;

    /**
     * If this is true, then nothing more needs to be done on this item (for import.)
     */
    private boolean finished;

    /**
     * Load changes in local file-system to registry to support cluster mode.
     */
    private boolean clusterShared;

    // working variables used during the import process.
    private String currentFile;

    /**
     * Working state is kept across repeated importObject calls. actualDestination is resolved once
     * in doFirstCall.
     */
    private String actualDestination;

    /**
     * This is the absolute target, set in checkDirectoriesExist and used by every later stage, the
     * report and the cluster hash.
     */
    private File fullPath;

    /**
     * This is the directory to create. It is fullPath itself for a directory and the parent of
     * fullPath for a file.
     */
    private File parentPath;

    /**
     * Create an empty TransportItem for the given context, and basic processing.
     */
    public FileTransportItem() {
        // importStage is still 0 (STAGE_FIRST_CALL) here, so setFinished always leaves finished
        // false at this point.
        setFinished(false);
        setResourceKey("lblFile");
        this.overwriteFile          = false;
        this.importStage            = STAGE_FIRST_CALL;
        this.isFileDirectory        = FILE_UNKNOWN;
        this.exportSubDirectory     = false;


    }

    /**
     * Create the FileTransportItem from the decoded dialog data.
     *
     * @param dialogData Decoded dialog data
     */
    @Override
    public void fromDialogData(Attribute dialogData) {
        super.fromDialogData(dialogData);
        this.sourceFile = FileTransportPackageHelper.getUserAttributeValue(dialogData, SOURCE_FILENAME);
        this.destinationFile = FileTransportPackageHelper.getUserAttributeValue(dialogData, DEST_FILENAME);
        this.fileExistsImportAction = FileTransportPackageHelper.getUserAttributeValue(dialogData, FILE_EXISTS_IMPORT_BEHAVIOUR);
        this.createDirectoriesImportAction = FileTransportPackageHelper.getUserAttributeValue(dialogData,
                                                                                              CREATE_DIRECTORIES_IMPORT_BEHAVIOUR);
        this.exportSubDirectory = BasicStringTool.isPositive(FileTransportPackageHelper.getUserAttributeValue(dialogData,
                                                                                                              EXPORT_SUBDIRECTORY));
        this.clusterShared = BasicStringTool.isPositive(FileTransportPackageHelper.getUserAttributeValue(dialogData, "clusterShared"));

        // A missing or non-numeric value falls back to FILE_UNKNOWN, which the import treats as a
        // file.
        String isDirectoryStr = FileTransportPackageHelper.getUserAttributeValue(dialogData, IS_FILE_DIRECTORY);

        // The dialog data may not contain any isFileDirectory value.
        if (isDirectoryStr == null) {
            isFileDirectory = FILE_UNKNOWN;
        } else {
            isFileDirectory = BasicStringTool.toInt(isDirectoryStr, FILE_UNKNOWN);
        }
    }

    /**
     * Create the FileTransportItem from data stored in the metadata document.
     *
     * @param metadataAttr the metadata storage
     */
    @Override
    public void fromMetadata(Attribute metadataAttr) {
        // This reads the "dialogData" child that getMetadata writes, so both must use the same
        // name.
        Attribute dialogDataAttr = BAO.Attribute().getChildByNameNoEx(metadataAttr, "dialogData");

        fromDialogData(dialogDataAttr);
    }

    /**
     * Replace the interactive import actions, which are only accessible through dialog, by their non-interactive
     * "always" counterparts.
     */
    @Override
    public void setExternConfiguration() {
        // Without a dialog nobody can answer, so interactive choices become overwrite and create.
        if (INTERACTIVE_OVERWRITE.equals(fileExistsImportAction)) {
            fileExistsImportAction = ALWAYS_OVERWRITE;
        }

        if (INTERACTIVE_CREATE.equals(createDirectoriesImportAction)) {
            createDirectoriesImportAction = ALWAYS_CREATE;
        }
    }

    /**
     * Create a metadata document containing all the information required to create this TransportItem.
     *
     * @return metadata document
     */
    @Override
    public Attribute getMetadata() {
        Attribute result = super.getMetadata();
        Attribute dialogDataAttr = BAO.Attribute().newAttribute("dialogData");

        BAO.Attribute().appendChild(result, dialogDataAttr);

        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(SOURCE_FILENAME, sourceFile));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(DEST_FILENAME, destinationFile));

        // This is written as "yes" or "false" and parsed back with BasicStringTool.isPositive in
        // fromDialogData.
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(EXPORT_SUBDIRECTORY,
                                                                                 exportSubDirectory ? "yes" : "false"));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(FILE_EXISTS_IMPORT_BEHAVIOUR,
                                                                                 fileExistsImportAction));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(CREATE_DIRECTORIES_IMPORT_BEHAVIOUR,
                                                                                 createDirectoriesImportAction));
        BAO.Attribute().appendChild(dialogDataAttr, BAO.Attribute().newAttribute(IS_FILE_DIRECTORY,
                                                                                 String.valueOf(isFileDirectory)));
        return result;
    }

    /**
     * Set whether this is a directory or file.
     *
     * @param d one of the FILE_UNKNOWN, FILE_ISFILE or FILE_ISDIRECTORY values
     */
    public void setIsFileDirectory(int d) {
        this.isFileDirectory = d;
    }

    /**
     * Get whether this is a directory or file.
     *
     * @return one of the FILE_UNKNOWN, FILE_ISFILE or FILE_ISDIRECTORY values
     */
    public int isFileDirectory() {
        return isFileDirectory;
    }

    @Override
    public TransportItemDialogHelper getDialogHelper() {
        return new FileTransportItemDialogHelper();
    }

    /**
     * Map the action as given in the list dialog (if any) to the equivalent import action for FileTransport.
     * No mapping is applied; the passed string is returned.
     *
     * @param importAction Action as returned by the list dialog
     * @return translated
     */
    private String mapActionToImportBehaviour(String importAction) {
        return importAction;
    }


    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    public void setTypeName(String typeName) {
    }


    @Override
    public void exportItem(Session session, TransportItemContext context, SingletonEnum strategyFactoryId) {
        // The prefix is computed once per context and reused on later calls that share it.
        String zipEntryPrefix = (String) context.get("rde.trpackage.entryPrefix");
        if (zipEntryPrefix == null) {
            zipEntryPrefix = TransportPackageImExHelper.getZipEntryPrefix(getTypeName(), context.getCurrentItemNumber());
            context.put("rde.trpackage.entryPrefix", zipEntryPrefix);
        }

        super.exportItem(session, context, strategyFactoryId);
    }

    /**
     * Import this transport item into RDD. Note: this method may be called several times during the import process. No
     * import should be performed until all the file and directory checks have been passed, and no-one has anything else
     * to say.
     *
     * @param session      User credentials and session timestamp
     * @param importObject The object that needs to be imported, which is stored in the RDE.
     * @param context      context
     * @return TransportItemImportResult object
     */
    @Override
    public TransportItemImportResult importObject(Session session, Object importObject, TransportItemContext context) {
        // Each call returns null if there is no problem, else it returns an interactive dialog.

        doFirstCall(session, importObject);
        // The steps must run in this order. Each one acts only when importStage equals its own
        // stage and may advance it, so a single call can pass through several stages. A call that
        // returns a dialog keeps its stage and repeats the question on the next call.
        checkDirectoriesExist();

        // A non-null result is a dialog still waiting for an answer. The later steps are then
        // skipped until the next call.
        TransportItemImportResult result = resolveCreateDirectoriesLooseEnd(session);

        if (result == null) {
            result = resolveFileExistsLooseEnd(session);
            if (result == null) {
                importFile(session, context);

                // setFinished only records true when the stage is STAGE_IMPORT_COMPLETE.
                // importFile always sets that stage, so reaching this line finishes the item.
                setFinished(true);
            }
        }
        
        return result;
    }


    /**
     * This runs only on the first call. Inline expressions and placeholders in the packaged path
     * are resolved once, and later calls reuse currentFile and actualDestination. A null or empty
     * destinationFile sends the file back to its source path.
     */
    private void doFirstCall(Session session, Object importObject) {
        transport_packagesLogger.trace("doFirstCall Import stage={}", new Object[]{this.importStage});

        if (this.importStage == STAGE_FIRST_CALL) {
            InlineFunctionParser parser = TransportPackageHelper.createInlineFunctionParser(session, "");

            this.currentFile = parser.replaceInlineExpression((String) importObject);
            this.currentFile = FileTransportPackageHelper.replacePlaceholder(this.currentFile);

            if ((this.destinationFile == null) || (this.destinationFile.length() == 0)) {
                this.actualDestination = this.currentFile;
            } else {
                this.actualDestination = parser.replaceInlineExpression(this.destinationFile);
                this.actualDestination = FileTransportPackageHelper.replacePlaceholder(this.actualDestination);
            }
            this.importStage = STAGE_CHECK_DIRECTORIES_EXIST;

            // if the actual destination cannot be calculated, then import is finished (but without success).
            if (FileTransportPackageHelper.containsPlaceholderTokens(this.actualDestination)) {
                // With STAGE_IMPORT_COMPLETE every later step is skipped, so the item finishes
                // without writing anything.
                transport_packagesLogger.warn("Value for destination file contains unresolved placeholders={}",
                                              new Object[]{this.actualDestination });
                this.importStage = FileTransportItemConstants.STAGE_IMPORT_COMPLETE;
            }
        }
    }

    /**
     * This resolves actualDestination to fullPath and chooses the next stage. An existing target
     * leads to the file-exists question, and a missing directory to the directory question.
     * Otherwise the import goes straight on. overwriteFile is set for a missing target because
     * nothing there can be overwritten.
     */
    private void checkDirectoriesExist() {

        if (this.importStage == STAGE_CHECK_DIRECTORIES_EXIST) {
            // Get the path for this file.
            if (!FileUtils.isAbsolute(this.actualDestination)) {
                // Relative destinations are taken from the web application base directory.
                this.fullPath = new File(FileNames.getWebAppBaseDir(), this.actualDestination);
            } else {
                this.fullPath = new File(this.actualDestination);
            }

            // This second guard uses java.io.File's own rule. A path that FileUtils.isAbsolute
            // accepted but File does not is again placed under the base directory.
            if (!this.fullPath.isAbsolute()) {
                this.fullPath = FileAccessUtils.createFile(FileNames.getWebAppBaseDir(),
                                                           new String[]{this.fullPath.getPath()});
            }

            // Test for existence.
            if (this.fullPath.exists()) {
                this.importStage = STAGE_RESOLVE_FILE_EXISTS_LOOSEEND;
            } else {
                // If the file does not exist, then it may be necessary to create directories.
                this.overwriteFile = true;
                // FILE_UNKNOWN counts as a file, so only its parent directories are created.
                if (isDirectory()) {
                    // Create the full directory
                    this.parentPath = this.fullPath;
                    this.importStage = STAGE_RESOLVE_CREATE_DIRECTORIES_LOOSEEND;
                } else {
                    // For a file, only the parent directories are of interest.
                    this.parentPath = this.fullPath.getParentFile();
                    if (!this.parentPath.exists()) {
                        this.importStage = STAGE_RESOLVE_CREATE_DIRECTORIES_LOOSEEND;
                    } else {
                        this.importStage = STAGE_IMPORT_FILE;
                    }
                }
            }
        }    
    }


    /**
     * Ask user about creating missing directories
     */
    private TransportItemImportResult resolveCreateDirectoriesLooseEnd(Session session) {
        // While the answer is pending, the stage stays at
        // STAGE_RESOLVE_CREATE_DIRECTORIES_LOOSEEND and the dialog is returned. An unrecognised or
        // null action also leaves the stage unchanged. importFile then skips extraction and
        // completes the item.
        TransportItemImportResult result = null;

        if (this.importStage == STAGE_RESOLVE_CREATE_DIRECTORIES_LOOSEEND) {
            // Use the dialog result action if there is one, else the configured default action.
            String importBehaviour = mapActionToImportBehaviour(getInteractiveImportAction());

            if (importBehaviour == null) {
                importBehaviour = this.createDirectoriesImportAction;
            } else {
                // The answer is consumed here. Otherwise the file-exists step would read the same
                // value on this or a later call.
                setInteractiveImportAction(null);
            }

            if (INTERACTIVE_CREATE.equals(importBehaviour)) {
                transport_packagesLogger.trace("resolveCreateDirectoriesLooseEnd Interactive resolution", new Object[0]);
                result = createDirectoriesInteractiveDialog(session);

                // Try to complete the command - if an answer is known
            } else if (ALWAYS_CREATE.equals(importBehaviour)) {

                // Always create the full path.
                boolean created = this.parentPath.mkdirs();

                // A false result from mkdirs ends the item without extracting.
                if (created) {
                    this.importStage = STAGE_IMPORT_FILE;
                } else {
                    this.importStage = STAGE_IMPORT_COMPLETE;
                }
                transport_packagesLogger.trace("resolveResolveCreateDirectoriesLooseEnd Created missing Directories on Import={}",
                                               new Object[]{created });
            } else if (NEVER_CREATE.equals(importBehaviour)) {
                transport_packagesLogger.trace("resolveResolveCreateDirectoriesLooseEnd Do not create missing directories",
                                               new Object[0]);
                this.importStage = STAGE_IMPORT_COMPLETE;
            }
        }
        return result;
    }

    /**
     * The rows carry ALWAYS_CREATE and NEVER_CREATE as values. The chosen one comes back through
     * getInteractiveImportAction on the next call.
     */
    private TransportItemImportResult createDirectoriesInteractiveDialog(Session session) {

        final CisResourceBundle rsrc = session.getResourceBundle();

        String fileDetails = FileTransportPackageHelper.getFileInfoLine(this.parentPath.getAbsolutePath());

        ListComponentRowData.ListComponentCellData firstColumnData  =
                new ListComponentRowData.ListComponentCellData(fileDetails, null, false);

        List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<>(2);
        secondColumnData.add(new ListComponentRowData.ListComponentCellData(ALWAYS_CREATE, "strYes", true));
        secondColumnData.add(new ListComponentRowData.ListComponentCellData(NEVER_CREATE, "strNo", true));

        ListComponentModel listModel =
                FileTransportPackageHelper.createImportActionList(rsrc.get("trp-lblCreateDirectoryLooseEndAssignment"),
                                                                  new String[]{"lblFile", "hdrAction"}, firstColumnData,
                                                                  secondColumnData);

        TransportItemImportResultImpl result = new TransportItemImportResultImpl();
        result.setInteractiveActions(listModel);

        return result;
    }

    private TransportItemImportResult resolveFileExistsLooseEnd(Session session) {
        TransportItemImportResult result = null;

        if (this.importStage == STAGE_RESOLVE_FILE_EXISTS_LOOSEEND) {
            String importBehaviour = mapActionToImportBehaviour(getInteractiveImportAction());
            if (importBehaviour == null) {
                importBehaviour = this.fileExistsImportAction;
            } else {
                setInteractiveImportAction(null);
            }

            // The question is asked only while the target still exists. Otherwise, as with a null
            // or unrecognised action, the else branch completes the item without importing.
            if (INTERACTIVE_OVERWRITE.equals(importBehaviour) && this.fullPath.exists()) {
                transport_packagesLogger.trace("resolveFileExistsLooseEnd Interactive resolution", new Object[0]);
                result = createFileExistsInteractiveDialog(session);
            } else if (ALWAYS_OVERWRITE.equals(importBehaviour)) {
                this.overwriteFile = true;
                this.importStage = STAGE_IMPORT_FILE;
                transport_packagesLogger.trace("resolveFileExistsLooseEnd Overwrite file on Import={}",
                                               new Object[]{this.overwriteFile });
            } else if (NEVER_OVERWRITE.equals(importBehaviour)) {
                transport_packagesLogger.trace("resolveFileExistsLooseEnd Never overwrite", new Object[0]);
                this.overwriteFile = false;
                // NEVER_OVERWRITE still passes through importFile. Extraction is skipped there
                // because overwriteFile is false, and the item is then completed.
                this.importStage = STAGE_IMPORT_FILE;
            } else {
                this.overwriteFile = false;
                this.importStage = STAGE_IMPORT_COMPLETE;
            }
        }

        return result;
    }

    private TransportItemImportResult createFileExistsInteractiveDialog(Session session) {
        final CisResourceBundle rsrc = session.getResourceBundle();

        String fileDetails = FileTransportPackageHelper.getFileInfoLine(this.fullPath.getAbsolutePath());

        ListComponentRowData.ListComponentCellData firstColumnData =
                new ListComponentRowData.ListComponentCellData(fileDetails, null, false);

        List<ListComponentRowData.ListComponentCellData> secondColumnData = new ArrayList<>(2);
        secondColumnData.add(new ListComponentRowData.ListComponentCellData(ALWAYS_OVERWRITE, "strYes", true));
        secondColumnData.add(new ListComponentRowData.ListComponentCellData(NEVER_OVERWRITE, "strNo", true));

        ListComponentModel listModel =
                FileTransportPackageHelper.createImportActionList(rsrc.get("trp-lblFileExistsLooseEndAssignment"),
                                                                  new String[]{"lblFile", "hdrAction"}, firstColumnData,
                                                                  secondColumnData);

        TransportItemImportResultImpl result = new TransportItemImportResultImpl();
        result.setInteractiveActions(listModel);

        return result;
    }

    private void importFile(Session session, TransportItemContext context) {
        // Extraction needs both this stage and the overwrite flag. Whichever way, the method ends
        // at STAGE_IMPORT_COMPLETE.
        if ((this.importStage == STAGE_IMPORT_FILE) && this.overwriteFile) {
            // Extract the single physical file straight out of the zip and into place.

            addToReport(session, context);

            // packageEntryName must already be in the context. Nothing in this method sets it.
            String packageEntryName = (String)context.get("rde.trpackage.packageEntryName");

            // The entry has the form file/<packageEntryName>/data/file-<currentFile>. With "/" as
            // separator, packageEntryName "pkg1" and currentFile "conf/a.xml" give
            // "file/pkg1/data/file-conf/a.xml".
            String zipEntryPrefix = "file" + BasicPFS.NEUTRAL_FILE_SEPARATOR +
                    packageEntryName + BasicPFS.NEUTRAL_FILE_SEPARATOR + "data" +
                    BasicPFS.NEUTRAL_FILE_SEPARATOR;
            zipEntryPrefix += TYPE_NAME + "-";

            String path = zipEntryPrefix + this.currentFile;

            // Separators are normalised before the trailing-separator test and before the entry is
            // looked up.
            path = FileNames.convertToConsistentNeutralFileSeparator(path);

            // If this ends in a slash, then it is a directory, not file
            if (path.endsWith("/") || path.endsWith("\\")) {
                // Only one trailing separator is removed. A directory entry is then addressed by
                // its plain name.
                path = path.substring(0, path.length()-1);
            }

            TransportPackageImExHelper.extractFiles(context, path, session, this.fullPath);
            
            if (clusterShared) {
                // The hash is taken from what was just extracted to fullPath, so extraction must
                // come first.
                final String refernceHashCode = Long.toString(FileHandler.buildHashcode(fullPath));

                final RegistryService registryService = Startup.getDiscoverSingleton().get(RegistryService.class);
            
                // Store the file's hash code in the registry, retrying on commit conflicts.
                RegistryCommitException commitException = null;
                // There are up to 103 attempts with a 300 ms pause after each failure. That is at
                // most 103 × 300 ms = 30.9 s of sleeping before giving up.
                for (int retry = 0; retry < 103; retry++) {
                    // This is reset per attempt, so only a failure of the last attempt is rethrown
                    // after the loop.
                    commitException = null;
                    // The catch covers closing the modification block as well as its body.
                    try (RegistryModificationBlock block = registryService.beginModification()) {
                        // The key uses destinationFile as configured, not the resolved
                        // actualDestination. It is hex-encoded so reserved characters cannot break
                        // the attribute path.
                        final String key = "reddot.idea.filedeploy.item-" +
                                BasicStringTool.encodeToHexHex(this.destinationFile, BasicStringTool.ATTRIBUTENAMEPART_RESERVEDCHARACTERS)
                                + ".hashcode";
                        final ParameterHandler parameterHandler = block.getParameterHandler();
                        final String hashCode = parameterHandler.getParameter(key);
                        // The value is written and committed only when the stored hash is missing
                        // or different. An unchanged hash leaves the block without a commit.
                        if ((hashCode == null) || !hashCode.equals(refernceHashCode)) {
                            parameterHandler.setParameter(key, refernceHashCode);
                            block.addAttributePath(key);
                            block.commitOnCleanup();
                        }
                        // Any attempt that reaches this point ends the retries, whether or not it
                        // wrote anything.
                        break;
                    } catch (RegistryCommitException ex) {
                        transport_packagesLogger.info("registry update failed.", ex, new Object[0]);
                        commitException = ex;
                        ThreadCenter.sleep(300L);
                    }
                }
            
                // This is non-null only if every attempt failed.
                if (commitException != null) {
                    commitException.throwDatabaseException();
                }
            }
        }

        // This is reached on every path, so any call that gets to importFile completes the item.
        this.importStage = STAGE_IMPORT_COMPLETE;
    }


    /**
     * Get the source file name.
     *
     * @return String
     */
    public String getSourceFile() {
        return this.sourceFile;
    }

    /**
     * Set the source file name.
     *
     * @param sourceFile New source file name
     */
    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * Get the destination file name.
     *
     * @return String
     */
    public String getDestinationFile() {
        return this.destinationFile;
    }

    /**
     * Set the destination file name.
     *
     * @param destinationFile New destination file name
     */
    public void setDestinationFile(String destinationFile) {
        this.destinationFile = destinationFile;
    }

    /**
     * Get the importAction if the files exist.
     *
     * @return action, one of the FileTransportItemConstants ALWAYS_OVERWRITE, NEVER_OVERWRITE or
     *         INTERACTIVE_OVERWRITE constants.
     * @see FileTransportItemConstants
     */
    public String getFileExistsImportAction() {
        return this.fileExistsImportAction;
    }

    /**
     * Set the file Exists Action.
     *
     * @param fileExistsImportAction the import action for an existing file. Expected values are one of the
     *                               FileTransportItemConstants ALWAYS_OVERWRITE, NEVER_OVERWRITE or
     *                               INTERACTIVE_OVERWRITE constants.
     * @see FileTransportItemConstants
     */
    public void setFileExistsImportAction(String fileExistsImportAction) {
        this.fileExistsImportAction = fileExistsImportAction;
    }

    /**
     * Get the import action when directories need to be created.
     *
     * @return action, one of the FileTransportItemConstants ALWAYS_CREATE, NEVER_CREATE or INTERACTIVE_CREATE
     *         constants.
     * @see FileTransportItemConstants
     */
    public String getCreateDirectoriesImportAction() {
        return this.createDirectoriesImportAction;
    }

    /**
     * Set the import action when directories need to be created.
     *
     * @param createDirectoriesImportAction Expected values are one of the FileTransportItemConstants ALWAYS_CREATE,
     *                                      NEVER_CREATE or INTERACTIVE_CREATE constants.
     * @see FileTransportItemConstants
     */
    public void setCreateDirectoriesImportAction(String createDirectoriesImportAction) {
        this.createDirectoriesImportAction = createDirectoriesImportAction;
    }


    /**
     * Check whether this is finished.
     *
     * @return true if finished, else false
     */
    @Override
    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Set the finished flag.
     *
     * @param finished true if this has finished
     */
    @Override
    public final void setFinished(boolean finished) {
        // The finished property is only set once the import is actually complete.
        this.finished = finished && (this.importStage == STAGE_IMPORT_COMPLETE);
    }

    /**
     * fullPath is only set by checkDirectoriesExist, so this must run after that stage.
     */
    private void addToReport(Session session, TransportItemContext context) {

        // Add the item to the report. It is a directory or a file, so just include it's path and name.
        String reportLine = FileTransportPackageHelper.getFileInfoLine(this.fullPath.getAbsolutePath());

        String processInfoKey = context.getProcessInfoKey();

        updateProcessInfoReport(session, processInfoKey, reportLine);
    }

    /**
     * Return true if the source file is actually a directory
     *
     * @return true if it is a directory, false if it is a file or not certain
     */
    private boolean isDirectory() {
        boolean result = false;
        if (this.isFileDirectory == FILE_ISDIRECTORY) {
            result = true;
        }
        return result;
    }

    /**
     * Return true if subdirectory should be exported (e.g. have been included on dialog)
     *
     * @return true if subdirectory has been chosen for export, false otherwise
     */
    public boolean exportSubDirectory() {
        return this.exportSubDirectory;
    }

    @Override
    public String toString() {
        return "FileTransportItem{" + "sourceFile=" + sourceFile + ", destinationFile=" + destinationFile + '}';
    }
}
