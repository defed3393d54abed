package de.elvotec.idea.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.common.util.StringUtils;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ConversionUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Common implementation of a property handler, which is able to
 * read properties from an object and write properties to it.
 * This class is based on a java bean. It utilises the introspector
 * to find get and set methods for properties.
 *
 */
@RevisionInfo(revision="$Revision: 67145 $", name="$Name: 16.0.0.687_201612052302 $")
public class PropertyHandler {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);

    /** Maps property names (key) with their property descriptors (value) */
    private Map<String, PropertyDescriptor> properties = new HashMap<>();

    /**
     * Creates a Property Handler for the given bean type,
     * without property filtering.
     *
     * @param bean The bean to evaluate properties from.
     */
    public PropertyHandler(Class<?> bean) {
        this(bean, Collections.<String>emptySet());
    }

    /**
     * Creates a property handler for the given class
     *
     * @param bean           The bean type to evaluate properties from
     * @param forbiddenNames a list of forbidden names. These properties are not regarded as properties of the bean.
     */
    public PropertyHandler(Class<?> bean, Set<String> forbiddenNames) {
        try {
            BeanInfo beanInfo = Introspector.getBeanInfo(bean);
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                if (!forbiddenNames.contains(propertyDescriptor.getName())) {
                    this.properties.put(propertyDescriptor.getName(), propertyDescriptor);
                    // Add properties again with lowercase name, if this is different from original one.
                    this.properties.put(StringUtils.toLowerCase(propertyDescriptor.getName()), propertyDescriptor);
                }
            }
        } catch (IntrospectionException e) {
            logLogger.trace("", e, new Object[0]);
        }
    }

    /**
     * Sets the given value as property.
     *
     * @param propertyName The name that should be set.
     * @param value        The new value.
     */
    public void setProperty(String propertyName, Object value) {
        // calculate property name and access descriptor
        PropertyDescriptor pd = this.properties.get(getPropertyName(propertyName));
        if (pd == null) {
            throw new IllegalArgumentException("Unknown property name.");
        } else {
            Method writeMethod = pd.getWriteMethod();
            if (writeMethod == null) {
                throw new IllegalArgumentException("readonly");
            }

            // change type to descriptor type
            try {
                value = ConversionUtils.convert(pd.getPropertyType(), value);

                // and invoke the method
                ReflectionHelper.invoke("PropertyHandler.setProperty", writeMethod, this, new Object[]{value});
            } catch (IllegalAccessException e) {
                logLogger.info("", e, new Object[0]);
            } catch (InvocationTargetException e) {
                // Nested Exception must not be handled because we may not throw execption. Only silent logging or soft escalation.
                logLogger.info("", e.getTargetException(), new Object[0]);
            } catch (NullPointerException e) {
                logLogger.info("", e, new Object[0]);
                // This may occure if a primitive value was given as null
                throw new IllegalArgumentException("null (e.g. for primitive type)");
            }
        }
    }

    /**
     * Returns the property with the given name
     *
     * @param destType
     *                      destination type, because obviously we have problems with primitive types.
     * @param propertyName  The name that value should be written to.
     * @return the property value from the object
     */
    public <T> T getProperty(Class<T> destType, String propertyName) {
        // calculate property name and access descriptor
        PropertyDescriptor pd = this.properties.get(getPropertyName(propertyName));
        if (pd == null) {
            throw new IllegalArgumentException("Unknown property name.");
        } else {
            Method readMethod = pd.getReadMethod();

            // and invoke the method
            Object value = null;
            try {
                value = ReflectionHelper.invoke("PropertyHandler.getProperty", readMethod, this, new Object[0]);
            } catch (IllegalAccessException e) {
                // we should not have gotten this exception
                logLogger.info("", e, new Object[0]);
            } catch (InvocationTargetException e) {

                logLogger.info("", e.getTargetException(), new Object[0]);

                // Exceptions normally cannot be passed. Only soft escalation !!
            }

            // convert properttype to return type.
            //noinspection unchecked
            T result = (T) ConversionUtils.convert(destType, value);
            return result;
        }
    }

    /**
     * Gets a value that may contain a value for the given property. This is class may not necessarily accept properties that have a setXxx-method, but we
     * want to use the property with a different base class.
     *
     * @param invokeOn     The object to invoke the getter method on.
     * @param propertyName The name that value should be written to.
     * @return an arbitrary object.
     */
    public <T> T getProperty(Object invokeOn, String propertyName) {
        // calculate property name and access descriptor
        PropertyDescriptor pd = this.properties.get(getPropertyName(propertyName));
        if (pd == null) {
            throw new IllegalArgumentException("Unknown property name.");
        } else {
            Method readMethod = pd.getReadMethod();

            // and invoke the method
            T value = null;
            try {
                //noinspection unchecked
                value = (T) ReflectionHelper.invoke("PropertyHandler.getProperty", readMethod, invokeOn, new Object[0]);
            } catch (IllegalAccessException e) {
                logLogger.info("", e, new Object[0]);
                // we should not have gotten this exception
            } catch (InvocationTargetException e) {
                logLogger.info("", e.getTargetException(), new Object[0]);

                // Exceptions normally cannot be passed. Only soft escalation !!
            }

            return value;
        }
    }

    /**
     * Trys to fine a property ingnoring the character case.
     *
     * @param propertyName The property name to search for.
     * @return the matching property name or the given property name if none matches.
     */
    public String findPropertyIgnoreCase(String propertyName) {
        String result = propertyName;

        // This is a linear scan over all keys, including the lowercase aliases. It can return
        // either the exact or the lowercase key for a name.
        for (String property : this.properties.keySet()) {
            if (property.equalsIgnoreCase(propertyName)) {
                result = property;
                break;
            }
        }

        return result;
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but wraps the primitive value automagically.
     */
    public void setProperty(String propertyName, int value) {
        setProperty(propertyName, Integer.valueOf(value));
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but uses Date automagically.
     */
    public void setProperty(String propertyName, Date value) {
        setProperty(propertyName, (Object) value);
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but uses String automagically.
     */
    public void setProperty(String propertyName, String value) {
        setProperty(propertyName, (Object) value);
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but uses String array automagically.
     */
    public void setProperty(String propertyName, String[] value) {
        setProperty(propertyName, (Object) value);
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but wraps the primitive value automagically.
     */
    public void setProperty(String propertyName, boolean value) {
        setProperty(propertyName, Boolean.valueOf(value));
    }

    /**
     * Same as {@link #setProperty(String,Object)}, but wraps the primitive value automagically.
     */
    public void setProperty(String propertyName, long value) {
        setProperty(propertyName, Long.valueOf(value));
    }

    public int getIntProperty(String propertyName) {
        // These calls unbox the result, so a null converted value throws NullPointerException.
        return getProperty(Integer.TYPE, propertyName).intValue();
    }

    /**
     * Reads the date property.
     *
     * @param propertyName The property name that should be read.
     * @return the value of the dates property.
     */
    public Date getDateProperty(String propertyName) {
        return getProperty(Date.class, propertyName);
    }

    public String getStringProperty(String propertyName) {
        return getProperty(String.class, propertyName);
    }

    public String[] getStringArrayProperty(String propertyName) {
        //noinspection unchecked
        return (String[]) getProperty(Object.class, propertyName);
    }

    public boolean getBooleanProperty(String propertyName) {
        return getProperty(Boolean.TYPE, propertyName).booleanValue();
    }

    public long getLongProperty(String propertyName) {
        return getProperty(Long.TYPE, propertyName).longValue();
    }


    public Object getObjectProperty(String propertyName) {
        return getProperty(Object.class, propertyName);
    }

    /**
     * Translates the given property name to the property name that is used internally in this handler. This method may be overwritten to implement
     * property name aliases.
     *
     * @param propertyName Property name to be translated
     * @return the result
     */
    protected String getPropertyName(String propertyName) {
        return propertyName;
    }
}
