/*
 * Caches controllers in static maps. Content, no-version content, content group and version
 * controllers are built lazily per DBIdent and reused until clear() empties the maps. The URL
 * mapping, user and email controllers are single instances made when the class loads. The String
 * overloads turn a project id into its project DBIdent first, so they share the cache entries of
 * calls made with that DBIdent.
 */
package de.elvotec.db.access.controller;

import de.elvotec.db.access.controller.email.EmailController;
import de.elvotec.db.access.controller.project.content.ContentController;
import de.elvotec.db.access.controller.project.content.ContentControllerImpl;
import de.elvotec.db.access.controller.project.content.group.ContentGroupController;
import de.elvotec.db.access.controller.project.content.group.ContentGroupControllerImpl;
import de.elvotec.db.access.controller.urlmapping.UrlMappingController;
import de.elvotec.db.access.controller.user.UserController;
import de.elvotec.db.access.controller.version.VersionController;
import de.elvotec.db.access.controller.version.VersionControllerImpl;
import de.elvotec.dbaccess.helper.DBIdent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the controllers; controllers of a project database are kept per database.
 */
public final class ControllerFactory {
	/**
	 * Keyed by DBIdent; as this is a ConcurrentHashMap, a null key makes get throw
	 * NullPointerException.
	 */
	private static final Map<DBIdent, ContentController> contentControllers = new ConcurrentHashMap<DBIdent, ContentController>();
	/**
	 * Kept apart from contentControllers, so one database can have a versioned and a no-version
	 * controller at the same time.
	 */
	private static final Map<DBIdent, ContentController> contentControllersNoVersion = new ConcurrentHashMap<DBIdent, ContentController>();
	private static final Map<DBIdent, ContentGroupController> contentGroupControllers = new ConcurrentHashMap<DBIdent, ContentGroupController>();
	private static final Map<DBIdent, VersionController> versionControllers = new ConcurrentHashMap<DBIdent, VersionController>();
	/**
	 * These three are not per database and are not dropped by clear().
	 */
	private static final UrlMappingController urlMappingController = new UrlMappingController();
	private static final UserController userController = new UserController();
	private static final EmailController emailController = new EmailController();

	private ControllerFactory() {
	}

	/**
	 * @return the content controller of the database (keeping versions of released contents)
	 */
	public static ContentController getContentController(DBIdent dbIdent) {
		ContentController result = contentControllers.get(dbIdent);
		if (result == null) {
			// The true flag asks for a controller that keeps versions; the one below passes false
			// for none.
			result = new ContentControllerImpl(dbIdent, true);
			contentControllers.put(dbIdent, result);
		}
		return result;
	}

	public static ContentController getContentController(String projectId) {
		return getContentController(DBIdent.getProject(projectId));
	}

	/**
	 * @return the content controller of the database that keeps no versions
	 */
	public static ContentController getContentControllerNoVersion(DBIdent dbIdent) {
		ContentController result = contentControllersNoVersion.get(dbIdent);
		if (result == null) {
			result = new ContentControllerImpl(dbIdent, false);
			contentControllersNoVersion.put(dbIdent, result);
		}
		return result;
	}

	public static ContentController getContentControllerNoVersion(String projectId) {
		return getContentControllerNoVersion(DBIdent.getProject(projectId));
	}

	/**
	 * @return a content controller for reading content infos (keeps no versions)
	 */
	public static ContentController getContentInfoController(DBIdent dbIdent) {
		// Uses the no-version cache, so it hands out the controller kept by
		// getContentControllerNoVersion for that database.
		return getContentControllerNoVersion(dbIdent);
	}

	public static ContentGroupController getContentGroupController(DBIdent dbIdent) {
		ContentGroupController result = contentGroupControllers.get(dbIdent);
		if (result == null) {
			result = new ContentGroupControllerImpl(dbIdent);
			contentGroupControllers.put(dbIdent, result);
		}
		return result;
	}

	public static VersionController getVersionController(DBIdent dbIdent) {
		VersionController result = versionControllers.get(dbIdent);
		if (result == null) {
			result = new VersionControllerImpl(dbIdent);
			versionControllers.put(dbIdent, result);
		}
		return result;
	}

	public static UrlMappingController getUrlMappingController() {
		return urlMappingController;
	}

	public static UserController getUserController() {
		return userController;
	}

	public static EmailController getEmailController() {
		return emailController;
	}

	/**
	 * Drops the kept controllers (after the configuration changed).
	 */
	public static void clear() {
		// Only the per-database maps are emptied; the next get builds new controllers, while
		// objects already handed out stay with their holders.
		contentControllers.clear();
		contentControllersNoVersion.clear();
		contentGroupControllers.clear();
		versionControllers.clear();
	}
}
