package de.elvotec.api.common.util;

import de.elvotec.common.revision.RevisionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Inherit from this interface to convert other content formats than XML to XML
 * expected to publish or export
 */
@RevisionInfo(revision="$Revision: 61735 $",name="$Name: 16.0.0.687_201612052302 $")
public interface CoaJsonConverter {
	/**
	 * Returns an element created in the given document so the caller can attach it.
	 */
	public Element convert(Document document, String json) throws Exception;
}
