package de.elvotec.util.page;

import de.elvotec.api.common.util.CoaPage;
import de.elvotec.common.revision.RevisionInfo;

import java.util.Iterator;

/**
 * A page of items.
 * 
 */
@RevisionInfo(revision="$Revision: 1.5 $", name="$Name: 11.0.0.329_201201102318 $")
public interface Page extends CoaPage {
	
	/**
	 * Returns the page content.
	 * @return the page content.
	 */
	public Iterator getPageItems();
	
	/**
	 * Returns entries per page.
	 * 
	 * @return Entries per page.
	 */
	public int getEntriesPerPage();

}
