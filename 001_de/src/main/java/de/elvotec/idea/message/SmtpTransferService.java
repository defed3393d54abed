/*
 * Stores outgoing SMTP messages in a database queue and later sends them with JavaMail.
 * queueMessage turns an SmtpMessage into an Email row with its recipients and attachments, inserts
 * it, and wakes the worker. sendQueuedMessages reads stored rows and fetches each connector's
 * settings through an iolet request. It rebuilds each row as an SmtpMessage through
 * convertFromEmailToTransferMessage and hands it to sendMessage, which connects a transport built
 * by getSession. Failures go through logWarning/logError, which also add a
 * ConnectorServiceException to the result of the API message. emailController and
 * sessionPoolHelper are shared by every method, and lastErrorMessage, workerService and
 * messageService come from the base class.
 */
package de.elvotec.idea.message;

import com.weldero.deliveryserver.configuration.api.RegistryService;
import com.weldero.deliveryserver.dshelper.api.DSHelperProvider;

import de.elvotec.api.app.io.IoletRequest;
import de.elvotec.api.app.io.IoletResponse;
import de.elvotec.api.common.connector.ConnectorServiceException;
import de.elvotec.api.common.connector.SmtpMessageResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionMarker;
import de.elvotec.db.access.controller.Chunk;
import de.elvotec.db.access.controller.ControllerFactory;
import de.elvotec.db.access.controller.PagingInformation;
import de.elvotec.db.access.controller.email.AttachmentType;
import de.elvotec.db.access.controller.email.EmailController;
import de.elvotec.db.access.manager.email.EmailIdentity;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.DBIdent;
import de.elvotec.dbaccess.helper.Database;
import de.elvotec.dbaccess.helper.DatabaseServiceImpl;
import de.elvotec.dbaccess.helper.Query;
import de.elvotec.dbaccess.helper.QueryImpl;
import de.elvotec.dbaccess.helper.query.Filter;
import de.elvotec.dbaccess.helper.query.QueryResult;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.email.Email;
import de.elvotec.dbaccess.idea.bb.email.EmailAttachment;
import de.elvotec.dbaccess.idea.bb.email.Recipient;
import de.elvotec.dbaccess.xmaps.content.StandardContent;
import de.elvotec.idea.apiutil.common.connector.SmtpConnectorData;
import de.elvotec.idea.apiutil.common.connector.SmtpConnectorService;
import de.elvotec.idea.apiutil.common.connector.SmtpMessageDelegate;
import de.elvotec.idea.apiutil.common.connector.SmtpMessageResultImpl;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.client.IoletCache;
import de.elvotec.idea.bb.client.WebletSessionPoolType;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.iolet.support.IoletRequestImpl;
import de.elvotec.idea.bb.iolet.support.IoletSession;
import de.elvotec.idea.bb.user.UserQuery;
import de.elvotec.idea.locale.LocaleHelper;
import de.elvotec.idea.timing.ResponseTimeTransaction;
import de.elvotec.idea.timing.ResponseTimer;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.idea.util.DOMHelper;
import de.elvotec.idea.util.EncodingHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.MaintenanceSessionPoolHelper;
import de.elvotec.xmaps.dynament.Attachment;
import de.elvotec.xmaps.dynament.AttachmentHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;
import javax.mail.NoSuchProviderException;
import javax.mail.SendFailedException;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.collections.set.ListOrderedSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * SMTP specialisation of MessageTransferService for SmtpMessage; besides its own overrides it
 * relies on the inherited lastErrorMessage, workerService, messageService, openConnection,
 * isConnectionOpen and the base logWarning/logError overloads.
 */
@ReflectionMarker(caller = "MessageTransferMaster.forceMessageTransferService")
@RevisionInfo(revision = "$Revision: 65568 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpTransferService extends MessageTransferService<SmtpMessage>
{

    /**
     * One logger for all instances, under the MESSAGE_SERVICES category; sendMessage and
     * sendQueuedMessages log their progress here at debug level.
     */
    private static final Logger message_servicesLogger = LoggerFactory
            .getLogger(LoggerConstants.MESSAGE_SERVICES);

    /**
     * Every read, count, insert, update and delete of queued emails goes through this controller;
     * it is set once in the constructor.
     */
    private final EmailController		emailController;
    /**
     * Obtained when the instance is created; it lends the IoletSessions used to look up connector
     * data and to fetch content attachments.
     */
    private final MaintenanceSessionPoolHelper sessionPoolHelper = DSHelperProvider.get(MaintenanceSessionPoolHelper.class);

    public SmtpTransferService() {
        emailController = ControllerFactory.getEmailController();
    }

    /**
     * Adds the error to the API message when there is one, then returns whatever the base
     * logWarning returns. sendMessage passes that value straight back to its caller.
     */
    protected int logWarning(final SmtpMessageDelegate apiMessage, final int code,
            final String text, final SmtpMessage msg,
            final de.elvotec.idea.apiutil.common.connector.MessageConnectorData con) {
        if (apiMessage != null) {
            this.addApiMessageError(apiMessage, code, text);
        }
        return super.logWarning(code, text, msg, con);
    }

    /**
     * Same pattern as logWarning at error level. sendQueuedMessages counts any return value other
     * than 2000 as a failed send.
     */
    protected int logError(final SmtpMessageDelegate apiMessage, final int code,
            final String text, final SmtpMessage msg,
            final de.elvotec.idea.apiutil.common.connector.MessageConnectorData con) {
        if (apiMessage != null) {
            this.addApiMessageError(apiMessage, code, text);
        }
        return super.logError(code, text, msg, con);
    }

    /**
     * Maps the internal code through SmtpConnectorService.translateErrorCode and wraps it with the
     * fixed value 2 in a ConnectorServiceException bound to the API message's session. It creates
     * the result object only on first use, so several errors for the same message pile up on one
     * SmtpMessageResult. The cast requires that any result already set is an SmtpMessageResult.
     */
    protected void addApiMessageError(final SmtpMessageDelegate apiMessage, final int internalCode,
            final String text) {
        final int code = SmtpConnectorService.translateErrorCode(internalCode);
        final CoaSession session = apiMessage.getSession();
        final ConnectorServiceException ex = new ConnectorServiceException(session,
                code,
                2, text);
        SmtpMessageResult res = (SmtpMessageResult) apiMessage.getResult();
        if (res == null) {
            res = new SmtpMessageResultImpl();
            apiMessage.setResult(res);
        }
        res.addError(ex);
    }

    /**
     * Returns one page of a connector's queued emails as SmtpMessages, filling only the fields
     * chosen by fieldIds; see the id mapping in convertFromEmailToTransferMessage.
     */
    @Override
    public Chunk<SmtpMessage> getMessageChunk(final Session session,
            final String connectorName, final PagingInformation pagingInfo,
            final Number... fieldIds) {
        // A scroll request needs the connector's total message count to compute the target page.
        // pagingInfo is changed in place, so the caller sees the new current page and the listing
        // below reads that page.
        if (pagingInfo.getScroll() != null) {
            final int numAllMessages = emailController.count(connectorName);
            final int newCurrentPage = pagingInfo.getScroll().getNewCurrentPage(
                    pagingInfo.getCurrentPage(), numAllMessages,
                    pagingInfo.getPageSize());
            pagingInfo.setCurrentPage(newCurrentPage);
        }
        final Chunk<Email> emails = emailController.listEmailsByConnector(connectorName,
                pagingInfo);

        final List<SmtpMessage> messages = new ArrayList<>();
        SmtpMessage message;
        for (final Email email : emails.getChunk()) {
            message = this.convertFromEmailToTransferMessage(email, fieldIds);
            messages.add(message);
        }
        // The first and last flags come from the database chunk, so the caller's paging bounds
        // match the stored queue and not the converted list.
        final Chunk<SmtpMessage> chunk = new Chunk<>(messages, emails.isFirstChunk(),
                emails.isLastChunk());

        return chunk;
    }

    /**
     * Maps each configured SMTP connector to the set of its queued messages. Connector aliases are
     * the names of the child attributes under the registry key read below.
     */
    @Override
    public Map<de.elvotec.idea.apiutil.common.connector.MessageConnectorData, Set<SmtpMessage>> getMessageQueues() {
        Map<de.elvotec.idea.apiutil.common.connector.MessageConnectorData, Set<SmtpMessage>> queues = new HashMap<de.elvotec.idea.apiutil.common.connector.MessageConnectorData, Set<SmtpMessage>>();
        // A HashSet drops duplicate child names, so each alias is queried and put into the map
        // once.
        Set<String> configs = new HashSet<String>();
        try {
            final RegistryService registryService = Startup.getDiscoverSingleton().get(
                    RegistryService.class);
            Attribute connectorConfigsAttr = registryService
                    .getAttribute("reddot.idea.msg.smtp");
            Iterator<Attribute> configsIter = connectorConfigsAttr.childsIterator();
            while (configsIter.hasNext()) {
                Attribute attr = configsIter.next();
                configs.add(attr.getName());
            }

            for (String configName : configs) {

                // Same connector lookup request that sendQueuedMessages sends, keyed by the alias
                // parameter.
                IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.CONNECTORDATA, "GetConnectorData", 1);
                req.setParameter("alias", configName);
                IoletResponse response = null;

                // The borrowed session goes back to the pool in the finally block even if
                // handleRequest throws.
                IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
                try {
                    response = session.handleRequest(req);
                } finally {
                    sessionPoolHelper.returnIoletSession(session);
                }
                de.elvotec.idea.apiutil.common.connector.MessageConnectorData con = (de.elvotec.idea.apiutil.common.connector.MessageConnectorData) response.getValue();

                // A fresh PagingInformation is passed, so each set holds only what the default
                // paging of the controller returns.
                Chunk<Email> emails = emailController.listEmailsByConnector(configName, new PagingInformation());
                // ListOrderedSet keeps the order of the database chunk while still satisfying the
                // Set type of the map value.
                ListOrderedSet set = new ListOrderedSet();
                for (Email email : emails.getChunk()) {
                    SmtpMessage msg = convertFromEmailToTransferMessage(email);
                    set.add(msg);
                }
                queues.put(con, set);
            }
        }
        catch (Exception e) {
            // Any failure ends the whole loop, for example a missing registry attribute or a
            // response value that is not connector data. Queues already gathered are still
            // returned, and later connectors are left out.
            message_servicesLogger.error("Could not retrieve emails from the database.",
                    e);
        }

        return queues;
    }

    /**
     * Sends one message right away. It adds a charset, checks the connection, builds a session and
     * transport, creates the MIME message, connects if needed and sends. Each failed step closes
     * the transport where one exists, stores lastErrorMessage and returns the code from logError;
     * success returns 2000.
     */
    @Override
    public int sendMessage(
            final de.elvotec.idea.apiutil.common.connector.MessageConnectorData con,
            final SmtpMessage newMsg) throws MessagingException {
        message_servicesLogger.info("SmtpTransferService - sendMessage");

        final SmtpConnectorData smtpCon = (SmtpConnectorData) con;

        final SmtpMessage message = newMsg;

        // add necessary charset to mime type
        if ((message.getMimeType() != null)
                && (message.getMimeType().indexOf("charset=") == -1)) {
            // Example: a mime type of "text/html" becomes "text/html; charset=" plus the default
            // encoding. The message object itself is changed, so a later send of the same object
            // skips this step.
            message.setMimeType(
                    message.getMimeType() + "; charset=" + EncodingHelper.getDefaultEncoding());
        }

        // mark the API message as being sent
        final SmtpMessageDelegate apiMessage = message.getApiMessage();
        if (apiMessage != null) {
            apiMessage.setState(3);
        }

        // check connection
        if (!this.isConnectionOpen(con)) {
            // This early return happens before the timing transaction starts, and it passes no
            // SmtpMessage to the base logger.
            return this.logWarning(apiMessage,
                    4251,
                    "SMTP: connection not open", null, smtpCon);
        }

        // The finally block at the end closes this transaction, so every return after this point
        // still ends it.
        final ResponseTimeTransaction rtt = ResponseTimer.beginTransaction(new Object[] {
                "SmtpTransferService.sendMessage", "name=" + con.getAlias() });

        // open transport
        Transport transport;
        javax.mail.Session session;
        try {
            try {
                // A new JavaMail Session is built for every send from the connector settings and
                // the message's from address.
                session = this.getSession(smtpCon, message);
                transport = session.getTransport("smtp");
            }
            catch (MessagingException ex) {
                this.logExceptionError(ex);
                this.lastErrorMessage = ex.toString();
                // Only NoSuchProviderException gets its own code. Any other MessagingException
                // here maps to 7000 and passes null instead of the message.
                if (ex instanceof NoSuchProviderException) {
                    return this.logError(apiMessage,
                            6021,
                            "SMTP-Transport: '" + ex.getMessage() + "'", message,
                            smtpCon);
                }
                return this.logError(apiMessage, 7000,
                        "SMTP-Transport: '" + ex.getMessage() + "'", null, smtpCon);
            }

            // create message
            MimeMessage msg = null;
            try {
                msg = message.createMimeMessage(session);
            }
            catch (MessagingException ex) {
                // The transport is not connected yet, but it is closed before returning so each
                // failure path releases it the same way.
                transport.close();
                this.logExceptionError(ex);
                this.lastErrorMessage = ex.toString();
                if (ex instanceof AddressException) {
                    return this.logError(apiMessage,
                            5022,
                            "SMTP-Message: '" + ex.getMessage() + "'", message, smtpCon);
                }
                return this.logError(apiMessage, 7000,
                        "SMTP-Message: '" + ex.getMessage() + "'", message, smtpCon);
            }

            try {
                message_servicesLogger.debug("SmtpTransferService - connect transport");
                // connect() without arguments takes host and port from the session properties set
                // in getSession. The authenticated branch passes host, port, user and password
                // explicitly, and it is chosen by hasAuthentication, not by the username test in
                // getSession.
                if (!transport.isConnected()) {
                    if ((smtpCon.hasAuthentication()) == true) {
                        // decrypt password only if needed
                        final String pwd = smtpCon.getPassword().getDecryptedPassword();
                        transport.connect(smtpCon.getHostname(), smtpCon.getPort(),
                                smtpCon.getUsername(), pwd);
                    }
                    else {
                        transport.connect();
                    }
                }
            }
            catch (MessagingException ex) {
                transport.close();
                this.logExceptionError(ex);
                this.lastErrorMessage = ex.toString();
                if (ex instanceof AuthenticationFailedException) {
                    return this.logError(apiMessage,
                            5221,
                            "SMTP-Authentication: '" + ex.getMessage() + "'", message,
                            smtpCon);
                }
                return this.logError(apiMessage, 7000,
                        "SMTP-Authentication: '" + ex.getMessage() + "'", message,
                        smtpCon);
            }

            try {
                // saveChanges brings the MIME headers up to date before sending. The envelope
                // recipients are read back from the message, so they are exactly its To, Cc and
                // Bcc addresses.
                msg.saveChanges();
                message_servicesLogger.debug("SmtpTransferService - transport - sendMessages");
                transport.sendMessage(msg, msg.getAllRecipients());
            }
            catch (MessagingException ex) {
                transport.close();
                // Unlike the other failure branches, this one logs the full exception with the
                // class logger at error level instead of calling logExceptionError.
                message_servicesLogger.error("MessageTransfer", ex);
                this.lastErrorMessage = ex.toString();
                if (ex instanceof SendFailedException) {
                    return this.logError(apiMessage,
                            5021,
                            "SMTP-Sending: '" + ex.getMessage() + "'", message, smtpCon);
                }
                return this.logError(apiMessage, 7000,
                        "SMTP-Sending: '" + ex.getMessage() + "'", message, smtpCon);
            }
            // A failure to close after a successful send is only logged; the method still reports
            // success.
            try {
                transport.close();
            }
            catch (MessagingException ex) {
                this.logExceptionError(ex);
            }
        }
        finally {
            ResponseTimer.endTransaction(rtt);
        }

        // 2000 is the value sendQueuedMessages checks before it deletes a queued email as sent.
        return 2000;
    }

    /**
     * Returns a session property set tuned to this transfer service and the
     * given arguments.
     *
     *
     * @param con
     *            The preconfigured server settings. Might be
     *            <code>null</code>.
     * @param msg
     *            Provides informations for the tuning of the session. Might be
     *            <code>null</code>.
     * @return The session object ready for connecting with the provided server
     * and authenticating with the specified credentials.
     * @throws MessagingException
     */
    public javax.mail.Session getSession(final SmtpConnectorData con,
            final SmtpMessage msg) throws MessagingException {
        // Builds new Properties on each call, and Session.getInstance returns a new session for
        // them, so settings of one connector never carry over into another connector's sends.
        final Properties props = new Properties();

        if (msg != null) {
            final String fromAddr = msg.getFrom();
            if (fromAddr != null) {
                // JavaMail uses mail.from as the default envelope sender when no more specific
                // property is set.
                props.put("mail.from", msg.getFrom());
            }
        }
        props.put("mail.store.protocol", "smtp");
        props.put("mail.transport.protocol", "smtp");

        if (con != null) {
            // global settings
            props.put("mail.smtp.sendpartial", con.sendPartly() ? "true" : "false");

            // store settings in session
            props.put("mail.smtp.host", con.getHostname());
            props.put("mail.imap.host", con.getHostname());

            props.put("mail.smtp.port", String.valueOf(con.getPort()));
            props.put("mail.imap.port", String.valueOf(con.getPort()));

            // The connector timeout is in seconds and JavaMail expects milliseconds; for example,
            // a timeout of 30 becomes "30000" for both the read and the connection timeout.
            props.put("mail.smtp.timeout", String.valueOf(con.getTimeout() * 1000));
            props.put("mail.imap.timeout", String.valueOf(con.getTimeout() * 1000));

            props.put("mail.smtp.connectiontimeout", String.valueOf(con.getTimeout() * 1000));
            props.put("mail.imap.connectiontimeout", String.valueOf(con.getTimeout() * 1000));

            // SMTP AUTH is turned on only for a non-empty username; a null or empty username
            // leaves it off.
            if ((con.getUsername() != null) && (con.getUsername().length() > 0)) {
                props.put("mail.smtp.auth", "true");
            }

            // For additional Internet security, some SMTP servers use SSL/TLS
            if ("SSL/TSL".equals(con.getSmtpConnection())) {
                // The SSL mode wraps the socket with SSLSocketFactory on the configured port, so
                // the connection is encrypted from the start.
                props.put("mail.transport.protocol", "smtps");
                props.put("mail.smtp.socketFactory.port", String.valueOf(con.getPort()));
                props.put("mail.smtp.port", String.valueOf(con.getPort()));
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            }
            else {
                // STARTTLS is checked only when the SSL mode did not match; any other setting
                // leaves the connection unencrypted.
                if ("STARTTSL".equals(con.getSmtpConnection())) {
                    props.put("mail.smtp.starttls.enable", "true");
                }
            }
        }
        // No Authenticator is given; credentials are supplied by the explicit connect call in
        // sendMessage.
        final javax.mail.Session session = javax.mail.Session.getInstance(props,
                null);
        return session;
    }

    /**
     * Convenience method to add an address list to a subtype of
     * <code>Address</code>.
     *
     * @param type
     *            The destination field of the recipients.
     * @param msg
     *            The message to add the recipients to.
     * @param list
     *            The list of valid email addresses separated by ",".
     * @throws MessagingException
     *             To indicate a syntactical or other faulty transfer read
     *             segment.
     */
    protected void addRecipients(final javax.mail.Message.RecipientType type, final MimeMessage msg,
            final List<String> list) throws MessagingException {
        // A null list or a null message makes the call do nothing. Each list entry may hold
        // several comma-separated addresses; an entry with two addresses adds two recipients of
        // the given type.
        if (list == null) {
            return;
        }
        if (msg == null) {
            return;
        }
        for (String addressList : list) {
            InternetAddress[] recipientList = InternetAddress
                    .parse(addressList, false);
            if (recipientList != null) {
                msg.addRecipients(type, recipientList);
            }
        }
    }

    /**
     * Persists the message instead of sending it and returns 2000 after inserting and waking the
     * worker, or 3000 when no recipient remains. A failure while reading a named attachment throws
     * before anything is inserted.
     */
    @Override
    public int queueMessage(final SmtpMessage newMsg,
            final de.elvotec.idea.apiutil.common.connector.MessageConnectorData connector) {
        // insert message in database
        final String from = BasicStringTool.isEmptyString(newMsg.getFrom()) ? ((SmtpConnectorData) connector).getDefaultFromAddress() : newMsg.getFrom();
        final String subject = newMsg.getSubject();
        final String body = newMsg.getBodyText();

        final Email email = BAO.Email().newEmail(from, subject, body);

        email.setBodyType(newMsg.getMimeType());

        if (newMsg.getReply_To() != null) {
            Recipient recipient = BAO.Recipient().newRecipient(newMsg.getReply_To());
            email.setReplyTo(recipient);
        }
        message_servicesLogger.info("queueMessage from '{}' subject '{}'", new Object[] {from, subject});

        // add recipients to message
        if (newMsg.getRecipientQueries() != null) {
            // add query recipients
            message_servicesLogger.debug("queueMessage add recipients from query");
            // Query recipients are stored as queries, not as expanded addresses. Each query runs
            // here only to skip queries that match no user, and it runs again when the email is
            // converted for sending.
            final Map<javax.mail.Message.RecipientType, List<UserQueryMapperImpl>> recipients = newMsg.getRecipientQueries();
            for (Map.Entry<javax.mail.Message.RecipientType, List<UserQueryMapperImpl>> recipientEntry : recipients.entrySet()) {
                for (UserQueryMapperImpl query : recipientEntry.getValue()) {
                    final List<String> addresses = this.getQueryRecipientsAddresses(query);
                    if (addresses.isEmpty() == false) {
                        final Recipient recipient = BAO.Recipient().newRecipient(query);
                        // The type is stored as the RecipientType string, and the converter later
                        // passes that string back to addRecipient.
                        recipient.setType(recipientEntry.getKey().toString());
                        email.recipientsAdd(recipient);
                    }
                }
            }
        } else {
            message_servicesLogger.debug("queueMessage add recipients list");
            // Plain lists are looked up by the RecipientType strings; a null list for a type is
            // skipped in the loop below.
            final List<String> recipientsTo = newMsg.getRecipientList(javax.mail.Message.RecipientType.TO.toString());
            final List<String> recipientsCC = newMsg.getRecipientList(javax.mail.Message.RecipientType.CC.toString());
            final List<String> recipientsBCC = newMsg.getRecipientList(javax.mail.Message.RecipientType.BCC.toString());
            final Map<javax.mail.Message.RecipientType, List<String>> recipients = new HashMap<javax.mail.Message.RecipientType, List<String>>();
            recipients.put(javax.mail.Message.RecipientType.TO, recipientsTo);
            recipients.put(javax.mail.Message.RecipientType.CC, recipientsCC);
            recipients.put(javax.mail.Message.RecipientType.BCC, recipientsBCC);
            for (Map.Entry<javax.mail.Message.RecipientType, List<String>> recipientEntry : recipients.entrySet()) {
                if (recipientEntry.getValue() != null) {
                    for (String recipientAddress : recipientEntry.getValue()) {
                        message_servicesLogger.debug("queueMessage add recipient '{}'", recipientAddress);
                        final Recipient recipient = BAO.Recipient().newRecipient(recipientAddress);
                        recipient.setType(recipientEntry.getKey().toString());
                        email.recipientsAdd(recipient);
                    }
                }
            }
        }
        // check if message has recipients
        if (email.recipientsIsEmpty()) {
            message_servicesLogger.info("queueMessage no recipients - message will not be sent");
            // Returns before attachments are processed and before anything is written, so an email
            // without recipients is never stored.
            return 3000;
        }

        // add attachments to message
        message_servicesLogger.debug("queueMessage - prepare attachments");
        // Only handlers whose data source is an Attachment are stored; any other DataHandler is
        // dropped without a log entry.
        for (final DataHandler handler : newMsg.getAttachments()) {
            if (handler.getDataSource() instanceof Attachment) {
                final Attachment att = (Attachment) handler.getDataSource();

                final EmailAttachment newAttachment = BAO.EmailAttachment().newEmailAttachment(att.getName());

                newAttachment.setMimeType(att.getContentType());
                newAttachment.setProject(att.getProject());
                newAttachment.setEncoding(att.getEncoding());
                newAttachment.setContentId(att.getContentId());
                newAttachment.setLocale(att.getLocaleString());
                newAttachment.setRef(att.getReference());

                // The numeric type decides how content is kept. Embedded content goes in as stored
                // content and named content as a stream with its size. Any other type stores only
                // the metadata set above, which is enough for the converter to fetch a content
                // attachment again.
                final int type = AttachmentType.getTypeInt(att.getType());
                newAttachment.setType(type);
                if (AttachmentType.EMBEDDED.getTypeInt().equals(type)) {
                    BAO.EmailAttachment().setEmbeddedContent(newAttachment, att.getEmbeddedContent());
                } else if (AttachmentType.NAMED.getTypeInt().equals(type)) {
                    final java.io.InputStream namedContent;
                    try {
                        namedContent = att.getInputStream();
                    } catch (final Exception e) { // the data source interface declares IOException
                        // An unreadable named attachment aborts the whole queueMessage call;
                        // insertEmail has not run yet, so no partial row is written.
                        throw new IllegalStateException("attachment '" + att.getName() + "' can not be read", e);
                    }
                    // The size is narrowed to int with Long.intValue.
                    BAO.EmailAttachment().setNamedContent(newAttachment, namedContent, Long.valueOf(att.size()).intValue());
                }
                email.attachmentsAdd(newAttachment);
                message_servicesLogger.debug("queueMessage - add attachment '{}'", att.getName());

            }
        }

        // set reply to address
        if (newMsg.getReply_To() != null) {
            Recipient replyTo = BAO.Recipient().newRecipient(newMsg.getReply_To());
            email.setReplyTo(replyTo);
        }
        // sendQueuedMessages compares this timestamp with the start of its run, so a message
        // queued while a run is in progress waits for the next run.
        email.setCreationTime(System.currentTimeMillis());

        email.setConnectorAlias(connector.getAlias());
        message_servicesLogger.debug("queueMessage - persist message in database");
        emailController.insertEmail(email);
        message_servicesLogger.debug("queueMessage - worker awake");
        // The worker is woken only after the insert, so the run it triggers can already read the
        // new row.
        this.workerService.awake(this.messageService.getMessageTransferMaster());

        return 2000;
    }

    /**
     * Works through the stored queue and returns the number of emails not sent in this run. A send
     * result of 2000 deletes the row. Other failures raise the row's failure count and give it a
     * new creation time, or delete it once the count passes the connector's maximum.
     */
    @Override
    public int sendQueuedMessages() {
        message_servicesLogger.info("SmtpTransferService - sendQueuedMessages");

        // Snapshot of the start time: the loop stops at the first email read whose creation time
        // is not earlier than this, which covers rows given a new creation time in this run.
        final long curTime = System.currentTimeMillis();
        Email email = null;
        EmailIdentity identity = null;
        SmtpMessage msg;
        boolean success;
        // Caches connector data per alias for this run only, so each alias costs at most one
        // successful iolet lookup; it is cleared before returning.
        final Map<String, de.elvotec.idea.apiutil.common.connector.MessageConnectorData> readDatas = new HashMap<String, de.elvotec.idea.apiutil.common.connector.MessageConnectorData>();
        de.elvotec.idea.apiutil.common.connector.MessageConnectorData con;
        int result;
        int unsent = 0;
        try {
            email = emailController.readFirstEmail();
            unsent = 0;
            while ((email != null) && (email.getCreationTime() < curTime)) {
                identity = new EmailIdentity(email.getDatabaseId());
                message_servicesLogger.debug("SmtpTransferService - send email - subject '{}'", email.getSubject());

                final String connectorAlias = email.getConnectorAlias();
                con = readDatas.get(connectorAlias);
                if (con == null) {
                    // Get the original connector configuration
                    try {
                        IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.CONNECTORDATA, "GetConnectorData", 1);
                        req.setParameter("alias", connectorAlias);
                        IoletResponse response = null;
                        IoletSession session = sessionPoolHelper.getIoletSession(WebletSessionPoolType.IDEA);
                        try {
                            response = session.handleRequest(req);
                        } finally {
                            sessionPoolHelper.returnIoletSession(session);
                        }
                        con = (de.elvotec.idea.apiutil.common.connector.MessageConnectorData) response.getValue();
                        readDatas.put(connectorAlias, con);
                    } catch (Exception e) {
                        // A failed lookup leaves con null and is not cached, so the next email
                        // with the same alias tries the lookup again.
                        message_servicesLogger.error("Could not read message connector {} configuration", e, connectorAlias);
                    }

                }
                if (con == null) {
                    // no connector data => check next mail
                    message_servicesLogger.error("SmtpTransferService - no connector data - get next mail to send");
				  	// The creation time is pushed past curTime, so the mail is retried in a
				  	// later run and the next read yields a different mail.
				  	email.setCreationTime(System.currentTimeMillis());
				  	emailController.updateEmail(email);
				  	unsent++;
				  	email = emailController.readFirstEmail();
                    continue;

                }

                msg = this.convertFromEmailToTransferMessage(email);

                success = false;
                // send email
                try {
                    message_servicesLogger.debug("SmtpTransferService - open connection and send mail");
                    // If openConnection returns false, no send is tried and the email goes down
                    // the failure path below.
                    if (this.openConnection(con)) {
                        result = this.sendMessage(con, msg);
                        if (result == 2000) {
                            message_servicesLogger.debug("SmtpTransferService - result '{}' OK {}",
									result, result == 2000);
                            // Only result 2000 deletes the row; any other code from sendMessage
                            // leaves success false.
                            emailController.deleteEmail(identity);
                            success = true;
                        }
                    }
                }
                catch (MessagingException e) {
                    // A MessagingException from sendMessage is logged and counted as an ordinary
                    // failed attempt.
                    message_servicesLogger.critical("SmtpTransferService.sendQueuedMessages:", e);
                }

                // email was not sent correctly => increase retry count
                if (success == false) {
                    message_servicesLogger.debug("SmtpTransferService - there were errors sending emails - update retry counter and delete mail if max retries reached");
                    // Example with a maximum of 3: failure counts 0 to 3 are each increased and
                    // retried, and the email is deleted when it fails again with a count of 4.
                    // That gives five attempts in all.
                    if (email.getNumFailed() > con.getMaximumNumberOfFailures()) {
                        // reached maximum tries - delete mail
                        emailController.deleteEmail(identity);
                    }
                    else {
                        // increase the number of retries
                        email.setNumFailed(email.getNumFailed() + 1);
                        // The new creation time is not earlier than curTime, so this email is
                        // retried in a later run and not again in this one.
                        email.setCreationTime(System.currentTimeMillis());

                        emailController.updateEmail(email);
                    }
                    // Deleted and retried failures are both counted as unsent.
                    unsent++;
                }

				message_servicesLogger.debug("SmtpTransferService - read next mail to send");
				email = emailController.readFirstEmail();
            }
        } catch (Throwable e) {
            // Any Throwable ends the whole run. The email named by the last identity set is
            // deleted, and remaining emails wait for the next run.
            ++unsent;
            message_servicesLogger.warn("exceptions occurs. delete mail from queue {} {}",
                    e.toString(), identity);
            message_servicesLogger.debug("", e);
            if ((email != null) && (identity != null)) {
                emailController.deleteEmail(identity);
            }
        }

        readDatas.clear();
        // Zero means every email read in this run was sent.
        return unsent;
    }

    /**
     * Factory-method that will return a
     * {@link de.elvotec.idea.message.SmtpMessage} with the values of the
     * {@link de.elvotec.dbaccess.idea.bb.email.Email}
     *
     *
     * @param email
     *            The email retrieved from the database.
     * @return The message object that contains the email.
     */
    private SmtpMessage convertFromEmailToTransferMessage(final Email email) {
        // A null fieldIds array means every field is copied.
        return this.convertFromEmailToTransferMessage(email, (Long[]) null);
    }

    /**
     * Always copies the database id. Every other field is copied only if its id is in fieldIds, or
     * if fieldIds is null. Ids: 2048 reply-to, 1024 recipients, 4096 attachments, 8 connector
     * alias, 7 creation time, 3 from, 5 body, 4 subject, 6 mime type, 9 failure count.
     */
    private SmtpMessage convertFromEmailToTransferMessage(final Email email,
            final Number... fieldIds) {

        message_servicesLogger.debug("SmtpTransferService - convertFromEmailToTransferMessage");

        final SmtpMessage msg = new SmtpMessage();
        final Recipient replyTo = email.getReplyTo();

        // set identity
        msg.setDatabaseId(email.getDatabaseId());

        // set value according to selected columns
        final boolean includeAll = fieldIds == null;
        List<Number> includes = new ArrayList<Number>();
        if (fieldIds != null) {
            includes = Arrays.asList(fieldIds);
        }

        final String from = email.getFrom();
        final String bodyType = email.getBodyType();
        final String body = email.getBody();
        final String subject = email.getSubject();
        final Long creationTime = email.getCreationTime();
        final String connectorAlias = email.getConnectorAlias();

        // The reply-to is copied only when its address is non-empty.
        if ((includeAll || includes.contains(2048L))
                && (replyTo != null)
                && (BasicStringTool.isEmptyString(replyTo.getEmailAddress()) == false)) {
            message_servicesLogger.debug("SmtpTransferService - setReplyTo {}", replyTo.getEmailAddress());
            msg.setReply_To(replyTo.getEmailAddress());
        }

        // Query recipients are expanded here, so the addresses reflect the user database at
        // conversion time and not at queue time.
        if (includeAll || includes.contains(1024L)) {
            Recipient rec;
            for (Iterator<Recipient> recIter = email.recipientsIterator(); recIter
					.hasNext();) {
                rec = recIter.next();
                if (BasicStringTool.isEmptyString(rec.getEmailAddressQuery()) == false) {
                    final List<String> queryRecipients = this.getQueryRecipientsAddresses(rec.getEmailAddressQuery());

                    for (String recAddress : queryRecipients) {
                        message_servicesLogger.debug("SmtpTransferService - addRecipient {}", recAddress);
                        msg.addRecipient(recAddress, rec.getType());
                    }
                }
                else { // just insert email as they are
                    message_servicesLogger.debug("SmtpTransferService - addRecipient {}", rec.getEmailAddress());
                    msg.addRecipient(rec.getEmailAddress(), rec.getType());
                }
            }
        }

        // Errors are caught per attachment, so one failed attachment is only logged and the
        // message is still built without it.
        if (includeAll || includes.contains(4096L)) {
            message_servicesLogger.debug("SmtpTransferService - addAttachments...");
            Iterator<EmailAttachment> attIter = email.attachmentsIterator();
            EmailAttachment att;

            while (attIter.hasNext()) {
                DataHandler handler = null;

                try {
                    att = attIter.next();
                    message_servicesLogger.debug("SmtpTransferService - addAttachment type: {}", att.getType());

                    // The element carries the stored metadata that AttachmentHelper reads, and for
                    // embedded attachments also the content.
                    Element attElement = this.createAttachmentElement(att);

                    if (att.getType() == AttachmentType.EMBEDDED.getTypeInt().intValue()) {
                        handler = AttachmentHelper.processEmbeddedAttachment(attElement);
                    }
                    else if (att.getType() == AttachmentType.NAMED.getTypeInt()
							.intValue()) {
                        handler = AttachmentHelper.processNamedAttachment(BAO.EmailAttachment().getNamedContent(att), attElement,
                                att.getRef(), att.getMimeType());
                    }
                    else if (att.getType() == AttachmentType.CONTENT.getTypeInt()
							.intValue()) {
                        // Content attachments are fetched again by project id and content id, in
                        // the stored locale or, if none is stored, the default locale.
                        final IoletRequest req = new IoletRequestImpl(IoletCache.IoletAlias.XCONTENT, "GetRawContent", null);
                        req.setParameter("prjid", att.getProject());
                        req.setParameter("cntid", att.getContent());
                        String localeString = att.getLocale();
                        if (localeString == null) {
                            localeString = LocaleHelper.getInstance().getDefaultLocaleString();
                        }
                        req.setParameter("datalocale", localeString);

                        final IoletResponse response = sessionPoolHelper
								.newIoletSession(WebletSessionPoolType.IDEA)
								.handleRequest(req);
                        final Serializable result = response.getValue();
                        // Any other response value skips this attachment through continue, before
                        // the handler check below.
                        if (result instanceof StandardContent) {
                            final StandardContent content = (StandardContent) result;
                            handler = AttachmentHelper.createDataHandler(null, attElement,
                                    content, att.getContent());
                        }
                        else {
                            message_servicesLogger.error("SmtpTransferService.sendQueuedMessages: could not get attachment content.");
                            continue;
                        }
                    }
                }
                catch (UnsupportedEncodingException e) {
                    message_servicesLogger.critical("SmtpTransferService.sendQueuedMessages: ", e);
                } catch (Exception e) {
                    message_servicesLogger.critical("SmtpTransferService.sendQueuedMessages: ", e);
                }

                // check attachment handler
                if (handler != null) {
                    message_servicesLogger.debug("SmtpTransferService - addAttachment add DataHandler");
                    msg.addAttachment(handler);
                }
                else {
                    message_servicesLogger.debug("SmtpTransferService - addAttachment error creating DataHandler for attachment");
                }
            }
        }

        // invisible fields that have to be added
        if (includeAll
				|| includes.contains(8)) {
            // Id 8 copies the connector alias, which sendQueuedMessages uses to pick the
            // connector.
            msg.setConnectorAlias(connectorAlias);
        }

        if (includeAll || includes
				.contains(7)) {
            // Id 7 copies the creation time.
            msg.setCreationTime(creationTime);
        }

        // visible fields
        if (includeAll
				|| includes.contains(3)) {
            // Ids 3, 5, 4, 6 and 9 copy from, body, subject, mime type and failure count in that
            // order.
            msg.setFrom(from);
        }
        if (includeAll || includes.contains(5)) {
            msg.setBodyText(body);
        }
        if (includeAll || includes.contains(4)) {
            msg.setSubject(subject);
        }
        if (includeAll || includes.contains(6)) {
            msg.setMimeType(bodyType);
        }
        if (includeAll || includes.contains(9)) {
            msg.setNumFailed(email.getNumFailed());
        }
        return msg;
    }

    /**
     * Returns the email addresses from a certain users query
     *
     *
     * @param mapper
     * @return the email addresses found by the query
     */
    private List<String> getQueryRecipientsAddresses(
            final UserQueryMapperImpl mapper) {
        final List<String> recipientsAddresses = new ArrayList<String>();

        // The mapper must be unmarshalled before this call; otherwise getUserQuery is null and an
        // IllegalStateException is thrown.
        final UserQuery userQuery = mapper.getUserQuery();

        if (userQuery == null) {
            throw new IllegalStateException(
                    "Mapper has to be unmarshalled prior to retrieveing the recipients.");
        }

        final Filter filter = userQuery.getUserDbFilter();

        // Queries the DAO class of the user query's target index with its filter. Each result is
        // cast to String, so the projection must give string values or a ClassCastException
        // follows.
        final Query query = new QueryImpl(userQuery.getTargetIndex().getTargetDaoClassId());
        query.setFilter(filter);
        if (mapper.getProjection() != null) {
            query.setProjection(mapper.getProjection().intValue(), true);
        }

        final Database database = DatabaseServiceImpl
                .getDatabase(DBIdent.RDEUSER);
        // Every matching row is collected in one pass, with no paging limit.
        final QueryResult result = database.executeQuery(null, query, null, 0);

        while (result.hasNext()) {
            recipientsAddresses.add((String) result.next());
        }
        return recipientsAddresses;
    }

    /**
     * Parses a stored query string into a mapper and unmarshals it before running, which satisfies
     * the precondition of the overload above.
     */
    private List<String> getQueryRecipientsAddresses(final String queryString) {
        final UserQueryMapperImpl mapper = new UserQueryMapperImpl(queryString);
        mapper.unmarshalQuery();

        final List<String> addresses = this.getQueryRecipientsAddresses(mapper);
        return addresses;
    }

    @Override
    public int getDefaultSortBy() {
        // 9 is the same id that selects the failure count in convertFromEmailToTransferMessage.
        return 9;
    }

    /**
     * Creates the Element used for attachment handling.
     *
     *
     * @param attachment
     * @return the attachment element
     */
    public Element createAttachmentElement(final EmailAttachment attachment) {
        // Builds a root element in a new document whose attributes copy the attachment's stored
        // metadata, with the numeric type turned back into its type string.
        Document attachDoc = DOMHelper.newDocument("rde-rd:attachment");
        final Element ret = attachDoc.getDocumentElement();

        final String type = AttachmentType.getTypeString(Integer.valueOf(attachment.getType()));

        ret.setAttribute("content-id", attachment.getContentId());
        ret.setAttribute("content", attachment.getContent());
        ret.setAttribute("locale", attachment.getLocale());
        ret.setAttribute("encoding", attachment.getEncoding());
        ret.setAttribute("project", attachment.getProject());
        ret.setAttribute("type", type);
        ret.setAttribute("ref", attachment.getRef());
        ret.setAttribute("mime-type", attachment.getMimeType());

        // Only embedded attachments carry their stored content as the element's text.
        if (type.equals(AttachmentType.EMBEDDED.getTypeString())) {
            ret.setTextContent(BAO.EmailAttachment().getEmbeddedContent(attachment));
        }

        return ret;
    }
}
