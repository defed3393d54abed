package de.elvotec.db.access.controller.version;

import de.elvotec.db.access.manager.version.VersionPage;
import de.elvotec.dbaccess.idea.version.Version;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.urn.api.URN;

/**
 * Stores and reads the versions of resources (contents), grouped in change sets.
 */
public interface VersionController extends de.elvotec.idea.version.VersionService {

	/**
	 * Stores a new version of the resource in a new change set.
	 *
	 * @return the version
	 */
	Version createVersion(Session session, Object resource, String comment);

	/**
	 * @return the first page of the versions of the resource
	 */
	VersionPage createVersionPage(URN urn, int entriesPerPage);

	/**
	 * @return the page after the given one, null after the last
	 */
	VersionPage nextPage(VersionPage page);

	/**
	 * @return the page before the given one, null before the first
	 */
	VersionPage previousPage(VersionPage page);

	/**
	 * @return the last page of the versions of the page's resource
	 */
	VersionPage lastPage(VersionPage page);

	/**
	 * @return the resource as it was in the version of the number, null if there is none
	 */
	Object readVersion(Session session, URN urn, int versionNumber);

	/**
	 * @return the version of the number, null if there is none
	 */
	Version readVersionInfo(Session session, URN urn, int versionNumber);

	/**
	 * Number of stored versions of the resource; each version has its own change set.
	 */
	int getChangeSetCount(Session session, URN urn);

	/**
	 * Deletes every version with this number; an unknown number changes nothing.
	 */
	void deleteVersion(Session session, URN urn, int versionNumber);

	/**
	 * Deletes all versions of the resource.
	 */
	void deleteVersions(Session session, URN urn);

	/**
	 * Keeps only the newest versions of the resource.
	 */
	void shrinkArchive(URN urn, int archiveDepth);

	/**
	 * Stores an imported version.
	 *
	 * @return the id of its change set
	 */
	int importVersion(Version version);

	/**
	 * @return the first of the given number of change set ids reserved for an import
	 */
	int reserveChangeSets(int count);
}
