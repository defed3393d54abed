package de.elvotec.api.common.version;

import java.util.Iterator;

/**
 * One page of versions of a paged read.
 */
public interface CoaVersionPage {

	/**
	 * Typed as CoaVersion, unlike the raw Iterator of CoaContentPage.
	 */
	Iterator<CoaVersion> iterator();

	boolean hasNext();

	boolean hasPrevious();
}
