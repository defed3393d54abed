package de.elvotec.webservice.contentclassservice;

import java.io.Serializable;

/**
 * The result of checking one element of a content class against its schema: which element
 * (key, name, title, position and line in the source) and the errors found.
 */
public class ContentClassXmlReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String name;
    private String title;
    private String source;
    private int startPos;
    /**
     * startPos, endPos and lineNumber default to 0, while linePos uses -1 for unknown.
     */
    private int endPos;
    private int lineNumber;
    /** The column in the line, -1 when unknown. */
    private int linePos = -1;
    /** Empty until the validator appends an error, as the report body expects. */
    private ContentClassXmlError[] errors = new ContentClassXmlError[0];

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** @return the source of the element checked */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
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

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLinePos() {
        return linePos;
    }

    public void setLinePos(int linePos) {
        this.linePos = linePos;
    }

    /** @return the errors found, empty if there are none */
    public ContentClassXmlError[] getErrors() {
        // Returns the array itself, not a copy, so changing its items changes the report.
        return errors;
    }

    /**
     * Passing null replaces the empty default, so getErrors can then return null.
     */
    public void setErrors(ContentClassXmlError[] errors) {
        this.errors = errors;
    }
}
