/*
 * Holds one named entry with a value, an RGAType and a ValueType, all fixed at construction. An
 * empty value string is stored as null, and getDisplayValue uses that null to show only the name.
 */
package de.elvotec.idea.bb.user;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.util.BasicStringTool;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class RGAObject {

    private String name;
    private String value;
    private UsersUpdateConstants.RGAType type;
    private UsersUpdateConstants.ValueType additionalParam;

    public RGAObject(UsersUpdateConstants.RGAType aType, String aName, String aValue, UsersUpdateConstants.ValueType aAdditionalParam) {
        name = aName;
        setValue(aValue);
        type = aType;
        additionalParam = aAdditionalParam;
    }

    public RGAObject(UsersUpdateConstants.RGAType aType, String aName, String aValue) {
        // Defaults the extra parameter to ValueType.UNSPEZIFIED.
        this(aType, aName, aValue, UsersUpdateConstants.ValueType.UNSPEZIFIED);
    }

    public UsersUpdateConstants.RGAType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * Any value that BasicStringTool.isEmptyString reports as empty becomes null, so getValue
     * returns either null or a value that passes that check.
     */
    private void setValue(String val) {
        if (BasicStringTool.isEmptyString(val)) {
            value = null;
        } else {
            value = val;
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Appends three spaces and the value to the name, so name A with value B gives "A   B"; a null
     * value leaves just the name.
     */
    public String getDisplayValue() {
        String dispVal = name;
        if (value != null) {
            dispVal += "   " + value;
        }
        return dispVal;
    }

    public UsersUpdateConstants.ValueType getAdditionalParam() {
        return additionalParam;
    }

    @Override
    public String toString() {
        return "RGAObject{" +
                "name=" + name +
                ", value=" + value +
                ", type=" + type +
                ", additionalParam=" + additionalParam +
                '}';
    }
}
