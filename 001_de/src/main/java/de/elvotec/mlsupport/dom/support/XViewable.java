package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.List;

/**
 * Alle Klassen die von dieser implementiert werden,
 * k&ouml;nnen nach XML exportiert werden.
 *
 */
@RevisionInfo(
        revision = "$Revision: 61735 $",
        name = "$Name: 16.0.0.687_201612052302 $"
)
public interface XViewable {

    /**
     * As a Rule use Introspection for Creating XML.
     * If You want an different order of your properties
     * to be shown in xml, just put the order Here.
     * @return List of Strings(Propertynames of the getter-Methods)
     * The given Propertienames will be exported in given order to xml
     */
    public List<String> getFieldOrder();

    /**
     * Wird nur bei Containern verwendet, damit der Name
     * für jedes Element angezeigt werden kann.
     * @param fieldName Property-Name der ein Collection enthält.
     * @return Name für das Element, das für den Eintrag stehen soll.
     *  &quot;item&quot; wird sonst angewendet. 
     */
    public String getCollectionElementName(String fieldName);
}
