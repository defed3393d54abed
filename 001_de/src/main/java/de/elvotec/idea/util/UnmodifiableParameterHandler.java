/*
 * Wraps another ParameterHandler and forwards reads to it, while reporting every key as read-only.
 * Type, children, iteration, password and persistent flags, the parameter map and values, both
 * plain and decrypted, all come from the wrapped handler, which setParameterHandler can swap at
 * any time. equals hands the comparison to the wrapped handler, while hashCode mixes that
 * handler's hash into a fixed seed.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61934 $", name = "$Name: 16.0.0.687_201612052302 $")
public class UnmodifiableParameterHandler extends SimpleParameterHandler implements ParameterHandlerWrapper {
    private static final long serialVersionUID = 6402916654893382934L;
    private ParameterHandler readOnlyHandler;

    public UnmodifiableParameterHandler(ParameterHandler readOnlyHandler) {
        this.readOnlyHandler = readOnlyHandler;
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return this.readOnlyHandler.getType();
    }

    public void setParameterHandler(ParameterHandler handler) {
        this.readOnlyHandler = handler;
    }

    @Override
    public ParameterHandler getParameterHandler() {
        return this.readOnlyHandler;
    }

    @Override
    public List<String> getChildren(String name) {
        return this.readOnlyHandler.getChildren(name);
    }

    @Override
    public Iterator<String> iterator() {
        return this.readOnlyHandler.iterator();
    }

    @Override
    public boolean isReadOnlyFlag(String key) {
        // Answers true for any key without consulting the wrapped handler.
        return true;
    }

    @Override
    public boolean isPasswordFlag(String key) {
        return this.readOnlyHandler.isPasswordFlag(key);
    }

    @Override
    public Map<String, String[]> getParameters() {
        return this.readOnlyHandler.getParameters();
    }

    @Override
    public String[] getParameterValues(String key) {
        return this.readOnlyHandler.getParameterValues(key);
    }

    @Override
    public String[] getParameterValuesDecrypted(String key) {
        return this.readOnlyHandler.getParameterValuesDecrypted(key);
    }

    @Override
    public boolean isPersistentFlag(String key) {
        return this.readOnlyHandler.isPersistentFlag(key);
    }

    @Override
    public boolean equals(Object obj) {
        return this.readOnlyHandler.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // A null wrapped handler adds 0, giving 41 * 3 = 123.
        hash = 41 * hash + (this.readOnlyHandler != null ? this.readOnlyHandler.hashCode() : 0);
        return hash;
    }
}
