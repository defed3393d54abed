/*
 * Exports every user and then every top-level user group of the system to XML files under a
 * per-run directory in the share directory, and finishes with a metadata XML file for the run.
 * User logins are fetched in pages of 10000, keyed by the last login seen, and each user is passed
 * to an export service request that writes its file into the directory a VirtualDirectory hands
 * out. Groups are handled the same way in a second directory. One ImExMetaData object is threaded
 * through every export request and replaced by each response's copy, then written out at the end.
 * Progress, errors and a text report go to an optional ProcessInfo.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FileAccessUtils;
import de.elvotec.common.util.SynchronizedSimpleDateFormat;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.VirtualDirectory;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.locale.SysProp;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.StringTool;
import de.elvotec.idea.util.i18n.CisResourceBundle;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Scheduled or directly invoked export job; run registers its own thread while runMe without
 * arguments reuses the caller's thread, and both end up in runMe(boolean).
 */
@RevisionInfo(name = "$Name: 16.0.0.687_201612052302 $",
        revision = "$Revision: 64202 $")
public class StandardExportProcess extends ExportProcess {

    /**
     * class logger
     */
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Static formatter shared by all instances, used only for the "Export started on" report line
     * in the pattern year-month-day hours:minutes:seconds.
     */
    private static final SynchronizedSimpleDateFormat rdf = new SynchronizedSimpleDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /*
    (non-Javadoc)

    @see java.lang.Runnable#run ()
    */
    public void run() {
        // Entry point when the process runs on its own thread, so the thread is registered with
        // ThreadCenter and unregistered in runMe's finally block.
        runMe(true);
    }

    public void runMe() {
        // Entry point for running on the caller's thread, which is assumed to be registered
        // already; only the requestor is updated.
        runMe(false);

    }

    /**
     * Runs the two export phases in order, users first and groups second, returning early on any
     * directory or group-list failure; the finally block unregisters the thread only when this
     * call registered it, so the flag must match the caller's situation.
     */
    public void runMe(boolean mustRegisterThread) {
        if (mustRegisterThread) {
            // Registers the current thread as a schedulable entry point bound to this process's
            // session, which pairs with unregisterThread in the finally block.
            ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
        }
        else {
            // The calling thread keeps its existing ThreadInfo; only the session attributed to the
            // work changes.
            ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
        }
        VirtualDirectory usersDirectory = null;
        VirtualDirectory userGroupDirectory = null;

        // max number of files per directory
        int dirLimit = SysProp.getInteger("reddot.os.directory.maxfiles", 10000);


        // The try covers everything so the finally block unregisters the thread even on early
        // returns or runtime exceptions.
        try {
            int totalCount = 0;

            // processInfo may be null, so every status, progress and report call below is guarded
            // and the export still runs without any reporting.
            ProcessInfo processInfo = getProcessInfo();
            if (processInfo != null) {
                processInfo.setStatus("AsynchRunning");
                processInfo.setStatusDisplay("User Export is running, this shouldn't appear perhaps");
            }
            // The lease timestamp is renewed here and before and after each exported item so that
            // it keeps advancing during long runs.
            setCurrentLease(System.currentTimeMillis());

            IoletSession session = getIoletSession();

            // Localized message templates come from the session's bundle; placeholders such as
            // {directory}, {count} and {login} are filled with StringTool.replace.
            CisResourceBundle defRsrc = session.getResourceBundle();
            String resource = "";

            if (processInfo != null) {
                processInfo.addToReport("==== BEGIN ====\n");
                processInfo.addToReport("Standard User Export\n");
                processInfo.addToReport("Standard Export Connector: " + getExportConnector().getAlias() + "\n");
                processInfo.addToReport("Export started on " + rdf.format(new Date()) + "\n");
            }

            // Metadata starts from the connector and session and is later passed into and returned
            // from every export request.
            ImExMetaData imExMetaData = new ImExMetaData();
            imExMetaData.setData(getExportConnector(), session);

            // Both the users and the usergroups directories live under
            // shareDir/XML_EXPORT_BASE_PATH/exportDirectory.
            String exportPathBase = FileNames.getShareDir() + File.separator + ImExConstants.XML_EXPORT_BASE_PATH;
            String exportDirectory = null;

            try {
                // The directory name depends on the session user's login and the connector alias;
                // an IllegalArgumentException ends the process as done with one error before
                // anything is written.
                exportDirectory = ImExUtilities.getExportDirectoryName(
                        session.getSessionUserData().getUser().getLogin(), getExportConnector().getAlias());
            }
            catch (IllegalArgumentException iae) {

                if (processInfo != null) {
                    processInfo.setErrorStatus("  ERROR: Unable to discover Export Directory. Reason: " + iae.getMessage());
                    processInfo.setErrors(1);
                    processInfo.setStatus("AsynchDone");
                    processInfo.setStatusDisplay("  ERROR: Unable to discover Export Directory. Reason: " + iae.getMessage());
                    processInfo.addToReport("  ERROR: Unable to discover Export Directory. Reason: " + iae.getMessage() + "\n");
                }
                return;
            }
            // exportPath is only used at the end as the target directory of the metadata XML.
            String exportPath = exportPathBase + File.separator + exportDirectory;
            if (processInfo != null) {
                processInfo.addToReport("  Exporting to directory " + exportDirectory + "\n");
            }
            imExMetaData.setDirectoryName(exportDirectory);

            String usersExportDir = exportPathBase + File.separator + exportDirectory + File.separator + "users";
            File exportDirFile = new File(usersExportDir);
            // Files go to .xml names with at most dirLimit files per directory; each user export
            // asks this object for its current target directory, and relaxed creation plus the
            // "users" prefix shape the subdirectories it creates.
            usersDirectory = new VirtualDirectory(exportDirFile, dirLimit, ".xml");
            usersDirectory.setRelaxedDirCreation(true);
            usersDirectory.setDirPrefix("users");
            // An existing users directory always aborts the run: with read and write access the
            // message is the "already exists" one, otherwise the permission error; both mark the
            // process done with one error.
            if (exportDirFile.exists()) {
                // an existing users export directory is never reused
                if (exportDirFile.canRead() && exportDirFile.canWrite()) {
                    resource = defRsrc.get("USExExportDirExists");
                    resource = StringTool.replace(resource, "{directory}", exportDirFile.getAbsolutePath());
                    if (processInfo != null) {
                        processInfo.setStatusDisplay(resource);
                        processInfo.setErrorStatus(resource);
                        processInfo.setErrors(1);
                        processInfo.setStatus("AsynchDone");
                        processInfo.addToReport(resource + "\n");
                    }
                    return;
                }
                resource = defRsrc.get("USIMEXDirPermissionsError");
                resource = StringTool.replace(resource, "{directory}", exportDirFile.getAbsolutePath());
                if (processInfo != null) {
                    processInfo.setStatusDisplay(resource);
                    processInfo.setErrorStatus(resource);
                    processInfo.setErrors(1);
                    processInfo.setStatus("AsynchDone");
                    processInfo.addToReport(resource + "\n");
                }
                return;
            }
            else {
                // create the directory
                boolean createdOk = false;
                try {
                    // mkdirs creates missing parents too; a false result or a SecurityException
                    // both end the run with the permission message, the latter with the exception
                    // text appended.
                    createdOk = exportDirFile.mkdirs();
                }
                catch (SecurityException sc) {

                    resource = defRsrc.get("USIMEXDirPermissionsError");
                    resource = StringTool.replace(resource, "{directory}", exportDirFile.getAbsolutePath());
                    resource = resource.concat(" : " + sc.getMessage());
                    if (processInfo != null) {
                        processInfo.setStatusDisplay(resource);
                        processInfo.setErrorStatus(resource);
                        processInfo.setErrors(1);
                        processInfo.setStatus("AsynchDone");
                        processInfo.addToReport(resource + "\n");
                    }
                    return;
                }

                if (createdOk) {
                    if (processInfo != null) {
                        processInfo.addToReport("  Export Directory created.\n");
                    }
                }
                else {
                    resource = defRsrc.get("USIMEXDirPermissionsError");
                    resource = StringTool.replace(resource, "{directory}", exportDirFile.getAbsolutePath());
                    if (processInfo != null) {
                        processInfo.setStatusDisplay(resource);
                        processInfo.setErrorStatus(resource);
                        processInfo.setErrors(1);
                        processInfo.setStatus("AsynchDone");
                        processInfo.addToReport(resource + "\n");
                    }
                    return;
                }
            }




            // we need to set limits on user lists to prevent oom errors on
            // long lists
            String lastLogin = null;

            // First page of at most 10000 logins; lastLogin is still null, so no offset is sent
            // and the list starts at the beginning.
            List userList = getUserLogins(session, processInfo, lastLogin, 10000);
            Iterator loginIterator = userList.iterator();
            // userCount is the total logins fetched so far and only feeds the progress header.
            int userCount = userList.size();
            String userLogin = "";


            // create a progress sequence message to output when each user is processed
            String progressEndValue = defRsrc.get("USIMEXProgressEndValue");


            // errorCount spans both phases and appears in the final message; warningCount is
            // reported alongside it.
            int errorCount = 0;
            int warningCount = 0;
            int count = 0;
            // Outer loop walks the pages of logins, the inner loop walks one page; a termination
            // request stops both.
            do {
                resource = defRsrc.get("USEXUserProgressAttribute");
                resource = StringTool.replace(resource, "{count}", Integer.toString(userCount));
                if (processInfo != null) {
                    processInfo.setProgressHeader(resource);
                }
                // Termination is checked before each user, so a stop leaves the current user's
                // export complete and skips the rest, including later pages.
                while (!isToTerminate() && loginIterator.hasNext()) {
                    setCurrentLease(System.currentTimeMillis());
                    //Start the ResponseTimeTransaction
                    ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"StandardExportProcess.runMe", "XML User Export"});
                    // Fetched per user because the VirtualDirectory may move to a new subdirectory
                    // once the current one holds dirLimit files.
                    File actualExportDir = usersDirectory.getDirectory();
                    // copy user-export.dtd
                    boolean copyDtd = false;

                    // Every directory that receives user files needs its own copy of
                    // user-export.dtd: it is copied when the directory has just been started or
                    // when the file is absent from an existing one.
                    if (usersDirectory.isDirectoryNew()) {
                        copyDtd = true;
                    }
                    else {
                        File dtdFile =
                                new File(actualExportDir, "user-export.dtd");
                        copyDtd = !dtdFile.exists();
                    }
                    if (copyDtd) {
                        try {
                            if (processInfo != null) {
                                processInfo.addToReport("  Preparing user-export.dtd\n");
                            }
                            // The DTD template is read from var/xml/user-export.dtd and copied
                            // into the current target directory.
                            File source = FileAccessUtils.createFile(FileNames.getVarDir(),
                                    new String[]{"xml", "user-export.dtd"});
                            FileUtils.copyFile(source, FileAccessUtils.createFile(actualExportDir,
                                    new String[]{"user-export.dtd"}));
                        }
                        catch (Exception copyException) {
                            logLogger.info("", copyException);
                            if (processInfo != null) {
                                processInfo.addToReport("  ERROR: Unable to prepare DTD. Reason: "
                                        + copyException.toString() + "\n");
                            }
                            // A failed DTD copy counts as one error but the user is still
                            // exported.
                            errorCount++;
                        }
                    }
                    totalCount++;
                    count++;
                    userLogin = (String) loginIterator.next();
                    // The current login becomes the offset for the next page, so the last login of
                    // a page decides where the following page starts.
                    lastLogin = userLogin;

                    // send progress message to Process Info

                    resource = defRsrc.get("USEXUserProgressValue");
                    resource = StringTool.replace(resource, "{count}", Integer.toString(count));
                    resource = StringTool.replace(resource, "{login}", lastLogin);
                    if (processInfo != null) {
                        processInfo.setProgressDetail(resource);
                    }

                    // The user is exported by an ExportUser request to the export connector
                    // service, given the login, the absolute target directory and the current
                    // metadata.
                    IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "ExportUser", userLogin);
                    req.setParameter("user.imex.export.directory", actualExportDir.getAbsolutePath());
                    req.setParameter("user.imex.meta.data", imExMetaData);
                    try {
                        IoletResponse resp = session.handleRequest(req);
                        // A FALSE result counts one error; a null or non-Boolean value throws
                        // inside the try and lands in the catch, which only reports the message.
                        Boolean ok = (Boolean) resp.getValue();
                        if (ok.equals(Boolean.FALSE)) {
                            errorCount++;
                        }
                        // The metadata returned by the service replaces the local copy, so each
                        // later request and the final XML see what earlier exports added.
                        imExMetaData = (ImExMetaData) resp.getParameter("user.imex.meta.data");
                        LinkedList exportReport = (LinkedList) resp.getParameter("user.imex.export.report");
                        if (processInfo != null) {
                            // The per-user report list is appended as one line using the list's
                            // own string form, unlike the group phase, which adds each entry
                            // separately.
                            processInfo.addToReport(exportReport + "\n");
                        }
                    }
                    catch (Exception exportException) {
                        logLogger.info("", exportException);
                        if (processInfo != null) {
                            processInfo.addToReport(exportException.getMessage() + "\n");
                        }
                    }

                    // The status line shows running error and warning totals after each user.
                    resource = StringTool.replace(progressEndValue, "{errorCount}", Integer.toString(errorCount));
                    resource = StringTool.replace(resource, "{warningCount}", Integer.toString(warningCount));

                    if (processInfo != null) {
                        processInfo.setProgressStatusLine(resource);
                    }
                    setCurrentLease(System.currentTimeMillis());

                    //Finish the ResponseTimeTransaction
                    ResponseTimer.endTransaction(rtt);
                } // for each user


                // get the next batch of 10000 users

                userList = getUserLogins(session, processInfo, lastLogin, 10000);
                // The next page is requested after the last login of the page just finished; with
                // pages of 10000, 10000 and 5000 and then an empty page, the header shows 10000,
                // 20000 and 25000 and the empty page ends the loop.
                loginIterator = userList.iterator();
                userCount = userCount + userList.size();
                // An empty page ends the user phase; because getUserLogins returns an empty list
                // on failure, a failed fetch also ends it and the group phase still runs.
                if (!loginIterator.hasNext()) {
                    break;
                }

            }
            while (!isToTerminate());

            // The users VirtualDirectory is no longer needed once all pages are done.
            usersDirectory = null;
            if (processInfo != null) {
                processInfo.addToReport("Users Exported\n");
                processInfo.addToReport("Begin UserGroup Exports\n");
            }

            // Group files go to a sibling usergroups directory, split by the same dirLimit.
            String groupsExportDir = exportPathBase +
                    File.separator + exportDirectory + File.separator + "usergroups";
            exportDirFile = new File(groupsExportDir);
            userGroupDirectory = new
                    VirtualDirectory(exportDirFile, dirLimit, ".xml");
            userGroupDirectory.setRelaxedDirCreation(true);
            userGroupDirectory.setDirPrefix("usergroups");
            // Unlike the users directory, an existing usergroups directory is accepted with a
            // warning as long as it is readable and writable.
            if (exportDirFile.exists()) {
                // we should check for rwx permissions here
                if (!exportDirFile.canRead() || !exportDirFile.canWrite()) {
                    if (processInfo != null) {
                        processInfo.addToReport("  ERROR: No r/w permissions for the " +
                                "Export Directory\n");
                    }
                    // This return and the others in the group phase leave the process status
                    // unchanged and write no metadata file.
                    return;
                }
                else {
                    if (processInfo != null) {
                        processInfo.addToReport("  Warning: Export Directory already " +
                                "exists, proceeding\n");
                    }
                }

            }
            else {
                // create the directory
                boolean createdOk = false;
                try {
                    createdOk = exportDirFile.mkdirs();
                }
                catch (SecurityException sc) {
                    if (processInfo != null) {
                        processInfo.addToReport("  ERROR: Security Manager has denied " +
                                "permission to create Export Directory. Message reads: "
                                + sc.getMessage() + "\n");
                    }
                    return;
                }
                if (createdOk) {
                    if (processInfo != null) {
                        processInfo.addToReport("  Export Directory created.\n");
                    }
                }
                else {
                    if (processInfo != null) {
                        processInfo.addToReport("  ERROR: Unable to create " +
                                "Export Directory. Check r/w permissions.\n");
                    }
                    return;
                }

            }



            Iterator groupIterator = null;
            List usergroupList = null;
            IoletRequest oReq = null;
            IoletResponse oResponse = null;

            // Only the top-level groups are requested; the request has no argument.
            oReq = new IoletRequestImpl(IoletCache.IoletAlias.IUSRGRP,
                    "SelectTopLevelUserGroups", null);


            try {
                oResponse = session.handleRequest(oReq);
                Object value = oResponse.getValue();

                // Any non-List result is treated as an error message: its string form is reported
                // and the run stops before exporting groups.
                if (!(value instanceof List)) {
                    if (processInfo != null) {
                        processInfo.addToReport(value.toString() + "\n");
                    }
                    return;
                } // end if we not have a list here

                usergroupList = (List) value;
            }
            catch (Exception groupRequestException) {
                logLogger.info("", groupRequestException);
                if (processInfo != null) {
                    processInfo.addToReport(groupRequestException.getMessage() + "\n");
                }
                return;
            }

            groupIterator = usergroupList.iterator();
            UserGroup group = null;
            if (processInfo != null) {
                processInfo.addToReport("  Top Level User Groups to Export = " + usergroupList.size() + "\n");
            }
            resource = defRsrc.get("USEXGroupProgressAttribute");
            resource = StringTool.replace(resource, "{count}", Integer.toString(usergroupList.size()));
            if (processInfo != null) {
                processInfo.setProgressDetail(resource);
            }

            // count restarts for the group progress messages while errorCount keeps the user-phase
            // errors.
            count = 0;
            // Groups are exported in the order the service returned them, stopping early if
            // termination is requested.
            while (groupIterator.hasNext() && !isToTerminate()) {
                //Start the ResponseTimeTransaction
                ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[]{"StandardExportProcess.runMe", "XML UserGroup Export"});
                // Same per-directory DTD rule as for users, using usergroup-export.dtd.
                File actualExportDir = userGroupDirectory.getDirectory();
                // copy usergroup.dtd
                boolean copyDtd = false;
                if (userGroupDirectory.isDirectoryNew()) {
                    copyDtd = true;
                }
                else {
                    File dtdFile = new File(actualExportDir, "usergroup-export.dtd");
                    copyDtd = !dtdFile.exists();
                }
                if (copyDtd) {
                    if (processInfo != null) {
                        processInfo.addToReport("  Preparing usergroup-export.dtd\n");
                    }
                    try {
                        File dtdSourceDirectory = FileAccessUtils.createFile(
                                FileNames.getVarDir(), new String[]{"xml"});
                        FileUtils.copyFile(FileAccessUtils.createFile(dtdSourceDirectory,
                                new String[]{"usergroup-export.dtd"}),
                                FileAccessUtils.createFile(actualExportDir, new String[]{"usergroup-export.dtd"}));
                    }
                    catch (Exception copyException) {
                        // A failed group DTD copy is reported but, unlike the user phase, not
                        // counted in errorCount.
                        logLogger.info("", copyException);
                        if (processInfo != null) {
                            processInfo.addToReport("  ERROR: Unable to prepare DTD. Reason: " + copyException.getMessage() + "\n");
                        }

                    }

                }
                totalCount++;
                count++;
                group = (UserGroup) groupIterator.next();

                // The ExportUserGroup request carries the UserGroup object itself rather than a
                // key, along with the target directory and current metadata.
                IoletRequest reqExportGroup = new IoletRequestImpl(IoletCache.IoletAlias.IUSEREXCONN, "ExportUserGroup", group);
                reqExportGroup.setParameter("user.imex.export.directory", actualExportDir.getAbsolutePath());

                reqExportGroup.setParameter("user.imex.meta.data", imExMetaData);

                // send progress message to Process Info
                resource = defRsrc.get("USEXGroupProgressValue");
                resource = StringTool.replace(resource, "{count}", Integer.toString(count));
                resource = StringTool.replace(resource, "{path}", group.getPath());
                if (processInfo != null) {
                    processInfo.setProgressDetail(resource);
                }

                try {
                    IoletResponse oResp = session.handleRequest(reqExportGroup);
                    Boolean ok = (Boolean) oResp.getValue();
                    // A FALSE result adds one error; any exception, including a missing report
                    // list, is reported with the group's path and the loop goes on.
                    if (ok.equals(Boolean.FALSE)) {
                        errorCount++;
                    }

                    LinkedList val = (LinkedList) oResp.getParameter("user.imex.export.report");

                    Iterator valIt = val.iterator();
                    while (processInfo != null && valIt.hasNext()) {
                        processInfo.addToReport(valIt.next().toString() + "\n");
                    }

                    // As with users, the returned metadata replaces the local copy for the next
                    // request.
                    imExMetaData = (ImExMetaData) oResp.getParameter("user.imex.meta.data");

                } // end try
                catch (Exception exportGroupException) {
                    logLogger.info("", exportGroupException);
                    if (processInfo != null) {
                        processInfo.addToReport("  ERROR: Unable to export UserGroup [" + group.getPath() + "]. " +
                                "Reason: " + exportGroupException.getMessage() + "\n");
                    }
                }

                resource = StringTool.replace(progressEndValue, "{warningCount}", Integer.toString(warningCount));
                resource = StringTool.replace(resource, "{errorCount}", Integer.toString(errorCount));

                // Lease renewal after each group keeps the timestamp advancing through the group
                // phase.
                setCurrentLease(System.currentTimeMillis());
                //Finish the ResponseTimeTransaction
                ResponseTimer.endTransaction(rtt);

            }


            if (processInfo != null) {
                processInfo.addToReport("Creating ImExMetaData.xml\n");
            }
            // The metadata gathered from all user and group exports is written as XML into
            // exportPath, the run's top directory.
            MetaDataImExHelper metaDataImExHelper = new MetaDataImExHelper(imExMetaData);
            metaDataImExHelper.setExportDirectory(exportPath);
            // toXml returns a list of message lines, each added to the report.
            List<String> exportMetaDataList = metaDataImExHelper.toXml(imExMetaData);

            Iterator<String> errorReportIt = exportMetaDataList.iterator();
            while (processInfo != null && errorReportIt.hasNext()) {
                processInfo.addToReport(errorReportIt.next().toString() + "\n");
            }


            // The completion message carries the final error and warning totals of both phases.
            resource = defRsrc.get("USEXExportCompleted");
            resource = StringTool.replace(resource, "{warningCount}", Integer.toString(warningCount));
            resource = StringTool.replace(resource, "{errorCount}", Integer.toString(errorCount));


            if (processInfo != null) {
                processInfo.setProgressDetail("");
                processInfo.setProgressStatusLine(resource);
                processInfo.setStatusDisplay(resource);
                processInfo.setStatus("AsynchDone");
                // The report is printed only when a ProcessInfo exists, after the status has been
                // set to done.
                printReport();
            }

        }
        finally {
            // Unregistering is tied to the flag so a thread that was already registered by the
            // caller stays registered.
            if (mustRegisterThread) {
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    public void init() {
    }


    /**
     * Returns the same text printReport produces.
     */
    public String writeReport() {
        return printReport();
    }

    /**
     * Fetches one page of at most maxQuerySize logins via SelectAllUserLogins, starting after
     * lastLogin when one is given; on any exception it marks the process done with one error and
     * returns an empty list.
     */
    private List getUserLogins(IoletSession session, ProcessInfo processInfo, String lastLogin, int maxQuerySize) {
        // SelectAllUserLogins only because of scability - otherwhise
        // Userlist might be to long for memory => OOM

        List userList = new LinkedList();

        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.IUSER,
                "SelectAllUserLogins", null);
        // Without an offset the service starts from the first login, which is how the first page
        // is requested.
        if (lastLogin != null) {
            req.setParameter("loginOffset", lastLogin);
        }
        req.setParameter("maxQuerySize", maxQuerySize);
        try {
            IoletResponse resp = session.handleRequest(req);
            // The response value is cast straight to List; a value of another type throws
            // ClassCastException and takes the failure path below.
            userList = (List) resp.getValue();

        }
        catch (Exception getUsersException) {
            logLogger.info("", getUsersException);
            if (processInfo != null) {
                processInfo.setErrorStatus("User Export Process unable to proceed, reason: "
                        + getUsersException.getMessage());
                processInfo.setErrors(1);
                processInfo.setStatus("AsynchDone");
                processInfo.setStatusDisplay("User Export Process unable to proceed, reason: "
                        + getUsersException.getMessage());
                processInfo.addToReport("ERROR: Unable to generate User List. Reason: "
                        + getUsersException.getMessage() + "\n");
            }
            // The empty LinkedList created above is returned, which the caller reads as the end of
            // the user list.
            return userList;
        }

        return userList;

    }
}
