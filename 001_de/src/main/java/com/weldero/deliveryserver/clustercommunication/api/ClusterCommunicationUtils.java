package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.Action;
import com.weldero.deliveryserver.clustercommunication.model.ActionNotification;
import com.weldero.deliveryserver.clustercommunication.model.IoletCallMessage;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.RPCMessage;
import com.weldero.deliveryserver.clustercommunication.model.StringAction;
import com.weldero.deliveryserver.clustercommunication.model.UserAction;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.logging.api.Logger;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Builds and sends the standard notifications of the cluster communication.
 */
public class ClusterCommunicationUtils {

    /** The channel group of the standard notifications. */
    protected static final String channelGroupName = ClusterCommunicationConstants.CHANNELGROUP_NOTIFICATION;

    /** The prefix of a script key, "[SCRIPT[". */
    private static final String SCRIPTPREFIX = "[SCRIPT[";

    protected ClusterCommunicationUtils() {
    }

    private static ClusterCommunicationService getService() {
        // Null while the service cannot be discovered. The senders below then do nothing.
        return Startup.getDiscoverSingleton().get(DSClusterCommunicationService.class);
    }

    /**
     * @return a new empty action notification on the standard channel group
     */
    public static ActionNotification createActionNotification() {
        return new ActionNotification(channelGroupName);
    }

    /**
     * Builds a remote call of the named method.
     *
     * @param methodName the method to call on each listener that handles RPC notifications
     * @param parameterTypes the parameter types, or null for none
     * @param parameters the arguments, or null for none
     * @return the message
     */
    public static RPCMessage createRPCNotification(String methodName, Class<?>[] parameterTypes, Serializable[] parameters) {
        return new RPCMessage(channelGroupName, methodName, parameterTypes, parameters);
    }

    /**
     * Builds the notification that runs the iolet request on the other nodes.
     *
     * @param ioletRequest the request
     * @return the message
     */
    public static IoletCallMessage createIoletCallNotification(IoletRequest ioletRequest) {
        return new IoletCallMessage(channelGroupName, ioletRequest);
    }

    /**
     * Sends a string action with the given key and waits for the answers.
     *
     * @param actionKey the key
     * @return the answers
     */
    public static List<NotificationResult> sendStandardNotification(String actionKey) {
        return sendStandardActionNotification(new StringAction(actionKey));
    }

    /**
     * Sends the notification and waits for the answers.
     *
     * @param notification the notification
     * @return the answers
     */
    public static List<NotificationResult> sendStandardNotification(Notification notification) {
        ClusterCommunicationService service = getService();
        // Without a service the caller gets an immutable empty list, which cannot be added to.
        List<NotificationResult> result = Collections.emptyList();
        if (service != null) {
            result = service.sendNotification(notification);
        }
        return result;
    }

    /**
     * Sends a notification with the single action and waits for the answers.
     *
     * @param action the action
     * @return the answers
     */
    public static List<NotificationResult> sendStandardActionNotification(Action action) {
        ActionNotification actionNotification = createActionNotification();
        actionNotification.add(action);
        return sendStandardNotification(actionNotification);
    }

    /**
     * Sends the notification without waiting for answers.
     *
     * @param notification the notification
     */
    public static void dispatchStandardNotification(Notification notification) {
        ClusterCommunicationService service = getService();
        if (service != null) {
            service.dispatchNotification(notification);
        }
    }

    /**
     * Tells all nodes that the user with the login has changed.
     *
     * @param login the login
     */
    public static void sendUserChangedTrigger(String login) {
        sendUserChangedTrigger(login, UserAction.UserActionStatus.UPDATE);
    }

    /**
     * Tells all nodes that the user with the login has changed or was deleted.
     *
     * @param login the login
     * @param status what happened to the user
     */
    public static void sendUserChangedTrigger(String login, UserAction.UserActionStatus status) {
        sendStandardActionNotification(new UserAction(login, status));
    }

    /**
     * Calls the method the message names on the target. A target without that method leaves the
     * message to other listeners.
     *
     * @param rpcMessage the message
     * @param target the object whose method is called
     * @param logger logs a failed call
     * @return the return value of the method, or the ignore result
     */
    public static NotificationResult invoke(RPCMessage rpcMessage, Object target, Logger logger) {
        NotificationResult result = ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT;
        // Null types and arguments become empty arrays, so getMethod looks up a no-argument method
        // and invoke passes nothing.
        Class<?>[] parameterTypes = rpcMessage.getParameterTypes() == null ? new Class<?>[0] : rpcMessage.getParameterTypes();
        Object[] parameters = rpcMessage.getParameters() == null ? new Object[0] : rpcMessage.getParameters();
        Method method = null;
        try {
            // getMethod finds only public methods, including inherited ones, whose parameter types
            // match exactly.
            method = target.getClass().getMethod(rpcMessage.getMethodName(), parameterTypes);
        } catch (NoSuchMethodException ex) {
            // A target without the method answers with the ignore result, so another listener can
            // answer.
            method = null;
        }
        if (method != null) {
            try {
                Object value = method.invoke(target, parameters);
                // A void method gives NotificationResult(null). That is not the ignore instance,
                // so it is collected. A return value that is not Serializable throws
                // ClassCastException out of this method.
                result = new NotificationResult((Serializable) value);
            } catch (IllegalAccessException ex) {
                // Both failures are logged and leave the ignore result. The cause is logged
                // because it is what the called method threw.
                logger.warn("ClusterCommunicationUtils.invoke: {}", ex, rpcMessage);
            } catch (InvocationTargetException ex) {
                logger.warn("ClusterCommunicationUtils.invoke: {}", ex.getCause(), rpcMessage);
            }
        }
        return result;
    }

    /**
     * Builds "[SCRIPT[prj:grp:name:reason]]"; a null part becomes empty.
     * {@link #extractPrjId_GrpId_ScriptIdFromKey(String)} reverses this.
     */
    public static StringBuilder createScriptPrefix(String prjId, String grpId, String scriptName, String reason) {
        // Example: ("p1", null, "s", "r") gives "[SCRIPT[p1::s:r]]". The first three parts must
        // not contain ':' and the reason must not contain "]]", or extraction splits them wrongly.
        StringBuilder buffer = new StringBuilder(SCRIPTPREFIX);
        if (prjId != null) {
            buffer.append(prjId);
        }
        buffer.append(':');
        if (grpId != null) {
            buffer.append(grpId);
        }
        buffer.append(':');
        if (scriptName != null) {
            buffer.append(scriptName);
        }
        buffer.append(':');
        if (reason != null) {
            buffer.append(reason);
        }
        buffer.append("]]");
        return buffer;
    }

    /**
     * Returns project id, group id, script name and reason of a key built by
     * {@link #createScriptPrefix(String, String, String, String)}, with empty parts as null.
     */
    public static String[] extractPrjId_GrpId_ScriptIdFromKey(String key) {
        String[] params = new String[4];
        // The prefix may follow other text. For "[SCRIPT[p1::s:r]]" the indexes are idxPrj 8,
        // idxGrp 10, idxScriptName 11, idxReason 13 and idxEnd 15. A key with fewer than three
        // colons after the prefix, or no "]]" after the third, throws
        // StringIndexOutOfBoundsException.
        int idxPrj = key.indexOf(SCRIPTPREFIX) + SCRIPTPREFIX.length();
        int idxGrp = key.indexOf(':', idxPrj);
        int idxScriptName = key.indexOf(':', idxGrp + 1);
        int idxReason = key.indexOf(':', idxScriptName + 1);
        int idxEnd = key.indexOf("]]", idxReason + 1);
        params[0] = key.substring(idxPrj, idxGrp);
        params[1] = key.substring(idxGrp + 1, idxScriptName);
        params[2] = key.substring(idxScriptName + 1, idxReason);
        params[3] = key.substring(idxReason + 1, idxEnd);
        for (int i = 0; i < params.length; i++) {
            // Mirrors createScriptPrefix writing null as empty: the example gives {"p1", null,
            // "s", "r"}, and an empty part also comes back as null.
            if (params[i].isEmpty()) {
                params[i] = null;
            }
        }
        return params;
    }
}
