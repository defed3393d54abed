/*
 * Wraps another ParameterHandler and reports the WEBLETREQUEST handler type, so weblet request
 * parameters can be handled through the common parameter-handler interface.
 */
package de.elvotec.idea.bb.weblet.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.MapParameterHandler;
import de.elvotec.idea.util.ParameterHandler;
import de.elvotec.idea.util.ParameterHandlerConstants;
import de.elvotec.idea.util.WrappedParameterHandler;

@RevisionInfo(
        revision = "$Revision: 1.3 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class WebletRequestParameterHandler extends WrappedParameterHandler {

    private static final long serialVersionUID = 8851562495508255901L;

    /**
     * Without an argument, parameters are kept in a new MapParameterHandler; the other constructor
     * wraps the handler it is given.
     */
    public WebletRequestParameterHandler() {
        super(new MapParameterHandler());
    }

    public WebletRequestParameterHandler(ParameterHandler parameterHandler) {
        super(parameterHandler);
    }

    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return ParameterHandlerConstants.ParameterHandlerType.WEBLETREQUEST;
    }

}
