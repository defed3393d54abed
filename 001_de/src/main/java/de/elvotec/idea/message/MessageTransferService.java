package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.db.access.controller.Chunk;
import de.elvotec.db.access.controller.PagingInformation;
import de.elvotec.idea.apiutil.common.connector.MessageConnectorData;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.liveserver.worker.WorkerService;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.MessagingException;

import org.apache.commons.lang.NotImplementedException;

/**
 * Language neutral mechanism to transfer messages to the users. This base class
 * keeps a queue for messages that will be sent later on.
 *
 */
@RevisionInfo(revision = "$Revision: 65647 $", name = "$Name: 16.0.0.687_201612052302 $")
public abstract class MessageTransferService<E extends TransferMessage> {

    private static final Logger logger = LoggerFactory.getLogger(LoggerConstants.MESSAGE_SERVICES);
    protected final MessageService messageService = Startup.getDiscoverSingleton().get(MessageService.class);
    protected final WorkerService workerService = Startup.getDiscoverSingleton().get(WorkerService.class);

    // Error codes for return values of API calls. Populated ranges:
    // 2XXX = Message-Transfer success codes, 5XXX = message error codes,
    // 6XXX = connector error codes, 7XXX = program error codes
    /**
     * The message was sent successfully.
     */
    public static final int OK = 2000;
    /**
     * The message could not be sent because there are no recipients.
     */
    public static final int NO_RECIPIENTS_FOUND = 3000;
    /**
     * The message could not be sent by our unknown error.
     */
    public static final int UNKNOWN_ERROR = 7000;
    /**
     * The connection to the message service could not be opened.
     */
    public static final int CONNECTION_NOT_OPENED = 4251;
    /**
     * The open connection to the message service could not be closed.
     */
    public static final int CONNECTION_NOT_CLOSED = 4252;
    /**
     * The operation failed because a connection open or close operation or a
     * sending of messages is running.
     */
    public static final int BUSY = 4500;
    /**
     * The operation failed because the parameter is set to false and sending of
     * messages is running.
     */
    public static final int STILL_SENDING = 4551;
    /**
     * The message could not have been sent because the From address or a Reply-To
     * address is invalid.
     */
    public static final int INVALID_ADDRESS = 5021;
    /**
     * The message could not have been sent because the From or a To address is
     * misformatted.
     */
    public static final int MISFORMATTED_ADDRESS = 5022;
    /**
     * The message could not have been sent because the From address is missing.
     */
    public static final int FROM_ADDRESS_MISSING = 5051;
    /**
     * The message could not have been sent because the recipient is missing.
     */
    public static final int RECIPIENT_MISSING = 5052;
    /**
     * A message could not have been sent because your login data is wrong.
     */
    public static final int AUTHENTICATION_FAILED = 5221;
    /**
     * The message has been rejected by the mail service.
     */
    public static final int MESSAGE_REJECTED = 5251;
    /**
     * A mail could not have been sent because the mail service provider doesn't
     * exist.
     */
    public static final int UNKNOWN_PROVIDER = 6021;
    /**
     * The queue contains a mail that cannot be sent with this message type,
     * message.
     */
    public static final int WRONG_CONNECTOR = 6051;
    public static final int WRONG_MESSAGE_TYPE = 6052;

    // end of public error codes

    /**
     * A transfer connection holds the information needed to come up with other
     * transfer services. <br/>
     * Transfer connections are re-usable and hold the state of an open
     * connection to the message service.
     */
    public static class TransferConnection {

        private int refCtr;
        private MessageConnectorData connector;

        TransferConnection(MessageConnectorData con) {
            this.connector = con;
            this.refCtr = 0;
        }

        public void addRef() {
            refCtr++;
        }

        public int release() {
            refCtr--;
            return refCtr;
        }

        public int getRefCtr() {
            return refCtr;
        }

        public MessageConnectorData getConnector() {
            return connector;
        }

    }
    protected String lastErrorMessage = null;
    /**
     * Both maps are keyed by MessageConnectorData, so lookups depend on its equals and hashCode.
     */
    private final Map<MessageConnectorData, TransferConnection> connections;
    private final Map<MessageConnectorData, Set<E>> connectorQueues = new HashMap<MessageConnectorData, Set<E>>();

    public MessageTransferService() {
        this.connections = new HashMap<MessageConnectorData, TransferConnection>();
    }

    /**
     * Sends the given message to the given connector. The connection must be
     * opened with @link{openConnection()}.
     *
     * @param con
     * @param msg
     * @return
     * @throws MessagingException
     */
    public abstract int sendMessage(MessageConnectorData con, E msg) throws MessagingException;

    /**
     * Opens a connection to a message service. If a connection already exists,
     * the reference counter of the existing connection is increased.
     *
     * @param con Values of the message connector to connect with
     * @return True if the connection was opened
     */
    public boolean openConnection(MessageConnectorData con) {
        // Counting and map changes share this lock, so concurrent open and close calls cannot lose
        // a reference or remove an entry still in use.
        synchronized (connections) {
            TransferConnection cnx = connections.get(con);
            if (cnx == null) {
                logInfo("Opening connection", null, con);
                cnx = new TransferConnection(con);
                connections.put(con, cnx);
            } else {
                logInfo("Using open connection", null, con);
            }
            cnx.addRef(); //Not null -> positive reference count
        }
        return true;
    }

    /**
     * Closes an opened message connection. This connection must have been
     * opened with @link{openConnection()}.
     *
     * @param con
     * @return
     */
    public boolean closeConnection(MessageConnectorData con) {
        //Make sure reference counting is synchronized
        synchronized (connections) {
            TransferConnection cnx = connections.get(con);
            // prevent nullpointer exception
            if (null == cnx) {
                return false;
            }
            // A close without a matching open returns false earlier, so the count never drops
            // below 0 through this path.
            if (cnx.release() == 0) { //Close completely
                logInfo("Closing connection", null, con);
                connections.remove(con);
            } else { //More references exist
                logInfo("Releasing open connection", null, con);
            }
            return true;
        }
    }

    /**
     * @param con
     * @return Connection open?
     */
    public boolean isConnectionOpen(final MessageConnectorData con) {
        synchronized (connections) {
            return connections.get(con) != null;
        }
    }

    /**
     * @return number of open connections
     */
    public int getNumOpenConnections() {
        // Unlike isConnectionOpen, this read is not synchronized.
        return connections != null ? connections.size() : 0;
    }

    /**
     * Note: The contract for this method ensures that messages get added to the
     * end of a queue and that sending messages later takes place in the same
     * order. In reality though, messages are added to different queues that are
     * processed at different times. The ordering of messages between queues is
     * therefore not guaranteed.
     *
     * @param newMsg
     * @param connector
     * @return Queued correctly?
     */
    public int queueMessage(E newMsg, MessageConnectorData connector) {
        // The same lock guards sendQueuedMessages, which swaps the queues out, so each message
        // lands either in the batch being sent or in the next one.
        synchronized (connectorQueues) {
            Set<E> queue = connectorQueues.get(connector);
            if (null == queue) {// create new queue for this connector
                //if TreeSet.compareTo behave inconsistent with equals (like TransferMail.compareTo does) there will be problems
                // -> replace by a LinkedHashSet if we change the implemented interface in TransferMail
                queue = new TreeSet<E>();
                connectorQueues.put(connector, queue);
            }
            queue.add(newMsg);
            //If it is a high priority message that has not failed yet, the worker master will be triggered.
            if (newMsg.getQueuePriority() == 1 && newMsg.getNumFailed() == 0) {
                workerService.awake(messageService.getMessageTransferMaster());
            }
        }
        return OK;
    }

    public void mergeWith(MessageTransferService<E> otherService) {
        synchronized (connectorQueues) {
            Map<MessageConnectorData, Set<E>> otherMsgQueues = otherService.getMessageQueues();
            if (otherMsgQueues != null) {
                for (Map.Entry<MessageConnectorData, Set<E>> entry : otherMsgQueues.entrySet()) {
                    MessageConnectorData otherConnector = entry.getKey();
                    Set<E> otherQueue = entry.getValue();
                    Set<E> thisQueue = connectorQueues.get(otherConnector);
                    if (thisQueue == null) {// add queue
                        // The other service's set object is adopted as is, not copied, so both
                        // services then hold the same set.
                        connectorQueues.put(otherConnector, otherQueue);
                    } else {// append queue
                        thisQueue.addAll(otherQueue);
                    }
                }
            }
        }
    }

    /**
     * Sends all messages from the queue. This method prepares the message list
     * for transfer to the appropriate connectors and then calls
     * @sendQueuedMessagesToConnector for each of these connectors. <br/>
     * Messages that could not be sent are requeued.
     *
     * @return
     */
    public int sendQueuedMessages() {
        //make a local copy of connectorQueues with the list of messages
        Map<MessageConnectorData, Set<E>> localQueues = null;
        // The queues are detached under the lock and sent outside it. Messages that fail are
        // requeued through queueMessage into the now-empty map and are retried on a later run.
        synchronized (connectorQueues) {
            localQueues = new HashMap<MessageConnectorData, Set<E>>(connectorQueues);
            connectorQueues.clear();
        }
        logInfo("Sending queued messages (" + getNumOpenConnections() + " open connections) ...", null, null);
        int numUnsent = 0;
        for (Map.Entry<MessageConnectorData, Set<E>> entry : localQueues.entrySet()) {
            MessageConnectorData con = entry.getKey();
            Set<E> list = entry.getValue();
            numUnsent += sendQueuedMessagesToConnector(con, list);
        }
        logInfo("Done (" + numUnsent + " unsent messages)", null, null);
        return numUnsent;
    }

    /**
     *
     * @param con
     * @param list
     * @return number of unsent messages
     */
    private int sendQueuedMessagesToConnector(MessageConnectorData con, Set<E> list) {
        // The count starts at the batch size and drops by one for each message sent with OK.
        // Failures count as unsent even when they hit the failure limit and are not requeued.
        // Example: 5 queued, 3 sent, 2 failed gives 3 sent and 2 unsent.
        int numUnsent = list.size();
        int errorCode;

        // This branch is unreachable here because openConnection always returns true, but an
        // override could return false.
        if (openConnection(con) == false) {
            logWarning(CONNECTION_NOT_OPENED, "Connection to connector is not open", null, con);
            return numUnsent;
        }
        for (E msg : list) {
            errorCode = OK;
            try {
                // send message
                errorCode = sendMessage(con, msg);
                if (errorCode == OK) {
                    logInfo("Message sent successfully.", msg, con);
                    numUnsent--;
                }
            } catch (MessagingException ex) {
                lastErrorMessage = ex.toString();
                // A thrown MessagingException is handled like a non-OK code, so it counts toward
                // the failure limit and its text is stored for getLastErrorMessage.
                errorCode = UNKNOWN_ERROR;
            }
            if (errorCode != OK) {
                // With a maximum of 3, attempts 1 and 2 are requeued and the third failure drops
                // the message. Requeuing inside this loop is fine because list is the detached
                // copy, not connectorQueues.
                if (msg.incNumFailed() < con.getMaximumNumberOfFailures()) { //Add to queue again
                    queueMessage(msg, con);
                } else {
                    logError(MESSAGE_REJECTED, "Message has reached maximum number of send failures.", msg, con);
                }
            }
        }
        // Each batch opens and closes once, so the reference count is back where it started unless
        // another caller still holds the connection.
        if (closeConnection(con) == false) {
            logError(CONNECTION_NOT_CLOSED, "Could not close the open message service connection.", null, con);
        }
        return numUnsent;
    }

    /**
     * @return copy of connectorQueues
     */
    public Map<MessageConnectorData, Set<E>> getMessageQueues() {
        synchronized (connectorQueues) {
            // The map is copied, but the sets inside it are the live queues and are shared with
            // the caller.
            return new HashMap<MessageConnectorData, Set<E>>(connectorQueues);
        }
    }

    /**
     * Gets a chunk of messages.
     *
     * @param session Session context
     * @param connectorName Connector name
     * @param pagingInfo Paging information
     * @param fieldIds Ids of fields to read from database
     * @return Chunk of TransferMessage
     */
    public Chunk<E> getMessageChunk(Session session, String connectorName, PagingInformation pagingInfo,
            Number... fieldIds) {
        throw new NotImplementedException("Paging operation for the message type is not implemented.");
    }

    protected int logWarning(int code, String text, E msg, MessageConnectorData con) {
        // Warnings are written at info level, and only if the connector has error logging enabled.
        // A null connector always logs.
        if (logger.isInfoEnabled() && (con == null || con.logErrors())) {
            String msgStr = msg != null ? " message=" + msg.toString() : null;
            String conStr = con != null ? " connector=" + con.toString() : null;

            text = text + " error " + code;
            if (msgStr != null) {
                text = text + ", " + msgStr;
            }
            if (conStr != null) {
                text = text + ", " + conStr;
            }
            text = "Message-Transfer: " + text;
            if (logger.isInfoEnabled() && (con == null || con.logErrors())) {
                logger.info("{}", new Object[]{text});
            }
        }
        return code;
    }

    protected int logError(int code, String text, E msg, MessageConnectorData con) {
        String msgStr = msg != null ? " message=" + msg.toString() : null;
        String conStr = con != null ? " connector=" + con.toString() : null;

        text = text + " error " + code;
        if (msgStr != null) {
            text = text + ", " + msgStr;
        }
        if (conStr != null) {
            text = text + ", " + conStr;
        }
        text = "Message-Transfer: " + text;
        // Errors ignore the logger level check but respect the connector's logErrors flag.
        if (con == null || con.logErrors()) {
            logger.error("{}", new Object[]{text});
        }
        return code;
    }

    protected void logException(Exception ex) {
        // Exceptions are written at info level, but only when trace is enabled.
        if (logger.isTraceEnabled()) {
            logger.info("MessageTransfer", ex);
        }
    }

    protected void logExceptionError(Exception ex) {
        if (logger.isWarnEnabled()) {
            logger.error("MessageTransfer", ex);
        }
    }

    /**
     * Traffic messages need both debug level and the connector's logTraffic flag; a null connector
     * counts as enabled.
     */
    protected void logInfo(String text, E msg, MessageConnectorData con) {
        if (logger.isDebugEnabled() && (con == null || con.logTraffic())) {
            String msgStr = msg != null ? " message=" + msg.toString() : null;
            String conStr = con != null ? " connector=" + con.toString() : null;
            if (msgStr != null) {
                text = text + " " + msgStr;
            }
            if (conStr != null) {
                text = text + ", " + conStr;
            }
            text = getClass().getName() + ": " + text;
            if (logger.isDebugEnabled() && (con == null || con.logTraffic())) {
                logger.debug("{}", new Object[]{text});
            }
        }
    }

    public String getLastErrorMessage() {
        return lastErrorMessage;
    }

    public abstract int getDefaultSortBy();

}
