/*
 * Imports user groups and then users from a directory of exported XML files, and writes progress
 * and results to the process's ProcessInfo. runMe(boolean) finds the directory and takes its
 * import settings either from an ImExMetaData.xml file or from the connector. It then parses each
 * file with a helper and sends the parsed object as an import request through the IoletSession;
 * files whose result asks for it are imported once more in a second pass. writeReport later writes
 * the collected report to a daily log file, once per process. Equality, hash code, report naming
 * and import options all come from the import connector, so it must be set before any of these are
 * used.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.imex.StandardImportConnector;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.VirtualDirectory;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.UserFAttrsController;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/** Implementation to import Users and UserGroups from a given set of xml files */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $", revision = "$Revision: 61735 $")
public class StandardImportProcess extends ImportProcess {
    /**
     * user_imexLogger is used only when writing the log file fails; logLogger receives the
     * exception of each failed group or user import request.
     */
    private static Logger user_imexLogger = LoggerFactory.getLogger(LoggerConstants.USER_IMEX);
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /**
     * Set by printReport to the absolute path of the log file before writing, and returned again
     * by later calls once the report is marked written.
     */
    private String logFilePath = null;
    /**
     * Static, so one formatter is shared by every instance; SimpleDateFormat on its own is not
     * thread-safe, which is why it is wrapped.
     */
    private final static SynchronizedSimpleDateFormat rdf = new SynchronizedSimpleDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Supplies the alias used for identity, report header and log file name, the decision whether
     * export metadata overrides the settings, and the force-new-password flag; must be non-null
     * before equals, hashCode, runMe or writeReport are called.
     */
    private StandardImportConnector importConnector = null;
    /**
     * Either a directory path that is used as given, or a path that runMe resolves under the
     * export root in the share directory.
     */
    private String exportPath = null;


    /** Checks if the given obj is an instance of StandardImportProcess and compares it with this object.
     * Two objects are equal if they have the same importConnector alias (or both aliases are null).
     *
     * @param obj object to compare with
     * @return true if the objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null as well, so equals(null) returns false.
        if (!(obj instanceof StandardImportProcess)) {
            return false;
        }
        // Two null aliases count as equal, so processes whose connectors both lack an alias are
        // equal.
        if (importConnector.getAlias() == null) {
            return ((StandardImportProcess) obj).getImportConnector().getAlias() == null;
        }
        return importConnector.getAlias().equals(((StandardImportProcess) obj).getImportConnector().getAlias());
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int hash = 7;
        // Only the alias contributes, matching equals; for a null alias the result is 71 * 7 + 0 =
        // 497.
        hash = 71 * hash + (importConnector.getAlias() != null ? importConnector.getAlias().hashCode() : 0);
        return hash;
    }

    /**
     * Returns the difference of the priorities, or -1 if the given object is not an asynchronous process.
     *
     * @param obj given object to compare to
     * @return an int that indicates the priority-relationship of the objects
     */
    @Override
    public int compareTo(Object obj) {
        // Stays -1 for objects that are neither a StandardImportProcess nor an
        // IAsynchronousProcess.
        int compValue = -1;
        if (obj instanceof StandardImportProcess) {
            StandardImportProcess process = (StandardImportProcess) obj;
            // Plain difference of process priorities, e.g. 5 and 3 give 2, so this process sorts
            // after the other one.
            compValue = this.getProcessPriority() - process.getProcessPriority();
        } else if (obj instanceof IAsynchronousProcess) {
            IAsynchronousProcess process = (IAsynchronousProcess) obj;
            // Reached only for other asynchronous process types; the arguments are in reverse
            // order, so a higher termination priority on this object gives a negative result and
            // sorts it first.
            compValue = Integer.compare(process.getTerminationPriority(), this.getTerminationPriority());
        }

        return compValue;
    }

    /**
     * Initializes the import process
     */
    @Override
    public void init() { }


    /**
     * Runs the import in a newly registered thread
     */
    @Override
    public void run() {
        // The thread is registered as a SCHEDULABLE entry point and unregistered again in the
        // finally block of runMe.
        this.runMe(true);
    }

    /**
     * Runs the import in the current thread without registering it
     */
    @Override
    public void runMe() {
        // The calling thread keeps its existing ThreadCenter registration; only its requestor is
        // replaced, and nothing is unregistered afterwards.
        this.runMe(false);
    }


    /**
     * Imports the user groups and users found in the export directory.
     *
     * @param mustRegisterThread whether the current thread has to be registered at the ThreadCenter
     */
    @Override
    public void runMe(boolean mustRegisterThread) {
        if (mustRegisterThread) {
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
        } else {
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }

        VirtualDirectory userDirectory = null;
        // Upper limit of files per directory handed to each VirtualDirectory; taken from the
        // system property, default 10000.
        int dirLimit = SysProp.getInteger("reddot.os.directory.maxfiles", 10000);
        try {
            int currentCount = 0;
            // ProcessInfo may be null; every report and status call is guarded, so the import
            // still runs, just without progress or report output.
            ProcessInfo processInfo = getProcessInfo();
            if (processInfo != null) {
                processInfo.setStatus("AsynchRunning");
                processInfo.setStatusDisplay("User Import is running, this shouldn't appear perhaps");
            }
            IoletSession session = getIoletSession();
            CisResourceBundle defRsrc = session.getResourceBundle();
            if (processInfo != null) {
                processInfo.addToReport("==== BEGIN ====\n");
                processInfo.addToReport("Standard User Import\n");
                processInfo.addToReport("Standard Import Connector: " + getImportConnector().getAlias() + "\n");
                processInfo.addToReport("Import started at " + rdf.format(new Date()) + "\n");
            }

            // Resolution: exportPath is tried as given first; if that is not an existing directory
            // it is resolved under share dir plus XML_EXPORT_BASE_PATH, e.g. "exp1" becomes
            // <share>/<base>/exp1.
            File exportRoot = new File(FileNames.getShareDir(), ImExConstants.XML_EXPORT_BASE_PATH);
            File exportDir = new File(getExportPath());
            if (!exportDir.isDirectory() || exportDir.isFile()) {
                exportDir = new File(exportRoot, getExportPath());
            }
            // Each failed directory check reports the message, sets one error and status
            // AsynchStopped, and returns; the finally block still unregisters the thread.
            if (!exportDir.exists() || exportDir.isFile()) {
                String resource = defRsrc.get("USIMEXDirExistError");
                resource = StringTool.replace(resource, "{directory}", exportDir.getAbsolutePath());
                if (processInfo != null) {
                    processInfo.addToReport(resource + "\n");
                    processInfo.setErrorStatus(resource);
                    processInfo.setErrors(1);
                    processInfo.setStatus("AsynchStopped");
                }
                return;
            }
            if (!exportDir.canRead()) {
                String resource = defRsrc.get("USIMEXDirPermissionError");
                resource = StringTool.replace(resource, "{directory}", exportDir.getAbsolutePath());
                if (processInfo != null) {
                    processInfo.addToReport(resource + "\n");
                    processInfo.setErrorStatus(resource);
                    processInfo.setErrors(1);
                    processInfo.setStatus("AsynchStopped");
                }
                return;
            }

            // These settings decide whether groups and users are imported at all, and travel with
            // every import request.
            final ImExMetaData metaData = new ImExMetaData();
            StandardImportConnector r = importConnector;
            // When the connector says export metadata overrides, the settings come from
            // ImExMetaData.xml in the export directory; otherwise they are filled from the
            // connector and the session.
            if (BAO.StandardImportConnector().isExportMetadataToOverride(r)) {
                if (processInfo != null) {
                    processInfo.addToReport("  Loading meta data for Import settings.\n");
                }
                MetaDataImExHelper metaHelper = new MetaDataImExHelper(null);
                File metaFile = new File(exportDir, "ImExMetaData.xml");
                List<String> metaImport = metaHelper.fromXml(metaFile, metaData);
                // Any message returned by the parser counts as failure: all messages are copied to
                // the report and the import stops before any group or user is touched.
                if (!metaImport.isEmpty()) {
                    Iterator metaIt = metaImport.iterator();
                    while (metaIt.hasNext()) {
                        if (processInfo != null) {
                            processInfo.addToReport(metaIt.next().toString() + "\n");
                        }
                    }
                    if (processInfo != null) {
                        processInfo.addToReport("ERROR, unable to load ImExMetaData. Import stopping.\n");
                        processInfo.addToReport("Try importing without using the Export Settings.\n");
                        processInfo.setErrorStatus(defRsrc.get("USIMEXMetaDataError"));
                        processInfo.setErrors(1);
                        processInfo.setStatus("AsynchStopped");
                    }
                    return;
                }
                if (processInfo != null) {
                    processInfo.addToReport("  Meta data import OK.\n");
                }
            } else {
                metaData.setData(getImportConnector(), session);
            }

            // Groups are read from the "usergroups" subdirectory and users from "users", each
            // through a VirtualDirectory limited to dirLimit files ending in ".xml".
            File userGroupsDir = new File(exportDir, "usergroups");
            VirtualDirectory userGroupDirectory = new VirtualDirectory(userGroupsDir, dirLimit, ".xml");
            File usersDir = new File(exportDir, "users");
            userDirectory = new VirtualDirectory(usersDir, dirLimit, ".xml");

            List<File> userGroups = new LinkedList<>();
            List<File> users = new LinkedList<>();
            // The parsing helpers share their own fresh ImExMetaData rather than metaData, which
            // only drives the import requests.
            ImExMetaData tmpData = new ImExMetaData();
            UserGroupImExHelper groupHelper = new UserGroupImExHelper(tmpData);
            UserImExHelper userHelper = new UserImExHelper(tmpData);
            // Reassigned with each parse result, so it always holds the messages of the file
            // handled last.
            List<String> tmpReport = new LinkedList<>();

            // Counters shared by the group and user phases; errorCount and warningCount feed every
            // progress status line and the final summary.
            int totalImports = 0;
            long then = System.currentTimeMillis();
            int errorCount = 0;
            int warningCount = 0;
            if (metaData.isToImportUserGroups()) {
                if (processInfo != null) {
                    processInfo.addToReport("  Importing UserGroups\n");
                }
                // Passed into each group request and replaced by the set returned in its response,
                // so names accumulate across all groups of both passes and are handled once at the
                // end.
                Set<String> collectedRedundantDbStructureNames = new HashSet<>();

                File[] userGroupFiles = userGroupDirectory.getAllFiles();
                if (processInfo != null) {
                    processInfo.addToReport("  Top Level groups to import = " + userGroupFiles.length + "\n");
                }
                String resource = defRsrc.get("USIMGroupProgressAttribute");
                resource = StringTool.replace(resource, "{count}", Integer.toString(userGroupFiles.length));
                if (processInfo != null) {
                    processInfo.setProgressHeader(resource);
                }
                totalImports += userGroupFiles.length;

                // switch to logging important messages only if groups are to be imported and the flag is present
                if (userGroupFiles.length > 0 && getIoletSession().getValue("rde.log.important.only") != null) {
                    // The attribute is set to TRUE only when the session already holds a value
                    // under this key; printReport suppresses the log only for an explicit FALSE.
                    getIoletSession().setAttribute("rde.log.important.only", Boolean.TRUE);
                }

                // For each file: check for termination, renew the lease, parse, update the
                // progress display, and send the import request only if parsing reported no
                // problems.
                for (int i = 0; i < userGroupFiles.length; i++) {
                    // Termination returns without a final status or summary; the finally block
                    // still unregisters the thread.
                    if (this.isToTerminate())
                        return;
                    // renew the lease of this process
                    setCurrentLease(System.currentTimeMillis());

                    tmpReport.clear();
                    UserGroup group = BAO.UserGroup().newUserGroup();
                    // The helper fills the new group and returns problem messages; a non-empty
                    // list means no request is sent and one error is counted below.
                    tmpReport = groupHelper.fromXml(userGroupFiles[i], group);
                    resource = defRsrc.get("USIMGroupProgressValue");
                    currentCount++;
                    resource = StringTool.replace(resource, "{count}", Integer.toString(currentCount));
                    resource = StringTool.replace(resource, "{path}", group.getPath());
                    if (processInfo != null) {
                        processInfo.setProgressDetail(resource);
                    }
                    // The status line shows the counts from before this file's outcome.
                    resource = defRsrc.get("USIMEXProgressEndValue");
                    resource = StringTool.replace(resource, "{errorCount}", Integer.toString(errorCount));
                    resource = StringTool.replace(resource, "{warningCount}", Integer.toString(warningCount));
                    if (processInfo != null) {
                        processInfo.setProgressStatusLine(resource);
                    }
                    if (tmpReport.isEmpty()) {
                        // The parsed group is the request payload for the ImportTopLevelUserGroup
                        // command of the IUSRGRP iolet.
                        IoletRequest iReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "ImportTopLevelUserGroup", group);
                        iReq.setParameter("user.imex.meta.data", metaData);
                        // The cast is possible because HashSet implements Serializable.
                        iReq.setParameter("user.imex.redundantDbStructureNames", (Serializable) collectedRedundantDbStructureNames);
                        try {
                            IoletResponse iResp = session.handleRequest(iReq);
                            ImportResult importResult = (ImportResult) iResp.getValue();
                            // The returned set replaces the local one; the null check after the
                            // passes covers a response without it.
                            collectedRedundantDbStructureNames = (Set) iResp.getParameter("user.imex.redundantDbStructureNames");
                            if (processInfo != null) {
                                processInfo.addToReport("UserGroup [" + group.getPath() + "]. " + importResult.toString() + "\n");
                            }
                            // A result of 2 queues the file for the second pass and counts a
                            // warning; the file is then imported again after every other group of
                            // this phase.
                            if (importResult.getResult() == 2) {
                                userGroups.add(userGroupFiles[i]);
                                // counted as a warning for now, the file is imported again below
                                warningCount++;
                            }
                        } catch (Exception groupImportException) {
                            // An exception fails only this group: it is logged, reported and
                            // counted as one error, and the loop goes on.
                            logLogger.info("", groupImportException);
                            if (processInfo != null) {
                                processInfo.addToReport("  ERROR: Importing Group [" + group.getPath() +
                                                        "] caused an Exception to be thrown. Message: " + groupImportException.getMessage() + "\n");
                            }
                            errorCount++;
                        }
                    } else if (processInfo != null) {
                        processInfo.addToReport("  Problems importing UserGroup [" + group.getPath() + "]\n");
                        processInfo.addToReport("<errors>\n");
                        Iterator tmpIt = tmpReport.iterator();
                        while (tmpIt.hasNext()) {
                            processInfo.addToReport(tmpIt.next().toString() + "\n");
                        }
                        processInfo.addToReport("</errors>\n");
                    }
                    if (!tmpReport.isEmpty()) {
                        errorCount++;
                    }
                }

                // Second pass: each queued file is parsed again into a new group and sent once
                // more; the outcome is only reported, never queued again, so a file gets at most
                // two attempts.
                Iterator retryIterator = userGroups.iterator();
                while (retryIterator.hasNext()) {
                    if (this.isToTerminate())
                        return;
                    // renew the lease of this process
                    setCurrentLease(System.currentTimeMillis());

                    File retry = (File) retryIterator.next();
                    UserGroup retryGroup = BAO.UserGroup().newUserGroup();
                    List<String> errors = groupHelper.fromXml(retry, retryGroup);
                    if (errors.isEmpty()) {
                        IoletRequest importRequest = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP, "ImportTopLevelUserGroup", retryGroup);
                        importRequest.setParameter("user.imex.meta.data", metaData);
                        importRequest.setParameter("user.imex.redundantDbStructureNames", (Serializable) collectedRedundantDbStructureNames);
                        try {
                            IoletResponse importResponse = session.handleRequest(importRequest);
                            ImportResult importResult = (ImportResult) importResponse.getValue();
                            collectedRedundantDbStructureNames = (Set) importResponse.getParameter("user.imex.redundantDbStructureNames");
                            if (processInfo != null) {
                                processInfo.addToReport("  Retrying UserGroup [" + retryGroup.getPath() + "]. " + importResult.toString() + "\n");
                            }
                        } catch (Exception e) {
                            // Exceptions during the second pass are logged and reported but not
                            // added to errorCount.
                            logLogger.info("", e);
                            if (processInfo != null) {
                                processInfo.addToReport("  Retrying Import for UserGroup [" + retryGroup.getPath() +
                                                        "] resulting it in following Exception: " + e.getMessage() + "\n");
                            }
                        }
                    } else {
                        if (processInfo != null) {
                            processInfo.addToReport("  Retrying Import for UserGroup [" + retryGroup.getPath() + "] failed.\n");
                            processInfo.addToReport("<errors>\n");
                            Iterator tmpIt = tmpReport.iterator();
                            while (tmpIt.hasNext()) {
                                processInfo.addToReport(tmpIt.next().toString() + "\n");
                            }
                            processInfo.addToReport("</errors>\n");
                        }
                        // Only a parse failure in the second pass adds to errorCount.
                        errorCount++;
                    }
                }

                if (collectedRedundantDbStructureNames != null && !collectedRedundantDbStructureNames.isEmpty()) {
                    if (processInfo != null) {
                        processInfo.addToReport("Recreating redundant DB structures for group attributes");
                    }
                    // One call rebuilds the redundant DB structures for all names gathered from
                    // every group request.
                    new UserFAttrsController().recreateRedundantDbStructures(session, collectedRedundantDbStructureNames);
                }
            }
            // Drops the group directory once the group phase is over.
            userGroupDirectory = null;

            // Restarts the counter so the user progress numbers begin at 1 again.
            currentCount = 0;
            if (metaData.isToImportUsers()) {
                if (processInfo != null) {
                    processInfo.addToReport("  Importing Users\n");
                }
                // The user phase mirrors the group phase, but without the redundant-structure set.
                File[] userFiles = userDirectory.getAllFiles();
                if (processInfo != null) {
                    processInfo.addToReport("  Users to import = " + userFiles.length + "\n");
                }
                totalImports += userFiles.length;
                String resource = defRsrc.get("USIMUserProgressAttribute");
                resource = StringTool.replace(resource, "{count}", Integer.toString(userFiles.length));
                if (processInfo != null) {
                    processInfo.setProgressHeader(resource);
                }

                // switch to logging important messages only if users are to be imported and the flag is present
                if (userFiles.length > 0 && getIoletSession().getValue("rde.log.important.only") != null) {
                    getIoletSession().setAttribute("rde.log.important.only", Boolean.TRUE);
                }

                for (int i = 0; i < userFiles.length; i++) {
                    if (this.isToTerminate())
                        return;
                    // renew the lease of this process
                    setCurrentLease(System.currentTimeMillis());

                    tmpReport.clear();
                    User user = BAO.User().newUser();
                    tmpReport = userHelper.fromXml(userFiles[i], user);
                    // The parsed user's attributes get a new GUID before the parse result is
                    // checked.
                    BAO.Attributes().setNewGuid(user.getAttributes());
                    resource = defRsrc.get("USIMUserProgressValue");
                    currentCount++;
                    resource = StringTool.replace(resource, "{count}", Integer.toString(currentCount));
                    resource = StringTool.replace(resource, "{login}", user.getLogin());
                    if (processInfo != null) {
                        processInfo.setProgressDetail(resource);
                    }
                    resource = defRsrc.get("USIMEXProgressEndValue");
                    resource = StringTool.replace(resource, "{errorCount}", Integer.toString(errorCount));
                    resource = StringTool.replace(resource, "{warningCount}", Integer.toString(warningCount));
                    if (processInfo != null) {
                        processInfo.setProgressStatusLine(resource);
                    }
                    if (tmpReport.isEmpty()) {
                        // The connector flag can only switch the setting on; when it is false, the
                        // value parsed from the file is kept.
                        if ((r.getForceNewPasswordOnLogin()))
                            user.setForceNewPasswordOnLogin(true);
                        // The parsed user is the request payload for the ImportUser command of the
                        // IUSER iolet.
                        IoletRequest importRequest = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ImportUser", user);
                        importRequest.setParameter("user.imex.meta.data", metaData);
                        try {
                            IoletResponse importResponse = session.handleRequest(importRequest);
                            ImportResult importResult = (ImportResult) importResponse.getValue();
                            if (processInfo != null) {
                                processInfo.addToReport("  User [" + user.getLogin() + "]. " + importResult.toString() + "\n");
                            }
                            // As with groups, a result of 2 queues the file for one more attempt
                            // after all other users and counts a warning.
                            if (importResult.getResult() == 2) {
                                users.add(userFiles[i]);
                                // counted as a warning for now, the file is imported again below
                                warningCount++;
                            }
                        } catch (Exception e) {
                            logLogger.info("", e);
                            if (processInfo != null) {
                                processInfo.addToReport("  Importing User [" + user.getLogin() + "] resulting it in following Exception: " + e.getMessage() +
                                                        "\n");
                            }
                            errorCount++;
                        }
                    } else {
                        if (processInfo != null) {
                            processInfo.addToReport("  Problems importing User [" + user.getLogin() + "]\n");
                            processInfo.addToReport("<errors>\n");
                            Iterator tmpIt = tmpReport.iterator();
                            while (tmpIt.hasNext()) {
                                processInfo.addToReport(tmpIt.next().toString() + "\n");
                            }
                            processInfo.addToReport("</errors>\n");
                        }
                        errorCount++;
                    }
                }
                // Second pass for users: each queued file is parsed and sent once more, with the
                // outcome only reported; only a parse failure adds to errorCount.
                Iterator retryIterator = users.iterator();
                while (retryIterator.hasNext()) {
                    if (this.isToTerminate())
                        return;
                    // renew the lease of this process
                    setCurrentLease(System.currentTimeMillis());

                    File retry = (File) retryIterator.next();
                    User retryUser = BAO.User().newUser();
                    List<String> errors = userHelper.fromXml(retry, retryUser);
                    if (errors.isEmpty()) {
                        if ((r.getForceNewPasswordOnLogin()))
                            retryUser.setForceNewPasswordOnLogin(true);
                        IoletRequest importRequest = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "ImportUser", retryUser);
                        importRequest.setParameter("user.imex.meta.data", metaData);
                        try {
                            IoletResponse importResponse = session.handleRequest(importRequest);
                            ImportResult importResult = (ImportResult) importResponse.getValue();
                            if (processInfo != null) {
                                processInfo.addToReport("  Retrying User [" + retryUser.getLogin() + "]. " + importResult.toString() + "\n");
                            }
                        } catch (Exception e) {
                            logLogger.info("", e);
                            if (processInfo != null) {
                                processInfo.addToReport("  Retrying Import for User [" + retryUser.getLogin() +
                                                        "] resulting it in following Exception: " + e.getMessage() + "\n");
                            }
                        }
                    } else {
                        if (processInfo != null) {
                            processInfo.addToReport("  Retrying Import for User [" + retryUser.getLogin() + "] failed.\n");
                            processInfo.addToReport("<errors>\n");
                            Iterator tmpIt = tmpReport.iterator();
                            while (tmpIt.hasNext()) {
                                processInfo.addToReport(tmpIt.next().toString() + "\n");
                            }
                            processInfo.addToReport("</errors>\n");
                        }
                        errorCount++;
                    }
                }
            }

            // Write the completion summary to the status display
            long now = System.currentTimeMillis();
            // Elapsed seconds since just before the group phase began.
            double time = (now - then) / 1000.0;
            // Double division, so zero imports yields NaN or Infinity instead of throwing.
            double meanTime = time / totalImports;
            // Reached only when no early return happened: clears the detail line, shows the error
            // and warning summary and sets status AsynchDone.
            String resource = defRsrc.get("USIMImportCompleted");
            resource = StringTool.replace(resource, "{errorCount}", Integer.toString(errorCount));
            resource = StringTool.replace(resource, "{warningCount}", Integer.toString(warningCount));
            if (processInfo != null) {
                processInfo.setProgressDetail("");
                processInfo.setProgressStatusLine(resource);
                processInfo.setStatusDisplay(resource);
                processInfo.setStatus("AsynchDone");
            }
        } finally {
            // Unregisters only when this call did the registering, leaving a caller's own
            // registration untouched.
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    public StandardImportConnector getImportConnector() {
        return importConnector;
    }

    public void setImportConnector(StandardImportConnector importConnector) {
        this.importConnector = importConnector;
    }

    public String getExportPath() {
        return exportPath;
    }

    /**
     * Accepted either as a usable directory path or as a path relative to the export root; see
     * runMe.
     */
    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    /**
     * Writes the report of the import process to a log file and returns its path
     */
    @Override
    public String writeReport() {
        // Delegates to printReport, which synchronizes on this process so concurrent callers
        // cannot write the file twice.
        return printReport();
    }


    private String printReport() {
        synchronized (this) {
            // Once a write has succeeded, every later call returns the stored path without writing
            // again.
            if (this.isReportWritten()) {
                // the report has already been written
                return logFilePath;
            } else if (this.getIoletSession().getAttribute("txNolog") != null) {
                return "No Log File Written.";
            }

            // no log file if logging of important messages only is explicitly switched off
            Boolean writeImportant = (Boolean) this.getIoletSession().getValue("rde.log.important.only");
            if (writeImportant != null && writeImportant.equals(Boolean.FALSE)) {
                return "No Log File written.";
            }

            String login = this.getLogin();
            String alias = this.getImportConnector().getAlias();
            // The file name is built from login and connector alias and placed in the daily log
            // directory; the path is stored before writing, so it is returned even when no file
            // gets written.
            String logFile = ImExUtilities.getStandardImportReportFilename(login, alias);
            File log = new File(FileNames.getDailyLogDir(), logFile);
            logFilePath = log.getAbsolutePath();

            // Without a ProcessInfo there is no report to write, and the path is returned without
            // creating a file.
            if (getProcessInfo() != null) {
                getProcessInfo().addToReport("===== END =====\n");
                List<String> report = getProcessInfo().getReport();
                PrintWriter out = null;
                try {
                    // PrintWriter creates the file or truncates an existing one and encodes the
                    // text as UTF-8.
                    out = new PrintWriter(log, "UTF-8");
                    for (String m : report) {
                        // Null entries are skipped; entries are written as they are, so line
                        // breaks come only from the entries themselves.
                        if (m == null)
                            continue;
                        out.write(m);
                    }
                    out.flush();
                    out.close();
                    // The flag is set only after a complete write, so after an IOException a later
                    // call tries again.
                    this.setReportWritten(true);
                } catch (IOException ioe) {
                    // A failed write is logged at trace level only, and the path is still
                    // returned.
                    user_imexLogger.trace("Thrown trying to write import log:", ioe);
                } finally {
                    // Closes the writer on the failure paths; after the explicit close above this
                    // has no further effect.
                    IOUtils.closeQuietly(out);
                }
            }
            return logFilePath;
        }
    }
}
