package de.elvotec.idea.version;

import de.elvotec.db.access.manager.NoSuchObjectException;
import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.urn.api.URN;

/**
 * The versions (change sets) of the objects of an archive database: reading, paging and
 * deleting them.
 */
public interface VersionService {

	/**
	 * @return the object as stored in the version
	 */
	Object readVersion(Session session, URN urn, int versionNumber);

	/**
	 * @return the description of the version
	 */
	Version readVersionInfo(Session session, URN urn, int versionNumber);

	/**
	 * @return the number of change sets (versions) of the object
	 */
	int getChangeSetCount(Session session, URN urn);

	/**
	 * Deletes the version of the object.
	 *
	 * @throws NoSuchObjectException if there is no such version
	 */
	void deleteVersion(Session session, URN urn, int versionNumber) throws NoSuchObjectException;

	/**
	 * The paging methods each start from the page passed in and return the following, the
	 * preceding or the last page.
	 */
	VersionPage nextPage(VersionPage page);

	VersionPage previousPage(VersionPage page);

	VersionPage lastPage(VersionPage page);
}
