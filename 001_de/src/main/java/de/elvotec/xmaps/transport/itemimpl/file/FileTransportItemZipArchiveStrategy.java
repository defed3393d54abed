/*
 * Exports one file transport item into a transport package by resolving its configured source path
 * and streaming either a single file or a directory tree through the context's output handler.
 * Import is handed straight to the item. The path is resolved in order: inline expressions first,
 * then one ${name} system-property token. Relative paths are then anchored at the web app base
 * directory. Item metadata is always written before any data entry. Each data entry is named
 * entryPrefix + "data/file-" + the item's original source path, so the package records the
 * configured path rather than the resolved one.
 */
package de.elvotec.xmaps.transport.itemimpl.file;

import com.weldero.deliveryserver.util.DSIOMonitorUtils;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.FileUtils;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.log.Console;
import de.elvotec.idea.util.BasicPFS;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.utils.FileHandler;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.xmaps.transport.OutputHandler;
import de.elvotec.xmaps.transport.TransportItem;
import de.elvotec.xmaps.transport.TransportItemContext;
import de.elvotec.xmaps.transport.TransportItemImportResult;
import de.elvotec.xmaps.transport.TransportItemStrategy;
import de.elvotec.xmaps.transport.TransportPackageHelper;
import de.elvotec.xmaps.transport.TransportPackageImExHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

@RevisionInfo(revision = "$Revision: 68093 $", name = "$Name: 16.0.0.687_201612052302 $")
public class FileTransportItemZipArchiveStrategy implements TransportItemStrategy {

    /**
     * Receives every warning from both export paths of this strategy.
     */
    private static final Logger transport_packagesLogger = LoggerFactory.getLogger(LoggerConstants.TRANSPORT_PACKAGES);


    /**
     * Writes the source file or directory of the item into the transport stream. Entry names use '/' as directory
     * separator, because the zip archive uses this format.
     * 
     * @param session
     * @param transportItem
     * @param context
     */
    @Override
    public void exportItem(Session session, TransportItem transportItem, TransportItemContext context) {
        // The strategy must only be given FileTransportItem instances; any other type fails here
        // with a ClassCastException.
        FileTransportItem item = (FileTransportItem) transportItem;

        // part of src path
        String sourceFile = item.getSourceFile();

        // Inline expressions are resolved before the ${...} placeholder. A path whose placeholder
        // comes out of an inline function is therefore still replaced on the next line.
        InlineFunctionParser parser = TransportPackageHelper.createInlineFunctionParser(session, "");
        sourceFile = parser.replaceInlineExpression(sourceFile);
        sourceFile = FileTransportPackageHelper.replacePlaceholder(sourceFile);

        // A path that still holds "${" or "}" after resolution is reported as an error and nothing
        // is written. This runs before the empty check, and containsPlaceholderTokens returns
        // false for null, so a null path falls through to the next test.
        if (FileTransportPackageHelper.containsPlaceholderTokens(sourceFile)) {
            transport_packagesLogger.warn("Value for source file contains unresolved placeholders={}", sourceFile);
            item.addToReport(session, "Value for source file contains unresolved placeholders - " + sourceFile, context,
                    true);
            return;
        }
        // A null, empty or whitespace-only path is reported as an error and the item is skipped.
        if (sourceFile == null || sourceFile.trim().length() == 0) {
            transport_packagesLogger.warn("Value for source file is empty");
            item.addToReport(session, "Value for source file is empty", context, true);
            return;
        }

        File fullPath = null;
        // A relative path such as "conf/a.xml" is joined to the web app base directory.
        if (!FileUtils.isAbsolute(sourceFile)) {
            fullPath = FileNames.getWebAppBaseDir();
        }

        File file = fullPath != null ? FileAccessUtils.createFile(fullPath, new String[] { sourceFile }) : new File(
                sourceFile);
        // The result of createFile is checked again: if it is still relative, it is rebuilt under
        // the base directory so that the existence and directory tests below use an absolute path.
        if (!file.isAbsolute()) {
            file = new File(FileNames.getWebAppBaseDir(), file.getPath());
        }

        // Anything that is not a directory is treated as one file; a missing or unreadable file
        // only adds an error line to the report.
        if (!file.isDirectory()) {
            // source file not a directory
            if (file.exists() && file.canRead()) {
                // The caller must have stored the entry prefix under this context key; the same
                // prefix is used for the metadata and the data entry.
                String entryPrefix = (String) context.get("rde.trpackage.entryPrefix");
                OutputHandler outputHandler = context.getOutHandler();
                String processInfoKey = context.getProcessInfoKey();
                ProcessInfo processInfo = session.forceProcessKey(processInfoKey);
                InputStream fileIn = null;
                try {
                    // The item is flagged 1 for a single file (2 for a directory below) before
                    // writeItemMetadata receives it.
                    item.setIsFileDirectory(1);
                    String detailLine = FileTransportPackageHelper.getFileInfoLine(FileNames
                            .convertToConsistentNeutralFileSeparator(file.getAbsolutePath()));

                    TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, entryPrefix);

                    fileIn = DSIOMonitorUtils.newInputStream(file);
                    item.addToReport(session, detailLine, context, false);

                    // The entry name uses item.getSourceFile(), not the resolved path. With prefix
                    // "p/" and source "conf\a.xml" the entry becomes "p/data/file-conf/a.xml" once
                    // separators are made neutral.
                    entryPrefix += "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR;
                    outputHandler.write(new StringBuilder().append(entryPrefix).append("file")
                            .append("-")
                            .append(FileNames.convertToConsistentNeutralFileSeparator(item.getSourceFile())).toString(),
                            fileIn, processInfo);

                    // The stop flag is checked only after the whole file has been written; a stop
                    // request just adds the localized abort message to the process report.
                    if (processInfo.getShallStop()) {
                        // abort process triggered by end user
                        CisResourceBundle rsrc = session.getResourceBundle();
                        processInfo.addToReport(rsrc.get("strMsgProcessAborted"));
                    }

                } catch (IOException ex) {
                    transport_packagesLogger.warn("Exception throw trying to export File={}", ex, sourceFile);
                    item.addToReport(session, "Exception throw trying to export File=" + sourceFile, context, true);
                } finally {
                    // The stream is always closed; a failure while closing is printed to
                    // Console.ignore and not reported.
                    if (fileIn != null) {
                        try {
                            fileIn.close();
                            fileIn = null;
                        } catch (IOException ex) {
                            ex.printStackTrace(Console.ignore);
                        }
                    }
                }
            } else {
                item.addToReport(session, "File not exist=" + sourceFile, context, true);
            }
        } else {
            // source file is a directory
            try {
                // destdir is the entry-name prefix for the tree, built from the original source
                // path and forced to end with the separator, e.g. "web/img" becomes "web/img/".
                String destdir = FileNames.convertToConsistentNeutralFileSeparator(item.getSourceFile());
                if (!destdir.endsWith(BasicPFS.NEUTRAL_FILE_SEPARATOR)) {
                    destdir += BasicPFS.NEUTRAL_FILE_SEPARATOR;
                }

                // Flag 2 marks a directory item, set before its metadata is written.
                item.setIsFileDirectory(2);
                OutputHandler outputHandler = context.getOutHandler();
                String entryPrefix = (String) context.get("rde.trpackage.entryPrefix");
                TransportPackageImExHelper.writeItemMetadata(transportItem, outputHandler, entryPrefix);

                // Whether nested directories are included is decided by exportSubDirectory().
                writeDirectory(session, transportItem, context, file, destdir, item.exportSubDirectory());
                // The success line is added only after the whole tree has been written without an
                // IOException.
                item.addToReport(session, "directory file=" + sourceFile, context, false);
            } catch (IOException ex) {
                transport_packagesLogger.warn("Exception throw trying to export File={}", ex, sourceFile);
                item.addToReport(session, "Exception throw trying to export File=" + sourceFile, context, true);
            }
        }
    }


    @Override
    public TransportItemImportResult importItem(Session session, TransportItem transportItem,
            TransportItemContext context) {
        // Import needs no stream handling here: the item reads its own data using the unresolved
        // source path from its settings.
        FileTransportItem fileItem = (FileTransportItem) transportItem;

        String sourceFile = fileItem.getSourceFile();

        return fileItem.importObject(session, sourceFile, context);
    }

    /**
     * write directory elements into transport stream
     * 
     * 
     * @param session
     * @param fti
     * @param context
     * @param directory
     * @param directoyPrefix
     * @param subdir
     * @throws IOException
     */
    private void writeDirectory(Session session, TransportItem fti, TransportItemContext context, File directory,
            String directoyPrefix, boolean subdir) throws IOException {
        // If listFiles returns null or an empty array, nothing is written for this directory.
        // Entries are written in the order listFiles returns them.
        File[] files = FileHandler.decorate(directory).listFiles();
        if (files != null && files.length > 0) {
            // MUST be appended to entry - MUST have '/' as directory separator - zip archive use this format
            String entryPrefix = (String) context.get("rde.trpackage.entryPrefix");
            entryPrefix += "data" + BasicPFS.NEUTRAL_FILE_SEPARATOR;
            OutputHandler outputHandler = context.getOutHandler();
            String processInfoKey = context.getProcessInfoKey();
            ProcessInfo processInfo = session.forceProcessKey(processInfoKey);

            int max = files.length;
            for (int l = 0; l < max; l++) {

                // The stop flag is checked before each entry. A break leaves only the current
                // level, so each enclosing level sees the flag at its next entry, adds its own
                // abort message and breaks as well.
                if (processInfo.getShallStop()) {
                    // abort process triggered by end user
                    CisResourceBundle rsrc = session.getResourceBundle();
                    processInfo.addToReport(rsrc.get("strMsgProcessAborted"));
                    break;
                }

                File item = files[l];
                // Subdirectories are skipped unless subdir is set. When recursing, the directory
                // name is appended to the prefix, e.g. "web/img/" plus "icons" gives
                // "web/img/icons/".
                if (item.isDirectory()) {
                    if (subdir) {
                        writeDirectory(session, fti, context, item, directoyPrefix + item.getName()
                                + BasicPFS.NEUTRAL_FILE_SEPARATOR, subdir);
                    }
                } else {
                    InputStream fileIn = null;
                    try {
                        String detailLine = FileTransportPackageHelper.getFileInfoLine(FileNames
                                .convertToConsistentNeutralFileSeparator(item.getAbsolutePath()));
                        // Each file updates the progress detail and gets its own line in the
                        // process report.
                        processInfo.setProgressDetail(detailLine);
                        processInfo.addToReport(detailLine);

                        fileIn = DSIOMonitorUtils.newInputStream(item);
                        // For prefix "p/" this yields an entry such as
                        // "p/data/file-web/img/icons/a.png".
                        outputHandler.write(new StringBuilder().append(entryPrefix)
                                .append("file").append("-").append(directoyPrefix)
                                .append(item.getName()).toString(), fileIn, processInfo);
                    } finally {
                        // There is no catch for the read and write: an IOException closes the
                        // stream here and then propagates to exportItem, ending the rest of the
                        // walk.
                        try {
                            if (fileIn != null) {
                                fileIn.close();
                                fileIn = null;
                            }
                        } catch (IOException ex2) {
                            ex2.printStackTrace(Console.ignore);
                        }
                    }
                }
            }
        }
    }

}
