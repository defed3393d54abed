/*
 * Plain mutable bean for one web module parameter, implementing SimpleParameterObject; every field
 * listed below has a getter and setter, and no setter checks its argument or changes another
 * field.
 */
package de.elvotec.xmaps.content.webcomponent.plugin;

import de.elvotec.idea.bb.weblet.support.mvc.param.SimpleParameterObject;

/**
 * One parameter of a web module as edited in the web component dialogs: its name and texts, its
 * value type (3 is boolean) and value expression, its value and default value, and the flags
 * that control how it is shown and checked.
 */
public class WebModuleParameterObject implements SimpleParameterObject {

    private static final long serialVersionUID = 1L;

    private String name;
    private String localisedName;
    private String description;
    private String localisedDescription;
    /**
     * Any int is accepted; the class itself gives meaning only to the code named in its comment.
     */
    private int valueType;
    private String valueExpression;
    /**
     * The value and the default value are kept apart, and nothing here falls back to the default
     * when the value is null.
     */
    private String value;
    private String defaultValue;
    /**
     * The four flags start false, so a new parameter is not mandatory, visible, changeable or
     * deprecated until a setter says otherwise.
     */
    private boolean mandatory;
    private boolean visible;
    private boolean changeable;
    private boolean deprecated;
    /**
     * Starts true, so a parameter counts as valid until a check calls setValid(false).
     */
    private boolean valid = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalisedName() {
        return localisedName;
    }

    public void setLocalisedName(String localisedName) {
        this.localisedName = localisedName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocalisedDescription() {
        return localisedDescription;
    }

    public void setLocalisedDescription(String localisedDescription) {
        this.localisedDescription = localisedDescription;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getValueExpression() {
        return valueExpression;
    }

    public void setValueExpression(String valueExpression) {
        this.valueExpression = valueExpression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isChangeable() {
        return changeable;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

    /** @return false if the value entered last failed the checks of the dialog */
    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    @Override
    public String toString() {
        // Only the name and value are printed, and a null prints as "null".
        return "WebModuleParameterObject{name=" + name + ", value=" + value + '}';
    }
}
