/*
 * Declares the operations on content groups, each taking the caller's CoaSession and most
 * addressing a group by project name and full path. Writes can fail on permission, lock, existing
 * or missing groups through the checked exceptions they declare. Reads declare only permission
 * failures. lockCoaContentGroup returns a CoaLock that unlockCoaContentGroup takes back, so the
 * two calls form a pair.
 */
package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;

/**
 * Reads, creates, updates and deletes content groups.
 */
public interface CoaContentGroupController {

	/**
	 * createCoaContentGroup declares no exception, while insertCoaContentGroup is the separate
	 * call that stores a group, with overwriteExisting and createGroups flags.
	 */
	CoaContentGroup createCoaContentGroup(CoaSession session, String projectName, String fullPath);

	void insertCoaContentGroup(CoaSession session, String projectName, CoaContentGroup group, boolean overwriteExisting, boolean createGroups) throws AccessNotGrantedException, LockNotGrantedException, ObjectExistsException, ObjectNotFoundException;

	CoaContentGroup readCoaContentGroup(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException;

	boolean coaContentGroupExists(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException;

	void updateCoaContentGroup(CoaSession session, CoaContentGroup group) throws AccessNotGrantedException, LockNotGrantedException, ObjectExistsException, ObjectNotFoundException;

	void deleteCoaContentGroup(CoaSession session, String projectName, String fullPath) throws AccessNotGrantedException, LockNotGrantedException;

	void moveCoaContentGroup(CoaSession session, String projectName, String srcPath, String destPath) throws AccessNotGrantedException, LockNotGrantedException, ObjectExistsException, ObjectNotFoundException;

	void copyCoaContentGroup(CoaSession session, String projectName, String srcPath, String destPath) throws AccessNotGrantedException, LockNotGrantedException, ObjectExistsException, ObjectNotFoundException;

	void releaseCoaContentGroup(CoaSession session, String projectName, String fullPath, boolean recursive) throws AccessNotGrantedException, ObjectNotFoundException, LockNotGrantedException;

	/**
	 * Returns the root group of the tree, whose children are reached through
	 * CoaContentGroup.getChildren.
	 */
	CoaContentGroup getCoaContentGroupTree(CoaSession session, String projectName, String groupPath, int levels) throws AccessNotGrantedException;

	CoaLock lockCoaContentGroup(CoaSession session, CoaContentGroup group) throws LockNotGrantedException;

	void unlockCoaContentGroup(CoaSession session, CoaLock lock);
}
