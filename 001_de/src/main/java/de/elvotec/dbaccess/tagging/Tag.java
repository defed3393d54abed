/*
 * Persistent tag with id, name, project, author, description, type, weight, last change and an int
 * indexed-rubric flag. Its rubrics are an ordered list of other tags, exposed through List-style
 * methods.
 */
package de.elvotec.dbaccess.tagging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * A tag of a project, optionally a rubric grouping other tags.
 */
public interface Tag extends DAO, XmlViewable
{
	long getId();

	void setId(long value);

	String getName();

	void setName(String value);

	String getProject();

	void setProject(String value);

	String getAuthor();

	void setAuthor(String value);

	String getDescription();

	void setDescription(String value);

	int getType();

	void setType(int value);

	int getWeight();

	void setWeight(int value);

	long getLastChange();

	void setLastChange(long value);

	int getIsIndexedRubric();

	void setIsIndexedRubric(int value);

	boolean rubricsContains(Tag value);

	Tag rubricsGet(int index);

	Tag rubricsSet(int index, Tag value);

	/**
	 * The index form returns a Tag, while rubricsRemove(Tag) below returns a boolean. This mirrors
	 * the two List.remove overloads.
	 */
	Tag rubricsRemove(int index);

	void rubricsAdd(int index, Tag value);

	int rubricsSize();

	boolean rubricsIsEmpty();

	void rubricsAdd(Tag value);

	void rubricsClear();

	Iterator<Tag> rubricsIterator();

	boolean rubricsRemove(Tag value);
}
