package de.elvotec.webservice.infoservice;

import java.io.Serializable;

/**
 * One constant (or constant type) as the InfoService returns it: the constant, its dialog name
 * and description, the Java interface and member that define it, and optional named properties.
 */
public class ConstantsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String constant;
    private String dialogname;
    private String description;
    private String java_interface;
    private String java_member;
    /**
     * Starts empty so that addProperty works on a new instance; after setProperties(null),
     * addProperty throws a NullPointerException.
     */
    private NamedProperty properties = new NamedProperty();

    public String getConstant() {
        return constant;
    }

    public void setConstant(String constant) {
        this.constant = constant;
    }

    public String getDialogname() {
        return dialogname;
    }

    public void setDialogname(String dialogname) {
        this.dialogname = dialogname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getJava_interface() {
        return java_interface;
    }

    public void setJava_interface(String java_interface) {
        this.java_interface = java_interface;
    }

    public String getJava_member() {
        return java_member;
    }

    public void setJava_member(String java_member) {
        this.java_member = java_member;
    }

    /** @return the optional properties, written as one "property" element each */
    public NamedProperty getProperties() {
        return properties;
    }

    /**
     * Replaces the whole property set, including any properties added earlier through addProperty.
     */
    public void setProperties(NamedProperty properties) {
        this.properties = properties;
    }

    /**
     * Adds an optional property; an existing key is overwritten.
     */
    public void addProperty(String key, String value) {
        properties.add(key, value);
    }
}
