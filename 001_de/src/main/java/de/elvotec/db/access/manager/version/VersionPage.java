package de.elvotec.db.access.manager.version;

import de.elvotec.dbaccess.idea.version.Version;

import java.util.Iterator;

/**
 * A page of the versions of a resource.
 */
public interface VersionPage extends Iterable<Version> {

	/**
	 * Iterates the versions of this page only.
	 */
	Iterator<Version> iterator();

	/**
	 * @return true if there are versions after this page (in page direction)
	 */
	boolean hasNext();
}
