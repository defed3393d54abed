/*
 * Adds no behaviour of its own: each method forwards unchanged to the delegate given at
 * construction, and getDelegate exposes that delegate.
 */
package de.elvotec.liveserver.inlinefunction;

import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.liveserver.parameterhandler.NameBean;

import java.util.Collection;

/**
 * Hands an {@link InlineFunctionDatas} to inline functions as an additional parameter of its own type
 * and delegates every call to it.
 */
public class InlineFunctionDatasWrapper implements InlineFunctionDatas {
    /**
     * Not checked for null, so each forwarding call needs a delegate to be set.
     */
    private final InlineFunctionDatas delegate;

    public InlineFunctionDatasWrapper(InlineFunctionDatas delegate) {
        this.delegate = delegate;
    }

    public InlineFunctionDatas getDelegate() {
        return delegate;
    }

    public Collection<Object> getAdditionalParameters() {
        return delegate.getAdditionalParameters();
    }

    public boolean replaceSources(NameBean nameBean) {
        return delegate.replaceSources(nameBean);
    }

    public boolean executeInlineFunctions(NameBean nameBean) {
        return delegate.executeInlineFunctions(nameBean);
    }

    public String getAttributeValue(NameBean nameBean, String defaultValue) {
        return delegate.getAttributeValue(nameBean, defaultValue);
    }

    public String[] getAttributeValues(NameBean nameBean, String defaultValue) {
        return delegate.getAttributeValues(nameBean, defaultValue);
    }

    public ParameterHandler getParameterHandler(NameBean nameBean) {
        return delegate.getParameterHandler(nameBean);
    }
}
