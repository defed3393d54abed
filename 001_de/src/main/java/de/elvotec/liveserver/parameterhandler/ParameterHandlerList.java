/*
 * Stores parameter handlers in insertion order under a string key built from a source and a
 * NameBean's info data. Lookups fall back from the data-specific key to the plain source key.
 * Setting a null handler removes the entry instead of storing it.
 */
package de.elvotec.liveserver.parameterhandler;

import de.elvotec.idea.bb.attr.AttributeConstants;
import de.elvotec.idea.util.ParameterHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of parameter handlers keyed by source. A source with infos (e.g. a content with project,
 * content id and locale) keeps one handler per info data.
 */
public class ParameterHandlerList implements ParameterHandlers {
    private final Map<String, ParameterHandler> handlers = new LinkedHashMap<String, ParameterHandler>();

    /**
     * Example: source CONTENT with data "p:c:l" gives "CONTENT:p:c:l", while no data gives
     * "CONTENT". A null source contributes the empty string.
     */
    private static String key(AttributeConstants.Source source, String data) {
        return (source == null ? "" : source.name()) + (data == null ? "" : ":" + data);
    }

    public ParameterHandler get(NameBean nameBean) {
        ParameterHandler result = handlers.get(key(nameBean.getSource(), nameBean.getData()));
        // When nothing is stored for this data, the handler set for the whole source answers
        // instead.
        if (result == null && nameBean.getData() != null) {
            result = handlers.get(key(nameBean.getSource(), null));
        }
        return result;
    }

    public ParameterHandler get(AttributeConstants.Source source) {
        return handlers.get(key(source, null));
    }

    public void set(ParameterHandler handler, NameBean nameBean) {
        set(handler, nameBean.getSource(), nameBean.getData());
    }

    public void set(ParameterHandler handler, AttributeConstants.Source source) {
        set(handler, source, null);
    }

    private void set(ParameterHandler handler, AttributeConstants.Source source, String data) {
        if (handler == null) {
            handlers.remove(key(source, data));
        } else {
            handlers.put(key(source, data), handler);
        }
    }

    public void clear() {
        handlers.clear();
    }

    public int size() {
        return handlers.size();
    }

    /**
     * Iterates over a copy, so a later set or clear does not disturb an iteration that is already
     * running.
     */
    public Iterator<ParameterHandler> iterator() {
        return new ArrayList<ParameterHandler>(handlers.values()).iterator();
    }
}
