/*
 * Describes a mail for the mail connector as abstract accessors: sender, reply-to, subject, body
 * text and MIME type, recipients, DataHandler attachments, message and queue priorities, and a
 * send type. Recipients come either as plain addresses with a type string or as user queries keyed
 * by javax.mail Message.RecipientType. Most setters declare ConnectorParamException, the connector
 * exception for a missing or wrong parameter.
 */
package de.elvotec.api.common.connector;

import de.elvotec.api.common.session.CoaSession;
import de.elvotec.idea.message.UserQueryMapperImpl;

import java.util.Collection;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

/**
 * A mail the mail connector sends.
 */
public abstract class SmtpMessage extends ConnectorParam {

	public abstract CoaSession getSession();

	public abstract void setSendType(int sendType) throws ConnectorParamException;

	public abstract int getSendType();

	public abstract void addAttachment(DataHandler dataHandler) throws ConnectorParamException;

	/**
	 * The recipient type here is a plain string, unlike the Message.RecipientType used by
	 * addRecipientQuery and getRecipientQueriesByType. getRecipientList reads addresses back by
	 * the same string.
	 */
	public abstract void addRecipient(String recipientAddress, String recipientType) throws ConnectorParamException;

	public abstract Collection<DataHandler> getAttachments();

	public abstract String getBodyText();

	public abstract String getFrom();

	public abstract int getMessagePriority();

	public abstract String getMimeType();

	public abstract int getNumFailed();

	public abstract int getQueuePriority();

	public abstract List<String> getRecipientList(String recipientType);

	public abstract String getSubject();

	public abstract boolean hasAttachments();

	public abstract void setBodyText(String bodyText) throws ConnectorParamException;

	public abstract void setFrom(String from) throws ConnectorParamException;

	public abstract void setReply_To(String replyTo) throws ConnectorParamException;

	public abstract void setMessagePriority(int messagePriority) throws ConnectorParamException;

	/**
	 * Takes a whole javax.mail MimeMessage, next to the setters for single fields.
	 */
	public abstract void setMimeMessage(MimeMessage mimeMessage) throws ConnectorParamException;

	public abstract void setMimeType(String mimeType) throws ConnectorParamException;

	public abstract void setQueuePriority(int queuePriority) throws ConnectorParamException;

	public abstract void setSubject(String subject) throws ConnectorParamException;

	/**
	 * setState and setResult are public here, while ConnectorParam only reads its state and
	 * result. Unlike the other setters, these two declare no ConnectorParamException.
	 */
	public abstract void setState(int state);

	public abstract void setResult(SmtpMessageResult result);

	public abstract void addRecipientQuery(Message.RecipientType recipientType, UserQueryMapperImpl query);

	/**
	 * Returns the user queries added by addRecipientQuery for one recipient type, as a collection.
	 */
	public abstract Collection<UserQueryMapperImpl> getRecipientQueriesByType(Message.RecipientType recipientType);
}
