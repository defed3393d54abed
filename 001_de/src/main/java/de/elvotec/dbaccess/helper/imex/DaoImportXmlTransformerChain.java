package de.elvotec.dbaccess.helper.imex;

import org.w3c.dom.Element;

/**
 * Two transformers run one after the other: from the source version of the first to the
 * destination version of the second.
 */
public class DaoImportXmlTransformerChain implements DaoImportXmlTransformer {
	private final DaoImportXmlTransformer first;
	private final DaoImportXmlTransformer second;

	public DaoImportXmlTransformerChain(DaoImportXmlTransformer first, DaoImportXmlTransformer second) {
		this.first = first;
		this.second = second;
	}

	public String getSrcVersion() {
		return first.getSrcVersion();
	}

	public String getDestVersion() {
		return second.getDestVersion();
	}

	public Element transform(Element element) throws DaoImportXmlTransformerException {
		// Order matters: the second sees only the output of the first. The versions line up only
		// when the first's destination equals the second's source.
		return second.transform(first.transform(element));
	}
}
