/*
 * Declares reads and deletion of content versions, addressed by project name and content path with
 * a session. Versions are read page by page. getFirstCoaVersionPage, given a session and
 * entriesPerPage, starts the paging. The overloads that take a page then move on from a page
 * returned earlier, and that page's hasNext and hasPrevious tell which moves apply.
 */
package de.elvotec.api.common.content;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.common.version.CoaVersion;
import de.elvotec.api.common.version.CoaVersionPage;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectNotFoundException;

/**
 * Reads and deletes the versions of contents.
 */
public interface CoaContentVersionController {

	void deleteCoaVersion(CoaSession coaSession, String projectName, String contentPath, String versionId) throws ObjectNotFoundException, AccessNotGrantedException, LockNotGrantedException;

	int getVersionCount(CoaSession coaSession, String projectName, String contentPath) throws AccessNotGrantedException;

	CoaContent getCoaContent(CoaSession coaSession, String projectName, String contentPath, String version) throws AccessNotGrantedException;

	CoaVersionPage getFirstCoaVersionPage(CoaSession coaSession, String project, String path, int entriesPerPage) throws AccessNotGrantedException;

	CoaVersionPage getFirstCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException;

	CoaVersionPage getLastCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException;

	CoaVersionPage getNextCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException;

	CoaVersionPage getPreviousCoaVersionPage(CoaVersionPage page) throws AccessNotGrantedException;

	/**
	 * Version ids are passed as strings, here as in getCoaContent and deleteCoaVersion.
	 */
	CoaVersion getCoaVersion(CoaSession coaSession, String projectName, String contentPath, String versionIdString) throws AccessNotGrantedException;
}
