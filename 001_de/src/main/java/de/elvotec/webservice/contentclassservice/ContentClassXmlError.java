package de.elvotec.webservice.contentclassservice;

import java.io.Serializable;

/**
 * One error found in an element of a content class: its number in the report, its code, the
 * part of the source it concerns and its position there, and a message.
 */
public class ContentClassXmlError implements Serializable {

    private static final long serialVersionUID = 1L;

    private int number;
    private int code;
    private String objectName;
    private String message;
    /**
     * startPos and endPos default to 0; unlike linePos in the report, no value marks them unknown.
     */
    private int startPos;
    private int endPos;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** @return the part of the source the error concerns */
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStartPos() {
        return startPos;
    }

    public void setStartPos(int startPos) {
        this.startPos = startPos;
    }

    public int getEndPos() {
        return endPos;
    }

    public void setEndPos(int endPos) {
        this.endPos = endPos;
    }
}
