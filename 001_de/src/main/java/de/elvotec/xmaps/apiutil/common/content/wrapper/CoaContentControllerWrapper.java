/*
 * Passes every InternalCoaContentController call through to one inner controller fixed at
 * construction, so subclasses can override just the calls they change and inherit plain delegation
 * for the rest. Calls that take a CoaContent or CoaContentPage first unwrap it through the private
 * unwrap helpers, so the inner controller receives its own object rather than an outer wrapper.
 * Sessions, paths, filters, locks and return values pass through untouched. Subclasses reach the
 * inner controller either through super calls, which keep this unwrapping, or directly through
 * getWrapped.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentConfirmationCallback;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentInfo;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.content.CoaLock;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Base wrapper for {@link CoaContentController}.
 * 
 * 
 * 
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapper
implements InternalCoaContentController {
	/**
	 * Wrapper constructor.
	 * 
	 * @param wrapped the wrapped content controller
	 */
	public CoaContentControllerWrapper(InternalCoaContentController wrapped) {
		this.wrapped = wrapped;
	}

	private final InternalCoaContentController wrapped;
	
	/**
	 * Returns the wrapped controller.
	 * 
	 * @return the wrapped controller
	 */
	protected InternalCoaContentController getWrapped() {
		// Lets subclasses hand the inner controller to helpers that must skip every override in
		// this wrapper chain, as the cache wrapper does when it builds its fetcher.
		return wrapped;
	}
	
	public int getControllerTypeFlags() {
		// Subclasses OR their own bit onto this value, so a stack of wrappers reports the union of
		// the bits each layer adds on top of the innermost controller.
		return wrapped.getControllerTypeFlags();
	}

	public boolean coaContentExists(CoaSession session, String project, String path, int status)
	throws AccessNotGrantedException {
		return wrapped.coaContentExists(session, project, path, status);
	}

	public void copyCoaContent(CoaSession session, String srcProject, String srcPath,
			String destPath) throws AccessNotGrantedException, ObjectExistsException,
			ObjectNotFoundException, LockNotGrantedException {
		wrapped.copyCoaContent(session, srcProject, srcPath, destPath);
	}

	public CoaContent createCoaContent(CoaSession session, String project, String groupName,
			int iContentType) throws AccessNotGrantedException {
		return wrapped.createCoaContent(session, project, groupName, iContentType);
	}

	public CoaContentFilter createContentFilter(String project) {
		return wrapped.createContentFilter(project);
	}

	public void deleteCoaContent(CoaSession session, String project, String path)
	throws AccessNotGrantedException, LockNotGrantedException {
		wrapped.deleteCoaContent(session, project, path);
	}

	public void deleteCoaContent(CoaSession session, String project, String path, int status)
	throws AccessNotGrantedException, LockNotGrantedException {
		wrapped.deleteCoaContent(session, project, path, status);
	}

	public CoaContentPage getFirstCoaContentPage(CoaContentPage previousPage) {
		// The caller got this page from a wrapper, so it is unwrapped to the page the inner
		// controller created. The returned page is not re-wrapped here; subclasses do that.
		return wrapped.getFirstCoaContentPage(unwrap(previousPage));
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter,
			int itemsPerPage) throws AccessNotGrantedException {
		// The filter is handed over unchanged; only pages and contents are unwrapped.
		return wrapped.getFirstCoaContentPage(session, contentFilter, itemsPerPage);
	}

	public CoaContentPage getLastCoaContentPage(CoaContentPage previousPage) {
		return wrapped.getLastCoaContentPage(unwrap(previousPage));
	}

	public CoaContentPage getNextCoaContentPage(CoaContentPage previousPage) {
		return wrapped.getNextCoaContentPage(unwrap(previousPage));
	}

	public CoaContentPage getPreviousCoaContentPage(CoaContentPage nextPage) {
		return wrapped.getPreviousCoaContentPage(unwrap(nextPage));
	}

	public void insertCoaContent(CoaSession session, String project, CoaContent content,
			boolean unlock, boolean keepGroups) throws AccessNotGrantedException,
			ObjectExistsException, ObjectNotFoundException, LockNotGrantedException {
		// Only the content is unwrapped; unlock and keepGroups are passed as given.
		wrapped.insertCoaContent(session, project, unwrap(content), unlock, keepGroups);
	}

	public CoaLock lockCoaContent(CoaSession session, CoaContent content)
	throws LockNotGrantedException {
		// Locking by content object unwraps it first, while the path-based lock overload further
		// down passes project and path unchanged.
		return wrapped.lockCoaContent(session, unwrap(content));
	}

	public void moveCoaContent(CoaSession session, String srcProject, String srcPath, String destPath)
	throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException,
	LockNotGrantedException {
		wrapped.moveCoaContent(session, srcProject, srcPath, destPath);
	}

	public CoaContent readCoaContent(CoaSession session, String project, String path, int status)
	throws AccessNotGrantedException {
		return wrapped.readCoaContent(session, project, path, status);
	}

	public void releaseCoaContent(CoaSession session, String project, String path)
	throws AccessNotGrantedException, LockNotGrantedException, ObjectNotFoundException {
		wrapped.releaseCoaContent(session, project, path);
	}

	public void unlockCoaContent(CoaSession session, CoaLock lock) {
		// The lock is passed unchanged, unlike contents and pages, which are unwrapped.
		wrapped.unlockCoaContent(session, lock);
	}

	public void updateCoaContent(CoaSession session, CoaContent content)
	throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException,
	LockNotGrantedException {
		wrapped.updateCoaContent(session, unwrap(content));
	}

	public void updateCoaContent(CoaSession session, CoaContent content, boolean unlockcontents)
	throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException,
	LockNotGrantedException {
		wrapped.updateCoaContent(session, unwrap(content), unlockcontents);
	}

	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter currentFilter,
			int itemsPerPage, boolean optimizedResultSet, boolean restrictList) throws AccessNotGrantedException {
		return wrapped.getFirstCoaContentPage(session, currentFilter, itemsPerPage, optimizedResultSet, restrictList);
	}

	public void checkCoaContentConstraints(CoaSession user, CoaContentConfirmationCallback callback) {
		// Constraint checking is delegated as a whole, and the callback reaches the inner
		// controller unchanged.
		wrapped.checkCoaContentConstraints(user, callback);
	}

	private CoaContent unwrap(CoaContent content) {
		// Precondition: the argument must implement InternalCoaContent. Any other content fails
		// with ClassCastException, and null fails with NullPointerException.
		return ((InternalCoaContent) content).getWrappedCoaContent();
	}
	
	private CoaContentPage unwrap(CoaContentPage page) {
		// The same rule holds for pages: the argument must implement InternalCoaContentPage, and
		// null throws NullPointerException.
		return ((InternalCoaContentPage) page).getWrappedCoaContentPage();
	}

	public CoaLock lockCoaContent(CoaSession session, String project, String contentPath)
	throws LockNotGrantedException {
		return wrapped.lockCoaContent(session, project, contentPath);
	}

	public CoaContentInfo getCoaContentInfoFromUrl(CoaSession user, String urlString) throws AccessNotGrantedException {
		return wrapped.getCoaContentInfoFromUrl(user, urlString);
	}
}
