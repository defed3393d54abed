/*
 * Converts strings into typed values and writes or reads bean properties by reflection. A static
 * map links each listed type to a handler subclass. setProperty asks getPropertySetter for a fresh
 * handler, parses the string through setValue, and hands getValue's result to the write method.
 * Descriptors of type DaoPropertyDescriptor are invoked through DbReflectionHelper, and all others
 * through ReflectionHelper.
 */
package de.elvotec.idea.reflect;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.dbaccess.helper.reflection.DaoPropertyDescriptor;
import de.elvotec.dbaccess.helper.reflection.DbReflectionHelper;
import de.elvotec.liveserver.logging.LoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

@RevisionInfo(revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $")

public abstract class PropertyHandler {

    private static Logger logLogger = LoggerFactory.getLogger(LoggerConstants.LOG);
    /**
     * Both the primitive and the wrapper class are keys, because getPropertyType reports int.class
     * for an int property and Integer.class for an Integer one. An unlisted type, such as char,
     * has no handler.
     */
    private static final Map<Class<?>, Class<? extends PropertyHandler>> setters = new HashMap<>();

    static {
        setters.put(String.class, StringPropertySetter.class);
        setters.put(boolean.class, BooleanPropertySetter.class);
        setters.put(Boolean.class, BooleanPropertySetter.class);
        setters.put(double.class, DoublePropertySetter.class);
        setters.put(Double.class, DoublePropertySetter.class);
        setters.put(float.class, FloatPropertySetter.class);
        setters.put(Float.class, FloatPropertySetter.class);
        setters.put(byte.class, BytePropertySetter.class);
        setters.put(Byte.class, BytePropertySetter.class);
        setters.put(short.class, ShortPropertySetter.class);
        setters.put(Short.class, ShortPropertySetter.class);
        setters.put(int.class, IntegerPropertySetter.class);
        setters.put(Integer.class, IntegerPropertySetter.class);
        setters.put(long.class, LongPropertySetter.class);
        setters.put(Long.class, LongPropertySetter.class);
    }
    public abstract void setValue(String value);

    public abstract Object getValue();

    /**
     * Each call creates a new instance, so parsed values are never shared. For an unmapped type
     * the lookup yields null, and newInstance then throws NullPointerException, which is logged at
     * info level and turned into a null result.
     */
    public static PropertyHandler getPropertySetter(Class propertyType) {
        PropertyHandler res = null;
        try {
            Class<? extends PropertyHandler> clazz = setters.get(propertyType);
            res = clazz.newInstance();
            return res;
        } catch(Throwable t) {
            logLogger.info("", t);
        }
        return null;
    }

    /**
     * Returns false when the descriptor or its write method is missing, and true after the write.
     * Parse exceptions from setValue reach the caller.
     */
    public static boolean setProperty(Object instance, PropertyDescriptor propertyDescriptor, String value)
            throws Throwable {

        Object[] params = new Object[1];
        if (propertyDescriptor == null)
            return false;
        Method m = propertyDescriptor.getWriteMethod();
        if (m == null)
            return false;
        Class type = propertyDescriptor.getPropertyType();
        PropertyHandler setter = PropertyHandler.getPropertySetter(type);
        if (setter == null)
            throw new IllegalStateException("No PropertySetter for type [" + type.getName() + "]");

        // setValue must run before getValue, because getValue only returns what was parsed here.
        setter.setValue(value);
        params[0] = setter.getValue();

        if (propertyDescriptor instanceof DaoPropertyDescriptor) {
            DbReflectionHelper.invokeDAOMethod(m, instance, params);
        }
        else {
            ReflectionHelper.invoke("PropertyHandler.setProperty", m, instance, params);
        }

        return true;
    }

    /**
     * Returns null when the property has no read method; otherwise it returns whatever the
     * invoking helper returns for the getter.
     */
    public static Object getProperty(Object instance, PropertyDescriptor propertyDescriptor)
            throws Throwable {

        Object res = null;

        Method m = propertyDescriptor.getReadMethod();
        if (m == null)
            return null;
        // The DAO path receives null as its argument array, while the other path receives an empty
        // array.
        if (propertyDescriptor instanceof DaoPropertyDescriptor) {
            res = DbReflectionHelper.invokeDAOMethod(m, instance, null);
        }
        else {
            res = ReflectionHelper.invoke("PropertyHandler.getProperty", m, instance, new Object[0]);
        }

        return res;
    }
}
