/*
 * Converts an Attribute, or an Attributes collection, into DOM elements in the rde-idea namespace,
 * created through the Document given to the constructor. toXmlNode dispatches on the source type:
 * handleAttributes wraps the converted items in one rde-idea:attributes element, and
 * handleAttribute recurses into child attributes. The fields maxDepth and path are instance state
 * that setParam sets and that handleAttribute changes during recursion and puts back afterwards,
 * so concurrent conversions on one instance would share them.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.dbaccess.idea.bb.attr.Attributes;
import de.elvotec.idea.bb.base.NullHandlerDocumentWrapper;
import de.elvotec.idea.util.DOMHelper;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
        revision="$Revision: 61735 $",
        name="$Name: 16.0.0.687_201612052302 $"
)
public class ToXmlNodeOldStyle implements XmlConvertableHelper.ToXml {

    private static final String RDE_NS = "http://www.elvotec.de/rde/ns/idea";

    private Document document;

    public ToXmlNodeOldStyle(Document doc) {
        this.document = doc;
    }

    /**
     * Anything other than Attribute or Attributes, null included, reaches the exception branch,
     * since instanceof is false for null.
     */
    public Element toXmlNode(Object src) {

        Element result = null;

        if ( src instanceof Attribute)
        {
            result =  handleAttribute( (Attribute) src );
        }
        else if ( src instanceof Attributes )
        {
            result =  handleAttributes( (Attributes) src );
        }
        else
        {
            throw new IllegalArgumentException("no old style convertion possible for given object");
        }

        return result;
    }

    /**
     * Affects later conversions; a value of the wrong type for maxDepth or path fails with
     * ClassCastException, and any other name throws IllegalArgumentException.
     */
    public void setParam (String paramName, Object param) {

        if ("maxDepth".equals(paramName))
        {
            this.maxDepth = ((Integer)param).intValue();
        }
        else if ("path".equals(paramName))
        {
            this.path = (String)param;
        }
        else
        {
            throw new IllegalArgumentException("unknown parameter");
        }
    }

    /**
     * Zero means no depth limit; a positive value counts the attribute levels emitted, the
     * starting attribute included.
     */
    private int maxDepth = 0;

    private String path;

    protected Element handleAttributes( Attributes value) {

        Element result = document.createElementNS( RDE_NS, "rde-idea:attributes" );

        for ( Iterator iter = value.attributesIterator(); iter.hasNext();) {
            Object obj = iter.next();
            // Items that are not Attribute instances are skipped without notice.
            if ( obj instanceof Attribute) {
                Attribute item = (Attribute) obj;
                result.appendChild( handleAttribute(item) );
            }
        }
        return result;
    }

    protected Element handleAttribute(Attribute value) {

        Document nhd = NullHandlerDocumentWrapper.decorateNullHandler(document);

        Element result = nhd.createElementNS(RDE_NS, "rde-idea:attribute");

        result.setAttribute( "name", value.getName() );

        // Each flag is written only when true, so a missing XML attribute means false.
        if (value.getPasswordFlag()) {
            result.setAttribute( "passwordFlag", String.valueOf(value.getPasswordFlag()) );
        }

        if (value.getReadonly()) {
            result.setAttribute( "readonly", String.valueOf(value.getReadonly()) );
        }

        if (value.getDontPersistValues()) {
            result.setAttribute( "nonpersistent-values", String.valueOf(value.getDontPersistValues()) );
        }

        if ( value.getCookieName() != null) {
            result.setAttribute( "cookie", value.getCookieName());
        }

        for (
                Iterator valueIter = BAO.Attribute().getValueIterator(value);
                valueIter.hasNext();
                ) {
            result.appendChild(
                    DOMHelper.createElementWithChildNS
                    (nhd, RDE_NS,"rde-idea:value",
                            nhd.createCDATASection(valueIter.next().toString())
                    )
            );
        }

        String oldPath =  path;
        path = (path != null ? path+'.':"") +value.getName();

        // Example with maxDepth 2: the top attribute recurses with maxDepth 1, and at that level
        // neither test holds, so only two levels appear; a negative value stops before the first
        // children.
        if (maxDepth == 0 || maxDepth > 1)
        {
            int oldMaxDepth =  maxDepth;
            maxDepth = maxDepth == 0 ? 0 : maxDepth-1;

            // getChildIterator may return null, which the loop treats as no children.
            for (
                    Iterator iter = BAO.Attribute().getChildIterator(value);
                    iter!=null && iter.hasNext();
                    ) {

                Attribute childItem = (Attribute)iter.next();
                result.appendChild( handleAttribute( childItem) );

            }
            // Restoring the old limit gives the siblings of this attribute the same depth budget.
            maxDepth = oldMaxDepth;
        }

        path = oldPath;

        return result;
    }
}
