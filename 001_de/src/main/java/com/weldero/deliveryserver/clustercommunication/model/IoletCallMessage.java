/*
 * Wraps an iolet request as an IOLETCALL notification for a channel group, together with extra
 * serializable parameters. Callers add parameters with setParameter before the message is used. On
 * the handling side, execute copies each parameter into the request, passes it to
 * session.handleRequest and returns the response value. Any exception is logged as a warning and
 * turned into a null result instead of being thrown.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class IoletCallMessage extends DefaultNotification {
	private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.CLUSTERING);
	
    private static final long serialVersionUID = -6354418829249547581L;
    private IoletRequest ioletRequest;
    /**
     * Keyed map: calling setParameter again with the same key replaces the earlier value, and the
     * order in which entries are copied into the request is unspecified.
     */
    private Map<String, Serializable> keyValues;

	public IoletCallMessage(String channelGroup,IoletRequest ioletRequest) {
		super(Notification.NotificationType.IOLETCALL, channelGroup);
		this.ioletRequest = ioletRequest;
		keyValues = new HashMap<String, Serializable>();
    }

	public void setParameter(String key, Serializable value) {
		keyValues.put(key, value);
	}
	
    public Serializable execute(Session session) {
		Serializable result = null;
		try {
			// Writes onto the request object itself, so calling execute again reapplies the same
			// parameters to that request.
			for (Map.Entry<String, Serializable> entry : keyValues.entrySet()) {
				ioletRequest.setParameter(entry.getKey(), entry.getValue());
			}
			IoletResponse ioletResponse = session.handleRequest(ioletRequest);
			result =  ioletResponse.getValue();
		} catch (Exception ex) {
			logger.warn("IoletCallMessage:execute; ioletRequest={}", ex, ioletRequest);
				
		}
		return result;
    }
	
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("IoletCallMessage:");
        stringBuilder.append(ioletRequest);
        stringBuilder.append(":");
        stringBuilder.append(keyValues);
        stringBuilder.append(":");
        // The superclass text comes last, after the request and the parameter map.
        stringBuilder.append(super.toString());
        return stringBuilder.toString();
    }
}
