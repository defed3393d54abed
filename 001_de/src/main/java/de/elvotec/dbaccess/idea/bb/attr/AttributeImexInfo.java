/*
 * Declares the import/export settings kept for one attribute path: the path itself and three int
 * modes (import, export, database import), each with a getter and setter.
 */
package de.elvotec.dbaccess.idea.bb.attr;

import de.elvotec.dbaccess.idea.bb.pam.PamObject;

/**
 * Import/export information kept for an attribute path.
 */
public interface AttributeImexInfo extends PamObject
{
	String getAttributePath();

	void setAttributePath(String value);

	int getImportMode();

	void setImportMode(int value);

	int getExportMode();

	void setExportMode(int value);

	int getDbImportMode();

	void setDbImportMode(int value);
}
