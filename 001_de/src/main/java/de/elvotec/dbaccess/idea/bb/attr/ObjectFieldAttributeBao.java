package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.helper.BAOBase;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Business logic of {@link ObjectFieldAttribute}: attributes that show the bean properties of an
 * object (e.g. the fields of a user or content as "rde-fields.name") and write changed values
 * back.
 */
public class ObjectFieldAttributeBao extends BAOBase
{
	/**
	 * Adds one object field attribute per readable bean property of type to parent, with the
	 * current value of object. Properties without a setter become read-only attributes. The parent
	 * and the new attributes are marked automatic and reserved, so they are not stored.
	 */
	public static void addObjectFieldAttribute(Attribute parent, Class<?> type, Object object)
	{
		// The parent is flagged even when introspection fails and no attribute gets added.
		parent.setCisAutomatic(true);
		parent.setCisReserved(true);
		BeanInfo info;
		try
		{
			info = Introspector.getBeanInfo(type);
		}
		catch (IntrospectionException e)
		{
			return;
		}
		for (PropertyDescriptor property : info.getPropertyDescriptors())
		{
			Method getter = property.getReadMethod();
			// The "class" property is the one that comes from getClass.
			if (getter == null || getter.getParameterTypes().length != 0 || "class".equals(property.getName()))
			{
				continue;
			}
			String[] values = read(getter, object);
			// Properties whose type is not supported, and getters that throw, are left out.
			if (values == null)
			{
				continue;
			}
			ObjectFieldAttributeImpl attr = new ObjectFieldAttributeImpl();
			attr.setName(property.getName());
			attr.setFieldName(property.getName());
			attr.setObjectClassName(type.getName());
			attr.setCisAutomatic(true);
			attr.setCisReserved(true);
			BAO.Attribute().setValuesIgnoreReadonly(attr, values);
			attr.setOriginalValues(values);
			// A property without a setter becomes read-only; the values were already written
			// above.
			attr.setReadonly(property.getWriteMethod() == null);
			BAO.Attribute().forceAttribute(parent, null, attr);
		}
	}

	/**
	 * @return the values of the property, or null when it can not be read or is no simple value
	 */
	private static String[] read(Method getter, Object object)
	{
		Object value;
		try
		{
			value = getter.invoke(object);
		}
		catch (IllegalAccessException | InvocationTargetException | RuntimeException e)
		{
			return null;
		}
		if (value == null)
		{
			// A null value gives an empty value list rather than skipping the property.
			return new String[0];
		}
		if (value.getClass().isArray())
		{
			int length = Array.getLength(value);
			String[] result = new String[length];
			for (int i = 0; i < length; i++)
			{
				Object element = Array.get(value, i);
				// Null elements stay null in the list.
				result[i] = element == null ? null : element.toString();
			}
			return result;
		}
		if (value instanceof Iterable)
		{
			List<String> result = new ArrayList<String>();
			for (Object element : (Iterable<?>) value)
			{
				result.add(element == null ? null : element.toString());
			}
			return result.toArray(new String[result.size()]);
		}
		if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value instanceof Enum || value instanceof java.util.Date || value instanceof java.util.Locale)
		{
			// A Date is given as milliseconds since the epoch, so new Date(0) becomes "0".
			return new String[] {value instanceof java.util.Date ? Long.toString(((java.util.Date) value).getTime())
					: value.toString()};
		}
		// Other types, such as nested beans or maps, make the property be skipped.
		return null;
	}

	/**
	 * @return the value at index, or null
	 */
	public String get(ObjectFieldAttribute dao, int index)
	{
		return BAO.Attribute().get(dao, index);
	}

	/**
	 * @return whether the values differ from those read from the object
	 */
	public boolean getChanged(ObjectFieldAttribute dao)
	{
		// For other implementations there is no original, so the values count as changed unless
		// they are null.
		String[] original = dao instanceof ObjectFieldAttributeImpl ? ((ObjectFieldAttributeImpl) dao).getOriginalValues() : null;
		return !Arrays.equals(original, BAO.Attribute().getValues(dao));
	}

	/**
	 * Writes value into the bean property of target (converted to the type of its setter).
	 *
	 * @return whether the value was written
	 */
	public boolean writeValue(ObjectFieldAttribute dao, Object target, String value)
	{
		if (target == null)
		{
			return false;
		}
		try
		{
			// The first property with a setter whose name equals fieldName is used, looked up on
			// the class of target. objectClassName is not checked.
			for (PropertyDescriptor property : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors())
			{
				Method setter = property.getWriteMethod();
				if (setter == null || !property.getName().equals(dao.getFieldName()))
				{
					continue;
				}
				// Conversion errors, such as a NumberFormatException, are caught below and give
				// false.
				setter.invoke(target, convert(value, setter.getParameterTypes()[0]));
				return true;
			}
		}
		catch (IntrospectionException | IllegalAccessException | InvocationTargetException | RuntimeException e)
		{
			return false;
		}
		return false;
	}

	private static Object convert(String value, Class<?> type)
	{
		if (type == String.class || type == Object.class)
		{
			return value;
		}
		if (type == int.class || type == Integer.class)
		{
			// Only an empty value gives 0. " 12 " gives 12, but "  " trims to "" and fails.
			return value == null || value.length() == 0 ? Integer.valueOf(0) : Integer.valueOf(value.trim());
		}
		if (type == long.class || type == Long.class)
		{
			return value == null || value.length() == 0 ? Long.valueOf(0L) : Long.valueOf(value.trim());
		}
		if (type == boolean.class || type == Boolean.class)
		{
			// Only "true", in any case, gives true; null gives false.
			return Boolean.valueOf(value);
		}
		if (type == String[].class)
		{
			return value == null ? new String[0] : new String[] {value};
		}
		// Any other setter type makes writeValue return false.
		throw new IllegalArgumentException("can not convert to " + type.getName());
	}
}
