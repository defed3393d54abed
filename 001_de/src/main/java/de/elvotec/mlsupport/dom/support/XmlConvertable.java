package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

/**
 * Alle Klassen die von dieser implementiert werden,
 * k&ouml;nnen nach XML exportiert werden.
 *
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public interface XmlConvertable extends XmlViewable {
}
