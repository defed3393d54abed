package de.elvotec.idea.apiutil.common.attribute;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Helper class that is used to decrypt encrypted attribute values in a coa
 * frame dom. I convenient method for creating a decorator is provided:
 * {@link #decorate(de.elvotec.dbaccess.idea.bb.attr.Attribute)}
 *
 * If the attribute is not encrypted it returns the normal attribute value.
 */
@RevisionInfo(revision = "$Revision: 61756 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaDecryptAttribute implements CoaAttribute {

    /**
     * Generated serial version uid
     */
    private static final long serialVersionUID = 1L;


    /**
     * Every call is delegated to this wrapped attribute; only the value reads go through the BAO
     * so that encrypted values come back decrypted.
     */
    private final Attribute attribute;


    private CoaDecryptAttribute(Attribute attribute) {
        this.attribute = attribute;
    }


    /**
     * Convenience method to create a decorated {@link de.elvotec.api.common.attribute.CoaAttribute}.
     *
     * @param attribute - the attribute to decorate
     * @return the decorated attribute or null (if attribute is null)
     */
    public static CoaAttribute decorate(Attribute attribute) {
        Object result = attribute;
        // A null argument passes through unchanged, and an attribute that is already a decrypting
        // wrapper is not wrapped a second time.
        if ((attribute != null) && !(attribute instanceof CoaDecryptAttribute)) {
            result = new CoaDecryptAttribute(attribute);
        }
        // The cast only succeeds if the given Attribute also implements CoaAttribute; otherwise a
        // ClassCastException is thrown here.
        return (CoaAttribute) result;
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getPath()
     */
    @Override
    public String getPath() {
        return attribute.getPath();
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#hasValues()
     */
    @Override
    public boolean hasValues() {
        return attribute.hasValues();
    }


    /**
     * Writes go straight to the wrapped attribute with no encryption step, so the value is stored
     * as given.
     */
    public boolean setValue(String value) {
        return attribute.setValue(value);
    }


    public boolean setValues(String[] value) {
        return attribute.setValues(value);
    }


    public boolean addValue(String value) {
        return attribute.addValue(value);
    }


    public boolean appendValue(String value) {
        return attribute.appendValue(value);
    }


    /**
     * Returns the value of the inner attribute.
     * If the attribute is encrypted it is returned decrypted.
     *
     * @see de.elvotec.api.common.attribute.CoaAttribute#getValue()
     */
    @Override
    public String getValue() {
        // The encryption flag is checked on every read, so a change to the flag takes effect on
        // the next call.
        if (attribute.isEncrypted()) {
            return BAO.Attribute().getValueDecrypted(attribute);
        } else {
            return BAO.Attribute().getValue(attribute);
        }
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getValues()
     */
    @Override
    public String[] getValues() {
        if (attribute.isEncrypted()) {
            return BAO.Attribute().getValuesDecrypted(attribute);
        } else {
            return BAO.Attribute().getValues(attribute);
        }
    }


    public boolean removeValue(String value) {
        return attribute.removeValue(value);
    }


    public boolean removeAllValues() {
        return attribute.removeAllValues();
    }


    /**
     * The children are copied into a list while being wrapped, so the returned enumeration is a
     * snapshot and is not backed by the wrapped attribute.
     */
    private Enumeration<CoaAttribute> decorateDecrypt(Enumeration attributes) {
        List<CoaAttribute> result = new ArrayList<CoaAttribute>();

        while (attributes.hasMoreElements()) {
            // Each child must be an Attribute, or the cast fails; a null child stays null.
            result.add(decorate((Attribute) attributes.nextElement()));
        }

        return Collections.enumeration(result);
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getChildEnumeration()
     */
    @Override
    public Enumeration<CoaAttribute> getChildEnumeration() {
        // Children are wrapped as well, so values read anywhere in the subtree are decrypted.
        return decorateDecrypt(attribute.getChildEnumeration());
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getChildEnumeration(boolean)
     */
    @Override
    public Enumeration<CoaAttribute> getChildEnumeration(boolean recursive) {
        return decorateDecrypt(attribute.getChildEnumeration(recursive));
    }


    /**
     * This exposes the unwrapped attribute, whose reads skip decryption.
     */
    public Attribute getAttribute() {
        return attribute;
    }
}
