package de.elvotec.idea.apiutil.common.attribute;

import de.elvotec.api.common.attribute.CoaAttribute;
import de.elvotec.common.revision.RevisionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Implementation class of {@link de.elvotec.api.common.attribute.CoaAttribute}
 * used to convert a {@link de.elvotec.api.common.attribute.CoaAttribute} to a
 * immutable attribute. Calling {@link #setValue} or {@link #setValues} will
 * have no effect.
 *
 */
@RevisionInfo(revision = "$Revision: 68311 $", name = "$Name: 16.0.0.687_201612052302 $")
public class CoaReadOnlyAttribute implements CoaAttribute {
    /**
     * Serial version uid
     */
    private static final long serialVersionUID = -8787922169414220702L;

    /**
     * Reads are delegated to this attribute and every mutator is a no-op that returns false.
     */
    private CoaAttribute coaAttribute;


    private CoaReadOnlyAttribute(CoaAttribute attribute) {
        coaAttribute = attribute;
    }


    /**
     * Convenience method to create a decorator to convert a
     * {@link de.elvotec.api.common.attribute.CoaAttribute} to a immutable
     * attribute.
     *
     * @param attribute - the attribute to decorate
     * @return the decorated attribute
     */
    public static CoaAttribute decorate(CoaAttribute attribute) {
        CoaAttribute result = attribute;
        // A null argument passes through unchanged, and an attribute that is already read-only is
        // not wrapped a second time.
        if ((attribute != null) && !(attribute instanceof CoaReadOnlyAttribute)) {
            result = new CoaReadOnlyAttribute(attribute);
        }
        return result;
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getPath()
     */
    @Override
    public String getPath() {
        return coaAttribute.getPath();
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#hasValues()
     */
    @Override
    public boolean hasValues() {
        return coaAttribute.hasValues();
    }


    /**
     * Returning false reports that nothing was changed; callers get no exception.
     */
    public boolean setValue(String value) {
        //-- do nothing here
        return false;
    }


    public boolean setValues(String[] value) {
        //-- do nothing here
        return false;
    }


    public boolean addValue(String value) {
        //-- do nothing
        return false;
    }


    public boolean appendValue(String value) {
        //-- do nothing
        return false;
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getValue()
     */
    @Override
    public String getValue() {
        return coaAttribute.getValue();
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getValues()
     */
    @Override
    public String[] getValues() {
        // The array from the wrapped attribute is returned as it is, so this wrapper does not stop
        // changes made through that array.
        return coaAttribute.getValues();
    }


    public boolean removeValue(String value) {
        //-- do nothing
        return false;
    }


    public boolean removeAllValues() {
        //-- do nothing
        return false;
    }


    /**
     * The children are copied into a list while being wrapped, so the returned enumeration is a
     * snapshot and does not reflect later changes to the children.
     */
    private Enumeration<CoaAttribute> decorateReadOnly(Enumeration attributes) {
        List<CoaAttribute> result = new ArrayList<CoaAttribute>();

        while (attributes.hasMoreElements()) {
            // Children are wrapped as well, so no attribute in the subtree can be modified through
            // this view.
            result.add(decorate((CoaAttribute) attributes.nextElement()));
        }

        return Collections.enumeration(result);
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getChildEnumeration()
     */
    @Override
    public Enumeration<CoaAttribute> getChildEnumeration() {
        return decorateReadOnly(coaAttribute.getChildEnumeration());
    }


    /* (non-Javadoc)
     * @see de.elvotec.api.common.attribute.CoaAttribute#getChildEnumeration(boolean)
     */
    @Override
    public Enumeration<CoaAttribute> getChildEnumeration(boolean recursive) {
        return decorateReadOnly(coaAttribute.getChildEnumeration(recursive));
    }


    /**
     * This exposes the wrapped attribute, which can still be modified.
     */
    public CoaAttribute getCoaAttribute() {
        return coaAttribute;
    }
}
