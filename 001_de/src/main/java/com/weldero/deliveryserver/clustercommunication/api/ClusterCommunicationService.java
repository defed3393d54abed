package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.DefaultNotification;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;
import com.weldero.deliveryserver.clustercommunication.model.ServerBean;

import de.elvotec.idea.balance.ThreadCenter;
import de.elvotec.idea.balance.ThreadInfo;
import de.elvotec.util.Requestor;
import de.elvotec.util.RequestorImpl;
import de.elvotec.util.discovery.DefaultService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of the cluster communication: holds the message and requirement listeners of this node and
 * hands each notification to them. This node receives its own notifications unless the
 * notification is marked as not handled locally; no other node is reached from here. Its MBean
 * (name=ClusterCommunicationHandlerWrapper) counts the notifications sent and handled.
 */
public abstract class ClusterCommunicationService extends DefaultService implements ClusterCommunicationServiceMBean {

    /**
     * Compares only the Priority ordinal, and getListenerPriority() is not consulted.
     * Collections.sort is stable, so listeners with equal priority keep their registration order,
     * with a newly added one last. A null priority throws NullPointerException.
     */
    private static final Comparator<MessageListener> PRIORITYORDER = new Comparator<MessageListener>() {
        @Override
        public int compare(MessageListener first, MessageListener second) {
            return first.getPriority().compareTo(second.getPriority());
        }
    };

    private final List<MessageListener> messageListeners = new CopyOnWriteArrayList<MessageListener>();

    private final List<RequirementListener> requirementListeners = new CopyOnWriteArrayList<RequirementListener>();

    private final AtomicLong broadcastedMessages = new AtomicLong();

    private final AtomicLong handledMessages = new AtomicLong();

    /**
     * Adds a listener; listeners are called in the order of their priority.
     *
     * @param messageListener the listener
     */
    public void registerMessageListener(MessageListener messageListener) {
        // The lock serializes registrations and removals, so two concurrent calls cannot drop each
        // other's listener. Deliveries iterate the copy-on-write list without it.
        synchronized (messageListeners) {
            if (!messageListeners.contains(messageListener)) {
                // Sorts a copy, then replaces the contents in priority order.
                List<MessageListener> sorted = new ArrayList<MessageListener>(messageListeners);
                sorted.add(messageListener);
                Collections.sort(sorted, PRIORITYORDER);
                messageListeners.clear();
                messageListeners.addAll(sorted);
            }
        }
    }

    /**
     * Removes a listener.
     *
     * @param messageListener the listener
     */
    public void unregisterMessageListener(MessageListener messageListener) {
        synchronized (messageListeners) {
            messageListeners.remove(messageListener);
        }
    }

    /**
     * Adds a listener that is asked to wait for the requirements of a notification before it is
     * handled.
     *
     * @param requirementListener the listener
     */
    public void registerRequirementListener(RequirementListener requirementListener) {
        // Duplicates are skipped. Requirement listeners run in registration order, not by
        // priority.
        if (!requirementListeners.contains(requirementListener)) {
            requirementListeners.add(requirementListener);
        }
    }

    /**
     * Removes a requirement listener.
     *
     * @param requirementListener the listener
     */
    public void unregisterRequirementListener(RequirementListener requirementListener) {
        requirementListeners.remove(requirementListener);
    }

    /**
     * Sends the notification and waits for the answers of the listeners.
     *
     * @param notification the notification
     * @return the answers, without the ignore results
     */
    public List<NotificationResult> sendNotification(Notification notification) {
        // Counts and stamps the notification before any listener sees it.
        prepare(notification);
        return deliver(notification);
    }

    /**
     * Sends the notification without collecting answers. An asynchronous notification is handled
     * on its own thread.
     *
     * @param notification the notification
     */
    public void dispatchNotification(final Notification notification) {
        prepare(notification);
        if (notification.isAsynchron()) {
            // Each asynchronous notification gets a new thread. Its results are discarded.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // the listeners take their sessions for the requestor of the thread
                    ThreadCenter.getInstance().registerThread(ThreadInfo.EntryPoint.MESSAGE,
                            new RequestorImpl("SID-CLUSTER", "clusterCommunication", Requestor.RequestorType.SERVICE));
                    // The thread is registered before delivery, and the finally block unregisters
                    // it even when a listener throws.
                    try {
                        deliver(notification);
                    } finally {
                        ThreadCenter.getInstance().unregisterThread();
                    }
                }
            }, "ClusterCommunication.dispatch");
            // Daemon, so a pending delivery does not keep the JVM from exiting.
            thread.setDaemon(true);
            thread.start();
        } else {
            // A synchronous dispatch runs the listeners on the caller's thread, and a listener's
            // exception reaches the caller.
            deliver(notification);
        }
    }

    /**
     * @return the server bean of this node, or null while it is not known
     */
    protected abstract ServerBean getServerBean();

    private void prepare(Notification notification) {
        // Counted for every send, also when isHandleLocal() is false, so the broadcast count can
        // exceed the handled count.
        broadcastedMessages.incrementAndGet();
        // Only a DefaultNotification is stamped, and an existing source server is kept. If
        // getServerBean() is null, the source stays null.
        if (notification instanceof DefaultNotification) {
            DefaultNotification defaultNotification = (DefaultNotification) notification;
            if (defaultNotification.getSourceServer() == null) {
                defaultNotification.setSourceServer(getServerBean());
            }
        }
    }

    /**
     * Hands the notification to the listeners of this node.
     *
     * @param notification the notification
     * @return the answers, without the ignore results
     */
    protected List<NotificationResult> deliver(Notification notification) {
        List<NotificationResult> results = new ArrayList<NotificationResult>();
        // Not handled locally: no count, no listener calls, and an empty list is returned.
        if (notification.isHandleLocal()) {
            handledMessages.incrementAndGet();
            // Every requirement listener runs, and may block, before the first message listener.
            for (RequirementListener requirementListener : requirementListeners) {
                requirementListener.waitForRequirement(notification);
            }
            // Iterates a snapshot, so a listener registered during delivery misses this
            // notification. An exception from one listener ends the loop, and the later listeners
            // are not called.
            for (MessageListener messageListener : messageListeners) {
                NotificationResult result = messageListener.handleNotification(notification);
                if (result != null && result != ClusterCommunicationConstants.IGNORE_NOTFICATIONRESULT) {
                    // An answer without a server bean is marked as coming from this node.
                    if (result.getServerBean() == null) {
                        result.setServerBean(getServerBean());
                    }
                    results.add(result);
                }
            }
        }
        return results;
    }

    public long getBroadcastedMessages() {
        return broadcastedMessages.get();
    }

    public long getHandledMessages() {
        return handledMessages.get();
    }

    public String[] getKeyValues() {
        return null;
    }

    /**
     * @return the name of the MBean, as the thread monitor reads it
     */
    public String getServiceName() {
        return "ClusterCommunicationHandlerWrapper";
    }
}
