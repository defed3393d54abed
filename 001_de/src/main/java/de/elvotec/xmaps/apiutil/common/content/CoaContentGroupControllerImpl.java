package de.elvotec.xmaps.apiutil.common.content;

import de.elvotec.api.common.content.CoaContentGroup;
import de.elvotec.api.common.content.CoaContentGroupController;
import de.elvotec.api.common.content.CoaLock;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.NonUniqueException;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.visitors.DBReplicationVisitor;
import de.elvotec.dbaccess.xmaps.content.group.ContentGroup;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.log.Console;
import de.elvotec.liveserver.lock.api.DSLockService;
import de.elvotec.liveserver.lock.api.LockService;
import de.elvotec.liveserver.lock.api.LockType;
import de.elvotec.xmaps.content.group.ContentGroupURN;
import de.elvotec.xmaps.project.Project;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

/**
 * Provides methods to perform basic operations on {@link ContentGroup}
 * instances.
 *
 * @see ContentGroupController
 */
@RevisionInfo(revision = "$Revision: 68453 $",
        name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentGroupControllerImpl implements CoaContentGroupController {
     /**
      * Eagerly created singleton; the private constructor stops any other instance from being
      * made.
      */
     private final static CoaContentGroupControllerImpl instance = new CoaContentGroupControllerImpl();

    /**
     * Query the singleton instance of this controller implementation;
     * @return The singleton instance
     */
    public static CoaContentGroupControllerImpl getInstance() {
        return instance;
    }

    private CoaContentGroupControllerImpl() {}

    /**
     * Create a {@link ContentGroup} with the specified, absolute location
     * inside the specified project. To add the newly created object to
     * database, pass it to
     * {@link #insertCoaContentGroup(CoaSession, String, CoaContentGroup, boolean, boolean)}.
     *
     * @param session The session within all operations will be performed
     * @param projectName The name of the containing project
     * @param fullPath Absolute, fully qualified path of the new group
     * @return The newly created group
     */
    public CoaContentGroup createCoaContentGroup(final CoaSession session,
                                                 final String projectName,
                                                 final String fullPath) {

        Session requestor = CoaControllerHelper.getSession(session);
        DBIdent ident = DBIdent.getProject(projectName);
        ContentGroupController ctrl = ControllerFactory.getContentGroupController(ident);
        ContentGroup realGroup = ctrl.createContentGroup(requestor, fullPath);
        return new CoaContentGroupImpl(realGroup);
    }

    /**
     * Inserts the {@link ContentGroup} represented by the specified instance
     * into the project's database.
     *
     * @param session
     *            The session within all operations will be performed
     * @param projectName
     *            The name of the containing project
     * @param group
     *            The {@link ContentGroup} to insert
     * @param overwriteExisting
     *            Whether to overwrite an existing object of the same name
     * @param createGroups
     *            Passed on to the underlying controller's insert operation
     * @throws ObjectExistsException
     *             If the name of the group instance to insert is not unique
     * @throws ObjectNotFoundException
     *             If a required object does not exist
     * @throws LockNotGrantedException
     *             If the required lock could not be obtained
     */
    public void insertCoaContentGroup(final CoaSession session,
                                      final String projectName,
                                      final CoaContentGroup group,
                                      final boolean overwriteExisting,
                                      final boolean createGroups)
            throws AccessNotGrantedException,
            LockNotGrantedException,
            ObjectExistsException,
            ObjectNotFoundException {
        try {
            Session requestor = CoaControllerHelper.getSession(session);
            DBIdent ident = DBIdent.getProject(projectName);
            ContentGroupController ctrl = ControllerFactory.getContentGroupController(ident);
            // Only CoaContentGroupImpl instances are accepted; any other CoaContentGroup
            // implementation fails here with a ClassCastException.
            ContentGroup realGroup = ((CoaContentGroupImpl) group).getContentGroup();
            // insert a replica made by the default replication mechanism
            realGroup = DBReplicationVisitor.defaultReplicate(realGroup);
            ctrl.insertContentGroup(requestor, realGroup, overwriteExisting, createGroups);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        } catch (NonUniqueException e) {
            throw new ObjectExistsException(e);
        } catch (NoSuchObjectException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Reads the {@link ContentGroup} with the specified path from the
     * specified project's database.
     *
     * @param session The session to use
     * @param projectName The name of the containing project
     * @param fullPath Absolute, fully qualified path of the searched group
     * @return The requested {@link CoaContentGroup}, or 'null' if the
     *         project does not contain a group at the specified location
     */
    public CoaContentGroup readCoaContentGroup(final CoaSession session, final String projectName,
                                               final String fullPath)
                       throws AccessNotGrantedException {

        Session requestor = CoaControllerHelper.getSession(session);
        ContentGroupController ctrl =
                ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

        ContentGroup realGroup = ctrl.readContentGroup(requestor, fullPath);
        CoaContentGroup group = null;
        if (realGroup != null) {
            group = new CoaContentGroupImpl(realGroup);
        }

        return group;
    }

    /**
     * Checks if the group with the specified path exists within the specified
     * project.
     *
     * @param session The session to use
     * @param projectName Name of the containing project
     * @param fullPath Absolute, fully qualified path of the searched group
     * @return 'true' if the project contains a group at the specified location,
     *         'false' otherwise
     */
    public boolean coaContentGroupExists(final CoaSession session,
                                         final String projectName,
                                         final String fullPath)
                   throws AccessNotGrantedException {

        Session requestor = CoaControllerHelper.getSession(session);
        ContentGroupController ctrl =
                ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

        return ctrl.contentGroupExists(requestor, fullPath);
    }

    /**
     * Updates this {@link ContentGroup} instance in the project's database.
     *
     * @param session The session to be used for the operation
     * @param group The {@link ContentGroup} to update
     * @throws ObjectExistsException If the name of the group instance to update
     *             is not unique
     * @throws ObjectNotFoundException If the group does not exist
     * @throws LockNotGrantedException If the required lock could not be obtained
     */
    public void updateCoaContentGroup(final CoaSession session, final CoaContentGroup group)
                 throws  AccessNotGrantedException,
                         LockNotGrantedException,
                         ObjectExistsException,
                         ObjectNotFoundException {
        try {
            ContentGroup realGroup = ((CoaContentGroupImpl) group).getContentGroup();
            DBIdent dbIdent = realGroup.getDbIdent();
            Session requestor = CoaControllerHelper.getSession(session);
            ContentGroupController ctrl = ControllerFactory.getContentGroupController(dbIdent);
            // The project is taken from the group's own DBIdent rather than from a project name,
            // so updates always go to the database the group was read from.
            ctrl.updateContentGroup(null, requestor, realGroup);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        } catch (NonUniqueException e) {
            throw new ObjectExistsException(e);
        } catch (NoSuchObjectException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Deletes a {@link ContentGroup} instance from the specified project's
     * database.
     *
     * @param session The session within all operations will be performed
     * @param projectName The name of the containing project
     * @param fullPath Absolute, fully qualified path of the group to be deleted
     * @throws AccessNotGrantedException if the user has no rights to delete this group
     * @throws LockNotGrantedException If the required lock could not be obtained
     */
    public void deleteCoaContentGroup(final CoaSession session,
                                      final String projectName,
                                      final String fullPath)
                   throws AccessNotGrantedException,
                          LockNotGrantedException {

        Session requestor = CoaControllerHelper.getSession(session);
        ContentGroupController ctrl =
                ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

        try {
            ctrl.deleteContentGroup(null, requestor, fullPath);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        }
    }

    /**
     * Moves a content group from its current location to the specified new
     * location within the same project.
     *
     * @param session The session within all operations will be performed
     * @param projectName The name of the containing project
     * @param srcPath Absolute, fully qualified path of the group to be moved
     * @param destPath Absolute, fully qualified path of the group's new location
     * @throws AccessNotGrantedException if the current user has no rights to perform this operation
     * @throws ObjectExistsException If the specified target location for the
     *             group already exists.
     * @throws ObjectNotFoundException If the group to move does not exist.
     * @throws LockNotGrantedException If the required lock could not be obtained
     */
    public void moveCoaContentGroup(final CoaSession session,
                                    final String projectName,
                                    final String srcPath,
                                    final String destPath)
                   throws AccessNotGrantedException,
                          LockNotGrantedException,
                          ObjectExistsException,
                          ObjectNotFoundException {
        try {
            Session requestor = CoaControllerHelper.getSession(session);
            ContentGroupController ctrl =
                    ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

            ctrl.moveContentGroup(null, requestor, srcPath, destPath, null);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        } catch (de.elvotec.db.access.manager.NonUniqueException e) {
            throw new ObjectExistsException(e);
        } catch (de.elvotec.db.access.manager.NoSuchObjectException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Copies a content group from its current location to the specified new
     * location within the same project. Projects with unique group names
     * do not allow copying content groups.
     *
     * @param session The session within all operations will be performed
     * @param projectName The name of the containing project
     * @param srcPath Absolute, fully qualified path of the group to be copied
     * @param destPath Absolute, fully qualified path of the new location
     * @throws AccessNotGrantedException if current user has no rights to execute this method
     * @throws ObjectExistsException If the specified target location for the
     *             group already exists.
     * @throws LockNotGrantedException If the required lock could not be obtained
     * @throws ObjectNotFoundException if the source group doesn't exist.
     * @throws IllegalArgumentException if the project requires unique group names
     */
    public void copyCoaContentGroup(final CoaSession session,
                                    final String projectName,
                                    final String srcPath,
                                    final String destPath)
            throws AccessNotGrantedException,
            LockNotGrantedException,
            ObjectExistsException,
            ObjectNotFoundException {
        try {
            Session requestor = CoaControllerHelper.getSession(session);
            ContentGroupController ctrl =
                    ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));
            // A project that cannot be resolved here is not treated as an error; the copy goes
            // ahead without the unique-name check.
            Project project = ProjectPropertyUtils.getProject(projectName);
            if (project != null) {
                // Copying is refused for projects with unique group names, presumably because a
                // copy would duplicate group names; this is thrown as IllegalArgumentException,
                // outside the declared checked exceptions.
                if (project.isUniqueName()) {
                    throw new IllegalArgumentException("project with unique group names can not copy content groups.");
                }
            }
            ctrl.copyContentGroup(null, requestor, srcPath, destPath, null);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        } catch (de.elvotec.db.access.manager.NonUniqueException e) {
            throw new ObjectExistsException(e);
        } catch (de.elvotec.db.access.manager.NoSuchObjectException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Releases the {@link ContentGroup} at the specified path in the
     * specified project, optionally including its subgroups.
     *
     * @param session The session within all operations will be performed
     * @param projectName The name of the containing project
     * @param fullPath Absolute, fully qualified path of the group to be
     *            released
     * @param recursive Whether to release only the specified group or also its
     *            subgroups
     * @throws AccessNotGrantedException if there is no permission to release the content group.
     * @throws LockNotGrantedException If the required lock could not be obtained
     * @throws ObjectNotFoundException if the requested content group does not exist.
     */
    public void releaseCoaContentGroup(final CoaSession session,
                                       final String projectName,
                                       final String fullPath,
                                       final boolean recursive)
           throws AccessNotGrantedException,
                  ObjectNotFoundException,
                  LockNotGrantedException {
        try {
            Session requestor = CoaControllerHelper.getSession(session);
            ContentGroupController ctrl =
                    ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

            ctrl.releaseContentGroup(null, requestor, fullPath, recursive);
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        } catch (de.elvotec.db.access.manager.NoSuchObjectException e) {
            throw new ObjectNotFoundException(e);
        }
    }

    /**
     * Treelike read access to {@link ContentGroup} instances from the
     * specified project's database. The returned group remembers the
     * requested number of levels as its fetched tree depth.
     *
     * @param session The session within all operations will be performed
     * @param projectName Name of the containing project
     * @param groupPath Absolute, fully qualified path to the root node of the
     *            tree to be returned
     * @param levels Number of levels to read
     * @return The requested content group tree, or 'null' if the requested
     *         path does not exist within the project's data store
     * @throws AccessNotGrantedException if no permission to get content group tree.
     */
    public CoaContentGroup getCoaContentGroupTree(final CoaSession session,
                                                  final String projectName,
                                                  final String groupPath,
                                                  final int levels)
                   throws AccessNotGrantedException {
        Session requestor = CoaControllerHelper.getSession(session);
        ContentGroupController ctrl =
                ControllerFactory.getContentGroupController(DBIdent.getProject(projectName));

        ContentGroup realGroup = ctrl.readContentGroupTree(requestor, groupPath, levels);
        CoaContentGroupImpl group = null;
        if (realGroup != null) {
            group = new CoaContentGroupImpl(realGroup);
            // The requested level count is recorded on the wrapper so getChildren knows how far
            // the fetched tree reaches; with levels 0 the result reports no children.
            group.setFetchTreeDepth(levels);
        }

        return group;
    }

    /**
     * Obtain a write {@link CoaLock} for the specified {@link ContentGroup}.
     *
     * @param session The session within all operations will be performed
     * @param group
     *            The {@link ContentGroup} to lock
     * @return The lock for the ContentGroup
     * @throws LockNotGrantedException if the lock could not be obtained
     */
    public CoaLock lockCoaContentGroup(final CoaSession session, final CoaContentGroup group)
            throws LockNotGrantedException {
        try {
            ContentGroup realGroup = ((CoaContentGroupImpl) group).getContentGroup();
            DBIdent dbIdent = realGroup.getDbIdent();
            // The lock is held on the group's URN, and that same URN is kept in the returned
            // CoaLock so unlockCoaContentGroup can release exactly this lock.
            ContentGroupURN lockedName = new ContentGroupURN(realGroup);
            lockService.lock(lockedName, LockType.WRITE);
            return new CoaLockImpl(session.getId(), lockedName, dbIdent.getProjectId(), realGroup.getPath());
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            throw new LockNotGrantedException(e);
        }
    }

    /**
     * Releases a {@link CoaLock lock} previously acquired via
     * {@link #lockCoaContentGroup(CoaSession, CoaContentGroup)}. A 'null'
     * lock is ignored.
     *
     * @param session The session within all operations will be performed
     * @param lock The lock to release
     */
    public void unlockCoaContentGroup(final CoaSession session, final CoaLock lock) {
        try {
            if (lock != null) {
                CoaLockImpl lockImpl = (CoaLockImpl) lock;
                lockService.unlock(lockImpl.getLockName());
            }
        } catch (de.elvotec.liveserver.lock.api.LockNotGrantedException e) {
            // A failure while unlocking is only logged to the console and never reaches the
            // caller.
            e.printStackTrace(Console.out);
        }
    }

    /**
     * The lock service is looked up once, when the singleton is constructed, from the discovery
     * singleton.
     */
    private final LockService lockService = (LockService) Startup.getDiscoverSingleton().get(DSLockService.class);


}
