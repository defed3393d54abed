/*
 * Hands out single manager instances held in static fields. Most are created when the class is
 * initialised, and the tag manager is loaded by class name on its first request and then cached.
 * The overloads that take a DBIdent ignore it and return the same instance as their no-argument
 * versions, so callers pass the database to each manager call.
 */
package de.elvotec.db.access.manager;

import de.elvotec.db.access.manager.cluster.ClusterNodeManager;
import de.elvotec.db.access.manager.project.content.ContentManager;
import de.elvotec.db.access.manager.project.content.ContentManagerImpl;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManager;
import de.elvotec.db.access.manager.project.content.group.ContentGroupManagerImpl;
import de.elvotec.db.access.manager.user.UserGroupManager;
import de.elvotec.db.access.manager.user.UserManager;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.exceptions.DatabaseException;
import de.elvotec.liveserver.tagging.db.TagAggregationRecordManager;
import de.elvotec.liveserver.tagging.db.TagAssignmentManager;
import de.elvotec.liveserver.tagging.db.TagManager;
import de.elvotec.liveserver.tagging.db.TagTargetManager;
import de.elvotec.liveserver.tagging.impl.db.TagAggregationRecordManagerImpl;
import de.elvotec.liveserver.tagging.impl.db.TagAssignmentManagerImpl;
import de.elvotec.liveserver.tagging.impl.db.TagTargetManagerImpl;

/**
 * Hands out the shared managers; the managers are stateless, the database is passed per call.
 */
public final class ManagerFactory {
	/** the implementation of the tag manager, loaded by name */
	public static final String TAG_MANAGER_CLASS = "de.elvotec.liveserver.tagging.impl.db.TagManagerImpl";

	/**
	 * Created eagerly during class initialisation, so an exception in any of these constructors
	 * makes the class fail to initialise.
	 */
	private static final ContentManager contentManager = new ContentManagerImpl();
	private static final ContentGroupManager contentGroupManager = new ContentGroupManagerImpl();
	private static final UserManager userManager = new UserManager();
	private static final UserGroupManager userGroupManager = new UserGroupManager();
	private static final TagAssignmentManager tagAssignmentManager = new TagAssignmentManagerImpl();
	private static final TagTargetManager tagTargetManager = new TagTargetManagerImpl();
	private static final TagAggregationRecordManager tagAggregationRecordManager = new TagAggregationRecordManagerImpl();
	/**
	 * Filled lazily by getTagManager; volatile so other threads see the cached instance once it is
	 * written.
	 */
	private static volatile TagManager tagManager;
	private static final ClusterNodeManager clusterNodeManager = new ClusterNodeManager();

	private ManagerFactory() {
	}

	public static ContentManager getContentManager() {
		return contentManager;
	}

	/**
	 * dbIdent is ignored; every database shares this one instance.
	 */
	public static ContentManager getContentManager(DBIdent dbIdent) {
		return contentManager;
	}

	public static ContentGroupManager getContentGroupManager() {
		return contentGroupManager;
	}

	public static ContentGroupManager getContentGroupManager(DBIdent dbIdent) {
		return contentGroupManager;
	}

	public static UserManager getUserManager() {
		return userManager;
	}

	public static UserGroupManager getUserGroupManager() {
		return userGroupManager;
	}

	public static TagAssignmentManager getTagAssignmentManager() {
		return tagAssignmentManager;
	}

	public static TagTargetManager getTagTargetManager() {
		return tagTargetManager;
	}

	public static TagAggregationRecordManager getTagAggregationRecordManager() {
		return tagAggregationRecordManager;
	}

	public static ClusterNodeManager getClusterNodeManager() {
		return clusterNodeManager;
	}

	public static TagManager getTagManager() {
		TagManager result = tagManager;
		// Two threads may both find null and each create an instance; the last write stays cached,
		// and each caller uses the instance it got.
		if (result == null) {
			try {
				// The cast is inside the try, so a missing class, a failing constructor or a class
				// that is not a TagManager is all wrapped in a DatabaseException. Nothing is
				// cached after a failure, so the next call tries again.
				result = (TagManager) Class.forName(TAG_MANAGER_CLASS).getDeclaredConstructor().newInstance();
			} catch (Exception ex) {
				throw new DatabaseException("tag manager not available: " + TAG_MANAGER_CLASS, ex);
			}
			tagManager = result;
		}
		return result;
	}
}
