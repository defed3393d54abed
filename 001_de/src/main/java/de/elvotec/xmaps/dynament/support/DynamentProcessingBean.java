package de.elvotec.xmaps.dynament.support;

import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.WrappedParameterHandler;
import de.elvotec.liveserver.parameterhandler.context.ParameterHandlerContextKeyStack;

import java.io.Serializable;

/**
 * The parameters of one processing of dynaments: the request parameters, the response
 * parameters, the loop variables (source "context"), the context parameter handed between the
 * iolets called by the dynaments, and the stack of the context keys of nested context dynaments.
 * The bean is handed to iolets as a request parameter; the key stack stays with this node.
 */
public class DynamentProcessingBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private WrappedParameterHandler requestParameters;
    private ParameterHandler responseParameters;
    /**
     * Not transient, so the loop variables travel with the bean. The handlers inside node and
     * children loops are transient, so those loops read nothing after the transfer.
     */
    private final SourceContextParameterHandler attributes = new SourceContextParameterHandler();
    private Serializable contextParameter;
    /**
     * Transient: the key stack is not sent with the bean. The getter creates an empty one on the
     * receiving side.
     */
    private transient ParameterHandlerContextKeyStack parameterHandlerContextKeyStack;

    /**
     * A bean with empty request and response parameters.
     */
    public DynamentProcessingBean() {
        // Each default bean gets its own new, empty handlers and stack, so two default beans share
        // nothing.
        this(new WrappedParameterHandler(new MapParameterHandler()), new MapParameterHandler(), new ParameterHandlerContextKeyStack());
    }

    /**
     * @param requestParameters the request parameters (wrapped, so that context dynaments can
     *            exchange the handler inside)
     * @param responseParameters the response parameters (may be null)
     * @param parameterHandlerContextKeyStack the stack of context keys
     */
    public DynamentProcessingBean(WrappedParameterHandler requestParameters, ParameterHandler responseParameters,
            ParameterHandlerContextKeyStack parameterHandlerContextKeyStack) {
        this.requestParameters = requestParameters;
        this.responseParameters = responseParameters;
        this.parameterHandlerContextKeyStack = parameterHandlerContextKeyStack;
    }

    public WrappedParameterHandler getRequestParameters() {
        return requestParameters;
    }

    public void setRequestParameters(WrappedParameterHandler requestParameters) {
        this.requestParameters = requestParameters;
    }

    public ParameterHandler getResponseParameters() {
        return responseParameters;
    }

    public void setResponseParameters(ParameterHandler responseParameters) {
        this.responseParameters = responseParameters;
    }

    /**
     * @return the loop variables of the processing (source "context")
     */
    public SourceContextParameterHandler getAttributes() {
        return attributes;
    }

    /**
     * @return the context parameter taken over from the last iolet called, or null
     */
    public Serializable getContextParameter() {
        return contextParameter;
    }

    public void setContextParameter(Serializable contextParameter) {
        this.contextParameter = contextParameter;
    }

    /**
     * @return the stack of the context keys, created anew after the bean was transferred
     */
    public ParameterHandlerContextKeyStack getParameterHandlerContextKeyStack() {
        // This field is null after deserialization or when the constructor got null. The new stack
        // starts empty, so context keys pushed on the sending side are not seen here.
        if (parameterHandlerContextKeyStack == null) {
            parameterHandlerContextKeyStack = new ParameterHandlerContextKeyStack();
        }
        return parameterHandlerContextKeyStack;
    }
}
