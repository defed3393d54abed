package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.StringUtils;
import de.elvotec.idea.apiutil.common.connector.SmtpMessageDelegate;
import de.elvotec.idea.locale.SysProp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A Message which Contains SMTP specific information
 *
 */
@RevisionInfo(revision = "$Revision: 67145 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpMessage extends TransferMessage {

    /**
     * Constant for Message Priority High
     */
    public static final int MESSAGE_PRIO_HIGH = 1;

    /**
     * Constant for Message Priority Normal
     */
    public static final int MESSAGE_PRIO_NORMAL = 2;

    /**
     * Constant for Message Priority Low
     */
    public static final int MESSAGE_PRIO_LOW = 3;

    /**
     * Cached by createMimeMessage. Later changes to this object do not reach an already built
     * message until setMimeMessage is called again.
     */
    private MimeMessage mimeMessage;

    private int messagePriority;

    private List<String> recipientListCC = null;

    private List<String> recipientListBCC = null;

    private SmtpMessageDelegate apiMessage;

    private Map<javax.mail.Message.RecipientType, List<UserQueryMapperImpl>> recipientQueries;

    /**
     * vorhandene Attachments
     */
    protected Collection<DataHandler> attachments = new ArrayList<DataHandler>();

    /**
     * writer fuer den Body
     */
    protected StringWriter bodyWriter;

    private Map<String, String> headers = new HashMap<String, String>();

    public SmtpMessageDelegate getApiMessage() {
        return apiMessage;
    }

    public void setApiMessage(SmtpMessageDelegate apiMessage) {
        this.apiMessage = apiMessage;
    }


    /**
     * Adds a recipient of the given type (to, cc or bcc) to an email-message. If the recipient is not a valid
     * e-mail-address the address will be ignored. Unknown or missing types are treated as "to".
     *
     * @param addr address or list of addresses
     * @param type recipient type
     * @return the result code of the address check
     *
     * @see #addRecipient(java.lang.String)
     */
    public int addRecipient(String addr, String type) {
        int result = 2000;
        if (type == null) {
            type = "to";
        } else {
            type = StringUtils.toLowerCase(type);
        }
        if ("to".equals(type)) {
            result = addRecipient(addr);
        } else if ("bcc".equals(type)) {
            result = checkAddresses(addr);
            if (result != 2000) {
                return result;
            }
            if (recipientListBCC == null) {
                recipientListBCC = new ArrayList<String>();
            }
            recipientListBCC.add(addr);
        } else if ("cc".equals(type)) {
            result = checkAddresses(addr);
            if (result != 2000) {
                return result;
            }
            if (recipientListCC == null) {
                recipientListCC = new ArrayList<String>();
            }
            recipientListCC.add(addr);
        } else {
            result = addRecipient(addr);
        }
        return result;
    }

    /**
     * Gibt die Attachments dieses Messages zurueck.
     *
     * @return  die Attachments
     */
    public Collection<DataHandler> getAttachments() {
        return attachments;
    }

    /**
     * Gibt an, ob diese Nachricht DataHandler besitzt
     *
     * @return true, wenn DataHandler vorhanden sind
     */
    public boolean hasAttachments() {
        return !attachments.isEmpty();
    }

    /**
     * Fuegt der Nachricht ein Attachment hinzu
     *
     * @param dh der DataHandler der Nachricht
     */
    public void addAttachment(DataHandler dh) {
        attachments.add(dh);
    }

    /**
     * Clears the body text and starts a new writer. getBodyText reads the writer only while the
     * plain body text is null, so calling setBodyText afterwards discards the writer.
     */
    public PrintWriter getBodyTextPrintWriter() {
        setBodyText(null);
        bodyWriter = new StringWriter();
        return new PrintWriter(bodyWriter);
    }

    @Override
    public void setBodyText(String bodyText) {
        bodyWriter = null;
        super.setBodyText(bodyText);
    }

    /**
     * Plain body text wins over the writer contents.
     */
    @Override
    public String getBodyText() {
        String text = super.getBodyText();
        if (text != null) {
            return text;
        }
        if (bodyWriter == null) {
            return null;
        }
        return bodyWriter.toString();
    }

    /**
     * Creates a mime-message from this instance. Once created, the same mime-message is returned on later calls.
     *
     * @param session Session from that the mime-message will be inherited
     * @return the mime-message
     */
    public MimeMessage createMimeMessage(Session session) throws MessagingException {
        if (mimeMessage != null) {
            return mimeMessage;
        }
        MimeMessage msg = new MimeMessage(session);
        msg.setSentDate(new Date());
        String fromAddr = getFrom();
        if (fromAddr != null) {
            msg.setFrom(new InternetAddress(fromAddr));
        } else {
            // With no sender set, a fixed placeholder string is used instead, because setFrom is
            // always called on the message.
            msg.setFrom(new InternetAddress("unknown-adresser"));
        }
        String reply_To = getReply_To();
        if (reply_To != null) {
            msg.setReplyTo(javax.mail.internet.InternetAddress.parse(reply_To, false));
        }
        if (getSubject() != null) {
            msg.setSubject(getSubject());
        }
        // Add Recipients to Msg
        List<String> list = getRecipientList( "to");
        if (list != null) {
            addRecipients(MimeMessage.RecipientType.TO, msg, list);
        }
        list = getRecipientList("cc");
        if (list != null) {
            addRecipients(MimeMessage.RecipientType.CC, msg, list);
        }
        list = getRecipientList("bcc");
        if (list != null) {
            addRecipients(MimeMessage.RecipientType.BCC, msg, list);
        }
        // With no body, an empty text/plain part is used, and the configured MIME type is ignored.
        String content = "";
        String mimeType = "text/plain";
        if (getBodyText() != null) {
            content = getBodyText();
            mimeType = getMimeType();
        }
        // With attachments, the body becomes the first part of a multipart and each attachment
        // follows it, named after its DataHandler.
        if (hasAttachments()) {
            MimeBodyPart bp = new MimeBodyPart();
            MimeMultipart mp = new MimeMultipart();
            bp.setContent(content, mimeType);
            mp.addBodyPart(bp);
            // alle Attachments packen
            for (DataHandler dh : getAttachments()) {
                bp = new MimeBodyPart();
                bp.setDataHandler(dh);
                bp.setFileName(dh.getName());
                mp.addBodyPart(bp);
            }
            msg.setContent(mp);
        } else {
            msg.setContent(content, mimeType);
        }
        String contentTransferEncoding = SysProp.getProperty("reddot.message.smtp.contenttransferencoding");
        if (!StringUtils.isEmptyString(contentTransferEncoding)) {
            msg.addHeader("Content-Transfer-Encoding", contentTransferEncoding);
        }
        // Custom headers are added after Content-Transfer-Encoding, so a custom header of that
        // name gives a second value instead of replacing the first.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            msg.addHeader(entry.getKey(), entry.getValue());
        }
        // Only HIGH and LOW add priority headers. NORMAL, the default of 0, and any other value
        // add none.
        switch (messagePriority) {
        case MESSAGE_PRIO_HIGH:
            msg.setHeader("X-Priority", "1 (Highest)");
            msg.setHeader("X-MSMail-Priority", "High");
            break;
        case MESSAGE_PRIO_LOW:
            msg.setHeader("X-Priority", "5 (Lowest)");
            msg.setHeader("X-MSMail-Priority", "Low");
            break;
        default:
        }
        setMimeMessage(msg);
        return msg;
    }

    /**
     * Sets the recipient of an Mime-Message.
     *
     * @param type recipient type
     * @param msg MimeMessage
     * @param list Recipient list
     *
     * @throws MessagingException
     */
    protected void addRecipients(javax.mail.Message.RecipientType type, MimeMessage msg, List<String> list)
            throws MessagingException {
        if (list == null) {
            return;
        }
        if (msg == null) {
            return;
        }
        // Each stored entry may hold several comma-separated addresses, so each one is parsed
        // separately here.
        for (String addressList : list) {
            InternetAddress[] recipientList = InternetAddress.parse(addressList, false);
            if (recipientList != null) {
                msg.addRecipients(type, recipientList);
            }
        }
    }

    public void setMimeMessage(MimeMessage mimeMessage) {
        this.mimeMessage = mimeMessage;
    }

    /**
     * Returns a List with the current recpients. If no recipient has been added null will be returned.
     *
     * @param type Type of Recipient
     * @return List with recipients
     */
    public List<String> getRecipientList(String type) {
        if ("bcc".equalsIgnoreCase(type)) {
            return recipientListBCC;
        } else if ("cc".equalsIgnoreCase(type)) {
            return recipientListCC;
        } else {
            // It is the actual recipient
            return getRecipientList();
        }
    }

    /**
     * validates the given email-addresses
     *
     * @param addrList address or list of addresses to validate
     * @return the result code of the validation
     */
    @Override
    protected int checkAddresses(String addrList) {
        int result = super.checkAddresses(addrList);
        if (result == 2000) {
            try {
                InternetAddress.parse(addrList, false);
            } catch (AddressException ex) {
                result = 5022;
            }
        }
        return result;
    }

    public void setMessagePriority(int messagePriority) {
        this.messagePriority = messagePriority;
    }

    public int getMessagePriority() {
        return messagePriority;
    }

    public void putHeader(String fieldName, String value) {
        headers.put(fieldName, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**Add a userQuery. After the creation of a TransferMessage a query mapper
    builds a list of email-adresses based on the initialized queries.

    @param type recipient type
    @param query objects which contains all required data to generate the mail addresses
     */
    public void addRecipientQuery(javax.mail.Message.RecipientType type, UserQueryMapperImpl query) {
        if (recipientQueries == null) {
            recipientQueries = new HashMap<javax.mail.Message.RecipientType, List<UserQueryMapperImpl>>();
        }
        List<UserQueryMapperImpl> existingQueries = recipientQueries.get(type);
        if (existingQueries == null) {
            existingQueries = new ArrayList<UserQueryMapperImpl>();
        }
        existingQueries.add(query);
        recipientQueries.put(type, existingQueries);
    }

    /**
     * @param type RecipientType
     * @return Can contain none, one or more queries.
     */
    public Collection<UserQueryMapperImpl> getRecipientQueriesByType(javax.mail.Message.RecipientType type) {
        if (recipientQueries != null && recipientQueries.containsKey(type)) {
            List<UserQueryMapperImpl> queries = recipientQueries.get(type);
            return queries;
        }
        return Collections.emptyList();
    }

    public Map<javax.mail.Message.RecipientType, List<UserQueryMapperImpl>> getRecipientQueries() {
        return recipientQueries;
    }
}
