/*
 * Keeps context keys in last-in, first-out order at the tail of a linked deque: push appends a
 * key, peek reads the most recent one and poll removes it.
 */
package de.elvotec.liveserver.parameterhandler.context;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ParameterHandlerContextKeyStack implements Iterable<ParameterHandlerContextKey> {

    private Deque<ParameterHandlerContextKey> instances;

    public ParameterHandlerContextKeyStack() {
        instances = new LinkedList<>();
    }

    public void push(ParameterHandlerContextKey instance) {
        instances.addLast(instance);
    }

    /**
     * Throws NoSuchElementException on an empty stack, as Deque.getLast does, and poll behaves the
     * same way, so check isEmpty first.
     */
    public ParameterHandlerContextKey peek() {
        return instances.getLast();
    }

    public ParameterHandlerContextKey poll() {
        return instances.removeLast();
    }

    public boolean isEmpty() {
        return instances.isEmpty();
    }

    /**
     * Matches by the keys' equals method, not by identity.
     */
    public boolean contains(ParameterHandlerContextKey parameterHandlerContextKey) {
        return instances.contains(parameterHandlerContextKey);
    }

    /**
     * Iterates from the oldest pushed key to the newest, which is the reverse of poll order.
     */
    @Override
    public Iterator<ParameterHandlerContextKey> iterator() {
        return instances.iterator();
    }

    @Override
    public String toString() {
        return "ParameterHandlerContextKeyStack:" + instances.toString();
    }

}
