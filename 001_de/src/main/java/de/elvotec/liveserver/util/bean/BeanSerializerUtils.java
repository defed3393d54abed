/*
 * Static checks that sort classes for bean serialization. The class cannot be instantiated.
 */
package de.elvotec.liveserver.util.bean;

import com.weldero.deliveryserver.searchservice.base.SearchserverPassword;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.apiutil.common.connector.Password;

@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public class BeanSerializerUtils
{
	private BeanSerializerUtils()
	{

	}

	/**
	 * True only for types that are neither simple values nor one of the two password classes.
	 */
	public static boolean typeNeedsOwnTabulator(Class<?> clazz)
	{
		boolean result = !isPrimitiveEnumWrapperOrString(clazz) &&
						 !Password.class.equals(clazz) &&
						 !SearchserverPassword.class.equals(clazz);
		return result;
	}

	public static boolean isPrimitiveEnumWrapperOrString(Class<?> clazz)
	{
		// Number covers the numeric wrappers. Character and Boolean are not Numbers, so they are
		// checked separately.
		boolean result = clazz.isPrimitive() || clazz.isEnum() || clazz == java.lang.String.class
						 || (Number.class.isAssignableFrom(clazz))
						 || (clazz.equals(Character.class))
						 || clazz.equals(Byte.class)
						 || clazz.equals(Boolean.class);
		return result;
	}
}
