/*
 * Adapts an IoletRequest to the ParameterData interface, so parameter-handling code can read,
 * write, remove and list request parameters as attributes. A null request is replaced by an empty
 * IoletRequestImpl, and removals go through IoletUtils, which needs that implementation.
 */
package de.elvotec.idea.bb.iolet.support;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.ParameterData;
import de.elvotec.idea.util.ParameterHandlerConstants;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.commons.collections.iterators.EnumerationIterator;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class IoletRequestParameterData implements ParameterData {

    private IoletRequest request;
    
    public IoletRequestParameterData(IoletRequest request) {
        if (request == null) {
            request = new IoletRequestImpl();
        }
        this.request = request;
    }
    
    @Override
    public Serializable getAttribute(String name) {
        return request.getParameter(name);
    }

    @Override
    public Serializable setAttribute(String name, Serializable value) {
        // The previous value is read first so it can be returned, and a null value removes the
        // entry, because setParameter ignores nulls.
        Serializable result = request.getParameter(name);
        if (value == null) {
            IoletUtils.removeParameter(request, name);
        } else {
            request.setParameter(name, value);
        }
        return result;
    }

    @Override
    public Serializable removeAttribute(String name) {
        return IoletUtils.removeParameter(request, name);
    }

    @Override
    public Iterator<String> iterator() {
        // Iterates the filtered key list, so the "default" value never appears among the
        // attributes.
        return new EnumerationIterator(request.getParameterKeysEnumeration());
    }

    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.IOLETREQUEST;
    }

    public void setIoletRequest(IoletRequest request) {
        this.request = request;
    }

    public IoletRequest getRequest() {
        return request;
    }


}
