package de.elvotec.api.common.attribute;

import java.util.Enumeration;

/**
 * An attribute (a tree of named values) as the public API sees it.
 */
public interface CoaAttribute {

	String getPath();

	boolean hasValues();

	boolean setValue(String value);

	boolean setValues(String[] value);

	boolean addValue(String value);

	boolean appendValue(String value);

	String getValue();

	String[] getValues();

	boolean removeValue(String value);

	boolean removeAllValues();

	/**
	 * The recursive flag of the overload selects whether descendants are enumerated as well.
	 */
	Enumeration<CoaAttribute> getChildEnumeration();

	Enumeration<CoaAttribute> getChildEnumeration(boolean recursive);

}
