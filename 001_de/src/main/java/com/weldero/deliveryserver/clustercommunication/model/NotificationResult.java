package com.weldero.deliveryserver.clustercommunication.model;

import java.io.Serializable;

/**
 * The answer of a message listener to a notification, together with the server that answered.
 */
public class NotificationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Any object can be stored. A value that is not serializable fails when the result is
     * serialized to another node.
     */
    private final Object value;

    /**
     * The constructor does not set this; it stays null until setServerBean records the answering
     * server.
     */
    private ServerBean serverBean;

    /**
     * @param value the answer; it must be serializable to cross nodes
     */
    public NotificationResult(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * @return the server that answered
     */
    public ServerBean getServerBean() {
        return serverBean;
    }

    public void setServerBean(ServerBean serverBean) {
        this.serverBean = serverBean;
    }

    @Override
    public String toString() {
        return "NotificationResult{value=" + value + ",serverBean=" + serverBean + '}';
    }
}
