package de.elvotec.webservice.contentimport;

import java.io.Serializable;

/**
 * The report of a content import: the error lines and the success lines the import definition
 * wrote; either may be null when there are none.
 */
public class ContentImportReport implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] errors;

    private String[] successes;

    /**
     * The bean deserializer needs this no-argument constructor.
     */
    public ContentImportReport() {
    }

    /**
     * Either array may be null; nothing here turns null into an empty array.
     */
    public ContentImportReport(String[] errors, String[] successes) {
        this.errors = errors;
        this.successes = successes;
    }

    public String[] getErrors() {
        return errors;
    }

    public void setErrors(String[] errors) {
        this.errors = errors;
    }

    public String[] getSuccesses() {
        return successes;
    }

    public void setSuccesses(String[] successes) {
        this.successes = successes;
    }
}
