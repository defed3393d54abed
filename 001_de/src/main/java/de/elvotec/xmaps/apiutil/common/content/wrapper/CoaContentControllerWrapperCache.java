/*
 * Adds object caching to a content controller, switched by two flags fixed at construction. With
 * the read flag on, readCoaContent looks the content up in the shared object cache under a key
 * built from project, path and status, and passes a fetcher that reads through the inner
 * controller. With the iterator flag on, first-page requests ask the base wrapper for an optimized
 * result set. The one-argument constructor leaves both flags off, which makes every call plain
 * delegation, and getControllerTypeFlags reports whichever flags are on.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.cache.CoaCacheKey;
import de.elvotec.api.common.cache.CoaObjectCacheController;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentControllerFactory;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.cache.CoaObjectCacheControllerImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * Wrapper for {@link CoaContentController}.
 * <p>
 * If {@link CoaContentControllerFactory#CONTROLLER_CACHE_ON_READ} is set,
 * {@link #readCoaContent(CoaSession, String, String, int)} fetches contents through the {@link CoaObjectCacheController}.
 * If {@link CoaContentControllerFactory#CONTROLLER_CACHE_ON_ITERATOR} is set,
 * content pages are retrieved with the object cache enabled.
 * 
 * 
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentControllerWrapperCache
extends CoaContentControllerWrapper {
	private static Logger logLogger =  LoggerFactory.getLogger(LoggerConstants.LOG);
	
	public int getControllerTypeFlags() {
		int result = super.getControllerTypeFlags();
		if (cacheRead) {
			result |= CoaContentControllerFactory.CONTROLLER_CACHE_ON_READ;
		}
		if (cacheIterator) {
			result |= CoaContentControllerFactory.CONTROLLER_CACHE_ON_ITERATOR;
		}
		return result;
	}
	
	public CoaContentControllerWrapperCache(CoaContentController wrapped) {
		super((InternalCoaContentController) wrapped);
	}
	
	public CoaContentControllerWrapperCache(CoaContentController wrapped, int flags) {
		this(wrapped);
		// Field initializers run inside the one-argument constructor called by this(wrapped), so
		// these assignments come after the false defaults and are kept. For example, flags holding
		// only CONTROLLER_CACHE_ON_READ gives cacheRead true and cacheIterator false.
		cacheRead = (flags & CoaContentControllerFactory.CONTROLLER_CACHE_ON_READ) != 0;
		cacheIterator = (flags & CoaContentControllerFactory.CONTROLLER_CACHE_ON_ITERATOR) != 0;
	}

	private boolean cacheIterator = false;
	private boolean cacheRead = false;
	
	public CoaContent readCoaContent(CoaSession session, String project, String path, int status)
	throws AccessNotGrantedException {
		CoaContent result = null;
		if (cacheRead) {
			CoaObjectCacheController cacheController = CoaObjectCacheControllerImpl.getInstance();
			// getWrapped() is used instead of this, so the fetcher reads through the inner
			// controller and does not re-enter this cached readCoaContent.
			CoaContentFetcher fetcher = new CoaContentFetcher(getWrapped(), session, project, path, status);
			CoaCacheKey key = cacheController.createContentKey(project, path, status);
			try {
				result = (CoaContent) cacheController.fetch(session, key, fetcher);
			}
			catch (CoaCacheException e) {
				// On a cache failure the cause is rethrown. An AccessNotGrantedException keeps its
				// checked type, and any other cause goes through throwRuntimeException, so this
				// branch never falls through to return null.
				logLogger.info("", e);
				Throwable cause = e.getCause();
				throwAccessNotGranted(cause);
				throwRuntimeException(cause);
			}
		}
		else {
			result = super.readCoaContent(session, project, path, status);
		}
		return result;
	}

	private void throwAccessNotGranted(Throwable throwAble) throws AccessNotGrantedException {
		if (throwAble instanceof AccessNotGrantedException) {
			throw (AccessNotGrantedException) throwAble;
		}
	}

	private void throwRuntimeException(Throwable throwAble) {
		throw (RuntimeException) throwAble;
	}

	
	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage)
	throws AccessNotGrantedException {
		CoaContentPage result;
		if (cacheIterator) {
			// super targets the base five-argument overload, not the override below, so
			// optimizedResultSet is true and the last flag is false as written here.
			result = super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, true, false);
		}
		else {
			result = super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage);
		}
		
		return result;
	}
	
	public CoaContentPage getFirstCoaContentPage(CoaSession session, CoaContentFilter contentFilter, int iMaxObjectsPerPage, boolean optimizedResultset, boolean evaluateConstraints) throws AccessNotGrantedException {
		// controller flags overrule parameters
		return super.getFirstCoaContentPage(session, contentFilter, iMaxObjectsPerPage, cacheIterator, evaluateConstraints);
	}
	
}
