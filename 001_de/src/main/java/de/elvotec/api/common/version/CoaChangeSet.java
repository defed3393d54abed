package de.elvotec.api.common.version;

import java.util.Date;
import java.util.Iterator;

/**
 * A set of changes made together, e.g. the versions of one release.
 */
public interface CoaChangeSet {

	String getComment();

	Date getTime();

	String getChangeSetId();

	Date getCreationDate();

	String getCreator();

	/**
	 * Raw Iterator; callers cast each element.
	 */
	Iterator versions();
}
