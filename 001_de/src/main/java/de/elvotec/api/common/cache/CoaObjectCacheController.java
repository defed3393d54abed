/*
 * Declares the object cache for contents, extending the general cache controller. Each content is
 * addressed by project, content path and status. createContentKey builds a CoaCacheKey from those
 * three values, and the session-taking methods bind, fetch, look up, invalidate and remove
 * contents under that address.
 */
package de.elvotec.api.common.cache;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.CoaCacheException;

/**
 * The cache of objects and contents.
 */
public interface CoaObjectCacheController extends CoaCacheController {

	void bindContent(CoaSession session, CoaContent content);

	CoaContent fetchContent(CoaSession session, String project, String contentPath, int status) throws CoaCacheException;

	void invalidateContent(CoaSession session, String project, String contentPath, int status);

	CoaContent removeContent(CoaSession session, String project, String contentPath, int status);

	CoaCacheKey createContentKey(String project, String contentPath, int status);

	CoaContent lookupContent(CoaSession session, String project, String contentPath, int status) throws CoaCacheException;
}
