/*
 * Notification of type RPC that names a method by its name and parameter types and carries the
 * arguments for it. The caller chooses the channel group. Both arrays are stored as given and not
 * copied, so changing them after construction changes the message.
 */
package com.weldero.deliveryserver.clustercommunication.model;

import com.weldero.deliveryserver.clustercommunication.api.Notification;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A remote call: each listener that handles RPC notifications calls the named public method on
 * itself, if it has one.
 */
public class RPCMessage extends DefaultNotification {

    private static final long serialVersionUID = 1L;

    private final String methodName;

    private final Class<?>[] parameterTypes;

    /**
     * Declared as Serializable elements so the arguments can travel to other nodes together with
     * the message.
     */
    private final Serializable[] parameters;

    public RPCMessage(String channelGroup, String methodName, Class<?>[] parameterTypes, Serializable[] parameters) {
        super(Notification.NotificationType.RPC, channelGroup);
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.parameters = parameters;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Serializable[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // Arrays.toString prints null for a null array and lists the elements otherwise, so
        // logging works even without arguments.
        return "RPCMessage{methodName=" + methodName + ",parameterTypes=" + Arrays.toString(parameterTypes)
            + ",parameters=" + Arrays.toString(parameters) + "," + super.toString() + '}';
    }
}
