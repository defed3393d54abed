/*
 * Cache of parameter handler entries built on AbstractCache, registered under the name
 * parameterHandler during init. Invalidation walks every key under the cache monitor and marks
 * valid entries invalid unless their creation penalty is IMPOSSIBLE. The reported memory adds the
 * invalid entry handler's figure to the base cache's.
 */
package de.elvotec.liveserver.parameterhandler;

import com.weldero.deliveryserver.clustercommunication.api.MessageListener;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.AbstractCache;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceInitContext;
import de.elvotec.util.discovery.SubService;

import java.util.Iterator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerCache extends AbstractCache implements SubService, ParameterHandlerCacheMBean {

    private static final Logger log = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);

    /**
     * Set through the setter and may be null, in which case getUsedMemory reports only the base
     * cache figure.
     */
    private InvalidEntryHandler invalidEntryHandler;

    public void setInvalidEntryHandler(InvalidEntryHandler invalidEntryHandler) {
            this.invalidEntryHandler = invalidEntryHandler;
    }

    @Override
    public String getMinMemKey() {
        return "reddot.parameterhandler.cache.minmem";
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    @Override
    public void init(ServiceInitContext initcontext) {
        super.init(initcontext);
        setName("parameterHandler");
    }

    @Override
    public void resetEntries() {
        // Key iteration and the per-entry updates run under the cache's own monitor, so they are
        // serialised with other code that locks getMonitor().
        synchronized (getMonitor()) {
            Iterator<String> entryKeys = keyIterator();

            while (entryKeys.hasNext()) {
                String key = entryKeys.next();
                CacheEntry<?> entry = getEntry(key);
                if (entry != null && entry.isValid()) {
                    // IMPOSSIBLE entries are left valid. For a ParameterHandlerCacheEntry,
                    // setValid(false) also hands its value to the invalid entry handler.
                    if (entry.getCreationPenalty() != CacheConstants.CreationPenalty.IMPOSSIBLE) {
                        entry.setValid(false);
                    }
                }
            }
        }
    }

    @Override
    public long getUsedMemory() {
        long result = super.getUsedMemory();
        if (invalidEntryHandler != null) {
            result = result + invalidEntryHandler.getUsedMemory();
        }
        return result;
    }

    public MessageListener.Priority getPriority() {
        return MessageListener.Priority.PARAMETERHANDLERCACHE;
    }
}
