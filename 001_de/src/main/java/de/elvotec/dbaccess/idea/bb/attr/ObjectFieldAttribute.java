package de.elvotec.dbaccess.idea.bb.attr;

/**
 * Attribute whose value is read from and written to a field of another object.
 */
public interface ObjectFieldAttribute extends Attribute
{
	/**
	 * Name of the bean property; writeValue matches it against property names.
	 */
	String getFieldName();

	void setFieldName(String value);

	String getObjectClassName();

	void setObjectClassName(String value);
}
