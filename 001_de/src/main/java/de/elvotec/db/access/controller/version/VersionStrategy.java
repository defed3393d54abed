package de.elvotec.db.access.controller.version;

import de.elvotec.dbaccess.idea.version.Version;

/**
 * Turns a resource into a stored version and back.
 */
public interface VersionStrategy {

	/**
	 * @return a new version of the resource for the change set
	 */
	Version createVersion(VersionController controller, Object resource, int changeSetId);

	/**
	 * @return the resource as it was in the version
	 */
	Object recreateResource(VersionController controller, Version version);
}
