package de.elvotec.xmaps.transport.itemimpl.file;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Constants for the import and export of single files.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name     = "$Name: 16.0.0.687_201612052302 $"
)
public interface FileTransportItemConstants {

    /**
     * For the FileTransportItems, this is the value of dialog item "lblSrcFilename".
     */
    public static final String SOURCE_FILENAME     = "lblSrcFilename";
    /**
     * For the FileTransportItems, this is the value of dialog item "lblDestFilename".
     */
    public static final String DEST_FILENAME       = "lblDestFilename";
    /**
     * For the FileTransportItems, this is the value of dialog item "lblExportSubDirectory".
     */
    public static final String EXPORT_SUBDIRECTORY = "lblExportSubDirectory";

    /**
     * For the FileTransportItems, this is the value of dialog item headline "lblFileExists" .
     */
    public static final String FILE_EXISTS = "lblFileExists";
    /**
     * For the FileTransportItems, this is the value of the dialog item headline "lblFileOverwrite".
     */
    public static final String OVERWRITE = "lblFileOverwrite";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optAlwaysOverwriteFile".
     */
    public static final String ALWAYS_OVERWRITE = "optAlwaysOverwriteFile";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optNeverOverwriteFile".
     */
    public static final String NEVER_OVERWRITE = "optNeverOverwriteFile";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optOverwriteDialog".
     */
    public static final String INTERACTIVE_OVERWRITE = "optOverwriteDialog";
    /**
     * For the FileTransportItems, this is the value of dialog item "lblFileExistsBehaviour".
     */
    public static final String FILE_EXISTS_IMPORT_BEHAVIOUR = "lblFileExistsBehaviour";

    /**
     * For the FileTransportItems, this is a hidden value of dialog item "isFileDirectory".
     */
    public static final String IS_FILE_DIRECTORY = "isFileDirectory";

    /**
     * File dialog value for "unknown file".
     */
    public static final int FILE_UNKNOWN = 0;

    /**
     * File dialog value for "file".
     */
    public static final int FILE_ISFILE = 1;

    /**
     * File dialog value for "directory".
     */
    public static final int FILE_ISDIRECTORY = 2;

    /**
     * For the FileTransportItems, this is the value of the dialog headline "lblDirectoryNotExists".
     */
    public static final String DIRECTORIES_NOT_EXIST = "lblDirectoryNotExists";
    /**
     * For the FileTransportItems, this is the value of the dialog item "lblCreateDirectories".
     */
    public static final String CREATE_DIRECTORIES = "lblCreateDirectories";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optAlwaysCreateDirectories".
     */
    public static final String ALWAYS_CREATE = "optAlwaysCreateDirectories";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optNeverCreateDirectories".
     */
    public static final String NEVER_CREATE = "optNeverCreateDirectories";
    /**
     * For the FileTransportItems, this is the value of the dialog item "optCreateDirectoriesDialog".
     */
    public static final String INTERACTIVE_CREATE = "optCreateDirectoriesDialog";
    /**
     * For the FileTransportItems, this is the value of dialog item "lblCreateDirectoriesBehaviour".
     */
    public static final String CREATE_DIRECTORIES_IMPORT_BEHAVIOUR = "lblCreateDirectoriesBehaviour";

    /**
     * Stage variables, for use with importStage.
     */
    public static final int STAGE_FIRST_CALL                       = 0;
    /**
     * importStage only moves forward through these values. Each step in
     * FileTransportItem.importObject acts only at its own value, and one call may pass several
     * stages in turn.
     */
    public static final int STAGE_CHECK_DIRECTORIES_EXIST          = 1;
    /**
     * This stage stays set while the directory question is unanswered, so the next import call
     * asks again.
     */
    public static final int STAGE_RESOLVE_CREATE_DIRECTORIES_LOOSEEND = 2;
    public static final int STAGE_CHECK_FILE_EXISTS                = 3;
    /**
     * This stage stays set while the overwrite question is unanswered. An unrecognised action
     * leaves it for STAGE_IMPORT_COMPLETE without importing.
     */
    public static final int STAGE_RESOLVE_FILE_EXISTS_LOOSEEND     = 4;
    /**
     * Extraction happens here only if overwriteFile is true. The item moves on to
     * STAGE_IMPORT_COMPLETE either way.
     */
    public static final int STAGE_IMPORT_FILE                      = 5;
    /**
     * setFinished(true) takes effect only in this stage.
     */
    public static final int STAGE_IMPORT_COMPLETE                  = 6;

    /*
    * Definition for the Dialog..
    */
    public static final String[][] FILE_ITEM_DIALOG = {
        {SOURCE_FILENAME,               null, "cis-text",             "display-ever", null,            null, null},
        {DEST_FILENAME,                 null, "cis-text",             "display-ever", null,            null, null},
        {EXPORT_SUBDIRECTORY,           null, "cis-checkbox",         "display-ever", "false",         null, null},
        {"transport_groups",            null, "cis-text",             "display-ever", null,            null, null},
        {FILE_EXISTS_IMPORT_BEHAVIOUR,  null, "cis-selectbox",        "display-ever", INTERACTIVE_OVERWRITE, INTERACTIVE_OVERWRITE, null },
        {FILE_EXISTS_IMPORT_BEHAVIOUR,  null, "cis-selectbox",        "display-ever", ALWAYS_OVERWRITE, ALWAYS_OVERWRITE, null },
        {FILE_EXISTS_IMPORT_BEHAVIOUR,  null, "cis-selectbox",        "display-ever", NEVER_OVERWRITE, NEVER_OVERWRITE, null },
        {DIRECTORIES_NOT_EXIST,         null, "cis-fieldset",         "display-ever", null,            null, null },
        {CREATE_DIRECTORIES_IMPORT_BEHAVIOUR, null, "cis-selectbox",  "display-ever", INTERACTIVE_CREATE, INTERACTIVE_CREATE, null },
        {CREATE_DIRECTORIES_IMPORT_BEHAVIOUR, null, "cis-selectbox",  "display-ever", ALWAYS_CREATE, ALWAYS_CREATE, null },
        {CREATE_DIRECTORIES_IMPORT_BEHAVIOUR, null, "cis-selectbox",  "display-ever", NEVER_CREATE, NEVER_CREATE, null },
        {null,                          null, "cis-fieldset",         "display-ever", null,            null, null }
    };
}
