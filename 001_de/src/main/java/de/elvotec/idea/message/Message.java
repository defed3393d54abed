package de.elvotec.idea.message;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.Visitor;
import de.elvotec.idea.util.BasicStringTool;
import de.elvotec.mlsupport.dom.support.XmlConvertable;
import de.elvotec.mlsupport.dom.support.XmlViewableVisitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * data container class to transport message information.
 */
@RevisionInfo(
    revision = "$Revision: 61735 $",
    name = "$Name: 16.0.0.687_201612052302 $"
)
public final class Message implements Serializable, XmlConvertable, MessageConstants {
    private static final long serialVersionUID = 3686791057069596568L;

    /**
     * the type of the message.
     */
    private int msgType;

    /**
     * the severity of the message.
     */
    private int msgSeverity;

    /**
      * shows if the call after that was occurred was a success.
      */
    private boolean success;

    /**
     * an optional error code.
     */
    private int msgErrorCode;

    /**
     * the code as string of the message.
     */
    private String msgCode;

    /**
     * the message.
     */
    private String msgText;

    /**
     * an optional additional information.
     */
    private String additionalInfo;

    /**
     * an optional tag to help processing additional information.
     */
    private String additionalInfoTag;

    /**
     * the message details.
     */
    private List<?> msgDetailsList;

    /**
     * Creates a message instance.
     *
     * @param aType the type
     * @param aSeverity the severity
     * @param aCode the message code
     * @param aText the message text
     * @param aList the details
     */
    public Message(
        int aType,
        int aSeverity,
        String aCode,
        String aText,
        List<?> aList
    ) {
        msgType = aType;
        msgSeverity = aSeverity;
        msgCode = aCode;
        msgText = aText;
        msgErrorCode = 0;
        msgDetailsList = aList;
        success = false;
        additionalInfo = null;
        additionalInfoTag = null;
    }

    /**
     * Creates a message instance.
     *
     * @param aType the type
     * @param aSeverity the severity
     * @param aCode the message code
     * @param aText the message text
     */
    public Message(
        int aType,
        int aSeverity,
        String aCode,
        String aText
    ) {
        this(aType, aSeverity, aCode, aText, null);
    }

    /**
     * A constructor creating an empty Message with just the text
     * filled.
     *
     * @param text
     *            the text to be used in the new Message
     */
    public Message(
        String text
    ) {
        // The code is the empty string, not null, so toString never prints "null" for it.
        this(TYPE_OK, SVRTY_LOW, "", text, null);
    }


    /**
     * Creates a basic empty message instance. The message should be set
     * later with setType, setSeverity, setCode, setText.
     */
    public Message() {
       this(TYPE_OK, SVRTY_LOW, "", "", null);
    }


    /**
     * Returns true, if the operation after that message was returned was a success.
     *
     * @return true if success
     */
    public boolean isSuccess() {
        return success;
    }

     /**
      * Sets the success status.
      * @param success the success status to set
      */
     public void setSuccess(
         boolean success
     ) {
         this.success = success;
     }

    /**
     * Sets the type.
     * @param aType the type to set
     */
    public void setType(
        int aType
    ) {
        msgType = aType;
    }

    /**
     * Gets the type.
     * @return the type
     */
    public int getType() {
        return msgType;
    }

    /**
     * Sets the severity.
     * @param aSeverity the severity to set
     */
    public void setSeverity(
        int aSeverity
    ) {
        msgSeverity = aSeverity;
    }

    /**
     * Gets the severity.
     * @return the severity
     */
    public int getSeverity() {
        return msgSeverity;
    }

    /**
     * Sets the message code.
     * @param aCode the code to set
     */
    public void setCode(
        String aCode
    ) {
        msgCode = aCode;
    }

    /**
     * Gets the message code.
     * @return the code
     */
    public String getCode() {
        return msgCode;
    }

    /**
     * Sets the text of the message.
     * @param aText the text of the message
     */
    public void setText(
        String aText
    ) {
        msgText = aText;
    }

    /**
     * Gets the text of the message.
     * @return the text of the message
     */
    public String getText() {
        return msgText;
    }

    /**
     * Reads the detail information from an object creating the
     * details list to store it.  Supported object types are
     * List, String, StringBuilder
     * @param report the object to get the details from
     * @return true if the object was successfully read
     */
    public boolean setDetails(Object report) {

        boolean read = true;

        // A List other than an ArrayList is stored by reference, without copying, and later
        // changes to it show in the message.
        if (report instanceof List && !(report instanceof ArrayList)) {
            this.setList((List)report);
        } else if (report instanceof List) {
            synchronized (report) {
                List li = (List)((ArrayList)report).clone();
               this.setList(li);
            }
        } else if (report instanceof String) {
            // Text is split into one detail entry per line.
            setList(BasicStringTool.linesToList((String)report));
        } else if (report instanceof StringBuilder) {
            setList(BasicStringTool.linesToList(((StringBuilder)report).toString()));
        } else {
            // For null or any other type the details are left unchanged and false is returned.
            read = false;
        }

        return read;
    }

    /**
     * Sets the detail List for this Message.
     * @param aList the detail List
     */
    public void setList(
        List<?> aList
    ) {
        msgDetailsList = aList;
    }

    /**
     * Gets the detail List for this Message.
     * @return the detail List
     */
    public List<?> getList() {
        return msgDetailsList;
    }

    /**
     * Invokes the xml visitor to create xml document.
     *
     * @param visitor the visitor
     * @return the document
     */
    @Override
    public Object acceptVisitor(Visitor visitor) {
        XmlViewableVisitor viewableVisitor = (XmlViewableVisitor)visitor;
        // Throws ClassCastException if the visitor is not an XmlViewableVisitor.
        return viewableVisitor.visitMessage(this);
    }

    /**
     * ToString method for better readability of Message debug output.
     *
     * @return String with code, text, severity and type of the message
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();

        b.append(getCode());
        b.append(": ");
        b.append(getText());
        b.append(" ");
        b.append(getSeverity());
        b.append(" ");
        b.append(getType());

        return b.toString();
    }

    /**
     * Replaces the given source String with the destination string
     * in the message String.
     *
     * @param source the String to replace
     * @param dest the new String
     */
    public void replaceInMessageText(
        String source,
        String dest
    ) {
        // Works in place on the stored text; with null text the result depends on
        // BasicStringTool.replace.
        msgText = BasicStringTool.replace(msgText, source, dest);
    }

    /**
     * Sets an error code.
     *
     * @param errorCode an error code
     */
    public void setErrorCode(int errorCode) {
        msgErrorCode = errorCode;
    }

    /**
     * Gets an error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return msgErrorCode;
    }

    /**
     * Reverses the detail list of this message.
     */
    public void reverseDetails() {
        // Reverses the stored list itself, so a list passed in from outside is reversed too; null
        // details throw a NullPointerException, and an immutable list throws
        // UnsupportedOperationException.
        Collections.reverse(msgDetailsList);
    }

    /**
     * Sets an additional information for the message receiver.
     * 
     * @param aAdditionalInfo a string
     * @param aAdditionalInfoTag a string tag for additional information
     */
    public void setAdditionalInfo(String aAdditionalInfo, String aAdditionalInfoTag) {
        additionalInfo = aAdditionalInfo;
        additionalInfoTag = aAdditionalInfoTag;
    }

    /**
     *
     * @return the additional information
     */
    public String getAdditionalInfo() {
        return additionalInfo;
    }

    /**
     *
     * @return the additional information tag
     */
    public String getAdditionalInfoTag() {
        return additionalInfoTag;
    }

}
