package de.elvotec.liveserver.parameterhandler;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.liveserver.tagging.impl.db.AggregationRulesCacheEntry;
import de.elvotec.util.discovery.SubService;
import de.elvotec.xmaps.content.ContentParameterHandler;

import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InvalidEntryHandler extends SubService, InvalidEntryHandlerMXBean {

    /**
     * Queues an invalidated cache value for later processing by the handler.
     */
    void addInvalidEntry(CacheEntryValue cacheEntry);

    /**
     * Adds the queued operations of the invalid entry with the key of the given value to that value.
     */
    void addOperations(CacheEntryValue entry);

    void addKeyMap(Map<String, List<String>> map, ParameterHandlerConstants.ParameterHandlerType type);

    void process();

    /**
     * The return value reports whether the handler ran for the key; ignoreExpire is passed on
     * unchanged.
     */
    boolean execute(ContentParameterHandler parameterHandler, String key, boolean ignoreExpire);

    /**
     * Replays the queued operations of the key on the tag aggregation handler.
     *
     * @return true if the handler has changed
     */
    boolean execute(AggregationRulesCacheEntry parameterHandler, String key, boolean changed);

    void removeEntries(String key);
}
