/*
 * One declared attribute: its scope, project, application, property name, path, value, inline
 * function, inheritance mode and source read-only flag, persisted as a DAO and viewable as XML.
 */
package de.elvotec.dbaccess.idea.bb.attrdecl;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * One declared attribute.
 */
public interface AttributeDeclarationEntry extends DAO, XmlViewable
{
	String getProjectName();

	void setProjectName(String value);

	String getScope();

	void setScope(String value);

	String getApplication();

	void setApplication(String value);

	String getPropertyName();

	void setPropertyName(String value);

	/**
	 * AttributeDeclarationBao writes this as a decimal string and reads it back with
	 * Integer.parseInt after trimming, using 0 when the value is absent.
	 */
	int getInheritanceMode();

	void setInheritanceMode(int value);

	String getPath();

	void setPath(String value);

	String getStringValue();

	void setStringValue(String value);

	boolean getSourceReadOnly();

	void setSourceReadOnly(boolean value);

	String getInlineFunction();

	void setInlineFunction(String value);
}
