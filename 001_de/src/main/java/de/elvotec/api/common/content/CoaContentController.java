/*
 * Declares the content controller of the public API. It covers existence checks, reads by project,
 * path and status, creation, insert, update, copy, move, delete and release, locks, and browsing
 * by pages. Browsing starts with getFirstCoaContentPage for a session, a filter from
 * createContentFilter and a page size. The next, previous and last pages are then derived from a
 * page already returned. Constraint checks run through a CoaContentConfirmationCallback that hands
 * out content ids and receives one result per id.
 */
package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;

/**
 * Reads, creates, updates, deletes, locks and browses contents.
 */
public interface CoaContentController {

	/**
	 * Reports the CONTROLLER_* flags of CoaContentControllerFactory that describe the wrappers of
	 * this controller.
	 */
	int getControllerTypeFlags();

	boolean coaContentExists(CoaSession session, String project, String path, int status) throws AccessNotGrantedException;

	void copyCoaContent(CoaSession session, String srcProject, String srcPath, String destPath) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

	CoaContent createCoaContent(CoaSession session, String project, String groupName, int iContentType) throws AccessNotGrantedException;

	CoaContentFilter createContentFilter(String project);

	/**
	 * This form takes no status, while the overload below deletes one given status of the content.
	 */
	void deleteCoaContent(CoaSession session, String project, String path) throws AccessNotGrantedException, LockNotGrantedException;

	void deleteCoaContent(CoaSession session, String project, String path, int status) throws AccessNotGrantedException, LockNotGrantedException;

	CoaContentPage getFirstCoaContentPage(CoaContentPage previousPage);

	CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int itemsPerPage) throws AccessNotGrantedException;

	CoaContentPage getLastCoaContentPage(CoaContentPage previousPage);

	CoaContentPage getNextCoaContentPage(CoaContentPage previousPage);

	CoaContentPage getPreviousCoaContentPage(CoaContentPage nextPage);

	/**
	 * unlock and keepGroups are chosen by the caller. Insert declares ObjectExistsException as
	 * well as ObjectNotFoundException.
	 */
	void insertCoaContent(CoaSession session, String project, CoaContent content, boolean unlock, boolean keepGroups) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

	/**
	 * The lock returned here is handed back to unlockCoaContent. The insert and update calls also
	 * take an unlock flag.
	 */
	CoaLock lockCoaContent(CoaSession session, CoaContent content) throws LockNotGrantedException;

	void moveCoaContent(CoaSession session, String srcProject, String srcPath, String destPath) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

	CoaContent readCoaContent(CoaSession session, String project, String path, int status) throws AccessNotGrantedException;

	void releaseCoaContent(CoaSession session, String project, String path) throws AccessNotGrantedException, LockNotGrantedException, ObjectNotFoundException;

	void unlockCoaContent(CoaSession session, CoaLock lock);

	void updateCoaContent(CoaSession session, CoaContent content) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

	void updateCoaContent(CoaSession session, CoaContent content, boolean unlockcontents) throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

	/**
	 * Adds the optimizedResultSet and restrictList flags to the three-argument form.
	 */
	CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter currentFilter, int itemsPerPage, boolean optimizedResultSet, boolean restrictList) throws AccessNotGrantedException;

	/**
	 * Following the callback contract, this asks nextId for contents until it returns null and
	 * reports each result through setResult, where 0 means granted.
	 */
	void checkCoaContentConstraints(CoaSession user, CoaContentConfirmationCallback callback);

	CoaLock lockCoaContent(CoaSession session, String project, String contentPath) throws LockNotGrantedException;

	/**
	 * Maps a URL string to a CoaContentInfo for the user, and throws AccessNotGrantedException
	 * when access is not granted.
	 */
	CoaContentInfo getCoaContentInfoFromUrl(CoaSession user, String urlString) throws AccessNotGrantedException;
}
