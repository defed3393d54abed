/*
 * Holds per-session import/export state: the current import/export type, the action to return to,
 * and a map of named attributes. Single map calls are synchronized, but getAttributes and
 * getAttributeKeys return live views whose iteration does not hold the map's lock.
 */
package de.elvotec.idea.bb.user.imex;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.log.Console;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Information on current session for ImEx
 *
 */
@RevisionInfo(revision = "$Revision: 64711 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CurrentSessionInfo implements Serializable {

    private static final long serialVersionUID = -5272470807364914329L;

    private Map map = Collections.synchronizedMap(new HashMap());
    private int currentImExType;
    private String backAction;

    public int getCurrentImExType() {
        return currentImExType;
    }

    public void setCurrentImExType(int currentImExType) {
        this.currentImExType = currentImExType;
    }

    public String getBackAction() {
        // A null or empty back action falls back to "list".
        if (backAction == null || backAction.isEmpty()) {
            return "list";
        }
        return backAction;
    }

    public void setBackAction(String backAction) {
        this.backAction = backAction;
    }

    public void clearAttributes() {
        map.clear();
    }

    public Object getAttribute(String key) {
        return map.get(key);
    }

    public Object setAttribute(String key, Object value) {
        // Returns the previous value for the key, or null if there was none.
        return map.put(key, value);
    }

    public Object removeAttribute(String key) {
        return map.remove(key);
    }

    public Collection getAttributes() {
        return map.values();
    }

    public Set getAttributeKeys() {
        return map.keySet();
    }

    private void print(String txt) {
        Console.out.print(txt);
    }

    private void println(String line) {
        Console.out.println(line);
    }
}
