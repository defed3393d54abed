/*
 * Loads one content object through a CoaContentController for a fixed session, project, path and
 * status, and hands it to a cache as a CoaCacheEntry. fetchObject must run first. It stores the
 * entry that getCachingTime and getEstimatedObjectBytes read, and it fills the dependency
 * properties that getProperties returns. Failures are kept inside the entry as a CoaCacheException
 * instead of being thrown.
 */
package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.cache.CoaCacheEntryDependency;
import de.elvotec.api.common.cache.CoaCacheEntryProperties;
import de.elvotec.api.common.cache.CoaCacheFetcher;
import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.CoaCacheException;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntry;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryDependencyImpl;
import de.elvotec.idea.apiutil.common.cache.CoaCacheEntryPropertiesImpl;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/** Fetches {@link de.elvotec.api.common.content.CoaContent}-objects from liveserver. */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaContentFetcher implements CoaCacheFetcher {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CONTENT);
	private CoaCacheEntryProperties properties = null;

	private final CoaContentController controller;
	private final CoaSession session;
	private final String projectName;
	private final String contentPath;
	private final int status;
	/**
	 * Null until the first fetchObject call. After that it holds either the content or the error,
	 * and later calls reuse it without reading again.
	 */
	private CoaCacheEntry fetchResult;

	public CoaContentFetcher(CoaContentController controller, CoaSession session, String ProjectName, String contentPath, int status) {
		this.controller = controller;
		this.session = session;
		this.projectName = ProjectName;
		this.contentPath = contentPath;
		this.status = status;
	}

	/** @see de.elvotec.api.common.cache.CoaCacheFetcher#fetchObject() */
	@Override
	public Object fetchObject() {

		// Only the first call reads. An error entry is kept as well, so the same fetcher does not
		// retry a failed read.
		if (fetchResult == null) {

			try {

				CoaContent content = controller.readCoaContent(session, projectName, contentPath, status);

				if (content != null) {

					// cache the wrapped content, not the wrapper itself
					content = ((InternalCoaContent) content).getWrappedCoaContent();
				}

				// The first constructor argument carries an error and the second the object. A
				// null content gives an entry with neither, and the dependency properties are
				// still filled.
				this.fetchResult = new CoaCacheEntry(null, content);


				//fill properties
				//that are separated from content
				CoaCacheEntryDependency dependency = new CoaCacheEntryDependencyImpl(this.projectName, contentPath, status);
				this.properties = new CoaCacheEntryPropertiesImpl();
				this.properties.addCoaCacheDependency(dependency);

			} catch (RuntimeException ex) {

				// Runtime failures are logged before being stored, while access denials in the
				// next catch are stored without logging. In both cases getProperties returns null
				// if the failure came before the properties were built.
				logger.critical("CoaContentFetcher.fetchObject:", ex);
				this.fetchResult = new CoaCacheEntry(new CoaCacheException(ex), null);

			} catch (AccessNotGrantedException ex){

				this.fetchResult = new CoaCacheEntry(new CoaCacheException(ex), null);
			}
		}

		return fetchResult;    }

	/** @see de.elvotec.api.common.cache.CoaCacheFetcher#getCachingTime() */
	@Override
	public long getCachingTime() {

		// Requires fetchObject to have run, otherwise fetchResult is null here. Minutes are turned
		// into milliseconds: a caching time of 5 gives 300000. The 500 fallback applies when the
		// entry has no object.
		long result = 500L; // default when nothing was fetched

		if (fetchResult.getObject() != null) {

			// caching time of the content is given in minutes
			result = ((CoaContent) fetchResult.getObject()).getCachingTime() * 60000L;

		}

		return result;
	}

	/** @see de.elvotec.api.common.cache.CoaCacheFetcher#getEstimatedObjectBytes() */
	@Override
	public int getEstimatedObjectBytes() {

		int result = 100;

		if (fetchResult.getObject() != null) {

			// The stored object is the unwrapped content, and it is cast to InternalCoaContent
			// again. Its real content's cache size, a long, is narrowed to int.
			result = (int) BAO.StandardContent().getCacheSize(((InternalCoaContent) fetchResult.getObject()).getRealContent());

		}

		return result;
	}

	@Override
	public CoaCacheEntryProperties getProperties() {
		return properties;
	}
}
