/*
 * Describes the declaration of attributes for one project, with a description and an ordered list
 * of entries. The entries are reached only through List-style accessors, indexed or by element,
 * never as the list itself.
 */
package de.elvotec.dbaccess.idea.bb.attrdecl;

import de.elvotec.dbaccess.idea.bb.pam.PamObject;
import java.util.Iterator;

/**
 * Declaration of attributes of one project.
 */
public interface AttributeDeclaration extends PamObject
{
	String getProjectName();

	void setProjectName(String value);

	String getDescription();

	void setDescription(String value);

	boolean entriesContains(AttributeDeclarationEntry value);

	AttributeDeclarationEntry entriesGet(int index);

	AttributeDeclarationEntry entriesSet(int index, AttributeDeclarationEntry value);

	AttributeDeclarationEntry entriesRemove(int index);

	void entriesAdd(int index, AttributeDeclarationEntry value);

	int entriesSize();

	boolean entriesIsEmpty();

	void entriesAdd(AttributeDeclarationEntry value);

	void entriesClear();

	/**
	 * AttributeDeclarationBao copies this iterator into a list before it removes entries of one
	 * scope, so those removals do not run during a live iteration.
	 */
	Iterator<AttributeDeclarationEntry> entriesIterator();

	boolean entriesRemove(AttributeDeclarationEntry value);
}
