/*
 * Declares a version as a persistent object with a URN reference, a version number, a change set
 * reference and two ordered lists: changed parts and part diffs. Neither list is exposed by a
 * getter. Each is reached only through list-style methods prefixed with its name, so every access
 * passes through the implementing object.
 */
package de.elvotec.dbaccess.idea.version;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * A version of a content.
 */
public interface Version extends DAO, XmlViewable
{
	UniqueUrn getUrn();

	void setUrn(UniqueUrn value);

	int getVersionNumber();

	void setVersionNumber(int value);

	ChangeSet getChangeSet();

	void setChangeSet(ChangeSet value);

	boolean changedPartsContains(PartId value);

	PartId changedPartsGet(int index);

	PartId changedPartsSet(int index, PartId value);

	PartId changedPartsRemove(int index);

	void changedPartsAdd(int index, PartId value);

	int changedPartsSize();

	boolean changedPartsIsEmpty();

	void changedPartsAdd(PartId value);

	void changedPartsClear();

	Iterator<PartId> changedPartsIterator();

	boolean changedPartsRemove(PartId value);

	boolean partDiffsContains(PartDiff value);

	PartDiff partDiffsGet(int index);

	PartDiff partDiffsSet(int index, PartDiff value);

	PartDiff partDiffsRemove(int index);

	void partDiffsAdd(int index, PartDiff value);

	int partDiffsSize();

	boolean partDiffsIsEmpty();

	void partDiffsAdd(PartDiff value);

	void partDiffsClear();

	Iterator<PartDiff> partDiffsIterator();

	boolean partDiffsRemove(PartDiff value);
}
