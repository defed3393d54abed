package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A message with sender, recipients, subject and body that is queued for transfer
 *
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class TransferMessage implements Comparable<TransferMessage> {
    /**
     * Nachrichtenprioritaet -- hoechste der verwendeten Prioritaeten
     */
    public static final int PRIO_HIGHEST = 1;

    /**
     * Nachrichtenprioritaet -- hohe Prioritaet
     */
    public static final int PRIO_HIGH = 3;

    /**
     * Nachrichtenprioritaet -- normale Prioritaet
     */
    public static final int PRIO_MODERATE = 5;

    /**
     * Nachrichtenprioritaet -- niedrige Prioritaet
     */
    public static final int PRIO_LOW = 7;

    /**
     * Nachrichtenprioritaet -- niedrigste Prioritaet der verwendeten Prioritaeten
     */
    public static final int PRIO_LOWEST = 9;

    /**
     * sender (from-Adresse)
     */
    private String from = null;

    /**
     * Reply To
     */
    private String reply_To = null;

    /**
     * empfaenger-liste; sollte immer gefuellt sein
     */
    private List<String> recipientList = null;

    /**
     * Betreff der Nachricht, kann null sein
     */
    private String subject = null;

    /**
     * Nachrichtentext, falls dieser z.Z. schon existiert
     */
    private String bodyText = null;

    /**
     * Mime-Type der Nachricht
     */
    private String mimeType = "text/plain";

    /**
     * Anzahl der Fehler, die der Versand der Nachricht schon verursacht hat
     */
    private int numFailed = 0;

    /**
     * Prioritaet der Nachricht
     *
     * @see #PRIO_HIGHEST
     * @see #PRIO_HIGH
     * @see #PRIO_MODERATE
     * @see #PRIO_LOW
     * @see #PRIO_LOWEST
     */
    private int queuePriority = PRIO_MODERATE;

    /** Time in Millies */
    private Long creationTime;

    /**
     * Identifier for the connector that should be used for this message
     */
    private String connectorAlias;

    private Object databaseId;

    /**
     * This Method defines the order of the messages with the same processor.
     *
     */
    @Override
    public int compareTo(TransferMessage msg) {
        if (msg == null) {
            return -1;
        }
        return queuePriority - msg.getQueuePriority();
    }

    /**
     * Setzt die Prioritaet der Nachricht
     *
     * @param prio die Prioritaet der Nachricht
     */
    public void setQueuePriority(int prio) {
        queuePriority = prio;
    }

    /**
     * Gibt die Prioritaet der Nachricht zurueck
     *
     * @return  die Prioritaet der Nachricht
     */
    public int getQueuePriority() {
        return queuePriority;
    }

    /**
     * sets the sender of the email. If the sender is not a valid e-mail-adress it will be ignored.
     *
     * @param addr address or list of addresses
     * @return MessageConstants.MESSAGE_RC_OK if addr is a valid emailaddress, else a MessageConstants.MESSAGE_RC_XXX error-code.
     */
    public int setFrom(String addr) {
        int result = checkAddresses(addr);
        if (result != 2000) {
            return result;
        }
        from = addr;
        return 2000;
    }

    /**
     * returns the sender of the email.
     *
     * @return e-mail-address
     */
    public String getFrom() {
        return from;
    }

    /**
     * sets the reply address of the email. If the address is not a valid e-mail-adress it will be ignored.
     *
     * @param addr address or list of addresses
     * @return MessageConstants.MESSAGE_RC_OK if addr is a valid emailaddress, else a MessageConstants.MESSAGE_RC_XXX error-code.
     */
    public int setReply_To(String addr) {
        int result = checkAddresses(addr);
        if (result != 2000) {
            return result;
        }
        reply_To = addr;
        return 2000;
    }

    /**
     * returns the reply address of the email.
     *
     * @return e-mail-address
     */
    public String getReply_To() {
        return reply_To;
    }

    /**
     * sets the subject of the email. If subject is null, no subject gets set.
     *
     * @param subjectText String
     */
    public void setSubject(String subjectText) {
        subject = subjectText;
    }

    /**
     * returns the subject of the e-mail
     *
     * @return  the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * set the text inside the email
     *
     * @param _bodyText content of the email
     */
    public void setBodyText(String _bodyText) {
        bodyText = _bodyText;
    }

    /**
     * returns the text inside the email
     *
     * @return  the text of the email or null
     */
    public String getBodyText() {
        return bodyText;
    }

    /**
     * sets the mime-type of the text within the mail
     *
     * @param _mimeType Mime-Type of the text
     */
    public void setMimeType(String _mimeType) {
        mimeType = _mimeType;
    }

    /**
     * returns the mime-type of the text within the mail
     *
     * @return  this mail's mime-type
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Adds a recipient to an email-message. If the recipient is not a valid e-mail-address the address will be ignored.
     * This method should be used for adding the primary recipient of the email.
     *
     * @param addr address or list of addresses
     * @return MessageConstants.MESSAGE_RC_OK if addr is a valid emailaddress, else a MessageConstants.MESSAGE_RC_XXX error-code.
     */
    public int addRecipient(String addr) {
        int result = checkAddresses(addr);
        if (result != 2000) {
            return result;
        }
        if (recipientList == null) {
            recipientList = new ArrayList<String>();
        }
        recipientList.add(addr);
        return 2000;
    }

    /**
     * Returns a List with the current recpients. If no recipient has been added null will be returned.
     *
     * @return List with recipients
     */
    public List<String> getRecipientList() {
        return recipientList;
    }

    /**
     * Gibt die Anzahl von Fehlversuchen der Zustellung dieser Nachricht zurueck
     *
     * @return  die Anzahl der Fehlversuche
     */
    public int getNumFailed() {
        return numFailed;
    }

    /**
     * Setzt die Anzahl der Fehlversuche der Zustellung dieser Nachricht.
     *
     * @param numFailed die Anzahl der Fehlversuche dieser Nachricht
     */
    public void setNumFailed(int numFailed) {
        this.numFailed = numFailed;
    }

    /**
     * Erhoeht die Anzahl der Fehlversuche dieser Nachricht
     *
     * @return  die erhoehte Anzahl der Fehlversuche
     */
    public int incNumFailed() {
        numFailed++;
        return numFailed;
    }

    /**
     * @return  MessageConstants.MESSAGE_RC_OK
     */
    protected int checkAddresses(String addrList) {
        return 2000;
    }

    @Override
    public String toString() {
        // Null values appear as the text "null".
        return from + ":'" + subject + "'";
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(Long creationTime) {
        this.creationTime = creationTime;
    }

    public String getConnectorAlias() {
        return connectorAlias;
    }

    public void setConnectorAlias(String connectorAlias) {
        this.connectorAlias = connectorAlias;
    }

    public Object getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Object databaseId) {
        this.databaseId = databaseId;
    }
}
