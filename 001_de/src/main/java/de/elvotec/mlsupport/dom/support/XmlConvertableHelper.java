/*
 * Static entry point for converting objects to and from DOM elements. getToXml and getFromXml
 * create a converter on each call, and the toXmlNode and fromXmlNode shortcuts use them with
 * TYPE_CURRENT. The nested ToXml and FromXml interfaces define the conversions plus a setParam
 * hook for named options. The is-methods test types with instanceof, so null yields false.
 */
package de.elvotec.mlsupport.dom.support;

import de.elvotec.common.revision.RevisionInfo;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RevisionInfo(
        revision="$Revision: 61735 $",
        name="$Name: 16.0.0.687_201612052302 $"
)
public class XmlConvertableHelper {

    /**
     * Selectors for getToXml; TYPE_OLD_STYLE picks ToXmlNodeOldStyle, and any other value, this
     * one included, picks ToXmlNode.
     */
    public final static int TYPE_CURRENT = 0;
    public final static int TYPE_OLD_STYLE = 1;


    /**
    XML exportieren.
    */
    public static Element toXmlNode(Object src) {
        return toXmlNode(src,null);
    }


    public static Element toXmlNode(Object src, Document doc) {
        return getToXml(doc, TYPE_CURRENT).toXmlNode(src);

    }

    /**
     * A new converter is returned on every call, so parameters set through setParam apply only to
     * the returned instance.
     */
    public static ToXml getToXml(Document doc, int type) {
        ToXml converter = null;
        switch (type)
        {
        case TYPE_OLD_STYLE: converter = new ToXmlNodeOldStyle(doc); break;
        default: converter = new ToXmlNode(doc); break;
        }
        return converter;
    }

    /**
    true falls die Werte direkt in einem Elementknoten ablegbar
    sind.
    */
    public static boolean isXmlViewable(Object o) {
        return o instanceof XmlViewable || o instanceof Element || o instanceof String  ||
               o instanceof Locale || o instanceof Map || o instanceof Collection;
    }


    /**
    XML importieren.
    */
    public static XmlConvertable fromXmlNode(Element src) {
        return getFromXml(TYPE_CURRENT).fromXmlNode(src);
    }


    public static void fromXmlNode(XmlConvertable dest, Element src) {
        getFromXml(TYPE_CURRENT).fromXmlNode(dest,src);
    }


    public static boolean isXmlConvertable(Object o) {
        return o instanceof XmlConvertable;
    }


    /**
     * Returns a new FromXmlNode for every value of type.
     */
    public static FromXml getFromXml(int type) {
        return new FromXmlNode();
    }


    @RevisionInfo(
            revision="$Revision: 61735 $",
            name="$Name: 16.0.0.687_201612052302 $"
    )
    public static interface ToXml {
        Element toXmlNode(Object src);
        /// Zusätzliche Parameter
        void setParam (String paramName, Object param);
    }


    @RevisionInfo(
            revision="$Revision: 61735 $",
            name="$Name: 16.0.0.687_201612052302 $"
    )
    public static interface FromXml {
        XmlConvertable fromXmlNode(Element src);
        void fromXmlNode(XmlConvertable dest, Element element);
        /// Zusätzliche Parameter
        void setParam(String paramName, Object param);
    }

}
