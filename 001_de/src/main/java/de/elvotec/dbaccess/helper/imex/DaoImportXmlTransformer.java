package de.elvotec.dbaccess.helper.imex;

import org.w3c.dom.Element;

/**
 * Transforms the exported XML of one model version into the next one.
 */
public interface DaoImportXmlTransformer {

	String getSrcVersion();

	String getDestVersion();

	/**
	 * Callers go on with the returned element, which may be the one passed in.
	 */
	Element transform(Element element) throws DaoImportXmlTransformerException;
}
