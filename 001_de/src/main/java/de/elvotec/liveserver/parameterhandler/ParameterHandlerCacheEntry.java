/*
 * Cache entry wrapping a CacheEntryValue that cooperates with the invalid entry handler. Entries
 * whose handler is of USER type get creation penalty IMPOSSIBLE at construction. Such entries are
 * never handed to the invalid entry handler, count zero towards size and are left alone on
 * externalization. All other entries are queued with the handler whenever they are invalidated.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.cache.CacheConstants;
import de.elvotec.idea.bb.cache.CacheEntry;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

@RevisionInfo(revision = "$Revision: 61928 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerCacheEntry extends CacheEntry<CacheEntryValue> {

    private final Logger logger = LoggerFactory.getLogger(LoggerConstants.CACHE_MANAGEMENT);
    private final InvalidEntryHandler invalidEntryHandler;

    public ParameterHandlerCacheEntry(InvalidEntryHandler invalidEntryHandler, CacheEntryValue aValue) {
            super(aValue);
            this.invalidEntryHandler = invalidEntryHandler;
            // The value is read right after super, so aValue and its parameter handler must be
            // non-null here.
            if (getValue().getParameterHandler().getType() == ParameterHandlerConstants.ParameterHandlerType.USER) {
                    setCreationPenalty(CacheConstants.CreationPenalty.IMPOSSIBLE);
            }
    }

    @Override
    public void setValid(boolean valid) {
        if (!valid) {
            if (logger.isTraceEnabled()) {
                logger.trace("set valid=false:" + getKey());
            }
            // The handler is called on every setValid(false), before the base state changes and
            // whatever the current validity is.
            if (getCreationPenalty() != CacheConstants.CreationPenalty.IMPOSSIBLE) {
                invalidEntryHandler.addInvalidEntry(getValue());
            }
        }
        super.setValid(valid);
    }

    @Override
    public long getSize() {
        long result = 0;
        if (getValue() != null && getValue().getParameterHandler().getType() != ParameterHandlerConstants.ParameterHandlerType.USER) {
            result = result + getValue().getSize();

        }
        return result;
    }

    @Override
    public void externalizeValue() {
        // Externalizing goes through the invalidation path above, so the value is queued with the
        // invalid entry handler; IMPOSSIBLE entries stay untouched.
        if (getCreationPenalty() != CacheConstants.CreationPenalty.IMPOSSIBLE) {
            setValid(false);
        }
    }

}
