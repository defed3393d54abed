package de.elvotec.api.common.content;

import java.util.Iterator;

/**
 * One page of contents of a paged read.
 */
public interface CoaContentPage {

	/**
	 * Raw Iterator, unlike the typed one of CoaVersionPage.
	 */
	Iterator iterator();

	boolean hasNext();

	boolean hasPrevious();
}
