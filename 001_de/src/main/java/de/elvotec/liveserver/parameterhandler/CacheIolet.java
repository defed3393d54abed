package de.elvotec.liveserver.parameterhandler;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.iolets.BaseIolet;
import de.elvotec.idea.bb.iolet.support.IoletResponseImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.license.InternalLicensedObject;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

/**
 * The iolet of the parameter handler cache (alias PHI): applies the set operations that another
 * server of the cluster sends ({@link ParameterHandlerUtils#sendSetOperationTask}) to the handler
 * cached here under the same key.
 */
public class CacheIolet extends BaseIolet implements InternalLicensedObject {

	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

	@Override
	public String[] getRequiredLicenseModules() {
		// Without this license module the iolet is not available.
		return new String[] { "RPAS" };
	}

	/**
	 * Sets the values "values" (String[]) of the attribute "attributepath" in the handler cached
	 * under the key (request value); its own operations of the attribute newer than "time" (Long)
	 * are replayed on top (see {@link CacheEntryValue#handleSetOperation}).
	 *
	 * @return Boolean.TRUE if a handler of the key is cached here, else Boolean.FALSE
	 */
	public IoletResponse doSetOperation(IoletSession session, IoletRequest request) throws Exception {
		String key = request.getValue();
		ParameterHandlerCacheService service = Startup.getDiscoverSingleton().get(ParameterHandlerCacheService.class);
		// A null key skips the lookup and answers as if nothing were cached.
		CacheEntryValue cacheEntryValue = key == null ? null : (CacheEntryValue) service.getCache().lookup(key);
		if (cacheEntryValue == null) {
			logger.debug("CacheIolet.doSetOperation: key={} not cached", key);
			// FALSE tells the sender that no handler of this key was changed here.
			return new IoletResponseImpl(Boolean.FALSE);
		}
		Long time = request.getParameter("time");
		String attributePath = request.getParameter("attributepath");
		String[] values = request.getParameter("values");
		// A missing time counts as 0, so every own operation of the attribute counts as newer and
		// is replayed.
		cacheEntryValue.handleSetOperation(attributePath, values, time == null ? 0L : time.longValue());
		return new IoletResponseImpl(Boolean.TRUE);
	}
}
