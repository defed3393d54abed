package de.elvotec.idea.message;

import com.weldero.deliveryserver.clustercommunication.model.ServerBean;
import com.weldero.deliveryserver.clustercommunication.model.ServerIpObject;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.MemoryManager;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.DefaultWorker;
import de.elvotec.liveserver.worker.WorkerProcessContext;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends queued mails.
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class MessageTransferMaster extends DefaultWorker {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.MESSAGE_SERVICES);
    private static Logger message_servicesLogger = LoggerFactory.getLogger(LoggerConstants.MESSAGE_SERVICES);

    public static final String PROCESS_THREAD_NAME = "MessageTransferMaster";

    //Modified Map, used for storing all the started transfer services
    private final Map<String, MessageTransferService<TransferMessage>> transferServices =
            MemoryManager.register(PROCESS_THREAD_NAME, new HashMap<String, MessageTransferService<TransferMessage>>());
    private String messageServerAlias;
    private boolean isMessageServer;
    private ServerInfo serverInfo;

    @Override
    public Logger getLogger() {
        return message_servicesLogger;
    }

    @Override
    public long getSleepingTime() {
        // Queued messages are retried at this interval unless queueMessage wakes the worker
        // earlier.
        return 60000; //one minute
    }

    @Override
    public String getThreadName() {
        return PROCESS_THREAD_NAME;
    }

    @Override
    public void config(ServiceConfigContext context) {
        super.config(context);
        serverInfo = context.getService(ServerInfo.class);
        internConfig(context);
    }

    private void internConfig(final ServiceConfiguration context) {
        messageServerAlias = context.getProperty("reddot.cluster.host.messagetransfer", "");
    }

    @Override
    public void reconfig(ServiceConfiguration context) {
        super.reconfig(context);
        internConfig(context);
    }

    @Override
    public void start() {
        //configure message server
        final ServerBean serverBean = serverInfo.getServerBean();
        // An empty alias makes every node a message server; otherwise only the node whose server
        // key equals the alias sends mail.
        isMessageServer = messageServerAlias.isEmpty() || messageServerAlias.equals(serverBean.getKey());
        if (isMessageServer) {
            serverBean.getServerIpObject().setServerRole(ServerIpObject.ServerRole.MESSAGE);
        }
        super.start();
        // The smtp service is created at start, so it exists before the first process run and
        // before any message is queued.
        forceMessageTransferService("smtp");
    }

    @Override
    public void process(WorkerProcessContext context) {
        message_servicesLogger.info("MessageTransferMaster - process - isMessageServer {} (set configuration reddot.cluster.host.messagetransfer in cluster to determine message server)",
                new Object[]{isMessageServer});
        if (isMessageServer) {
            // A nonzero count means messages are still waiting for a retry, and that is reported
            // to the worker as processed.
            context.setProcessed(transferMessages() > 0);
        }
    }

    /**
     * Force the creation of a message transfer service to make it present for processing in the next run of master.
     *
     * @param <T>
     * @param serviceName SMS/SMTP
     * @return MessageTransferService without generic
     */
    @SuppressWarnings({"unchecked"})
    public <T extends MessageTransferService<? extends TransferMessage>> T forceMessageTransferService(
            String serviceName) {
        //Make first letter uppercase and rest lowercase
        serviceName = StringUtils.toUpperCase(serviceName.substring(0, 1)) + StringUtils.toLowerCase(serviceName.substring(1));
        MessageTransferService result;
        // Every read, create and insert on transferServices happens under this lock, so two
        // callers asking for the same name get one instance; the lock is reentrant, so the call
        // from transferMessages inside its own lock does not deadlock.
        synchronized (transferServices) { // synchronize later on accesses outside this block
            T service = ReflectionHelper.cast(transferServices.get(serviceName));
            if (service == null) { //Service is not yet listed. Create new one.
                // The class name is derived by convention: "Smtp" becomes
                // de.elvotec.idea.message.SmtpTransferService. A service type is added by placing a
                // class with that name and a no-argument constructor here.
                String className = MessageTransferService.class.getPackage().getName() + '.' + serviceName + "TransferService";
                try {
                    Class<T> clazz = ReflectionHelper.forName("MessageTransferMaster.forceMessageTransferService", className);
                    service = clazz.newInstance();
                    message_servicesLogger.debug("MessageTransferMaster: MessageTransferService '{}' created.",
                            new Object[]{serviceName});
                } catch (Exception e) {
                    logLogger.info("", e);
                    message_servicesLogger.error("MessageTransferMaster: MessageTransferService '{}' could not be created.",
                            new Object[]{serviceName});
                    // On any failure, null is returned and nothing is stored, so a later call
                    // tries to create the service again.
                    service = null;
                }
                if (service != null) {
                    transferServices.put(serviceName, ReflectionHelper.<MessageTransferService<TransferMessage>>cast(service));
                }
            }
            result = service;
        } //There is a service. Return it.
        return (T) result;
    }

    /**
     *
     * @return number of unsent messages
     */
    private int transferMessages() {
        message_servicesLogger.debug("MessageTransferMaster: Sending queued messages (if any).");
        int messagesInQueues = 0;
        Map<String, MessageTransferService<TransferMessage>> localServices = null;
        // The map is swapped out under the lock and the services are then processed outside it, so
        // sending does not block queueMessage callers that look up services.
        synchronized (transferServices) {
            //prevent ConcurrentModificationException
            localServices = new HashMap<String, MessageTransferService<TransferMessage>>(transferServices);
            transferServices.clear(); // prepare to rebuild list
            // rebuild list by first pass (may have to be removed)
            forceMessageTransferService("smtp"); // add process for removed services
        }
        for (final Map.Entry<String, MessageTransferService<TransferMessage>> entry : localServices.entrySet()) {
            final String serviceName = entry.getKey();
            final MessageTransferService<TransferMessage> service = entry.getValue();
            // process waiting messages
            final int numUnsent = service.sendQueuedMessages();
            messagesInQueues += numUnsent;
            // move back to service list
            if (numUnsent > 0) {
                // A service with unsent messages is put back, or its queues are merged into the
                // fresh instance of the same name. A service whose queues were fully sent is
                // dropped here.
                mergeTransferServicesWith(serviceName, service);
            }
        }
        return messagesInQueues;
    }

    private void mergeTransferServicesWith(String serviceName, MessageTransferService<TransferMessage> service) {
        // move back to service list
        synchronized (transferServices) {
            MessageTransferService<TransferMessage> otherService = transferServices.get(serviceName);
            if (otherService == null) {
                transferServices.put(serviceName, service); // service list once again contains this entry
            } else {
                otherService.mergeWith(service); // add processing messages to actual entry
            }
        }
    }

    @Override
    public String toString() {
        return super.toString() + " [MessageTransferMaster] ";
    }

    /**
     * This returns the live map, not a copy; callers must synchronize on it, as this class does.
     */
    public Map<String, MessageTransferService<TransferMessage>> getStartedTransferServices() {
        return transferServices;
    }

}
