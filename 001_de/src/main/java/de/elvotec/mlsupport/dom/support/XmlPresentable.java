package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

import org.w3c.dom.Element;

@RevisionInfo(revision = "$Revision: 1.2 $", name = "$Name: 11.0.0.329_201201102318 $")
public interface XmlPresentable {

	/**
	 * 
	 * Serialize as XML element.
	 * 
	 * @return XML element
	 */
	public Element toXml();

}
