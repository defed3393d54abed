/*
 * Adapts a ParameterData store to the parameter handler contract, presenting each stored attribute
 * as a String array. Reads convert the stored Serializable: arrays become String arrays and any
 * other value a one-element array. Writes store one value as a plain String and several as an
 * array, and an empty input removes the key. Read-only and password flags live in this handler's
 * own maps, not in the store, and equals and hashCode consider only the store.
 */
package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class DataParameterHandler extends AbstractParameterHandler {


    private static final long serialVersionUID = 3782303848234267493L;

    private ParameterData attributeData;


    /**
     * The flag maps hold "true" for a set key; clearing a flag removes the entry instead of
     * storing false.
     */
    private Map readOnlyFlags;

    private Map passwordFlags;


    /**
     *
     * @param attributeData attribute data to be used by this parameter handler
     */
    public DataParameterHandler(ParameterData attributeData) {

        this.attributeData = attributeData;
        readOnlyFlags = new HashMap();
        passwordFlags = new HashMap();
    }


    /**
     * {@inheritDoc}
     *
     * @return the type of the attribute data
     */
    @Override
    public ParameterHandlerConstants.ParameterHandlerType getType() {
        return attributeData.getType();
    }



    /**
     * Returns a parameter map for all attributes.
     *
     * @return attribute names mapped to their string representation
     * @see ParameterHandler#getParameters()
     */
    @Override
    public Map<String, String[]> getParameters() {

        Map<String, String[]> result = new HashMap<String, String[]>();
        String[] value;
        // Iterating the store yields attribute names. Each value goes through getParameterValues,
        // so the conversions apply and a key whose value is null maps to null.
        for (String key : attributeData) {
            value = getParameterValues(key);
            result.put(key, value);
        }

        return result;
    }


    /**
     * Returns the value(s) of aName parameter.
     * @param aName name of the attribute the value is asked for
     * @see de.elvotec.idea.util.ParameterHandler#getParameterValues(String)
     */
    @Override
    public String[] getParameterValues(String aName) {

        String[] result = null;
        // A missing attribute returns null, not an empty array.
        Serializable value = attributeData.getAttribute(aName);
        if (value != null) {
            if (value instanceof String[]) {

                result = BasicStringTool.copy((String[]) value);

            } else if (value.getClass().isArray()) {

                // Other arrays, including primitive ones boxed by Array.get, are converted element
                // by element, e.g. Integer[]{null, 3} becomes {"", "3"}.
                int len = Array.getLength(value);
                result = new String[len];
                for (int i=0; i<len; i++) {

                    Object obj = Array.get(value, i);
                    if (obj == null) {
                        obj = "";
                    }
                    result[i] = obj.toString();
                }
                
            } else {

                // A scalar becomes a one-element array, e.g. Long 5 gives {"5"}.
                result = new String[] { value.toString() };
            }
        }

        return result;
    }


    /**
     * @see de.elvotec.idea.util.ParameterHandler#removeParameter(String)
     */
    @Override
    public  String[] removeParameter(String aName) {

        // The old values are read before removal so they can be returned.
        String[] result = getParameterValues(aName);
        attributeData.removeAttribute(aName);

        return result;
    }



    /**
     * @see de.elvotec.idea.util.AbstractParameterHandler#setParameter(String, String[])
     */
    @Override
    public String[] setParameter(String key, String[] values) {

        String[] result = getParameterValues(key);
        // Old values are captured first; when isStringArrayEmpty judges the input empty, the key
        // is removed instead of stored.
        if (BasicStringTool.isStringArrayEmpty(values)) {

            attributeData.removeAttribute(key);

        } else if (values.length == 1) {

            // A single value is stored as a plain String, so reading it back goes through the
            // scalar branch and gives a one-element array again.
            attributeData.setAttribute(key, values[0]);

        } else {

            attributeData.setAttribute(key, BasicStringTool.copy(values));
        }

        return result;
    }


    /**
     * @see de.elvotec.idea.util.ParameterHandler#getChildren(String)
     */
    @Override
    public List<String> getChildren(String name) {
        // Child names are derived by CommonParameterHandlerUtils from the store's attribute names.
        List<String> result = CommonParameterHandlerUtils.getChildren(attributeData.iterator(), name);
        return result;
    }

    /**
     * @return the attributeData
     */
    public ParameterData getAttributeData() {
        return attributeData;
    }


    /**
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<String> iterator() {
        return attributeData.iterator();
    }



    /**
     * @see de.elvotec.idea.util.ParameterHandler#setReadOnlyFlag(String, boolean)
     */
    @Override
    public void setReadOnlyFlag(String key, boolean readOnlyFlag) {

        if (readOnlyFlag) {
            readOnlyFlags.put(key, "true");
        } else {

            readOnlyFlags.remove(key);
        }
    }


    /**
     * @see de.elvotec.idea.util.ParameterHandler#setPasswordFlag(String, boolean)
     */
    @Override
    public void setPasswordFlag(String key, boolean passwordFlag) {
        if (passwordFlag) {

            passwordFlags.put(key, "true");
        } else {
            passwordFlags.remove(key);
        }
    }

    /**
     * @see de.elvotec.idea.util.ParameterHandler#isReadOnlyFlag(String)
     */
    @Override
    public boolean isReadOnlyFlag(String key) {

        // A key whose flag was never set or was cleared has no entry, so the check receives null.
        return BasicStringTool.isPositive(readOnlyFlags.get(key));
    }


    /**
     * @see de.elvotec.idea.util.ParameterHandler#isPasswordFlag(String)
     */
    @Override
    public boolean isPasswordFlag(String key) {

        return BasicStringTool.isPositive(passwordFlags.get(key));
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DataParameterHandler other = (DataParameterHandler) obj;
        // Handlers are equal when both share the same store or the stores are equal; the flag maps
        // do not take part.
        if (this.attributeData != other.attributeData && (this.attributeData == null || !this.attributeData.equals(other.attributeData))) {
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 3;
        // The hash is built from the store alone, matching equals, e.g. a null store gives 29*3 =
        // 87.
        hash = 29 * hash + (this.attributeData != null ? this.attributeData.hashCode() : 0);
        return hash;
    }
}
