package de.elvotec.idea.bb.iolet.support;

import de.elvotec.idea.apiutil.common.process.ProcessInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.cache.SmallCache;

import java.util.Map;

/**
 * The session of the server side: holds the values of a client and runs its iolet requests
 * through the server broker. Implemented by {@link IoletSessionImpl}.
 */
public interface IoletSession extends Session {

	/**
	 * The process infos by process key, the keys forceProcessKey and removeProcessInfo take.
	 */
	Map<String, ProcessInfo> getProcessInfos();

	SmallCache getCache();
}
