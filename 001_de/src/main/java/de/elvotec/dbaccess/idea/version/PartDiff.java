package de.elvotec.dbaccess.idea.version;

import de.elvotec.db.blob.Blob;
import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;

/**
 * Stored difference of one part of a content version.
 */
public interface PartDiff extends DAO, XmlViewable
{
	int getPartId();

	void setPartId(int value);

	/**
	 * Null for parts not bound to a locale, as PartDiffBao describes.
	 */
	String getPartExtension();

	void setPartExtension(String value);

	Blob getData();

	void setData(Blob value);
}
