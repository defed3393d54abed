package de.elvotec.idea.apiutil.common.connector;

import de.elvotec.api.common.connector.ConnectorParamException;
import de.elvotec.api.common.connector.SmtpMessage;
import de.elvotec.api.common.connector.SmtpMessageResult;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.message.TransferMessage;
import de.elvotec.idea.message.UserQueryMapperImpl;

import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * An SmtpMessageDelegate contains all data of an e-mail sent via this
 * e-mail connector and delegates to an internal message.
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class SmtpMessageDelegate extends SmtpMessage implements ConnectorParam {

  /**
   * Created in the constructor, linked back to this delegate and never replaced.
   */
  private de.elvotec.idea.message.SmtpMessage internalMessage;

  private int sendType;

  private CoaSession session;

  public CoaSession getSession() {
    return session;
  }

  /**
   * Sets the send type of the message.
   * @param sendType 0 (queued), 1 (scheduled) or 2 (sent synchronously)
   * @throws ConnectorParamException if a supplied parameter is wrong.
   */
  public void setSendType(int sendType) throws ConnectorParamException {
    // Editability is checked before the value, so a locked message reports -5002 even when the
    // argument is also invalid.
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }

    // The range 0 to 2 matches execute's dispatch: 0 is queued, 2 is synchronous, and 1 goes to
    // the scheduler.
    if (sendType < 0 || sendType > 2) {
      throw new ConnectorParamException(session, -5001, 2, "invalid send type");
    }
    this.sendType = sendType;
  }

  public int getSendType() {
    return sendType;
  }

  /**
   * Adds an attachment to the message.
   * @param dataHandler the data handler
   * @throws ConnectorParamException if anything goes wrong.
   */
  public void addAttachment(DataHandler dataHandler)
    throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    if (dataHandler != null) {
      internalMessage.addAttachment(dataHandler);
    } else {
      throw new ConnectorParamException(session, -5001, 2, "DataHandler==null");
    }
  }


  /**
   * Adds a recipient to the recipient list. Valid recipient types are
   * 'to', 'cc' and 'bcc'.
   * @param recipientAddress the email address of the recipient.
   * @param recipientType the type of the recipient.
   * @throws ConnectorParamException if the syntax fails.
   *
   */
  public void addRecipient(String recipientAddress, String recipientType)
    throws ConnectorParamException {

    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    // A null or empty address is rejected before the type is checked.
    if (recipientAddress == null || recipientAddress.length() == 0) {
      throw new ConnectorParamException(session, -5001, 2, "empty address field");
    }
    // Types are exact, case-sensitive matches, so "TO" or "Cc" are rejected.
    if (recipientType == null || (!recipientType.equals("to") &&
        !recipientType.equals("bcc") && !recipientType.equals("cc"))) {
      throw new ConnectorParamException(session, -5001, 2, "invalid type");
    }
    // The internal message returns 2000 when it accepts the address. Any other code is reported as
    // an invalid address.
    if (internalMessage.addRecipient(recipientAddress, recipientType) != 2000) {
      throw new ConnectorParamException(session, -5001, 2, "invalid email in <" + recipientAddress + ">");
    }
  }








  /**
   * Constructor for class SmtpMessageDelegate.
   */
  public SmtpMessageDelegate(CoaSession session) {
    this.session = session;
    internalMessage = new de.elvotec.idea.message.SmtpMessage();
    // The back-link lets the internal message reach this API object.
    internalMessage.setApiMessage(this);
  }


  /**
   * Compares the internal message with the specified message for order.
   * @param message the message to be compared.
   * @return a negative integer, zero, or a positive integer as this object
   *         is less than, equal to, or greater than the specified object.
   */
  public int compareTo(TransferMessage message) {
    // Ordering, equality and hashing all come from the internal message, not from this delegate.
    return internalMessage.compareTo(message);
  }

  public boolean equals(Object obj) {
    if (obj instanceof SmtpMessageDelegate) {
      obj = ((SmtpMessageDelegate) obj).internalMessage;
    }
    return internalMessage.equals(obj);
  }


  /**
   * Returns a collection with all attachments
   * of the object.
   * @return a collection with all attachments
   * of the object.
   */
  public Collection<DataHandler> getAttachments() {
    return internalMessage.getAttachments();
  }

  public String getBodyText() {
    return internalMessage.getBodyText();
  }

  /** {@inheritDoc} */
  public String getFrom() {
    return internalMessage.getFrom();
  }

  public int getMessagePriority() {
    return internalMessage.getMessagePriority();
  }

  /**
   * Returns the mime type.
   * @return the mime type.
   */
  public String getMimeType() {
    return internalMessage.getMimeType();
  }

  public int getNumFailed() {
    return internalMessage.getNumFailed();
  }

  public int getQueuePriority() {
    return internalMessage.getQueuePriority();
  }

  /**
   * Returns a list with all recipients which are in the list
   * for a certain type.
   * @param recipientType  the recipient type we want the mesages with.
   * @return a list with all recipients which are in the list
   */
  public List<String> getRecipientList(String recipientType) {
    return internalMessage.getRecipientList(recipientType);
  }

  /**
   * Returns the subject.
   * @return the subject.
   */
  public String getSubject() {
    return internalMessage.getSubject();
  }

  /**
   * Returns true if the message has attachments
   * @return true if the message has attachments.
   */
  public boolean hasAttachments() {
    return internalMessage.hasAttachments();
  }

  public int hashCode() {
    return internalMessage.hashCode();
  }

  public void setBodyText(String bodyText)
    throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    internalMessage.setBodyText(bodyText);
  }

  /**
  * Sets the from email address.
  * @param from email address of the sender.
  * @throws ConnectorParamException if anything goes wrong.
  */
  public void setFrom(String from)
    throws ConnectorParamException {

    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }

    // Null and empty senders are rejected here. Only a non-empty value reaches the internal
    // message's own validation, which must return 2000.
    if (from == null || from.length() == 0) {
      throw new ConnectorParamException(session, -5001, 2, "empty address field");
    }
    if (internalMessage.setFrom(from) != 2000) {
      throw new ConnectorParamException(session, -5001, 2, "invalid email in <" + from + ">");
    }
  }

  /**
   * Sets the reply to email address.
   * @param replyTo email address replies are sent to.
   * @throws ConnectorParamException if anything goes wrong.
   */
  public void setReply_To(String replyTo)
    throws ConnectorParamException {

    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    // Unlike setFrom, there is no empty check here. The value goes straight to the internal
    // message, and anything other than 2000 is rejected.
    if (internalMessage.setReply_To(replyTo) != 2000) {
      throw new ConnectorParamException(session, -5001, 2, "invalid reply-to in <" + replyTo + ">");
    }
  }

  /**
   * Sets the Message Priority.
   * @param messagePriority priority of this message (1-3).
   * @throws ConnectorParamException if value is out of range.
   */
  public void setMessagePriority(int messagePriority)
      throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    // The valid range is 1 to 3 inclusive.
    if (messagePriority < 1 || messagePriority > 3) {
      throw new ConnectorParamException(session, -5001, 2, "invalid message priority value");
    }
    internalMessage.setMessagePriority(messagePriority);
  }

  public void setMimeMessage(MimeMessage mimeMessage)
    throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    internalMessage.setMimeMessage(mimeMessage);
  }

  /**
   * Sets the mime type.
   * @param mimeType the mime type.
   * @throws ConnectorParamException if anything goes wrong.
   */
  public void setMimeType(String mimeType)
    throws ConnectorParamException {

    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    // A null or empty mime type is rejected. Any other value is passed on unchecked.
    if (mimeType == null || mimeType.length() == 0) {
      throw new ConnectorParamException(session, -5001, 2, "empty mime type");
    }
    internalMessage.setMimeType(mimeType);
  }

  public void setQueuePriority(int queuePriority)
    throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    if (queuePriority < 1 || queuePriority > 9) {
      throw new ConnectorParamException(session, -5001, 2, "invalid queue priority");
    }
    internalMessage.setQueuePriority(queuePriority);
  }

  public void setSubject(String subject)
    throws ConnectorParamException {
    if (!isEditable()) {
      throw new ConnectorParamException(session, -5002, 1, null);
    }
    internalMessage.setSubject(subject);
  }

  public String toString() {
    return internalMessage.toString();
  }

  /**
   * Package-private, so only the connector classes can reach the internal message, for example to
   * queue or send it.
   */
  de.elvotec.idea.message.SmtpMessage getInternalMessage() {
    return internalMessage;
  }

  /**
   * No editability check is made here. The service uses this to record progress (2, 3, 4) even
   * after the message is locked.
   */
  public void setState(int state) {
        this.state = state;
    }

  /**
   * No editability check is made. The service replaces the result before dispatch, and SendTask
   * may set it again if it is missing.
   */
  public void setResult(SmtpMessageResult result) {
        this.result = result;
    }

  public void addRecipientQuery(Message.RecipientType recipientType, UserQueryMapperImpl query){
    internalMessage.addRecipientQuery(recipientType, query);
  }

  public Collection<UserQueryMapperImpl> getRecipientQueriesByType(Message.RecipientType recipientType) {
    return internalMessage.getRecipientQueriesByType(recipientType); 
  }

}
