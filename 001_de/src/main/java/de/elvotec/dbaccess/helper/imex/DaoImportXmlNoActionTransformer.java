package de.elvotec.dbaccess.helper.imex;

import org.w3c.dom.Element;

/**
 * The transformer from a model version to itself: it leaves the XML as it is.
 */
public class DaoImportXmlNoActionTransformer implements DaoImportXmlTransformer {
	private final String version;

	public DaoImportXmlNoActionTransformer(String version) {
		this.version = version;
	}

	public String getSrcVersion() {
		return version;
	}

	public String getDestVersion() {
		return version;
	}

	/**
	 * Returns the very element it was given, so chaining it leaves the other transformer's result
	 * unchanged.
	 */
	public Element transform(Element element) {
		return element;
	}
}
