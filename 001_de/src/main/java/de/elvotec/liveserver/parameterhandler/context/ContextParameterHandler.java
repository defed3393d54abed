/*
 * Presents one context's parameters as a single ParameterHandler built from two stacked
 * ProxyParameterHandler layers. The permanent layer is created over the parent handler and the
 * permanent data, and the transient layer is created over the permanent layer. Every read, write,
 * removal, iteration and flag operation goes only to the transient layer. The permanent layer and
 * the parent stay reachable through getters. The context key is kept only for toString.
 */
package de.elvotec.liveserver.parameterhandler.context;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.AbstractParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.ProxyParameterHandler;

import java.util.Iterator;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class ContextParameterHandler extends AbstractParameterHandler {

    private static final long serialVersionUID = 3747543492809939401L;

    /**
     * Wraps the parent together with the caller's permanent data; its inner handler is the object
     * that equals compares against.
     */
    private ProxyParameterHandler permanentParameterHandler;
    private ProxyParameterHandler transientParameterHandler;
    private ParameterHandlerContextKey parameterHandlerContextKey;
    private ParameterHandler parentParameterHandler;

    public ContextParameterHandler(ParameterHandlerContextKey parameterHandlerContextKey,
            ParameterHandler parent, ParameterHandler permanentParameterHandlerData) {
        this.parameterHandlerContextKey = parameterHandlerContextKey;
        this.parentParameterHandler = parent;
        // Order matters: the transient proxy is constructed from the permanent one, so the
        // permanent proxy must exist first.
        this.permanentParameterHandler = new ProxyParameterHandler(parent, permanentParameterHandlerData);
        this.transientParameterHandler = new ProxyParameterHandler(permanentParameterHandler);
    }

    public ParameterHandler getParentParameterHandler() {
        return parentParameterHandler;
    }

    public ProxyParameterHandler getPermanentParameterHandler() {
        return permanentParameterHandler;
    }

    public ProxyParameterHandler getTransientParameterHandler() {
        return transientParameterHandler;
    }

    @Override
    public Iterator<String> iterator() {
        return transientParameterHandler.iterator();
    }

    /**
     * Like every accessor and mutator below, this delegates straight to the transient proxy and
     * keeps no state of its own.
     */
    @Override
    public String[] getParameterValues(String key) {
        return transientParameterHandler.getParameterValues(key);
    }

    @Override
    public String[] setParameter(String key, String[] values) {
        return transientParameterHandler.setParameter(key, values);
    }

    @Override
    public String[] removeParameter(String key) {
        return transientParameterHandler.removeParameter(key);
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        // Reports CONTEXTHANDLER regardless of the types of the wrapped handlers.
        return ParameterHandlerConstants.ParameterHandlerType.CONTEXTHANDLER;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares obj with the permanent data handler held inside the permanent proxy, not with
        // another ContextParameterHandler's fields, so a handler equal to that data makes this
        // return true.
        return permanentParameterHandler.getParameterHandler().equals(obj);
    }

    @Override
    public int hashCode() {
        // The hash is taken from the permanent proxy object itself, not from the context key or
        // the transient layer.
        int hash = permanentParameterHandler.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return "ContextParameterHandler:" + parameterHandlerContextKey + ", transient->" + transientParameterHandler + ", permanet->" + permanentParameterHandler;
    }

    @Override
    public boolean isPasswordFlag(String key) {
        return transientParameterHandler.isPasswordFlag(key);
    }

    @Override
    public boolean isPersistentFlag(String key) {
        return transientParameterHandler.isPersistentFlag(key);
    }

    @Override
    public boolean isReadOnlyFlag(String key) {
        return transientParameterHandler.isReadOnlyFlag(key);
    }

    @Override
    public void setPasswordFlag(String key, boolean passwordFlag) {
        transientParameterHandler.setPasswordFlag(key, passwordFlag);
    }

    @Override
    public void setPersistentFlag(String key, boolean persistentFlag) {
        transientParameterHandler.setPersistentFlag(key, persistentFlag);
    }

    @Override
    public void setReadOnlyFlag(String key, boolean readOnlyFlag) {
        transientParameterHandler.setReadOnlyFlag(key, readOnlyFlag);
    }

    @Override
    public Map<String, String[]> getParameters() {
        return transientParameterHandler.getParameters();
    }

}
