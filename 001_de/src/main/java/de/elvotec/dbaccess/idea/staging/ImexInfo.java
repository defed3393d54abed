/*
 * Describes the record of one import/export run: a name, a creation time and an ordered list of
 * report parts, which ImexInfoBao fills with text chunks of at most 2000 characters and joins back
 * in list order.
 */
package de.elvotec.dbaccess.idea.staging;

import de.elvotec.dbaccess.helper.DAO;
import de.elvotec.mlsupport.dom.support.XmlViewable;
import java.util.Iterator;

/**
 * Report of an import/export run.
 */
public interface ImexInfo extends DAO, XmlViewable
{
	String getName();

	void setName(String value);

	long getCreationTime();

	void setCreationTime(long value);

	boolean reportPartsContains(ImexInfoReportPart value);

	ImexInfoReportPart reportPartsGet(int index);

	ImexInfoReportPart reportPartsSet(int index, ImexInfoReportPart value);

	/**
	 * Removes by position; the overload below removes a given part instead.
	 */
	ImexInfoReportPart reportPartsRemove(int index);

	void reportPartsAdd(int index, ImexInfoReportPart value);

	int reportPartsSize();

	boolean reportPartsIsEmpty();

	void reportPartsAdd(ImexInfoReportPart value);

	void reportPartsClear();

	Iterator<ImexInfoReportPart> reportPartsIterator();

	boolean reportPartsRemove(ImexInfoReportPart value);
}
