/*
 * Runs as a schedulable job that changes group membership for every user matched by a UserQuery.
 * Callers set the query, opMode and the group lists, then run or runMe pages through matching
 * users twenty at a time, by user filter or, when the query has a group path, by group relation.
 * Each user is read in its own transaction, replicated, given its new groups according to opMode,
 * and sent back as an "UpdateUser" request through the iolet session, with each outcome added to
 * the session's ProcessInfo report. When paging ends, writeReport saves that report once to a log
 * file in the daily log directory.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.manager.ManagerCallback;
import de.elvotec.db.access.manager.ManagerFactory;
import de.elvotec.db.access.manager.ObjectIdentityImpl;
import de.elvotec.db.access.manager.Page;
import de.elvotec.db.access.manager.PageImpl;
import de.elvotec.db.access.manager.user.UserIdentity;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.TransactionHandler;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.idea.bb.user.User;
import de.elvotec.dbaccess.idea.bb.user.usergroups.UserGroup;
import de.elvotec.dbaccess.manager.ManagerService;
import de.elvotec.dbaccess.utils.TransactionHandlerUtils;
import de.elvotec.idea.apiutil.app.process.AuthenticatedSchedulable;
import de.elvotec.idea.apiutil.app.process.IAsynchronousProcess;
import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.message.Message;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;
import org.apache.commons.io.IOUtils;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UserUpdateByFilterProcess extends AuthenticatedSchedulable
{
    private static Logger userLogger = LoggerFactory.getLogger(LoggerConstants.USER);
    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    private static Logger dynament_processingLogger = LoggerFactory.getLogger(LoggerConstants.DYNAMENT_PROCESSING);
    /**
     * Group paths to drop from each user in OP_UPDATE mode, checked with contains, so matching is
     * exact string equality.
     */
    private List<String> groupsToRemove;
    /**
     * Group paths given to each user in OP_UPDATE mode; they also decide which existing groups are
     * replaced (see isAParentGroup).
     */
    private List<String> groupsToAdd;
    /**
     * Starts at -1, which is neither OP_UPDATE nor OP_REMOVE_ALL; with that value users are still
     * sent through UpdateUser without group edits and the report shows the unknown-op warning.
     */
    private int opMode = -1;
    /**
     * Must be set before runMe, which reads it on every page and in reportProcessSettings without
     * a null check.
     */
    private UserQuery userQuery;
    /**
     * Only read by getProcessPriority and by compareTo against another instance of this class.
     */
    private int processPriority;
    /**
     * Set by writeReport before the file is written and returned again by later calls.
     */
    private String logFilePath;
    /**
     * Set only after the report file has been flushed and closed; once true, writeReport returns
     * the stored path without writing again.
     */
    private boolean reportWritten;

    public UserQuery getUserQuery()
    {
        return userQuery;
    }

    /**
     * Nothing to prepare here; all state comes from the constructor and setters.
     */
    public void init()
    {
    }

    public void setUserQuery(UserQuery crit)
    {
        this.userQuery = crit;
    }

    /**
     * Both lists start empty so the isEmpty, contains and size calls in runMe and
     * reportProcessSettings work before any group is added.
     */
    public UserUpdateByFilterProcess()
    {
        groupsToAdd = new LinkedList<>();
        groupsToRemove = new LinkedList<>();
    }

    @Override
    public String getTaskQueue()
    {
        return "User Update By Filter";
    }

    /**
     * Synchronized on the instance so the finally block of runMe and any outside caller cannot
     * write the file twice or race on reportWritten.
     */
    @Override
    public String writeReport()
    {
        synchronized (this)
        {
            try
            {
                if (isReportWritten())
                {
                    return logFilePath;
                }

                // Only an explicit Boolean.FALSE suppresses the file; a missing attribute (null)
                // or TRUE continues to the write.
                Boolean writeImportant = ((Boolean) getIoletSession().getAttribute("rde.log.important.only"));
                if (writeImportant != null && writeImportant.equals(Boolean.FALSE))
                {
                    return "No Log File written.";
                }
                // The file name has the form alias-timestamp-login.log, with the timestamp
                // formatted by DATE_FORMAT from the current time.
                String login = getIoletSession().getSessionUserData().getUser().getLogin();
                String alias = getTaskAlias();
                StringBuilder fileNameBuilder = new StringBuilder(alias);
                fileNameBuilder.append("-");
                Date now = Calendar.getInstance().getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
                fileNameBuilder.append(dateFormat.format(now));
                fileNameBuilder.append("-");
                fileNameBuilder.append(login);
                fileNameBuilder.append(".log");
                File log = new File(FileNames.getDailyLogDir(), fileNameBuilder.toString());
                // The path is recorded before anything is written, so it is still returned when
                // there is no ProcessInfo or the write fails; reportWritten stays false in those
                // cases, so a later call tries again.
                logFilePath = log.getAbsolutePath();

                if (getProcessInfo() != null)
                {
                    // The end marker is appended to the in-memory report before its lines are
                    // read, so it becomes the file's last line.
                    getProcessInfo().addToReport("===== END =====\n");
                    List<String> report = getProcessInfo().getReport();

                    PrintWriter writer = null;
                    try
                    {
                        writer = new PrintWriter(log, "UTF-8");
                        for (String reportLine : report)
                        {
                            // The lease timestamp is refreshed for every report line, null lines
                            // included, while the file is written.
                            setCurrentLease(System.currentTimeMillis());
                            if (reportLine == null)
                            {
                                // Null report lines are skipped; the other lines are written
                                // exactly as stored, with no separator added.
                                continue;
                            }
                            writer.write(reportLine);
                        }
                        writer.flush();
                        writer.close();
                        // The flag is set only after flush and close succeed; closeQuietly in the
                        // finally block also covers the exception path, and the second close after
                        // a normal close does no harm.
                        setReportWritten(true);
                    }
                    catch (IOException ioException)
                    {
                        // Write failures are logged only at trace level and are not passed on; the
                        // caller still gets logFilePath.
                        dynament_processingLogger.trace("Thrown trying to write import log:", ioException);
                    }
                    finally
                    {
                        IOUtils.closeQuietly(writer);
                    }
                }
                return logFilePath;
            }
            catch (Exception e)
            {
                // Any other exception, for example from reading the session user, is logged and
                // turned into a fixed message in place of a path.
                logLogger.info("", e);
                return "Failed to write log file";
            }
        }
    }

    private boolean isReportWritten()
    {
        return reportWritten;
    }

    private void setReportWritten(boolean reportWritten)
    {
        this.reportWritten = reportWritten;
    }

    @Override
    public long getPreferredLeaseInterval()
    {
        return -1;
    }

    @Override
    public int getProcessPriority()
    {
        return processPriority;
    }

    @Override
    public void setProcessPriority(int processPriority)
    {
        this.processPriority = processPriority;
    }

    @Override
    public void runMe(boolean mustRegisterThread)
    {
        try
        {
            if (mustRegisterThread)
            {
                ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.SCHEDULABLE, getIoletSession());
            }
            else
            {
                ThreadCenter.getThreadInfo().setRequestor(getIoletSession());
            }

            ProcessInfo procInfo = getIoletSession().getFirstProcessInfo();

            if (procInfo != null)
            {
                reportProcessSettings(procInfo);
            }

            try
            {
                // The shortcut applies only when a ProcessInfo exists; without one, an update with
                // both lists empty still pages through the users and sends each one unchanged.
                if (opMode == OP_UPDATE && groupsToRemove.isEmpty() && groupsToAdd.isEmpty() && procInfo != null)
                {
                    procInfo.addToReport("No groups to add or remove.");
                    procInfo.setStatus("AsynchDone");
                    return;
                }
                UserManager userManager = ManagerFactory.getUserManager();

                // False on the first pass, so the first page comes from list or listByGroup; every
                // later pass calls pageDown on that same Page object.
                boolean morePageDown = false;
                Page<UserIdentity> page = null;
                // The page size is also set on the Page before every pageDown, so later pages keep
                // twenty entries.
                final int pageSize = 20;
                Filter dbFilter = null;
                boolean ascending = true;

                do
                {
                    // A null or empty group path selects the plain user filter; any other value
                    // lists users through the group relation filter.
                    if (userQuery.getGroupPath() == null || userQuery.getGroupPath().length() == 0)
                    {
                        dbFilter = userQuery.getUserDbFilter();
                        if (morePageDown && page != null)
                        {
                            ((PageImpl) page).setPageSize(pageSize);
                            userManager.pageDown(null, page, null);
                        }
                        else
                        {
                            // The callback is created only when the query asks for a search on
                            // redundant attributes; otherwise null is passed to list.
                            UserFAttrSearchCallback callback = null;
                            if (userQuery.isSearchWithRedundantAttributes())
                            {
                                callback = new UserFAttrSearchCallback(userQuery);
                            }
                            page = userManager.list(DBIdent.RDEUSER, null, dbFilter, pageSize, (ManagerCallback) callback,
                                    6, ascending, false);
                        }
                    }
                    else
                    {
                        dbFilter = userQuery.getPamRelationDbFilter();
                        if (morePageDown && page != null)
                        {
                            ((PageImpl) page).setPageSize(pageSize);
                            userManager.pageDown(null, page, null);
                        }
                        else
                        {
                            page = userManager.listByGroup(DBIdent.RDEUSER, null, dbFilter, pageSize, null, 6, ascending, false);
                        }
                    }

                    // Marks the first page as fetched so that, if the loop repeats, the next pass
                    // pages down; page.moreDown() below replaces this value before the loop test.
                    morePageDown = true;

                    Iterator<UserIdentity> iter = page.iterator();

                    // A second user manager, from ManagerService, is used only to resolve the
                    // groups of each user just read.
                    de.elvotec.dbaccess.manager.UserManager userManagerService = ManagerService.getUserManager();

                    TransactionHandler tx = null;
                    // Termination is checked before each user, so a stop request can end the run
                    // partway through a page.
                    while (!isToTerminate() && iter.hasNext())
                    {
                        UserIdentity ident = iter.next();
                        User user = null;

                        try
                        {
                            try
                            {
                                // Each user gets its own transaction, always cleaned up in the
                                // finally; any failure while reading leaves user null, so that
                                // user is skipped after the warning is logged.
                                tx = TransactionHandlerUtils.newTransactionHandler(DBIdent.RDEUSER);
                                tx.beginIfFirst();
                                User readUser = userManager.read(tx, (ObjectIdentityImpl) ident, null);
                                userManagerService.resolveUserGroupsOnRead(DBIdent.RDEUSER, tx, readUser);
                                // The replicated copy, not the instance read from the database, is
                                // the one edited and sent in the update request.
                                user = DBReplicationVisitor.defaultReplicate(readUser);
                            }
                            finally
                            {
                                TransactionHandlerUtils.cleanup(tx);
                            }
                        }
                        catch (Exception ex)
                        {
                            userLogger.warn("UserDynament UserUpdateByFilter", ex);
                        }

                        if (user != null)
                        {
                            if (opMode == OP_UPDATE)
                            {
                                // Removal pass: it iterates over a copied list because
                                // removeFromGroup changes the user's groups. A group is dropped
                                // when it is listed in groupsToRemove, or when it equals or is a
                                // dotted ancestor of a group to add; for example, an existing
                                // "a.b" is dropped when "a.b.c" is to be added.
                                if(!user.groupsIsEmpty())
                                {
                                    List<UserGroup> groups = IteratorUtils.toList(user.groupsIterator());
                                    Iterator<UserGroup> userGroupIter = groups.iterator();
                                    UserGroup tmpGroup;
                                    String groupPath;
    
                                    while (userGroupIter.hasNext())
                                    {
                                        tmpGroup = userGroupIter.next();
                                        groupPath = tmpGroup.getPath();
                                        if (groupsToRemove.contains(groupPath))
                                        {
                                            // remove
                                            user.removeFromGroup(tmpGroup);
                                        }
                                        if (isAParentGroup(groupPath, groupsToAdd))
                                        {
                                            // remove parent
                                            user.removeFromGroup(tmpGroup);
                                        }
                                    }
                                }

                                // The names are rebuilt after the removals; they stay null when
                                // the user has no groups left, and isAParentGroup then returns
                                // false, so every group in groupsToAdd is added.
                                List<String> groupNames = null;
                                if(!user.groupsIsEmpty())
                                {
                                    groupNames = new ArrayList<>();
                                    Iterator<UserGroup> iterGroups = user.groupsIterator();
                                    while(iterGroups.hasNext())
                                    {
                                        groupNames.add(iterGroups.next().getPath());
                                    }
                                }

                                UserGroup tmpGroup;
                                for (String groupName : groupsToAdd)
                                {
                                    // A group is not added when it equals or is an ancestor of a
                                    // group the user still has. For example, adding "a" to a user
                                    // who keeps "a.x" is skipped because "a.x" is cut back to "a",
                                    // which matches.
                                    if(!isAParentGroup(groupName, groupNames))
                                    {
                                        tmpGroup = BAO.UserGroup().newUserGroup(groupName, "");
                                        BAO.User().addToGroup(user, tmpGroup);
                                    }
                                }
                            }
                            else if (opMode == OP_REMOVE_ALL)
                            {
                                // Removal mode ignores both group lists and clears every
                                // membership before the update request is sent.
                                user.removeFromAllGroups();
                            }

                            IoletRequest request = new IoletRequestImpl(IoletCache.IoletAlias.IUSER, "UpdateUser", user);
                            // The request asks for the groups to be updated and the roles to be
                            // left as they are.
                            request.setParameter("user.groups.update", "true");
                            request.setParameter("perm", "no");
                            request.setParameter("user.roles.update", "false");
                            try
                            {
                                IoletResponse response = getIoletSession().handleRequest(request);
                                Object responseObj = response.getValue();

                                // A Message as the response value means the update was rejected;
                                // its text goes into the report and continue moves on to the next
                                // user without the success line.
                                if (responseObj instanceof Message)
                                {
                                    if (procInfo != null)
                                    {
                                        procInfo.addToReport("Update of user=" + user.getLogin() + " failed");
                                        procInfo.addToReport(((Message) responseObj).getText());
                                    }
                                    continue;
                                }
                                if (procInfo != null)
                                {
                                    procInfo.addToReport("Update of user=" + user.getLogin() + " was successful");
                                }
                            }
                            catch (Exception ex)
                            {
                                // An exception from the request is logged in full, and the report
                                // only points to the log file.
                                userLogger.warn("UserDynament UserUpdateByFilter", ex);
                                if (procInfo != null)
                                {
                                    procInfo.addToReport("Update of user=" + user.getLogin() + " failed");
                                    procInfo.addToReport("Check rde.log file for details");
                                }
                            }
                        }
                    }
                    // The loop repeats only while the manager reports another page below and no
                    // termination has been requested.
                    morePageDown = page.moreDown();
                }
                while (morePageDown && !isToTerminate());
            }
            finally
            {
                if (procInfo != null)
                {
                    // Runs after normal completion, the early return above, or an exception, so
                    // the report file is attempted in every case where a ProcessInfo exists.
                    procInfo.setStatus("AsynchDone");
                    writeReport();
                }
            }
        }
        finally
        {
            if (mustRegisterThread)
            {
                // Only a thread registered by this call is unregistered; a thread passed in by the
                // caller stays registered.
                ThreadCenter.getInstance().unregisterThread();
            }
        }
    }

    /**
     * Returns true when groupName equals some entry of groupNames or equals one of that entry's
     * prefixes that end before a dot. For example, "a.b" against ["a.b.c"] matches after "a.b.c"
     * is cut to "a.b", while "a.bc" does not, because "a.b.c" is cut to "a.b" and then "a" without
     * a match. A null list or null name gives false.
     */
    private boolean isAParentGroup(String groupName, List<String> groupNames)
    {
        boolean isParent = false;
        int index;
        
        if(groupNames != null && groupName != null)
        {            
            for (String tmpName : groupNames)
            {
                // Each pass cuts off the last dotted segment of the local copy tmpName; the loop
                // ends on a match or when no dot remains, and the list itself is never changed.
                while (true)
                {
                    if (groupName.equals(tmpName))
                    {
                        isParent = true;
                    }
                    else
                    {
                        index = tmpName.lastIndexOf(".");
                        if (index != -1)
                        {
                            tmpName = tmpName.substring(0, index);
                            continue;
                        }
                    }
                    break;
                }
                if(isParent)
                {
                    break;
                }
            }
        }
        
        return isParent;
    }

    @Override
    public void run()
    {
        // A direct run registers and unregisters its own thread through runMe.
        this.runMe(true);
    }

    @Override
    public int getTerminationPriority()
    {
        // The termination priority is fixed at the lowest int; the setter below ignores its
        // argument.
        return Integer.MIN_VALUE;
    }

    @Override
    public void setTerminationPriority(int paramInt)
    {
    }

    @Override
    public int compareTo(Object compObj)
    {
        int compValue = -1;

        if (compObj instanceof UserUpdateByFilterProcess)
        {
            UserUpdateByFilterProcess prom = (UserUpdateByFilterProcess) compObj;
            compValue = processPriority - prom.getProcessPriority();
        }
        else if (compObj instanceof IAsynchronousProcess)
        {
            IAsynchronousProcess asyn = (IAsynchronousProcess) compObj;
            compValue = Integer.compare(asyn.getTerminationPriority(), this.getTerminationPriority());
        }

        return compValue;
    }

    public boolean addGroupToRemove(String grpPath)
    {
        // Returns true only when the path was not already in the list, so a path is never added
        // twice through this method.
        boolean result = false;

        if (!groupsToRemove.contains(grpPath))
        {
            groupsToRemove.add(grpPath);
            result = true;
        }
        return result;
    }

    public boolean addGroupToAdd(String grpPath)
    {
        // Same duplicate rule as addGroupToRemove, applied to the list of groups to add.
        boolean result = false;

        if (!groupsToAdd.contains(grpPath))
        {
            groupsToAdd.add(grpPath);
            result = true;
        }
        return result;
    }

    public int getOpMode()
    {
        return opMode;
    }

    public void setOpMode(int opMode)
    {
        this.opMode = opMode;
    }

    public List<String> getGroupsToAdd()
    {
        return groupsToAdd;
    }

    public void setGroupsToAdd(List<String> groupsToAdd)
    {
        // Stores the given list itself in place of the current one; runMe and the add methods then
        // work on that list, and a null list would make them throw.
        this.groupsToAdd = groupsToAdd;
    }

    public List<String> getGroupsToRemove()
    {
        return groupsToRemove;
    }

    public void setGroupsToRemove(List<String> groupsToRemove)
    {
        // Same as setGroupsToAdd: the given list replaces the current one directly.
        this.groupsToRemove = groupsToRemove;
    }

    /**
     * Writes the process alias, the query's own report and the planned group changes at the top of
     * the report, before any user is processed.
     */
    private void reportProcessSettings(ProcessInfo procInfo)
    {
        procInfo.addToReport("Process=" + getTaskAlias());
        procInfo.addToReport("User Filter setting");
        procInfo.addToReport("-------------------");
        procInfo.addToReport(userQuery.createReport());
        procInfo.addToReport("-------------------");
        if (opMode == OP_UPDATE)
        {
            procInfo.addToReport("Total number of groups being removed=" + groupsToRemove.size());
            for (String removeMe : groupsToRemove)
            {
                procInfo.addToReport("- " + removeMe);
            }
            procInfo.addToReport("Total number of groups to be added=" + groupsToAdd.size());
            for (String addMe : groupsToAdd)
            {
                procInfo.addToReport("+ " + addMe);
            }
        }
        else if (opMode == OP_REMOVE_ALL)
        {
            procInfo.addToReport("Users matching the filter will be removed from all group");
        }
        else
        {
            procInfo.addToReport("WARNING: unknown groups op");
        }
    }

    /**
     * Values for opMode; any other value, including the initial -1, leads to the unknown-op
     * warning and no group edits.
     */
    public static final int OP_REMOVE_ALL = 0;
    public static final int OP_UPDATE = 1;
    
    /**
     * Used for the timestamp in the report file name, so that name contains a space and colons.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
