package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Set;

/**
 * This class is a specialiced version of the
 * {@link PropertyHandler}. It takes a prefix
 * to recude the property name befor evaluating the property.
 * <p>This is the normal case for for jsps and xsl .
 *
 */
@RevisionInfo(revision="$Revision: 61735 $", name="$Name: 16.0.0.687_201612052302 $")
public class PrefixPropertyHandler extends PropertyHandler {

    private String prefix;

    /**
     * The default reduces the property prefix
     * to the name of the given class. This fits to
     * jsp and xsl.
     * @param bean The bean type to evalaluate properties from
     * @param forbiddenNames a list of forbidden names. Theese properties are not regarded as properties of the bean.
     */
    public PrefixPropertyHandler(Class bean, Set forbiddenNames) {
        super(bean, forbiddenNames);
        // The default prefix is the fully qualified class name plus a dot, so "com.x.Bean.title"
        // is looked up as "title".
        this.prefix = bean.getName() + ".";
    }

    /**
     * Creates a property handler the will remove the given prefix
     * from the property names.
     * @param bean The bean type to evalaluate properties from
     * @param forbiddenNames a list of forbidden names. Theese properties are not regarded as properties of the bean.
     * @param prefix The prefix that sould be removed from the property
     */
    public PrefixPropertyHandler(Class bean, Set forbiddenNames, String prefix) {
        super(bean, forbiddenNames);
        this.prefix = prefix;
    }

    @Override
    protected  String getPropertyName(String propertyName) {
        if(propertyName.startsWith(prefix)) {
            propertyName = propertyName.substring(prefix.length());
        }
        return propertyName;
    }
}
