package de.elvotec.db.access.controller.project.content;

import java.io.Serializable;
import java.util.Iterator;

/**
 * A page of contents of a list operation of the content controller.
 */
public interface ContentPage extends Serializable {

	/**
	 * @return the contents of the page (StandardContent)
	 */
	Iterator<?> iterator();

	/**
	 * Whether the listing continues past this page, upward here and downward for moreDown.
	 */
	boolean moreUp();

	boolean moreDown();
}
